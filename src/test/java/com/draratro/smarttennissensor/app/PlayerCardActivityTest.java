/*
 * Saves a profile and three shots, 30 s apart from 10:00 UTC on 5 March 2024. It then opens the
 * player card for that date and checks that the total reads 3. Next it presses the centre control.
 * After that press, exactly one non-empty .jpg must be in the player card directory. The
 * ACTION_SEND intent's stream URI must also end with that file's name.
 */
package com.draratro.smarttennissensor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.athlete.ShadowAthlete;
import com.draratro.smarttennissensor.data.PlayerProfile;
import com.draratro.smarttennissensor.data.ShotData;
import com.draratro.smarttennissensor.dataaccess.DataAccessManager;
import com.draratro.smarttennissensor.util.AppPaths;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A player card of a day's shots is saved to a file and handed to a share target. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ServiceBoundApplication.class, shadows = ShadowAthlete.class)
public class PlayerCardActivityTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        ((ServiceBoundApplication) context).connect();
        AppTestUtil.resetSingletons();
        AppPreferences.putStringPref(context, AppPreferences.PreferenceKey.AccountKey, "user-hash");
        PlayerProfile p = new PlayerProfile();
        p.setLastName("Taro");
        p.setBirthDate(1990, 0, 1);
        p.setGender(PlayerProfile.GenderType.MALE);
        p.setDominantHand(PlayerProfile.HandPreference.RIGHT_HAND);
        p.setHeight(170f);
        p.setWeight(65f);
        p.setAreaCode("JP-13");
        p.setId(1L);
        DataAccessManager.getInstance(context).saveProfile(p);
        // A cleared UTC calendar leaves no leftover fields, so the shot times do not depend on the
        // machine's time zone or the current time.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        // Month 2 is March, since Calendar counts months from 0.
        utc.set(2024, 2, 5, 10, 0);
        List<ShotData> shots = new ArrayList<ShotData>();
        for (int i = 0; i < 3; i++) {
            ShotData s = new ShotData();
            // The impact id is the shot's time in milliseconds; the 30,000 ms step keeps the three
            // distinct.
            s.setImpactId(utc.getTimeInMillis() + i * 30000L);
            // All three shots share the same device, racket and sensor fields, so only their times
            // differ.
            s.setUdid("A");
            s.setIndex(1);
            s.setRacketModel("R1");
            s.setRacketSerial("1");
            s.setSensorType("T");
            s.setSensorModel("M");
            s.setSensorSerial("S");
            s.setEngineVersion("1.0");
            shots.add(s);
        }
        DataAccessManager.getInstance(context).saveShotDataList(shots, false);
        // Lets the posted save work finish before the card loads the day.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void savesCardOfDayAndShares() {
        // as the timeline's day menu starts it: the date as strings, month 0-based
        Intent intent = new Intent(context, PlayerCardActivity.class);
        intent.putExtra("Year", "2024");
        intent.putExtra("Month", "2");
        intent.putExtra("Day", "5");
        PlayerCardActivity card = Robolectric.buildActivity(PlayerCardActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The total counts all three shots of the day.
        assertEquals("3", ((TextView) card.findViewById(R.id.playercard_summary_total_param)).getText().toString());

        // The saved file and the share intent are checked straight after the click, with no idle
        // in between.
        card.findViewById(R.id.playercard_control_center_button).performClick();

        Intent share = shadowOf(card).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        File[] saved = new File(AppPaths.getPlayerCardDir(context)).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg") && saved[0].length() > 0);
        // Ties the share to the saved file: the stream URI's text must end with that file's name.
        assertTrue(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).toString().endsWith(saved[0].getName()));
    }
}

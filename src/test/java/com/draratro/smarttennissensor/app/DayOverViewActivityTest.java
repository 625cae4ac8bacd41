/*
 * Stores a profile and shots on two days, then opens DayOverViewActivity on the first day and
 * pages forward. AsyncTasks run inline and the main looper is idled after each step, so everything
 * the activity loads is on screen before the assertions read its views. The data-layer singletons
 * are reset first, so this test's data is saved through new instances.
 */
package com.draratro.smarttennissensor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.fragment.DayOverViewDayTime;
import com.draratro.smarttennissensor.app.fragment.timeline.TimelineDataManager;
import com.draratro.smarttennissensor.data.DayMeta;
import com.draratro.smarttennissensor.data.PlayerProfile;
import com.draratro.smarttennissensor.data.ShotData;
import com.draratro.smarttennissensor.dataaccess.DataAccessManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Executor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** A day's overview shows its shot count and notes; the header's next button moves to the next day. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ServiceBoundApplication.class)
public class DayOverViewActivityTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        ((ServiceBoundApplication) context).connect();
        // Runs before any save below, so the saves go through new instances rather than ones kept
        // from an earlier test.
        resetSingletons();
        AppPreferences.putStringPref(context, AppPreferences.PreferenceKey.AccountKey, "user-hash");
        // Runs each AsyncTask on the calling thread, so background loading finishes within idle()
        // instead of on a pool thread.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        saveProfile(context);
        List<ShotData> shots = new ArrayList<ShotData>();
        // Months are zero-based as in Calendar, so 2 is March: three shots on March 5 and one on
        // March 7, with March 6 empty.
        addShots(shots, 2024, 2, 5, 3);
        addShots(shots, 2024, 2, 7, 1);
        DataAccessManager.getInstance(context).saveShotDataList(shots, false);
        idle();
    }

    /**
     * Unlike AppTestUtil.resetSingletons(), this leaves ServerAccessManager alone and gives
     * TimelineDataManager a new instance instead of null.
     */
    static void resetSingletons() throws Exception {
        for (String name : new String[] {"dataaccess.DataAccessManager", "dataaccess.AriakeDatabaseHelper",
                "dataaccess.CacheManager"}) {
            Field f = Class.forName("com.draratro.smarttennissensor." + name).getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // The no-argument constructor is reached by reflection and its result stored, so code
        // reading the field gets a new manager.
        Constructor<TimelineDataManager> c = TimelineDataManager.class.getDeclaredConstructor();
        c.setAccessible(true);
        Field f = TimelineDataManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, c.newInstance());
    }

    static void saveProfile(Context context) {
        PlayerProfile profile = new PlayerProfile();
        profile.setLastName("Player");
        profile.setGender(PlayerProfile.GenderType.MALE);
        profile.setDominantHand(PlayerProfile.HandPreference.RIGHT_HAND);
        profile.setBirthDate(1990, 0, 1);
        profile.setHeight(175f);
        profile.setWeight(70f);
        profile.setAreaCode("US-CA");
        DataAccessManager.getInstance(context).saveProfile(profile);
    }

    static void addShots(List<ShotData> shots, int year, int month, int day, int count) {
        // UTC plus clear() makes the impact ids independent of the machine's zone and of the
        // current time's seconds and milliseconds.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(year, month, day, 10, 0);
        for (int i = 0; i < count; i++) {
            ShotData s = new ShotData();
            // Shots start at 10:00 UTC and are 30000 ms apart, so each has a distinct impact id.
            s.setImpactId(utc.getTimeInMillis() + i * 30000L);
            s.setUdid("A");
            s.setIndex(1);
            s.setRacketModel("R1");
            s.setRacketSerial("1");
            s.setSensorType("T");
            s.setSensorModel("M");
            s.setSensorSerial("S");
            s.setEngineVersion("1.0");
            s.setSwingId(1);
            shots.add(s);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsCountAndNotesAndMovesToNextDay() {
        DayMeta meta = DataAccessManager.getInstance(context).getDayMeta(2024, 2, 5);
        meta.setComment("Serve practice");
        DataAccessManager.getInstance(context).saveDayMetaRecord(meta);

        Intent intent = new Intent(context, DayOverViewActivity.class)
                .putExtra("Year", 2024).putExtra("Month", 2).putExtra("Day", 5);
        DayOverViewActivity activity = Robolectric.buildActivity(DayOverViewActivity.class, intent).setup().get();
        idle();
        String info = ((TextView) activity.findViewById(R.id.day_over_view_notes_info_text)).getText().toString();
        // The info text starts with the day's shot count, and passing info as the message shows
        // the whole text on failure.
        assertTrue(info, info.startsWith("3 "));
        assertEquals("Serve practice",
                ((TextView) activity.findViewById(R.id.day_over_view_edit_notes_value)).getText().toString());

        // Forward lands on the 7th, the next day with shots, even though the 6th exists on the
        // calendar with none.
        activity.findViewById(R.id.daydetailed_header_forward).performClick();
        idle();
        // The header fragment holds the date now shown.
        DayOverViewDayTime header = (DayOverViewDayTime) activity.getSupportFragmentManager()
                .findFragmentById(R.id.day_over_view_day_time_content);
        assertEquals(7, header.getDay());
        info = ((TextView) activity.findViewById(R.id.day_over_view_notes_info_text)).getText().toString();
        assertTrue(info, info.startsWith("1 "));
    }
}

/*
 * Checks the progress screen and the total-shot milestone screen against real saved data. The
 * first test saves forehands on two days and a backhand on a third. It checks the per-day average,
 * minimum and maximum swing speed rows for the default stroke, then for the backhand entry of the
 * spinner. The second test opens the milestone screen with a shot total and checks the milestone
 * number and message it shows. AsyncTasks run inline, so each load finishes once the main looper
 * is drained.
 */
package com.draratro.smarttennissensor.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.athlete.ShadowAthlete;
import com.draratro.smarttennissensor.data.PlayerProfile;
import com.draratro.smarttennissensor.data.ShotData;
import com.draratro.smarttennissensor.dataaccess.DataAccessManager;

import java.time.Duration;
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

/** The progress graph lists per-day values of the saved shots; the total-shots milestone shows its count. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ServiceBoundApplication.class, shadows = ShadowAthlete.class)
public class ProgressActivityTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        ((ServiceBoundApplication) context).connect();
        AppTestUtil.resetSingletons();
        AppPreferences.putStringPref(context, AppPreferences.PreferenceKey.AccountKey, "user-hash");
        // AsyncTask bodies run at once on the caller, so the graph's load is done after the next
        // idle().
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
    }

    /**
     * Builds one shot at 10:mm UTC on the given day of March 2024 with the given swing speed.
     * Every device and sensor field is the same for each shot, so only the time, swing id and
     * speed tell shots apart.
     */
    private static ShotData forehand(int day, int minute, double swingSpeed) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(2024, 2, day, 10, minute);
        ShotData s = new ShotData();
        // The time in milliseconds serves as the impact id, so no two shots here may share a day
        // and minute.
        s.setImpactId(utc.getTimeInMillis());
        s.setSwingId(0);   // forehand top spin
        s.setSwingSpeed(swingSpeed);
        s.setUdid("A");
        s.setIndex(1);
        s.setRacketModel("R1");
        s.setRacketSerial("1");
        s.setSensorType("T");
        s.setSensorModel("M");
        s.setSensorSerial("S");
        s.setEngineVersion("1.0");
        return s;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString().trim();
    }

    @Test
    public void listsDailySwingSpeedsOfSavedShots() {
        List<ShotData> shots = new ArrayList<ShotData>();
        shots.add(forehand(5, 0, 100));
        shots.add(forehand(5, 1, 120));
        shots.add(forehand(7, 0, 90));
        ShotData backhand = forehand(9, 0, 70);
        backhand.setSwingId(3);   // backhand top spin
        shots.add(backhand);
        DataAccessManager.getInstance(context).saveShotDataList(shots, false);

        ProgressActivity progress = Robolectric.buildActivity(ProgressActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = (ListView) progress.findViewById(R.id.progress_list);
        // Only days with forehand top-spin shots are listed: day 5 and day 7; day 9's backhand is
        // left out.
        assertEquals(2, list.getAdapter().getCount());
        // The newest day comes first, so row 0 is day 7, whose single shot gives 90.
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("90", text(newest, R.id.progress_item_avg_text));
        View first = list.getAdapter().getView(1, null, list);
        // Day 5 averages (100 + 120) / 2 = 110, with a minimum of 100 and a maximum of 120.
        assertEquals("110", text(first, R.id.progress_item_avg_text));
        assertEquals("100", text(first, R.id.progress_item_min_text));
        assertEquals("120", text(first, R.id.progress_item_max_text));
        // The overall maximum of the listed days is day 5's 120.
        assertEquals("120", text(progress.findViewById(R.id.progress_content), R.id.progress_total_max_param));

        ((Spinner) progress.findViewById(R.id.progress_shot_spinner)).setSelection(3);   // Backhand top spin
        shadowOf(Looper.getMainLooper()).idle();
        // The list view is looked up again after the reload instead of reusing the earlier
        // reference.
        list = (ListView) progress.findViewById(R.id.progress_list);
        assertEquals(1, list.getAdapter().getCount());
        // Only day 9's backhand, at 70, is left.
        assertEquals("70", text(list.getAdapter().getView(0, null, list), R.id.progress_item_avg_text));
    }

    @Test
    public void totalShotMilestoneShowsCount() {
        PlayerProfile p = new PlayerProfile();
        p.setLastName("Taro");
        p.setBirthDate(1990, 0, 1);
        p.setGender(PlayerProfile.GenderType.MALE);
        p.setDominantHand(PlayerProfile.HandPreference.RIGHT_HAND);
        p.setHeight(170f);
        p.setWeight(65f);
        p.setAreaCode("JP-13");
        DataAccessManager.getInstance(context).saveProfile(p);
        // as the status bar starts it after a sync that crossed a milestone
        Intent intent = new Intent(context, TotalShotOverThreshActivity.class);
        // The shot total is passed under this key as an int.
        intent.putExtra("MostActiveDayActivity.TotalShotNum", 12345);
        TotalShotOverThreshActivity milestone = Robolectric.buildActivity(TotalShotOverThreshActivity.class, intent).setup().get();
        // Moves the looper clock five seconds ahead, so work posted with a delay inside that span
        // runs before the texts are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // The screen shows the milestone crossed, 10,000, not the exact total of 12,345, and it
        // formats that number with a grouping comma.
        assertEquals("10,000", ((TextView) milestone.findViewById(R.id.total_shot_over_thresh_shot)).getText().toString());
        // The message uses the profile's last name and the same milestone written without a comma.
        assertEquals("Taro, you have hit 10000 shots!",
                ((TextView) milestone.findViewById(R.id.total_shot_over_thresh_msg)).getText().toString());
    }
}

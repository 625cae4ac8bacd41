/*
 * Builds HomeActivity over three days of saved shots and drives its timeline spinner, list rows,
 * item clicks and popup menu. setUp clears the data-access singletons and the timeline cache,
 * makes AsyncTasks run inline, and saves a profile and the shots. It then idles the main looper so
 * loaded results are delivered. select switches timelines through HomeActivity's private handler.
 * rows, findList and shotText read the adapter and built views directly, so rows off screen can be
 * checked too.
 */
package com.draratro.smarttennissensor.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.AppPreferences;
import com.draratro.smarttennissensor.app.ServiceBoundApplication;
import com.draratro.smarttennissensor.app.DayOverViewActivity;
import com.draratro.smarttennissensor.app.HomeActivity;
import com.draratro.smarttennissensor.app.fragment.MonthlyTimeLine.TimeLineMonthlyFragment;
import com.draratro.smarttennissensor.app.fragment.timeline.LogDateItem;
import com.draratro.smarttennissensor.app.fragment.timeline.LogDateItem2;
import com.draratro.smarttennissensor.app.fragment.timeline.LogShoesItem;
import com.draratro.smarttennissensor.app.fragment.timeline.StartItem;
import com.draratro.smarttennissensor.app.fragment.timeline.TimelineCache;
import com.draratro.smarttennissensor.app.fragment.timeline.TimelineDayItem;
import com.draratro.smarttennissensor.app.fragment.timeline.TimelineItem;
import com.draratro.smarttennissensor.app.fragment.timeline.TimelineViewHolder;
import com.draratro.smarttennissensor.data.PlayerProfile;
import com.draratro.smarttennissensor.data.ShotData;
import com.draratro.smarttennissensor.dataaccess.DataAccessManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The daily and monthly timelines of HomeActivity over shots of three days in two months,
 * a day's overview, and deleting a day from its menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TimeLineFragmentTest.SignedInApp.class)
public class TimeLineFragmentTest {
    /** The app with a signed-in account (its first-run migration needs one). */
    public static class SignedInApp extends ServiceBoundApplication {
        @Override
        public void onCreate() {
            AppPreferences.putStringPref(this, AppPreferences.PreferenceKey.AccountKey, "user-hash");
            super.onCreate();
        }
    }

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Each class keeps a static field named instance; setting it to null lets the next access
        // build a fresh one for this test's application instead of reusing an earlier test's.
        for (String name : new String[] {"DataAccessManager", "AriakeDatabaseHelper", "CacheManager"}) {
            Field f = Class.forName("com.draratro.smarttennissensor.dataaccess." + name).getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        AppPreferences.putStringPref(context, AppPreferences.PreferenceKey.AccountKey, "user-hash");
        TimelineCache.getInstance().clear();
        // AsyncTasks (the timelines' loads) run at once; their results arrive through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(new java.util.concurrent.Executor() {
            @Override
            public void execute(Runnable command) {
                // Tasks run on the calling thread inside execute, so only the result delivery
                // waits for idle().
                command.run();
            }
        });
        PlayerProfile profile = new PlayerProfile();
        profile.setLastName("Player");
        profile.setAreaCode("JP");
        profile.setWeight(60);
        DataAccessManager.getInstance(context).saveProfile(profile);
        List<ShotData> shots = new ArrayList<ShotData>();
        // Calendar months count from 0, so months 2 and 3 are March and April. That gives three
        // shots on day 5 and two on day 20 of March, and one on day 2 of April.
        addShots(shots, 2024, 2, 5, 3);
        addShots(shots, 2024, 2, 20, 2);
        addShots(shots, 2024, 3, 2, 1);
        DataAccessManager.getInstance(context).saveShotDataList(shots, false);
        idle();
    }

    /**
     * Shots start at 10:00 UTC on the given day and are 30 s apart, so these counts stay within
     * one day; clear() first zeroes seconds and milliseconds.
     */
    private static void addShots(List<ShotData> shots, int year, int month, int day, int count) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(year, month, day, 10, 0);
        for (int i = 0; i < count; i++) {
            ShotData s = new ShotData();
            s.setImpactId(utc.getTimeInMillis() + i * 30000L);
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
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Fragment content(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.ariake_activity_content);
    }

    private static void select(HomeActivity home, int position) throws Exception {
        // The handler is private, so it is invoked reflectively; the tests use position 0 for the
        // daily timeline and 1 for the monthly one.
        Method m = HomeActivity.class.getDeclaredMethod("onTimelineSpinnerSelected", int.class);
        m.setAccessible(true);
        m.invoke(home, position);
        idle();
    }

    /**
     * Items come from the adapter, not from child views, so rows scrolled off screen are included.
     */
    private static List<TimelineItem> rows(ListView list) {
        List<TimelineItem> rows = new ArrayList<TimelineItem>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add((TimelineItem) list.getAdapter().getItem(i));
        }
        return rows;
    }

    /**
     * Depth-first search that returns the first ListView in the tree, or null if there is none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    private static String shotText(ListView list, int position) {
        // A fresh row is built with no convert view, so its text reflects the item at that
        // position whether or not it is on screen.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.timelineitem_daily_shot_text)).getText().toString();
    }

    /** Both timelines list the saved days with their counts; a day opens its overview; deleting it removes it. */
    @Test
    public void showsTimelinesOpensDayAndDeletesDay() throws Exception {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        select(home, 0);
        // with data, no first-run landing page covers the timeline
        assertEquals(View.GONE, home.findViewById(R.id.base_overlay_layout).getVisibility());
        TimeLineFragment daily = (TimeLineFragment) content(home);
        ListView list = (ListView) daily.getView();

        // start, year 2024, April, 2 April, March, 20 March, 5 March
        List<TimelineItem> rows = rows(list);
        // Positions 2 and 4 are the month headers, 3 is the April day, and 5 and 6 are the March
        // days; the shot texts 1, 2 and 3 are those days' counts.
        assertEquals(7, rows.size());
        assertTrue(rows.get(0) instanceof StartItem);
        assertTrue(rows.get(1) instanceof LogDateItem2);
        assertTrue(rows.get(2) instanceof LogDateItem);
        assertTrue(rows.get(4) instanceof LogDateItem);
        assertEquals(3, ((TimelineDayItem) rows.get(3)).getMonth());
        assertEquals(2, ((TimelineDayItem) rows.get(5)).getMonth());
        assertEquals(20, ((TimelineDayItem) rows.get(5)).getDay());
        assertEquals("1", shotText(list, 3));
        assertEquals("2", shotText(list, 5));
        assertEquals("3", shotText(list, 6));

        // a day opens its overview with its date
        list.performItemClick(list.getAdapter().getView(5, null, list), 5, 5);
        Intent overview = shadowOf(home).getNextStartedActivity();
        assertEquals(DayOverViewActivity.class.getName(), overview.getComponent().getClassName());
        // The Month extra is 2, the 0-based March, not 3.
        assertEquals(2024, overview.getIntExtra("Year", 0));
        assertEquals(2, overview.getIntExtra("Month", -1));
        assertEquals(20, overview.getIntExtra("Day", 0));

        // monthly: the header and one row per month, newest first
        select(home, 1);
        TimeLineMonthlyFragment monthly = (TimeLineMonthlyFragment) content(home);
        idle();
        AdapterView<?> monthlyList = (AdapterView<?>) monthly.getView().findViewById(R.id.monthly_list);
        assertEquals(3, monthlyList.getAdapter().getCount());

        // back to the daily timeline; delete 2 April through its card's menu
        select(home, 0);
        daily = (TimeLineFragment) content(home);
        list = (ListView) daily.getView();
        // ListView children cover only the visible rows, so adapter position 3 (the April day)
        // becomes a child index by subtracting the first visible position.
        View card = list.getChildAt(3 - list.getFirstVisiblePosition());
        card.findViewById(R.id.timelineitem_daily_menu).performClick();
        ListView menu = findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        // Position 2 of the popup's list is delete; it shows a confirmation dialog whose positive
        // button, button1, carries it out.
        menu.performItemClick(null, 2, 2);   // share, edit, delete
        idle();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idle();

        // start, year 2024, March, 20 March, 5 March
        rows = rows(list);
        // The April header and day both go, leaving five rows with the day-20 row at index 3.
        assertEquals(5, rows.size());
        assertEquals(20, ((TimelineDayItem) rows.get(3)).getDay());
        // getDailySummary takes the same 0-based month, so 3 with day 2 is the deleted April day.
        assertEquals(0, DataAccessManager.getInstance(context).getDailySummary(2024, 3, 2).getShotCount(context));
    }

    /** A recycled gear-log row (type 2) shown as a month row takes the month row's height. */
    @Test
    public void recycledLogRowTakesMonthRowHeight() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        select(home, 0);
        TimeLineFragment daily = (TimeLineFragment) content(home);
        LayoutInflater inflater = LayoutInflater.from(home);
        // The shoes row is built with no convert view and then handed to the date row as its
        // convert view, as a ListView does when it recycles a row of another type.
        LogShoesItem shoes = new LogShoesItem(daily);
        shoes.setData(2024, 2, 1, "Court shoes", "");
        View row = shoes.getView(daily, 0, home, null, inflater);
        LogDateItem month = new LogDateItem(daily);
        month.setLogData(2024, 2, 1, "5", "10", "60");
        row = month.getView(daily, 0, home, row, inflater);
        // The holder's height must equal the month row's dimension, compared in float pixels with
        // a tolerance of 1.
        assertEquals(home.getResources().getDimension(R.dimen.timeline_item_log_date_height),
                ((TimelineViewHolder) row.getTag()).layoutParams.height, 1);
    }
}

/*
 * Runs live mode against a registered sensor, with ShadowAthlete shadowing the sensor library.
 * setUp saves a profile, connects the sensor and records the service state it reaches. The test
 * starts live mode the way the timeline does and waits for the ready text. It then checks that a
 * watch asking for the status is told live mode is on. Next it feeds one synthetic swing and
 * checks the shown speeds, type, count and spoken callout. Last it presses the tag button, tears
 * the activity down and expects the service state from setUp again. await() is the single polling
 * loop, and it drains both the main looper and ShadowAthlete's queue.
 */
package com.draratro.smarttennissensor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.wear.ConnectionManager;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.draratro.smarttennissensor.app.fragment.timeline.StartItem;
import com.draratro.smarttennissensor.athlete.ShadowAthlete;
import com.draratro.smarttennissensor.data.PlayerProfile;
import com.draratro.smarttennissensor.data.Tag;
import com.draratro.smarttennissensor.dataaccess.DataAccessManager;
import com.draratro.smarttennissensor.service.IAriakeService;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Live mode shows the sensor's last shot and the shot count, stores tags and calls the shot out. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ServiceBoundApplication.class, shadows = ShadowAthlete.class)
public class LiveModeActivityTest {
    private Context context;
    private IAriakeService service;

    @Before
    public void setUp() throws Exception {
        AppTestUtil.resetSingletons();
        context = RuntimeEnvironment.getApplication();
        AppPreferences.putStringPref(context, AppPreferences.PreferenceKey.AccountKey, "user1");
        PlayerProfile profile = new PlayerProfile();
        profile.setLastName("Player");
        profile.setAreaCode("JP");
        profile.setDominantHand(PlayerProfile.HandPreference.RIGHT_HAND);
        // The profile is saved before the sensor is connected.
        DataAccessManager.getInstance(context).saveProfile(profile);
        service = AppTestUtil.connectRegisteredSensor(context);
        // This is the state the service must be back in after the activity is destroyed at the
        // end.
        assertEquals(2, service.getState());
    }

    private void await(Callable<Boolean> done) throws Exception {
        // Up to 500 rounds, each draining the main looper and ShadowAthlete and then sleeping 10
        // ms; the assertTrue fails the test if the condition is still false after about five
        // seconds.
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowAthlete.idle();
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    private static String text(LiveModeActivity live, int id) {
        // Trimmed because the comparisons use bare values.
        return ((TextView) live.findViewById(id)).getText().toString().trim();
    }

    /** A swing shows its speeds, type and count and its ball speed is spoken; a tag is stored with its time; leaving ends the monitor. */
    @Test
    public void showsTheLiveShotStoresTagsAndCallsOut() throws Exception {
        AppPreferences.putIntPref(context, AppPreferences.PreferenceKey.PreferencesCallout, 2);   // call out the ball speed
        StartItem.startLiveMode(context);   // the timeline's "sensor only" start
        // startLiveMode starts from the application context, so the intent is recorded on the
        // Application's shadow and not on an activity.
        Intent start = shadowOf((Application) context).getNextStartedActivity();
        ActivityController<LiveModeActivity> controller = Robolectric.buildActivity(LiveModeActivity.class, start).setup();
        final LiveModeActivity live = controller.get();
        // The state value alone is not enough; the shot-type label must also show the ready string
        // before a swing is fed.
        await(() -> service.getState() == 4 && text(live, R.id.live_monitor_shottype_text).equals(context.getString(R.string.common_sensor_ready)));
        assertEquals("0", text(live, R.id.live_monitor_shotcount));

        // a watch opened now asks for the live mode's status and is told that it runs
        final List<String> watchHeard = new ArrayList<String>();
        // A second ConnectionManager on the same context acts as the watch; its listener keeps
        // only the paths of the messages it receives.
        ConnectionManager watch = new ConnectionManager(context);
        watch.addListener(new ConnectionManager.ConnectionListener() {
            @Override
            public void onMessageReceived(String path, MessageEvent messageEvent) {
                watchHeard.add(path);
            }

            @Override
            public void onDataReceived(String path, int type, DataMap data) {
            }

            @Override
            public void onConnected() {
            }

            @Override
            public void onDisconnected() {
            }
        });
        watch.sendMessage("/MSG_REQ_LIVEMODE_STATUS", null);
        await(() -> watchHeard.contains("/MSG_LIVEMODE_START"));

        // 20 rows of 6 floats each; only columns 2 and 5 are set, and all the others stay 0.
        float[] samples = new float[20 * 6];
        for (int i = 0; i < 20; i++) {
            samples[i * 6 + 2] = i == 15 ? 20f : 1f;   // impact at row 15
            samples[i * 6 + 5] = -100f * i;            // up to 1400 deg/s before it: 53 km/h racket, 82 km/h ball
        }
        ShadowAthlete.swing(new ShadowAthlete.Shot(System.currentTimeMillis(), 100, samples));
        // Waiting on the count makes sure the swing has been fully handled before the speed fields
        // are read.
        await(() -> text(live, R.id.live_monitor_shotcount).equals("1"));
        assertEquals("82", text(live, R.id.live_monitor_ball_speed));
        assertEquals("53", text(live, R.id.live_monitor_swing_speed));
        assertEquals(context.getString(R.string.common_swing_forehand_slice), text(live, R.id.live_monitor_shottype_text));
        // With callout preference 2, the ball speed is spoken and nothing else, once.
        assertEquals("[82]", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList().toString());

        long now = System.currentTimeMillis();
        // Only ACTION_DOWN is dispatched and no up event follows, so the tag must be stored on
        // touch-down.
        live.findViewById(R.id.live_monitor_tag_btn).dispatchTouchEvent(
                MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The window from 0 to Long.MAX_VALUE returns every stored tag.
        List<Tag> tags = DataAccessManager.getInstance(context).getTags(0, Long.MAX_VALUE);
        assertEquals(1, tags.size());
        // tags are stored in local wall-clock time
        assertEquals(now + TimeZone.getDefault().getOffset(now), tags.get(0).getTagId(), 5000);

        // Pausing, stopping and destroying the activity is what ends the live monitor.
        controller.pause().stop().destroy();
        assertEquals(2, service.getState());
    }
}

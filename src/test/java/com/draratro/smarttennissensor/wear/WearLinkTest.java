/*
 * Runs watch activities and a phone-side WearManager in one Robolectric process. Messages and data
 * maps the phone sends reach the watch screens, and the watch's requests reach phoneListener. Each
 * test opens screens through open, which sets them up and tracks them for teardown. Tests call
 * settle after every send, so the senders' threads hand their work to the main looper before
 * anything is asserted. phoneListener answers a live-mode status request with a live-mode start,
 * acting as a phone already in live mode.
 */
package com.draratro.smarttennissensor.wear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.support.wearable.view.WearableListView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.WearManager;
import com.draratro.smarttennissensor.util.LiveModeShotDataMapper;
import com.draratro.smarttennissensor.widget.DrawerItemView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The watch app against the phone's WearManager, through the in-process Wearable loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AriakeApplication.class)
public class WearLinkTest {

    /** The phone: its WearManager and what reaches its listeners. */
    private WearManager phone;
    /**
     * Paths are kept in arrival order; the tests check membership, not order.
     */
    private final List<String> phoneReceived = new ArrayList<String>();
    private final WearManager.WearDataListener phoneListener = new WearManager.WearDataListener() {
        @Override
        public void onMessageReceived2(String path, MessageEvent event) {
            phoneReceived.add(path);
            if (path.equals("/MSG_REQ_LIVEMODE_STATUS")) {
                // Answering the status request is what moves TopActivity on to LiveModeActivity in
                // the first test.
                phone.sendMessage("/MSG_LIVEMODE_START", null);
            }
        }

        @Override
        public void onDataChanged2(String path, int type, DataMap data) {
        }
    };
    /**
     * Holds every screen opened through open, so tearDown can pause, stop and destroy it after
     * each test.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();

    @Before
    public void setUp() {
        phone = new WearManager(RuntimeEnvironment.getApplication());
        phone.addDataListener(phoneListener);
        // Runs the looper once the phone is set up, before any test sends.
        settle();
    }

    @After
    public void tearDown() {
        // The listener is removed first, so nothing the closing screens send is recorded or
        // answered.
        phone.removeDataListener(phoneListener);
        for (ActivityController<? extends Activity> c : screens) {
            c.pause().stop().destroy();
        }
    }

    @Test
    public void watchStartsAtTopAndOpensLiveModeOnThePhonesReply() {
        Activity top = open(TopActivity.class).get();
        settle();
        // The watch asked for the live-mode status at start, and the reply made it start
        // LiveModeActivity and finish itself.
        assertTrue(phoneReceived.contains("/MSG_REQ_LIVEMODE_STATUS"));
        Intent next = shadowOf(top).getNextStartedActivity();
        assertEquals(LiveModeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(top.isFinishing());
    }

    @Test
    public void phoneLiveModeShotShowsOnWatchAndTagRequestReachesPhone() {
        Activity watch = open(LiveModeActivity.class).get();
        // The sensor-connect message goes first, then a shot of raw type 3 at 120 km/h.
        phone.sendMessage("/MSG_SENSOR_CONNECT", null);
        phone.sendDataMap(LiveModeShotDataMapper.buildShotDataRequest(shot(3, "120")));
        settle();
        View root = watch.findViewById(android.R.id.content);
        assertTrue(hasText(root, DrawerItemView.getSwingTypeName(watch, 3)));
        assertTrue(hasText(root, "120 km/h"));

        // The first ImageButton in the tree is the one that sends the tag request.
        findFirst(root, ImageButton.class).performClick();
        settle();
        assertTrue(phoneReceived.contains("/MSG_REQ_ADD_TAG"));
    }

    @Test
    public void swingTypeChosenOnTheWatchIsTheOneThatVibrates() {
        Vibrator vibrator = RuntimeEnvironment.getApplication().getSystemService(Vibrator.class);
        Activity select = open(SwingSelectActivity.class).get();
        WearableListView list = (WearableListView) select.findViewById(R.id.swing_select_list);
        // Raw ints used as measure specs carry no mode bits, so they are unspecified with sizes
        // 200 and 2000. The tall height lets at least four rows exist as children.
        list.measure(200, 2000);
        list.layout(0, 0, 200, 2000);
        list.getChildAt(3).performClick(); // the fourth row is raw type 3 (backhand top spin)
        assertTrue(select.isFinishing());
        open(LiveModeActivity.class);
        // A shot of type 0 does not vibrate; the shot of the chosen type 3 does.
        phone.sendDataMap(LiveModeShotDataMapper.buildShotDataRequest(shot(0, "80")));
        settle();
        assertFalse(shadowOf(vibrator).isVibrating());
        phone.sendDataMap(LiveModeShotDataMapper.buildShotDataRequest(shot(3, "90")));
        settle();
        assertTrue(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void videoPauseAndResumeFromThePhone() {
        Activity watch = open(LiveModeVideoActivity.class).get();
        View root = watch.findViewById(android.R.id.content);
        phone.sendMessage("/MSG_LIVEMODEVIDEO_PAUSE", null);
        settle();
        // The phone's pause disables the first ImageButton, and its resume enables it again.
        assertFalse(findFirst(root, ImageButton.class).isEnabled());
        phone.sendMessage("/MSG_LIVEMODEVIDEO_RESUME", null);
        settle();
        assertTrue(findFirst(root, ImageButton.class).isEnabled());
    }

    @Test
    public void listenerServiceStartsLiveModeOnlyWhenNoScreenIsOpen() {
        phone.sendMessage("/MSG_LIVEMODE_START", null);
        settle();
        // With no screen open, the start comes through the application, not from an activity.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(LiveModeActivity.class.getName(), started.getComponent().getClassName());

        open(LiveModeActivity.class);
        phone.sendMessage("/MSG_LIVEMODE_START", null);
        settle();
        // With a LiveModeActivity open, the same message starts nothing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void messagesAfterAScreenClosesDoNotReachIt() {
        Vibrator vibrator = RuntimeEnvironment.getApplication().getSystemService(Vibrator.class);
        // Built directly rather than through open, so tearDown does not close it a second time; it
        // is destroyed at the end of this test.
        ActivityController<LiveModeActivity> c = Robolectric.buildActivity(LiveModeActivity.class).setup();
        settle();
        // Paused and stopped but not yet destroyed, so its views can still be searched.
        c.pause().stop();
        phone.sendDataMap(LiveModeShotDataMapper.buildShotDataRequest(shot(1, "100")));
        settle();
        assertFalse(hasText(c.get().findViewById(android.R.id.content), "100 km/h"));
        assertFalse(shadowOf(vibrator).isVibrating());
        c.destroy();
    }

    @Test
    public void liveModeScreensSurviveRecreation() {
        // The test passes when recreation throws nothing.
        open(LiveModeActivity.class).recreate();
        open(LiveModeVideoActivity.class).recreate();
        settle();
    }

    private <T extends Activity> ActivityController<T> open(Class<T> type) {
        ActivityController<T> c = Robolectric.buildActivity(type).setup();
        screens.add(c);
        settle();
        return c;
    }

    /**
     * Only the swing type and swing speed vary; the tests expect the speed and its unit to show
     * together, as in 120 km/h.
     */
    private static LiveModeShotDataMapper.ShotData2 shot(int swingType, String speed) {
        LiveModeShotDataMapper.ShotData2 s = new LiveModeShotDataMapper.ShotData2();
        s.swingType = swingType;
        s.swingColor = 0xff00ff00;
        s.swingSpeed = speed;
        s.ballSpeed = "100";
        s.spin = "+2";
        s.shotDegrees = 30f;
        s.impactPoint = 4;
        s.speedUnit = "km/h";
        return s;
    }

    /** Runs the main looper while the senders' own threads hand their calls over. */
    private static void settle() {
        // Twenty rounds of idling, each followed by a 10 ms sleep, give the senders' threads at
        // least 200 ms to post to the main looper.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static boolean hasText(View view, String text) {
        // Matches the whole text exactly, so 120 does not match 120 km/h.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Searches depth-first and returns the first match in tree order, or null when there is none.
     */
    private static <V extends View> V findFirst(View view, Class<V> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V v = findFirst(((ViewGroup) view).getChildAt(i), type);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }
}

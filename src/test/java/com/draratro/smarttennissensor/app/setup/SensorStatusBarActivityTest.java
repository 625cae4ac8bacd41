/*
 * Opens the home screen with a registered sensor connected through ShadowAthlete and drives the
 * status dialog that its first menu item shows. The status dialog, the progress dialog and the
 * final message all sit under the tag AriakeDialog, each replacing the one before, so dialog()
 * returns whichever is current. Sensor work reaches the screen from another thread, so the tests
 * pump the main looper and ShadowAthlete together while they poll.
 */
package com.draratro.smarttennissensor.app.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.AppPreferences;
import com.draratro.smarttennissensor.app.AppTestUtil;
import com.draratro.smarttennissensor.app.HomeActivity;
import com.draratro.smarttennissensor.app.ServiceBoundApplication;
import com.draratro.smarttennissensor.app.dialog.ProgressDialog2;
import com.draratro.smarttennissensor.app.dialog.SensorStatusDialog;
import com.draratro.smarttennissensor.athlete.ShadowAthlete;
import com.draratro.smarttennissensor.dataaccess.DataAccessManager;
import com.draratro.smarttennissensor.service.IAriakeService;
import com.draratro.smarttennissensor.service.SensorSyncListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Jobs 4 and 5: the sensor's status dialog from the home screen's status bar, and the shot sync started there. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ServiceBoundApplication.class, shadows = ShadowAthlete.class)
public class SensorStatusBarActivityTest {
    private Context context;
    private IAriakeService service;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Singletons are reset before the account is stored and the sensor connected, so both land
        // in fresh state.
        AppTestUtil.resetSingletons();
        AppPreferences.putStringPref(context, AppPreferences.PreferenceKey.AccountKey, "user1");
        service = AppTestUtil.connectRegisteredSensor(context);   // paired and given a racket at setup
        assertEquals(2, service.getState());
    }

    /**
     * Polls up to 500 rounds of main-looper idle, ShadowAthlete idle and a 10 ms sleep (about 5
     * s), then asserts the condition so that a timeout fails the test.
     */
    static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowAthlete.idle();
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    private static Fragment dialog(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentByTag("AriakeDialog");
    }

    private static String text(Fragment dialog, int id) {
        return ((TextView) ((SensorStatusDialog) dialog).getDialog().findViewById(id)).getText().toString();
    }

    /** The connected sensor's name, battery status, id, free memory and racket show; a low battery shows at once. */
    @Test
    public void statusDialogShowsTheConnectedSensor() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Menu item 0 of the home screen opens the status dialog.
        shadowOf(home).clickMenuItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = dialog(home);
        assertTrue(shown instanceof SensorStatusDialog);
        assertEquals("STS-T1 / 0", text(shown, R.id.sensor_dialog_online_value_sensorname));
        assertEquals("SNS0001A2B3C4", text(shown, R.id.sensor_dialog_online_value_id));

        // The name text ends in / 0 before this notification, and the wait passes once it reads /
        // 1.
        ShadowAthlete.notify(4099);   // the sensor reports a low battery
        final Fragment open = shown;
        await(new Callable<Boolean>() {
            public Boolean call() {
                return text(open, R.id.sensor_dialog_online_value_sensorname).equals("STS-T1 / 1");
            }
        });
    }

    /** "Yes" in the status dialog syncs the sensor's shots into the database, the progress dialog counting up. */
    @Test
    public void syncSavesTheSensorShotsWithProgress() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(home).clickMenuItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        // a real sensor's transfer takes a while: this one waits until the progress dialog is up
        final CountDownLatch dialogUp = new CountDownLatch(1);
        // onSyncStarted blocks on the sensor's side, for at most 5 s, until the loop below has
        // found the progress dialog; otherwise the transfer could finish before any progress text
        // is on screen. An interrupt becomes a RemoteException, the only checked exception the
        // callback declares.
        service.addEventListener(new SensorSyncListener.Stub() {
            public void onSyncStarted(int count) throws RemoteException {
                try {
                    dialogUp.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RemoteException();
                }
            }
            public void onSyncProgress(int total, int progress) { }
            public void onSyncCompleted(int count) { }
            public void onSyncFailed(int reason) { }
            public void onSyncCancelled(int err) { }
        });
        ((SensorStatusDialog) dialog(home)).getDialog().findViewById(android.R.id.button1).performClick();

        // the progress dialog replaces the status dialog; the sensor's progress, arriving from its
        // thread, is shown step by step
        List<String> shownPercent = new ArrayList<String>();
        TextView percent = null;
        String last = "0%";
        // Each round runs main-looper tasks one at a time and reads the percent text after every
        // task, so a value overwritten by the next task is still caught. Only changes from the
        // previous text are kept, so the starting 0% is never recorded.
        for (int i = 0; i < 500 && !"100%".equals(last); i++) {
            // The sensor shadow advances only after the progress dialog is found, which keeps the
            // sync's steps behind the dialog.
            if (percent != null) {
                ShadowAthlete.idle();
            }
            while (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
                Fragment shown = dialog(home);
                if (percent == null && shown instanceof ProgressDialog2 && ((ProgressDialog2) shown).getDialog() != null) {
                    percent = (TextView) ((ProgressDialog2) shown).getDialog().findViewById(R.id.sensor_dialog_progress_percent);
                    dialogUp.countDown();
                }
                if (percent != null && !percent.getText().toString().equals(last)) {
                    last = percent.getText().toString();
                    shownPercent.add(last);
                }
            }
            Thread.sleep(10);
        }
        // Three shots give 1/3, 2/3 and 3/3, shown as 33%, 66% and 100%, so the percentage is cut
        // off, not rounded (2/3 would round to 67).
        assertEquals("[33%, 66%, 100%]", shownPercent.toString());
        assertEquals(3, DataAccessManager.getInstance(context).getShotData(0, Long.MAX_VALUE).size());

        // after the progress dialog's minimum time, the done message replaces it
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        Fragment done = dialog(home);
        // ProgressDialog2 is excluded explicitly so the check fails while the progress dialog is
        // still current, even though it can also be an AlertDialogFragment.
        assertTrue(done instanceof AlertDialogFragment && !(done instanceof ProgressDialog2));
        assertEquals(context.getString(R.string.sensor_dialog_sync_msg_done),
                ((TextView) ((AlertDialogFragment) done).getDialog().findViewById(android.R.id.message)).getText().toString());
    }
}

/*
 * Shared by several app tests to clear static state and to drive Robolectric's main looper until
 * background work does what a test waits for. The wait helpers poll with a cap instead of
 * blocking, so a test whose event never comes fails on its own assertion rather than hanging.
 */
package com.draratro.smarttennissensor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.draratro.smarttennissensor.athlete.ShadowAthlete;
import com.draratro.smarttennissensor.data.MatchInfo;
import com.draratro.smarttennissensor.dataaccess.DataAccessManager;
import com.draratro.smarttennissensor.service.IAriakeService;

import java.lang.reflect.Field;
import java.util.Collections;

import org.robolectric.shadows.ShadowBluetoothDevice;

/** Helpers of the start, account and setup tests: fresh singletons, waiting for background tasks. */
public final class AppTestUtil {

    private AppTestUtil() {
    }

    /** Drops the singletons that keep the previous test's context. */
    public static void resetSingletons() throws Exception {
        // Each class must keep its singleton in a static field named instance; the names are
        // relative to the app's root package.
        String[] names = {"dataaccess.DataAccessManager", "dataaccess.AriakeDatabaseHelper",
                "dataaccess.CacheManager", "server.ServerAccessManager"};
        for (String name : names) {
            Field f = Class.forName("com.draratro.smarttennissensor." + name).getDeclaredField("instance");
            f.setAccessible(true);
            // A static field takes null as its target, and setting the value to null drops the old
            // object so it is not reused.
            f.set(null, null);
        }
    }

    /**
     * The sensor that was paired and given a racket at setup: stored, bonded and found by the
     * service's search (state 2). The app must be a {@link ServiceBoundApplication}.
     */
    public static IAriakeService connectRegisteredSensor(Context context) throws Exception {
        MatchInfo registered = new MatchInfo();
        registered.setTitle("SNS0001A2B3C4");
        registered.setSubtitle("STS-T1");
        // The summary holds the same address that is bonded in the adapter below.
        registered.setSummary("00:11:22:33:44:55");
        registered.setNotes("R001");
        DataAccessManager.getInstance(context).saveSensorData(registered);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth is switched on and the address is bonded in the shadow adapter, so the
        // service's search can find the device.
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")));
        IAriakeService service = ((ServiceBoundApplication) context).connect();
        service.start();
        // Up to 500 passes of roughly 10 ms, each running both the main looper and ShadowAthlete
        // so work posted to either moves on; if state 2 is never reached, the service is returned
        // anyway.
        for (int i = 0; i < 500 && service.getState() != 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowAthlete.idle();
            Thread.sleep(10);
        }
        return service;
    }

    /** Runs the main looper (and lets AsyncTasks finish) until the activity starts another one. */
    static Intent awaitStarted(Activity activity) throws Exception {
        for (int i = 0; i < 300; i++) {
            // Each pass moves the looper's clock on by 100 ms so delayed posts fire, and 300
            // passes cover 30 s of looper time.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(10);
        }
        // Returns null after the cap, leaving the caller's assertion to fail.
        return null;
    }

    /** Runs the main looper until the activity has finished. */
    static void awaitFinished(Activity activity) throws Exception {
        // Returns after the cap with no error even if the activity has not finished.
        for (int i = 0; i < 300 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }
}

package com.draratro.smarttennissensor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;

/** Helpers of the start, account and setup tests: fresh singletons, waiting for background tasks. */
final class AppTestUtil {

    private AppTestUtil() {
    }

    /** Drops the singletons that keep the previous test's context. */
    static void resetSingletons() throws Exception {
        String[] names = {"dataaccess.DataAccessManager", "dataaccess.AriakeDatabaseHelper",
                "dataaccess.CacheManager", "server.ServerAccessManager"};
        for (String name : names) {
            Field f = Class.forName("com.draratro.smarttennissensor." + name).getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** Runs the main looper (and lets AsyncTasks finish) until the activity starts another one. */
    static Intent awaitStarted(Activity activity) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(10);
        }
        return null;
    }

    /** Runs the main looper until the activity has finished. */
    static void awaitFinished(Activity activity) throws Exception {
        for (int i = 0; i < 300 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }
}

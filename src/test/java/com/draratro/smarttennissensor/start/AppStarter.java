/*
 * Walks an app through the screens it opens at start. start picks the first activity and its
 * extras, then in each round builds an activity, idles the main looper until that activity starts
 * another, screenshots it, and uses the started Intent for the next round. shot needs an activity
 * that is already set up, so that its window has a decor view.
 */
package com.draratro.smarttennissensor.start;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts an app as Android would under Robolectric: the Application of the manifest (or the one
 * the caller's @Config names) is already made; this opens the launcher activity, or the one named
 * by -Dstart.activity (with -Dstart.extras=key=value,...), follows the activities it starts,
 * prints where it is and saves a screenshot of each screen under target/start/.
 */
public class AppStarter {

    public static Activity start(String launcher) throws Exception {
        Intent intent;
        String name = System.getProperty("start.activity", "");
        if (name.isEmpty()) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            // An explicit launcher wins over the resolved launcher entry; info is only read when
            // launcher is null.
            name = launcher != null ? launcher : info.activityInfo.name;
        } else {
            // A named activity gets a bare Intent; setClassName below fills in its target.
            intent = new Intent();
        }
        // With no property, the split yields one empty entry, which has no '=' and is skipped. For
        // a=1,b the pair a=1 is added and b is dropped, as is any entry that starts with '='.
        for (String kv : System.getProperty("start.extras", "").split(",")) {
            int eq = kv.indexOf('=');
            if (eq > 0) {
                intent.putExtra(kv.substring(0, eq), kv.substring(eq + 1));
            }
        }
        Activity activity = null;
        // Follows at most eight screens, so a chain that keeps starting activities still ends.
        for (int step = 0; step < 8; step++) {
            intent.setClassName(RuntimeEnvironment.getApplication(), name);
            activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
            // Runs the main looper and lets background tasks finish until the screen opens another one.
            Intent next = null;
            // Up to 100 rounds of 100 ms idling plus a 10 ms sleep, roughly 11 seconds, stopping
            // at the first started Intent.
            for (int i = 0; i < 100 && next == null; i++) {
                ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
                Thread.sleep(10);
                next = Shadows.shadowOf(activity).getNextStartedActivity();
            }
            System.out.println("START: at " + name);
            shot(activity);
            // An Intent with no component gives no class name to build, so the walk ends at this
            // screen.
            if (next == null || next.getComponent() == null) {
                break;
            }
            intent = next;
            name = next.getComponent().getClassName();
        }
        return activity;
    }

    static void shot(Activity activity) throws Exception {
        View v = activity.getWindow().getDecorView();
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 800);
        Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        // Files are named by simple class name, so a screen visited twice overwrites its earlier
        // shot.
        File f = new File("target/start/" + activity.getClass().getSimpleName() + ".png");
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("START: screenshot " + f.getPath());
    }
}

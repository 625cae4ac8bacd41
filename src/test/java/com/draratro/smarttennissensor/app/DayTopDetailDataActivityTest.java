/*
 * Opens the day detail screen on real saved data and checks what it shows. The test saves three
 * shots on one UTC day and opens the activity with that day's first and last millisecond and the
 * all-strokes kind. It then reads the shot count and two pixels of the heat map. Last, it picks
 * the forehand entry in the stroke spinner and checks that the count drops. AsyncTasks run inline
 * and the main looper is drained after each step, so every assertion sees finished loads.
 */
package com.draratro.smarttennissensor.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.AbsSpinner;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.data.ShotData;
import com.draratro.smarttennissensor.dataaccess.DataAccessManager;
import com.draratro.smarttennissensor.view.util.ShotDataUtil.SwingType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Executor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** The shot detail of a day's range counts its shots, colours its heat map and filters them by stroke. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)   // the heat map is read back pixel by pixel
@Config(application = ServiceBoundApplication.class, shadows = DayTopDetailDataActivityTest.LaidOutSpinner.class)
public class DayTopDetailDataActivityTest {

    /** As on a device, Spinner.setSelection(int) tells its listener on the next layout, not at once. */
    @Implements(AbsSpinner.class)
    public static class LaidOutSpinner extends ShadowAbsSpinner {
        /**
         * The AbsSpinner this shadow belongs to, injected by Robolectric; the reflector below
         * needs it to reach the framework's own method.
         */
        @RealObject
        private AbsSpinner real;

        @Implementation
        @Override
        protected void setSelection(int position) {
            reflector(AbsSpinnerReflector.class, real).setSelection(position);
        }
    }

    /**
     * Robolectric generates the implementation of this interface at runtime and binds its methods
     * to AbsSpinner's members.
     */
    @ForType(AbsSpinner.class)
    interface AbsSpinnerReflector {
        @Direct
        void setSelection(int position);
    }

    @Test
    public void listsRangeAndFiltersByStroke() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ((ServiceBoundApplication) context).connect();
        // The shared singletons are cleared, so this test starts only from the state it builds
        // itself.
        DayOverViewActivityTest.resetSingletons();
        AppPreferences.putStringPref(context, AppPreferences.PreferenceKey.AccountKey, "user-hash");
        // Every AsyncTask body runs at once on the calling thread, so the activity's background
        // loads finish inside the idle() calls rather than on a pool thread.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        DayOverViewActivityTest.saveProfile(context);
        // The date is given as Calendar fields, so month 2 is March, the same day that is opened
        // below.
        List<ShotData> shots = new ArrayList<ShotData>();
        DayOverViewActivityTest.addShots(shots, 2024, 2, 5, 3);
        shots.get(2).setSwingId(5);   // a backhand among two forehands
        shots.get(0).setImpactPoint(12);   // two hits in the middle of the face, one on its right
        shots.get(1).setImpactPoint(12);
        shots.get(2).setImpactPoint(22);
        // idle() follows so that work posted by the save has run before the activity reads the
        // shots.
        DataAccessManager.getInstance(context).saveShotDataList(shots, false);
        DayOverViewActivityTest.idle();

        // A cleared UTC calendar set to the date gives that day's midnight. The end extra is 24 *
        // 3600 * 1000 - 1 = 86,399,999 ms later, the last millisecond of the same day, so all
        // three shots fall inside the range.
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        day.clear();
        day.set(2024, 2, 5);
        // The kind is passed as the enum constant's name, not its ordinal.
        Intent intent = new Intent(context, DayTopDetailDataActivity.class)
                .putExtra("StartTime", day.getTimeInMillis())
                .putExtra("EndTime", day.getTimeInMillis() + 24 * 3600 * 1000L - 1)
                .putExtra("ShotKind", SwingType.TypeAll.name());
        // setup() takes the activity through create, start, resume and to visible, so its views
        // exist and its first load has been queued.
        DayTopDetailDataActivity activity = Robolectric.buildActivity(DayTopDetailDataActivity.class, intent).setup().get();
        DayOverViewActivityTest.idle();
        TextView count = (TextView) activity.findViewById(R.id.detail_data_shots);
        assertEquals("3", count.getText().toString());

        // On the 120x160 racquet picture spot 12 is centred at (60, 80); spot 0, with no hits, at (36, 98).
        Bitmap map = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.detail_data_heartmap_racket))
                .getDrawable()).getBitmap();
        assertEquals(0xFFFF0300, map.getPixel(60, 80));   // the busiest spot: top of the colour table, red
        assertEquals(BitmapFactory.decodeResource(activity.getResources(), R.drawable.daydetail_racquet_00)
                .getPixel(36, 98), map.getPixel(36, 98));   // no hits: the bare racquet

        Spinner spinner = (Spinner) activity.findViewById(R.id.detail_data_spinner);
        // The position comes from the adapter rather than a fixed number, so reordering the stroke
        // list does not break the test.
        int forehand = ((StrokeTypeAdapter) spinner.getAdapter()).positionOf(SwingType.TypeForehandSlice);
        // With the spinner shadow above, setSelection would not notify at once, so the listener is
        // called by hand; the view argument is null and the id is simply the position.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, forehand, forehand);
        DayOverViewActivityTest.idle();
        // Two of the three shots are left; the one given swing id 5 is filtered out.
        assertEquals("2", count.getText().toString());
    }
}

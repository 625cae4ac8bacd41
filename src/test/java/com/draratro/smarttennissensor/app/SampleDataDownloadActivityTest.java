/*
 * Drives the sample-data flow from start to end. Once the service is connected, the download
 * activity is built and polled until its content frame holds the timeline fragment. A day activity
 * is then opened for a fixed year, month and day, and its notes area is read. The shot count and
 * note text it checks are whatever the sample data holds for that day.
 */
package com.draratro.smarttennissensor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.fragment.SampleDataTimelineFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The served sample data downloads, its timeline shows and its day opens with its shots and notes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ServiceBoundApplication.class)
public class SampleDataDownloadActivityTest {

    @Test
    public void downloadsAndOpensTimelineAndDay() throws Exception {
        // The application is ServiceBoundApplication, so connect hands the real service binder to
        // the connection the application stored from its own bind.
        Context context = RuntimeEnvironment.getApplication();
        ((ServiceBoundApplication) context).connect();
        final SampleDataDownloadActivity activity = Robolectric.buildActivity(SampleDataDownloadActivity.class).setup().get();
        // Waits through SensorFwUpdateActivityTest.await, which idles the main looper and the
        // athlete shadow between checks, so the download has time to finish before the timeline
        // fragment appears.
        SensorFwUpdateActivityTest.await(() -> activity.getSupportFragmentManager()
                .findFragmentById(R.id.ariake_activity_content) instanceof SampleDataTimelineFragment);

        Intent day = new Intent(context, SampleDataDayOverViewActivity.class)
                .putExtra("Year", 2024).putExtra("Month", 2).putExtra("Day", 5);
        SampleDataDayOverViewActivity overview = Robolectric.buildActivity(SampleDataDayOverViewActivity.class, day).setup().get();
        // Lets the day activity's posted loading run before its text views are read.
        DayOverViewActivityTest.idle();
        String info = ((TextView) overview.findViewById(R.id.day_over_view_notes_info_text)).getText().toString();
        // The info text must begin with the count 3 followed by a space; the text itself is the
        // failure message, so a mismatch shows what was there.
        assertTrue(info, info.startsWith("3 "));
        assertEquals("Sample practice",
                ((TextView) overview.findViewById(R.id.day_over_view_edit_notes_value)).getText().toString());
    }
}

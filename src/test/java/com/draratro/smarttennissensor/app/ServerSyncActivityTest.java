/*
 * Starts a manual sync from the sync screen and polls the status text until it equals the done
 * string from resources.
 */
package com.draratro.smarttennissensor.app;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.TextView;

import com.draratro.smarttennissensor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A manual server sync runs through the service's ServerSyncManager to its end. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ServiceBoundApplication.class)
public class ServerSyncActivityTest {

    @Test
    public void manualSyncRunsToTheEnd() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ((ServiceBoundApplication) context).connect();
        ServerSyncActivity activity = Robolectric.buildActivity(ServerSyncActivity.class).setup().get();
        DayOverViewActivityTest.idle();
        TextView status = (TextView) activity.findViewById(R.id.server_sync_status);
        // The expected text comes from resources, so the comparison follows whatever the current
        // locale shows.
        String done = context.getString(R.string.server_sync_done);
        activity.findViewById(R.id.server_sync_start).performClick();
        // Up to 500 rounds, each idling the main looper and sleeping 10 ms, give background work
        // time to post the final status.
        for (int i = 0; i < 500 && !done.equals(status.getText().toString()); i++) {
            DayOverViewActivityTest.idle();
            Thread.sleep(10);
        }
        // If the rounds run out, this assertion reports the last status that was shown.
        assertEquals(done, status.getText().toString());
    }
}

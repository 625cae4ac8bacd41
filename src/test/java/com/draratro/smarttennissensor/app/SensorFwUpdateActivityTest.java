/*
 * Walks the firmware update screen by pressing the same next button on every page. One checkbox
 * click agrees the terms and a second agrees the exemption; then the sync button runs preparation,
 * and next becomes enabled for the send. The send is measured by adding up the chunks the athlete
 * shadow reports received until they match the size of the served firmware file. The stored bin
 * file must then have that same size. The static await helper is shared by the other tests in this
 * package.
 */
package com.draratro.smarttennissensor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.athlete.ShadowAthlete;
import com.draratro.smarttennissensor.service.IAriakeService;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Terms, exemption, preparation (shot sync) and the send of the served firmware package
 * to the stand-in sensor.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ServiceBoundApplication.class)
public class SensorFwUpdateActivityTest {

    /**
     * Polls a condition up to 1000 times. Each round runs the main looper's pending work and the
     * athlete shadow's queued work, then sleeps 10 ms. The final assertTrue calls the condition
     * once more, so a condition that turns true on the last round still passes.
     */
    static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1000 && !done.call(); i++) {
            DayOverViewActivityTest.idle();
            ShadowAthlete.idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.call());
    }

    @Test
    public void updatesThroughTermsExemptionPreparationAndSend() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppPreferences.putStringPref(context, AppPreferences.PreferenceKey.AccountKey, "user-hash");
        // connectRegisteredSensor returns the service with a sensor already registered. State 2 is
        // asserted so the update starts from that known state.
        final IAriakeService service = AppTestUtil.connectRegisteredSensor(context);
        assertEquals(2, service.getState());

        final SensorFwUpdateActivity activity = Robolectric.buildActivity(SensorFwUpdateActivity.class).setup().get();
        DayOverViewActivityTest.idle();
        final View next = activity.findViewById(R.id.fwupdate_btn);
        activity.findViewById(R.id.eula_checkbox).performClick();          // terms agreed
        assertTrue(next.isEnabled());
        next.performClick();
        DayOverViewActivityTest.idle();
        // The checkbox is looked up again rather than reused, because the page has changed since
        // the first click.
        activity.findViewById(R.id.eula_checkbox).performClick();          // exemption agreed
        next.performClick();
        DayOverViewActivityTest.idle();
        activity.findViewById(R.id.sensor_fw_update_sync_btn).performClick();   // preparation: sync
        // Next stays disabled until the sync ends, so the test waits on its enabled state instead
        // of clicking at once.
        await(() -> next.isEnabled());
        next.performClick();                                                // send
        // The expected total is the byte length of the firmware file that the test web service
        // serves for this model.
        final long size = new File("stubs/webservice/distribution/ariake/sensor_firmware/STS-T1/1/firmware.bin").length();
        // Adds up every chunk the shadow sensor has received so far, and the wait ends only on an
        // exact match. For example, chunks of 20, 20 and 8 bytes give 48 against a 48-byte file; a
        // lost or repeated chunk keeps it waiting until the timeout.
        await(() -> {
            long sent = 0;
            for (byte[] chunk : ShadowAthlete.firmwareReceived()) {
                sent += chunk.length;
            }
            return sent == size;
        });
        // The app's downloaded copy, found through AppPaths, must have the same length as the
        // served file.
        assertEquals(size, new File(com.draratro.smarttennissensor.util.AppPaths.getAriakeBinFile(context)).length());
        // the page ends at 100 % with the finished text
        final TextView message = (TextView) activity.findViewById(R.id.sensor_fw_update_msg);
        // The finished text is awaited first, and only then are the percent and the button label
        // read.
        await(() -> "The update is complete.".equals(message.getText().toString()));
        assertEquals("100%", ((TextView) activity.findViewById(R.id.sensor_fw_update_progress_percent)).getText().toString());
        assertEquals("Firmware update finished.", ((TextView) next).getText().toString());
    }

    /**
     * No registered sensor is connected here, so tapping the preparation page's racket area starts
     * racket assignment. Only the started intent is checked; that activity is never built.
     */
    @Test
    public void preparationRacketAreaWithoutSensorOpensRacketAssignment() {
        Context context = RuntimeEnvironment.getApplication();
        AppPreferences.putStringPref(context, AppPreferences.PreferenceKey.AccountKey, "user-hash");
        ((ServiceBoundApplication) context).connect();
        SensorFwUpdateActivity activity = Robolectric.buildActivity(SensorFwUpdateActivity.class).setup().get();
        DayOverViewActivityTest.idle();
        View next = activity.findViewById(R.id.fwupdate_btn);
        activity.findViewById(R.id.eula_checkbox).performClick();
        next.performClick();
        DayOverViewActivityTest.idle();
        activity.findViewById(R.id.eula_checkbox).performClick();
        next.performClick();
        DayOverViewActivityTest.idle();
        activity.findViewById(R.id.racket_area).performClick();
        assertEquals(RacketAssignmentActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}

/*
 * Drives SensorSetupAgainActivity under Robolectric through a pairing that never connects, and
 * checks where each button of the resulting dialog leads. failPairing walks from step 1 to the
 * Bluetooth settings, hands back a result and lets the monitoring run out. The test calls it twice
 * and takes the retry path first. That path must bring the wizard back to step 1, so the second
 * walk starts from the same page.
 */
package com.draratro.smarttennissensor.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.dialog.ProgressDialogFragment;
import com.draratro.smarttennissensor.app.fragment.PairingModeFragment;
import com.draratro.smarttennissensor.app.fragment.SetupPowerOnAgainFragment;
import com.draratro.smarttennissensor.app.setup.AlertDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Job 4's re-setup when the sensor does not connect after the Bluetooth settings. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ServiceBoundApplication.class)
public class SensorSetupAgainActivityTest {

    /** Walks to the Bluetooth settings and back; no sensor connects, so the pairing-failed dialog opens. */
    private static AlertDialogFragment failPairing(SensorSetupAgainActivity setup) {
        // The first forward click moves from step 1 to step 2; the second, at step 2, opens the
        // Bluetooth settings for a result.
        setup.findViewById(R.id.setup_btn_right).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        setup.findViewById(R.id.setup_btn_right).performClick();
        Intent settings = shadowOf(setup).getNextStartedActivityForResult().intent;
        // Delivering the result runs onActivityResult, which starts the tutorial fragment's
        // monitoring.
        shadowOf(setup).receiveResult(settings, 0, null);
        // Advances the looper clock by 11 seconds while no sensor connects, so the monitoring ends
        // and the failure dialog is shown.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11));
        Fragment dialog = setup.getSupportFragmentManager().findFragmentByTag("AriakeDialog");
        // A progress dialog under the same tag is ruled out, so only the failure dialog passes.
        assertTrue(dialog instanceof AlertDialogFragment && !(dialog instanceof ProgressDialogFragment));
        return (AlertDialogFragment) dialog;
    }

    private static Fragment page(SensorSetupAgainActivity setup) {
        return setup.getSupportFragmentManager().findFragmentById(R.id.ariake_activity_content);
    }

    /** "No" retries from the pairing-mode step; "Yes" skips pairing and goes on to the power-on step. */
    @Test
    public void failedPairingIsRetriedOrSkipped() throws Exception {
        ((ServiceBoundApplication) RuntimeEnvironment.getApplication()).connect();
        SensorSetupAgainActivity setup = Robolectric.buildActivity(SensorSetupAgainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // button2 is the dialog's negative button, "No"; after it, the page must be step 1's
        // pairing-mode fragment.
        failPairing(setup).getDialog().findViewById(android.R.id.button2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page(setup) instanceof PairingModeFragment);

        // button1 is the positive button, "Yes"; it skips ahead to the power-on step.
        failPairing(setup).getDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page(setup) instanceof SetupPowerOnAgainFragment);
    }
}

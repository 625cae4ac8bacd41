/*
 * Runs the sensor's re-pairing as a three-step wizard inside the SetupPage frame. showStep swaps
 * the content fragment, sets the buttons and the progress bar, and the forward, back and fragment
 * callbacks move between steps by calling it with a new step number. At step 2 the forward button
 * opens the system Bluetooth settings for a result, and when that activity returns, the tutorial
 * fragment starts watching for the sensor. Its callbacks report a ready sensor, ask for a retry or
 * skip. A ready sensor and a skip both jump straight to the power-on step, and Done or cancelling
 * there finishes the activity.
 */
package com.draratro.smarttennissensor.app;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.fragment.PairingModeFragment;
import com.draratro.smarttennissensor.app.fragment.PairingTutorialFragment;
import com.draratro.smarttennissensor.app.fragment.SetupPowerOnAgainFragment;
import com.draratro.smarttennissensor.app.setup.SetupPage;
import com.draratro.smarttennissensor.data.Marker;
import com.draratro.smarttennissensor.data.MatchInfo;
import com.draratro.smarttennissensor.dataaccess.DataAccessManager;

import java.util.List;

/**
 * Sets the sensor up again (pairing only), after the pairing steps of SetupActivity:
 * 1 pairing mode, 2 pairing in the Bluetooth settings, 3 power-on, then Done.
 */
public class SensorSetupAgainActivity extends SetupPage implements PairingModeFragment.PairingModeListener,
        PairingTutorialFragment.PairingTutorialListener, SetupPowerOnAgainFragment.SetupPowerOnAgainListener {

    /**
     * Number of the power-on step; it is both the target of the ready and skip callbacks and the
     * total passed to showProgress.
     */
    private static final int LAST_STEP = 3;

    /**
     * Step on screen; every move goes through showStep, which keeps this field matched to the
     * fragment shown.
     */
    private int currentStep = 1;

    /**
     * Set only while step 2 is on screen, so a result from the Bluetooth settings starts
     * monitoring only on that page.
     */
    private PairingTutorialFragment sensorFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleResource(R.string.sensor_setup_again_title);
        showStep(currentStep);
    }

    private void showStep(int step) {
        currentStep = step;
        // Cleared before the switch, so leaving step 2 drops the reference to the old tutorial
        // fragment.
        sensorFragment = null;
        switch (step) {
        case 1:
            setContent2(new PairingModeFragment());
            setButtonStates(0, 2);
            break;
        case 2:
            sensorFragment = new PairingTutorialFragment();
            setContent2(sensorFragment);
            setButtonStates(1, 2);
            break;
        // Every step other than 1 and 2 shows the power-on page, so LAST_STEP lands here.
        default:
            setContent2(new SetupPowerOnAgainFragment());
            setButtonStates(0, 3);
            break;
        }
        showProgress(currentStep, LAST_STEP);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from the Bluetooth settings: watch for the sensor to connect.
        if (requestCode == 2 && sensorFragment != null) {
            sensorFragment.startMonitoring();
        }
    }

    @Override
    protected void onForwardAction() {
        if (currentStep == 2) {
            Intent settingsIntent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
            settingsIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 2 is the one onActivityResult matches to start the tutorial fragment's
            // monitoring.
            startActivityForResult(settingsIntent, 2);
        } else {
            // From step 1 this moves to step 2; step 2 never gets here, because it opens the
            // settings instead.
            showStep(currentStep + 1);
        }
    }

    @Override
    protected void onBackAction() {
        showStep(currentStep - 1);
    }

    @Override
    protected void onDoneAction() {
        finish();
    }

    @Override
    public void onEnableDialogPositiveClick() {
        // Asks the system to turn Bluetooth on; the result comes back with request code 1, which
        // this class's onActivityResult only passes to the superclass.
        startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1);
    }

    @Override
    public void onPairedSensorReady(MatchInfo info) {
        // As in SetupActivity: a single registered racket is set on the sensor at once.
        DataAccessManager dataAccessManager = DataAccessManager.getInstance(getApplicationContext());
        List<Marker> sensorModels = dataAccessManager.getSensorModels();
        // With zero or several saved rackets nothing is written to the sensor, and the wizard
        // still moves on to the power-on step.
        if (sensorModels.size() == 1) {
            dataAccessManager.updateSensorWithModel(info, sensorModels.get(0));
        }
        showStep(LAST_STEP);
    }

    @Override
    public void onRetryPairing() {
        // From step 2 this returns to step 1, the pairing-mode page.
        showStep(currentStep - 1);
    }

    @Override
    public void onSkipPairing() {
        // As in SetupActivity, skipping pairing goes on to the last screen.
        showStep(LAST_STEP);
    }

    @Override
    public void onPowerOnSetupCancelled() {
        finish();
    }
}

/*
 * Four steps advance on clicks of a single button. Each click disables the button, and the current
 * step's listener enables it again. Separately, the firmware fetch starts once the service
 * connects, at most once per activity. In step 2 the button enables only when both the fetch
 * result (firmwareReady) and the preparation result (prepared) are true. After the send step
 * reports any result the button reads finish, and the next click moves past step 3 to finish().
 */
package com.draratro.smarttennissensor.app;

import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.fragment.EulaFragment3;
import com.draratro.smarttennissensor.app.fragment.ExemptionFragment;
import com.draratro.smarttennissensor.app.fragment.FwPreparationFragment;
import com.draratro.smarttennissensor.app.fragment.FwUpdateFragment2;
import com.draratro.smarttennissensor.app.setup.SensorStatusBarActivity;
import com.draratro.smarttennissensor.server.ServerAccessManager;
import com.draratro.smarttennissensor.server.api.Notice;
import com.draratro.smarttennissensor.server.exception.ServerAccessException;
import com.draratro.smarttennissensor.service.IAriakeService;
import com.draratro.smarttennissensor.service.SensorInfo;
import com.draratro.smarttennissensor.util.AppLogger;
import com.draratro.smarttennissensor.util.AppPaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sensor firmware update: terms (EulaFragment3), exemption (ExemptionFragment), preparation with a
 * shot sync (FwPreparationFragment), then the send (FwUpdateFragment2). The button moves on once
 * the step allows it. The firmware package is fetched from the server into AppPaths.getAriakeBinFile.
 */
public class SensorFwUpdateActivity extends SensorStatusBarActivity implements View.OnClickListener,
        EulaFragment3.EulaListener, ExemptionFragment.ExemptionListener, FwPreparationFragment.PreparationListener,
        FwUpdateFragment2.FwUpdateListener {

    private static final String TAG = "SensorFwUpdateActivity";
    /** Version of the firmware package format that this app reads. */
    private static final String PFI_VERSION = "1";

    /** 0 terms, 1 exemption, 2 preparation, 3 send. */
    private int step = 0;
    /**
     * Set only by onResult while step is 2; true means the preparation synced.
     */
    private boolean prepared = false;
    /**
     * Written on the UI thread by the fetch callback.
     */
    private boolean firmwareReady = false;
    /**
     * Guards against repeated onServiceReady calls. It is set only when sensor info is available,
     * so a later connection retries if the info was null.
     */
    private boolean firmwareRequested = false;
    private Button nextButton;

    @Override
    protected int getLayoutId() {
        return R.layout.fwupdate;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleResource(R.string.sensor_fwupdate_eula_title);
        nextButton = (Button) findViewById(R.id.fwupdate_btn);
        nextButton.setText(R.string.sensor_fwupdate_next);
        nextButton.setOnClickListener(this);
        // Starts disabled until the terms checkbox is ticked.
        nextButton.setEnabled(false);
        EulaFragment3 eula = new EulaFragment3();
        eula.setShowCheckbox(true);
        eula.setListener(this);
        showStep(eula);
    }

    @Override
    public void onServiceReady(IAriakeService service) {
        super.onServiceReady(service);
        if (firmwareRequested) {
            return;
        }
        try {
            final SensorInfo info = service.getSensorInfo();
            if (info != null) {
                firmwareRequested = true;
                // The match info's subtitle is passed as the package id, with the sensor's current
                // firmware version.
                fetchFirmware(info.toMatchInfo().getSubtitle(), info.getFirmwareVersion());
            }
        } catch (RemoteException e) {
            AppLogger.logError(TAG, "getSensorInfo failed.");
        }
    }

    /** Downloads the package newer than fwVersion and copies it to AppPaths.getAriakeBinFile. */
    private void fetchFirmware(final String packageId, final String fwVersion) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ready = false;
                try {
                    Notice notice = ServerAccessManager.getInstance(getApplicationContext())
                            .getSensorFirmware(packageId, PFI_VERSION, fwVersion);
                    // A null notice means no package was returned; ready stays false.
                    if (notice != null) {
                        new File(AppPaths.getFwDir(getApplicationContext())).mkdirs();
                        // notice.link is opened as a local file path and copied byte for byte into
                        // the bin file.
                        copy(new File(notice.link), new File(AppPaths.getAriakeBinFile(getApplicationContext())));
                        ready = true;
                    }
                } catch (ServerAccessException | IOException e) {
                    AppLogger.logError(TAG, "firmware download failed: " + e.getMessage());
                }
                final boolean result = ready;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        firmwareReady = result;
                        if (!result) {
                            // Only the label changes. With firmwareReady false the button stays
                            // disabled in step 2.
                            nextButton.setText(R.string.sensor_fwupdate_no_update);
                        }
                        // Acts only in step 2. A result that arrives earlier is held in
                        // firmwareReady until the preparation result calls updateNextButton.
                        updateNextButton();
                    }
                });
            }
        }).start();
    }

    /**
     * Copies in 4096-byte chunks until read reports end of stream. Both streams are closed in
     * finally, whether the copy succeeds or throws.
     */
    private static void copy(File from, File to) throws IOException {
        InputStream in = new FileInputStream(from);
        OutputStream out = new FileOutputStream(to);
        try {
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * No back stack entry is added, so system Back leaves the activity instead of going to the
     * previous step.
     */
    private void showStep(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fwupdate_send_data_content, fragment).commitAllowingStateLoss();
    }

    private void updateNextButton() {
        if (step == 2) {
            nextButton.setEnabled(prepared && firmwareReady);
        }
    }

    @Override
    public void onClick(View v) {
        // Disabled first so a second tap cannot skip a step; the new step's listener must enable
        // it again.
        nextButton.setEnabled(false);
        step++;
        switch (step) {
            case 1:
                ExemptionFragment exemption = new ExemptionFragment();
                exemption.setShowCheckbox(true);
                exemption.setListener(this);
                showStep(exemption);
                break;
            case 2:
                FwPreparationFragment preparation = new FwPreparationFragment();
                preparation.setListener(this);
                showStep(preparation);
                break;
            case 3:
                FwUpdateFragment2 update = new FwUpdateFragment2();
                update.setListener(this);
                showStep(update);
                break;
            default:
                // Reached by the click after the send step, when step becomes 4.
                finish();
                break;
        }
    }

    /** Terms or exemption checkbox. */
    @Override
    public void onCheckedChanged(boolean checked) {
        // Shared by the terms and exemption checkboxes; unticking disables the button again.
        nextButton.setEnabled(checked);
    }

    /** Preparation (0 synced) or send (0 finished, 1 idle, 2 error) result. */
    @Override
    public void onResult(int state) {
        // The step tells which fragment is reporting. In preparation only state 0 counts as
        // prepared; in the send step every state, including error 2, enables finish.
        if (step == 2) {
            prepared = state == 0;
            updateNextButton();
        } else {
            nextButton.setText(R.string.sensor_fwUpdate_finish);
            nextButton.setEnabled(true);
        }
    }

    @Override
    public void onSendStart2() {
    }

    @Override
    public void onSendFinish2() {
    }

    @Override
    public void onSensorRemoved() {
    }
}

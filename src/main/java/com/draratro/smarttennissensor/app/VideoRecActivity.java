/*
 * Shows a VideoRecFragment full screen with the system bars dimmed, and turns the fragment's
 * sensor and storage warnings into one non-cancelable alert at a time. Each show method sets
 * dialogShown, and only onReady clears it, so further warnings are dropped until the fragment
 * reports ready again. Pressing OK on the battery, storage and device-storage alerts sets result
 * 1, 2 or 3 before asking the fragment to finish. The active flag blocks fragment transactions
 * between onPause or onSaveInstanceState and the next onResume or onRestoreInstanceState. On
 * creation the activity also reports live video mode to the server.
 */
package com.draratro.smarttennissensor.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.fragment.RealtimeMonitorFragment.RealtimeMonitorListener;
import com.draratro.smarttennissensor.app.setup.AlertDialogFragment;
import com.draratro.smarttennissensor.app.setup.AlertDialogFragment.AlertDialogListener;
import com.draratro.smarttennissensor.app.setup.BaseActivity2;
import com.draratro.smarttennissensor.app.videorec.VideoRecFragment;
import com.draratro.smarttennissensor.app.videorec.VideoRecFragment.SensorDisconnectListener;
import com.draratro.smarttennissensor.server.ServerAccessManager;
import com.draratro.smarttennissensor.util.AppLogger;

/**
 * VideoRecFragment を保有する Activity です。
 */
public class VideoRecActivity extends BaseActivity2 {

    /**
     * Called on every window focus change, whether focus is gained or lost.
     */
    public interface WindowFocusListener {
        public void onWindowFocus();
    }

    /**
     * True while fragment transactions may be committed; checked by attachFragment.
     */
    private boolean active = true;
    /**
     * Gate shared by all warning callbacks: while true, new warnings show nothing.
     */
    private boolean dialogShown = false;

    private VideoRecFragment videoFragment;
    private RelativeLayout rootLayout;
    /**
     * Null until setFocusListener is called; onWindowFocusChanged skips it while null.
     */
    private WindowFocusListener focusListener;

    /**
     * Receives the fragment's recording-status callbacks. Each warning shows its alert only when
     * no other alert is marked shown.
     */
    private RealtimeMonitorListener recordingStatusListener = new RealtimeMonitorListener() {

        @Override
        public void onStorageFull() {
            AppLogger.logInfo("VideoRecActivity", "onStrageFull");
            if (!dialogShown) {
                showStorageFullDialog();
            }
        }

        @Override
        public void onBatteryLow() {
            if (!dialogShown) {
                showBatteryChargeDialog();
            }
        }

        @Override
        public void onRacketNotSelected() {
            AppLogger.logError("VideoRecActivity", "Racket is not selected.");
            if (!dialogShown) {
                showRacketMissingDialog();
            }
        }

        @Override
        public void onFirmwareUpdating() {
            AppLogger.logError("VideoRecActivity", "Sensor status is upder fw updatie.");
            if (!dialogShown) {
                showFirmwareUpdateDialog();
            }
        }

        @Override
        public void onDeviceStorageFull() {
            AppLogger.logInfo("VideoRecActivity", "onDeviceStorageFull");
            if (!dialogShown) {
                showDeviceStorageFullDialog();
            }
        }

        @Override
        public void onReady() {
            // Reopens the gate, so the next warning can raise a new alert.
            dialogShown = false;
        }
    };

    /**
     * Disconnect callback from the fragment, gated by the same flag as the status warnings.
     */
    private SensorDisconnectListener videoFragmentListener = new SensorDisconnectListener() {

        @Override
        public void onSensorDisconnected() {
            if (!dialogShown) {
                showOfflineDialog();
            }
        }
    };

    @SuppressLint("HandlerLeak")
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                hideSystemUi();
                break;
            default:
                break;
            }
            super.handleMessage(msg);
        }
    };

    private void hideSystemUi() {
        // Dims the status and navigation bars rather than hiding them, so they stay usable.
        rootLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }


    private void showBatteryChargeDialog() {
        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setMessageResource(R.string.video_rec_battery_charge_msg);
        dialog.setPositiveResource(R.string.common_ok);
        dialog.setCancelable(false);
        dialog.setCallback(new AlertDialogListener() {

            @Override
            public void onPositiveClick() {
                // Result 1 tells the caller the recording ended for low battery, before the
                // fragment finishes.
                setResult(1);
                videoFragment.finish();
            }

            @Override
            public void onCancelled() {
            }

            @Override
            public void onNegativeClick() {
            }
        });
        dialog.showDialog(getSupportFragmentManager());
        dialogShown = true;
    }

    private void showStorageFullDialog() {
        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setMessageResource(R.string.video_rec_strage_full_msg);
        dialog.setPositiveResource(R.string.common_ok);
        dialog.setCancelable(false);
        dialog.setCallback(new AlertDialogListener() {

            @Override
            public void onPositiveClick() {
                setResult(2);
                videoFragment.finish();
            }

            @Override
            public void onCancelled() {
            }

            @Override
            public void onNegativeClick() {
            }
        });
        dialog.showDialog(getSupportFragmentManager());
        dialogShown = true;
    }

    private void showRacketMissingDialog() {
        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setMessageResource(R.string.sensor_notification_msg_not_assign_racket);
        dialog.setPositiveResource(R.string.common_ok);
        dialog.setNegativeResource(R.string.common_cancel);
        dialog.setCancelable(false);
        dialog.setCallback(new AlertDialogListener() {

            @Override
            public void onPositiveClick() {
                // Opens racket assignment as a new task. The fragment is not finished, and
                // dialogShown stays set until onReady.
                Intent intent = new Intent(getApplicationContext(),
                        RacketAssignmentActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }

            @Override
            public void onCancelled() {
            }

            @Override
            public void onNegativeClick() {
                // Declining the racket assignment ends the recording screen through the fragment.
                videoFragment.finish();
            }
        });
        dialog.showDialog(getSupportFragmentManager());
        dialogShown = true;
    }
    
    private void showDeviceStorageFullDialog() {
        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setMessage(getString(R.string.video_rec_device_strage_full_msg));
        dialog.setPositiveResource(R.string.common_ok);
        dialog.setCancelable(false);
        dialog.setCallback(new AlertDialogListener() {

            @Override
            public void onPositiveClick() {
                // Result 3 marks device storage full, unlike result 2, which is set by the
                // storage-full alert.
                setResult(3);
                videoFragment.finish();
            }

            @Override
            public void onCancelled() {
            }

            @Override
            public void onNegativeClick() {
            }
        });
        dialog.showDialog(getSupportFragmentManager());
        dialogShown = true;
    }
    
    /**
     * エラーダイアログ表示
     *
     */
    private void showFirmwareUpdateDialog() {
        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setMessageResource(R.string.sensor_notification_msg_err_fwupdate);
        dialog.setPositiveResource(R.string.common_ok);

        dialog.setCancelable(false);
        dialog.setCallback(new AlertDialogListener() {

            @Override
            public void onPositiveClick() {
                videoFragment.finish();
            }

            @Override
            public void onCancelled() {
            }

            @Override
            public void onNegativeClick() {
            }
        });

        dialog.showDialog(getSupportFragmentManager());
        dialogShown = true;
    }

    private void showOfflineDialog() {
        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setMessageResource(R.string.sensor_dialog_offline_msg1_for_start_live_mode_video);
        dialog.setPositiveResource(R.string.common_ok);
        dialog.setCancelable(false);
        dialog.setCallback(new AlertDialogListener() {

            @Override
            public void onPositiveClick() {
                videoFragment.finish();
            }

            @Override
            public void onCancelled() {
            }

            @Override
            public void onNegativeClick() {
            }
        });
        dialog.showDialog(getSupportFragmentManager());
        dialogShown = true;
    }

    /**
     * Does nothing while inactive. On restore the fragment manager already holds the fragment, so
     * the transaction is committed empty and nothing is re-added.
     */
    protected void attachFragment(Fragment createdFragment, boolean isRestore) {
        if (active) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (!isRestore) {
                transaction.replace(R.id.videorec_camera, createdFragment,
                        "com.draratro.smarttennissensor.app.livemodevideo.VideoRec");
            }
            // Allows commit even if state has been saved, so a late call does not throw.
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Set receiver for WindowFocus
     */
    public void setFocusListener(WindowFocusListener listener) {
        focusListener = listener;
    }

    @Override
    public void onBackPressed() {
        // Back press is passed to the fragment instead of finishing the activity, so the screen
        // closes only if the fragment closes it.
        videoFragment.finishIfRecButtonEnabled();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflated without a parent so that the view can be set up here before setContentView
        // installs it.
        rootLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.videorec_base, null);
        // The system UI visibility calls used here exist only from API 14 on.
        if (Build.VERSION.SDK_INT >= 14) {
            hideSystemUi();
            rootLayout.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // Any visibility other than low profile schedules a re-dim after 1500 ms.
                    // Removing pending message 0 first means repeated changes restart the timer
                    // instead of queuing several re-dims.
                    if (visibility != View.SYSTEM_UI_FLAG_LOW_PROFILE) {
                        uiHandler.removeMessages(0);
                        Message msg = uiHandler.obtainMessage(0);
                        uiHandler.sendMessageDelayed(msg, 1500);
                    }
                }
            });
        }

        boolean isRestore = false;
        if (savedInstanceState != null) {
            // The flag is written in onSaveInstanceState, so any saved state means restore; true
            // is also the default.
            isRestore = savedInstanceState.getBoolean("RESTORE_FRAGMENT", true);
        }

        setContentView(rootLayout);
        // On restore the fragment kept by the manager gets the listeners; otherwise a new one.
        videoFragment = isRestore ? (VideoRecFragment) getSupportFragmentManager().findFragmentByTag(
                "com.draratro.smarttennissensor.app.livemodevideo.VideoRec") : new VideoRecFragment();
        // Two setListener overloads; both listeners are set on every create, including after a
        // restore.
        videoFragment.setListener(recordingStatusListener);
        videoFragment.setListener(videoFragmentListener);
        attachFragment(videoFragment, isRestore);

        ServerAccessManager.getInstance(getApplicationContext()).uploadPlayMode("LIVE_VIDEO_MODE");
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause so that no transaction starts during the pause.
        active = false;
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        active = true;
    }

    @Override
    protected void onResume() {
        active = true;
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("RESTORE_FRAGMENT", true);
        // Fragment transactions after state has been saved are blocked until
        // onRestoreInstanceState or onResume.
        active = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that reach the activity are reported as unhandled.
        return false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The listener is called before the default handling for both gain and loss of focus.
        if (focusListener != null) {
            focusListener.onWindowFocus();
        }
        super.onWindowFocusChanged(hasFocus);
    }
}

/*
 * Connects a screen to the sensor service: while the screen is resumed it registers listeners
 * whose callbacks become messages on uiHandler, and those messages drive the sensor status, sync
 * progress, cancel and result dialogs. onResume builds uiHandler and registers with the
 * application, onServiceReady adds the listeners and onPause removes them. During a sync, onPause
 * adds pauseSyncListener so the outcome is kept in pendingSyncState and pendingSyncArg and
 * replayed on the next onServiceReady. A sync starts from the sensor dialog's positive button,
 * either directly or, from service state 4, after resume() and the monitor reset callback.
 * Finishing messages pass through onDateSelected so the progress dialog stays up at least one
 * second.
 */
package com.draratro.smarttennissensor.app.setup;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.Menu;
import android.view.MenuItem;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.AriakeApplication;
import com.draratro.smarttennissensor.app.MostActiveDayActivity;
import com.draratro.smarttennissensor.app.RacketAssignmentActivity;
import com.draratro.smarttennissensor.app.TotalShotOverThreshActivity;
import com.draratro.smarttennissensor.app.dialog.ProgressDialog2;
import com.draratro.smarttennissensor.app.dialog.ProgressDialogFragment;
import com.draratro.smarttennissensor.app.dialog.SensorStatusDialog;
import com.draratro.smarttennissensor.dataaccess.DataAccessManager;
import com.draratro.smarttennissensor.data.ImpactRawData;
import com.draratro.smarttennissensor.data.ShotData;
import com.draratro.smarttennissensor.service.IAriakeService;
import com.draratro.smarttennissensor.service.SensorInfo;
import com.draratro.smarttennissensor.service.SensorMonitorListener;
import com.draratro.smarttennissensor.service.SensorStateListener;
import com.draratro.smarttennissensor.service.SensorSyncListener;
import com.draratro.smarttennissensor.util.AppLogger;

import java.util.TimeZone;

/**
 * Base activity that shows the sensor status dialog and handles the
 * sensor sync progress and result dialogs.
 */

public abstract class SensorStatusBarActivity extends BaseActivity implements AriakeApplication.ServiceListener {

    /**
     * Set by onServiceReady and null before that; showSensorStatusDialog, getSensorInfo and
     * isSensorReady check for null, while dialog and service callbacks expect it to be set.
     */
    protected IAriakeService service = null;
    /**
     * Last sensor info seen, from onSensorInfoUpdated or onServiceReady; getSensorInfo falls back
     * to it.
     */
    private SensorInfo sensorInfo;
    /**
     * Created in onResume and nulled in onPause, so it exists only while the screen is resumed;
     * onServiceReady registers nothing while it is null.
     */
    private Handler uiHandler;
    
    /**
     * Previous isSensorReady result, so that refreshSensorState reports only changes; it starts
     * false.
     */
    private boolean lastReady = false;
    /**
     * True from startCalibration until a completed, failed or cancelled callback; onPause uses it
     * to decide whether to record sync results, and onSyncCancelled reports only while it is set.
     */
    private boolean syncInProgress = false;
    private ProgressDialog2 syncDialog;
    private ProgressDialogFragment cancelDialog;
    /**
     * Set when a sync has to wait for the monitor reset after resume(); when the sync ends,
     * messages 9 and 10 call resumePausedSync and clear it.
     */
    private boolean monitorStopPending = false;
    /**
     * Message code to replay on the next onServiceReady, with 0 meaning none; pendingSyncArg
     * carries its arg1.
     */
    private int pendingSyncState = 0;
    private int pendingSyncArg = 0;
    /**
     * Sync version and total shot count taken just before a sync starts, and compared afterwards
     * by showSyncResultActivity.
     */
    private int initialShotNum = 0;
    private int initialTotalShotNum = 0;
    /**
     * The open status dialog, or null; dismissSensorDialog clears it, and showSensorStatusDialog
     * creates one only when it is null.
     */
    protected SensorStatusDialog sensorDialog;
    
    /**
     * currentTimeLocal value from when the progress dialog opened; onDateSelected measures the
     * one-second minimum from it.
     */
    private long syncStartTime = 0;

    private static final String TAG = "SensorStatusBarActivity";

    protected void addShareMenuItem(Menu menu, MenuItem.OnMenuItemClickListener listener) {
        // A null listener adds no item; otherwise the share item shows in the action bar when
        // there is room.
        if (null != listener) {
            MenuItem item = menu.add(R.string.photo_share);
            item.setOnMenuItemClickListener(listener);
            item.setIcon(R.drawable.ic_menu_share);
            android.support.v4.view.MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
    }

    private MenuItem.OnMenuItemClickListener shareClickListener = new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            onSensorMenuSelected();
            // Returning false leaves the click unconsumed, so the normal menu handling still runs
            // after the sensor menu action.
            return false;
        }
    };
    

    private SensorStatusDialog.DismissListener sensorDismissListener = new SensorStatusDialog.DismissListener() {
        @Override
        public void onDismissed() {
            AppLogger.logDebug(TAG, "closeSensorDialog():mSensorDialog onDismiss");
        }
    };

    /**
     * Wired to the progress dialog's cancel button: cancelling or pressing the negative button
     * both ask for a sync cancel, and the positive button does nothing.
     */
    private AlertDialogFragment.AlertDialogListener cancelDialogListener = new AlertDialogFragment.AlertDialogListener() {

        @Override
        public void onCancelled() {
            cancelSync();
        }

        @Override
        public void onPositiveClick() {
        }

        @Override
        public void onNegativeClick() {
            cancelSync();
        }
    };

    private void dismissCancelDialog() {
        AppLogger.logDebug(TAG, "closeCancelProgressDialog()");
        if ( null != cancelDialog ) {
            AppLogger.logDebug(TAG, "mCancelProgressDialog != null");
            cancelDialog.clearAndDismiss(getSupportFragmentManager());
            cancelDialog = null;
        }
    }

    private void cancelSync() {
        // Re-enables the application before checking the state, reversing the setEnabled(false)
        // from onSyncStarted.
        AriakeApplication.setEnabled(true);
        try {
            // Only a service in state 3 is stopped; then the sensor dialog closes and a
            // non-cancelable cancel dialog stays until message 9 or 10 dismisses it.
            if(service.getState() == 3){
                AppLogger.logDebug(TAG, "progressCancel(): start canel");
                service.stopCalibration();
                dismissSensorDialog();
                showCancelProgressDialog();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Callbacks only post to uiHandler and do not touch views, so the UI work runs on the
     * handler's thread; while paused, uiHandler is null and nothing is posted.
     */
    private SensorStateListener sensorStateListener = new SensorStateListener.Stub() {
        @Override
        public void onStateChanged(int status) {

            // Throw StateChanged event to UI Handler on UI thread to update the UI
            if (null != uiHandler) {
                uiHandler.obtainMessage(2).sendToTarget();
            }
        }

        @Override
        public void onSensorInfoUpdated(SensorInfo info) {
            // Throw SensorInfoUpdated event to UI Handler on UI thread to update the UI
            if (null != uiHandler) {
                uiHandler.obtainMessage(1, info).sendToTarget();
            }
            // Updated even while paused, so getSensorInfo has a recent fallback.
            sensorInfo = info;
        }

        @Override
        public void onStatusChanged(int status) {
            if (null != uiHandler) {
                uiHandler.obtainMessage(3, Integer.valueOf(status)).sendToTarget();
            }
        }
    };

    /**
     * Active only while resumed. A completion of size 0 posts message 5 and any other size posts
     * 7; a failure posts 9, and a cancel posts 8 with its code in arg1.
     */
    private SensorSyncListener syncListener = new SensorSyncListener.Stub() {
        @Override
        public void onSyncStarted(int numEntries) {
            AppLogger.logDebug(TAG, "sync start.");
            AriakeApplication.setEnabled(false);
            // Messages 4 and 6 match no case in the handler, so the progress dialog is fed
            // directly here and in onSyncProgress.
            uiHandler.obtainMessage(4, numEntries, 0).sendToTarget();
            if (null != syncDialog) {
                syncDialog.setTotal(numEntries);
            }
        }

        @Override
        public void onSyncProgress(int total, int progress) {
            uiHandler.obtainMessage(6, progress, total).sendToTarget();
            if (null != syncDialog) {
                syncDialog.updateProgress(progress, total);
            }
        }

        @Override
        public void onSyncCompleted(int size) {
            AppLogger.logDebug(TAG, "sync finish.");
            syncInProgress = false;
            if (null != syncDialog) {
                syncDialog.markComplete();
            }
            if (size == 0) {
                uiHandler.obtainMessage(5, size, 0).sendToTarget();
            } else {
                uiHandler.obtainMessage(7, size, 0).sendToTarget();
            }
        }

        @Override
        public void onSyncFailed(int reason) {
            AppLogger.logDebug(TAG, "sync cencel.");
            syncInProgress = false;
            uiHandler.obtainMessage(9, reason, 0).sendToTarget();
        }

        @Override
        public void onSyncCancelled(int err) {
            AppLogger.logDebug(TAG, "sync error.");
            // A cancel that arrives after a completion or failure has already cleared
            // syncInProgress is logged but not shown.
            if (syncInProgress) {
                syncInProgress = false;
                uiHandler.obtainMessage(8, err, 0).sendToTarget();
            }

            AppLogger.logError(TAG, "onError err = " + err);
        }
    };

    // Records sync events while paused so they can be replayed on resume
    private SensorSyncListener pauseSyncListener = new SensorSyncListener.Stub() {
        @Override
        public void onSyncStarted(int numEntries) {
            AppLogger.logDebug(TAG, "pause sync start.");
            // Stores the message code the live listener would have posted; only the latest event
            // is kept, so a later completion overwrites an earlier start.
            pendingSyncState = 4;
            pendingSyncArg = numEntries;
        }

        @Override
        public void onSyncProgress(int total, int progress) {
            // do nothing
        }

        @Override
        public void onSyncCompleted(int size) {
            AppLogger.logDebug(TAG, "pause sync finish.");
            if (size == 0) {
                pendingSyncState = 5;
                pendingSyncArg = size;
            } else {
                pendingSyncState = 7;
                pendingSyncArg = size;
            }
        }

        @Override
        public void onSyncFailed(int reason) {
            AppLogger.logDebug(TAG, "pause sync cancel.");
            pendingSyncState = 9;
            pendingSyncArg = reason;
        }

        @Override
        public void onSyncCancelled(int err) {
            AppLogger.logDebug(TAG, "pause sync error.");
            pendingSyncState = 8;
            pendingSyncArg = err;
        }
    };

    private AlertDialogFragment.AlertDialogListener sensorDialogListener = new AlertDialogFragment.AlertDialogListener() {
        @Override
        public void onCancelled() {
            dismissSensorDialog();
        }

        @Override
        public void onPositiveClick() {
            try {
                // Only a dialog of type 3, the type createSensorDialog builds, can start a sync;
                // the positive button on an idle dialog just closes it.
                if (sensorDialog.getState() == 3) {
                    // The checks run in order (no racket match info, service state 5, storage);
                    // the first one that fails shows its dialog and no sync starts.
                    if (null == service.getSensorInfo().getMatchInfo()) {
                        showNotAssignedRacketDialog();
                    } else if (service.getState() == 5) {
                        showFirmwareErrorDialog();
                    } else if (!AriakeApplication.isStorageOk()) {
                        showStorageFullDialog();
                    } else {
                        onLeftButtonClick();
                        // Taken before the sync so that showSyncResultActivity can tell whether
                        // the counts grew.
                        initialShotNum = getShotNum();
                        initialTotalShotNum = getTotalShotNum();
                        // From state 4 the calibration is not started here: resume() is called,
                        // and shotListener.onMonitorReset starts it once it sees
                        // monitorStopPending.
                        if (service.getState() == 4) {
                            AppLogger.logDebug(TAG, "stopSensorMonitor start");
                            monitorStopPending = true;
                            service.resume();
                        } else {
                            service.startCalibration();
                            syncInProgress = true;
                        }
                    }
                }
            } catch (RemoteException e) {
            	e.printStackTrace();
            }
            // Runs on every path; onLeftButtonClick has usually dismissed the dialog already, and
            // dismissSensorDialog ignores a null dialog.
            dismissSensorDialog();
        }

        @Override
        public void onNegativeClick() {
            dismissSensorDialog();
        }
    };

    private void resumePausedSync() {
        try {
            // Calls pause() only when the service is in state 2, pairing with the resume() made
            // before a sync that started from state 4.
            if (service.getState() == 2) {
                service.pause();
            }
        } catch (RemoteException e) {
        	e.printStackTrace();
        }
    }

    private long currentTimeLocal() {
        // Wall-clock milliseconds shifted by the default zone offset, for example +32,400,000 at
        // UTC+9; the value is only used in differences, where the offset cancels unless it changes
        // in between.
        long current = System.currentTimeMillis();
        long offset = TimeZone.getDefault().getOffset(current);
        current += offset;

        return current;
    }

    private void showSyncResultActivity() {
        // Opens MostActiveDayActivity when the sync version grew, passing the total count if a
        // 10,000-shot mark was crossed and -1 otherwise. If the version did not grow, only a
        // crossed mark opens TotalShotOverThreshActivity, and with neither nothing opens.
        if (isMostActiveDayChanged()) {
            Intent intent = new Intent(this, MostActiveDayActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("MostActiveDayActivity.ShotNum", getShotNum());
            if(isMostActiveDayChanged2()){
                intent.putExtra("MostActiveDayActivity.TotalShotNum", getTotalShotNum());
            }
            else {
                intent.putExtra("MostActiveDayActivity.TotalShotNum", -1);
            }
            startActivity(intent);
        } else if (isMostActiveDayChanged2()) {
            Intent intent = new Intent(this, TotalShotOverThreshActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("MostActiveDayActivity.TotalShotNum", getTotalShotNum());
            startActivity(intent);
        }
    }
    
    private boolean isMostActiveDayChanged() {
        int prevShotNum = initialShotNum;
        int shotNum = getShotNum();

        return prevShotNum < shotNum;
    }

    private boolean isMostActiveDayChanged2() {
        // Integer division counts whole 10,000-shot marks: 19,500 before and 20,100 after give 1
        // and 2, so true; 20,100 to 29,900 stays at 2, so false.
        int prevTotalMilestone = initialTotalShotNum / 10000;
        int totalMilestone = getTotalShotNum() / 10000;

        return totalMilestone > prevTotalMilestone;
    }
    
    private int getShotNum() {
        DataAccessManager dam = DataAccessManager.getInstance(getApplicationContext());
        // Returns the data layer's sync version, which isMostActiveDayChanged compares before and
        // after a sync.
        return dam.getSyncVersion();
    }

    private int getTotalShotNum() {
        DataAccessManager dam = DataAccessManager.getInstance(getApplicationContext());
        return dam.getTotalSummary().getShotCount();
    }
    
    // Keeps the progress dialog visible for at least one second
    private void onDateSelected(int what, int arg, int mode) {
        // Example: a sync that ends 300 ms after the dialog opened posts message 10 with a 700 ms
        // delay; after 1,000 ms or more it posts at once.
        long elapsed = currentTimeLocal() - syncStartTime;
        // Stored so that if onPause drops the delayed message 10, the replay in onServiceReady
        // still carries the result code (5, 7 or 8) that picks the result dialog.
        pendingSyncArg = arg;
        if (elapsed < 1000L) {
            uiHandler.sendMessageDelayed(uiHandler.obtainMessage(what, arg, mode),
                    1000L - elapsed);
        } else {
            uiHandler.obtainMessage(what, arg, mode).sendToTarget();
        }
    }

    private SensorMonitorListener shotListener = new SensorMonitorListener.Stub() {

        @Override
        public void onMonitorStarted() {
        }

        @Override
        public void onMonitorReset() throws RemoteException {
            // Second half of the state-4 path: once the monitor resets after resume(), the
            // calibration deferred by the positive button is started.
            if ((monitorStopPending == true)) {
                AppLogger.logDebug(TAG, "stopSensorMonitor end.");
                service.startCalibration();
                syncInProgress = true;
            }
        }

        @Override
        public void onImpactData(ImpactRawData data) {
        }

        @Override
        public void onMonitorStatusChanged(int abnormal) {
        }

        @Override
        public void onShotData(ShotData data) {
        }

        @Override
        public void onMonitorStopped() {
        }
    };

    /* Sensor Dialog Action */

    private Handler createMessageHandler() {
        // Message codes: 1 sensor info, 2 state change, 3 status notice, 5 nothing synced, 7
        // synced, 8 error, 9 cancel, 10 close progress; 4 and 6 match nothing. Returning false
        // lets the Handler also run its own handleMessage, which a plain Handler leaves empty.
        return new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                switch (msg.what) {
                case 1:
                    if (msg.obj instanceof SensorInfo) {
                        SensorInfo info = (SensorInfo) msg.obj;
                        onSensorInfoChanged(info);
                        updateSensorDialog();
                    }
                    break;
                case 2:
                    refreshSensorState();
                    updateSensorDialog();
                    break;
                case 3:
                    AppLogger.logDebug(TAG, "EV_SENSOR_NOTIFY");
                    break;
                case 5:
                    AppLogger.logDebug(TAG, "EV_SYNC_ZERO");
                    onSyncZero();
                    // Passes its own code as arg, so message 10 later knows which result dialog to
                    // show.
                    onDateSelected(10, msg.what, 0);
                    break;
                case 7:
                    AppLogger.logDebug(TAG, "EV_SYNC_FINISH");
                    onSyncZero();
                    onDateSelected(10, msg.what, 0);
                    break;
                case 8:
                    AppLogger.logDebug(TAG, "EV_SYNC_ERROR");
                    onDateSelected(10, msg.what, 0);
                    break;
                case 9:
                    AppLogger.logDebug(TAG, "EV_SYNC_CANCEL");
                    // A cancel ends here without message 10, so no result dialog follows.
                    onSyncCancel();
                    if (monitorStopPending) {
                        resumePausedSync();
                        monitorStopPending = false;
                    }
                    dismissCancelDialog();
                    break;
                case 10:
                    // Close the progress dialogs and show the sync result
                    AppLogger.logDebug(TAG, "EV_PROGRESS_DIALOG_CLOSE");
                    if (monitorStopPending) {
                        resumePausedSync();
                        monitorStopPending = false;
                    }
                    dismissSyncDialog();
                    dismissCancelDialog();
                    // Re-enables the application disabled in onSyncStarted and passes the
                    // send-data sound resource to setFlag.
                    AriakeApplication.setEnabled(true);
                    AriakeApplication.setFlag(R.raw.snd_senddata);

                    // arg1 is the code handed to onDateSelected: 5 shows the zero dialog, 7 the
                    // done dialog, and anything else, such as 8, the error dialog.
                    if(msg.arg1 == 5) {
                        showSyncZeroDialog();
                    } else if(msg.arg1 == 7) {
                        showSyncDoneDialog();
                    } else {
                        showSyncErrorDialog();
                    }

                    break;
                }

                return false;
            }
        });
    }

    private void dismissSyncDialog() {
        if (null != syncDialog) {
            syncDialog.clearAndDismiss(getSupportFragmentManager());
            syncDialog = null;
        }
    }

    private void showSyncZeroDialog() {
        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.hideTitle();
        dialog.setMessageResource(R.string.sensor_dialog_sync_msg_zero);
        dialog.setPositiveResource(R.string.sensor_dialog_ok);
        dialog.showDialog(getSupportFragmentManager());
    }

    private void showSyncDoneDialog() {
        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.hideTitle();
        dialog.setMessageResource(R.string.sensor_dialog_sync_msg_done);
        dialog.setPositiveResource(R.string.sensor_dialog_ok);
        dialog.showDialog(getSupportFragmentManager());
        // Either button leads to showSyncResultActivity; cancelling the dialog does nothing.
        dialog.setCallback(new AlertDialogFragment.AlertDialogListener() {
            @Override
            public void onCancelled() {
            }
            @Override
            public void onNegativeClick() {
                showSyncResultActivity();
            }
            @Override
            public void onPositiveClick() {
                showSyncResultActivity();
            }
        });
    }

    private void showSyncErrorDialog() {
        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.hideTitle();
        dialog.setMessageResource(R.string.sensor_dialog_sync_msg_error);
        dialog.setPositiveResource(R.string.sensor_dialog_ok);
        dialog.showDialog(getSupportFragmentManager());
    }

    private void showNotAssignedRacketDialog() {
        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.hideTitle();
        dialog.setMessageResource(R.string.sensor_notification_msg_not_assign_racket);
        dialog.setPositiveResource(R.string.sensor_dialog_ok);
        dialog.setNegativeResource(R.string.common_cancel);
        dialog.setCallback(new AlertDialogFragment.AlertDialogListener() {
            @Override
            public void onCancelled() {
            }

            @Override
            public void onPositiveClick() {
                // The positive button sends the user to racket assignment; cancel and the negative
                // button leave things as they are.
                Intent i = new Intent(SensorStatusBarActivity.this, RacketAssignmentActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(i);

            }

            @Override
            public void onNegativeClick() {
            }
        });
        dialog.showDialog(getSupportFragmentManager());
    }

    private void showFirmwareErrorDialog() {
        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.hideTitle();
        dialog.setMessageResource(R.string.settings_sensor_fwupdate_err_msg);
        dialog.setPositiveResource(R.string.sensor_dialog_ok);
        dialog.showDialog(getSupportFragmentManager());
    }

    private void showStorageFullDialog() {
        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.hideTitle();
        dialog.setMessageResource(R.string.storage_full_msg);
        dialog.setPositiveResource(R.string.sensor_dialog_ok);
        dialog.showDialog(getSupportFragmentManager());
    }

    private void showCancelProgressDialog() {
        AppLogger.logDebug(TAG, "dispCancelProgressDialog()");
        ProgressDialogFragment pdf = new ProgressDialogFragment();
        pdf.setMessage(getString(R.string.sensor_dialog_sync_msg_cancel));
        pdf.setCancelable(false);
        pdf.setCancelableLegacy(false);
        pdf.showDialog(getSupportFragmentManager());
        // Kept in cancelDialog so that dismissCancelDialog can close it on message 9 or 10.
        cancelDialog = pdf;
    }

    @Override
    protected void onSensorMenuSelected() {
        try {
            // State 5 shows the firmware error instead of the status dialog, the same check the
            // positive button makes again.
            if (service.getState() == 5) {
                showFirmwareErrorDialog();
            } else {
                showSensorStatusDialog();
            }
        } catch (RemoteException e) {
        	e.printStackTrace();
        }
    }

    protected void dismissSensorDialog() {
        AppLogger.logDebug(TAG, "closeSensorDialog != null");
        // Does nothing when no dialog is open, so callers may call it more than once.
        if (null != sensorDialog) {
            AppLogger.logDebug(TAG, "mSensorDialog != null");
            sensorDialog.clearAndDismiss(getSupportFragmentManager());
            sensorDialog = null;
        }
    }

    protected void showSensorStatusDialog() {
        if (service == null) {
            return;
        }

        // At most one status dialog at a time; a call while one is showing does nothing.
        if (null == sensorDialog) {
            SensorStatusDialog dialog = null;
            try {
                SensorInfo info = service.getSensorInfo();
                int status = service.getState();
                // States 2 to 6 get the full dialog built from the service's info, 0 and 1 get the
                // idle one, and any other value gets none; a remote failure falls back to the idle
                // dialog.
                switch (status) {
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    dialog = createSensorDialog(info);
                    break;
                case 0:
                case 1:
                    dialog = createIdleSensorDialog();
                    break;
                default:
                    dialog = null;
                    AppLogger.logError(TAG, "onMenuItemClick():Invalid Sensor Status : status = " + service.getState());
                    break;
                }
            } catch (RemoteException e) {
            	e.printStackTrace();
                dialog = createIdleSensorDialog();
            }
            if (dialog != null) {
                sensorDialog = dialog;
                sensorDialog.showDialog(getSupportFragmentManager());
                AppLogger.logDebug(TAG, "closeSensorDialog():mSensorDialog show = " + sensorDialog.getState());
            }
        }
    }

    private SensorStatusDialog createSensorDialog(SensorInfo info) {

        SensorStatusDialog dialog = new SensorStatusDialog();
        dialog.setStatus(3, info);
        dialog.setDismissListener(sensorDismissListener);
        dialog.setCallback(sensorDialogListener);
        return dialog;
    }

    private void onLeftButtonClick() {

        // Close Sensor Dialog first.
        dismissSensorDialog();

        // Open Progress Dialog.
        ProgressDialog2 pdf = new ProgressDialog2();
        pdf.setTitle2(getString(R.string.drawer_title_sensor_info));
        pdf.setCallback(cancelDialogListener);
        // Not cancelable, so the cancel button wired to cancelDialogListener is how the user stops
        // the sync.
        pdf.setCancelable(false);
        pdf.setNegativeText(getString(R.string.sensor_dialog_cancel));
        pdf.showDialog(getSupportFragmentManager());

        syncDialog = pdf;
        // onDateSelected measures the one-second minimum display time from this moment.
        syncStartTime = currentTimeLocal();

    }

    protected void onSensorInfoChanged(SensorInfo info) {
        supportInvalidateOptionsMenu();
    }

    protected void refreshSensorState() {
        supportInvalidateOptionsMenu();
        // Update Progress state if state of sync is changed
        if (isSensorReady() != lastReady) {
            onSyncLockChanged(isSensorReady());
            lastReady = isSensorReady();
        }
    }

    protected void onSyncLockChanged(boolean isSyncLocked) {
        // do nothing
    }

    protected void onSyncCancel() {
        // do nothing
    }

    protected void onSyncZero() {
        // do nothing
    }

    protected void updateSensorDialog() {

        // Does nothing when no status dialog is open.
        if (null != sensorDialog) {
            int nextStatus;
            int status = sensorDialog.getState();
            SensorInfo info;
            try {
                info = service.getSensorInfo();
                nextStatus = service.getState();
            } catch (RemoteException e) {
                e.printStackTrace();
                return;
            }
            // Map the sensor state to the dialog type
            switch (nextStatus) {
            // Example: with an idle dialog (1) and service state 2 the result is 3, so the dialog
            // is rebuilt; states 3, 5, 6 and others keep the current type and only refresh the
            // info.
            case 0:
            case 1:
                nextStatus = 1;
                break;
            case 2:
            case 4:
                nextStatus = 3;
                break;
            default:
                nextStatus = status;
                break;
            }
            // A type change replaces the dialog with a new one wired to the same listeners; the
            // same type only refreshes its info.
            if (status != nextStatus) {
                dismissSensorDialog();
                sensorDialog = new SensorStatusDialog();
                sensorDialog.setStatus(nextStatus, info);
                sensorDialog.setDismissListener(sensorDismissListener);
                sensorDialog.setCallback(sensorDialogListener);
                sensorDialog.showDialog(getSupportFragmentManager());
            } else {
                sensorDialog.updateInfo(info);
            }
        }
    }

    protected SensorStatusDialog createIdleSensorDialog() {
        SensorStatusDialog dialog = new SensorStatusDialog();
        dialog.setStatus(1, null);
        dialog.setDismissListener(sensorDismissListener);
        dialog.setCallback(sensorDialogListener);
        return dialog;
    }

    protected SensorInfo getSensorInfo() {
        // Prefers a fresh remote read; with no service or a RemoteException it returns the cached
        // sensorInfo, which may be null.
        SensorInfo ret = sensorInfo;
        if (null != service) {
            try {
                ret = service.getSensorInfo();
            } catch (RemoteException e) {
            	e.printStackTrace();
            }
        }

        return ret;
    }

    protected boolean isSensorReady() {
        // False when there is no service or the remote call fails.
        boolean ret = false;
        if (null != service) {
            try {
                ret = service.isActive();
            } catch (RemoteException e) {
    			e.printStackTrace();
            }
        }

        return ret;
    }

    @Override
    public void onServiceReady(IAriakeService service) {
        this.service = service;
        // Synchronised with the block in onPause that nulls uiHandler, so listeners are added only
        // while the screen is resumed.
        synchronized (this) {
            if (null != uiHandler) {
                try {
                    this.service.addStatusListener(sensorStateListener);
                    this.service.addEventListener(syncListener);
                    // Reverses onPause: the live listeners are added back, the monitor listener
                    // stays registered once, and the pause listener is removed.
                    this.service.removeDataListener(shotListener);
                    this.service.addDataListener(shotListener);
                    this.service.removeEventListener(pauseSyncListener);

                    sensorInfo = this.service.getSensorInfo();
                    // Posts a state refresh and an info refresh so the screen and any open dialog
                    // catch up after the pause.
                    uiHandler.obtainMessage(2).sendToTarget();
                    uiHandler.obtainMessage(1, getSensorInfo()).sendToTarget();
                } catch (RemoteException e) {
                    AppLogger.logError(TAG, "onServiceConnected():Exception occurs in addSensorStateListener.");
                }
                // Replays what pauseSyncListener recorded, or the message 10 saved by onPause,
                // then resets so it runs only once.
                if (pendingSyncState > 0) {
                    uiHandler.obtainMessage(pendingSyncState, pendingSyncArg, 0).sendToTarget();
                    pendingSyncState = 0;
                    pendingSyncArg = -1;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        if (this.service != null) {
            try {
                // Only a running sync needs pauseSyncListener to record its outcome; otherwise
                // nothing is kept across the pause.
                if (syncInProgress) {
                    this.service.addEventListener(pauseSyncListener);
                }
                this.service.removeStatusListener(sensorStateListener);
                this.service.removeEventListener(syncListener);
                // shotListener is removed and added back so it stays registered while paused, and
                // onMonitorReset can still start a deferred calibration.
                this.service.removeDataListener(shotListener);
                this.service.addDataListener(shotListener);
            } catch (RemoteException e) {
                AppLogger.logError(TAG, "onServiceDisconnected():Exception occurs in removeSensorStateListener.");
            }
        }

        synchronized (this) {
            ((AriakeApplication) getApplicationContext()).removeServiceListener(this);
            // A delayed message 10 from onDateSelected would be lost by the next line, so its code
            // is saved for replay; pendingSyncArg already holds its arg.
            if (uiHandler.hasMessages(10)) {
                pendingSyncState = 10;
            }
            uiHandler.removeCallbacksAndMessages(null);
            // A null handler makes sensorStateListener stop posting and makes onServiceReady skip
            // registration until onResume.
            uiHandler = null;
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Created before the screen registers with the application, since onServiceReady does
        // nothing while uiHandler is null.
        uiHandler = createMessageHandler();
        ((AriakeApplication) getApplicationContext()).addServiceListener(this);
    }
}

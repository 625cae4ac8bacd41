/*
 * Lets the user watch a server sync of their data. A listener registered with the bound
 * IAriakeService gets upload and download steps and posts a status string for each to the main
 * thread. The listener is added once the service is ready and removed in onDestroy. A tap queries
 * whether the service is running and disables the button while it is. Any finishing callback
 * (download done or either error) enables the button again.
 */
package com.draratro.smarttennissensor.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.view.View;
import android.widget.TextView;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.setup.SensorStatusBarActivity;
import com.draratro.smarttennissensor.server.exception.ServerAccessException;
import com.draratro.smarttennissensor.service.IAriakeService;
import com.draratro.smarttennissensor.service.ServerSyncListener;
import com.draratro.smarttennissensor.util.AppLogger;

/**
 * Manual server sync of the user's data: the button starts it through IAriakeService.isRunning(),
 * and the ServerSyncListener callbacks show its steps.
 */
public class ServerSyncActivity extends SensorStatusBarActivity implements View.OnClickListener {

    private static final String TAG = "ServerSyncActivity";
    /**
     * Bound to the main looper, so posts from binder callback threads run where views may be
     * touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView statusText;
    private View syncButton;

    /**
     * A binder stub, so the service calls these methods across IPC. Each method maps one step to a
     * status string, and only the end states pass finished=true.
     */
    private final ServerSyncListener syncListener = new ServerSyncListener.Stub() {
        @Override
        public void onUploadStarted() {
            showStatus(R.string.server_sync_uploading, false);
        }

        @Override
        public void onUploadFinished() {
            showStatus(R.string.server_sync_uploaded, false);
        }

        // The exception is not shown; upload and download failures give the same message and both
        // re-enable the button.
        @Override
        public void onUploadError(ServerAccessException e) {
            showStatus(R.string.server_sync_failed, true);
        }

        @Override
        public void onDownloadStarted() {
            showStatus(R.string.server_sync_downloading, false);
        }

        // The download is the last step, so reaching its end means the sync is over and the button
        // comes back.
        @Override
        public void onDownloadFinished() {
            showStatus(R.string.server_sync_done, true);
        }

        @Override
        public void onDownloadError(ServerAccessException e) {
            showStatus(R.string.server_sync_failed, true);
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.server_sync;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleResource(R.string.drawer_title_server_sync);
        statusText = (TextView) findViewById(R.id.server_sync_status);
        syncButton = findViewById(R.id.server_sync_start);
        syncButton.setOnClickListener(this);
    }

    /**
     * Registration waits for this callback because there is no service before it. A
     * RemoteException is only logged, and the screen then gets no status updates.
     */
    @Override
    public void onServiceReady(IAriakeService service) {
        super.onServiceReady(service);
        try {
            service.addResultListener(syncListener);
        } catch (RemoteException e) {
            AppLogger.logError(TAG, "addResultListener failed.");
        }
    }

    @Override
    protected void onDestroy() {
        // Skipped when the service never became ready; no listener was added in that case.
        if (service != null) {
            try {
                service.removeResultListener(syncListener);
            } catch (RemoteException e) {
                AppLogger.logError(TAG, "removeResultListener failed.");
            }
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Taps before the service is ready do nothing.
        if (service == null) {
            return;
        }
        try {
            // Disabled while the service reports it is running, enabled otherwise. A finishing
            // callback enables it again later.
            syncButton.setEnabled(!service.isRunning());
        } catch (RemoteException e) {
            AppLogger.logError(TAG, "isRunning failed.");
        }
    }

    /** Callbacks come on the sync thread; the text is set on the main thread. */
    private void showStatus(final int resId, final boolean finished) {
        // resId and finished are final so the Runnable can capture them. Posts run in order, so a
        // later status overwrites an earlier one.
        handler.post(new Runnable() {
            @Override
            public void run() {
                statusText.setText(resId);
                if (finished) {
                    syncButton.setEnabled(true);
                }
            }
        });
    }
}

/*
 * Runs the CSV export of shot data from a single button. A click shows a progress dialog that
 * cannot be cancelled and starts an ExportCsvThread with this activity as listener. The thread
 * reports progress, completion or failure back through the listener methods. Completion and
 * failure are posted to the UI thread, where the dialog is dismissed and a toast shows either the
 * file name or the failure.
 */
package com.draratro.smarttennissensor.app.settings.developertools;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.dialog.BaseDialogFragment;
import com.draratro.smarttennissensor.app.dialog.CsvExportProgressDialog;
import com.draratro.smarttennissensor.app.setup.SensorStatusBarActivity;

/**
 * Developer tools: exports the user's shot data as a CSV file (ExportCsvThread), with its
 * progress shown in CsvExportProgressDialog.
 */
public class DeveloperToolActivity extends SensorStatusBarActivity implements View.OnClickListener,
        ExportCsvThread.ExportListener {

    private CsvExportProgressDialog progressDialog;

    @Override
    protected int getLayoutId() {
        return R.layout.developer_tool;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleResource(R.string.developer_tool_title);
        findViewById(R.id.developer_tool_export_csv).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each click creates a new dialog and stores it in progressDialog, which the listener
        // callbacks use. It is assigned before the thread starts, so the callbacks always find it
        // set.
        progressDialog = new CsvExportProgressDialog();
        Bundle args = new Bundle();
        // Not cancelable, so the dialog stays up until the export finishes or fails.
        args.putBoolean(BaseDialogFragment.KEY_CANCELABLE, false);
        progressDialog.setArguments(args);
        progressDialog.show(getSupportFragmentManager(), progressDialog.getDialogTag());
        // The thread is given the application context rather than the activity.
        new ExportCsvThread(getApplicationContext(), this).start();
    }

    @Override
    public void onProgress(int current, int max) {
        progressDialog.setProgress(current, max);
    }

    @Override
    public void onFinished(final String fileName) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // dismissAllowingStateLoss lets the dismiss go through even if the activity state
                // was saved while the export was running.
                progressDialog.dismissAllowingStateLoss();
                Toast.makeText(DeveloperToolActivity.this, getString(R.string.developer_tool_export_done, fileName),
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /** The export failed. */
    @Override
    public void onRightButtonClick() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismissAllowingStateLoss();
                Toast.makeText(DeveloperToolActivity.this, R.string.developer_tool_export_failed, Toast.LENGTH_LONG).show();
            }
        });
    }
}

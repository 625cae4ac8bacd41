/*
 * Shows export progress as a rounded percentage and a progress bar, and updates the views only
 * through a handler. setProgress stores the counts and posts message 0. The handler is created in
 * onCreate on the thread that runs the fragment lifecycle; it reads those shared fields and pushes
 * them into the views, but only while the fragment is resumed. onCreateDialog binds the views and
 * posts one refresh, so counts set before the views existed still appear. A setProgress call made
 * before onCreate only stores the counts, because no handler exists yet.
 */
package com.draratro.smarttennissensor.app.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draratro.smarttennissensor.R;

/**
 * Export progress dialog.
 */
public class CsvExportProgressDialog extends BaseDialogFragment {

    private TextView percentText;

    private ProgressBar progressBar;

    private int progress;
    private int max;
    private Handler handler = null;

    public CsvExportProgressDialog() {
    }

    public void setProgress(final int progress, final int max) {
        this.progress = progress;
        this.max = max;
        // Removing queued message 0 first leaves at most one pending refresh, so rapid calls
        // collapse into a single view update that carries the latest counts.
        if (this.handler != null) {
            this.handler.removeMessages(0);
            this.handler.obtainMessage(0).sendToTarget();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == 0) {
                    // Returning here drops the update; the next setProgress or onCreateDialog call
                    // posts another one.
                    if (!CsvExportProgressDialog.this.isResumed()) {
                        return false;
                    }

                    if ( CsvExportProgressDialog.this.percentText != null && CsvExportProgressDialog.this.progressBar != null) {
                        // For example, progress 37 and max 120 give 30.83, which is shown as
                        // "31%".
                        final float width = (float) CsvExportProgressDialog.this.progress / (float) CsvExportProgressDialog.this.max * 100.0f;
                        CsvExportProgressDialog.this.percentText.setText( String.format("%s%%", Math.round(width)));
                        // The bar gets the raw counts rather than the percentage, so its fill
                        // matches the text without extra scaling.
                        CsvExportProgressDialog.this.progressBar.setMax(CsvExportProgressDialog.this.max);
                        CsvExportProgressDialog.this.progressBar.setProgress(CsvExportProgressDialog.this.progress);
                    }
                }
                return false;
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View view = getActivity().getLayoutInflater().inflate(R.layout.csv_export_progress, null);

        this.percentText = (TextView) view.findViewById(R.id.export_csv_progress_percent);
        this.progressBar = (ProgressBar) view.findViewById(R.id.csv_export_progressbar);

        contentView = view;

        this.handler.removeMessages(0);
        this.handler.obtainMessage(0).sendToTarget();

        return super.onCreateDialog(savedInstanceState);
    }
}

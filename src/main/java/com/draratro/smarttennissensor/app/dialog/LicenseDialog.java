/*
 * Shows the open source license text, loaded in the background from the app asset license/en.txt.
 * onCreateDialog inflates the layout, shows a progress view and starts LoadLicenseTask. The task
 * reads the asset into licenseText, sets it on the text view, and posts msgShowLicense to a
 * main-looper handler. The handler then swaps the progress view for the scroll view. onDestroyView
 * drops any queued message, so the swap does not run after the view is destroyed.
 */
package com.draratro.smarttennissensor.app.dialog;

import android.app.Dialog;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.setup.AlertDialogFragment;
import com.draratro.smarttennissensor.view.parts.AriakeTextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Confirmation dialog for showing Open source license.
 */
public class LicenseDialog extends AlertDialogFragment {

    final int msgShowLicense = 0;
    String licenseText = "";

    LoadLicenseTask loadTask;
    /**
     * Display the license Text
     */
    Handler handler;

    private void showLicense() {

        getCustomView().findViewById(R.id.license_scroll).setVisibility(View.VISIBLE);

        getCustomView().findViewById(R.id.license_progress).setVisibility(View.GONE);
    }

    @Override
    public Dialog onCreateDialog(Bundle args) {

        setCustomLayout(R.layout.license_dialog);

        // The handler is bound to the main looper so the visibility swap runs on the UI thread,
        // even though the task posts from its background thread.
        handler = new Handler(getActivity().getMainLooper()) {
            @Override
            public void handleMessage( Message msg ) {
                switch( msg.what ) {
                    case msgShowLicense:
                        showLicense();
                        break;
                }
            }
        };


        getCustomView().findViewById(R.id.license_scroll).setVisibility(View.GONE);


        getCustomView().findViewById(R.id.license_progress).setVisibility(View.VISIBLE);


        loadTask = new LoadLicenseTask();
        loadTask.execute();

        return super.onCreateDialog(args);
    }

    @Override
    public void onDestroyView() {
        handler.removeMessages( msgShowLicense );
        loadTask = null;
        super.onDestroyView();
    }


    private class LoadLicenseTask extends AsyncTask<Object, Object, Object> {

        private boolean loaded = false;

        private void loadLicense() {
            // Resetting first means a failed read leaves an empty text rather than content from an
            // earlier load.
            licenseText = "";

            AssetManager assetManager = getActivity().getAssets();
            try {

                ByteArrayOutputStream os = new ByteArrayOutputStream();

                InputStream is = assetManager.open("license/en.txt", 2);

                byte[] fbuff = new byte[ 10 * 1024 ];

                int read;
                // Copies the asset in 10 KB chunks until read returns -1 at end of stream.
                while( (read = is.read( fbuff, 0, fbuff.length )) > -1 ) {
                    os.write( fbuff, 0, read );
                }

                licenseText = new String(os.toByteArray(), "UTF-8");

                os.close();
            } catch (IOException e) {
                // After a read error the code still sets the empty text and posts the message, so
                // the dialog shows an empty scroll view.
                e.printStackTrace();
            }

            Message msg = handler.obtainMessage(msgShowLicense);

            AriakeTextView text = (AriakeTextView) getCustomView().findViewById(R.id.license_text);

            text.setText(licenseText + "\n");


            handler.sendMessage(msg);
        }

        @Override
        protected Object doInBackground(Object... params) {
            loadLicense();
            this.loaded = true;
            return null;
        }
    };

}

/*
 * Shows a EULA text that is loaded in the background from a directory of per-language files.
 * onCreateDialog inflates the layout, shows a progress view, and starts LoadEulaTask on the path
 * given earlier by setPath. The task reads the chosen file into the shared eulaText field and
 * posts msgShowEula to a main-looper handler. The handler's showEula puts the text into the view
 * and swaps the progress view for the scroll view. onDestroyView removes any queued message, so
 * showEula does not run after the view is gone.
 */
package com.draratro.smarttennissensor.app.dialog;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.setup.AlertDialogFragment;
import com.draratro.smarttennissensor.view.parts.AriakeTextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

/*
Confirmation dialog for EULA content
    */
public class EulaDialog extends AlertDialogFragment {
    private final int msgShowEula = 0;
    private String eulaText = "";

    private String path;
    private LoadEulaTask loadTask;

    /**
     * Display the EULA Text
     */
    private Handler handler;

    private void showEula() {

        AriakeTextView text = (AriakeTextView) getCustomView().findViewById(R.id.eula_text);

        text.setText(eulaText + "\n");

        getCustomView().findViewById(R.id.eula_scroll).setVisibility(View.VISIBLE);

        getCustomView().findViewById(R.id.eula_progress).setVisibility(View.GONE);
    }

    /**
     * Call this before the dialog is created, because onCreateDialog passes this path straight to
     * the task's File constructor.
     */
    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public Dialog onCreateDialog(Bundle args) {

        setCustomLayout(R.layout.eula_dialog);

        // The handler is bound to the main looper so showEula touches views on the UI thread, even
        // though the task posts from a background thread.
        handler = new Handler(getActivity().getMainLooper()) {
            @Override
            public void handleMessage( Message msg ) {
                switch( msg.what ) {
                    case msgShowEula:
                        showEula();
                        break;
                }
            }
        };


        getCustomView().findViewById(R.id.eula_scroll).setVisibility(View.GONE);


        getCustomView().findViewById(R.id.eula_progress).setVisibility(View.VISIBLE);


        loadTask = new LoadEulaTask(this.path);
        loadTask.execute();

        return super.onCreateDialog(args);
    }

    @Override
    public void onDestroyView() {
        handler.removeMessages( msgShowEula );
        loadTask = null;
        super.onDestroyView();
    }

    private class LoadEulaTask extends AsyncTask<Object, Object, Object> {
        private final File file;

        public LoadEulaTask(String targetFileName) {
            file = new File(targetFileName);
        }

        private void loadEula() {
            int read = 0;
            byte[] fileBuffer = new byte[10 * 1024];
            String filePath = null;

            ByteArrayOutputStream stream = null;
            FileInputStream inputStream = null;

            // Reading and posting happen only when the path is a directory; any other path leaves
            // eulaText and the views as they were.
            if (file.isDirectory()) {
                String[] fileNameList =file.list();
                String language = Locale.getDefault().getLanguage();

                for (String fileName : fileNameList) {
                    // Any name starting with the language code matches, and the last match in list
                    // order wins. For a default language of "de", a file such as "de.txt" is
                    // chosen; with no match, international.txt is used.
                    if (fileName.startsWith(language)) {
                        filePath = file.getAbsolutePath() + "/" + fileName;
                    }
                }

                if (filePath == null) {
                    filePath = file.getAbsolutePath() + "/international.txt";
                }


                try {

                    inputStream = new FileInputStream(filePath);

                    stream = new ByteArrayOutputStream();

                    // Copies the file in 10 KB chunks until read returns -1 at end of file.
                    while ((read = inputStream.read(fileBuffer)) > -1) {
                        stream.write(fileBuffer, 0, read);
                    }

                    eulaText = new String(stream.toByteArray(), "UTF-8");

                } catch (IOException e) {

                    // On a read error eulaText keeps what it held, empty at first, and the message
                    // below is still sent, so the dialog shows that text.
                    e.printStackTrace();
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                        }
                    }
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException e) {
                        }
                    }
                }

                Message msg = handler.obtainMessage(msgShowEula);

                handler.sendMessage(msg);
            }


        }

        @Override
        protected Object doInBackground(Object... params) {
            loadEula();
            return null;
        }
    }
}

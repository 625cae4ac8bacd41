/*
 * onCreate starts a background download unless the saved state says it already finished. The
 * worker thread gets a zip path from the server, unpacks it with SampleDataManager and posts the
 * outcome back to the UI thread. Success hides the status text and shows the timeline; failure
 * replaces the status text with the failed message. mLoaded is saved with the instance state so
 * recreation skips the download. mDestroyed stops the posted result from touching a destroyed
 * activity.
 */
package com.draratro.smarttennissensor.app;

import android.os.Bundle;
import android.widget.TextView;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.fragment.SampleDataTimelineFragment;
import com.draratro.smarttennissensor.app.setup.SensorStatusBarActivity;
import com.draratro.smarttennissensor.sampledata.SampleDataManager;
import com.draratro.smarttennissensor.server.ServerAccessManager;
import com.draratro.smarttennissensor.server.exception.ServerAccessException;
import com.draratro.smarttennissensor.util.AppLogger;

import java.io.File;

/**
 * Downloads the sample data set, unpacks it with SampleDataManager and then shows its timeline
 * (SampleDataTimelineFragment), from which its days open.
 */
public class SampleDataDownloadActivity extends SensorStatusBarActivity {

    private static final String TAG = "SampleDataDownload";
    private static final String KEY_LOADED = "sample_data_loaded";

    private boolean mLoaded;
    private boolean mDestroyed;

    @Override
    protected int getLayoutId() {
        return R.layout.sample_data_download;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleResource(R.string.sample_data_title);
        // When restored after a finished load, only the status view is hidden; no new timeline
        // fragment is set here.
        if (savedInstanceState == null || !savedInstanceState.getBoolean(KEY_LOADED)) {
            download();
        } else {
            mLoaded = true;
            findViewById(R.id.sample_data_download_status).setVisibility(android.view.View.GONE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_LOADED, mLoaded);
    }

    @Override
    protected void onDestroy() {
        // Written and later read on the UI thread (by the runOnUiThread callback), so no extra
        // synchronisation is needed.
        mDestroyed = true;
        super.onDestroy();
    }

    private void download() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean loaded = false;
                try {
                    String zip = ServerAccessManager.getInstance(getApplicationContext()).getSampleData();
                    // A null path or a false result from loadFromZip both count as failure.
                    loaded = zip != null
                            && SampleDataManager.getInstance(getApplicationContext()).loadFromZip(new File(zip));
                } catch (ServerAccessException e) {
                    AppLogger.logError(TAG, "download failed: " + e.getMessage());
                }
                // Final copy so the UI-thread runnable can capture it.
                final boolean result = loaded;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The download may finish after the activity has been destroyed; the
                        // result is then dropped.
                        if (mDestroyed) {
                            return;
                        }
                        if (result) {
                            mLoaded = true;
                            findViewById(R.id.sample_data_download_status).setVisibility(android.view.View.GONE);
                            setContent2(new SampleDataTimelineFragment());
                        } else {
                            ((TextView) findViewById(R.id.sample_data_download_status))
                                    .setText(R.string.sample_data_download_failed);
                        }
                    }
                });
            }
        }).start();
    }
}

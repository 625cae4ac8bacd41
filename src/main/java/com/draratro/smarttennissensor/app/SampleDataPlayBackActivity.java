/*
 * Hosts SampleDataVideoListFragment under the video title.
 */
package com.draratro.smarttennissensor.app;

import android.os.Bundle;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.fragment.SampleDataVideoListFragment;
import com.draratro.smarttennissensor.app.setup.SensorStatusBarActivity;

/**
 * Plays a video of the sample data: hosts SampleDataVideoListFragment, which reads the extra "video".
 */
public class SampleDataPlayBackActivity extends SensorStatusBarActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleResource(R.string.drawer_title_video);
        // The fragment is created only on first creation; after recreation no new one is set.
        if (savedInstanceState == null) {
            setContent2(new SampleDataVideoListFragment());
        }
    }
}

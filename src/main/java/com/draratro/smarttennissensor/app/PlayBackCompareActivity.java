package com.draratro.smarttennissensor.app;

import android.os.Bundle;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.fragment.PlaybackCompareFragment;
import com.draratro.smarttennissensor.app.setup.SensorStatusBarActivity;

/**
 * Compares two videos side by side: hosts PlaybackCompareFragment, which reads the main and sub video and the selected impact time from the extras.
 */
public class PlayBackCompareActivity extends SensorStatusBarActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleResource(R.string.drawer_title_video);
        if (savedInstanceState == null) {
            setContent2(PlaybackCompareFragment.newInstance());
        }
    }
}

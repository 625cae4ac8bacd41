package com.draratro.smarttennissensor.app;

import android.os.Bundle;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.fragment.PlaybackFragment;
import com.draratro.smarttennissensor.app.setup.SensorStatusBarActivity;

/**
 * Plays a video with its shot data: hosts PlaybackFragment, which reads the extra "video" (an IVideoEvent).
 */
public class PlayBackActivity extends SensorStatusBarActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleResource(R.string.drawer_title_video);
        if (savedInstanceState == null) {
            setContent2(new PlaybackFragment());
        }
    }
}

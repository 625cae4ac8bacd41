package com.draratro.smarttennissensor.app;

import android.os.Bundle;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.fragment.MotionShotConfirmFragment;
import com.draratro.smarttennissensor.app.setup.SensorStatusBarActivity;

/**
 * Previews a video segment and makes a MotionShot of it: hosts MotionShotConfirmFragment, which reads the extras "extra.videoevent", "extra.starttime", "extra.duration" and "extra.impacttime".
 */
public class MotionShotConfirmActivity extends SensorStatusBarActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleResource(R.string.drawer_title_video);
        if (savedInstanceState == null) {
            setContent2(new MotionShotConfirmFragment());
        }
    }
}

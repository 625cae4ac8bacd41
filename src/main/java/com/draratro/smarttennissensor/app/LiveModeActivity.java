package com.draratro.smarttennissensor.app;

import android.os.Bundle;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.fragment.LiveModeFragment;
import com.draratro.smarttennissensor.app.setup.SensorStatusBarActivity;

/**
 * Live mode on the phone: hosts LiveModeFragment (last shot, count, tags, call-out).
 */
public class LiveModeActivity extends SensorStatusBarActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleResource(R.string.live_mode_title);
        if (savedInstanceState == null) {
            setContent2(new LiveModeFragment());
        }
    }
}

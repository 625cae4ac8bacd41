package com.draratro.smarttennissensor.app;

import android.os.Bundle;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.fragment.MostActiveDayFragment;
import com.draratro.smarttennissensor.app.setup.SensorStatusBarActivity;

/**
 * Milestone of the most active day: hosts MostActiveDayFragment, which reads the extras "MostActiveDayActivity.ShotNum" and "MostActiveDayActivity.TotalShotNum".
 */
public class MostActiveDayActivity extends SensorStatusBarActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleResource(R.string.most_active_day_title);
        if (savedInstanceState == null) {
            setContent2(new MostActiveDayFragment());
        }
    }
}

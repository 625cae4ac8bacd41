package com.draratro.smarttennissensor.app;

import android.os.Bundle;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.fragment.DetailDataFragment;
import com.draratro.smarttennissensor.app.setup.SensorStatusBarActivity;

/**
 * Shot detail of a time range: hosts DetailDataFragment, which reads the extras "StartTime", "EndTime", "ShotKind", "QuickView" and "FromLiveMode".
 */
public class DayTopDetailDataActivity extends SensorStatusBarActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleResource(R.string.detail_data_title);
        if (savedInstanceState == null) {
            setContent2(new DetailDataFragment());
        }
    }
}

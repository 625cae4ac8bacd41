package com.draratro.smarttennissensor.app;

import android.os.Bundle;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.fragment.SampleDataShotDataDetailFragment;
import com.draratro.smarttennissensor.app.setup.SensorStatusBarActivity;

/**
 * Shot detail of the sample data: hosts SampleDataShotDataDetailFragment, which reads the extras "StartTime", "EndTime", "ShotKind", "year", "month" and "day".
 */
public class SampleDetailDataActivity extends SensorStatusBarActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleResource(R.string.detail_data_title);
        if (savedInstanceState == null) {
            setContent2(new SampleDataShotDataDetailFragment());
        }
    }
}

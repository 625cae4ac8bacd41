/*
 * Builds SampleDataShotDataDetailFragment for the stroke named in the intent.
 */
package com.draratro.smarttennissensor.app;

import android.os.Bundle;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.fragment.SampleDataShotDataDetailFragment;
import com.draratro.smarttennissensor.app.setup.SensorStatusBarActivity;
import com.draratro.smarttennissensor.view.util.ShotDataUtil.SwingType;

/**
 * Shot detail of the sample data: hosts SampleDataShotDataDetailFragment showing the stroke of the extra "ShotKind"; the fragment reads the extras "StartTime", "EndTime", "year", "month" and "day".
 */
public class SampleDetailDataActivity extends SensorStatusBarActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleResource(R.string.detail_data_title);
        if (savedInstanceState == null) {
            SampleDataShotDataDetailFragment fragment = new SampleDataShotDataDetailFragment();
            // Enum.valueOf throws IllegalArgumentException for a name that is not a SwingType
            // constant and NullPointerException when the extra is missing.
            fragment.setShotType(SwingType.valueOf(getIntent().getStringExtra("ShotKind")));
            setContent2(fragment);
        }
    }
}

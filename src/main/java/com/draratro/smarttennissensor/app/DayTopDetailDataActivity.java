package com.draratro.smarttennissensor.app;

import android.os.Bundle;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.fragment.DetailDataFragment;
import com.draratro.smarttennissensor.app.setup.SensorStatusBarActivity;
import com.draratro.smarttennissensor.view.util.ShotDataUtil.SwingType;

/**
 * Shot detail of a time range: hosts DetailDataFragment showing the stroke of the extra "ShotKind"; the fragment reads the extras "StartTime" and "EndTime".
 */
public class DayTopDetailDataActivity extends SensorStatusBarActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleResource(R.string.detail_data_title);
        if (savedInstanceState == null) {
            DetailDataFragment fragment = new DetailDataFragment();
            fragment.setShotType(SwingType.valueOf(getIntent().getStringExtra("ShotKind")));
            setContent2(fragment);
        }
    }
}

package com.draratro.smarttennissensor.app;

import android.os.Bundle;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.fragment.RacketListFragment;
import com.draratro.smarttennissensor.app.setup.SensorStatusBarActivity;

/**
 * My rackets: hosts RacketListFragment.
 */
public class MyRacketListActivity extends SensorStatusBarActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleResource(R.string.my_racket_title);
        if (savedInstanceState == null) {
            setContent2(new RacketListFragment());
        }
    }
}

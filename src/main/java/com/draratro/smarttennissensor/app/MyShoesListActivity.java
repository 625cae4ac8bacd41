package com.draratro.smarttennissensor.app;

import android.os.Bundle;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.fragment.ShoeListFragment;
import com.draratro.smarttennissensor.app.setup.SensorStatusBarActivity;

/**
 * My shoes: hosts ShoeListFragment.
 */
public class MyShoesListActivity extends SensorStatusBarActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleResource(R.string.my_shoes_title);
        if (savedInstanceState == null) {
            setContent2(new ShoeListFragment());
        }
    }
}

/*
 * Settings screen: puts a SettingsFragment as content under the settings title and turns the
 * navigation drawer on through isDrawerEnabled.
 */
package com.draratro.smarttennissensor.app;

import android.os.Bundle;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.fragment.SettingsFragment;
import com.draratro.smarttennissensor.app.setup.SensorStatusBarActivity;

/**
 * Settings of the sensor, the app and the account: hosts SettingsFragment.
 */
public class SettingsActivity extends SensorStatusBarActivity {

    @Override
    protected boolean isDrawerEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleResource(R.string.drawer_title_settings);
        // On recreation from saved state no new fragment is set; only a fresh start creates one.
        if (savedInstanceState == null) {
            setContent(new SettingsFragment());
        }
    }
}

/*
 * Shows application settings: after the base onCreate it sets the application settings title and
 * hands a new AppSettingsFragment to setContent.
 */
package com.draratro.smarttennissensor.app;

import android.os.Bundle;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.fragment.AppSettingsFragment;
import com.draratro.smarttennissensor.app.setup.SensorStatusBarActivity;

/**
 * アプリケーション設定を表示するためのActivityです。<br>
 * <br>
 *
 * アプリケーションの設定を行います。
 */
public class AppSettingsActivity extends SensorStatusBarActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitleResource(R.string.settings_application_title);

        // Built anew on every onCreate, since savedInstanceState is not consulted.
        AppSettingsFragment fragment = new AppSettingsFragment();
        setContent(fragment);
    }
}

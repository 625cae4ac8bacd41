/*
 * Shows account settings: after the base onCreate it sets the account settings title and hands a
 * new AccountSettingsFragment to setContent.
 */
package com.draratro.smarttennissensor.app;

import android.os.Bundle;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.fragment.AccountSettingsFragment;
import com.draratro.smarttennissensor.app.setup.SensorStatusBarActivity;

/**
 * アカウント設定を表示するためのActivityです。<br>
 */
public class AccountSettingsActivity extends SensorStatusBarActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitleResource(R.string.settings_account_title);

        // Built anew on every onCreate, since savedInstanceState is not consulted.
        AccountSettingsFragment fragment = new AccountSettingsFragment();
        setContent(fragment);
    }
}

/*
 * Builds the account settings screen from an XML resource, shows the stored user id as the summary
 * of the account-id entry, and removes the login category so it never appears. The click and
 * preference-change callbacks hold no behaviour: the click handler only logs and returns false,
 * and the change handler is empty.
 */
package com.draratro.smarttennissensor.app.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.AppPreferences;
import com.draratro.smarttennissensor.util.AppLogger;

public class AccountSettingsFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener,
        Preference.OnPreferenceClickListener {

    private static final String LOG_TAG = "AccountSettingsPreferenceFragment";

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        addPreferencesFromResource( R.xml.account_settings );

        //アカウントID
        PreferenceScreen screen = (PreferenceScreen) findPreference( getResources().getString( R.string.preferences_key_ngid_hash ) );
        // When no user id is stored, the empty default leaves the summary blank rather than null.
        screen.setSummary( AppPreferences.getStringPref( getActivity(), AppPreferences.PreferenceKey.PreferencesUserId, "" ) );
        // ログインカテゴリを非表示にする
        PreferenceCategory category = (PreferenceCategory) findPreference( getResources().getString( R.string.preferences_key_login ) );
        // removePreference only searches the direct children of the root screen, so this hides the
        // login category only while it sits at the top level of account_settings.
        getPreferenceScreen().removePreference(category);
    }

    @Override
    public boolean onPreferenceClick( Preference preference ) {
        AppLogger.logDebug( LOG_TAG, "[onPreferenceClick] called." );

        String target = preference.getKey();

        //現在ユーザ選択時
        if( target.equals( R.string.preferences_key_select_user ) ) {
        } else if( target.equals( R.string.preferences_key_delete_data ) ) {
        }
        // Returning false tells the framework the click was not consumed.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSharedPreferenceChanged( SharedPreferences sharedPreferences, String key ) {
    }
}

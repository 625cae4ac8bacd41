/*
 * Builds a settings screen from the app_settings XML resource and shows the current speed, height,
 * weight, calorie and sound choices as each entry's summary text. onCreate must run first, because
 * it looks up the five entries that onResume writes into. Reading the stored values in onResume
 * refreshes the summaries each time the fragment comes back to the foreground.
 */
package com.draratro.smarttennissensor.app.fragment;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.AppPreferences;
import com.draratro.smarttennissensor.data.Country;

public class AppSettingsFragment extends PreferenceFragment {
    private PreferenceScreen soundPreference = null;
    private PreferenceScreen speedUnitPreference = null;
    private PreferenceScreen calorieUnitPreference = null;
    private PreferenceScreen heightUnitPreference = null;
    private PreferenceScreen weightUnitPreference = null;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        addPreferencesFromResource(R.xml.app_settings);
        // The keys come from string resources, so they must match the keys declared in the XML;
        // findPreference returns null for a key it does not find.
        soundPreference = (PreferenceScreen)findPreference(getResources().getString(R.string.preferences_key_sound));
        speedUnitPreference = (PreferenceScreen)findPreference(getResources().getString(R.string.preferences_key_unit_of_speed));
        calorieUnitPreference = (PreferenceScreen)findPreference(getResources().getString(R.string.preferences_key_unit_of_calorie));
        heightUnitPreference = (PreferenceScreen)findPreference(getResources().getString(R.string.preferences_key_unit_of_height));
        weightUnitPreference = (PreferenceScreen)findPreference(getResources().getString(R.string.preferences_key_unit_of_weight));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Speed initial settings
        String unitName = AppPreferences.getStringPref(getActivity(), AppPreferences.PreferenceKey.PreferencesUnitOfSpeed, Country.SpeedUnit.KPH.name());
        // The stored value is an enum constant name, turned back with valueOf, which needs an
        // exact match. With nothing stored, the KPH default gives the KPH label.
        speedUnitPreference.setSummary(Country.SpeedUnit.valueOf(unitName).nameRes);

        // Height initial settings
        unitName = AppPreferences.getStringPref(getActivity(), AppPreferences.PreferenceKey.PreferencesUnitOfHeight, Country.DistanceUnit.METER.name());
        heightUnitPreference.setSummary(Country.DistanceUnit.valueOf(unitName).nameRes);

        // Weight initial settings
        unitName = AppPreferences.getStringPref(getActivity(), AppPreferences.PreferenceKey.PreferencesUnitOfWeight, Country.WeightUnit.KILOGRAM.name());
        weightUnitPreference.setSummary(Country.WeightUnit.valueOf(unitName).nameRes);

        // Calorie initial settings
        unitName = AppPreferences.getStringPref(getActivity(), AppPreferences.PreferenceKey.PreferencesUnitOfCalorie, Country.CalorieUnit.K_CAL.name());
        calorieUnitPreference.setSummary(Country.CalorieUnit.valueOf(unitName).nameRes);

        // Sound initial settings
        String value = AppPreferences.getStringPref(getActivity(), AppPreferences.PreferenceKey.PreferencesSound, "0");
        // "0" counts as on and is also the default, so a setting that was never changed shows On;
        // any other stored string shows Off.
        if (value.equals("0")) {
            soundPreference.setSummary(R.string.common_on);
        } else {
            soundPreference.setSummary(R.string.common_off);
        }
    }
}

/*
 * Shows the support menu defined in the about preferences XML and wires four of its entries to
 * screens. Each entry's click handler first sends an event name through the ServerAccessManager
 * singleton, then starts its own activity: the LED guide, the how-to-use menu, the help guide or
 * the FAQ.
 */
package com.draratro.smarttennissensor.app.fragment;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.FaqActivity;
import com.draratro.smarttennissensor.app.HelpActivity;
import com.draratro.smarttennissensor.app.HowToUseActivity;
import com.draratro.smarttennissensor.app.HowToUseMenuActivity;
import com.draratro.smarttennissensor.server.ServerAccessManager;

/**
 * サポート画面Fragment
 */
@TargetApi(11)
public class SupportFragment extends PreferenceFragment  {

	@TargetApi(11)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The XML must be inflated before the lookups below, or findPreference returns null and
		// the listener setup fails with a NullPointerException.
		addPreferencesFromResource(R.xml.about);

		// The key string must match the key given in the XML, and that entry must be a
		// PreferenceScreen, or this cast throws.
		PreferenceScreen ledKeypair = (PreferenceScreen)findPreference(getResources().getString(R.string.howtouse_ledmode_preference_key));
		ledKeypair.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The tag "Support_LED" records which entry was tapped; the other three handlers
				// follow the same pattern with their own tags.
				ServerAccessManager.getInstance(getActivity().getApplicationContext()).uploadCurrentPrevious("Support_LED", " ");
				Intent intent = new Intent();
				intent.setClass(getActivity().getApplicationContext(), HowToUseActivity.class);
				// Only this entry passes a MenuType extra, so HowToUseActivity receives 3 here and
				// none from the other entries.
				intent.putExtra("MenuType", 3);
		        startActivity(intent);
				// Returning true marks the click as handled, so the preference runs no default
				// action of its own.
				return true;
			}
		});

		PreferenceScreen howToUse = (PreferenceScreen)findPreference(getResources().getString(R.string.support_key_how_to_use));
		howToUse.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The tag is sent before the activity starts, so each tap is recorded even if the
				// user leaves the next screen at once.
				ServerAccessManager.getInstance(getActivity().getApplicationContext()).uploadCurrentPrevious("Support_HowToUse", " ");
				Intent intent = new Intent();
				intent.setClass(getActivity().getApplicationContext(), HowToUseMenuActivity.class);
		        startActivity(intent);
				return true;
			}
		});

		PreferenceScreen helpGuide = (PreferenceScreen)findPreference(getResources().getString(R.string.support_key_help_guide));
		helpGuide.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				ServerAccessManager.getInstance(getActivity().getApplicationContext()).uploadCurrentPrevious("Support_HelpGuide", " ");
				Intent intent = new Intent();
				intent.setClass(getActivity().getApplicationContext(), HelpActivity.class);
		        startActivity(intent);
				return true;
			}
		});

		PreferenceScreen faq = (PreferenceScreen)findPreference(getResources().getString(R.string.support_key_faq));
		faq.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				ServerAccessManager.getInstance(getActivity().getApplicationContext()).uploadCurrentPrevious("Support_FAQ", " ");
				Intent intent = new Intent();
				intent.setClass(getActivity().getApplicationContext(), FaqActivity.class);
		        startActivity(intent);
				return true;
			}
		});

	}
}

/*
 * Shows the callout-kind setting as a single-choice dialog over an otherwise empty activity and
 * closes the activity whenever the dialog ends. The stored preference value preselects an item,
 * and the chosen position is written back as the new value. A selection also asks the server
 * access manager to upload the callout mode. Both listeners hold the activity explicitly and end
 * it, so the activity lives only as long as the dialog.
 */
package com.draratro.smarttennissensor.app;

import android.os.Bundle;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.AppPreferences.PreferenceKey;
import com.draratro.smarttennissensor.app.setup.AlertDialogFragment;
import com.draratro.smarttennissensor.app.setup.BaseActivity2;
import com.draratro.smarttennissensor.app.setup.ItemChoiceDialog;
import com.draratro.smarttennissensor.server.ServerAccessManager;

import java.util.Arrays;
import java.util.List;

/**
 * コールアウト機能設定画面表示のActivity.
 */
public class SettingsCalloutActivity extends BaseActivity2 {

    /**
     * On create.
     * 
     * @param savedInstanceState saved instance state
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog opens straight from onCreate with no layout of its own, so the activity
        // exists only to host it.
        showCalloutDialog();
    }

    /**
     * コールアウトダイアログを表示する.
     */
    private void showCalloutDialog() {

        /*
         * プリファレンスからコールアウト種類を取得
         */

        int callout = AppPreferences.getIntPref(this, PreferenceKey.PreferencesCallout, 0);

        /*
         * Obtain list items... 
         */
        List<String> items = Arrays.asList(getResources().getStringArray(R.array.callout_array));

        /*
         * && set items... 
         */
        ItemChoiceDialog dialog = new ItemChoiceDialog();
        // The stored value is used directly as the preselected position in callout_array, so array
        // order defines what each stored number means; with no stored value the first item (index
        // 0) is checked.
        dialog.setItems(items, callout);

        /*
         * && set listener..
         */
        dialog.setListener(new SelectionListener(this));
        // The dismiss callback covers every way out without a selection, so the activity never
        // stays open after the dialog is gone.
        dialog.setCallback(new DismissListener(this));

        /*
         * && set title...
         */
        dialog.setTitle2(getString(R.string.settings_application_callout));
        dialog.setNegativeResource(R.string.common_cancel);

        /*
         * && show...
         */
        dialog.showDialog(getSupportFragmentManager());
    }

    /**
     * Saves the chosen callout kind, reports it and closes the activity.
     */
    private static class SelectionListener implements ItemChoiceDialog.IndexSelectListener {
        private final SettingsCalloutActivity activity;

        SelectionListener(SettingsCalloutActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onItemSelected(int selectedIndex) {
            // The raw list position is saved, so reordering callout_array changes the meaning of
            // values already stored; it is written before the upload call so the preference
            // already holds the new value when the upload starts.
            AppPreferences.putIntPref(activity, PreferenceKey.PreferencesCallout, selectedIndex);
            ServerAccessManager.getInstance(activity.getApplicationContext()).uploadCalloutMode();
            activity.finish();
        }
    }

    /**
     * Closes the activity when the dialog closes without a choice.
     */
    private static class DismissListener implements AlertDialogFragment.AlertDialogListener {
        private final SettingsCalloutActivity activity;

        DismissListener(SettingsCalloutActivity activity) {
            this.activity = activity;
        }

        /**
         * Each button and a cancel all finish the activity; none of them changes the stored
         * preference.
         */
        @Override
        public void onPositiveClick() {
            activity.finish();
        }

        @Override
        public void onNegativeClick() {
            activity.finish();
        }

        @Override
        public void onCancelled() {
            activity.finish();
        }
    }
}

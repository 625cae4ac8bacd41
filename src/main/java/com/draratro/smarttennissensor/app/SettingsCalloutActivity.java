package com.draratro.smarttennissensor.app;

import android.os.Bundle;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.base.BaseActivity;
import com.draratro.smarttennissensor.app.base.ListSelectionDialog;

import java.util.Arrays;
import java.util.List;

/**
 * コールアウト機能設定画面表示のActivity.
 */
public class SettingsCalloutActivity extends BaseActivity {

    /**
     * On create.
     * 
     * @param savedInstanceState saved instance state
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity has no layout of its own; it exists only to host the callout dialog, so
        // nothing must be drawn before this call.
        showCalloutDialog();
    }

    /**
     * コールアウトダイアログを表示する.
     */
    private void showCalloutDialog() {

        /*
         * プリファレンスからコールアウト種類を取得
         */

        int callout = PreferenceUtil.getInt(this, PreferenceKey.PreferencesCallout, 0);

        /*
         * Obtain list items... 
         */
        List<String> items = Arrays.asList(getResources().getStringArray(R.array.callout_array));

        /*
         * && set items... 
         */
        ListSelectionDialog dialog = new ListSelectionDialog();
        // The stored callout value is passed as the preselected index, so it must stay within the
        // bounds of callout_array; a fresh install falls back to 0, the first entry.
        dialog.setItems(items, callout);

        /*
         * && set listener..
         */
        dialog.setSelectionListener(new SelectionListener(this));
        // Both listeners receive this activity, so the dialog can report the choice and close the
        // activity when dismissed.
        dialog.setDismissListener(new DismissListener(this));

        /*
         * && set title...
         */
        dialog.setTitle(getString(R.string.settings_application_callout));
        dialog.setCancelButton(R.string.common_cancel);

        /*
         * && show...
         */
        dialog.show(getSupportFragmentManager());
    }

}

/*
 * Hosts the app version dialog. onCreate builds a VersionDialog titled with the app name and an OK
 * button, registers this activity as its callback and shows it through the support fragment
 * manager. The positive, negative and cancel callbacks each finish the activity.
 */
package com.draratro.smarttennissensor.app;

import android.os.Bundle;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.setup.AlertDialogFragment;
import com.draratro.smarttennissensor.app.setup.BaseActivity2;
import com.draratro.smarttennissensor.app.dialog.VersionDialog;

/**
 * アプリケーションバージョン情報ダイアログを表示するためのActivityです。<br>
 * <br>
 *
 * ユーザーの操作に伴いダイアログを閉じて、このActivityも終了します。<br>
 */
public class AppVersionActivity extends BaseActivity2 implements AlertDialogFragment.AlertDialogListener {
    @Override
    public void onPositiveClick() {
        finish();
    }

    @Override
    public void onNegativeClick() {
        finish();
    }

    @Override
    public void onCancelled() {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // アプリバージョンダイアログを表示します。
        VersionDialog dialog = new VersionDialog();
        dialog.setTitleResource(R.string.app_name);
        dialog.setPositiveResource(R.string.common_ok);
        // Registering this activity routes the dialog's button and cancel events to the listener
        // methods above, each of which calls finish.
        dialog.setCallback(this);
        dialog.showDialog(getSupportFragmentManager());
    }
}

/*
 * Shows a confirmation dialog chosen by the "SignOutActivity.Type" extra: "SwitchUser" asks to
 * change account, and any other value or none asks to delete data. onCreate does not open the
 * dialog directly; it parks the choice in pendingAction, and onResume posts it to handler, whose
 * callback opens the matching dialog. Confirming runs executeSignOut, which signs out and resets
 * preferences and notifications on a background LoadTask, then restarts the app at StartupActivity
 * in a cleared task. Cancelling or dismissing only finishes the activity. Data deletion also
 * removes the stored user's data before signing out.
 */
package com.draratro.smarttennissensor.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.setup.AlertDialogFragment;
import com.draratro.smarttennissensor.app.setup.BaseActivity2;
import com.draratro.smarttennissensor.dataaccess.DataAccessManager;
import com.draratro.smarttennissensor.server.AccountHelper;
import com.draratro.smarttennissensor.server.ServerAccessManager;
import com.draratro.smarttennissensor.server.exception.ServerAccessException;
import com.draratro.smarttennissensor.server.net.LoadTask;
import com.draratro.smarttennissensor.util.AppLogger;
import com.draratro.smarttennissensor.util.NotificationHelper;

/**
 * ユーザを変更またはデータ削除のためのダイアログ表示Activity.
 */
public class SignOutActivity extends BaseActivity2 {

    /**
     * 動作.
     */
    private enum SignOutAction {
        /**
         * 未定義.
         */
        None,
        /**
         * アカウント切り替え
         */
        UserSwitch,
        /**
         * データ削除
         */
        DeleteData,
    }

    /**
     * Created in onCreate and nulled in onDestroy; message what=1 carries the SignOutAction name
     * as obj.
     */
    private Handler handler;
    /**
     * True while actions must be held back: it starts true, onPause sets it true and onResume sets
     * it false.
     */
    private boolean resumed = true;
    /**
     * Action waiting for the next onResume; None means nothing is waiting.
     */
    private SignOutAction pendingAction = SignOutAction.None;

    /**
     * Sends the action at once when resumed is false, otherwise parks it in pendingAction,
     * replacing any earlier parked action. Example: onCreate with "SwitchUser" runs while resumed
     * is still true, so UserSwitch is parked; onResume then sets resumed to false and calls this
     * again, which posts what=1 with "UserSwitch".
     */
    private void postAction(SignOutAction action) {
        if (!resumed) {
            handler.obtainMessage(1, -1, -1, action.name()).sendToTarget();
        } else {
            pendingAction = action;
        }
    }

    /**
     * None falls to the default branch and shows nothing.
     */
    private void handleAction(SignOutAction action) {
        switch (action) {
            case UserSwitch:
                showChangeAccountDialog();
                break;
            case DeleteData:
                showDeleteDataDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Every local reset step runs whether or not an account type was stored.
     * PreferencesSetupComplete is left true, which StartupActivity's routeAfterSetup reads to
     * choose sign-in over the welcome screen.
     */
    private void executeSignOut() {
        AppLogger.logDebug("SignOutActivity", "called execSignOutTask().");
        // サインアウト処理を実行
        new LoadTask<Void, Void>(getApplicationContext()) {
            @Override
            protected Void loadInBackground(ServerAccessManager serverAccessManager, Void param) throws ServerAccessException {
                // サインアウト
                String accountType = AppPreferences.getStringPref(getApplicationContext(),
                        AppPreferences.PreferenceKey.AccountType, null);
                // With no stored account type the server sign-out is skipped but the local reset
                // below still runs; valueOf throws for a stored name that is not an AccountType
                // constant.
                if (accountType != null) {
                    AccountHelper.AccountType type = AccountHelper.AccountType.valueOf(accountType);
                    if (type != null) {
                        AccountHelper.signOut(getApplicationContext(), type);
                    }
                }
                // 各種保持プリファレンスを削除
                AppPreferences.clearResettableKeys(getApplicationContext());
                // ゲストIDを削除
                AppPreferences.putStringPref(getApplicationContext(),
                        AppPreferences.PreferenceKey.GuestIdHash, null);

                // 通知を削除
                NotificationHelper.getInstance(getApplicationContext()).cancelAllNotifications();

                // セットアップ完了フラグを設定
                AppPreferences.putBooleanPref(getApplicationContext(),
                        AppPreferences.PreferenceKey.PreferencesSetupComplete, true);
                return null;
            }

            // A failed sign-out is not reported to the user and nothing is rolled back here.
            @Override
            protected void onLoadFailed(ServerAccessException e) {
            }

            @Override
            protected void onLoadComplete() {
                goToStartup();
            }

        }.execute();
    }

    /**
     * CLEAR_TASK together with NEW_TASK empties the current task before StartupActivity starts, so
     * this activity and any screens beneath it are removed without an explicit finish.
     */
    private void goToStartup() {
        Intent i = new Intent(this, StartupActivity.class);
        i.setAction(Intent.ACTION_MAIN);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        startActivity(i);
    }

    /**
     * アカウント情報の切り替えを確認するダイアログの表示.
     */
    public void showChangeAccountDialog() {
        AlertDialogFragment fragment = new AlertDialogFragment();
        fragment.setMessageResource(R.string.settings_change_account_message);
        fragment.setNegativeResource(R.string.common_cancel);
        fragment.setPositiveResource(R.string.common_ok);
        // Both the cancel and negative paths finish without changing anything; only the positive
        // button signs out.
        fragment.setCallback(new AlertDialogFragment.AlertDialogListener() {
            @Override
            public void onCancelled() {
                finish();
            }

            @Override
            public void onPositiveClick() {
                executeSignOut();
            }

            @Override
            public void onNegativeClick() {
                finish();
            }
        });
        fragment.showDialog(getSupportFragmentManager());
    }

    /**
     * データ削除を確認するダイアログの表示.
     */
    public void showDeleteDataDialog() {
        AlertDialogFragment fragment = new AlertDialogFragment();
        fragment.setMessageResource(R.string.settings_delete_data_message);
        fragment.setNegativeResource(R.string.common_cancel);
        fragment.setPositiveResource(R.string.common_ok);
        fragment.setCallback(new AlertDialogFragment.AlertDialogListener() {
            @Override
            public void onCancelled() {
                finish();
            }

            @Override
            public void onPositiveClick() {
                // DBの当該ユーザの情報を削除
                String uid = AppPreferences.getStringPref(
                        getApplicationContext(), AppPreferences.PreferenceKey.AccountKey, null);
                // The uid is read before executeSignOut, whose background step clears the
                // resettable preference keys; deleteUserData runs here on the main thread and
                // receives null when no AccountKey is stored.
                DataAccessManager hManager = DataAccessManager.getInstance(getApplicationContext());
                hManager.deleteUserData(uid);

                executeSignOut();
            }

            @Override
            public void onNegativeClick() {
                finish();
            }
        });
        fragment.showDialog(getSupportFragmentManager());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning false also lets the Handler's own handleMessage run after this callback.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        handleAction(SignOutAction.valueOf((String) msg.obj));
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        Intent intent = getIntent();
        String type = intent.getStringExtra("SignOutActivity.Type");
        // Only the exact string "SwitchUser" selects account switching; null or any other value
        // falls through to data deletion.
        if ("SwitchUser".equals(type)) {
            postAction(SignOutAction.UserSwitch);
            return;
        } else {
            postAction(SignOutAction.DeleteData);
            return;
        }
    }

    @Override
    protected void onDestroy() {
        // Handlerによるメッセージ送信を元に戻す.
        handler.removeCallbacksAndMessages(null);
        handler = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // 以降の動作は保留する.
        resumed = true;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With resumed now false, postAction sends directly instead of parking again.
        resumed = false;
        // 保留がある場合は送信する.
        if (SignOutAction.None != pendingAction) {
            postAction(pendingAction);
            // Cleared after posting so that a later pause and resume does not show the dialog a
            // second time.
            pendingAction = SignOutAction.None;
        }
    }
}

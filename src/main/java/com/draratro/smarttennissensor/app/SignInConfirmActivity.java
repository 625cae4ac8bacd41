/*
 * Asks the user to sign in, runs `SignInActivity` for a result, checks the returned account,
 * registers it in the background, handles parental (COPPA) confirmation and then triggers a server
 * sync. It binds to `AriakeService` on creation and registers `syncCallback`, whose
 * upload-finished and upload-error callbacks decide how a sync that was started ends. UI steps are
 * posted as sequence numbers to a `Handler` and carried out by `handleSequence`. While paused,
 * only the latest posted sequence is kept in `pendingSequence` and replayed in `onResume`, and
 * errors travel through the `pendingError` field rather than the message. The result starts as
 * `RESULT_FIRST_USER`, becomes `RESULT_OK` on cancel or error, and 2 on success.
 */
package com.draratro.smarttennissensor.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.setup.AlertDialogFragment;
import com.draratro.smarttennissensor.app.setup.AlertDialogFragment.AlertDialogListener;
import com.draratro.smarttennissensor.app.setup.BaseActivity2;
import com.draratro.smarttennissensor.app.dialog.ProgressDialogFragment;
import com.draratro.smarttennissensor.app.signinprocess.SignInInfo;
import com.draratro.smarttennissensor.app.signinprocess.SignInProcessFactory;
import com.draratro.smarttennissensor.data.PlayerProfile;
import com.draratro.smarttennissensor.dataaccess.DataAccessManager;
import com.draratro.smarttennissensor.server.AccountHelper;
import com.draratro.smarttennissensor.server.ServerAccessManager;
import com.draratro.smarttennissensor.server.exception.ServerAccessException;
import com.draratro.smarttennissensor.server.exception.ServerAccessException.Cause;
import com.draratro.smarttennissensor.server.net.LoadTask;
import com.draratro.smarttennissensor.service.AriakeService;
import com.draratro.smarttennissensor.service.IAriakeService;
import com.draratro.smarttennissensor.service.ServerSyncListener;
import com.draratro.smarttennissensor.util.AppLogger;
import com.draratro.smarttennissensor.util.CoppaUtil;

/**
 * サインインの確認と、サインイン後のアカウント登録・同期を行うアクティビティ.
 */
public class SignInConfirmActivity extends BaseActivity2 implements ServiceConnection {
    private static final String TAG = "SignInConfirmActivity";

    /** 起動理由を渡すインテントのキー. */
    private static final String CAUSE = "CAUSE";

    /** showLoginMessageDialogを表示させるcause. */
    private static final int CAUSE_LOGIN = 100;

    /** showSignInNeededDialogを表示させるcause. */
    private static final int CAUSE_LOGOUT = 101;

    /** showSignInRequiredDialogを表示させるcause. */
    private static final int CAUSE_LIMITED_FEATURES_SCS = 200;

    /** Handlerの初期シーケンス. */
    private static final int WHAT_SEQUENCE_0 = 0;

    /** 処理中ダイアログを表示するシーケンス. */
    private static final int WHAT_SEQUENCE_100 = 100;

    /** ダイアログを閉じるシーケンス. */
    private static final int WHAT_SEQUENCE_101 = 101;

    /** エラーダイアログを表示するシーケンス. */
    private static final int WHAT_SEQUENCE_103 = 103;

    /** データ同期中ダイアログを表示するシーケンス. */
    private static final int WHAT_SEQUENCE_104 = 104;

    /** COPPA確認ダイアログを表示するシーケンス. */
    private static final int WHAT_SEQUENCE_105 = 105;

    /** COPPA再確認ダイアログを表示するシーケンス. */
    private static final int WHAT_SEQUENCE_106 = 106;

    /** 既に使われているアカウントでサインインした場合に表示するダイアログのシーケンス. */
    private static final int WHAT_SEQUENCE_107 = 107;

    /** 保存済みのアカウントと異なるアカウントでサインインした場合に表示するダイアログのシーケンス. */
    private static final int WHAT_SEQUENCE_108 = 108;

    /** エラー後に処理を抜けるシーケンス. */
    private static final int WHAT_SEQUENCE_1000 = 1000;

    /** 同期をせずに終了させるためのシーケンス. */
    private static final int WHAT_SEQUENCE_1001 = 1001;

    /** 次に起こるシーケンス. */
    private int pendingSequence = WHAT_SEQUENCE_0;

    /** 待ち受け中のエラー. */
    private ServerAccessException pendingError = null;

    /** 表示中のプログレスダイアログ. */
    private ProgressDialogFragment progressDialog = null;

    /** サインイン情報. */
    private SignInInfo signInInfo = null;

    /** データアクセス可能なサービス. */
    private IAriakeService service = null;

    /** Activityが非表示か否か. */
    private boolean paused = true;

    /** このActivityがサービスにバインド済か否か. */
    private boolean bound = false;

    /** サーバとの同期状態変化コールバック. */
    private ServerSyncListener syncCallback = new ServerSyncListener.Stub() {
        @Override
        public void onUploadStarted() {
            AppLogger.logDebug(TAG, "TESTCODE called onSyncStart()");

            // 特に処理が必要なし
        }

        @Override
        public void onUploadFinished() {
            AppLogger.logDebug(TAG, "TESTCODE called onSyncFinish()");
            // A finished upload is the success signal for the `Confirmed` path of
            // `checkConfirmation`.
            finishSuccessfully();
        }

        @Override
        public void onUploadError(final ServerAccessException exp) {
            AppLogger.logDebug(TAG, "TESTCODE called onSyncError()");
            // The error is stored before the post because the handler reads it from this field,
            // not from the message.
            pendingError = exp;
            postSequence(WHAT_SEQUENCE_103);
        }

        @Override
        public void onDownloadError(final ServerAccessException exp) {
        }

        @Override
        public void onDownloadStarted() {
        }

        @Override
        public void onDownloadFinished() {
        }
    };

    private Handler handler;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This result stands if the activity ends without reaching `cancelSequence` or
        // `finishSuccessfully`.
        setResult(RESULT_FIRST_USER);

        // 起動理由に応じて表示するダイアログを切り替える
        switch (getIntent().getIntExtra(CAUSE, CAUSE_LOGIN)) {
            case CAUSE_LOGOUT:
                // ログアウト時
                showSignInNeededDialog();
                break;
            case CAUSE_LIMITED_FEATURES_SCS:
                showSignInRequiredDialog();
                break;
            default:
                // ログインの確認
                showLoginMessageDialog();
                break;
        }

        // The sequence number travels in `arg1` (see `postSequence`); `what` is always
        // `WHAT_SEQUENCE_0`.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(final Message msg) {
                handleSequence(msg.arg1, pendingError);
                return false;
            }
        });

        // データサービスにバインド
        bindService(new Intent(getApplicationContext(), AriakeService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the listener and unbinds before the handler is cleared and the fields are
        // released.
        unbindAll();

        if (handler != null) {
            // すべてのメッセージを削除しておく
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        pendingError = null;
        progressDialog = null;
        signInInfo = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        // Replays the one step deferred while paused, then marks none as pending.
        if (pendingSequence > WHAT_SEQUENCE_0) {
            postSequence(pendingSequence);
            pendingSequence = WHAT_SEQUENCE_0;
        }
    }

    @Override
    public void onActivityResult(final int rc, final int resultCode, final Intent data) {
        // Request code 100 comes from `startSignInActivity`, and 2 is `SignInActivity`'s success
        // code; any other result, including its 3 and 4, ends here with `RESULT_OK`.
        if (100 == rc && 2 == resultCode) {

            // サインイン結果の取得
            SignInInfo info = (SignInInfo) data.getParcelableExtra("com.draratro.smarttennissensor.app.SignInActivity.SIGNIN_INFO");
            if (info != null && getIntent() != null) {
                // Outside the limited-features cause, sign-in is refused when the returned user id
                // equals the first name stored in any local profile. The account is then cleared,
                // a sign-out is attempted (errors ignored) and message 107 is shown, whose OK
                // reopens sign-in.
                if (getIntent().getIntExtra(CAUSE, CAUSE_LOGIN) != CAUSE_LIMITED_FEATURES_SCS) {
                    // 既に登録済みのプレイヤーのアカウントならサインアウトしてやり直させる
                    for (PlayerProfile profile : DataAccessManager.getInstance(getApplicationContext()).getProfiles()) {
                        if (info.getUserId().equals(profile.getFirstName())) {
                            AccountHelper.clearAccount(getApplicationContext(), false);
                            try {
                                ServerAccessManager.getInstance(getApplicationContext()).signOut();
                            } catch (ServerAccessException e) {
                            }
                            postSequence(WHAT_SEQUENCE_107);
                            return;
                        }
                    }
                } else {
                    // 保存済みのアカウントと異なる場合はサインアウトしてやり直させる
                    String savedAccount = AppPreferences.getStringPref(
                            getApplicationContext(), AppPreferences.PreferenceKey.AccountKey, null);
                    // For the limited-features cause, only a saved account that differs from the
                    // returned one is rejected; with no saved account the flow continues.
                    if (savedAccount != null && !savedAccount.equals(info.getUserId())) {
                        AccountHelper.clearAccount(getApplicationContext(), false);
                        try {
                            ServerAccessManager.getInstance(getApplicationContext()).signOut();
                        } catch (ServerAccessException e) {
                        }
                        postSequence(WHAT_SEQUENCE_108);
                        return;
                    }
                }
            }
            // `info` can still be null here; `onSignInInfoReceived` then posts the error step with
            // whatever `pendingError` holds, and a null there becomes the generic message in
            // `showErrorDialog`.
            onSignInInfoReceived(info);
        } else {
            // ログインのキャンセル
            cancelSequence(WHAT_SEQUENCE_1001);
        }
    }
    @Override
    public void onServiceConnected(final ComponentName name, final IBinder binder) {
        bound = true;
        service = (IAriakeService) binder;
        try {
            // タスクを監視
            service.addResultListener(syncCallback);
        } catch (RemoteException e) {
        }
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
        bound = false;
        service = null;
    }

    /**
     * メインシーケンス処理.
     *
     * @param sequence   シーケンス番号
     * @param error {@link ServerAccessException} インスタンス (nullの場合があります)
     */
    private void handleSequence(final int sequence, final ServerAccessException error) {
        // While paused only the error is kept; the sequence number itself is not saved by this
        // branch.
        if (!paused) {
            // Any progress dialog is removed first, so each step replaces the previous one and
            // `WHAT_SEQUENCE_101` needs no further action.
            dismissProgress();
            switch (sequence) {
                case WHAT_SEQUENCE_100:
                    showProgress(getString(R.string.common_processing));
                    break;
                case WHAT_SEQUENCE_101:
                    dismissProgress();
                    break;
                case WHAT_SEQUENCE_103:
                    showErrorDialog(error);
                    break;
                case WHAT_SEQUENCE_104:
                    showProgress(getString(R.string.notification_data_sync));
                    break;
                case WHAT_SEQUENCE_105:
                    showCoppaDialog();
                    break;
                case WHAT_SEQUENCE_106:
                    showCoppaAgainDialog();
                    break;
                case WHAT_SEQUENCE_107:
                    showMessageDialog(R.string.setup_login_error_already_used_account);
                    break;
                case WHAT_SEQUENCE_108:
                    showMessageDialog(R.string.setup_login_error_different_account);
                    break;
                default:
                    break;
            }
            // Cleared after the step runs so a later step does not reuse an already shown error.
            pendingError = null; // 今のエラーは処理した
        } else {
            pendingError = error;
        }
    }

    /** SignIn結果の取得.
     */
    private void onSignInInfoReceived(final SignInInfo info) {
        if (info == null) {
            // 取得できなかった
            postSequence(WHAT_SEQUENCE_103);
        } else {

            // サインイン結果
            signInInfo = info;

            // 処理ダイアログの表示を開始し、アカウント登録を行う
            postSequence(WHAT_SEQUENCE_100);
            registerAccount();
        }
    }

    /** SignInのエラーを表示する.
     */
    private void showErrorDialog(final ServerAccessException error) {
        // A null error, for example from the service call failures that post 103 without setting
        // `pendingError`, falls back to a generic app error.
        ServerAccessException exp = error;
        if (exp == null) {
            // 未知の例外
            exp = new ServerAccessException(
                    "unknown error in SignInConfirmActivity",
                    ServerAccessException.Reason.UNDEFINED,
                    Cause.COMMON_APP_ERROR);
        }
        // ダイアログを表示する
        AlertDialogFragment alertDialog = new AlertDialogFragment();
        alertDialog.setMessage(exp.buildDisplayMessage(getApplicationContext()));
        alertDialog.setPositiveText(getResources().getString(R.string.common_ok));
        alertDialog.setCallback(new AlertDialogListener() {
            @Override
            public void onPositiveClick() {
                // Every way of closing the error dialog leaves through `cancelSequence`, i.e. with
                // `RESULT_OK`.
                cancelSequence(WHAT_SEQUENCE_1000);
            }

            @Override
            public void onNegativeClick() {
                cancelSequence(WHAT_SEQUENCE_1000);
            }

            @Override
            public void onCancelled() {
                cancelSequence(WHAT_SEQUENCE_1000);
            }
        });

        alertDialog.showDialog(getSupportFragmentManager());
    }

    /**
     * 処理のダイアログを表示する.
     *
     * @param message メッセージ
     */
    private void showProgress(final String message) {
        progressDialog = new ProgressDialogFragment();
        progressDialog.setMessage(message);
        progressDialog.hideTitle();
        // Both cancel flags are turned off so the user cannot dismiss the dialog while work is
        // running.
        progressDialog.setCancelable(false);
        progressDialog.setCancelableLegacy(false);
        progressDialog.showDialog(getSupportFragmentManager());
    }

    /**
     * 処理を中断する.
     * <p>
     * サービスから切断して終了する.
     */
    private void cancelSequence(final int sequence) {

        AppLogger.logInfo(TAG, "cancelSequence sequence = " + sequence);

        unbindAll();
        // Cancel and error both report `RESULT_OK`; only `finishSuccessfully` reports 2.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * シーケンス番号をHandlerに登録します.
     *
     * @param sequence シーケンス番号
     */
    private void postSequence(final int sequence) {
        if (!paused) {
            // `what` is 0, `arg1` carries the sequence and `arg2` (-1) is not read by the handler.
            Message msg = handler.obtainMessage(WHAT_SEQUENCE_0, sequence, -1);
            msg.sendToTarget();
        } else {
            // つど上書きする
            pendingSequence = sequence;
        }
    }

    /**
     * アカウント登録.
     */
    private void registerAccount() {
        // Registration, migration and the optional promotion upload run in this order in the
        // background; any `ServerAccessException` among them goes to `onLoadFailed` and the error
        // step.
        new LoadTask<Void, Void>(getApplicationContext()) {
            @Override
            protected Void loadInBackground(
                    final ServerAccessManager accessor,
                    final Void param) throws ServerAccessException {
                // アカウント登録
                SignInProcessFactory.create(getApplicationContext(), signInInfo).execute();

                // 移行処理を開始する.
                DataAccessManager.getInstance(getApplicationContext())
                    .startMigration2();

                // The extra upload happens only when the sign-in type is `PromotionToUser`.
                if (SignInInfo.SignInType.PromotionToUser == signInInfo.getSignInType()) {
                    ServerAccessManager.getInstance(getApplicationContext()).uploadPromotedToUser();
                }

                return null;
            }

            @Override
            protected void onLoadSucceeded(final Void result) {

                // 取得完了
                DataAccessManager.getInstance(getApplicationContext()).refreshShotData();
                // Shot data is refreshed before the COPPA state decides how the flow ends.
                checkConfirmation();
            }

            @Override
            protected void onLoadFailed(final ServerAccessException exp) {
                pendingError = exp;
                postSequence(WHAT_SEQUENCE_103);
            }

        }.execute();
    }

    /**
     * アカウントに関するメッセージダイアログ.
     * OKが押されるとサインイン画面を再度開く.
     * @param value リソースID
     */
    private void showMessageDialog(final int value) {
        AlertDialogFragment alertDialog = new AlertDialogFragment();
        alertDialog.setMessage(getResources().getString(value));
        alertDialog.setPositiveText(getResources().getString(R.string.common_ok));
        // The dialog cannot be cancelled and its negative and cancel callbacks do nothing, so OK,
        // which reopens sign-in, is the only way on.
        alertDialog.setCancelable(false);
        alertDialog.setCallback(new AlertDialogListener() {
            @Override
            public void onPositiveClick() {
                startSignInActivity();
            }

            @Override
            public void onNegativeClick() {

            }

            @Override
            public void onCancelled() {

            }
        });

        alertDialog.showDialog(getSupportFragmentManager());
    }

    /**
     * ログインAcitivty起動.
     */
    private void startSignInActivity() {
        Intent startItent =
                new Intent(getApplicationContext(), SignInActivity.class);
        startItent.setAction("android.intent.action.MAIN");
        // Request code 100 is the one `onActivityResult` accepts.
        startActivityForResult(
                startItent,
                100);
    }

    /**
     * COPPAの確認状態に応じて処理を進める.
     */
    private void checkConfirmation() {
        CoppaUtil.CoppaState state = CoppaUtil.checkCoppaTarget(getApplicationContext());
        // `Confirmed` starts the service work and waits for `syncCallback`, `Confirming` asks for
        // parental confirmation, and every other state finishes right away.
        if (state == CoppaUtil.CoppaState.Confirmed) {
            try {
                // The return value is not used; nothing else in this branch moves on, so the flow
                // ends through `syncCallback`'s `onUploadFinished` or `onUploadError`.
                service.isRunning();
            } catch (RemoteException e) {
                pendingError = new ServerAccessException(
                        "unknown error in SignInConfirmActivity",
                        ServerAccessException.Reason.UNDEFINED,
                        Cause.COMMON_APP_ERROR);
                postSequence(WHAT_SEQUENCE_103);
            }
        } else if (state == CoppaUtil.CoppaState.Confirming) {
            // COPPA確認ダイアログ表示
            postSequence(WHAT_SEQUENCE_105);
        } else {
            finishSuccessfully();
        }
    }

    /**
     * 正常終了する.
     */
    private void finishSuccessfully() {
        // ダイアログを消去する
        postSequence(WHAT_SEQUENCE_101);
        unbindAll();

        // A server data sync is requested before the success result is set.
        AriakeApplication.syncServerData();

        // Result 2 is the same success code `SignInActivity` uses.
        setResult(2);
        finish();
    }

    /**
     * 必要な切断処理を行う.
     */
    private void unbindAll() {
        if (service != null) {
            try {
                // The listener is removed before unbinding; the `finally` drops the reference even
                // if removal fails.
                service.removeResultListener(syncCallback);
            } catch (RemoteException e) {
                AppLogger.logError(TAG, e.getMessage());
            } finally {
                service = null;
            }
        }

        // Guarded by `bound` because `unbindService` throws when the connection is not registered,
        // and this method runs from several exit paths as well as `onDestroy`.
        if (bound) {
            unbindService(this);
            bound = false;
        }
    }

    /** サインインが必要なことを知らせるダイアログ.
     * OKが押されるとログイン確認ダイアログを表示する.
     */
    private void showSignInNeededDialog() {
        AlertDialogFragment alertDialog = new AlertDialogFragment();
        alertDialog.setMessageResource(R.string.server_sync_need_signin);
        alertDialog.setNegativeText(getResources().getString(R.string.common_cancel));
        alertDialog.setPositiveText(getResources().getString(R.string.common_ok));

        alertDialog.setCallback(new AlertDialogListener() {
            @Override
            public void onPositiveClick() {
                // ログイン確認ダイアログを表示させる
                showLoginMessageDialog();
            }

            @Override
            public void onNegativeClick() {
                cancelSequence(WHAT_SEQUENCE_1001);
            }

            @Override
            public void onCancelled() {
                cancelSequence(WHAT_SEQUENCE_1001);
            }
        });

        alertDialog.showDialog(getSupportFragmentManager());
    }

    /** ログイン確認.
     * ログイン処理を実行するかの確認ダイアログを表示させる
     */
    private void showLoginMessageDialog() {
        AlertDialogFragment alertDialog = new AlertDialogFragment();
        alertDialog.setMessageResource(R.string.setup_login_msg2);
        alertDialog.setNegativeText(getResources().getString(R.string.common_cancel));
        alertDialog.setPositiveText(getResources().getString(R.string.common_ok));

        alertDialog.setCallback(new AlertDialogListener() {
            @Override
            public void onPositiveClick() {
                // ログイン処理を行う
                startSignInActivity();
            }

            @Override
            public void onNegativeClick() {
                cancelSequence(WHAT_SEQUENCE_1001);
            }

            @Override
            public void onCancelled() {
                cancelSequence(WHAT_SEQUENCE_1001);
            }
        });

        alertDialog.showDialog(getSupportFragmentManager());
    }

    /**
     * ログインを求めるダイアログ.
     */
    private void showSignInRequiredDialog() {
        AlertDialogFragment alertDialog = new AlertDialogFragment();
        alertDialog.setMessage(getResources().getString(R.string.server_sync_need_signin));
        alertDialog.setPositiveText(getResources().getString(R.string.common_ok));
        alertDialog.setNegativeText(getResources().getString(R.string.common_cancel));

        alertDialog.setCallback(new AlertDialogListener() {
            @Override
            public void onPositiveClick() {
                // SignInActivity起動
                startSignInActivity();
            }

            @Override
            public void onNegativeClick() {
                cancelSequence(WHAT_SEQUENCE_1001);
            }

            @Override
            public void onCancelled() {
                cancelSequence(WHAT_SEQUENCE_1001);
            }
        });

        alertDialog.showDialog(getSupportFragmentManager());
    }

    /**
     * ダイアログを消去する.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.clearAndDismiss(getSupportFragmentManager());
            progressDialog = null;
        }
    }

    /**
     * COPPA確認.
     * 保護者に確認を取る.
     */
    private void showCoppaDialog() {
        AlertDialogFragment alertDialog = new AlertDialogFragment();
        alertDialog.setMessage(getResources().getString(R.string.common_coppa_dialog_confirm));
        alertDialog.setNegativeText(getResources().getString(R.string.common_cancel));
        alertDialog.setPositiveText(getResources().getString(R.string.common_ok));

        alertDialog.setCallback(new AlertDialogListener() {
            @Override
            public void onPositiveClick() {
                // OK here only opens the second confirmation; the flow goes on from that dialog.
                postSequence(WHAT_SEQUENCE_106);
            }

            @Override
            public void onNegativeClick() {
                cancelSequence(WHAT_SEQUENCE_1001);
            }

            @Override
            public void onCancelled() {
                cancelSequence(WHAT_SEQUENCE_1001);
            }
        });

        alertDialog.showDialog(getSupportFragmentManager());
    }

    /**
     * COPPA再確認.
     * あらためて保護者に確認を取る.
     */
    private void showCoppaAgainDialog() {
        AlertDialogFragment alertDialog = new AlertDialogFragment();
        alertDialog.setMessage(getResources().getString(R.string.common_coppa_dialog_confirm_again));
        alertDialog.setNegativeText(getResources().getString(R.string.common_cancel));
        alertDialog.setPositiveText(getResources().getString(R.string.common_ok));

        alertDialog.setCallback(new AlertDialogListener() {
            @Override
            public void onPositiveClick() {
                // Posts the sync progress step and stores COPPA as confirmed before asking the
                // service; `pendingError` is not set here, so a `RemoteException` shows whatever
                // it holds or, when null, the generic message.
                postSequence(WHAT_SEQUENCE_104);
                // ダイアログが非表示になるタイミングでCOPPA確認は済んだとする.
                AppPreferences.putBooleanPref(getApplicationContext(), AppPreferences.PreferenceKey.CoppaConfirmed, true);

                try {
                    service.isRunning();
                } catch (RemoteException e) {
                    postSequence(WHAT_SEQUENCE_103);
                }
            }

            @Override
            public void onNegativeClick() {
                cancelSequence(WHAT_SEQUENCE_1001);
            }

            @Override
            public void onCancelled() {
                cancelSequence(WHAT_SEQUENCE_1001);
            }
        });

        alertDialog.showDialog(getSupportFragmentManager());
    }
}

/*
 * Prompts a guest to sign in and, after sign-in, follows a server upload through the bound
 * AriakeService before moving to the home timeline. SignInBranchFragment reports sign-in through
 * onSignedIn. That method shows a progress dialog and, depending on the COPPA state, calls the
 * service, runs two COPPA confirmation dialogs, or goes straight home. Service events arrive on
 * syncCallback. They and the dialogs turn into codes 100 to 103, which postResultCode sends
 * through syncHandler to handleSyncResult on the thread that created the handler. While paused,
 * only the latest code is held in pendingResultCode, and onResume replays it.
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
import android.support.v4.app.FragmentTransaction;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.dialog.ProgressDialogFragment;
import com.draratro.smarttennissensor.app.fragment.SignInBranchFragment;
import com.draratro.smarttennissensor.app.setup.AlertDialogFragment;
import com.draratro.smarttennissensor.app.setup.BaseActivity2;
import com.draratro.smarttennissensor.server.AccountHelper.AccountType;
import com.draratro.smarttennissensor.server.exception.ServerAccessException;
import com.draratro.smarttennissensor.service.AriakeService;
import com.draratro.smarttennissensor.service.IAriakeService;
import com.draratro.smarttennissensor.service.ServerSyncListener;
import com.draratro.smarttennissensor.util.AppLogger;
import com.draratro.smarttennissensor.util.CoppaUtil;

/**
 * ログインを促す画面
 * ログインすると同期が始まり、終了後にTimeLine画面へ遷移する。
 */
public class GuestPromotionActivity extends BaseActivity2
    implements SignInBranchFragment.OnSignInBranchListener, ServiceConnection {

    /**
     * Starts true, so any code posted before the first onResume is held in pendingResultCode
     * rather than sent to the handler.
     */
    private boolean paused = true; // ポーズされている場合、同期結果は一旦キューにためる
    /**
     * Holds a single code, so a second post while paused overwrites the first. Zero means empty,
     * which works because every code used is positive.
     */
    private int pendingResultCode = 0; // ポーズ中に発生した、同期結果をキューイングしておく。
    private ProgressDialogFragment syncDialog;
    private Handler syncHandler;

    private IAriakeService syncService;
    /**
     * Carries the exception from onUploadError to the handler, because a Message here carries only
     * ints. It is cleared after each dispatch while not paused.
     */
    private ServerAccessException syncError = null;

    /**
     * Acts on a code only when not paused. When paused it just keeps e in syncError. For example,
     * code 101 with an exception shows the error dialog, and then syncError is cleared.
     */
    private void handleSyncResult(final int resultCode, final ServerAccessException e) {
        if (!paused) {
            switch (resultCode) {
            case 100: // onSyncStart
                showSyncProgress();
                break;

            case 101: // onSyncError()
                showSyncError(e);
                break;

            // Dismissing the progress dialog first keeps it from sitting under the COPPA dialog.
            case 102: // test coppa before starting sync
                dismissSyncProgress();
                showCoppaConfirmDialog();
                break;

            case 103: // confirm coppa again in dialog
                showCoppaConfirmAgainDialog();
                break;

            default:
                break;
            }

            // Clearing here stops a later code from showing an old error.
            syncError = null;
        } else {
            syncError = e;
        }
    }

    static final String TAG = "GuestPromotionActivity";

    /**
     * 同期結果を受け取るコールバック
     */
    private ServerSyncListener syncCallback = new ServerSyncListener.Stub() {

        // Download events are ignored. This screen reacts to upload errors and upload completion,
        // and only logs upload start.
        @Override
        public void onDownloadError(ServerAccessException e) {
        }

        @Override
        public void onDownloadFinished() {
        }

        @Override
        public void onDownloadStarted() {
        }

        // The exception is stored before code 101 is posted, so the handler can pass it to
        // showSyncError. If paused, 101 waits in pendingResultCode and the stored error stays
        // until onResume replays it.
        @Override
        public void onUploadError(final ServerAccessException e) {
            AppLogger.logDebug(TAG, "called onSyncError()");
            syncError = e;
            postResultCode(101);
        }

        // Completion does not go through postResultCode. The progress dialog is dismissed and the
        // jump home happens here directly, whether or not the screen is paused.
        @Override
        public void onUploadFinished() {
            AppLogger.logDebug(TAG, "called onSyncFinish()");
            AriakeApplication.syncServerData();

            // Loading画面を消去してTimeLineに遷移する。
            dismissSyncProgress();
            jumpToTimeLine();
        }

        @Override
        public void onUploadStarted() {
            AppLogger.logDebug(TAG, "called onSyncStart()");
        }
    };

    /**
     * A null exception is replaced by a generic one so a message can always be built. Every way of
     * closing the dialog (OK, negative or cancel) leads home.
     */
    private void showSyncError(ServerAccessException e) {
        if (e == null) {
            e = new ServerAccessException("unknown error in GuestPromotionActivity",
                ServerAccessException.Reason.UNDEFINED,
                ServerAccessException.Cause.COMMON_APP_ERROR);
        }

        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setMessage(e.buildDisplayMessage(getApplicationContext()));
        dialog.setPositiveText(getResources().getString(R.string.common_ok));
        dialog.setCallback(new AlertDialogFragment.AlertDialogListener() {

            @Override
            public void onNegativeClick() {
                jumpToTimeLine();
            }

            @Override
            public void onPositiveClick() {
                jumpToTimeLine();
            }

            @Override
            public void onCancelled() {
                jumpToTimeLine();
            }
        });

        dialog.showDialog(getSupportFragmentManager());
    }

    /**
     * obtainMessage puts the code in arg1 under what = 1, the only case handleMessage acts on;
     * arg2 is not used. For example, postResultCode(101) while paused just sets pendingResultCode
     * to 101.
     */
    private void postResultCode(final int resultCode) {
        if (!paused) {
            Message msg = syncHandler.obtainMessage(1, resultCode, -1);
            msg.sendToTarget();
        } else {
            pendingResultCode = resultCode;
        }
    }

    /**
     * The listener is removed first, so no further sync events reach this activity. With
     * FLAG_ACTIVITY_CLEAR_TOP, if HomeActivity is already in the task, the activities above it are
     * cleared and it is brought forward.
     */
    private void jumpToTimeLine() {
        AppLogger.logDebug(TAG, "[jumpToTimeLine] called.");

        if (syncService != null) {
            try {
                syncService.removeResultListener(syncCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        Intent intent = new Intent(this, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * OK posts 103, which opens the second confirmation dialog through the handler. Cancel or
     * dismissing the dialog goes home without syncing.
     */
    private void showCoppaConfirmDialog() {
        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setMessage(getResources().getString(R.string.common_coppa_dialog_confirm));
        dialog.setNegativeText(getResources().getString(R.string.common_cancel));
        dialog.setPositiveText(getResources().getString(R.string.common_ok));
        dialog.setCallback(new AlertDialogFragment.AlertDialogListener() {

            @Override
            public void onNegativeClick() {
                onCoppaConfirmNegativeAction();
            }

            @Override
            public void onPositiveClick() {
                postResultCode(103);
            }

            @Override
            public void onCancelled() {
                onCoppaConfirmNegativeAction();
            }
        });

        dialog.showDialog(getSupportFragmentManager());
    }

    /**
     * On OK, code 100 shows the progress dialog again, CoppaConfirmed is saved as true, and
     * syncService.isRunning is called, the same call the Confirmed branch of onSignedIn makes. A
     * RemoteException from that call is ignored.
     */
    private void showCoppaConfirmAgainDialog() {
        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setMessage(getResources().getString(R.string.common_coppa_dialog_confirm_again));
        dialog.setNegativeText(getResources().getString(R.string.common_cancel));
        dialog.setPositiveText(getResources().getString(R.string.common_ok));
        dialog.setCallback(new AlertDialogFragment.AlertDialogListener() {

            @Override
            public void onNegativeClick() {
                onCoppaConfirmNegativeAction();
            }

            @Override
            public void onPositiveClick() {
                postResultCode(100);
                AppPreferences.putBooleanPref(getApplicationContext(), AppPreferences.PreferenceKey.CoppaConfirmed, true);
                try {
                    syncService.isRunning();
                } catch (RemoteException e) {
                }
            }

            @Override
            public void onCancelled() {
                onCoppaConfirmNegativeAction();
            }
        });

        dialog.showDialog(getSupportFragmentManager());
    }

    private void onCoppaConfirmNegativeAction() {
        AppLogger.logDebug(TAG, "[onCoppaConfirmNegativeAction] called.");

        jumpToTimeLine();
    }

    /**
     * The dialog cannot be cancelled, so the user cannot close it during the sync. The reference
     * is kept so dismissSyncProgress can remove it later.
     */
    private void showSyncProgress() {
        syncDialog = new ProgressDialogFragment();
        syncDialog.setMessage(getString(R.string.notification_data_sync));
        syncDialog.hideTitle();
        syncDialog.setCancelable(false);
        syncDialog.setCancelableLegacy(false);
        syncDialog.showDialog(getSupportFragmentManager());
    }

    /**
     * The null check and the reset make repeated calls harmless. A second call does nothing.
     */
    private void dismissSyncProgress() {
        if (syncDialog != null) {
            syncDialog.clearAndDismiss(getSupportFragmentManager());
            syncDialog = null;
        }
    }

    /**
     * SignInBranchFragmentからログインが行われたことが通知される。
     */
    @Override
    public void onSignedIn(AccountType type) {
        // Code 100 is posted before the COPPA check. If the state is Confirming, 102 follows and
        // dismisses that progress dialog. While paused, only 102 survives in pendingResultCode.
        postResultCode(100);

        // COPPA
        CoppaUtil.CoppaState coppa = CoppaUtil.checkCoppaTarget(getApplicationContext());
        // Confirmed calls the service directly, Confirming asks the user through code 102, and any
        // other state skips syncing and goes home.
        if (coppa == CoppaUtil.CoppaState.Confirmed) {
            try {
                syncService.isRunning();
            } catch (RemoteException e) {
            }
        } else if (coppa == CoppaUtil.CoppaState.Confirming) {
            postResultCode(102);
        } else {
            // TimeLineへ
            jumpToTimeLine();
        }

    }

    /**
     * SignInBranchFragmentからキャンセルされたことが通知される
     */
    @Override
    public void onCancelled() {
        // 何もしない。
    }

    /**
     * SignInBranchFragmentからユーザーが選択されたことが通知される
     */
    @Override
    public void onUserSelected() {
        // 未使用
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ariake_noactionbar_activity);

        Bundle extras = getIntent().getExtras();
        // The title comes from the extra under "GuestPromotionActivity.SignInTitle". When that key
        // is absent, setup_login_title is used.
        String title = extras.getString("GuestPromotionActivity.SignInTitle", getString(R.string.setup_login_title));
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.ariake_activity_content,
                SignInBranchFragment.newInstance(SignInBranchFragment.BranchMode.Promotion, title),
                "com.draratro.smarttennissensor.app.fragment.SignInBranch");
        transaction.commitAllowingStateLoss();

        // The handler is created in onCreate, so it uses the main thread's looper.
        // handleSyncResult and its dialogs run there even when sync callbacks arrive on other
        // threads.
        syncHandler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                case 1:
                    handleSyncResult(msg.arg1, syncError);
                    break;
                default:
                    break;
                }
                return false;
            }
        });

        Context context = getApplicationContext();
        // Binding is asynchronous, so syncService stays null until onServiceConnected runs.
        // BIND_AUTO_CREATE creates the service if it is not already running.
        bindService(new Intent(context, AriakeService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        AppLogger.logDebug(TAG, "called onDestroy()");
        super.onDestroy();

        // The listener is removed before unbinding. unbindService runs whether or not the
        // connection was ever made.
        if (syncService != null) {
            try {
                syncService.removeResultListener(syncCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        unbindService(this);
        syncService = null;
    }

    @Override
    protected void onPause() {
        AppLogger.logDebug(TAG, "called onPause()");

        paused = true;
        // This clears every queued message. A code that was sent before the pause but not yet
        // handled is removed here and is not copied to pendingResultCode.
        syncHandler.removeCallbacksAndMessages(null); // avoid dialog show
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLogger.logDebug(TAG, "called onResume()");

        paused = false;
        // paused is already false at this point, so postResultCode sends the held code to the
        // handler instead of storing it again. The slot is then reset to 0.
        if (pendingResultCode > 0) {
            postResultCode(pendingResultCode);
            pendingResultCode = 0;
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        AppLogger.logDebug(TAG, "[onServiceConnected] called.");

        syncService = (IAriakeService) service;
        try {
            // Registration happens only once binding completes. Sync events from before that point
            // are not received by this screen.
            syncService.addResultListener(syncCallback);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        AppLogger.logDebug(TAG, "[onServiceDisconnected] called.");

        // A RemoteException while removing the listener from a lost service is only logged. The
        // field is then nulled so later removal attempts are skipped.
        if (syncService != null) {
            try {
                syncService.removeResultListener(syncCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            syncService = null;
        }
    }
}

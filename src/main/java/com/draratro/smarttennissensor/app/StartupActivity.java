/*
 * Keeps a splash screen up for at least 1500 ms after onCreate, then decides where startup goes.
 * When the setup-uncompleted flag is unset and the server session is signed in, it refreshes
 * master and shot data in the background and then opens the EULA check aimed at the timeline.
 * Otherwise it resets the account on a LoadTask and, when that completes, opens the EULA check
 * aimed at sign-in if preference setup is complete, or the welcome screen if not. Every step meets
 * in one Handler keyed by message codes 0 to 3, and onDestroy clears and nulls that Handler so
 * late background results are dropped.
 */
package com.draratro.smarttennissensor.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.setup.BaseActivity2;
import com.draratro.smarttennissensor.dataaccess.DataAccessManager;
import com.draratro.smarttennissensor.server.AccountHelper;
import com.draratro.smarttennissensor.server.ServerAccessManager;
import com.draratro.smarttennissensor.server.exception.ServerAccessException;
import com.draratro.smarttennissensor.server.net.LoadTask;
import com.draratro.smarttennissensor.util.AppLogger;
import com.draratro.smarttennissensor.util.CookieUtil;
import com.draratro.smarttennissensor.util.NotificationHelper;

/**
 * アプリ起動完了(恒久設定完了等含む)、及び非同期処理を待つためのダミーActivity.
 * <p>アプリ起動完了後、本Activityより適切なActivityに振り分け。</p>
 */
public class StartupActivity extends BaseActivity2 {
    /**
     * Null before onCreate and after onDestroy; each method that sends to it checks for null
     * first.
     */
    private Handler handler = null;
    /**
     * Set in onCreate; sendDelayedMessage measures the minimum splash time from here.
     */
    private long startTime;
    private TextView progressMessage;
    private ProgressBar progressBar;
    /**
     * The one account-reset task in flight, kept so it can be cancelled before a new one starts or
     * when the activity is destroyed.
     */
    private LoadTask<Void, Void> clearAccountTask;

    /**
     * マスターラケットリストの更新処理.
     */
    private void updateMasterRacketList(final Context context) {
        AppLogger.logDebug("StartUpActivity", "called updateMasterRacketList()");
        new Thread(new Runnable() {
            @Override
            public void run() {
                ServerAccessManager serverAccessManager = ServerAccessManager.getInstance(context);
                try {
                    serverAccessManager.updateMasterRacketList2();
                } catch (ServerAccessException e) {
                    //do nothing
                }
            }
        }).start();
    }

    /**
     * 起動時から1500ミリ秒以上経っている場合には直ちにmsgを送信。
     * 経っていない場合には残りの時間が経過した後にmsgを送信。
     * 準備が整っていないときは何もしない。
     *
     * @param msg 送信するメッセージ
     */
    private void sendDelayedMessage(final int msg) {
        long delayTime = 1500;
        long diff = System.currentTimeMillis() - startTime;
        if (handler != null) {
            // Example: called 400 ms after startTime gives diff 400, so the message is posted with
            // a 1100 ms delay; called at 1600 ms, it is sent at once.
            if (diff < delayTime) {
                handler.sendMessageDelayed(handler.obtainMessage(msg), delayTime - diff);
            } else {
                handler.obtainMessage(msg).sendToTarget();
            }
        }
    }

    /**
     * The signed-in path needs both a false SetupUncompletedFlag and isSignedIn; if either fails,
     * for example a flagged version-up with a live session, clearAccountState runs instead.
     */
    private void checkSetupAndProceed() {
        // セットアップ未完了・未サインインの場合は、アカウント状態をクリアする
        boolean isVersionUp = AppPreferences.getBooleanPref(this,
                AppPreferences.PreferenceKey.SetupUncompletedFlag, false);
        final ServerAccessManager serverAccessManager = ServerAccessManager
                .getInstance(getApplicationContext());
        if (!isVersionUp && serverAccessManager.isSignedIn()) {
            // Guests have their cookies cleared even on the signed-in path.
            if (AccountHelper.isGuest(getApplicationContext())) {
                CookieUtil.clearCookies(getApplicationContext());
            }
            // マスター更新
            updateMasterRacketList(getApplicationContext());
            // サーバ同期
            AriakeApplication.syncServerData();

            //サーバからデータ取得する
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // refreshShotData blocks this worker thread, and message 1 is posted only
                    // after it returns.
                    DataAccessManager.getInstance(getApplicationContext()).refreshShotData();

                    // onDestroy may have run during the refresh; a null handler drops the result.
                    if (handler != null) {
                        handler.obtainMessage(1).sendToTarget();
                    }
                }
            }).start();
        } else {
            clearAccountState();
        }
    }

    /**
     * Runs from the reset task's onLoadComplete. PreferencesSetupComplete defaults to false, so a
     * flag that was never set routes to the welcome screen (message 2), and true routes to sign-in
     * (message 0).
     */
    private void routeAfterSetup() {
        if (this.handler == null) {
            return;
        }
        boolean setupComplete = AppPreferences.getBooleanPref(getApplicationContext(),
                AppPreferences.PreferenceKey.PreferencesSetupComplete, false);
        if (setupComplete) {
            this.handler.obtainMessage(0).sendToTarget();
        } else {
            this.handler.obtainMessage(2).sendToTarget();
        }
    }

    /**
     * Goes to the EULA check activity.
     */
    private void goToTimeline() {
        Intent timeLine = new Intent(this, EulaCheckActivity.class);
        //EULAチェックActivityにホーム画面へ遷移することを通知
        timeLine.putExtra("com.draratro.smarttennissensor.app.EulaCheckActivity_KEY_TARGET_CLASS",
                EulaCheckActivity.EulaCheckType.TimeLine.name());
        startActivity(timeLine);
        // start後に終了.
        finish();
    }

    /**
     * Goes to the EULA check activity.
     */
    private void goToSignIn() {
        Intent timeLine = new Intent(this, EulaCheckActivity.class);
        //EULAチェックActivityにサインイン画面へ遷移することを通知
        timeLine.putExtra("com.draratro.smarttennissensor.app.EulaCheckActivity_KEY_TARGET_CLASS",
                EulaCheckActivity.EulaCheckType.SignIn.name());
        startActivity(timeLine);
        // start後に終了.
        finish();
    }

    /**
     * Starts Welcomes activity.
     */
    private void goToWelcome() {
        startActivityForResult(new Intent(this, WelcomeActivity.class), 1);
        // start後に終了.
        finish();
    }

    /**
     * Clears the account state.
     */
    private void clearAccountState() {
        AppLogger.logDebug("StartUpActivity", "called execSignOutTask().");
        // Any earlier task is cancelled first, so at most one reset runs at a time.
        cancelClearAccountTask();
        clearAccountTask = new LoadTask<Void, Void>(getApplicationContext()) {
            @Override
            protected Void loadInBackground(ServerAccessManager serverAccessManager, Void param) throws ServerAccessException {
                // Guests have the local account cleared and notifications cancelled; any non-guest
                // goes through initServer instead.
                if (AccountHelper.isGuest(getApplicationContext())) {
                    // ゲストのログアウト
                    AccountHelper.clearAccount(getApplicationContext(), false);
                    // 通知を削除
                    NotificationHelper.getInstance(getApplicationContext()).cancelAllNotifications();
                } else {
                    AccountHelper.initServer(getApplicationContext(), false);
                }
                return null;
            }

            // Nothing to do on failure: onLoadComplete runs after a failure too and routes on.
            @Override
            protected void onLoadFailed(ServerAccessException e) {
            }

            @Override
            protected void onLoadCancelled() {
                // A cancelled reset, as from onDestroy, ends the activity without routing
                // anywhere.
                finish();
            }

            @Override
            protected void onLoadComplete() {
                // routeAfterSetup does nothing once handler is null.
                routeAfterSetup();
            }
        };
        clearAccountTask.execute();
    }

    /**
     * Cancels to clear the account info, if it is under processing.
     */
    private void cancelClearAccountTask() {
        // Cancels with interruption and forgets the task, so a second call does nothing.
        if (clearAccountTask != null) {
            clearAccountTask.cancel(true);
            clearAccountTask = null;
        }
    }

    /**
     * Clears the last selected tab and shot of the progress screen.
     */
    private void clearSelectedInfo() {
        // Called only on the timeline route, so the stored last-selected tab and shot are removed
        // before that screen opens.
        AppLogger.logDebug("StartUpActivity", "called clearSelectedInfoInProgress().");
        AppPreferences.removePref(this, AppPreferences.PreferenceKey.PreferencesProgressLastSelectedTab);
        AppPreferences.removePref(this, AppPreferences.PreferenceKey.PreferencesProgressLastSelectedShot);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        // Taken just before sendDelayedMessage(3) below runs, so diff there is near zero and the
        // setup check starts about 1500 ms later.
        startTime = System.currentTimeMillis();
        progressMessage = (TextView) findViewById(R.id.splash_progress_msg);
        progressMessage.setText(R.string.startup_initializing);
        progressBar = (ProgressBar) findViewById(R.id.splash_progress);
        progressBar.setVisibility(View.VISIBLE);

        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Codes: 0 sign-in, 1 timeline, 2 welcome, 3 start the setup check.
                switch (msg.what) {
                    case 0:
                        AppLogger.logDebug("StartUpActivity", "login screen start.");
                        goToSignIn();
                        break;
                    case 1:
                        AppLogger.logDebug("StartUpActivity", "start home");
                        clearSelectedInfo();
                        goToTimeline();
                        break;
                    case 2:
                        AppLogger.logDebug("StartUpActivity", "start welcome");
                        goToWelcome();
                        break;
                    case 3:
                        checkSetupAndProceed();
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        sendDelayedMessage(3);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The reset task is cancelled and all queued messages, including a still-pending delayed
        // 3, are removed so nothing routes after destroy.
        cancelClearAccountTask();
        // Handlerによるメッセージ送信を元に戻す.
        handler.removeCallbacksAndMessages(null);
        handler = null;
    }
}

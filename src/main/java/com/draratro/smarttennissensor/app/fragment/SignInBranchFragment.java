/*
 * Offers the ways to get a player signed in: account sign-in through SignInActivity, guest
 * sign-in, creating a user, picking a stored user and an age notice. Results go to the host
 * through OnSignInBranchListener. UI steps are action codes passed to requestAction, which posts
 * them while resumed and otherwise keeps the last one for onResume; dispatchAction dismisses any
 * progress dialog and shows the matching dialog. Server work runs in LoadTask background steps,
 * and a ServerAccessException goes to handleSignInError, which signs out and queues an error
 * dialog through pendingError.
 */
package com.draratro.smarttennissensor.app.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.TextView;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.AppPreferences;
import com.draratro.smarttennissensor.app.AppPreferences.PreferenceKey;
import com.draratro.smarttennissensor.app.SignInActivity;
import com.draratro.smarttennissensor.app.dialog.BaseDialogFragment;
import com.draratro.smarttennissensor.app.dialog.DialogBuilder;
import com.draratro.smarttennissensor.app.dialog.ProgressDialogFragment;
import com.draratro.smarttennissensor.app.setup.AlertDialogFragment;
import com.draratro.smarttennissensor.app.setup.AlertDialogFragment.AlertDialogListener;
import com.draratro.smarttennissensor.app.setup.ItemChoiceDialog;
import com.draratro.smarttennissensor.app.signinprocess.SignInInfo;
import com.draratro.smarttennissensor.app.signinprocess.SignInInfo.SignInType;
import com.draratro.smarttennissensor.app.signinprocess.SignInProcessFactory;
import com.draratro.smarttennissensor.dataaccess.DataAccessManager;
import com.draratro.smarttennissensor.data.PlayerProfile;
import com.draratro.smarttennissensor.server.AccountHelper;
import com.draratro.smarttennissensor.server.AccountHelper.AccountType;
import com.draratro.smarttennissensor.server.ServerAccessManager;
import com.draratro.smarttennissensor.server.exception.ServerAccessException;
import com.draratro.smarttennissensor.server.exception.ServerAccessException.Cause;
import com.draratro.smarttennissensor.server.net.LoadTask;
import com.draratro.smarttennissensor.util.AppLogger;
import com.draratro.smarttennissensor.view.parts.AriakeTextView;

import java.util.ArrayList;
import java.util.List;

public class SignInBranchFragment extends Fragment implements OnClickListener {
    private static final String TAG = "SignInBranch";

    /**
     * Promotion rearranges the buttons in onCreateView; Setup additionally resets the
     * setup-uncompleted flag before account sign-in.
     */
    public enum BranchMode {
        Setup,
        Promotion
    }

    /**
     * Implemented by the host activity: onSignedIn after a completed sign-in, onCancelled when a
     * branch is abandoned or fails, onUserSelected after a stored user's data is restored.
     */
    public interface OnSignInBranchListener {
        public void onSignedIn(AccountType type);
        public void onCancelled();
        public void onUserSelected();
    }

    /**
     * Argument keys written by newInstance and read back in onCreateView.
     */
    private static final String KEY_BRANCH_MODE  = "com.draratro.smarttennissensor.app.fragment.SignInBranch.KEY_BRANCH_MODE";
    private static final String KEY_BRANCH_TITLE = "com.draratro.smarttennissensor.app.fragment.SignInBranch.KEY_BRANCH_TITLE";

    /**
     * Request code for SignInActivity; onActivityResult accepts a result only with this code and
     * result code 2.
     */
    private static final int REQUEST_CODE_SIGN_IN = 1;

    // 発行するActionの種類
    // pause中でなければhandlerにActionを発行
    // pause中であればresume時にpendingActionを実行する
    private static final int HANDLE_ACTION           = 1;
    /**
     * Values carried in arg1 of HANDLE_ACTION and interpreted by dispatchAction. All are above
     * zero, which onResume relies on to tell a stored action from none.
     */
    private static final int ACTION_GUEST_SIGN_IN    = 100;
    private static final int ACTION_CONFIRM_SIGN_IN  = 101;
    private static final int ACTION_SERVER_ERROR     = 102;
    private static final int ACTION_AGE_QUESTION     = 103;
    private static final int ACTION_USER_SELECT      = 104;

    private BranchMode mode;
    private Handler handler;

    private ProgressDialogFragment progressDialog;

    private SignInInfo signInInfo;

    private OnSignInBranchListener listener;

    private View signInButton;
    private View guestSignInButton;
    private AriakeTextView questionButton;

    // pause中にイベントが発生した場合、イベント内容を保持する
    // resumして処理できる状態になった段階でpendingActionを実行する
    private int pendingAction = 0;
    /**
     * Error that the next ACTION_SERVER_ERROR should show. It is handed to dispatchAction from the
     * handler and cleared after any action is dispatched while resumed.
     */
    private ServerAccessException pendingError = null;
    /**
     * Starts true, so any action requested before the first onResume is stored rather than posted
     * to the handler that onCreateView creates.
     */
    private boolean paused = true;

    /**
     * The mode is stored by its enum name and restored with valueOf in onCreateView, so the
     * fragment must be built here to carry valid arguments.
     */
    public static SignInBranchFragment newInstance(BranchMode mode, String title) {
        SignInBranchFragment fragment = new SignInBranchFragment();
        Bundle args = new Bundle();
        args.putString(KEY_BRANCH_MODE, mode.name());
        args.putString(KEY_BRANCH_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        AppLogger.logDebug(TAG, "[onAttach] called");
        // The host becomes the listener only if it implements the interface; otherwise all
        // callbacks are skipped.
        if (activity instanceof OnSignInBranchListener) {
            listener = (OnSignInBranchListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        AppLogger.logDebug(TAG, "[onDetach] called");
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle arguments = getArguments();
        mode = BranchMode.valueOf(arguments.getString(KEY_BRANCH_MODE));
        String title = arguments.getString(KEY_BRANCH_TITLE);

        View view = inflater.inflate(R.layout.setup_login, null);

        // SenNetIDサインイン
        signInButton = view.findViewById(R.id.setup_login_signin_btn);
        signInButton.setOnClickListener(this);

        // ゲストサインイン
        guestSignInButton = view.findViewById(R.id.setup_login_guest_signin_btn);
        guestSignInButton.setOnClickListener(this);

        // 年齢確認質問
        questionButton = (AriakeTextView) view.findViewById(R.id.setup_login_question_btn);
        questionButton.setOnClickListener(this);

        // ユーザー選択
        AriakeTextView selectUserButton = (AriakeTextView) view.findViewById(R.id.setup_login_select_user_btn);
        // The select-user button is enabled and wired only when at least one profile exists; with
        // none it gets no click listener.
        DataAccessManager dm = DataAccessManager.getInstance(getActivity().getApplicationContext());
        ArrayList<PlayerProfile> profiles = dm.getProfiles();
        if (profiles.size() != 0) {
            selectUserButton.setEnabled(true);
            selectUserButton.setOnClickListener(this);
        }

        // 初めてユーザーを作成
        AriakeTextView createUserButton = (AriakeTextView) view.findViewById(R.id.setup_login_create_user_btn);
        createUserButton.setOnClickListener(this);

        TextView text = (TextView)view.findViewById(R.id.setup_login_title);
        text.setText(title);

        if (mode == BranchMode.Promotion) {
            // アップグレード時は不要ボタンを非表示に変更
            MarginLayoutParams params = (MarginLayoutParams) signInButton.getLayoutParams();
            int topMargin = (int) getResources().getDimension(R.dimen.setup_login_signin_btn_margin_top_promote);
            params.setMargins(params.leftMargin, topMargin, params.rightMargin, params.bottomMargin);
            signInButton.setLayoutParams(params);
            guestSignInButton.setVisibility(View.GONE);

            View cancelButton = view.findViewById(R.id.setup_login_signin_cancel_btn);
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });
        }

        // Created here, so posting only starts once the view exists. Every HANDLE_ACTION reads the
        // current pendingError field, not a value captured when it was posted.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                case HANDLE_ACTION:
                    dispatchAction(msg.arg1, pendingError);
                    break;
                }
                return false;
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLogger.logDebug(TAG, "[onResume] called.");

        paused = false;

        // resumeまでに実行しないといけないタスクがあれば実行する
        // なければボタンのクリック許可状態を復元して終了
        if (pendingAction > 0) {
            // paused is already false, so this posts the stored action. Only the last action
            // requested while paused survives, since requestAction overwrites pendingAction.
            requestAction(pendingAction);
            pendingAction = 0;
        } else {
            setButtonsEnabled(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLogger.logDebug(TAG, "onActivityResult() requestCode = " + requestCode + "resultCode" + resultCode);

        // onActivityResult arrives before onResume while paused is still true, so the progress
        // action below is stored and shown on resume, while runSignInProcess starts its background
        // work at once.
        if ((requestCode == REQUEST_CODE_SIGN_IN) && (resultCode == 2)) {
            // サインイン完了
            // ボタンを無効化してサインイン処理を実行
            setButtonsEnabled(false);
            // The parcel supplied by SignInActivity replaces any earlier sign-in info and is what
            // runSignInProcess signs in with.
            signInInfo = (SignInInfo) data.getParcelableExtra("com.draratro.smarttennissensor.app.SignInActivity.SIGNIN_INFO");
            requestAction(ACTION_GUEST_SIGN_IN);
            runSignInProcess();
        } else {
            // 画面遷移無し
            setButtonsEnabled(true);
            // Any other request or result code re-enables the buttons and is reported to the host
            // as a cancel.
            if (listener != null) {
                listener.onCancelled();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.setup_login_signin_btn: // SenNetIDサインインボタン
            // 必ず他の画面に遷移するのでボタンを抑制
            setButtonsEnabled(false);
            // Only setup mode resets the flag here; the guest and create-user paths below reset it
            // in both modes.
            if (mode == BranchMode.Setup) {
                // セットアップ未完了に戻す
                AppPreferences.putBooleanPref(getActivity().getApplicationContext(), PreferenceKey.SetupUncompletedFlag, true);
            }
            // SENNETIDのサインイン画面を起動
            startActivityForResult(new Intent(getActivity(), SignInActivity.class), REQUEST_CODE_SIGN_IN);
            break;

        case R.id.setup_login_question_btn: // 年齢確認クエッションボタン
            requestAction(ACTION_AGE_QUESTION);
            break;

        case R.id.setup_login_guest_signin_btn: // ゲストサインインボタン
        case R.id.setup_login_create_user_btn:  // ユーザー新規作成ボタン
            // 必ず他の画面に遷移するのでボタンを抑制
            // 失敗時にはresume時に復帰する
            setButtonsEnabled(false);

            // セットアップ未完了に戻す
            AppPreferences.putBooleanPref(getActivity().getApplicationContext(), PreferenceKey.SetupUncompletedFlag, true);

            startGuestSignIn();
            break;

        case R.id.setup_login_select_user_btn: // 使用ユーザ選択ボタン
            requestAction(ACTION_USER_SELECT);
            break;


        }
    }

    // ゲストサインイン処理実行
    private void startGuestSignIn() {
        AppLogger.logDebug(TAG, "[onSelectedGuestSignIn] called.");

        // Cleared first so that a failure before the guest info exists makes handleSignInError
        // skip the sign-out.
        signInInfo = null;
        // Queues the progress dialog before the background task starts.
        requestAction(ACTION_GUEST_SIGN_IN);

        // ゲストIDの準備後、サインインシーケンスを実行
        LoadTask<Void, Void> task = new LoadTask<Void, Void>(getActivity().getApplicationContext()) {

            @Override
            protected Void loadInBackground(ServerAccessManager manager, Void param)
                    throws ServerAccessException {
                // Runs in the background: creates the guest ID, reads its hash back from
                // preferences (null if absent) and builds the guest SignInInfo that
                // runSignInProcess then uses.
                AccountHelper.createGuestId(SignInBranchFragment.this.getContext().getApplicationContext());
                String idHash = AppPreferences.getStringPref(SignInBranchFragment.this.getContext(), PreferenceKey.GuestIdHash, null);
                signInInfo = SignInInfo.createGuest(SignInType.NormalSignIn, idHash);
                // ユーザデータのキャッシュはクリアしておく
                DataAccessManager.getInstance(SignInBranchFragment.this.getContext()).clearSummaryCache();
                return null;
            }

            @Override
            protected void onLoadFailed(ServerAccessException e) {
                handleSignInError(e);
            }

            // On success the chain continues into runSignInProcess; any ServerAccessException
            // above goes to handleSignInError instead.
            @Override
            protected void onLoadSucceeded(Void result) {
                runSignInProcess();
            }
        };
        task.execute();
    }

    // ActionをHandlerに移譲してresume時の遅延考慮
    private void requestAction(final int action) {
        // While resumed the action becomes a HANDLE_ACTION message with the action in arg1 (arg2
        // is unused); while paused only the latest action is remembered for onResume.
        if (!paused) {
            Message msg = handler.obtainMessage(HANDLE_ACTION, action, -1);
            msg.sendToTarget();
        } else {
            pendingAction = action;
        }
    }

    // 指定したActionに合わせて内容を実行
    private void dispatchAction(int action, ServerAccessException pendingError) {
        // Paused is checked again because the message may be delivered after onPause. Every shown
        // action first dismisses the progress dialog, which also re-enables the buttons, so
        // ACTION_GUEST_SIGN_IN replaces any open progress dialog with a fresh one. When paused, no
        // dialog is shown and only the error is stored.
        if (!paused) {
            dismissProgress();
            switch (action) {
            case ACTION_GUEST_SIGN_IN:             // ゲストサインインボタン
                showGuestSignInProgress();
                break;
            case ACTION_CONFIRM_SIGN_IN:           // 別のユーザとしてログインするかの確認
                showLoginConfirmDialog();
                break;
            case ACTION_SERVER_ERROR:
                showErrorDialog(pendingError);
                break;
            case ACTION_AGE_QUESTION:
                showUnder18Dialog();
                break;
            case ACTION_USER_SELECT:
                showSelectUserDialog();
                break;
            }
            this.pendingError = null;
        } else {
            this.pendingError = pendingError;
        }
    }

    // サインアウトしてから
    // 例外内容に合わせたメッセージを表示する
    private void handleSignInError(final ServerAccessException error) {
        // Signs out the account named by signInInfo, if any, in the background before the error is
        // shown.
        LoadTask<Void, Void> task = new LoadTask<Void, Void>(getActivity().getApplicationContext()) {
            @Override
            protected Void loadInBackground(ServerAccessManager manager,
                    Void param) throws ServerAccessException {
                if (signInInfo != null) {
                    AccountHelper.signOut(getActivity().getApplicationContext(), signInInfo.getAccountType());
                }
                return null;
            }

            @Override
            protected void onLoadFailed(ServerAccessException e) {
            }

            @Override
            protected void onLoadComplete() {
                dismissProgress();

                // サインアウト中のエラーは無視する

                if (error != null) {
                    // With an error it becomes pendingError and is shown through
                    // ACTION_SERVER_ERROR; a null error is treated as a cancel and only the host
                    // is told.
                    pendingError = error;
                    requestAction(ACTION_SERVER_ERROR);
                } else if (listener != null) {
                    listener.onCancelled();
                }
            }
        };
        task.execute();
    }

    // サインインボタンとゲストサインインボタンの有効状態を切り替える
    private void setButtonsEnabled(boolean enabled) {
        // Only these two buttons are toggled; the question, select-user and create-user buttons
        // stay clickable throughout.
        signInButton.setEnabled(enabled);
        guestSignInButton.setEnabled(enabled);
    }

    // SignInInfoにあわせたサインイン処理
    // 無事終了すればListener:onSignedInが実行される
    private void runSignInProcess() {
        // A null signInInfo queues ACTION_SERVER_ERROR with whatever pendingError holds;
        // showErrorDialog substitutes a generic error when that is null.
        if (signInInfo == null) {
            // サインイン情報が無ければエラー表示
            requestAction(ACTION_SERVER_ERROR);
        } else {
            AppLogger.logDebug(TAG, "[execSignInProcessTask] called.");

            LoadTask<Void, Void> task = new LoadTask<Void, Void>(getActivity().getApplicationContext()) {

                @Override
                protected Void loadInBackground(ServerAccessManager manager, Void param)
                        throws ServerAccessException {
                    // サインインシーケンス実行
                    // 失敗時は例外が投げられる
                    SignInProcessFactory.create(getActivity().getApplicationContext(), signInInfo).execute();

                    DataAccessManager dm = DataAccessManager.getInstance(getActivity().getApplicationContext());
                    dm.startMigration2();

                    // ユーザへの昇格時のみサーバに通知
                    if (signInInfo.getSignInType() == SignInType.PromotionToUser) {
                        ServerAccessManager sam = ServerAccessManager.getInstance(getActivity().getApplicationContext());
                        sam.uploadPromotedToUser();
                    }

                    return null;
                }

                @Override
                protected void onLoadFailed(ServerAccessException e) {
                    handleSignInError(e);
                }

                @Override
                protected void onLoadSucceeded(Void result) {
                    // Dismisses the progress dialog and re-enables the buttons before telling the
                    // host which account type is now signed in.
                    dismissProgress();

                    if (listener != null) {
                        listener.onSignedIn(signInInfo.getAccountType());
                    }
                }
            };
            task.execute();
        }
    }

    // 例外内容に応じたエラーダイアログを表示
    private void showErrorDialog(ServerAccessException error) {
        // A null error, as from runSignInProcess without sign-in info, is replaced by a generic
        // app error so a message can always be built.
        if (error == null) {
            error = new ServerAccessException("unknown error in SignInBranch",
                    ServerAccessException.Reason.UNDEFINED, Cause.COMMON_APP_ERROR);
        }

        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setMessage(error.buildDisplayMessage(getActivity().getApplicationContext()));
        dialog.setNegativeText(getResources().getString(R.string.common_ok));
        // The OK text goes on the negative button. The callback tells the host onCancelled only
        // from onPositiveClick and does nothing on negative or cancel.
        dialog.setCallback(new AlertDialogListener() {

            @Override
            public void onPositiveClick() {
                if (listener != null) {
                    listener.onCancelled();
                }
            }

            @Override
            public void onCancelled() {
            }

            @Override
            public void onNegativeClick() {
            }
        });
        dialog.showDialog(getFragmentManager());
    }

    // プログレスダイアログ作成
    private void showGuestSignInProgress() {
        AppLogger.logDebug(TAG, "[showGuestSignInProgressDialog] called.");

        // A new dialog each time; the field lets dismissProgress close it later.
        progressDialog = new ProgressDialogFragment();
        progressDialog.setMessage(getString(R.string.common_processing));
        progressDialog.hideTitle();

        // BackKey押下で閉じないようにしておく
        progressDialog.setCancelable(false);
        progressDialog.setCancelableLegacy(false);

        progressDialog.showDialog(getFragmentManager());
    }

    // プログレスダイアログを終了してボタンを有効化
    private void dismissProgress() {
        // Clearing the field makes a second call skip the dismissal, but the buttons are
        // re-enabled on every call.
        if (progressDialog != null) {
            progressDialog.clearAndDismiss(getFragmentManager());
            progressDialog = null;
        }
        setButtonsEnabled(true);
    }

    // 別アカウントでのサインイン確認ダイアログ
    private void showLoginConfirmDialog() {
        // Shows only while resumed. signInInfo must be set, as its account type picks the message.
        if (!paused) {
            AlertDialogFragment dialog = new AlertDialogFragment();

            // ダイアログメッセージはアカウント種別に応じて差し替える
            if (signInInfo.getAccountType() == AccountType.SEN) {
                // ID訂正ダイアログ
                dialog.setMessageResource(R.string.setup_login_diffrent_id_alert);
            } else {
                // ゲストサインイン確認ダイアログ
                dialog.setMessageResource(R.string.setup_login_guest_alert);
            }
            dialog.hideTitle();

            dialog.setCancelable(false);

            dialog.setPositiveResource(R.string.common_ok);
            dialog.setNegativeResource(R.string.common_cancel);
            dialog.setCallback(new AlertDialogListener() {

                // キャンセル時は、ゲスト以外であればサーバ状態を初期化する
                @Override
                public void onCancelled() {
                    if( signInInfo.getAccountType() != AccountType.Guest ) {
                        try {
                            AccountHelper.initServer(getActivity(), true);
                        } catch (ServerAccessException e) {
                            // エラーは無視する
                        }
                    }
                    // The sign-in info is dropped for every account type after the optional server
                    // reset, so runSignInProcess would report an error until new info is set.
                    signInInfo = null;
                }

                // 新しいユーザ・ゲストユーザ登録へ移行
                @Override
                public void onPositiveClick() {
                    // Keeps the current signInInfo, shows the progress dialog and runs the sign-in
                    // with it.
                    requestAction(ACTION_GUEST_SIGN_IN);
                    runSignInProcess();
                }

                @Override
                public void onNegativeClick() {
                    // Listenerを呼ばず、サインイン情報を破棄する
                    signInInfo = null;
                }
            });

            dialog.showDialog(getFragmentManager());
        }
    }

    // 年齢確認・保護者確認ダイアログ表示
    private void showUnder18Dialog() {
        // ACTION_AGE_QUESTION doubles as the DialogBuilder request code for this fragment; the
        // dialog has only an OK button and cannot be cancelled.
        BaseDialogFragment dialogFragment = new DialogBuilder(this, ACTION_AGE_QUESTION)
        .setMessageRes(R.string.setup_login_under18_attention)
        .setPositiveButtonRes(R.string.common_ok)
        .setCancelable(false)
        .buildDialogFragment();
        dialogFragment.show(getFragmentManager(), dialogFragment.getDialogTag());
    }

    // ユーザ選択ダイアログの表示
    private void showSelectUserDialog() {
        AppLogger.logDebug(TAG, "[showSelectUserDialog] called.");

        // ユーザリストから名前を抜き出して選択リスト作成
        final List<String> items = new ArrayList<String>();
        DataAccessManager dm = DataAccessManager.getInstance(getActivity().getApplicationContext());
        final ArrayList<PlayerProfile> profiles = dm.getProfiles();
        for (PlayerProfile profile : profiles) {
            items.add(profile.getLastName());
        }

        ItemChoiceDialog dialog = new ItemChoiceDialog();
        dialog.setItems(items, -1);
        dialog.setListener(new ItemChoiceDialog.IndexSelectListener() {

            @Override
            public void onItemSelected(int index) {
                final PlayerProfile selected = profiles.get(index);
                // Posted to the handler so the progress request is made from the handler's thread
                // after the selection callback returns.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // プログレスダイアログを表示してから
                        // 別スレッドでユーザデータを復元する
                        requestAction(ACTION_GUEST_SIGN_IN);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                // The profile's first name is passed as the user ID to
                                // restoreUserData, which runs on this plain thread rather than in
                                // a LoadTask.
                                String userId = selected.getFirstName();
                                DataAccessManager dm = DataAccessManager.getInstance(getContext().getApplicationContext());
                                dm.restoreUserData(userId);

                                // The progress dialog is dismissed and the listener is called
                                // back on the main thread.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismissProgress();
                                        if (listener != null) {
                                            listener.onUserSelected();
                                        }
                                    }
                                });
                            }
                        }).start();
                    }
                });
            }
        });

        // The cancel text sits on the positive button and all callbacks are empty, so closing the
        // list leaves the branch screen as it was.
        dialog.setPositiveResource(R.string.common_cancel);
        dialog.setCallback(new AlertDialogListener() {

            @Override
            public void onPositiveClick() {
            }

            @Override
            public void onCancelled() {
            }

            @Override
            public void onNegativeClick() {
            }
        });
        dialog.showDialog(getFragmentManager());
    }
}

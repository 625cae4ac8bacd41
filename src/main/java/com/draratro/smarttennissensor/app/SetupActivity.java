/*
 * Runs the first-run setup wizard as a numbered sequence of screens, 0 to 9, with currentStep as
 * the shared position. Button actions, fragment listeners, server task results and sync callbacks
 * all change currentStep and then ask for a screen. The request goes either directly through
 * updateScreen or through the main-thread handler via postScreen. Dialog requests take the same
 * handler path, and while the activity is paused they are parked in fields and replayed in
 * onResume. Sign-in either finishes setup at once or leads into the profile, racket, sensor
 * pairing and tutorial screens. Every path ends in finishSetup or cancelSetup.
 */
package com.draratro.smarttennissensor.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.dialog.ProgressDialogFragment;
import com.draratro.smarttennissensor.app.fragment.PairingMovieFragment;
import com.draratro.smarttennissensor.app.fragment.PairingTutorialFragment;
import com.draratro.smarttennissensor.app.fragment.RacketSelectFragment;
import com.draratro.smarttennissensor.app.fragment.SetupPowerOnFragment;
import com.draratro.smarttennissensor.app.fragment.SetupRacketTutorialFragment;
import com.draratro.smarttennissensor.app.fragment.SignInBranchFragment;
import com.draratro.smarttennissensor.app.fragment.UserInfoEditorFragment;
import com.draratro.smarttennissensor.app.setup.AlertDialogFragment;
import com.draratro.smarttennissensor.app.setup.SetupPage;
import com.draratro.smarttennissensor.data.Country;
import com.draratro.smarttennissensor.data.Marker;
import com.draratro.smarttennissensor.data.MatchInfo;
import com.draratro.smarttennissensor.data.PlayerProfile;
import com.draratro.smarttennissensor.data.ProfileEntry;
import com.draratro.smarttennissensor.data.RacketModel;
import com.draratro.smarttennissensor.dataaccess.DataAccessManager;
import com.draratro.smarttennissensor.server.AccountHelper;
import com.draratro.smarttennissensor.server.BirthDate;
import com.draratro.smarttennissensor.server.ServerAccessManager;
import com.draratro.smarttennissensor.server.api.Summary2;
import com.draratro.smarttennissensor.server.exception.ServerAccessException;
import com.draratro.smarttennissensor.server.net.LoadTask;
import com.draratro.smarttennissensor.service.IAriakeService;
import com.draratro.smarttennissensor.service.SensorInfo;
import com.draratro.smarttennissensor.service.ServerSyncListener;
import com.draratro.smarttennissensor.util.AppLogger;
import com.draratro.smarttennissensor.util.AppPaths;
import com.draratro.smarttennissensor.util.CoppaUtil;
import com.draratro.smarttennissensor.view.parts.AriakeTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 *
 * セットアップフロー
 *
 */
public class SetupActivity extends SetupPage implements View.OnClickListener, AriakeApplication.ServiceListener,
        PairingMovieFragment.PairingMovieListener, PairingTutorialFragment.PairingTutorialListener,
        SetupPowerOnFragment.SetupPowerOnListener, SignInBranchFragment.OnSignInBranchListener {

    private static final String TAG = "SetupActivity";

    /**
     * Step number of the sign-in screen, where the wizard starts. updateScreen hides the progress
     * indicator for any step at or below this value.
     */
    private static final int START_SCREEN = 1;

    /**
     * Values for Message.what. For HANDLE_SCREEN, arg1 carries a screen number; for HANDLE_DIALOG,
     * arg1 carries one of the dialog codes below.
     */
    private static final int HANDLE_SCREEN = 1;
    private static final int HANDLE_DIALOG = 2;

    /**
     * Dialog codes handled by handleDialogRequest. They are also parked in pendingDialogCode while
     * paused, where any value above zero means a request is waiting to be replayed.
     */
    private static final int HANDLE_DIALOG_SHOW_PROGRESS_DIALOG = 100;
    private static final int HANDLE_DIALOG_SHOW_CANCEL_DIALOG = 103;
    private static final int HANDLE_DIALOG_DISMISS_PROGRESS = 105;
    private static final int ERROR = 107;
    private static final int PROFILE_READY = 109;
    private static final int COPPA_NOT_AGREED = 111;

    /**
     * Created in onCreate. Every posted screen or dialog request, and the finishSetup runnable
     * from onUserSelected, runs through this handler.
     */
    private Handler handler;

    private IAriakeService service = null;

    /**
     * Current wizard screen, 0 to 9. Sync and task callbacks check it to know which phase they
     * belong to: step 1 is sign-in and step 4 is the racket upload.
     */
    private int currentStep = START_SCREEN;

    /**
     * Filled by the editor and racket listeners only when their input is complete.
     * uploadSensorData reads both without a null check.
     */
    private PlayerProfile userProfile = null;
    private RacketModel   racketProfile = null;
    /**
     * Profile fetched from the server after a non-guest sign-in. It only presets the user info
     * editor and is set to null when moving forward from step 3.
     */
    private BirthDate senProfile = null;

    /**
     * savedStep records currentStep at pause time, so onResume can detect a step change made by
     * callbacks while screen requests were being dropped.
     */
    private boolean paused = false;
    private int savedStep = START_SCREEN;
    /**
     * Dialog request and error kept across a pause. An ERROR request reads pendingError, so the
     * error has to be stored before the code is sent.
     */
    private int pendingDialogCode = 0;
    private ServerAccessException pendingError = null;

    /**
     * sensorFragment is set on screen 7 and is used after returning from Bluetooth settings.
     * tutorialFragment is set only in showAttachSensorScreen, and onMovieCompleted depends on
     * that.
     */
    private PairingTutorialFragment sensorFragment;
    private PairingMovieFragment    tutorialFragment;

    /**
     * Chooses the first and last screen used for the progress count. onSignedIn sets it.
     */
    private AccountType accountType = AccountType.SEN_New_Account;


    /**
     * Kept so permission results can be forwarded to the editor on screen 3.
     */
    private UserInfoEditorFragment userInfoFragment;
    /**
     * Each dialog field is null when that dialog is not shown. The dismiss methods use this to
     * allow repeated calls.
     */
    private ProgressDialogFragment updateProgressDialog;
    private ProgressDialogFragment profileDownloadDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLogger.logDebug(TAG, "called onCreate()");

        super.onCreate(savedInstanceState);

        ((AriakeApplication) getApplicationContext()).addServiceListener(this);

        /** メッセージ処理 */
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Screen and dialog requests both end up here on the main thread, so fragment
                // transactions never run on a background callback thread.
                switch (msg.what) {
                case HANDLE_SCREEN:
                    updateScreen(msg.arg1);
                    break;
                case HANDLE_DIALOG:
                    // The error is not carried in the message. It is read from pendingError at
                    // delivery time.
                    handleDialogRequest(msg.arg1, pendingError);
                    break;
                }
                return false;
            }
        });

        // paused is still false here, so the sign-in screen for START_SCREEN is shown immediately.
        updateScreen(currentStep);
    }

    @Override
    protected void onDestroy() {
        AppLogger.logDebug(TAG, "called onDestroy()");

        try {
            // service is assigned only in onServiceReady; it stays null if it never connected.
            if (service != null) {
                // Unregisters the listener added in onServiceReady so sync events stop reaching a
                // destroyed activity.
                service.removeResultListener(syncCallback);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        ((AriakeApplication) getApplicationContext()).removeServiceListener(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        AppLogger.logDebug(TAG, "[onPause] called.");
        // Screen requests are dropped and dialog requests are parked from now on. Clearing the
        // handler also discards anything already queued, including the finishSetup runnable posted
        // by onUserSelected.
        paused = true;
        savedStep = currentStep;
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLogger.logDebug(TAG, "[onResume] called.");
        paused = false;
        // Redraws when callbacks changed the step during the pause, and always redraws step 5.
        // Example: paused on step 4, the upload finishes, currentStep becomes 5 but its postScreen
        // is dropped; on resume 4 != 5, so screen 5 is posted.
        if (savedStep != currentStep || currentStep == 5) {
            postScreen(currentStep);
        }
        // Replays a dialog request that arrived while paused. The code is reset so it fires only
        // once.
        if (pendingDialogCode > 0) {
            sendDialogMessage(pendingDialogCode);
            pendingDialogCode = 0;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        AppLogger.logDebug(TAG, "onActivityResult() requestCode = " + requestCode + "resultCode" + resultCode);
        // Request code 1 moves to the next screen. Code 2 comes back from the Bluetooth settings
        // opened on step 7: the pairing fragment resumes monitoring, or screen 7 is rebuilt if it
        // no longer exists.
        if (requestCode == 1) {
            postScreen(++currentStep);
        } else if (requestCode == 2) {
            if (sensorFragment != null) {
                sensorFragment.startMonitoring();
            }
            else {
                postScreen(7);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String [] permissions, int [] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(userInfoFragment != null) {
            // The editor fragment was not started from here, so its permission results have to be
            // forwarded by hand.
            userInfoFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    @Override
    public void onBackPressed() {
        // From step 2 on, the user confirms before setup is reset. On step 0 or 1, back leaves the
        // wizard with RESULT_CANCELED.
        if (2 <= currentStep) {
            sendDialogMessage(HANDLE_DIALOG_SHOW_CANCEL_DIALOG);
        } else {
            cancelSetup();
        }
    }


    private void postScreen(int screenNo) {
        // Requests made while paused are discarded rather than queued. onResume recovers them by
        // comparing savedStep with currentStep.
        if (!paused) {
            handler.obtainMessage(HANDLE_SCREEN, screenNo, -1).sendToTarget();
        }
    }

    /**
     * Runs the screen change on the calling thread, unlike postScreen. Callers set currentStep
     * first, because the screens and progress count only receive screenNo.
     */
    private void updateScreen(int screenNo) {
        AppLogger.logDebug(TAG, "called updateScreen, screenNo : " + screenNo);
        if (!paused) {
            switch (screenNo) {
            // Step 0 is reached by going back from the sign-in screen, and it ends the wizard.
            case 0:
                cancelSetup();
                break;
            case 1:
                showSignInScreen();
                break;
            case 2:
                dismissProfileDownloadDialog();
                showProfileExpositionScreen();
                break;
            case 3:
                showUserInfoScreen();
                break;
            case 4:
                showRacketScreen();
                break;
             case 5:
                 showAttachSensorHelpScreen();//ラケットにセンサーを装着
                 break;
             case 6:
                 showIntroScreen();
                 break;
             case 7:
                 showSensorScreen();
                 break;
             case 8:
                 showTutorialMovieScreen();
                 break;
            case 9:
                showSetupCompleteScreen();//セットアップ完了
                // Units are saved again here because onAgainSetupCancelled and onSkipPairing can
                // jump to this screen without passing step 4.
                saveUnitSettings();
                break;
            default:
                break;
            }

            // Example: for a SEN account, firstScreen is 2 and lastScreen is 8, so screen 4 shows
            // 3 of 8. For a guest, lastScreen is 3, so screen 4 shows 3 of 3.
            if (screenNo <= START_SCREEN) {
                hideProgress();
            } else {
                // 最初は  1 / 8, 最後は  8 / 8 と表示
                showProgress(screenNo - accountType.firstScreen + 1, accountType.lastScreen);
            }
        } else {
            savedStep = currentStep;
        }
    }


    /**
     * While paused only one dialog code is kept, so a later request replaces an earlier one that
     * has not been shown.
     */
    private void sendDialogMessage(int arg1) {
        if (!paused) {
            handler.obtainMessage(HANDLE_DIALOG, arg1, -1).sendToTarget();
        } else {
            pendingDialogCode = arg1;
        }
    }

    /**
     * Dispatches dialog codes once they reach the handler. If delivery happens while paused, only
     * the error is kept and the request itself is not shown.
     */
    private void handleDialogRequest(int dialogCode, ServerAccessException error) {
        if (!paused) {
            switch (dialogCode) {
            case ERROR:
                showErrorDialog(error);
                break;
            case HANDLE_DIALOG_DISMISS_PROGRESS:
                dismissUpdateProgressDialog();
                break;
            case HANDLE_DIALOG_SHOW_CANCEL_DIALOG:
                showCancelDialog();
                break;
            case HANDLE_DIALOG_SHOW_PROGRESS_DIALOG:
                showProfileDownloadDialog();
                break;
            case PROFILE_READY:
                dismissProfileDownloadDialog();
                showCoppaConfirmDialog();
                break;
            case COPPA_NOT_AGREED:
                showCoppaConfirmAgainDialog();
                break;
            default:
                break;
            }
            // Cleared so a later ERROR request without a new error falls back to the generic error
            // in showErrorDialog.
            pendingError = null;
        } else {
            pendingError = error;
        }
    }

    private void cancelSetup() {
        AppLogger.logDebug(TAG, "setup canceled.");
        // Callers of this activity receive RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Marks setup as complete, saves units and asks the server for updated info on a separate
     * thread. Any failure there is ignored, so completion never waits on the network. It then
     * closes every activity in the task and opens HomeActivity in a new task.
     */
    private void finishSetup() {
        AppLogger.logDebug(TAG, "setup finished.");
        AppPreferences.putBooleanPref(this, AppPreferences.PreferenceKey.PreferencesSetupComplete, true);
        AppPreferences.putBooleanPref(getApplicationContext(), AppPreferences.PreferenceKey.SetupUncompletedFlag, false);
        saveUnitSettings();
        new Thread(new Runnable() {
            @Override
            public void run() {
                ServerAccessManager accessManager = ServerAccessManager.getInstance(getApplicationContext());
                try {
                    accessManager.updateServerInfo();
                } catch (ServerAccessException e) {
                }

            }
        }).start();

        // Closes the whole task before the home screen starts, so back from home cannot return
        // into the wizard.
        finishAffinity();
        Intent i = new Intent(this, HomeActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    public static class SetupCompleteFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.setup_complete, null);
            return v;
        }
    }

    /** ラケットへのセンサー装着画面 */
  public static class AttachSensorFragment extends Fragment implements View.OnClickListener {

        private AriakeTextView msg1View;
        private AriakeTextView msg3View;

        @Override
        public void onClick(View v) {
            Intent intent;
            // Both messages open HelpActivity and pass a different helpkind value to choose the
            // page.
            switch (v.getId()) {
            case R.id.setup_attach_sensor_msg1:
                intent = new Intent(getActivity(), HelpActivity.class);
                intent.putExtra("com.draratro.sprots.ariake.helpkind", 1);
                startActivity(intent);
                break;
            case R.id.setup_attach_sensor_msg3:
                intent = new Intent(getActivity(), HelpActivity.class);
                intent.putExtra("com.draratro.sprots.ariake.helpkind", 6);
                startActivity(intent);
                break;
            }
        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.setup_attach_sensor, null);

            msg1View = (AriakeTextView) v.findViewById(R.id.setup_attach_sensor_msg1);
            msg1View.setOnClickListener(this);

            msg3View = (AriakeTextView) v.findViewById(R.id.setup_attach_sensor_msg3);
            msg3View.setOnClickListener(this);

            return v;
        }

    }

    /**
     * Step 5, the screen after the step-4 upload. onResume always redraws it.
     */
    private void showAttachSensorHelpScreen() {
        setContent2(new AttachSensorFragment());
        setButtonStates(4, 2);
        setFooterVisibility(View.VISIBLE);
    }

   /**
    * Not used by updateScreen. It is called directly from onPairedSensorReady and hides the footer
    * while the pairing movie plays.
    */
   private void showAttachSensorScreen() {

        tutorialFragment = new PairingMovieFragment();
        setContent2(tutorialFragment);
        setButtonStates(4, 5);
        setFooterVisibility(View.GONE);
    }

    private void showIntroScreen() {
        setContent2(new SetupRacketTutorialFragment());
        setFooterVisibility(View.VISIBLE);
        setButtonStates(1, 2);
    }

    private void showSensorScreen() {
        sensorFragment = new PairingTutorialFragment();
        setContent2(sensorFragment);
        setFooterVisibility(View.VISIBLE);
        setButtonStates(1, 2);
    }

    /**
     * Forces currentStep to 8 however this screen is reached.
     */
    private void showTutorialMovieScreen() {
        setContent2(new SetupPowerOnFragment());
        setButtonStates(4, 2);
        setFooterVisibility(View.VISIBLE);
        currentStep = 8;
    }

    private void showSignInScreen() {
        SignInBranchFragment fragment = SignInBranchFragment.newInstance(SignInBranchFragment.BranchMode.Setup,
                getString(R.string.setup_login_title));
        // Uses the tagged setContent form, like the other screens whose fragments report back to
        // this activity.
        setContent(fragment, "com.draratro.smarttennissensor.app.fragment.SignInBranch");
        setFooterVisibility(View.GONE);
        setButtonStates(4, 5);
    }

    private void showProfileExpositionScreen() {
        setContent2(new ProfileExpositionFragment());
        setFooterVisibility(View.VISIBLE);
        setButtonStates(4, 2);
    }

    public static class ProfileExpositionFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.setup_profile_expository_writing, null);
            return v;
        }
    }


    private void showUserInfoScreen() {
        // A new editor is built each time, wired to userInfoCallback and preset with the local
        // profile and the server profile.
        userInfoFragment = new UserInfoEditorFragment();
        userInfoFragment.setListener(userInfoCallback);
        setFooterVisibility(View.VISIBLE);
        userInfoFragment.setSetupMode();
        userInfoFragment.setProfileAndPreset(userProfile, senProfile);
        // The button state pair depends on whether the current profile passes isProfileComplete.
        // onUserInfoChanged updates it with the same rule.
        if (isProfileComplete(userProfile)) {
            setButtonStates(1, 2);
        } else {
            setButtonStates(1, 5);
        }
        setContent(userInfoFragment, "com.draratro.smarttennissensor.app.fragment.UserInfoEditor");
    }

    private void showRacketScreen() {
        RacketSelectFragment racketSelectFragment = new RacketSelectFragment();
        racketSelectFragment.enableSetupLayout();
        racketSelectFragment.setListener(racketCallback);
        setFooterVisibility(View.VISIBLE);
        // The racket state starts from the last selected model, so coming back to step 4 keeps an
        // earlier choice.
        if (racketProfile == null) {
            setButtonStates(1, 5);
        } else {
            setButtonStates(1, 2);
        }
        setContent(racketSelectFragment, "com.draratro.smarttennissensor.app.fragment.RacketSelect");
    }

    private void showSetupCompleteScreen() {
        setContent2(new SetupCompleteFragment());
        setButtonStates(4, 3);
    }

    private void showCancelDialog() {
        AlertDialogFragment alertDialog = new AlertDialogFragment();
        alertDialog.setMessageResource(R.string.setup_msg_setup_cancel);
        alertDialog.setPositiveText(getResources().getString(R.string.common_ok));
        alertDialog.setNegativeText(getResources().getString(R.string.common_cancel));
        alertDialog.setCallback(new AlertDialogFragment.AlertDialogListener() {
            @Override
            public void onPositiveClick() {
                // Confirming signs out without an error dialog when past sign-in, then jumps
                // straight back to the sign-in screen on this thread.
                if (2 <= currentStep) {
                    execSignOutTask(null);
                }
                currentStep = START_SCREEN;
                updateScreen(START_SCREEN);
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

    @Override
    public void onSkipPairing() {
        // Skipping pairing jumps to the completion screen (9).
        currentStep = 9;
        postScreen(currentStep);
    }

    @Override
    public void onPairedSensorReady(MatchInfo info) {

        DataAccessManager dataAccessManager = DataAccessManager.getInstance(getApplicationContext());
        List<Marker> sensorModels = dataAccessManager.getSensorModels();

        // The paired sensor is tied to a stored model only when exactly one model exists. With
        // none or several, no model is assigned here.
        if (sensorModels.size() == 1) {
            Marker take = sensorModels.get(0);
            dataAccessManager.updateSensorWithModel(info, take);
        }

        // The step is advanced without a screen message because the movie fragment is shown
        // directly. onMovieCompleted depends on tutorialFragment being set here.
        currentStep++;
        showAttachSensorScreen();
    }

    @Override
    public void onRetryPairing() {
        // Retrying pairing steps back one screen, from 7 to 6 when called from the sensor screen.
        postScreen(--currentStep);
    }

    @Override
    public void onMovieCompleted() {
        // Hides the movie before the dialog. The dialog cannot be cancelled, so OK is the only way
        // on, and it leads to step 8.
        tutorialFragment.setRootVisibility(View.GONE);
        final AlertDialogFragment alertDialog = new AlertDialogFragment();
        alertDialog.setTitleResource(R.string.tutorial_movie_congratulations);
        alertDialog.setMessageResource(R.string.tutorial_movie_msg);
        alertDialog.setPositiveResource(R.string.common_ok);
        alertDialog.setCallback(new AlertDialogFragment.AlertDialogListener() {

            @Override
            public void onPositiveClick() {
                currentStep = 8;
                postScreen(currentStep);
            }

            @Override
            public void onNegativeClick() {
            }

            @Override
            public void onCancelled() {
            }
        });
        alertDialog.setCancelable(false);
        alertDialog.showDialog(getSupportFragmentManager());
    }

    @Override
    public void onAgainSetupCancelled() {
        // Goes to the completion screen at step 9, where units are saved.
        currentStep = 9;
        postScreen(currentStep);
    }

    enum AccountType {
        /**
         * Both account types start their progress count at screen 2. The constructor stores one
         * less than the given last step, so SEN counts to 8 and Guest counts to 3.
         */
        SEN_New_Account(2, 9), Guest(2, 4);

        AccountType(int firstStep, int lastStep) {
            this.firstScreen = firstStep;
            // Stored as one less than the given value. Example: SEN_New_Account(2, 9) keeps
            // lastScreen = 8.
            this.lastScreen = lastStep-1;
        }

        int firstScreen;
        int lastScreen;
    }

    @Override
    public void onSignedIn(AccountHelper.AccountType accountType) {
        // Guests skip the server profile download and go straight to step 2. SEN and
        // external-token accounts stay on step 1 while the racket list loads behind the download
        // dialog.
        switch (accountType) {
        case Guest:
            this.accountType = AccountType.Guest;
            currentStep = 2;
            // Guest登録が選択されたのでプロフィール取得は不要
            postScreen(2);
            break;
        case SEN:
        case External_Token:
            this.accountType = AccountType.SEN_New_Account;
            sendDialogMessage(HANDLE_DIALOG_SHOW_PROGRESS_DIALOG);
            execGetRacketListTask();
            break;
        }
    }

    @Override
    public void onCancelled() {
    }

    @Override
    public void onUserSelected() {
        // finishSetup runs on the handler rather than directly. A pause before it runs clears it
        // with the other queued work.
        AriakeApplication.syncServerData();
        handler.post(new Runnable() {
            @Override
            public void run() {
                finishSetup();
            }
        });
    }

    @Override
    public void onServiceReady(IAriakeService serv) {
        AppLogger.logDebug(TAG, "[onServiceConnected] called.");
        // Stores the service and registers for sync results. Code that uses service, such as
        // uploadSensorData and the COPPA paths, assumes this has already run.
        service = serv;
        try {
            service.addResultListener(syncCallback);
        } catch (RemoteException exception) {
            exception.printStackTrace();
        }
    }

    private ServerSyncListener syncCallback = new ServerSyncListener.Stub() {
        @Override
        public void onUploadStarted() {
            AppLogger.logDebug(TAG, "[onSyncStart] called.");
        }

        // What happens after an upload depends on the phase recorded in currentStep.
        @Override
        public void onUploadFinished() {
            AriakeApplication.syncServerData();
            AppLogger.logDebug(TAG, "[onSyncFinish] called.");
            // Step 1 is the sign-in path. An account whose profile is already stored ends setup
            // here; otherwise the server profile is fetched, and that task moves on to step 2.
            if (currentStep == 1) {
                DataAccessManager dataManager = DataAccessManager.getInstance(getApplicationContext());
                if (dataManager.isProfileReady()) {
                    dismissProfileDownloadDialog();
                    dismissUpdateProgressDialog();
                    finishSetup();
                }else {
                    execGetSenProfileTask2();
                }
            } else if (currentStep == 4) {
                AppPreferences.putBooleanPref(getApplicationContext(), AppPreferences.PreferenceKey.PreferencesSetupComplete, true);
                AppPreferences.putBooleanPref(getApplicationContext(), AppPreferences.PreferenceKey.SetupUncompletedFlag, false);
                saveUnitSettings();
                dismissProfileDownloadDialog();
                dismissUpdateProgressDialog();
                postScreen(++currentStep);
            }
        }

        @Override
        public void onDownloadStarted() {
        }

        @Override
        public void onDownloadFinished() {
        }

        @Override
        public void onUploadError(ServerAccessException error) {
            AppLogger.logDebug(TAG, "called onSyncError()");
            // During sign-in any upload error signs out. The error is shown only once the sign-out
            // task completes.
            if (currentStep == 1) {
                execSignOutTask(error);
            } else if (currentStep == 4) {
                // An expired session restarts at sign-in. Any other error keeps step 4 so the user
                // can try again.
                if (error.isSessionExpired()) {
                    execSignOutTask(error);
                    currentStep = START_SCREEN;
                    postScreen(START_SCREEN);
                } else {
                    pendingError = error;
                    sendDialogMessage(ERROR);
                }
            }
        }

        @Override
        public void onDownloadError(ServerAccessException error) {
        }

    };

    private UserInfoEditorFragment.OnUserInfoChangedListener userInfoCallback = new UserInfoEditorFragment.OnUserInfoChangedListener() {
        @Override
        public void onUserInfoChanged(PlayerProfile profile, Bitmap photo) {
            // Only acts while the editor screen is current. An incomplete profile clears
            // userProfile, so step 4 cannot upload stale data.
            if (currentStep == 3) {
                if (isProfileComplete(profile)) {
                    userProfile = profile;
                    setButtonStates(1, 2);
                } else {
                    userProfile = null;
                    setButtonStates(1, 5);
                }
            }
        }
    };

    private RacketSelectFragment.RacketSelectListener racketCallback = new RacketSelectFragment.RacketSelectListener() {

        @Override
        public void onModelSelected(RacketModel model) {
            // A null model clears the selection and switches the button state pair back.
            if (currentStep == 4) {
                racketProfile = model;
                if (racketProfile == null) {
                    setButtonStates(1, 5);
                } else {
                    setButtonStates(1, 2);
                }
            }
        }
    };

    /**
     * Cannot be dismissed by the user. It stays until a dismiss call, from a later screen change,
     * PROFILE_READY or a sync callback.
     */
    private void showProfileDownloadDialog() {
        profileDownloadDialog = new ProgressDialogFragment();
        profileDownloadDialog.setMessage(getString(R.string.setup_profile_download));
        profileDownloadDialog.hideTitle();
        profileDownloadDialog.setCancelable(false);
        profileDownloadDialog.setCancelableLegacy(false);
        profileDownloadDialog.showDialog(getSupportFragmentManager());
    }

    private void dismissUpdateProgressDialog() {
        if (updateProgressDialog != null) {
            updateProgressDialog.clearAndDismiss(getSupportFragmentManager());
            updateProgressDialog = null;
        }
    }

    private void dismissProfileDownloadDialog() {
        if (profileDownloadDialog != null) {
            profileDownloadDialog.clearAndDismiss(getSupportFragmentManager());
            profileDownloadDialog = null;
        }
    }

    private void showErrorDialog(ServerAccessException error) {
        // A missing error is replaced by a generic app error so the dialog always has a message.
        if (error == null) {
            error = new ServerAccessException("unknown error in SetupActivity",
                    ServerAccessException.Reason.UNDEFINED,
                    ServerAccessException.Cause.COMMON_APP_ERROR);
        }

        AlertDialogFragment alertDialog = new AlertDialogFragment();
        alertDialog.setMessage(error.buildDisplayMessage(getApplicationContext()));
        alertDialog.setPositiveText(getResources().getString(R.string.common_ok));
        alertDialog.setCallback(new AlertDialogFragment.AlertDialogListener() {
            @Override
            public void onPositiveClick() {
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
     * Called after step 4 when racketProfile, userProfile and service are all set. It stores the
     * profile and model history locally, uploads them and then either finishes or waits for sync.
     */
    private void uploadSensorData() {

        DataAccessManager dataAccessManager = DataAccessManager.getInstance(getApplicationContext());
        List<Marker> markList = dataAccessManager.getSensorModels();
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        List<ProfileEntry> list = new ArrayList<ProfileEntry>();
        // One history entry for each stored sensor model, using that model's id and timestamp.
        for (Marker mark : markList) {
            calendar.setTimeInMillis(mark.getTimestamp());
            list.add(new ProfileEntry(mark.getCategory().getModelId(), "", calendar.getTimeInMillis()));
        }

        long timestamp = System.currentTimeMillis();
        // 現在のロケールから make UTC
        calendar.setTimeInMillis(timestamp + TimeZone.getDefault().getOffset(timestamp));
        list.add(new ProfileEntry(racketProfile.getModelId(), "", calendar.getTimeInMillis()));
        dataAccessManager.onUpdateData(userProfile, list, null);


        ServerAccessManager sam = ServerAccessManager.getInstance(getApplicationContext());

        sam.uploadProfile(userProfile);
        sam.uploadRacketSelection(racketProfile.getModelId());

        // センサーモデルを変更
        try {
            // Assigns the chosen racket model to the sensor currently known to the service, if it
            // has match info.
            SensorInfo si = service.getSensorInfo();
            if (si != null && si.getMatchInfo() != null) {
                MatchInfo matchInfo = si.getMatchInfo();
                DataAccessManager.getInstance(getApplicationContext()).updateSensorModel(matchInfo, racketProfile.getModelId());
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // 同期
        if (AccountHelper.isGuest(getApplicationContext())
                || CoppaUtil.checkCoppaTarget(getApplicationContext()) != CoppaUtil.CoppaState.Confirmed) {
            dismissProfileDownloadDialog();
            dismissUpdateProgressDialog();
            finishSetup();
        } else {
            try {
                // Starts the server sync. Completion arrives later through
                // syncCallback.onUploadFinished while currentStep is 4, which then advances the
                // screen.
                service.isRunning();
            } catch (RemoteException e) {
                execSignOutTask(new ServerAccessException("failed call service.", ServerAccessException.Reason.Auth_SignIn, ServerAccessException.Cause.REMOTE_INVOCATION_ERROR));
            }
        }
    }

    /**
     * Writes back each unit preference, using the stored value if present and otherwise a default.
     * This makes all four keys explicit after setup.
     */
    private void saveUnitSettings() {
        AppLogger.logDebug(TAG, "called setAppSettings().");

        // The country comes from the stored profile's country code. An unknown code gives null,
        // and the metric defaults are used instead.
        Country job = Country.fromCode(DataAccessManager.getInstance(getApplicationContext()).getProfile().getCountryCode());

        String defaultSpeedUnit = (job != null) ? job.speedUnit.name() : Country.SpeedUnit.KPH.name();
        String defaultHeightUnit = (job != null) ? job.distanceUnit.name() : Country.DistanceUnit.METER.name();
        String defaultWeightUnit = (job != null) ? job.weightUnit.name() : Country.WeightUnit.KILOGRAM.name();
        String defaultCalorieUnit = (job != null) ? job.calorieUnit.name() : Country.CalorieUnit.K_CAL.name();

        // An existing user choice wins. Example: a stored speed unit is written back unchanged,
        // while a missing one takes the country's unit.
        String speedUnit = AppPreferences.getStringPref(this,
                AppPreferences.PreferenceKey.PreferencesUnitOfSpeed, defaultSpeedUnit);
        String heightUnit = AppPreferences.getStringPref(this,
                AppPreferences.PreferenceKey.PreferencesUnitOfHeight, defaultHeightUnit);
        String weightUnit = AppPreferences.getStringPref(this,
                AppPreferences.PreferenceKey.PreferencesUnitOfWeight, defaultWeightUnit);
        String calorieUnit = AppPreferences.getStringPref(this,
                AppPreferences.PreferenceKey.PreferencesUnitOfCalorie, defaultCalorieUnit);
        AppPreferences.putStringPref(this, AppPreferences.PreferenceKey.PreferencesUnitOfSpeed, speedUnit);
        AppPreferences.putStringPref(this, AppPreferences.PreferenceKey.PreferencesUnitOfHeight, heightUnit);
        AppPreferences.putStringPref(this, AppPreferences.PreferenceKey.PreferencesUnitOfWeight, weightUnit);
        AppPreferences.putStringPref(this, AppPreferences.PreferenceKey.PreferencesUnitOfCalorie, calorieUnit);
    }

    private void execSignOutTask(final ServerAccessException recoverableError) {
        AppLogger.logDebug(TAG, "called execSignOutTask.");
        final LoadTask<Void, Void> task = new LoadTask<Void, Void>(getApplicationContext()) {
            @Override
            protected Void loadInBackground(ServerAccessManager serverAccessManager,
                    Void param) throws ServerAccessException {
                // Guests are signed out locally. Other accounts go through the server sign-out and
                // reset.
                if (AccountHelper.isGuest(getApplicationContext())) {
                    AccountHelper.signOut(getApplicationContext(), AccountHelper.AccountType.Guest);
                } else {
                    serverAccessManager.signOutAndReset();
                }
                return null;
            }

            @Override
            protected void onLoadFailed(ServerAccessException error) {
            }

            @Override
            protected void onLoadComplete() {
                // With no error given, sign-out is silent. With an error, the error dialog appears
                // afterwards.
                if (recoverableError != null) {
                    pendingError = recoverableError;
                    sendDialogMessage(ERROR);
                }
            }
        };
        task.execute();
    }

    /**
     * First server step after a SEN sign-in. If it fails the user is signed out and the error is
     * shown.
     */
    private void execGetRacketListTask() {
        AppLogger.logDebug(TAG, "called execGetRacketListTask().");
        final LoadTask<Void, Void> task = new LoadTask<Void, Void>(getApplicationContext()) {
            @Override
            protected Void loadInBackground(ServerAccessManager accessManager, Void params)
                    throws ServerAccessException {
                accessManager.updateMasterRacketList2();
                return null;
            }

            @Override
            protected void onLoadFailed(ServerAccessException error) {
                execSignOutTask(error);
            }

            @Override
            protected void onLoadSucceeded(Void result) {
                // Confirmed COPPA state waits for the sync result on step 1. Confirming asks the
                // user first. Any other state finishes setup at once.
                CoppaUtil.CoppaState coppaState = CoppaUtil.checkCoppaTarget(getApplicationContext());
                if (coppaState == CoppaUtil.CoppaState.Confirmed) {
                    try {
                        service.isRunning();
                    } catch (RemoteException e) {
                        execSignOutTask(new ServerAccessException("failed call service.", ServerAccessException.Reason.Auth_SignIn, ServerAccessException.Cause.REMOTE_INVOCATION_ERROR));
                    }
                }else if (coppaState == CoppaUtil.CoppaState.Confirming) {
                    sendDialogMessage(PROFILE_READY);
                } else {
                    finishSetup();
                }
            }
        };
        task.execute();
    }

    /**
     * Loads the model data for the chosen racket before the upload. A failure can still continue
     * if files for that model are already on the device.
     */
    private void execGetModelDataTask2(final String modelKey) {
        AppLogger.logDebug(TAG, "called execGetModelDataTask().");
        final LoadTask<String, Summary2> task = new LoadTask<String, Summary2>(
                getApplicationContext()) {
            @Override
            protected Summary2 loadInBackground(ServerAccessManager serverAccessManager,
                    String param) throws ServerAccessException {
                return serverAccessManager.getRacketModelData3(param);
            }

            @Override
            protected void onLoadSucceeded(Summary2 result) {
                uploadSensorData();
            }

            @Override
            protected void onLoadFailed(ServerAccessException error) {
                if (error.isSessionExpired()) {
                    execSignOutTask(error);
                    currentStep = START_SCREEN;
                    postScreen(START_SCREEN);
                } else {
                    // Falls back to local files kept under the model id. An empty or missing
                    // directory shows the error instead.
                    String dirName = AppPaths.getSfrfDir(getApplicationContext());
                    File f = new File(dirName, racketProfile.getModelId());
                    File[] files = f.listFiles();
                    if (files != null && files.length > 0) {
                        uploadSensorData();
                    } else {
                        pendingError = error;
                        sendDialogMessage(ERROR);
                    }
                }
            }
        };
        task.execute(modelKey);
    }

    private void execGetSenProfileTask2(){
        AppLogger.logDebug(TAG, "called execGetSenProfileTask().");
        final LoadTask<Void, Void> task = new LoadTask<Void, Void>(
                getApplicationContext()) {
            @Override
            protected Void loadInBackground(ServerAccessManager serverAccessManager,
                    Void param) throws ServerAccessException {
                // Runs in the background and assigns the field directly. If the fetch fails,
                // senProfile keeps its earlier value.
                senProfile = serverAccessManager.getSenProfile2();
                return null;
            }

            @Override
            protected void onLoadFailed(ServerAccessException error) {
                AppLogger.logDebug(TAG, "faild get senProfile");
            }

            @Override
            protected void onLoadComplete() {
                // Moves the step forward from sign-in (1) to screen 2, which also dismisses the
                // download dialog, and then clears both progress dialogs.
                SetupActivity.this.postScreen(++currentStep);
                dismissProfileDownloadDialog();
                dismissUpdateProgressDialog();
            }
        };
        task.execute();
    }

    private boolean isProfileComplete(PlayerProfile profile) {
        // A profile is complete when it has a non-empty last name, a non-zero birth year and day,
        // height and weight, a hand preference other than NONE, and an area code. A null profile
        // is incomplete.
        return (profile != null)
                && (profile.getLastName() != null && !profile.getLastName().equals(""))
                && profile.getBirthYear() != 0 && profile.getBirthDay() != 0
                && profile.getHeight() != 0 && profile.getWeight() != 0
                && profile.getDominantHand() != PlayerProfile.HandPreference.NONE
                && profile.getAreaCode() != null;
    }

    /**
     * First COPPA prompt. OK asks again through the second dialog. Cancel or dismiss ends setup
     * with the current state.
     */
    private void showCoppaConfirmDialog() {
        AlertDialogFragment alertDialog = new AlertDialogFragment();
        alertDialog.setMessage(getResources().getString(R.string.common_coppa_dialog_confirm));
        alertDialog.setNegativeText(getResources().getString(R.string.common_cancel));
        alertDialog.setPositiveText(getResources().getString(R.string.common_ok));
        alertDialog.setCallback(new AlertDialogFragment.AlertDialogListener() {
            @Override
            public void onPositiveClick() {
                sendDialogMessage(COPPA_NOT_AGREED);
            }

            @Override
            public void onNegativeClick() {
                onCoppaConfirmNegative();
            }

            @Override
            public void onCancelled() {
                onCoppaConfirmNegative();
            }
        });
        alertDialog.showDialog(getSupportFragmentManager());
    }

    private void showCoppaConfirmAgainDialog() {
        AlertDialogFragment alertDialog = new AlertDialogFragment();
        alertDialog.setMessage(getResources().getString(R.string.common_coppa_dialog_confirm_again));
        alertDialog.setNegativeText(getResources().getString(R.string.common_cancel));
        alertDialog.setPositiveText(getResources().getString(R.string.common_ok));
        alertDialog.setCallback(new AlertDialogFragment.AlertDialogListener() {
            @Override
            public void onPositiveClick() {
                // Confirming the second time shows the download dialog again and stores the
                // confirmation before waiting for the sync result on step 1.
                sendDialogMessage(HANDLE_DIALOG_SHOW_PROGRESS_DIALOG);
                AppPreferences.putBooleanPref(getApplicationContext(), AppPreferences.PreferenceKey.CoppaConfirmed, true);
                try {
                    service.isRunning();
                } catch (RemoteException e) {
                    execSignOutTask(new ServerAccessException("failed call service.", ServerAccessException.Reason.Auth_SignIn, ServerAccessException.Cause.REMOTE_INVOCATION_ERROR));
                }

            }

            @Override
            public void onNegativeClick() {
                onCoppaConfirmNegative();
            }

            @Override
            public void onCancelled() {
                onCoppaConfirmNegative();

            }
        });
        alertDialog.showDialog(getSupportFragmentManager());
    }

    private void onCoppaConfirmNegative() {
        AppLogger.logDebug(TAG, "[onCoppaConfirmNegativeAction] called.");
        // Declining is not a cancel: setup is still marked complete and the app goes to the home
        // screen.
        finishSetup();
    }

   @Override
    protected void onForwardAction() {
        // Step 3 clears the server profile and then falls through to default, which moves straight
        // to the next screen. Steps 4 and 7 do not advance here; they start work whose callbacks
        // advance later.
        switch (currentStep) {
        case 3:
            senProfile = null;// UserInfoエディタから他のFragmentに移動する場合はnull
        default: {
            updateScreen(++currentStep);
        }
            break;
        case 4: {
            updateProgressDialog = new ProgressDialogFragment();
            updateProgressDialog.setMessage(getResources().getString(
                    R.string.profile_update_dialog_msg_progress));
            updateProgressDialog.hideTitle();
            updateProgressDialog.setCancelableLegacy(false);
            updateProgressDialog.showDialog(getSupportFragmentManager());
            // The step is not incremented here. It reaches 5 only through the sync callback or the
            // finishing path in uploadSensorData.
            execGetModelDataTask2(racketProfile.getModelId());
        }
            break;
        case 7: {
            // Opens the system Bluetooth settings with request code 2. onActivityResult resumes
            // pairing from there.
            Intent settingsIntent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
            settingsIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(settingsIntent, 2);
            break;
        }
        }
    }

    @Override
    protected void onBackAction() {
        // Goes back one screen on this thread. Going back from step 1 reaches 0, which cancels
        // setup.
        updateScreen(--currentStep);
    }

    @Override
    protected void onDoneAction() {
         // Done ends setup from whatever screen is current. This finishes through finishSetup, not
         // cancelSetup.
         finishSetup();

    }
}

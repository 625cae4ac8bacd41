/*
 * Builds the settings screen from a preference resource and keeps three sensor-related entries
 * (firmware version, racket assignment, firmware update) in step with the sensor service. Click
 * listeners on the add-sensor, account and app-settings entries report an event through
 * ServerAccessManager before opening their screens; the developer entry opens its screen without
 * reporting. onResume creates the handler and then registers with the application for the service;
 * onServiceReady stores the binder, adds the sensor listener and posts an update; onPause undoes
 * these steps. Every refresh runs in the handler, which reads the service state and rewrites
 * enabled flags and summaries.
 */
package com.draratro.smarttennissensor.app.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.AccountSettingsActivity;
import com.draratro.smarttennissensor.app.AppSettingsActivity;
import com.draratro.smarttennissensor.app.AriakeApplication;
import com.draratro.smarttennissensor.app.RacketAssignmentActivity;
import com.draratro.smarttennissensor.app.SensorSetupAgainActivity;
import com.draratro.smarttennissensor.app.settings.developertools.DeveloperToolActivity;
import com.draratro.smarttennissensor.dataaccess.DataAccessManager;
import com.draratro.smarttennissensor.data.MatchInfo;
import com.draratro.smarttennissensor.data.RacketModel;
import com.draratro.smarttennissensor.server.ServerAccessManager;
import com.draratro.smarttennissensor.service.IAriakeService;
import com.draratro.smarttennissensor.service.SensorInfo;
import com.draratro.smarttennissensor.service.SensorStateListener;
import com.draratro.smarttennissensor.util.AppLogger;

/**
 * 設定画面のフラグメント.<br>
 * センサーの状態を管理するListener状態を持つ.
 */
public final class SettingsFragment extends PreferenceFragment
    implements AriakeApplication.ServiceListener {

    /** サービス(API呼び出し用) */
    protected IAriakeService sensorService = null;

    /** ハンドラー */
    private Handler handler;

    /** ラケットアサインPreference */
    private PreferenceScreen assignRacketPref = null;

    /** ファーム更新Preference */
    private PreferenceScreen fwUpdatePref = null;

    /** ファームバージョンPreference */
    private PreferenceScreen versionPref = null;

    /** 接続中のラケットモデル */
    private MatchInfo racket = null;

    /**
     * フラグメント初期化.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The findPreference lookups below need this resource loaded first, and each cast expects
        // its key to name a PreferenceScreen.
        addPreferencesFromResource(R.xml.settings);

        versionPref = (PreferenceScreen) findPreference(getResources().getString(
            R.string.preferences_key_sensor_ver));
        // This entry is drawn disabled only while it is disabled; the refresh below changes only
        // its summary, never its enabled state.
        versionPref.setShouldDisableView(true);
        assignRacketPref = (PreferenceScreen) findPreference(getResources().getString(
            R.string.preferences_key_sensor_assign_racket));
        assignRacketPref.setShouldDisableView(true);
        assignRacketPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), RacketAssignmentActivity.class);
                // racket is set by the last refresh while the sensor is active and cleared when it
                // is not, so the model-id extra is sent only for a connected sensor; its value is
                // the match info's getNotes() as it stands.
                if (racket != null) {
                    intent.putExtra("RacketAssignmentActivity.RacketModelId", racket.getNotes());
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().startActivity(intent);
                // Returns false, unlike the other click listeners, so the click is not reported as
                // handled.
                return false;
            }
        });
        fwUpdatePref = (PreferenceScreen) findPreference(getResources().getString(
            R.string.preferences_key_sensor_fw_update));
        fwUpdatePref.setShouldDisableView(true);

        // センサー追加
        PreferenceScreen senser = (PreferenceScreen) findPreference(getResources()
            .getString(R.string.setting_key_sensor_add));
        senser.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                // サーバー接続情報
                ServerAccessManager serverAccessManager = ServerAccessManager.getInstance(getActivity()
                    .getApplicationContext());
                String sensorEvenet = "Settings_AddSensor";
                // Each of the three reporting entries sends its own event name with a single space
                // as the second value.
                serverAccessManager.uploadCurrentPrevious(sensorEvenet, " ");

                Intent intent = new Intent();
                intent.setClass(getActivity().getApplicationContext(),
                    SensorSetupAgainActivity.class);
                startActivity(intent);
                return true;
            }
        });
        // アカウント情報
        PreferenceScreen account = (PreferenceScreen) findPreference(getResources().getString(
            R.string.setting_key_account_setting));
        account.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                // サーバー接続情報
                ServerAccessManager serverAccessManager = ServerAccessManager.getInstance(getActivity()
                    .getApplicationContext());
                String accountEvent = "Settings_Account";
                serverAccessManager.uploadCurrentPrevious(accountEvent, " ");

                Intent intent = new Intent();
                intent.setClass(getActivity().getApplicationContext(),
                    AccountSettingsActivity.class);
                startActivity(intent);
                return true;
            }
        });
        // アプリ設定
        PreferenceScreen app = (PreferenceScreen) findPreference(getResources().getString(
            R.string.setting_key_app_setting));
        app.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                // サーバー接続情報
                ServerAccessManager serverAccessManager = ServerAccessManager.getInstance(getActivity()
                    .getApplicationContext());
                String appSettingEvent = "Settings_AppSetting";
                serverAccessManager.uploadCurrentPrevious(appSettingEvent, " ");

                Intent intent = new Intent();
                intent.setClass(getActivity().getApplicationContext(),
                    AppSettingsActivity.class);
                startActivity(intent);
                return true;
            }
        });
        // 開発者用設定項目
        PreferenceScreen developerTool = (PreferenceScreen) findPreference(getResources().getString(
            R.string.setting_key_developer_tool));
        // This entry opens its screen without reporting an event.
        developerTool.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // 開発者ツール画面を表示
                Intent intent = new Intent();
                intent.setClass(getActivity().getApplicationContext(),
                    DeveloperToolActivity.class);
                startActivity(intent);
                return true;
            }
        });
    }

    /**
     * フラグメント一時停止.<br>
     */
    @Override
    public void onPause() {
        if (sensorService != null) {
            try {
                // The listener is removed before the binder reference is dropped; if removal
                // throws RemoteException it is only logged and the service is cleared anyway.
                sensorService.removeStatusListener(sensorListener);
            } catch (RemoteException e) {
                AppLogger.logError("SettingsPreferenceFragment",
                    "onDestroy():Exception occurs in removeSensorStateListener.");
            }
            sensorService = null;
        }
        ((AriakeApplication) getActivity().getApplicationContext()).removeServiceListener(this);
        // Drops any queued update so none runs on the paused screen; a new handler is built on the
        // next onResume.
        handler.removeCallbacksAndMessages(null);
        handler = null;
        super.onPause();
    }

    /**
     * フラグメント再開.<br>
     */
    @Override
    public void onResume() {
        super.onResume();
        // The handler must exist before registering, because onServiceReady posts an update to it
        // straight away.
        handler = createMessageHandler();
        ((AriakeApplication) getActivity().getApplicationContext()).addServiceListener(this);
    }

    /**
     * Handler生成.<br>
     * 
     * @return Handler
     */
    private Handler createMessageHandler() {
        // Built without a Looper argument, the handler uses the looper of the thread calling
        // onResume, so updates posted from service callbacks run on that thread.
        return new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                // MESSAGE_UI_UPDATE is the only message handled; other codes are ignored.
                switch (msg.what) {
                    case MESSAGE_UI_UPDATE:
                        try {
                            if (sensorService.isActive()) {
                                // While the service reports active, racket assignment is enabled
                                // and its summary, the firmware version and the racket field are
                                // refreshed.
                                assignRacketPref.setEnabled(true);

                                // 機能制限
                                if (sensorService.getState() == 5) {
                                    // State 5 keeps firmware update disabled with an error
                                    // summary; any other active state enables it and clears its
                                    // summary.
                                    fwUpdatePref.setEnabled(false);
                                    fwUpdatePref.setSummary(R.string.settings_sensor_fwupdate_err_msg);
                                } else {
                                    fwUpdatePref.setEnabled(true);
                                    fwUpdatePref.setSummary(null);
                                }
                                // Stored for the assignment click, which passes it on to the next
                                // screen.
                                racket = sensorService.getSensorInfo().getMatchInfo();
                                RacketModel racketModel = DataAccessManager.getInstance(
                                    getActivity().getApplicationContext()).getSensorDetail(racket);
                                String modelNum = "";
                                if (racketModel != null) {
                                    // The summary is manufacturer text, a space, then model name,
                                    // so manufacturer "A" and model "B" give "A B"; when the
                                    // lookup returns null the not-selected message is shown
                                    // instead.
                                    modelNum = racketModel.getManufacturer().getText()
                                        + " "
                                        + racketModel.getModelName();
                                } else {
                                    modelNum = getString(R.string.sensor_dialog_msg_not_select_racket);
                                }
                                assignRacketPref.setSummary(modelNum);
                                versionPref.setSummary(sensorService.getSensorInfo()
                                    .getFirmwareVersion());
                            } else {
                                // Disconnected: both entries are disabled with the disconnect
                                // message, the version summary is cleared and racket reset, so the
                                // assignment click sends no model id.
                                assignRacketPref.setEnabled(false);
                                assignRacketPref
                                    .setSummary(R.string.settings_sensor_disconnect_msg);
                                // 機能制限
                                fwUpdatePref.setEnabled(false);
                                fwUpdatePref
                                    .setSummary(R.string.settings_sensor_disconnect_msg);

                                versionPref.setSummary(null);
                                racket = null;
                            }
                        } catch (RemoteException e) {
                            // A RemoteException leaves the entries as the previous refresh set
                            // them.
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
                // Returning false lets Handler also run its own handleMessage, which does nothing
                // here.
                return false;
            }
        });
    }

    /** UI更新メッセージ */
    private static final int MESSAGE_UI_UPDATE = 1;

    /**
     * Receives the service binder from the application and keeps it until onPause.
     */
    @Override
    public void onServiceReady(IAriakeService binder) {
        // ServiceConnectionCompleted
        sensorService = binder;
        try {
            sensorService.addStatusListener(sensorListener);
            // An update is posted right after registering, so the screen shows the current sensor
            // state without waiting for a change.
            handler.obtainMessage(MESSAGE_UI_UPDATE).sendToTarget();
        } catch (RemoteException e) {
            AppLogger.logError("SettingsPreferenceFragment",
                "onServiceConnected():Exception occurs in addSensorStateListener.");
        }
    }

    /** センサー切断検知用リスナー */
    private SensorStateListener sensorListener = new SensorStateListener.Stub() {

        // Only a state change triggers a refresh; the info and status callbacks are ignored.
        @Override
        public void onStateChanged(int state) {
            // Runs the refresh on the handler's thread rather than on the thread that delivers the
            // callback.
            handler.obtainMessage(MESSAGE_UI_UPDATE).sendToTarget();
        }

        @Override
        public void onSensorInfoUpdated(SensorInfo info) {
        }

        @Override
        public void onStatusChanged(int state) {
        }
    };
}

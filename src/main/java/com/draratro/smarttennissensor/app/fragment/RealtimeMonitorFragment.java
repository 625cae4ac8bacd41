/*
 * Abstract base fragment that connects to the sensor service, registers two binder listeners (one
 * for state and one for monitor data), and turns each callback into a Message for a Handler so
 * that subclass hooks and listener notifications run on the main thread. The handler exists only
 * between onResume and onPause, and callbacks that arrive while it is null are dropped. The
 * service arrives through the application's service listener; onServiceReady registers both
 * listeners and posts initial state and info messages. A state change to 2 starts the monitor
 * automatically unless markDismissed was called. Helpers count today's tags within a cap of 99,
 * create tags keyed by locally shifted time, and show a guarded tag-limit dialog.
 */
package com.draratro.smarttennissensor.app.fragment;

import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.view.WindowManager;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.AriakeApplication;
import com.draratro.smarttennissensor.app.setup.AlertDialogFragment;
import com.draratro.smarttennissensor.dataaccess.DataAccessManager;
import com.draratro.smarttennissensor.data.ImpactRawData;
import com.draratro.smarttennissensor.data.ShotData;
import com.draratro.smarttennissensor.data.Tag;
import com.draratro.smarttennissensor.service.IAriakeService;
import com.draratro.smarttennissensor.service.SensorInfo;
import com.draratro.smarttennissensor.service.SensorMonitorListener;
import com.draratro.smarttennissensor.service.SensorStateListener;
import com.draratro.smarttennissensor.util.AppLogger;

import java.util.Calendar;
import java.util.EventListener;
import java.util.TimeZone;

/**
 * リアルタイムモニター機能を有する画面で継承する基底クラス.<br />
 * サービスから通知されたセンサー状態やリアルタイムデータを、ハンドラ経由でメインスレッドからサブクラスに通知します.
 */
public abstract class RealtimeMonitorFragment extends Fragment
        implements AriakeApplication.StorageListener, AriakeApplication.ServiceListener,
        AlertDialogFragment.AlertDialogListener {
    /** 親ステートを通知するリスナ. */
    public static interface RealtimeMonitorListener extends EventListener {
        /** 準備ができたことを通知します。 */
        void onReady();
        /** アイドル状態にあることを通知します. */
        void onStorageFull();
        /** エラー状態にあることを通知します. */
        void onBatteryLow();
        /** センサーが止まったことを通知します. */
        void onFirmwareUpdating();
        /** Ariakeアプリ内のDBが利用不可であることを通知します. */
        void onDeviceStorageFull();
        /** アカウントが登録されていないことを通知します. */
        void onRacketNotSelected();
    }
    /**  各種メッセージのハンドル */
    private Handler handler;
    /** 親画面に通知するためのリスナ */
    private RealtimeMonitorListener listener;
    /** サービスの定義 */
    protected IAriakeService service = null;
    /** 自動OFF防止フラグ */
    private boolean keepScreenOn = false;
    /** SensorStateの詳細情報 */
    private SensorInfo sensorInfo;
    /** リアルタイム処理実行中フラグ */
    private boolean realtimeRunning = false;
    /** AriakeService状態を通知するリスナ */
    private SensorStateListener sensorListener = new SensorStateListener.Stub() {
        // 通知はhandlerを使ってメインスレッドへ送る
        @Override
        public void onStateChanged(final int state) {
            // The state argument is not passed on; the handler reads the current state from the
            // service again on the main thread.
            if (handler != null) {
                handler.obtainMessage(HANDLE_ON_STATE_CHANGED).sendToTarget();
            }
        }

        @Override
        public void onSensorInfoUpdated(final SensorInfo info) {
            // Stored before posting, and the handler reads the field, so it acts on the latest
            // info even if several updates arrive first.
            sensorInfo = info;
            if (handler != null) {
                handler.obtainMessage(HANDLE_ON_DEVICE_INFO_CHANGED).sendToTarget();
            }
        }

        // ステータス8196の場合はIDLEを通知する
        @Override
        public void onStatusChanged(final int status) {
            // Like the other callbacks this one drops the event when the handler is null.
            if (status == 8196 && handler != null) {
                // Only status 8196 is forwarded; every other status is ignored.
                handler.obtainMessage(HANDLE_ON_STATE_IDLE).sendToTarget();
            }
        }
    };
    /** AriakeSensorのリアルタイム処理を通知するリスナ */
    private SensorMonitorListener realtimeListener = new SensorMonitorListener.Stub() {
        @Override
        public void onMonitorStarted() {
            if (handler != null) {
                // The string objects attached to these messages are never read by the handler;
                // only the what code matters.
                handler.obtainMessage(HANDLE_ON_REALTIME_PULL, "Realtime onStarted").sendToTarget();
            }
        }

        @Override
        public void onMonitorReset() {
            if (handler != null) {
                handler.obtainMessage(HANDLE_ON_REALTIME_RESUME, "Realtime onEnded").sendToTarget();
            }
        }

        @Override
        public void onImpactData(final ImpactRawData data) {
            if (handler != null) {
                handler.obtainMessage(HANDLE_ON_IMPACT_DATA, data).sendToTarget();
            }
        }

        @Override
        public void onShotData(final ShotData data) {
            if (handler != null) {
                handler.obtainMessage(HANDLE_ON_SHOT_DATA, data).sendToTarget();
            }
        }

        @Override
        public void onMonitorStopped() {
            if (handler != null) {
                handler.obtainMessage(HANDLE_ON_REALTIME_PUSH, "Realtime onImpactDetected").sendToTarget();
            }
        }

        @Override
        public void onMonitorStatusChanged(final int err) {
            if (handler != null) {
                // The error code travels in arg1 and reaches onSensorError.
                handler.obtainMessage(HANDLE_ON_SENSOR_ERROR, err, 0).sendToTarget();
                AppLogger.logError("RealtimeMonitor", "Realtime onError() : err = " + err);
            }
        }

    };
    /**
     * One code per callback; createHandler's switch maps each code to its hook or notification.
     */
    private static final int HANDLE_ON_STATE_CHANGED = 0;
    private static final int HANDLE_ON_DEVICE_INFO_CHANGED = 1;
    private static final int HANDLE_ON_REALTIME_PULL = 2;
    private static final int HANDLE_ON_REALTIME_RESUME = 3;
    private static final int HANDLE_ON_REALTIME_PUSH = 4;
    private static final int HANDLE_ON_IMPACT_DATA = 5;
    private static final int HANDLE_ON_SHOT_DATA = 6;
    private static final int HANDLE_ON_SENSOR_ERROR = 7;
    private static final int HANDLE_ON_STATE_IDLE = 8;
    /**
     * Set by markDismissed and checked only by startSensorMonitor2.
     */
    protected boolean dismissed = false;
    /**
     * Prevents a second tag-limit dialog from stacking while one is open; every button and cancel
     * reset it.
     */
    private boolean tagOverShown = false;


    /**
     * ハンドラを作成する.<br />
     * 他のスレッドからの通知は基本的にこのクラスのハンドラのUIスレッドにて通知します.
     * @return 作成したハンドラ
     */
    private Handler createHandler() {
        // A Handler built without a looper uses the creating thread's looper; it is created in
        // onResume, so messages run on the main thread.
        return new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(final Message msg) {
                switch (msg.what) {
                    case HANDLE_ON_STATE_CHANGED:
                        // Reads the state from the service, which gives 0 when no service is
                        // bound; the subclass hook runs before any automatic action.
                        final int state = getSensorState();
                        onStateChanged(state);

                        // State 2 triggers the automatic monitor start and state 5 notifies
                        // onFirmwareUpdating; other states only reach the hook.
                        if (state == 2) {
                            startSensorMonitor2();
                        } else if (state == 5 && listener != null) {
                            listener.onFirmwareUpdating();
                        }
                        break;
                    case HANDLE_ON_DEVICE_INFO_CHANGED:
                        // Uses whatever sensorInfo was stored last, by the binder callback or by
                        // onServiceReady.
                        checkSensorState(sensorInfo);
                        break;

                    case HANDLE_ON_REALTIME_PULL:
                        // The subclass hook runs before the parent listener hears onReady.
                        onStarted();
                        if (listener != null) {
                            listener.onReady();
                        }
                        break;

                    case HANDLE_ON_REALTIME_RESUME:
                        onEnded();
                        break;

                    case HANDLE_ON_REALTIME_PUSH:
                        onImpactDetected();
                        break;

                    case HANDLE_ON_IMPACT_DATA:
                        // The instanceof check drops messages whose object is null or of another
                        // type.
                        if (msg.obj instanceof ImpactRawData) {
                            onImpactData((ImpactRawData) msg.obj);
                        }
                        break;

                    case HANDLE_ON_SHOT_DATA:
                        if (msg.obj instanceof ShotData) {
                            onShotData((ShotData) msg.obj);
                        }
                        break;

                    case HANDLE_ON_SENSOR_ERROR:
                        onSensorError(msg.arg1);
                        break;

                    case HANDLE_ON_STATE_IDLE:
                        notifyIdle();
                        break;
                    default:
                        break;
                }
                // Returning false lets the Handler fall through to its own handleMessage, which a
                // plain Handler leaves empty.
                return false;
            }
        });
    }

    /**
     * センサーモニタの自動開始を行わないようにします.
     */
    public void markDismissed() {
        dismissed = true;
    }

    /**
     * リスナを設定します.
     * @param eventlistener リスナー
     */
    public void setListener(final RealtimeMonitorListener eventlistener) {
        listener = eventlistener;
    }

    /**
     * インパクトデータを通知します.<br />
     * サブクラスでオーバーライド時、親クラスのメソッドは呼び出す必要ありません.
     * @param data 通知するインパクトデータ
     */
    protected void onImpactData(final ImpactRawData data) {
        // do nothing
    }

    /**
     * ショットデータを通知します.<br />
     * サブクラスでオーバーライド時、親クラスのメソッドは呼び出す必要ありません.
     * @param data 通知するショットデータ
     */
    protected void onShotData(final ShotData data) {
        // do nothing
    }

    /**
     * サービス接続時の処理.<br />
     * リスナを登録し、センサー情報を取得します.
     */
    @Override
    public void onServiceReady(final IAriakeService ariakeService) {
        AppLogger.logDebug("RealtimeMonitor", "onServiceConnected");
        service = ariakeService;
        // The service is stored even when the handler is null, but listeners are registered only
        // while resumed, since the posted messages need a handler.
        if (service != null && handler != null) {
            try {
                // SensorStateListenerの設定
                service.addStatusListener(sensorListener);
                // AriakeSensorの実行状態を通知するリスナを登録
                service.addDataListener(realtimeListener);
                // センサー詳細情報の取得(handlerで制御)
                sensorInfo = service.getSensorInfo();
                // Posting both messages makes subclasses see the initial state and info checks
                // exactly as if the callbacks had fired.
                handler.obtainMessage(HANDLE_ON_STATE_CHANGED).sendToTarget();
                handler.obtainMessage(HANDLE_ON_DEVICE_INFO_CHANGED).sendToTarget();
            } catch ( final RemoteException e) {
                AppLogger.logError("RealtimeMonitor", "onServiceConnected():Exception occurs in addSensorMonitorListener.");
            }
        } else {
            AppLogger.logError("RealtimeMonitor", "onServiceConnected() : mAriakeService is null.");
        }
    }

    @Override
    public void onStorageStateChanged(final boolean connected) {
        // Only loss of storage is reported; a reconnect produces no notification.
        if (!connected) {
            notifyDisconnected();
        }
    }

    /**
     * センサー情報ごとに処理を判定します.<br />
     * センサーの状態が0の場合は何もしません.
     * @param info センサーの詳細情報
     * @return 利用可能な状態であればtrue
     */
    protected boolean checkSensorState(final SensorInfo info) {
        boolean ok = false;
        try {
            // With service state 0 this returns false without notifying anyone; a RemoteException
            // is printed and the checks continue.
            if (service != null && service.getState() == 0) {
                return ok;
            }
        } catch (final RemoteException e) {
            e.printStackTrace();
        }

        // The first matching case wins. Example: info that is idle and also has a nonzero error
        // code triggers only notifyIdle.
        if (info.isIdle()) {
            notifyIdle();
        } else if (info.getErrorCode() != 0) {
            notifyError();
        } else  if (getSensorState() == 5) {
            notifySensorEnded();
        } else if (!AriakeApplication.isStorageOk()) {
            // ストレージが利用できない場合
            notifyDisconnected();
        } else if (info.getAccount() == null) {
            // Reached only when info is not idle, has no error code, the state is not 5 and
            // storage is available.
            notifyNoAccount();
        } else {
            ok = true;
        }
        return ok;
    }

    /**
     * センサー状態のエラーを通知します.<br />
     * サブクラスでオーバーライド時、親クラスのメソッドは呼び出す必要ありません.<br />
     * @param err 通知するセンサー状態のエラー
     */
    protected void onSensorError(final int err) {
        // do nothing
    }

    /**
     * リアルタイムモニタの開始を通知します.<br />
     * サブクラスでオーバーライド時、親クラスのメソッドは呼び出す必要ありません.<br />
     */
    protected void onStarted() {
        // do nothing
    }

    /**
     * センサーの状態変化を通知します.<br />
     * サブクラスでオーバーライド時、親クラスのメソッドは呼び出す必要ありません.<br />
     * @param state 変化したセンサーの状態
     */
    protected void onStateChanged(final int state) {
        // do nothing
    }

    /**
     * 画面消灯フラグを設定します.
     * @param value trueの場合は画面消灯しません.
     */
    protected void setKeepScreenOn(final boolean value) {
        // Read only in onResume and onPause, so a change takes effect at the next resume or pause.
        keepScreenOn = value;
    }

    /**
     * リアルタイムモニタの終了を通知します.<br />
     * サブクラスでオーバーライド時、親クラスのメソッドは呼び出す必要ありません.<br />
     */
    protected void onEnded() {
        // do nothing
    }

    /**
     * インパクトの検出を通知します.<br />
     * サブクラスでオーバーライド時、親クラスのメソッドは呼び出す必要ありません.<br />
     */
    protected void onImpactDetected() {
        // do nothing
    }

    /**
     * センサーモニタを開始します.<br />
     * 既に開始している場合は、開始を通知します.
     */
    protected void startSensorMonitor2() {
        // Only state 2 calls the service, and state 4 posts the started message directly so
        // onStarted and onReady fire as if the monitor had just started; any other state does
        // nothing.
        if (!dismissed) {
            final int state = getSensorState();
            if (state == 2) {
                try {
                    service.pause(); // starts the live monitor
                } catch (final RemoteException e) {
                    AppLogger.logError("RealtimeMonitor", "An error occurred in startSensorMonitor().");
                }
            } else if (state == 4) {
                handler.obtainMessage(HANDLE_ON_REALTIME_PULL,
                        "Realtime onStarted").sendToTarget();
            }
        }
    }

    protected void stopSensorMonitor() {
        // Calls the service only when the state is 4; getSensorState gives 0 without a service, so
        // nothing is sent then.
        if (getSensorState() == 4) {
            try {
                service.resume(); // ends the live monitor
            } catch (final RemoteException e) {
                AppLogger.logError("RealtimeMonitor", "An error occurred in startSensorMonitor().");
            }
        }
    }

    /**
     * センサー状態の詳細情報を取得します.
     * @return センサーの詳細情報(SensorInfo)
     */
    protected SensorInfo getSensorInfo() {
        // Returns null when the remote call throws.
        SensorInfo sInfo = null;
        try {
            sInfo = service.getSensorInfo();
        } catch (final RemoteException e) {
        }
        return sInfo;
    }

    /**
     * センサー状態を取得します.
     * @return センサーの状態
     */
    protected int getSensorState() {
        // Defaults to 0 when no service is bound or the remote call throws.
        int state = 0;
        if (service != null) {
            try {
                state = service.getState();
            } catch (final RemoteException e) {
            }
        }
        return state;
    }

    /**
     * センサー状態を調べます.
     * @return 利用可能状態であればtrue
     */
    protected boolean isSensorReady() {
        // Returns false when the remote call throws.
        boolean result = false;
        try {
            result = service.isActive();
        } catch (final RemoteException e) {
        }
        return result;
    }

    /**
     * Idleであることを通知します.<br />
     * {@link RealtimeMonitorListener#onStorageFull()}の通知を含みます.
     */
    protected void notifyIdle() {
        // Each notify method forwards to exactly one listener method and does nothing while no
        // listener is set.
        if (listener != null) {
            listener.onStorageFull();
        }
    }
    /**
     * Errorであることを通知します.<br />
     * {@link RealtimeMonitorListener#onBatteryLow()}の通知を含みます.
     */
    protected void notifyError() {
        if (listener != null) {
            listener.onBatteryLow();
        }
    }

    /**
     * Sensor Endedであることを通知します.<br />
     * {@link RealtimeMonitorListener#onFirmwareUpdating()}の通知を含みます.
     */
    protected void notifySensorEnded() {
        if (listener != null) {
            listener.onFirmwareUpdating();
        }
    }

    /**
     * Disconnectedであることを通知します.<br />
     * {@link RealtimeMonitorListener#onDeviceStorageFull()}の通知を含みます.
     */
    protected void notifyDisconnected() {
        if (listener != null) {
            listener.onDeviceStorageFull();
        }
    }


    /**
     * アカウントが存在しないことを通知します.<br />
     * {@link RealtimeMonitorListener#onRacketNotSelected()}を含みます.
     */
    protected void notifyNoAccount() {
        if (listener != null) {
            listener.onRacketNotSelected();
        }
    }

    /**
     * タグの最大数に達しているかを確認します.
     * @return 本日のタグ数が99以上であればtrue
     */
    protected boolean isTagLimitReached() {
        // countTodayTags is capped at 99, so this is true exactly when the count is 99. Example:
        // 98 gives 99 < 99, which is false, while 99 gives 99 < 100, which is true.
        return 99 < countTodayTags() + 1;
    }

    /**
     * 現在時刻にデフォルトタイムゾーンのオフセットを加えた値を取得.
     * @return 現在時刻(ミリ秒)
     */
    protected long currentTimeUtc() {
        final long epoch = System.currentTimeMillis();
        // Adds the default zone's offset at that instant. Example: in a zone 9 hours ahead,
        // 32,400,000 ms are added, so the result reads local wall-clock time as if it were UTC
        // millis.
        return epoch + TimeZone.getDefault().getOffset(epoch);
    }

    /**
     * タグを作成し、保存します.
     * @return 新しく保存したタグ
     */
    protected Tag createTag() {
        final Tag newTag = new Tag();
        // The tag id is the locally shifted time, which places tags made today inside the UTC day
        // bounds built by countTodayTags.
        newTag.setTagId(currentTimeUtc());
        DataAccessManager.getInstance(getActivity()).saveTag(newTag, false);
        return newTag;
    }

    /**
     * 本日のタグ数を返す.<br />
     * 「本日」は、ユーザーのdefaultのタイムゾーンで計算する.<br />
     * 戻り値は0~99.
     * @return 本日のタグ数
     */
    protected int countTodayTags() {
        final TimeZone tz = TimeZone.getDefault();
        // Today's year, month and day are taken in the default zone.
        final Calendar local = Calendar.getInstance(tz);
        // 現在のタイムゾーンの年月日を保持
        final int year = local.get(Calendar.YEAR);
        final int month = local.get(Calendar.MONTH);
        final int date = local.get(Calendar.DAY_OF_MONTH);

        // The same calendar date is rebuilt at midnight in UTC, which matches tag ids stored as
        // shifted local time.
        final Calendar dbBaseUtc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        dbBaseUtc.clear();
        dbBaseUtc.set(year, month, date);
        final long todayStart = dbBaseUtc.getTimeInMillis();

        dbBaseUtc.add(Calendar.DAY_OF_MONTH, 1);
        // The range is inclusive, ending one millisecond before the next UTC midnight.
        final long todayEnd = dbBaseUtc.getTimeInMillis() - 1;
        int tagCount = DataAccessManager.getInstance(getActivity())
                            .getTags(todayStart, todayEnd).size();

        // Clamps the count into 0 to 99, so more than 99 stored tags are reported as 99.
        tagCount = (-1 < tagCount && tagCount <= 99) ? tagCount : 99;
        return tagCount;
    }

    /**
     * タグ数の上限に達した場合に、ダイアログを表示する.
     */
    protected void showTagOverDialog() {
        // Does nothing while a tag-limit dialog is already open.
        if (!tagOverShown) {
            tagOverShown = true;
            final AlertDialogFragment alert = new AlertDialogFragment();
            alert.setMessage(getResources().getString(R.string.live_monitor_msg_tag_over));
            alert.setPositiveText(getResources().getString(android.R.string.ok));
            alert.setCallback(new AlertDialogFragment.AlertDialogListener() {
                @Override
                public void onCancelled() {
                    tagOverShown = false;
                }
                @Override
                public void onPositiveClick() {
                    tagOverShown = false;
                }
                @Override
                public void onNegativeClick() {
                    tagOverShown = false;
                }
            });
            alert.showDialog(getFragmentManager());
        }
    }

    @Override
    public void onCancelled() {
    }

    @Override
    public void onPositiveClick() {
    }

    @Override
    public void onNegativeClick() {
    }

    /**
     * リアルタイム通信などを切断/解除します.
     */
    @Override
    public void onPause() {
        super.onPause();
        AppLogger.logDebug("RealtimeMonitor", "onPause");
        ((AriakeApplication) getActivity().getApplication()).removeStorageListener(this);
        // 計測中ならば念のため計測終了のコマンドを送る
        if (!realtimeRunning) {
            // stopSensorMonitor acts only when the state is 4.
            stopSensorMonitor();
            realtimeRunning = false;
        }
        if (keepScreenOn) {
            // Removes the keep-screen-on flag added in onResume when keepScreenOn is set.
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Both binder listeners and the service listener are unregistered, and service is cleared
        // so getSensorState returns 0 until onServiceReady runs again.
        if (this.service != null) {
            try {
                service.removeStatusListener(sensorListener);
                service.removeDataListener(realtimeListener);
            } catch (final RemoteException e) {
                AppLogger.logError("RealtimeMonitor",
                        "onDestroyView():Exception occurs in removeSensorStateListener.");
            }
            ((AriakeApplication) getActivity().getApplicationContext()).removeServiceListener(this);
            service = null;
        }
        // Pending messages are discarded and the handler is cleared, so callbacks arriving after
        // this are dropped by their null checks.
        handler.removeCallbacksAndMessages(null);
        handler = null;
    }

    /**
     * リアルタイム通信などを開始します.<br />
     * ハンドラを作成し、サービスとストレージのリスナを登録します.
     */
    @Override
    public void onResume() {
        super.onResume();
        AppLogger.logDebug("RealtimeMonitor", "onResume");
        // Created before registering as a service listener, because onServiceReady registers
        // nothing while the handler is null.
        handler = createHandler();
        if (keepScreenOn) {
            // Adds the flag only when keepScreenOn is set; onPause clears it under the same
            // condition.
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        ((AriakeApplication) getActivity().getApplicationContext()).addServiceListener(this);
        ((AriakeApplication) getActivity().getApplication()).addStorageListener(this);
    }

}

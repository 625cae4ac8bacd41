/*
 * Keeps one Bluetooth SPP link to the sensor and drives it through the Athlete engine: received
 * bytes go to Athlete.SetRecvData, and the bytes Athlete produces come back through sendData to
 * SppClient. A connection runs as a chain of callbacks: onConnected, Athlete.Connect,
 * connectResult, GetSensorInfo, sensorInfo, GetSensorVersion, sensorVersion, GetSensorStatus, and
 * sensorStatus, which moves state to 2. From state 2 the binder starts a shot sync, a live or
 * setup monitor, or a firmware update, and each reports through its own RemoteCallbackList. The
 * state, sensorInfo, the candidate queue and the sync and firmware buffers are shared, and are
 * changed under the service's own lock.
 */
package com.draratro.smarttennissensor.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.draratro.smarttennissensor.app.AppPreferences;
import com.draratro.smarttennissensor.app.AriakeApplication;
import com.draratro.smarttennissensor.athlete.Athlete;
import com.draratro.smarttennissensor.athlete.AthleteListener;
import com.draratro.smarttennissensor.data.ImpactRawData;
import com.draratro.smarttennissensor.data.ShotData;
import com.draratro.smarttennissensor.dataaccess.DataAccessManager;
import com.draratro.smarttennissensor.server.ServerAccessManager;
import com.draratro.smarttennissensor.server.exception.ServerAccessException;
import com.draratro.smarttennissensor.spp.SppClient;
import com.draratro.smarttennissensor.util.AppLogger;
import com.draratro.smarttennissensor.util.AppPaths;
import com.draratro.smarttennissensor.util.NotificationHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The sensor service: owns the SPP link and drives athlete.Athlete (bytes in through SetRecvData,
 * out through sendData), and reports to the listeners registered through IAriakeService.
 * getState(): 0 not connected, 1 connecting, 2 connected and idle, 3 syncing or updating firmware,
 * 4 live monitor, 5 firmware error, 6 setup monitor.
 */
public class AriakeService extends Service implements SppClient.ClientListener, AthleteListener {

    private static final String TAG = "AriakeService";

    /**
     * Set through setApplication; it is static, so it outlives any one service instance.
     */
    private static AriakeApplication application;
    /** The running instance, for AriakeReceiver. */
    static AriakeService running;

    /** Told when a sensor becomes usable and when it is lost. */
    public interface SensorAvailabilityListener {
        void onSensorsReady();
        void onSensorsLost();
    }

    /**
     * These lists let clients in other processes register. Every beginBroadcast here is matched by
     * finishBroadcast, and a failing listener only logs, without stopping the others.
     */
    private final RemoteCallbackList<SensorStateListener> stateListeners = new RemoteCallbackList<>();
    private final RemoteCallbackList<SensorSyncListener> syncListeners = new RemoteCallbackList<>();
    private final RemoteCallbackList<SensorMonitorListener> monitorListeners = new RemoteCallbackList<>();
    private final RemoteCallbackList<IFWUpdateListener> fwListeners = new RemoteCallbackList<>();

    private SppClient sppClient;
    private ServerSyncManager serverSyncManager;
    private AriakeNotificationManager notificationManager;

    /**
     * Changed only through setState, so every change reaches stateListeners.
     */
    private int state = 0;
    /**
     * Null while no sensor is held. It is created in onConnected, filled step by step along the
     * connection chain, and cleared in lost.
     */
    private SensorInfo sensorInfo = null;
    /**
     * Set by connectDevice, told exactly once (success or failure), then cleared.
     */
    private SensorConnectListener connectListener = null;
    /**
     * Queue of devices still to try. connectNext takes from the head, and clearing the queue stops
     * any fallback to further devices.
     */
    private final List<BluetoothDevice> candidates = new ArrayList<>();
    /**
     * Shots collected while a sync runs (state 3); they reach storage only in syncFinished.
     */
    private final List<ShotData> syncedShots = new ArrayList<>();
    /**
     * Non-null only while a firmware update runs; firmwareSent counts the bytes already handed to
     * Athlete.
     */
    private byte[] firmware = null;
    private int firmwareSent = 0;

    public static void setApplication(AriakeApplication app) {
        application = app;
    }

    @Override
    public void onCreate() {
        // running is assigned last, so AriakeReceiver can only reach an instance whose SppClient
        // and managers already exist.
        super.onCreate();
        sppClient = new SppClient();
        Athlete.setListener(this);
        Athlete.Initialize(Athlete.GetVersion(), new Athlete.RacketParam(), new Athlete.PlayerParam());
        serverSyncManager = new ServerSyncManager(this);
        notificationManager = new AriakeNotificationManager(this);
        running = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restarted sticky service gets a null intent, which lands here as no action: the
        // notification is shown but nothing else starts.
        final String action = intent != null ? intent.getAction() : null;
        // startForeground runs on every start command, as a start through startForegroundService
        // requires; only the server-information action uses the Information notification.
        startForeground(1, NotificationHelper.getInstance(this).buildRunningNotification(
                "com.draratro.smarttennissensor.service.AriakeService.EXEC_SERVER_INFORMATION".equals(action)
                        ? NotificationHelper.NotificationType.Information : NotificationHelper.NotificationType.Sensor));
        if ("com.draratro.smarttennissensor.service.AriakeService.EnableBluetooth".equals(action)) {
            // Searching only from state 0 keeps a Bluetooth-on event from disturbing a link that
            // is already up or being made.
            if (state == 0) {
                searchSensor();
            }
        } else if ("com.draratro.smarttennissensor.service.AriakeService.EXEC_SERVER_INFORMATION".equals(action)) {
            // The server update runs on its own thread, so the start command returns at once; a
            // failure is only logged.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ServerAccessManager.getInstance(getApplicationContext()).updateServerInfo();
                    } catch (ServerAccessException e) {
                        AppLogger.logError(TAG, "updateServerInfo failed: " + e.getMessage());
                    }
                }
            }).start();
        }
        // START_STICKY asks the system to recreate the service after it is killed, then with a
        // null intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // running is cleared first so AriakeReceiver stops calling in; the Athlete listener is
        // removed before Finalize so no callback reaches a destroyed service.
        running = null;
        notificationManager.release();
        serverSyncManager.stop();
        sppClient.stop();
        Athlete.setListener(null);
        Athlete.Finalize();
        super.onDestroy();
    }

    /** Bluetooth was turned off: drop the link. */
    void onBluetoothOff() {
        // Candidates are cleared before the client stops, so a resulting connect failure does not
        // go on to the next bonded device.
        candidates.clear();
        sppClient.stop();
        // lost runs only when a state other than 0 is held, so a repeated off event does not
        // repeat the lost notification.
        if (state != 0) {
            lost();
        }
    }

    // ---- connection

    /** Tries the bonded devices in turn; the one that accepts the sensor's SPP service is the sensor. */
    private synchronized void searchSensor() {
        candidates.clear();
        // With no adapter, or with Bluetooth off, the queue stays empty and connectNext settles in
        // state 0.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && adapter.isEnabled()) {
            candidates.addAll(adapter.getBondedDevices());
        }
        connectNext();
    }

    private synchronized void connectNext() {
        // An exhausted queue ends the search in state 0 without telling connectListener.
        if (candidates.isEmpty()) {
            setState(0);
            return;
        }
        // When connect returns false, the remaining candidates are dropped and the failure is
        // handled at once; otherwise onConnected or onConnectFailed arrives later. Example: with
        // bonded [A, B], A is tried and fails; onConnectFailed sees [B] and tries B; if B also
        // fails, the queue is empty, state goes to 0 and the listener is told.
        if (!sppClient.connect(candidates.remove(0), this)) {
            candidates.clear();
            onConnectFailed();
        }
    }

    @Override
    public void onConnecting() {
        // State 1 covers the time between the SPP attempt and the end of the handshake.
        setState(1);
    }

    @Override
    public synchronized void onConnected(BluetoothDevice device) {
        // The queue is cleared so a later failure can't fall back to another device;
        // Athlete.Connect(0) starts the handshake that connectResult answers.
        candidates.clear();
        sensorInfo = new SensorInfo();
        sensorInfo.device = device;
        // null when no account preference is stored.
        sensorInfo.account = AppPreferences.getStringPref(this, AppPreferences.PreferenceKey.AccountKey, null);
        Athlete.Connect(0);
    }

    @Override
    public synchronized void onConnectFailed() {
        // Failures move on to the next queued device; only the last one changes state and tells
        // the listener.
        if (!candidates.isEmpty()) {
            connectNext();
            return;
        }
        setState(0);
        notifyConnectFailed();
    }

    /** Tells the waiting connect listener, if any, that the connection failed, once. */
    private void notifyConnectFailed() {
        // Called with the service lock held; clearing connectListener makes the report one-shot.
        if (connectListener != null) {
            try {
                connectListener.onConnectFailed();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            connectListener = null;
        }
    }

    @Override
    public void onDisconnected() {
        lost();
    }

    private synchronized void lost() {
        // Everything learned about the sensor is dropped, including collected shots and any
        // firmware image, so a later fwUpdateResult is ignored.
        sensorInfo = null;
        syncedShots.clear();
        firmware = null;
        setState(0);
        notificationManager.onSensorsLost();
    }

    @Override
    public void onDataReceived(byte[] data) {
        // The whole buffer goes to Athlete, which answers through the AthleteListener methods of
        // this class.
        Athlete.SetRecvData(data, data.length);
    }

    @Override
    public void sendData(byte[] data) {
        // Bytes that Athlete wants sent to the sensor go straight out over SPP.
        sppClient.write(data);
    }

    @Override
    public synchronized void connectResult(int err) {
        // A nonzero result marks the sensor disabled and parks it in state 5. This relies on
        // onConnected having created sensorInfo.
        if (err != 0) {
            sensorInfo.disabled = true;
            setState(5);
            notifyConnectFailed();
            return;
        }
        // Success continues the chain with the sensor info request.
        Athlete.GetSensorInfo();
    }

    @Override
    public synchronized void sensorInfo(Athlete.SensorInfo info) {
        sensorInfo.udid = info.udid;
        sensorInfo.storageSize = info.storageSize;
        // The stored record for this udid is null for a sensor never registered; getSensorInfo
        // registers it later.
        sensorInfo.matchInfo = DataAccessManager.getInstance(this).getSensorById(info.udid);
        // the assigned racket's model (<sfrf>/<racket id>/<version>.sfrf) drives the analysis
        sensorInfo.racketModelVersion = "0.0.0";
        // Without a stored record, a racket id or a model file, the version stays "0.0.0" and
        // SetRacketParam is not called.
        if (sensorInfo.matchInfo != null && sensorInfo.matchInfo.getNotes() != null) {
            String dir = AppPaths.getSfrfUserDir(this, sensorInfo.matchInfo.getNotes());
            String[] models = new File(dir).list();
            if (models != null && models.length > 0) {
                Athlete.RacketParam racket = new Athlete.RacketParam();
                // The last name in the listing is taken, and the path is the directory string
                // followed directly by the file name. Its version is the name without ".sfrf", so
                // "1.2.0.sfrf" gives "1.2.0".
                racket.racketModelPath = dir + models[models.length - 1];
                Athlete.SetRacketParam(racket);
                sensorInfo.racketModelVersion = models[models.length - 1].substring(0, models[models.length - 1].length() - ".sfrf".length());
            }
        }
        // Next link of the chain: the reply arrives in sensorVersion.
        Athlete.GetSensorVersion();
    }

    @Override
    public synchronized void sensorVersion(Athlete.SensorVersion version) {
        sensorInfo.modelName = version.modelName;
        sensorInfo.firmwareVersion = version.fwVersion;
        sensorInfo.region = version.region;
        // Last link: the status reply completes the connection in sensorStatus.
        Athlete.GetSensorStatus();
    }

    @Override
    public synchronized void sensorStatus(Athlete.SensorStatus status) {
        // A status reply can come after lost has cleared the sensor; it is then ignored.
        if (sensorInfo == null) {
            return;
        }
        sensorInfo.battery = status.battery;
        sensorInfo.charge = status.charge;
        sensorInfo.storage = status.storage;
        // While the sensor is charging, the battery status set by notifications (1 or 2) is reset
        // to 0.
        if (status.charge != 0) {
            sensorInfo.batteryStatus = 0;
        }
        notifyInfo();
        // Only the first status after connecting completes the connection. Later ones, including
        // those during a sync or monitoring (states 3, 4 and 6), just refresh the info.
        if (state < 2) {
            setState(2);
            if (connectListener != null) {
                try {
                    connectListener.onConnected();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                connectListener = null;
            }
            notificationManager.onSensorsReady();
        }
    }

    @Override
    public synchronized void sensorNotification(int id) {
        if (sensorInfo != null) {
            // Notification 4099 sets batteryStatus 1, 4101 sets 2, and 8196 marks the sensor idle;
            // every id, known or not, still goes to the state listeners.
            if (id == 4099 || id == 4101) {
                sensorInfo.batteryStatus = id == 4099 ? 1 : 2;
            } else if (id == 8196) {
                sensorInfo.idle = true;
            }
        }
        int n = stateListeners.beginBroadcast();
        for (int i = 0; i < n; i++) {
            try {
                stateListeners.getBroadcastItem(i).onStatusChanged(id);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        stateListeners.finishBroadcast();
        // The status is read again after each notification, so the refreshed info reaches
        // listeners through sensorStatus and notifyInfo.
        if (sensorInfo != null) {
            Athlete.GetSensorStatus();
        }
    }

    @Override
    public void identify(int err) {
    }

    // ---- shot sync and live monitor

    @Override
    public synchronized void syncInfo(Athlete.SyncInfo info) {
        // Expects sensorInfo and state 3 set up by startCalibration; listeners hear the total
        // before any shot arrives.
        sensorInfo.dataCount = info.totalCount;
        int n = syncListeners.beginBroadcast();
        for (int i = 0; i < n; i++) {
            try {
                syncListeners.getBroadcastItem(i).onSyncStarted(info.totalCount);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        syncListeners.finishBroadcast();
        // With nothing stored, the sync ends at once with a count of 0; otherwise shots come back
        // one by one through impactDetected.
        if (info.totalCount == 0) {
            syncFinished();
        } else {
            // sport type 0: tennis; device id 0: this phone
            Athlete.SyncStart(0, 0);
        }
    }

    @Override
    public synchronized void syncStartResult(int err) {
        // A failed start is reported as a sync error with cmdId 0; on success, shots arrive
        // without further calls.
        if (err != 0) {
            syncError(0, err);
        }
    }

    @Override
    public synchronized void syncProgress(int total, int success) {
        int n = syncListeners.beginBroadcast();
        for (int i = 0; i < n; i++) {
            try {
                syncListeners.getBroadcastItem(i).onSyncProgress(total, success);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        syncListeners.finishBroadcast();
    }

    @Override
    public synchronized void syncFinished() {
        // Only a running sync is finished; a late or repeated call does nothing.
        if (state != 3) {
            return;
        }
        final int count = syncedShots.size();
        // A copy is saved because the list is cleared below. The sensor is then asked to delete
        // the day range from the first to the last collected shot.
        if (count > 0) {
            DataAccessManager.getInstance(this).saveShotDataList(new ArrayList<>(syncedShots), true);
            Athlete.DeleteData(toDay(syncedShots.get(0).getTimestamp()),
                    toDay(syncedShots.get(count - 1).getTimestamp()));
        }
        syncedShots.clear();
        // dataCount and state are reset before listeners hear the final count.
        sensorInfo.dataCount = 0;
        setState(2);
        int n = syncListeners.beginBroadcast();
        for (int i = 0; i < n; i++) {
            try {
                syncListeners.getBroadcastItem(i).onSyncCompleted(count);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        syncListeners.finishBroadcast();
    }

    /** yyyyMMdd of a time in ms. */
    private static int toDay(long timeMS) {
        // Uses the default time zone, and Calendar.MONTH counts from 0, hence the +1. Example:
        // year Y, month index 2 and day 5 give Y*10000 + 305.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeMS);
        return cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DATE);
    }

    @Override
    public synchronized void syncError(int cmdId, int err) {
        // Shots collected so far are discarded unsaved, so no delete is sent to the sensor; the
        // error code is kept in sensorInfo.
        syncedShots.clear();
        if (sensorInfo != null) {
            sensorInfo.errorCode = err;
        }
        setState(2);
        int n = syncListeners.beginBroadcast();
        for (int i = 0; i < n; i++) {
            try {
                syncListeners.getBroadcastItem(i).onSyncFailed(err);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        syncListeners.finishBroadcast();
    }

    @Override
    public void deleteDataResult(int err) {
        // The delete outcome is only logged.
        AppLogger.logDebug(TAG, "deleteDataResult err=" + err);
    }

    @Override
    public synchronized void sensorStartResult(int err) {
        // err 0 is reported as onMonitorStarted, anything else through onMonitorStatusChanged with
        // the code; idle is cleared either way.
        if (sensorInfo != null) {
            sensorInfo.errorCode = err;
            sensorInfo.idle = false;
        }
        int n = monitorListeners.beginBroadcast();
        for (int i = 0; i < n; i++) {
            try {
                if (err == 0) {
                    monitorListeners.getBroadcastItem(i).onMonitorStarted();
                } else {
                    monitorListeners.getBroadcastItem(i).onMonitorStatusChanged(err);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        monitorListeners.finishBroadcast();
    }

    @Override
    public synchronized void impactDetected(Athlete.RawData left, Athlete.RawData right) {
        // point and type index impactProb and swingProb, so Analyze must return them within those
        // arrays' bounds.
        Athlete.AnalyzeResult result = Athlete.Analyze(left, right);
        ShotData shot = new ShotData();
        shot.setTimestamp(result.timeMS);
        shot.setImpactId(result.timeMS);
        shot.setSwingId(result.type);
        shot.setImpactPoint(result.point);
        shot.setImpactProbability(result.impactProb[result.point]);
        shot.setSwingProbability(result.swingProb[result.type]);
        shot.setSwingSpeed(result.swingSpeed);
        shot.setHitballSpeed(result.hitballSpeed);
        shot.setSpin(result.spin);
        shot.setImpactEnergy(result.energy);
        // stored as racket_id, racket_model_data_ver, sensor_udid, sensor_model, sensor_region, sensor_firmware_ver
        shot.setRacketModel(sensorInfo.matchInfo != null ? sensorInfo.matchInfo.getNotes() : null);
        shot.setRacketSerial(sensorInfo.racketModelVersion);
        shot.setUdid(sensorInfo.udid);
        shot.setSensorType(sensorInfo.modelName);
        shot.setSensorModel(sensorInfo.region);
        shot.setSensorSerial(sensorInfo.firmwareVersion);
        shot.setEngineVersion(Athlete.GetVersion());
        // During a sync the shot is only queued, with its position as index; storage waits for
        // syncFinished and monitor listeners are not told.
        if (state == 3) {
            shot.setIndex(syncedShots.size());
            syncedShots.add(shot);
            return;
        }
        // State 4 saves each shot at once; the setup monitor (state 6) only broadcasts it without
        // saving.
        if (state == 4) {
            // a live shot is stored as it comes: a recording reads its shots back when it stops
            List<ShotData> live = new ArrayList<>();
            live.add(shot);
            DataAccessManager.getInstance(this).saveShotDataList(live, true);
        }
        // The raw samples sent to listeners come from the left data only.
        ImpactRawData raw = new ImpactRawData();
        raw.setCount(left.samples.length);
        raw.setSamples(left.samples);
        int n = monitorListeners.beginBroadcast();
        for (int i = 0; i < n; i++) {
            try {
                // For every shot, each listener gets onMonitorStopped, onImpactData and onShotData
                // in that order.
                SensorMonitorListener l = monitorListeners.getBroadcastItem(i);
                l.onMonitorStopped();
                l.onImpactData(raw);
                l.onShotData(shot);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        monitorListeners.finishBroadcast();
    }

    @Override
    public void motionDetected(Athlete.RawData data) {
    }

    private synchronized void stopMonitor(int from) {
        // Acting only on the expected state lets release call this for both 4 and 6, while only
        // the running monitor is stopped.
        if (state != from) {
            return;
        }
        Athlete.SensorStop();
        setState(2);
        int n = monitorListeners.beginBroadcast();
        for (int i = 0; i < n; i++) {
            try {
                monitorListeners.getBroadcastItem(i).onMonitorReset();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        monitorListeners.finishBroadcast();
    }

    // ---- firmware update

    @Override
    public synchronized void fwUpdateResult(int cmdId, int err) {
        // Answers for a cancelled or lost update are ignored.
        if (firmware == null) {
            return;
        }
        // Each success reports bytes sent against the total, plus onSendFinish once all are sent;
        // an error reaches every listener through onError.
        int n = fwListeners.beginBroadcast();
        for (int i = 0; i < n; i++) {
            try {
                IFWUpdateListener l = fwListeners.getBroadcastItem(i);
                if (err != 0) {
                    l.onError(err);
                } else {
                    l.onProgress(firmwareSent, firmware.length);
                    if (firmwareSent == firmware.length) {
                        l.onSendFinish();
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        fwListeners.finishBroadcast();
        // The next chunk goes out only after the previous one is acknowledged; an error or the
        // last acknowledgment frees the image and returns to state 2.
        if (err == 0 && firmwareSent < firmware.length) {
            sendFirmwareChunk();
        } else {
            firmware = null;
            setState(2);
        }
    }

    private void sendFirmwareChunk() {
        Athlete.FwUpdateData data = new Athlete.FwUpdateData();
        // Chunks are 1024 bytes, with the last one shorter. Example: 2500 bytes go as indexes 0,
        // 1, 2 with sizes 1024, 1024, 452 and leftSize 1476, 452, 0.
        data.index = firmwareSent / 1024;
        data.size = Math.min(1024, firmware.length - firmwareSent);
        data.data = new byte[data.size];
        System.arraycopy(firmware, firmwareSent, data.data, 0, data.size);
        firmwareSent += data.size;
        data.leftSize = firmware.length - firmwareSent;
        Athlete.FwUpdateSend(data);
    }

    // ---- listeners

    private synchronized void setState(int newState) {
        // Repeated values are swallowed, so listeners hear only real changes.
        if (state == newState) {
            return;
        }
        state = newState;
        int n = stateListeners.beginBroadcast();
        for (int i = 0; i < n; i++) {
            try {
                stateListeners.getBroadcastItem(i).onStateChanged(newState);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        stateListeners.finishBroadcast();
    }

    /**
     * Sends the current sensorInfo to every state listener; its caller holds the service lock.
     */
    private void notifyInfo() {
        int n = stateListeners.beginBroadcast();
        for (int i = 0; i < n; i++) {
            try {
                stateListeners.getBroadcastItem(i).onSensorInfoUpdated(sensorInfo);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        stateListeners.finishBroadcast();
    }

    /**
     * Methods that read or change shared fields take the service lock, the same one the Athlete
     * callbacks hold.
     */
    private final IAriakeService.Stub binder = new IAriakeService.Stub() {
        @Override
        public void addDataListener(SensorMonitorListener l) {
            // RemoteCallbackList keys entries by the listener's binder, so removal must pass the
            // same listener.
            monitorListeners.register(l);
        }

        @Override
        public void removeDataListener(SensorMonitorListener l) {
            monitorListeners.unregister(l);
        }

        @Override
        public void addEventListener(SensorSyncListener l) {
            syncListeners.register(l);
        }

        @Override
        public void removeEventListener(SensorSyncListener l) {
            syncListeners.unregister(l);
        }

        @Override
        public void addFwUpdateListener(IFWUpdateListener l) {
            fwListeners.register(l);
        }

        @Override
        public void removeFwUpdateListener(IFWUpdateListener l) {
            fwListeners.unregister(l);
        }

        @Override
        public void addResultListener(ServerSyncListener l) {
            // Result listeners are kept by ServerSyncManager rather than in this service.
            serverSyncManager.register(l);
        }

        @Override
        public void removeResultListener(ServerSyncListener l) {
            serverSyncManager.unregister(l);
        }

        @Override
        public void addStatusListener(SensorStateListener l) {
            stateListeners.register(l);
        }

        @Override
        public void removeStatusListener(SensorStateListener l) {
            stateListeners.unregister(l);
        }

        /** Connects to the given sensor, dropping the current one. */
        @Override
        public void connectDevice(BluetoothDevice device, SensorConnectListener listener) {
            synchronized (AriakeService.this) {
                // The old link is stopped and lost first. A queue holding only this device means
                // its failure reaches the listener at once through onConnectFailed.
                sppClient.stop();
                if (state != 0) {
                    lost();
                }
                candidates.clear();
                candidates.add(device);
                connectListener = listener;
                connectNext();
            }
        }

        /** Searches for the sensor again, dropping the current one. */
        @Override
        public void start() {
            synchronized (AriakeService.this) {
                // Like connectDevice but without a listener: the bonded devices are searched
                // again.
                sppClient.stop();
                if (state != 0) {
                    lost();
                }
                searchSensor();
            }
        }

        /** Cancels a firmware update. */
        @Override
        public void stop() {
            synchronized (AriakeService.this) {
                // Only a running update is cancelled; listeners hear onCancelled after state is
                // back at 2.
                if (firmware != null) {
                    Athlete.FwUpdateCancel();
                    firmware = null;
                    setState(2);
                    int n = fwListeners.beginBroadcast();
                    for (int i = 0; i < n; i++) {
                        try {
                            fwListeners.getBroadcastItem(i).onCancelled();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    fwListeners.finishBroadcast();
                }
            }
        }

        @Override
        public SensorInfo getSensorInfo() {
            synchronized (AriakeService.this) {
                // Registration needs modelName from the handshake, no stored record yet, and a
                // signed-in account.
                if (sensorInfo != null && sensorInfo.modelName != null && sensorInfo.matchInfo == null
                        && AppPreferences.getStringPref(AriakeService.this, AppPreferences.PreferenceKey.AccountKey, null) != null) {
                    // a connected sensor with no record is registered to the signed-in user
                    sensorInfo.matchInfo = DataAccessManager.getInstance(AriakeService.this).saveSensorData(sensorInfo.toMatchInfo());
                }
            }
            // Returned outside the lock; it is null when no sensor is held.
            return sensorInfo;
        }

        @Override
        public int getState() {
            // Read without the lock, so it can change right after being returned.
            return state;
        }

        @Override
        public boolean isActive() {
            // Also true in state 5 and during a sync, a firmware update or monitoring.
            return state >= 2;
        }

        @Override
        public boolean isReady() {
            // Only idle state 2 accepts a sync, a monitor or a firmware update.
            return state == 2;
        }

        /** Starts the server sync of the user's data if none runs; true while one runs. */
        @Override
        public boolean isRunning() {
            serverSyncManager.sync();
            return true;
        }

        /** Starts the live monitor. */
        @Override
        public void pause() {
            synchronized (AriakeService.this) {
                // Only an idle sensor starts monitoring; state 4 makes impactDetected save and
                // broadcast each shot as a live shot.
                if (state == 2) {
                    setState(4);
                    Athlete.SensorStart();
                }
            }
        }

        /** Ends the live monitor. */
        @Override
        public void resume() {
            stopMonitor(4);
        }

        /** Starts the monitor of the setup's test swings. */
        @Override
        public void finish() {
            synchronized (AriakeService.this) {
                // Same as pause but in state 6, whose shots are broadcast without being saved.
                if (state == 2) {
                    setState(6);
                    Athlete.SensorStart();
                }
            }
        }

        /** Ends the monitor of the setup's test swings. */
        @Override
        public void reset() {
            stopMonitor(6);
        }

        /** Ends any monitor. */
        @Override
        public void release() {
            stopMonitor(4);
            stopMonitor(6);
        }

        /** Starts the shot sync from the sensor memory. */
        @Override
        public void startCalibration() {
            synchronized (AriakeService.this) {
                // State 3 is set before GetSyncInfo, so syncInfo and syncFinished find a sync
                // running.
                if (state == 2) {
                    syncedShots.clear();
                    setState(3);
                    Athlete.GetSyncInfo();
                }
            }
        }

        /** Cancels the shot sync. */
        @Override
        public void stopCalibration() {
            synchronized (AriakeService.this) {
                // Firmware updates also use state 3; the firmware check keeps this from cancelling
                // one as if it were a sync.
                if (state == 3 && firmware == null) {
                    Athlete.SyncStop();
                    syncedShots.clear();
                    setState(2);
                    int n = syncListeners.beginBroadcast();
                    for (int i = 0; i < n; i++) {
                        try {
                            syncListeners.getBroadcastItem(i).onSyncCancelled(0);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    syncListeners.finishBroadcast();
                }
            }
        }

        /** Sends the firmware file at the given path to the sensor. */
        @Override
        public void sendMessage(String path) {
            synchronized (AriakeService.this) {
                // Only runs from idle state 2; a null path is ignored.
                if (state != 2 || path == null) {
                    return;
                }
                File file = new File(path);
                // The whole file is read into memory before anything is sent; a read failure is
                // logged and leaves state unchanged.
                byte[] bin = new byte[(int) file.length()];
                try (FileInputStream in = new FileInputStream(file)) {
                    int read = 0;
                    while (read < bin.length) {
                        read += in.read(bin, read, bin.length - read);
                    }
                } catch (IOException e) {
                    AppLogger.logError(TAG, "firmware read failed: " + e.getMessage());
                    return;
                }
                firmware = bin;
                firmwareSent = 0;
                // State 3 and onSendStart come before the first chunk; fwUpdateResult drives the
                // rest.
                setState(3);
                int n = fwListeners.beginBroadcast();
                for (int i = 0; i < n; i++) {
                    try {
                        fwListeners.getBroadcastItem(i).onSendStart();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                fwListeners.finishBroadcast();
                sendFirmwareChunk();
            }
        }
    };
}

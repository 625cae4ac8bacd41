/*
 * Base for activities that use support-library fragments and have no action bar handling. onCreate
 * registers with the application; when the sensor service is delivered, the activity keeps it and
 * adds an empty status listener to it. onDestroy removes both registrations and drops the service
 * reference. Sensing is released on pause and on user leave, and each onStart reports a launch
 * action to ServerAccessManager.
 */
package com.draratro.smarttennissensor.app.setup;

import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;

import com.draratro.smarttennissensor.app.AriakeApplication;
import com.draratro.smarttennissensor.server.ServerAccessManager;
import com.draratro.smarttennissensor.service.IAriakeService;
import com.draratro.smarttennissensor.service.SensorInfo;
import com.draratro.smarttennissensor.service.SensorStateListener;

/**
 * サポートライブラリのフラグメントを使用するためのアクティビティ基底クラスです<br />
 * 
 */
public abstract class BaseActivity2 extends FragmentActivity {

    /** The sensor service. */
    protected IAriakeService sensorService = null;

    //サービス接続監視のためのクラス
    private AriakeApplication.ServiceListener serviceListener = new AriakeApplication.ServiceListener() {
        // Called by the application once the service is available; until then sensorService is
        // null and stopSensing does nothing.
        @Override
        public void onServiceReady(IAriakeService service) {
            sensorService = service;

            try {
                // A RemoteException is ignored, leaving the listener unregistered while the
                // service reference is still kept.
                sensorService.addStatusListener(sensorCallback);
            } catch (RemoteException e) {
            }
        }
    };

    //センサー状態取得リスナー
    private SensorStateListener sensorCallback = new SensorStateListener.Stub() {

        // Extends the Stub so it can be passed to the service over the binder; all three callbacks
        // are empty.
        @Override
        public void onStateChanged(int state) {

        }

        @Override
        public void onSensorInfoUpdated(SensorInfo state) {

        }

        @Override
        public void onStatusChanged(int state) {}
    };

    /* (非 Javadoc)
     * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((AriakeApplication) getApplicationContext()).addServiceListener(serviceListener);
    }

    /**
     * センシングをストップします。
     */
    private void stopSensing() {
        if (this.sensorService != null) {
            try {
                this.sensorService.release();
            } catch (final RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        ((AriakeApplication) getApplicationContext()).removeServiceListener(serviceListener);

        if (sensorService != null) {
            try {
                // The same instance that was added in onServiceReady is removed before the
                // reference is dropped.
                sensorService.removeStatusListener(sensorCallback);
            } catch (RemoteException e) {
            }
        }
        this.sensorService = null;

        super.onDestroy();
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        // Unlike BaseActivity, release runs after super.onPause, and nothing is released on
        // resume.
        super.onPause();

        stopSensing();
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        super.onStart();
        ServerAccessManager.getInstance(getApplicationContext()).uploadLaunchAction();
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onUserLeaveHint()
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        stopSensing();
    }

}

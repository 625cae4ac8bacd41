/*
 * Switches to a guest user: it clears resettable preferences and all stored data, binds the sensor
 * service to copy its current match info, then runs GuestSignInProcess's directory reset and
 * initServer. The ServiceConnection callbacks set the volatile sensorService, which a helper
 * thread polls while the calling thread joins it. RemoteException and InterruptedException are
 * rethrown as ServerAccessException with reason Auth_SignIn and cause OTHER.
 */
package com.draratro.smarttennissensor.app.signinprocess;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.draratro.smarttennissensor.app.AppPreferences;
import com.draratro.smarttennissensor.dataaccess.DataAccessManager;
import com.draratro.smarttennissensor.server.exception.ServerAccessException;
import com.draratro.smarttennissensor.service.AriakeService;
import com.draratro.smarttennissensor.service.IAriakeService;
import com.draratro.smarttennissensor.service.SensorInfo;
import com.draratro.smarttennissensor.util.AppLogger;

public final class GuestSwitchingProcess extends GuestSignInProcess implements ServiceConnection {
    /**
     * Written by the connection callbacks and read by the polling thread and by doSignIn, so it is
     * volatile to make the update visible across threads.
     */
    private volatile IAriakeService sensorService = null;

    GuestSwitchingProcess(Context context, SignInInfo info) {
        super(context, info);
    }

    @Override
    protected void doSignIn() throws ServerAccessException {
        final DataAccessManager dataAccessManager = DataAccessManager.getInstance(context);
        // Data is cleared before the sensor's match info is saved, so that match info is written
        // into the emptied store.
        AppPreferences.clearResettableKeys(context);
        dataAccessManager.clearAllData();
        try {
            Intent intent = new Intent(context, AriakeService.class);
            boolean bound = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
            // Despite the name there is no time limit: this loop waits until the service connects
            // or the waiting is interrupted.
            Thread timeout = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (sensorService == null) {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            // Returning on interrupt ends the polling thread, which lets a pending
                            // join finish.
                            return;
                        }
                    }
                }
            });
            // The calling thread blocks here, so the wait is skipped on the main thread, which
            // delivers onServiceConnected.
            if (bound && Looper.myLooper() != Looper.getMainLooper()) {
                timeout.start();
                try {
                    timeout.join();
                } catch (InterruptedException e) {
                    // If the waiting thread is interrupted, the polling thread is stopped too, and
                    // the rethrown exception becomes a ServerAccessException below.
                    timeout.interrupt();
                    throw e;
                }
            }
            // sensorService is null if the bind failed, the wait was skipped on the main thread,
            // or the service disconnected. In that case only an error is logged and the sign-in
            // continues.
            if (sensorService != null) {
                SensorInfo info = sensorService.getSensorInfo();
                if (info != null && info.getMatchInfo() != null) {
                    dataAccessManager.saveSensorData(info.getMatchInfo());
                }
            } else {
                AppLogger.logError("GuestSwitchingProcess", "failed bind service...");
            }
        } catch (RemoteException re) {
            throw new ServerAccessException(re.getMessage(),
                    ServerAccessException.Reason.Auth_SignIn,
                    ServerAccessException.Cause.OTHER);
        } catch (InterruptedException ie) {
            throw new ServerAccessException(ie.getMessage(),
                    ServerAccessException.Reason.Auth_SignIn,
                    ServerAccessException.Cause.OTHER);
        }
        // The guest directory reset and initServer run only after the sensor data step succeeds.
        super.doSignIn();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        sensorService = (IAriakeService) service;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        sensorService = null;
    }
}

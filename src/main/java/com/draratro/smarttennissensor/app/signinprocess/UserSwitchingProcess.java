/*
 * Switches to another SEN user: it clears resettable preferences and all stored data, binds the
 * sensor service, and, when bound and not on the main thread, joins a helper thread that polls
 * until the service connects. It then saves the service's current match info and runs
 * NormalSignInProcess's empty step. The ServiceConnection callbacks set the volatile
 * sensorService, and RemoteException and InterruptedException become ServerAccessException with
 * reason Auth_SignIn and cause OTHER.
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

public final class UserSwitchingProcess extends  NormalSignInProcess implements ServiceConnection{
    /**
     * Written by the connection callbacks and read by the polling thread and by doSignIn, so it is
     * volatile to make the update visible across threads.
     */
    private volatile IAriakeService sensorService = null;

    UserSwitchingProcess(Context context, SignInInfo info) {
        super(context, info);
    }

    @Override
    protected void doSignIn() throws ServerAccessException {
        final DataAccessManager dataAccessManager = DataAccessManager.getInstance(context);
        AppPreferences.clearResettableKeys(context);
        // Data is cleared before the sensor's match info is saved, so that match info is written
        // into the emptied store.
        dataAccessManager.clearAllData();
        try {
            Intent intent = new Intent(context, AriakeService.class);
            boolean bound = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
            Thread timeout = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (sensorService == null) {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            // Do nothing.
                        }
                    }
                }
            });
            // The calling thread blocks on join, so the wait is skipped on the main thread, which
            // delivers onServiceConnected.
            if (bound && Looper.myLooper() != Looper.getMainLooper()) {
                timeout.start();
                timeout.join();
            }
            // sensorService is null if the bind failed, the wait was skipped, or the service
            // disconnected. In that case only an error is logged and the sign-in continues.
            if (sensorService != null) {
                SensorInfo info = sensorService.getSensorInfo();
                if (info != null && info.getMatchInfo() != null) {
                    dataAccessManager.saveSensorData(info.getMatchInfo());
                }
            } else {
                AppLogger.logError("UserSwitchingProcess","failed bind service...");
            }
        } catch (RemoteException re) {
            throw new ServerAccessException(re.getMessage(),
                    ServerAccessException.Reason.Auth_SignIn,
                    ServerAccessException.Cause.OTHER);
        } catch (InterruptedException ie) {
            // An interrupt of the joining thread ends here as a ServerAccessException, while the
            // polling thread is left running.
            throw new ServerAccessException(ie.getMessage(),
                    ServerAccessException.Reason.Auth_SignIn,
                    ServerAccessException.Cause.OTHER);
        }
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

/*
 * Keeps Android notifications in step with a bound AriakeService. The constructor clears every
 * existing notification and then binds to the service. Once the binding arrives,
 * onServiceConnected registers three listener stubs and reads the initial active state and sensor
 * info. The stubs then show or dismiss notifications through the SensorNotifier and
 * ServerNotifier, sharing the connected and hasSensorFlag fields. release() undoes all of this: it
 * removes the listeners, clears the notifications and unbinds, so it should be the last call on an
 * instance.
 */
package com.draratro.smarttennissensor.service;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.draratro.smarttennissensor.app.AppPreferences;
import com.draratro.smarttennissensor.dataaccess.DataAccessManager;
import com.draratro.smarttennissensor.server.ServerAccessManager;
import com.draratro.smarttennissensor.server.exception.ServerAccessException;
import com.draratro.smarttennissensor.util.AppLogger;
import com.draratro.smarttennissensor.util.CoppaUtil;
import com.draratro.smarttennissensor.util.SensorNotifier;
import com.draratro.smarttennissensor.util.ServerNotifier;

final class AriakeNotificationManager implements ServiceConnection, AriakeService.SensorAvailabilityListener {
    private final Context context;
    private final NotificationManager notificationManager;
    private boolean connected = false;
    /**
     * Once true, updateSensorInfo stops re-checking, so notification 1026 is raised at most once
     * until onStateChanged sees the service inactive and resets this to false.
     */
    private boolean hasSensorFlag = false;
   private SensorNotifier notificationHelper;
   private ServerNotifier notifier;
   /**
    * Null until onServiceConnected assigns it. onStateChanged and release skip their service calls
    * while it is still null.
    */
   private IAriakeService binder = null;

   /* 委譲クラス（匿名）*/
   private final SensorStateListener.Stub sensorCallback = new SensorStateListener.Stub() {

       @Override
       public void onSensorInfoUpdated(SensorInfo data) {
          // Runs before the charging check, so a disabled sensor can raise 1026 even in the same
          // update that dismisses 769.
          updateSensorInfo(data);
          // A charging state of 1 or 2 dismisses code 769, which is the notification dispatchEvent
          // shows for event 4099.
          if (data.getChargingState() == 1 || data.getChargingState() == 2) {
             notificationHelper.dismissByCode(769);
          }
       }

       @Override
       public void onStatusChanged(int state) {
          dispatchEvent(state);
       }

       @Override
       public void onStateChanged(int state) throws RemoteException {
          if (binder == null) {
             return;
          }

          // The active flag is read back from the service rather than taken from the state
          // argument.
          connected = binder.isActive();
          refresh();
          // When the service is inactive, the three sensor notification groups are cleared and
          // hasSensorFlag is reset, so a later disabled sensor can raise 1026 again. When it is
          // active, only the power notifications are cleared.
          if (!connected) {
             notificationHelper.cancelBatteryNotifications();
             notificationHelper.cancelStorageNotifications();
             notificationHelper.cancelRacketNotifications();
             hasSensorFlag = false;
          }
          else {
             notificationHelper.cancelPowerNotifications();
          }
       }
   };

   private final SensorSyncListener.Stub statusCallback = new SensorSyncListener.Stub() {
      
      @Override
      public void onSyncStarted(int syncId) {
         // Dismisses 514, which dispatchEvent shows for event 8196. It also cancels server mask
         // 8195, the code checkSetupReminder passes to ignore.
         notificationHelper.dismissByCode(514);
         new ServerNotifier(context).cancelByMask(8195);
      }
      
      @Override
      public void onSyncFailed(int syncId) {
      }

      @Override
      public void onSyncCompleted(int syncId) {
      }
      
      @Override
      public void onSyncProgress(int total, int progress) {
      } 
      
      @Override
      public void onSyncCancelled(int syncId) {
      }

   };

   private final ServerSyncListener.Stub syncCallback = new ServerSyncListener.Stub() {

      @Override
      public void onDownloadStarted() {
         AppLogger.logDebug("AriakeNotificationManager", "called onShotSyncStart()");
         // Each start or error callback passes its own code to ignore, and each finish cancels by
         // its start code. Downloads use 8196 to start and 8197 on error; uploads use 8193 and
         // 8194.
         notifier.ignore(8196);
      }

      @Override
      public void onDownloadFinished() {
         AppLogger.logDebug("AriakeNotificationManager", "called onSyncFinish()");
         notifier.cancelByMask(8196);
      }

      @Override
      public void onDownloadError(ServerAccessException e) {
         AppLogger.logDebug("AriakeNotificationManager", "called onShotSyncError()");
         notifier.ignore(8197);
      }

      @Override
      public void onUploadStarted() {
         AppLogger.logDebug("AriakeNotificationManager", "called onSyncStart()");
         notifier.ignore(8193);
      }

      @Override
      public void onUploadFinished() {
         AppLogger.logDebug("AriakeNotificationManager", "called onSyncFinish()");
         notifier.cancelByMask(8193);
      }

      @Override
      public void onUploadError(ServerAccessException e) {
         AppLogger.logDebug("AriakeNotificationManager", "called onSyncError()");
         notifier.ignore(8194);
      }
   };

   AriakeNotificationManager(Context context) {
      this.context = context;
      notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
      // Clearing happens before bindService, so notifications left from earlier runs are gone
      // before any callback can post new ones.
      notificationManager.cancelAll();

      notificationHelper = new SensorNotifier(this.context);
      notificationHelper.cancelAllNotifications();

      notifier = new ServerNotifier(this.context);
      notifier.cancelServerNotifications();

      // BIND_AUTO_CREATE starts the service if it is not running. The connection arrives
      // asynchronously, so the binder field stays null after the constructor returns.
      this.context.bindService(new Intent(this.context, AriakeService.class), this, Context.BIND_AUTO_CREATE);
   }

   // Maps a sensor or server event code to the notification to show
   private void dispatchEvent(int type) {
      // For example, event 4099 shows 769, and 8193 and 8194 both show 770. Codes not listed, such
      // as 4102, change nothing.
      switch (type) {
         case 4096:
            notificationHelper.showNotification(259);
            break;

         case 4097:
            notificationHelper.showNotification(257);
            break;

         case 4098:
            notificationHelper.showNotification(258);
            break;

         case 4099:
            notificationHelper.showNotification(769);
            break;

         case 4100:
            notificationHelper.showNotification(513);
            break;

         case 4101:
            notificationHelper.showNotification(260);
            break;

         case 4104:
            notificationHelper.showNotification(1027);
            break;

         case 8193:
            notificationHelper.showNotification(770);
            break;

         case 8194:
            notificationHelper.showNotification(770);
            break;

         case 8196:
            notificationHelper.showNotification(514);
            break;
         default:
            break;
      }
   }

   private void updateSensorInfo(SensorInfo data) {
       // Requires a device in the info and no earlier disabled result. A non-disabled update
       // leaves the flag false, so checking continues on the next update.
       if (data != null && data.getDevice() != null && !hasSensorFlag) {
            hasSensorFlag = data.isDisabled();
          if (hasSensorFlag) {
            notificationHelper.showNotification(1026);
         }
      }
   }

   private void refresh() {
   }

   private void checkSetupReminder() {
      if (ServerAccessManager.getInstance(context).isSignedIn()) {
         // All four conditions must hold: setup is not marked uncompleted, the account is not a
         // guest, the user is not a COPPA target, and there is dirty data.
         if (!AppPreferences.getBooleanPref(context, AppPreferences.PreferenceKey.SetupUncompletedFlag, false)
               && !com.draratro.smarttennissensor.server.AccountHelper.isGuest(context)
               && CoppaUtil.checkCoppaTarget(context) != CoppaUtil.CoppaState.CoppaTarget
               && DataAccessManager.getInstance(context).hasDirtyData()) {
            try {
               // Any service state other than 3 passes 8195 to ignore. A RemoteException is only
               // printed, so the reminder is simply skipped.
               if (binder.getState() != 3) {
                  new ServerNotifier(context).ignore(8195);
               }
            } catch (RemoteException e) {
               e.printStackTrace();
            }
         }
      }
   }

   public void release() {
      // Listeners are removed only if the service was ever connected. Notifications are still
      // cleared and the service unbound either way.
      if (binder != null) {
         try {
            binder.removeEventListener(statusCallback);
            binder.removeResultListener(syncCallback);
            binder.removeStatusListener(sensorCallback);
         } catch (RemoteException e) {
            e.printStackTrace();
         }
      }
      notificationManager.cancelAll();
      notifier.cancelServerNotifications();
      notificationHelper.cancelAllNotifications();

      context.unbindService(this);
   }

   @Override
   public void onSensorsReady() {
      refresh();
      // Unlike onSensorsLost, becoming ready also evaluates the setup reminder.
      checkSetupReminder();
   }

   @Override
   public void onSensorsLost() {
      refresh();
   }

   @Override
   protected void finalize() throws Throwable {
      super.finalize();
      // The garbage collector also runs release, after the superclass finalizer.
      release();
   }

   @Override
   public void onServiceConnected(ComponentName name, IBinder service) {
      binder = (IAriakeService) service;
      try {
         // The listeners are added before the initial isActive and getSensorInfo reads, so any
         // change after these reads still arrives through the callbacks.
         binder.addStatusListener(sensorCallback);
         binder.addResultListener(syncCallback);
         binder.addEventListener(statusCallback);

         connected = binder.isActive();
         SensorInfo info = binder.getSensorInfo();
         if (info != null) {
            updateSensorInfo(info);
         }
      } catch (RemoteException e) {
         // If a remote call fails partway, binder stays assigned with only the listeners added
         // before the failure.
         e.printStackTrace();
      }

   }

   @Override
   public void onServiceDisconnected(ComponentName name) {
   }
}

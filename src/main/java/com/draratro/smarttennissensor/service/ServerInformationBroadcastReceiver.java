/*
 * Keeps a daily wake-up alarm at noon local time that starts the server-information task in
 * AriakeService. setServerInformationAlarm computes the next noon and registers a one-shot
 * broadcast back to this receiver; onReceive starts the service and then re-arms the alarm for the
 * following day. Because each alarm fires once, the daily cycle continues only through that
 * re-arming call in onReceive.
 */
package com.draratro.smarttennissensor.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.draratro.smarttennissensor.util.AppLogger;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * 毎日12:00に設定され、 サーバー情報の取得を呼び出す.
 */
public class ServerInformationBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "ServerInformationBroadcastReceiver";

    /**
     * サーバ情報取得用のアラームを設定する.
     * 
     * @param context コンテキスト
     */
    public static void setServerInformationAlarm(final Context context) {
        AppLogger.logDebug(TAG, "[setServerInformationAlarm] called.");

        // Finds the next noon in the device's default time zone, for example 13:05 becomes
        // tomorrow at 12:00 and 09:30 becomes today at 12:00.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getDefault());
        int now = calendar.get(Calendar.HOUR_OF_DAY);
        // The check is on the hour alone, so any time from 12:00:00 onward moves to the next day;
        // this stops an alarm from being set in the past within the noon hour.
        if (now >= 12) {
            // Adding to DAY_OF_MONTH carries into the month and year, so 31 January afternoon
            // gives 1 February at noon.
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        Intent startIntent = new Intent(context, ServerInformationBroadcastReceiver.class);
        startIntent.setAction("com.draratro.smarttennissensor.service.ServerInformationBroadcastReceiver.INFORMATION_ACTION");
        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier matching pending intent, so
        // repeated calls leave a single scheduled broadcast instead of stacking alarms.
        PendingIntent startPending = PendingIntent.getBroadcast(context, 0, startIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP fires at the wall-clock time and wakes the device if it is asleep.
        alarm.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), startPending);
    }

    /**
     * OnReceive To execute Server Information timer.
     * 
     * @param context コンテキスト
     * @param intent intent
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        String action = intent.getAction();
        // Other actions are ignored, so only the scheduled broadcast starts the service and
        // re-arms the alarm.
        if (action != null
                && action.equals("com.draratro.smarttennissensor.service.ServerInformationBroadcastReceiver.INFORMATION_ACTION")) {
            AppLogger.logDebug(TAG,
                    "[onReceive] : com.draratro.smarttennissensor.service.ServerInformationBroadcastReceiver.INFORMATION_ACTION");
            Intent execIntent = new Intent(context, AriakeService.class);
            execIntent.setAction("com.draratro.smarttennissensor.service.AriakeService.EXEC_SERVER_INFORMATION");
            context.startService(execIntent);
            // The alarm is one-shot, so rescheduling here keeps the daily cycle going; at noon the
            // hour is 12, so the next alarm lands on the following day.
            setServerInformationAlarm(context);
        }
    }

}

/*
 * Runs a daily server-information refresh: when the alarm broadcast with its action arrives, it
 * starts AriakeService with the server-information command and then arms the next alarm. Each
 * alarm fires once, so the cycle goes on only because onReceive calls scheduleServerInfoAlarm
 * again.
 */
package com.draratro.smarttennissensor.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.draratro.smarttennissensor.util.AppLogger;

import java.util.Calendar;
import java.util.TimeZone;

public class ServerInformationReceiver extends BroadcastReceiver {

	/**
	 * Fixed request code. With the same action and target, every getBroadcast call matches the
	 * same PendingIntent, which FLAG_CANCEL_CURRENT then replaces.
	 */
	private static final int requestId = 0;

	@Override
	public void onReceive( Context context, Intent intent ) {

		String action = intent.getAction();

		if( action != null ){

			// Any other action, or none, is ignored and no further alarm is set.
			if( action.equals( "com.draratro.smarttennissensor.service.ServerInformationBroadcastReceiver.INFORMATION_ACTION" ) ){

				AppLogger.logDebug( "ServerInformationBroadcastReceiver",
						"[onReceive] : com.draratro.smarttennissensor.service.ServerInformationBroadcastReceiver.INFORMATION_ACTION" );

				//  call AriakeService to get server setting
				Intent cmdIntent
						= new Intent( context, AriakeService.class );
				cmdIntent.setAction( "com.draratro.smarttennissensor.service.AriakeService.EXEC_SERVER_INFORMATION" );

				if( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ){
					context.startForegroundService(
							cmdIntent );
				}else{
					context.startService(
							cmdIntent );
				}

				// next alarm
				scheduleServerInfoAlarm( context );
			}
		}
	}

	public static void scheduleServerInfoAlarm( Context context ) {

		AppLogger.logDebug( "ServerInformationBroadcastReceiver",
				"[setServerInformationAlarm] called." );

		// set next time
		Calendar current = Calendar.getInstance();
		current.setTimeZone( TimeZone.getDefault() );

		// This finds the next noon in the default zone. At 14:30 the date moves to tomorrow and
		// the fields below give tomorrow 12:00:00.000. At 09:15 it stays today. At exactly 12:00
		// it also moves to tomorrow.
		if( current.get(
				Calendar.HOUR_OF_DAY ) >= 12 ){
			// already past 12:00, so schedule for 12:00 tomorrow
			current.add(
					Calendar.DATE,
					1 );
		}

		current.set(
				Calendar.HOUR_OF_DAY,
				12 );
		current.set(
				Calendar.MINUTE,
				0 );
		current.set(
				Calendar.SECOND,
				0 );
		current.set(
				Calendar.MILLISECOND,
				0 );

		Intent alarmIntent
				= new Intent( context, ServerInformationReceiver.class );
		alarmIntent.setAction( "com.draratro.smarttennissensor.service.ServerInformationBroadcastReceiver.INFORMATION_ACTION" );
		PendingIntent sender
				= PendingIntent.getBroadcast( context, requestId, alarmIntent,
				PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE );

		AlarmManager am
				= (AlarmManager) context.getSystemService( Context.ALARM_SERVICE );
		am.set(
				AlarmManager.RTC_WAKEUP,
				current.getTimeInMillis(),
				sender );

	}
}

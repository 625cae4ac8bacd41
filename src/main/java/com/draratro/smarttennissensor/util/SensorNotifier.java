/*
 * Maps sensor status codes to notifications posted through the shared NotificationHelper. Codes
 * fall into four groups whose base ids 256, 512, 768 and 1024 are the ids actually posted and
 * cancelled, so all codes in a group share one notification id. showNotification turns a code into
 * text, a flag and an optional EulaCheckActivity intent. dismissByCode and the cancel methods use
 * the same code-to-group mapping in reverse.
 */
package com.draratro.smarttennissensor.util;

import android.content.Context;
import android.content.Intent;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.EulaCheckActivity;

/**
 * <code>SensorNotifier</code> shows and cancels sensor notifications.
 */
public class SensorNotifier {
	
	/**
	 * Obtained once in the constructor; every show and cancel call goes through it.
	 */
	private NotificationHelper notifier;
	
	private Context context;
	
	public SensorNotifier(Context context) {
		this.context = context;
		this.notifier = NotificationHelper.getInstance(context);
	}
	
	public void cancelPowerNotifications() {
		notifier.cancelNotification(256);
	}
	
	public void cancelStorageNotifications() {
		notifier.cancelNotification(512);
	}
	
	public void cancelBatteryNotifications() {
		notifier.cancelNotification(768);
	}
	
	public void cancelRacketNotifications() {
		notifier.cancelNotification(1024);
	}


	/**
	 * Cancels the four group ids one by one, so a new group needs adding here as well.
	 */
	public void cancelAllNotifications() {
		notifier.cancelNotification(256);
		notifier.cancelNotification(512);
		notifier.cancelNotification(768);
		notifier.cancelNotification(1024);
	}
	
	/**
	 * In hex, a code reads as group plus index: 514 is 0x202, which is group 0x200 (512), second
	 * entry. A code with no case below posts nothing.
	 */
	public void showNotification(int notificationCode) {
		String tickerText = "";
		String contentText = "";
		int smallIcon = R.drawable.ic_app_icon;
		int baseNotificationId = 0;

		// content title
		String appResName = context.getResources().getString(R.string.app_name);

		Intent intent = null;
		// intent stays null and eulaType stays -1 unless a case below gives the notification an
		// activity to open.
		int eulaType = -1;
		// 16 is the flag for most codes; full storage and the two cases that open
		// EulaCheckActivity pass 32 instead.
		int notificationFlag = 16;
		switch(notificationCode) {
		case 257: // power off
			baseNotificationId = 256;
			tickerText = context.getString(R.string.sensor_notify_power_off);
			contentText = context.getString(R.string.sensor_notify_power_off);
			break;
		case 258: // auto power off
			baseNotificationId = 256;
			tickerText = context.getString(R.string.sensor_notify_auto_power_off);
			contentText = context.getString(R.string.sensor_notify_auto_power_off);
			break;
		case 259: // offline
			baseNotificationId = 256;
			tickerText = context.getString(R.string.sensor_notify_offline);
			contentText = context.getString(R.string.sensor_notify_offline);
			break;
		case 260: // no battery
			baseNotificationId = 256;
			tickerText = context.getString(R.string.sensor_notify_error_no_battery);
			contentText = context.getString(R.string.sensor_notify_error_no_battery);
			break;
		case 513: // low storage
			baseNotificationId = 512;
			tickerText = context.getString(R.string.sensor_notify_low_strage);
			contentText = context.getString(R.string.sensor_notify_low_strage);
			break;
		case 514: // full storage
			baseNotificationId = 512;
			tickerText = context.getString(R.string.sensor_notify_error_full_strage);
			contentText = context.getString(R.string.sensor_notify_error_full_strage);
			notificationFlag = 32;
			break;
		case 769: // low battery
			baseNotificationId = 768;
			tickerText = context.getString(R.string.sensor_notify_low_battery);
			contentText = context.getString(R.string.sensor_notify_low_battery);
			break;
		case 770: // incorrect temperature
			baseNotificationId = 768;
			tickerText = context.getString(R.string.sensor_notify_error_incorrect_temp);
			contentText = context.getString(R.string.sensor_notify_error_incorrect_temp);
			break;
		case 1025: // racket not selected
			baseNotificationId = 1024;
			tickerText = context.getString(R.string.sensor_notify_racket_not_select);
			contentText = context.getString(R.string.sensor_notify_racket_not_select);
			// check racket assignment && show its activity.
			intent = new Intent(context, EulaCheckActivity.class);
			// The target-class extra tells EulaCheckActivity to run the racket-assignment check,
			// and the same enum's ordinal goes to the helper as eulaType.
			intent.putExtra("com.draratro.smarttennissensor.app.EulaCheckActivity_KEY_TARGET_CLASS",
					EulaCheckActivity.EulaCheckType.RacketAssignment.name());
			// SINGLE_TOP reuses an instance of the activity already on top of the stack instead of
			// starting another.
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			eulaType = EulaCheckActivity.EulaCheckType.RacketAssignment.ordinal();
			notificationFlag = 32;
			break;
		case 1026: // old sensor firmware
			baseNotificationId = 1024;
			tickerText = context.getString(R.string.sensor_notify_sensor_old_version);
			contentText = context.getString(R.string.sensor_notify_sensor_old_version);
			// check sensorupdate && show its activity.
			intent = new Intent(context, EulaCheckActivity.class);
			// Same routing as the racket case, but aimed at the sensor firmware update check.
			intent.putExtra("com.draratro.smarttennissensor.app.EulaCheckActivity_KEY_TARGET_CLASS",
					EulaCheckActivity.EulaCheckType.SensorFWUpdate.name());
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			eulaType = EulaCheckActivity.EulaCheckType.SensorFWUpdate.ordinal();
			notificationFlag = 32;
			break;
		case 1027: // factory reset
			baseNotificationId = 1024;
			tickerText = context.getString(R.string.sensor_notify_factory_reboot);
			contentText = context.getString(R.string.sensor_notify_factory_reboot);
			break;
		default:
			// -1 marks an unhandled code, so the guard below returns before anything is posted.
			baseNotificationId = -1;
			break;
		}
		
		if(baseNotificationId < 0) {
			return;
		}
		
		notifier.showNotification(baseNotificationId, smallIcon, tickerText, appResName, contentText, 
				notificationFlag, intent, eulaType);
	}
	
	/**
	 * Cancels the whole group of the code, not just that code. For example, dismissByCode(258)
	 * removes whatever power-group notification is showing, even one posted for 257. 769 to 771
	 * all map to 768.
	 */
	public void dismissByCode(int notificationCode){
		switch(notificationCode) {
		case 257:
		case 258:
		case 259:
		case 260:
			notifier.cancelNotification(256);
			break;
		case 513:
		case 514:
			notifier.cancelNotification(512);
			break;
		case 769:
		case 770:
		case 771:
			notifier.cancelNotification(768);
			break;
		case 1025:
		case 1026:
		case 1027:
			notifier.cancelNotification(1024);
			break;
		default:
			break;
		}
	}

}

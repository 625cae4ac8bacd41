/*
 * Decides which server-distributed notices this device may show and posts at most one of them.
 * filterNotifications drops items dated in the future and items whose condition fails against the
 * stored profile and the registered sensors' manufacturers, then orders the rest newest first.
 * showServerNotifications combines that list with the last-notified date and id kept in
 * preferences to raise an unread flag and post a single notification under id 4096. The cancel
 * methods clear ids 4096 and 8192, either directly or by the top hex digit of a code.
 */
package com.draratro.smarttennissensor.util;

import android.content.Context;
import android.content.Intent;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.EulaCheckActivity;
import com.draratro.smarttennissensor.app.AppPreferences;
import com.draratro.smarttennissensor.data.Marker;
import com.draratro.smarttennissensor.data.PlayerProfile;
import com.draratro.smarttennissensor.dataaccess.DataAccessManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * <code>ServerNotifier</code>it shows server notification.
 */
public class ServerNotifier {

	private Context context;
	
	private NotificationHelper notifier;
	
	public ServerNotifier(Context context) {
		this.context = context;
		this.notifier = NotificationHelper.getInstance(context);
	}
	
	/**
	 * Static, so it can filter without an instance; it reads the profile and sensor models through
	 * DataAccessManager. A null list gives an empty result.
	 */
	public static List<com.draratro.smarttennissensor.server.api.Distribution> filterNotifications(Context context, List<com.draratro.smarttennissensor.server.api.Distribution> receivedList) {
		List<com.draratro.smarttennissensor.server.api.Distribution> result = new ArrayList<com.draratro.smarttennissensor.server.api.Distribution>();
		
		// do check and only valid items are set to see the notification.
		if(receivedList != null) {
			long currentDate = System.currentTimeMillis();
			PlayerProfile userInfo = DataAccessManager.getInstance(context).getProfile();
			List<Marker> sensorList = DataAccessManager.getInstance(context).getSensorModels();
			// Collects the distinct manufacturer keys of all registered sensor models, used by the
			// racketMaker check below.
			List<String> records = new ArrayList<String>();
			for(Marker sensor : sensorList) {
				if(!records.contains(sensor.getCategory().getManufacturer().getKey())) {
					records.add(sensor.getCategory().getManufacturer().getKey());
				}
			}
			for(com.draratro.smarttennissensor.server.api.Distribution item : receivedList) {
				// item.date is compared directly with System.currentTimeMillis, so it must be in
				// epoch milliseconds.
				if(item.date > currentDate) {
					// future item. show this item after current time reaches item's date.
					AppLogger.logDebug("ServerNotification", "Future Notify => skip. item.id = " + item.id);
					continue;
				}
				// if condition is null => it shows on any user.
				if(item.condition != null) {
					// os is android
					if(item.condition.os != null && !item.condition.os.contains("Android")) {
						AppLogger.logDebug("ServerNotification", "condition check NG. OS != Android. id:" + item.id);
						continue;
					}
					// display end.
					if(item.condition.endDate != null && item.condition.endDate < currentDate) {
						AppLogger.logDebug("ServerNotification", "condition check NG. disp end:" + item.condition.endDate + " now:" + currentDate + " id:" + item.id);
						continue;
					}
					// birth year
					if(item.condition.birthYear != null) {
						// Both bounds are inclusive: from 1980 to 1990 accepts 1980 and 1990
						// alike.
						if(!(item.condition.birthYear.from <=  userInfo.getBirthYear() && userInfo.getBirthYear() <= item.condition.birthYear.to)) {
							AppLogger.logDebug("ServerNotification", "condition check NG. Birth Year from:" + item.condition.birthYear.from + " to:" + item.condition.birthYear.to + " id:" + item.id);
							continue;
						}
					}
					// gender
					if(item.condition.gender != null) {
						// The profile's gender enum is turned into the condition's spelling,
						// "Male" or "Female", before the list lookup.
						String gender = "MALE";
						switch(userInfo.getGender()) {
						case MALE:
							gender = "Male";
							break;
						case FEMALE:
							gender = "Female";
							break;
						default:
							break;
						}
						if(!item.condition.gender.contains(gender)) {
							AppLogger.logDebug("ServerNotification", "condition check NG. gender:" + item.condition.gender + " id:" + item.id);
							continue;
						}
					}
					// area code
					if(item.condition.area != null) {
						// Matches the profile's area code against the condition's area list.
						if(!item.condition.area.contains(userInfo.getAreaCode())) {
							AppLogger.logDebug("ServerNotification", "condition check NG. area != " + item.condition.area + ". id:" + item.id);
							continue;
						}
					}
					// racket maker
					if(item.condition.racketMaker != null) {
						boolean isContain = false;
						// One listed maker that matches any registered sensor's manufacturer is
						// enough to keep the item.
						for(String item2 : item.condition.racketMaker) {
							if(records.contains(item2)) {
								isContain = true;
								break;
							}
						}
						if(!isContain) {
							AppLogger.logDebug("ServerNotification", "condition check NG. racket maker. id:" + item.id);
							continue;
						}
					}
				}
				result.add(item);
			}
			// Sorts ascending by date, with ties ordered by id as strings; the reverse below turns
			// this into newest first. For example, dates 100, 300, 200 end up as 300, 200, 100.
			Collections.sort(result, new Comparator<com.draratro.smarttennissensor.server.api.Distribution>() {

				@Override
				public int compare(com.draratro.smarttennissensor.server.api.Distribution lhs, com.draratro.smarttennissensor.server.api.Distribution rhs) {
					int result = Long.valueOf(lhs.date).compareTo(rhs.date);
					if(result == 0) {
						result = lhs.id.compareTo(rhs.id);
					}
					return result;
				}
			});
			Collections.reverse(result);
		}
		
		return result;
	}
	
	/**
	 * it ignores this notification. 
	 * @param notificationCode cotification code.
	 */
	public void ignore(int notificationCode) {
		// do nothing
	}
	
	public void cancelServerNotifications(){
		notifier.cancelNotification(4096);
		notifier.cancelNotification(8192);
	}
	
	/**
	 * shows the newest received notification that was not notified yet.
	 * @param receivedList received notifications
	 */
	public void showServerNotifications(List<com.draratro.smarttennissensor.server.api.Distribution> receivedList){
		List<com.draratro.smarttennissensor.server.api.Distribution> notifyList = filterNotifications(context, receivedList);
		// The defaults 0 and -1 mean nothing has been notified yet, so on first use every dated
		// item counts as new.
		final long currentLastNotifyDate = AppPreferences.getLongPref(context, AppPreferences.PreferenceKey.PreferencesLastServerNotifyDate, 0L);
		final int currentLastNotifyId = AppPreferences.getIntPref(context, AppPreferences.PreferenceKey.PreferencesLastServerNotifyID, -1);
		
		for(com.draratro.smarttennissensor.server.api.Distribution item : notifyList) {
			// The string id is parsed as an int, so a non-numeric id throws NumberFormatException.
			// Any item with a higher id than the stored one sets the unread flag; nothing here
			// clears it.
			if(Integer.parseInt(item.id) > currentLastNotifyId) {
				AppPreferences.putBooleanPref(context, AppPreferences.PreferenceKey.PreferencesHasUnreadNotification, true);
			}
			// Items dated at or before the last notified date are skipped. The loop ends at the
			// first newer item, whether or not it posts, so each call shows at most one notice.
			if(item.date <= currentLastNotifyDate) {
				// already notified item.
				continue;
			}
			AppLogger.logDebug("ServerNotification", "Future Notify => skip. item.id = " + item.id);
			Map<String, String> noticeItem = notifyList.get(0).summary;
			final String lang = Locale.getDefault().getLanguage();
			// The ticker text comes from the summary map, keyed by the device language code with
			// "en" as fallback. If neither key is present, nothing is posted.
			String tickerText = noticeItem.get(lang);
			if(tickerText == null) {
				tickerText = noticeItem.get("en");
			}
			if(tickerText != null) {
				int smallIcon = R.drawable.ic_app_icon;
				int baseNotificationId = 4096;
				
				// content title
				String appResName = context.getResources().getString(R.string.app_name);
				
				// Tapping the notice opens EulaCheckActivity, routed to its ServerNotification
				// target.
				Intent intent = new Intent(context, EulaCheckActivity.class);
				int eulaType = -1;
				intent.putExtra("com.draratro.smarttennissensor.app.EulaCheckActivity_KEY_TARGET_CLASS",
						EulaCheckActivity.EulaCheckType.ServerNotification.name());
				eulaType = EulaCheckActivity.EulaCheckType.ServerNotification.ordinal();
				int notificationFlag = 16;
				
				notifier.showNotification(baseNotificationId, smallIcon, tickerText, appResName, tickerText, 
						notificationFlag, intent, eulaType);
			}
			// each item should be one notification for server.
			break;
		}
	}
	
	/**
	 * Keeps only bits 12 to 15 of the mask: 0x2005 becomes 0x2000 (8192) and 0x1FFF becomes 0x1000
	 * (4096).
	 */
	public void cancelByMask(int notificationMask) {
		int targetPart = 0xf000 & notificationMask;
		notifier.cancelNotification(targetPart);
	}

}

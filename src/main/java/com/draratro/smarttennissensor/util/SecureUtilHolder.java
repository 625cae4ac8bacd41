package com.draratro.smarttennissensor.util;

import android.content.Context;

import com.draratro.smarttennissensor.app.AppPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * <code>SecureUtilHolder</code> manage instance of SecureUtil class.
 */
public class SecureUtilHolder {

	/**
	 * instance to hold SecureUtil.
	 */
	private static Map<String, SecureUtil> instances = new HashMap<String, SecureUtil>();
	
	/**
	 * get instance by account key.
	 * @param context context
	 * @return SecureUtil instance
	 */
	public synchronized static SecureUtil getForAccount(Context context) {
		// Returns null when no account key is stored; callers have to handle that.
		SecureUtil result = null;
		String accountKey = AppPreferences.getStringPref(context, AppPreferences.PreferenceKey.AccountKey, null);
		if (accountKey != null) {
			// Instances are cached by version header only, so a later account key reuses the
			// cached instance until replace is called.
			result = getOrCreate("2.0.0", accountKey);
		} else {
			AppLogger.logError("SecureUtilHolder", "Invalid State. no created SecureUtil Object.");
		}
		return result;
	}
	
	/**
	 * create instance using the default version header and specified accountKey.
	 * @param accountKey account key.
	 * @return SecureUtil Object.
	 */
	public static SecureUtil createInstance(String accountKey) {
		// Builds a new instance each time; it is not added to the cache.
		return new SecureUtil("2.0.0", accountKey);
	}
	
	/**
	 * get instance or create it.
	 * @param versionHeader version header
	 * @param accountKey account key
	 * @return SecureUtil instance
	 */
	public synchronized static SecureUtil getOrCreate(String versionHeader, String accountKey) {
		// Synchronized together with replace, so the lookup and the insert cannot interleave with
		// another thread.
		SecureUtil instance = instances.get(versionHeader);
		if (instance == null) {
			instance = replace(versionHeader, accountKey);
		}
		return instance;
	}
	
	/**
	 * replace instance.
	 * @param versionHeader version header
	 * @param accountKey accnt key
	 * @return new instance
	 */
	public synchronized static SecureUtil replace(String versionHeader, String accountKey) {
		// Always discards any cached instance for this header, even one with the same account key.
		instances.remove(versionHeader);
		SecureUtil instance = new SecureUtil(versionHeader, accountKey);
		instances.put(versionHeader, instance);
		return instance;
	}
	
}

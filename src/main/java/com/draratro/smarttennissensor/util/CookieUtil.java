package com.draratro.smarttennissensor.util;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

/**
 * <h1>CookieUtil</h1>
 * DESCRIPTION;
 * <br/>
 * This is for handling Cookie.<br/>
 */
public class CookieUtil {

	// ----- static methods ----------------------------------------------------------------------
	/**
	 * clear cookie
	 *
	 * @param context context
	 */
	public static void clearCookies( Context context ) {
		// init cookie manager.
		CookieSyncManager.createInstance( context );
		// CookieSyncManager is created first because older platforms require it before
		// CookieManager is used.
		CookieManager cookieManager = CookieManager.getInstance();

		// remove all cookies.
		cookieManager.removeAllCookie();
	}
}

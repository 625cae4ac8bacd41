/*
 * Application object that creates one ConnectionManager in onCreate for activities to fetch, and
 * keeps a static counter that callers raise with acquire and lower with release.
 */
package com.draratro.smarttennissensor.wear;

import android.app.Application;

public class AriakeApplication extends Application {
	
	private ConnectionManager connectionManager;
	private static int activeCount = 0;
	
	public static void acquire() {
		activeCount++;
	}
	
	public static void release() {
		activeCount--;
	}
	
	public static int getActiveCount() {
		return activeCount;
	}
	
	public ConnectionManager getConnectionManager() {
		return connectionManager;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		connectionManager = new ConnectionManager(this);
	}
}

package com.draratro.smarttennissensor.service;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteCallbackList;

import com.draratro.smarttennissensor.server.sync.SyncRecord;

/**
 * Owns a background HandlerThread and the set of registered ServerSyncListener callbacks.
 */
public final class ServerSyncManager {

	private final Context context;
	private Handler handler = null;
	private HandlerThread handlerThread = null;

	private SyncRecord serverSettings = null;

	private RemoteCallbackList<ServerSyncListener>
			callbacks = new RemoteCallbackList<>();

	/**
	 * Constructor.
	 *
	 * @param context Context
	 */
	ServerSyncManager( Context context ) {
		this.context = context;

		// The handler is always null at this point, so every construction starts a new thread.
		if( handler == null ){
			handlerThread = new HandlerThread( "ServerSyncManager" ); // $NON-NLS-1$
			handlerThread.start();
			handler = new Handler( handlerThread.getLooper() );
		}
	}

	/**
	 * stop handler thread.
	 */
	void stop() {

		// Pending messages are dropped before quitting so nothing runs after stop; calling stop
		// twice is harmless because both fields are nulled.
		if( handler != null ){
			handler.removeCallbacksAndMessages( null );
			handler = null;
		}

		if( handlerThread != null ){
			handlerThread.quit();
			handlerThread = null;
		}
	}

	/**
	 * add listener.
	 *
	 * @param listener ServerSyncListener
	 */
	void register( ServerSyncListener listener ) {
		synchronized( this.callbacks ){
			this.callbacks.register( listener );
		}
	}

	/**
	 * remove listener.
	 *
	 * @param listener ServerSyncListener
	 */
	void unregister( ServerSyncListener listener ) {
		synchronized( this.callbacks ){
			this.callbacks.unregister( listener );
		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// Stops the thread if the manager is collected without an explicit stop call.
		stop();
	}
}

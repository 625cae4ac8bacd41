/*
 * Runs profile upload and server-information download on one private HandlerThread and reports
 * progress to ServerSyncListener callbacks held in a RemoteCallbackList. The constructor starts
 * the thread. sync posts one job, and while that job runs, a flag guarded by the instance lock
 * makes further sync calls return. After stop the handler is null, so sync does nothing.
 */
package com.draratro.smarttennissensor.service;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteCallbackList;

import android.os.RemoteException;

import com.draratro.smarttennissensor.data.PlayerProfile;
import com.draratro.smarttennissensor.dataaccess.DataAccessManager;
import com.draratro.smarttennissensor.server.ServerAccessManager;
import com.draratro.smarttennissensor.server.exception.ServerAccessException;
import com.draratro.smarttennissensor.server.sync.SyncRecord;

public final class ServerSyncManager {

	private final Context context;
	private Handler handler = null;
	private HandlerThread handlerThread = null;

	private SyncRecord serverSettings = null;
	/**
	 * sync sets this and the posted job clears it at its end, both under the instance lock, so
	 * only one job is queued or running at a time.
	 */
	private boolean running = false;

	private RemoteCallbackList<ServerSyncListener>
			callbacks = new RemoteCallbackList<>();

	/**
	 * Constructor.
	 *
	 * @param context Context
	 */
	ServerSyncManager( Context context ) {
		this.context = context;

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

	/**
	 * Starts a sync on the handler thread unless one runs: uploads the profile, then downloads the
	 * server information, telling the listeners each step.
	 */
	synchronized void sync() {
		if( running || handler == null ){
			return;
		}
		running = true;
		handler.post( new Runnable() {
			@Override
			public void run() {
				ServerAccessManager manager = ServerAccessManager.getInstance( context );
				// Listeners see events 0, 1 and 3, then 4 or 5. A null profile skips only the
				// upload call, not its events.
				notifyListeners( 0, null );
				PlayerProfile profile = DataAccessManager.getInstance( context ).getProfile();
				if( profile != null ){
					manager.uploadProfile( profile );
				}
				notifyListeners( 1, null );
				notifyListeners( 3, null );
				try{
					manager.updateServerInfo();
					notifyListeners( 4, null );
				}catch( ServerAccessException e ){
					notifyListeners( 5, e );
				}
				// Uses the same lock that the synchronized sync method holds, so sync reads the
				// flag consistently.
				synchronized( ServerSyncManager.this ){
					running = false;
				}
			}
		} );
	}

	/** 0-2 upload started/finished/error, 3-5 download started/finished/error. */
	private void notifyListeners( int event, ServerAccessException e ) {
		// beginBroadcast must be paired with finishBroadcast. The lock keeps two threads from
		// overlapping broadcasts, which RemoteCallbackList does not allow.
		synchronized( this.callbacks ){
			int n = this.callbacks.beginBroadcast();
			for( int i = 0; i < n; i++ ){
				ServerSyncListener l = this.callbacks.getBroadcastItem( i );
				try{
					// Any code above 4 goes to onDownloadError, so 5 and any larger value report a
					// download error.
					switch( event ){
						case 0: l.onUploadStarted(); break;
						case 1: l.onUploadFinished(); break;
						case 2: l.onUploadError( e ); break;
						case 3: l.onDownloadStarted(); break;
						case 4: l.onDownloadFinished(); break;
						default: l.onDownloadError( e ); break;
					}
				}catch( RemoteException ex ){
					ex.printStackTrace();
				}
			}
			this.callbacks.finishBroadcast();
		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		stop();
	}
}

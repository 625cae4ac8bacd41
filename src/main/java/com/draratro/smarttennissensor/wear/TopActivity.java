/*
 * Splash screen that asks the paired device for the live-mode status on each resume and each
 * connection. When a start message arrives, it launches LiveModeActivity and finishes.
 * /MSG_LIVEMODEVIDEO_START passes start type 2, which makes LiveModeActivity go on to the video
 * screen, and /MSG_LIVEMODE_START passes type 0.
 */
package com.draratro.smarttennissensor.wear;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.wearable.MessageEvent;
import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.util.AppLogger;

public class TopActivity extends WearBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_splash);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		getConnectionManager().sendMessage("/MSG_REQ_LIVEMODE_STATUS",null);
	}

    @Override
    public void onMessageReceived(String path, MessageEvent messageEvent) {
        super.onMessageReceived(path,messageEvent);
        
        // While AriakeApplication's counter is above 1, any incoming message only closes this
        // screen, without navigating.
        if(1 < AriakeApplication.getActiveCount()) {
        	// ToDo:Activity が2枚存在している可能性があるのを破棄
        	finish();
        }
        else {
	        if(path.equals("/MSG_LIVEMODEVIDEO_START")) {
	        	Intent intent = new Intent(this, LiveModeActivity.class);
	        	intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
		        intent.putExtra("com.draratro.smarttennissensor.app.LiveModeActivity.EXTRA_START_TYPE", 2);
	        	startActivity(intent);
	        	finish();
	        }
	        if(path.equals("/MSG_LIVEMODE_START")) {
	        	Intent intent = new Intent(this, LiveModeActivity.class);
	        	intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
		        intent.putExtra("com.draratro.smarttennissensor.app.LiveModeActivity.EXTRA_START_TYPE", 0);
		        startActivity(intent);
	        	finish();
	        }
        }
    }
    
    @Override
    public void onConnected(){
		super.onConnected();
		// The status request is sent on every connection as well as on every resume.
		getConnectionManager().sendMessage("/MSG_REQ_LIVEMODE_STATUS",null);
		AppLogger.logDebug("TopActivity","onConnected():");
    }
}

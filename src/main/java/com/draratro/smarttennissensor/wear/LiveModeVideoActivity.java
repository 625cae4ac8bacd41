/*
 * Video live-mode screen: a VideoFragment shows shot data, tag count, recording state and pause
 * state. Incoming data and message paths are mapped to numbered handler messages. The handler then
 * updates the fragment, or returns to TopActivity and finishes. Live-mode start, live-mode end,
 * video end and disconnect each lead back to TopActivity. Only the start and video-end paths first
 * set result RESULT_FIRST_USER + 1.
 */
package com.draratro.smarttennissensor.wear;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.draratro.smarttennissensor.util.AppLogger;
import com.draratro.smarttennissensor.widget.ShotParser;
import com.draratro.smarttennissensor.wear.fragment.VideoFragment;

public class LiveModeVideoActivity extends WearBaseActivity {
	
	private ShotParser.ShotData2 shotData;
	/**
	 * Holds the VideoFragment created in onCreate; every handler case except the navigation ones
	 * calls into it.
	 */
	private VideoFragment sensorFragment;
	private Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// Cases 0 and 1 set the recording flag from the REC_STATUS paths, and 2 and 6 return
			// to TopActivity without a result. Case 3 returns with a result, 4 sets the tag count,
			// and 5 shows the latest shot.
			switch(msg.what){
			case 0:
				sensorFragment.setRecording(true);
				break;
			case 1:
				sensorFragment.setRecording(false);
				break;
			case 2:{
				Intent intent = new Intent(LiveModeVideoActivity.this, TopActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
				startActivity(intent);
				finish();
				break;
			}
			case 3:{
				// setResult has to run before finish for the result to be delivered with this
				// activity.
				setResult(Activity.RESULT_FIRST_USER + 1);
				Intent intent = new Intent(LiveModeVideoActivity.this, TopActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
				startActivity(intent);
				finish();
				break;
			}
			case 4:
				sensorFragment.setTagNum(msg.arg1);
				break;
			case 5:
				if (shotData != null) {
					sensorFragment.setShotData(shotData);
					showShotData(shotData);
				}
				break;
			case 6:{
				Intent intent = new Intent(LiveModeVideoActivity.this, TopActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
				startActivity(intent);
				finish();
				break;
			}
			// RESUME path sends 7 and PAUSE sends 8.
			case 7:
				setRunning(true);
				sensorFragment.setPaused(false);
				break;
			case 8:
				setRunning(false);
				sensorFragment.setPaused(true);
				break;
			}
			return false;
		}
	});

	@Override
	public void onDataReceived(String path, int method, DataMap data) {
		super.onDataReceived(path,method, data);
		AppLogger.logDebug("LiveModeVideoActivity","Recv Data :" + path);
	    if ((method == 1)) {
	        if (path.compareTo("/LIVEMODE_SHOTDATA") == 0) {
	        	// Here the connection is checked only for shot-data events, not for every data
	        	// event.
	        	checkConnection();
	        	shotData = ShotParser.parse(data);
				Message msg = handler.obtainMessage(5);
				handler.sendMessage(msg);
	        }
	    }
	}
	
	@Override
    public void onMessageReceived(String path, MessageEvent messageEvent) {
		// For messages, checkConnection runs before the base handler and applies to every path.
		checkConnection();
        super.onMessageReceived(path,messageEvent);
		AppLogger.logDebug("LiveModeVideoActivity","Recv Msg :" + path);

	    if(path.equals("/MSG_LIVEMODE_START")){
	    	Message msg = handler.obtainMessage(3);
			handler.sendMessage(msg);
	    }
	    if(path.equals("/MSG_LIVEMODE_END")){
	    	Message msg = handler.obtainMessage(2);
			handler.sendMessage(msg);
	    }
	    if(path.equals("/MSG_LIVEMODEVIDEO_END")){
	    	Message msg = handler.obtainMessage(3);
			handler.sendMessage(msg);
	    }
	    
	    if(path.compareTo("/MSG_TAG_NUM") == 0){
	    	Message msg = handler.obtainMessage(4);
	    	// The first payload byte is the tag count; as a signed byte, values above 127 arrive
	    	// negative.
	    	msg.arg1 = messageEvent.getData()[0];
			handler.sendMessage(msg);
	    }
	    if(path.compareTo("/MSG_REC_STATUS_RECORDING")  == 0){
	    	Message msg = handler.obtainMessage(0);
			handler.sendMessage(msg);
	    }
	    if(path.compareTo("/MSG_REC_STATUS_PREVIEW") == 0){
	    	Message msg = handler.obtainMessage(1);
			handler.sendMessage(msg);
	    }
	    if(path.compareTo("/MSG_LIVEMODEVIDEO_PAUSE") == 0){
	    	Message msg = handler.obtainMessage(8);
			handler.sendMessage(msg);
	    }
	    if(path.compareTo("/MSG_LIVEMODEVIDEO_RESUME") == 0){
	    	Message msg = handler.obtainMessage(7);
			handler.sendMessage(msg);
	    }
	    
	}
	
	@Override
	public void onDisconnected() {
		super.onDisconnected();
	    Message msg = handler.obtainMessage(6);
		handler.sendMessage(msg);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    sensorFragment = new VideoFragment(getFragmentManager());
	    showFragment(sensorFragment);
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        
        handler.removeCallbacksAndMessages(null);
        handler = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Only the tag count is requested on resume, and the recording state changes only when
		// REC_STATUS messages arrive.
		getConnectionManager().sendMessage("/MSG_REQ_TAG_NUM", null);
	}
}

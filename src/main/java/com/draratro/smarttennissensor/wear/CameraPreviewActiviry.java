/*
 * Shows preview images sent by the paired device and keeps requesting new frames. onResume starts
 * the loop through scheduleFrameRequest, which posts message 4 no more often than every
 * FRAME_INTERVAL ms. Message 4 sends the request. A /SEND_PREVIEW_IMAGE data event stores the
 * bitmap and posts message 3, which draws it and schedules the next request. Every callback posts
 * to the handler created with the activity, so view work runs on the main thread. End and
 * recording messages, a disconnect, or a tap on the image close the screen, some with a result
 * code.
 */
package com.draratro.smarttennissensor.wear;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.draratro.smarttennissensor.R;

public class CameraPreviewActiviry extends WearBaseActivity implements View.OnClickListener{
	
	/**
	 * Minimum gap in milliseconds between two preview requests.
	 */
	private static final int FRAME_INTERVAL = 50;
	
	private ImageView previewView;
	private long lastRequestTime = 0;
	private Bitmap previewBitmap;
	
	private Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// Cases 0, 2 and 5 finish the screen. Case 2 sets result RESULT_FIRST_USER + 1 and
			// case 5 sets RESULT_FIRST_USER + 2. Case 1 does nothing, case 3 draws the stored
			// frame, and case 4 sends a frame request.
			switch(msg.what){
			case 0:
				finish();
				break;
			case 1:
				break;
			case 2:
				setResult(Activity.RESULT_FIRST_USER + 1);
				finish();
				break;
			case 3:
				previewView.setImageBitmap(previewBitmap);
				// The next request is chained to each frame that arrives, so the request rate
				// follows the rate at which frames come back.
				scheduleFrameRequest();
				break;
			case 4:
				requestPreviewImage();
				break;
			case 5:
				setResult(Activity.RESULT_FIRST_USER + 2);
				finish();
				break;
			}
			return false;
		}
	});
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_preview);
		previewView = (ImageView) findViewById(R.id.camera_preview);
		previewView.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		handler.removeCallbacksAndMessages(null);
		// Nulled so scheduleFrameRequest stops posting after destroy; the receive callbacks stop at
		// onPause (WearBaseActivity).
		handler = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Each resume restarts the request loop, and the window flag keeps the display awake while
		// the preview runs.
		scheduleFrameRequest();
		
		// スクリーンスリープを抑制する
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	private void scheduleFrameRequest(){
		// If the last request was 20 ms ago, message 4 is delayed by 30 ms. At 50 ms or more,
		// including the first call when lastRequestTime is 0, it is sent at once.
		long interval = System.currentTimeMillis() - lastRequestTime;
		if(handler != null) {
			if(interval < FRAME_INTERVAL) {
				handler.sendMessageDelayed(handler.obtainMessage(4), FRAME_INTERVAL - interval);
			}
			else {
				handler.obtainMessage(4).sendToTarget();
			}
		}		
	}
	
	private void requestPreviewImage(){
		int height = previewView.getHeight();
		byte[] sendData = new byte[2];
		sendData[0] = (byte) (height / 10);
		// scheduleFrameRequest measures its interval from this timestamp.
		lastRequestTime = System.currentTimeMillis();
		
		getConnectionManager().sendMessage("/SEND_REQ_PREVIEW_IMAGE",null);
	}

	@Override
	public void onClick(View arg) {
		finish();
	}
	
    @Override
    public void onDataReceived(String path, int method, DataMap data) {
    	super.onDataReceived(path, method, data);
    	// Only events with method 1 are handled. The bitmap is kept in a field and read later,
    	// when message 3 is handled on the main thread.
    	if ((method == 1)) {
    		if (path.compareTo("/SEND_PREVIEW_IMAGE") == 0) {
    			previewBitmap = getConnectionManager().getBitmap(data, "KEY_PREVIEW_IMAGE");
    			Message msg = handler.obtainMessage(3);
        		handler.sendMessage(msg);
    		}
    	}
    }
    
    @Override
    public void onMessageReceived(String path, MessageEvent messageEvent) {
        super.onMessageReceived(path,messageEvent);
        if(path.equals("/MSG_LIVEMODEVIDEO_END")){
        	Message msg = handler.obtainMessage(2);
    		handler.sendMessage(msg);
        }
        if(path.equals("/MSG_LIVEMODE_END")){
        	Message msg = handler.obtainMessage(5);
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
    }
    
    @Override
    public void onDisconnected(){
    	super.onDisconnected();
    	// A disconnect uses the same path as the video-end message, finishing with
    	// RESULT_FIRST_USER + 1.
    	Message msg = handler.obtainMessage(2);
		handler.sendMessage(msg);
    }

}

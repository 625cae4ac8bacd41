/*
 * Live-mode screen that shows shot data, tag count and sensor state in a SensorFragment. Data and
 * message callbacks parse the payload or match the path, then post a numbered message. The handler
 * then updates the fragment, the running state or an error dialog, or switches to TopActivity or
 * LiveModeVideoActivity and finishes. onResume sends tag-count and sensor-status requests, and the
 * incoming paths handled include /MSG_TAG_NUM and the sensor connect and disconnect messages. A
 * launch extra EXTRA_START_TYPE of 2 makes the screen hand straight over to the video screen.
 */
package com.draratro.smarttennissensor.wear;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.util.AppLogger;
import com.draratro.smarttennissensor.widget.ShotParser;
import com.draratro.smarttennissensor.wear.fragment.SensorFragment;

public class LiveModeActivity extends WearBaseActivity {

	private SensorFragment sensorFragment;
	/**
	 * Latest parsed shot. onDataReceived writes it and message 2 reads it on the handler.
	 */
	private ShotParser.ShotData2 shotData;
	/**
	 * Holds at most one dialog; dismissDialog clears the field so that a later error can be shown.
	 */
	private AlertDialog dialog;

	private Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// Cases 1 and 7 return to TopActivity after live-mode end and after a disconnect, and
			// case 4 moves to the video screen. Cases 5 and 8 mark the screen as running, while 6
			// and 9 mark it as stopped. Case 6 also shows the sensor-disconnect dialog, and case 5
			// closes it.
			switch (msg.what) {
			case 1: {
				Intent intent = new Intent(LiveModeActivity.this,
						TopActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
				startActivity(intent);
				finish();
				break;
			}
			case 2:
				// shotData is still null if message 2 was posted from onCreate before any data
				// arrived, and nothing is drawn then.
				if (shotData != null) {
					sensorFragment.setShotData(shotData);
					showShotData(shotData);
				}
				break;
			case 3:
				sensorFragment.setTagNum(msg.arg1);
				break;
			case 4: {
				Intent intent = new Intent(LiveModeActivity.this,
						LiveModeVideoActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
				startActivity(intent);
				finish();
				break;
			}
			case 5:
				dismissDialog();
				sensorFragment.setActive(true);
				setRunning(true);
				break;
			case 6:
				showErrorDialog(1);
				sensorFragment.setActive(false);
				setRunning(false);
				break;
			case 7: {
				Intent intent = new Intent(LiveModeActivity.this,
						TopActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
				startActivity(intent);
				finish();
				break;
			}
			case 8:
				setRunning(true);
				sensorFragment.setActive(true);
				break;
			case 9:
				setRunning(false);
				sensorFragment.setActive(false);
				break;
			}
			return false;
		}
	});
	
	private void dismissDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}
	
	private void showErrorDialog(int errorId) {
		// Returns early while a dialog is open, so repeated disconnect messages don't stack
		// dialogs.
		if (dialog != null) {
			return;
		}
		String message = null;
		switch (errorId) {
			case 1:
				message = getString(R.string.wear_dialog_err_sensor_disconnect);
				break;
			// Any other id builds the dialog with a null message, keeping only the title and the
			// OK button.
			default:
				message = null;
			break;
		}
		
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.wear_dialog_sensor_status);
        builder.setMessage(message);
        builder.setPositiveButton(getString(android.R.string.ok), null);
		dialog = builder.create();
		dialog.show();
	}

	@Override
	public void onDataReceived(String path, int method, DataMap data) {
		super.onDataReceived(path, method, data);
		AppLogger.logDebug("LiveModeActivity","Recv Data :" + path);
		checkConnection();
		// Only method 1 events with the shot-data path are parsed; other data events only trigger
		// the log and checkConnection.
		if ((method == 1)) {
			if (path.compareTo("/LIVEMODE_SHOTDATA") == 0) {
				shotData = ShotParser.parse(data);
				Message msg = handler.obtainMessage(2);
				handler.sendMessage(msg);
			}
		}
	}

	@Override
	public void onMessageReceived(String path, MessageEvent messageEvent) {
		super.onMessageReceived(path, messageEvent);
		AppLogger.logDebug("LiveModeActivity","Recv Message :" + path);
		checkConnection();
		if (path.equals("/MSG_LIVEMODEVIDEO_START")) {
			Message msg = handler.obtainMessage(4);
			handler.sendMessage(msg);
		}
		if (path.equals("/MSG_LIVEMODE_END")) {
			Message msg = handler.obtainMessage(1);
			handler.sendMessage(msg);
		}

		if (path.compareTo("/MSG_TAG_NUM") == 0) {
			Message msg = handler.obtainMessage(3);
			// The tag count is the first payload byte, so the payload needs at least one byte.
			// Because a Java byte is signed, values above 127 arrive negative.
			msg.arg1 = messageEvent.getData()[0];
			handler.sendMessage(msg);
		}

		if (path.equals("/MSG_SENSOR_CONNECT")) {
			Message msg = handler.obtainMessage(5);
			handler.sendMessage(msg);
		}

		if (path.equals("/MSG_SENSOR_DISCONNECT")) {
			Message msg = handler.obtainMessage(6);
			handler.sendMessage(msg);
		}

		if (path.compareTo("/MSG_LIVEMODE_PAUSE") == 0) {
			Message msg = handler.obtainMessage(9);
			handler.sendMessage(msg);
		}
		if (path.compareTo("/MSG_LIVEMODE_RESUME") == 0) {
			Message msg = handler.obtainMessage(8);
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onDisconnected() {
		super.onDisconnected();
		Message msg = handler.obtainMessage(7);
		handler.sendMessage(msg);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment must exist before any handler message runs, because most cases call into
		// it.
		sensorFragment = new SensorFragment(getFragmentManager());
		showFragment(sensorFragment);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// With start type 2, message 4, which switches to LiveModeVideoActivity, is queued
			// ahead of message 2.
			if (extras.getInt("com.draratro.smarttennissensor.app.LiveModeActivity.EXTRA_START_TYPE", 0) == 2) {
				Message msg = handler.obtainMessage(4);
				handler.sendMessage(msg);
			}
			if (extras.getInt("com.draratro.smarttennissensor.app.LiveModeActivity.EXTRA_START_TYPE", 0) == 2) {
				Message msg = handler.obtainMessage(2);
				handler.sendMessage(msg);
			}
			// The page to show comes from EXTRA_PAGE and defaults to 0 when it is missing.
			showPage(extras.getInt("com.draratro.smarttennissensor.app.LiveModeActivity.EXTRA_PAGE", 0));
		}

	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Removing queued messages stops them from touching the fragment or starting activities
        // after destroy.
        handler.removeCallbacksAndMessages(null);
        handler = null;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Both requests are sent on every resume, so the tag count and sensor state are refreshed
		// each time the screen returns.
		getConnectionManager().sendMessage("/MSG_REQ_TAG_NUM", null);
		getConnectionManager().sendMessage("/MSG_REQ_SENSOR_STATUS", null);

		checkConnection();
	}

}

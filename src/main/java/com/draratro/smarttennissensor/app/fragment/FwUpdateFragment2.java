/*
 * Sends new firmware to the sensor and shows its progress. onCreateView binds the views, starts
 * the LED animation and registers for the service. onServiceReady adds a state listener and a
 * firmware listener, then passes the firmware binary path to the service if the file exists. Both
 * listeners run on binder threads and post messages to a Handler, which updates the views and
 * tells the FwUpdateListener: onSendStart2, onSendFinish2, onSensorRemoved, and onResult with 0
 * for finished or 2 for send or write errors. The firmware version recorded when sending ends is
 * compared on reconnect, and a change is uploaded to the server.
 */
package com.draratro.smarttennissensor.app.fragment;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.AriakeApplication;
import com.draratro.smarttennissensor.app.AriakeApplication.ServiceListener;
import com.draratro.smarttennissensor.app.HelpActivity;
import com.draratro.smarttennissensor.server.ServerAccessManager;
import com.draratro.smarttennissensor.service.IAriakeService;
import com.draratro.smarttennissensor.service.IFWUpdateListener;
import com.draratro.smarttennissensor.service.SensorStateListener;
import com.draratro.smarttennissensor.service.SensorInfo;
import com.draratro.smarttennissensor.util.AppLogger;
import com.draratro.smarttennissensor.util.AppPaths;
import com.draratro.smarttennissensor.view.parts.AnimationPlayer;

import java.io.File;

public class FwUpdateFragment2 extends Fragment implements ServiceListener {
	
	private static final String LOG_TAG = "SensorFwUpdate";
	private IAriakeService service = null;
	private FwUpdateListener listener;
	private ProgressBar progressBar;
	private TextView messageText;
	private TextView subMessageText;
	private TextView percentText;
	private TextView byteText;
	private ImageView disconnectImage;
	private ImageView sensorImage;
	private ImageView sensorLedImage;
	private FrameLayout ledLayout;
	private AnimationPlayer ledController;
	
	/**
	 * Replaced on service ready and on each reconnect notification.
	 */
	private SensorInfo sensorInfo = null;
	/**
	 * The version read at send finish; null until then, which suppresses the reconnect comparison.
	 */
	private String firmwareVersion = null;

	public interface FwUpdateListener {
		void onSendStart2();
		void onResult(int state);
		void onSendFinish2();
		void onSensorRemoved();
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflator, container, savedInstanceState);
		RelativeLayout view = (RelativeLayout) inflator.inflate(R.layout.fwupdate_senddata, null);
		
		progressBar = (ProgressBar)view.findViewById(R.id.sensor_fw_update_progressbar);
		messageText = (TextView)view.findViewById(R.id.sensor_fw_update_msg);
		subMessageText = (TextView)view.findViewById(R.id.sensor_fw_update_msg2);
		subMessageText.setVisibility(View.GONE);
		subMessageText.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
		        // ヘルプ画面を開く
		        Intent helpintent = new Intent(getActivity(), HelpActivity.class);
		        helpintent.putExtra("com.draratro.sprots.ariake.helpkind", 12);
		        startActivity(helpintent);				
			}
		});
		
		percentText = (TextView)view.findViewById(R.id.sensor_fw_update_progress_percent);

		byteText = (TextView)view.findViewById(R.id.sensor_fw_update_progress_byte);
		byteText.setVisibility(View.INVISIBLE);
	
		((AriakeApplication) getActivity().getApplicationContext()).addServiceListener(this);
		
		ledController = new AnimationPlayer();
		// Recycled once setup and start have run, so it must not be read after that.
		TypedArray ledResources = getResources().obtainTypedArray(R.array.fwupdate_led);
		ledController.setup(this, view, ledResources);
		ledController.start();
		ledResources.recycle();
		

		sensorLedImage = (ImageView)view.findViewById(R.id.sensor_fw_update_sensor_led_image);
		ledLayout = (FrameLayout)view.findViewById(R.id.sensor_fw_update_led);
		sensorImage = (ImageView)view.findViewById(R.id.sensor_fw_update_sensor_image);
		disconnectImage = (ImageView)view.findViewById(R.id.sensor_fw_update_sensor_image_disconnect);
		
		return view;
	}
	
	@Override
	public void onDestroyView() {

		if (service != null) {

			// Sensor Receive Service
			try {
				// The listeners are removed before the service is stopped, so the callbacks
				// triggered by stop do not reach this screen.
				service.removeStatusListener(stateListener);
				service.removeFwUpdateListener(sensorListener);
				service.stop();
				
			} catch (RemoteException e) {
				AppLogger.logError(LOG_TAG, 
						"onServiceDisconnected():Exception occurs in removeSensorStateListener.");
			}
		}
		
		((AriakeApplication) getActivity().getApplicationContext()).removeServiceListener(this);
		service = null;
		// Listeners were removed above, so no new messages arrive; clearing the queue keeps queued
		// ones from reaching destroyed views.
		handler.removeCallbacksAndMessages(null);
		super.onDestroyView();
	}

	
	public void setListener(FwUpdateListener listener) {
		this.listener = listener;
	}

	@Override
	public void onServiceReady(IAriakeService service) {
		// Sensor Receive Service
		this.service = service;
		if (this.service != null) {
			// If registration throws, the steps after it are skipped and no firmware is sent.
			try {
				this.service.addStatusListener(stateListener);
				this.service.addFwUpdateListener(sensorListener);
				this.sensorInfo = this.service.getSensorInfo();
				sendFirmware();
			} catch (RemoteException e) {
				AppLogger.logError(LOG_TAG, "onServiceConnected():Exception occurs in addSensorMonitorListener.");
			}
		}
		else
		{
			AppLogger.logError(LOG_TAG, "onServiceConnected() : mAriakeService is null.");		
		}
	}
	
	private void sendFirmware() {
		try {
			File file = new File(AppPaths.getAriakeBinFile(getActivity()));
			// A missing binary is only logged; no message is posted, so the screen stays in its
			// initial state and the listener is not called.
			if(file.exists()) {
				//Ready
				AppLogger.logDebug(LOG_TAG, "SensorFwUpdate FwBinary Send StartReq ");
				service.sendMessage(file.getAbsolutePath());
		
			} else {
				//Bin有無エラー
				AppLogger.logError(LOG_TAG, "SensorFwUpdate");
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	private SensorStateListener stateListener = new SensorStateListener.Stub() {
		@Override
		public void onStateChanged(int state) throws RemoteException {
			
			// The posted message is ignored by the handler; the work below runs directly on the
			// binder thread.
			handler.obtainMessage(MSG_CHANGED_SENSOR_STATE_CHANGED).sendToTarget();
			AppLogger.logDebug(LOG_TAG,"[onStateChange] state=" + state);
			
			// state 2: sensor connected
			if (2 == state) {	
				sensorInfo = service.getSensorInfo();
				if (sensorInfo != null) {
					String currentfw = sensorInfo.getFirmwareVersion();
					// Both versions must be known and differ. The upload passes the current
					// version first and the recorded one second.
					if(firmwareVersion != null && currentfw !=null && !firmwareVersion.equals(currentfw)) {
						ServerAccessManager.getInstance(getActivity().getApplicationContext()).uploadStateTypeChange("FirmUpdate", currentfw, firmwareVersion);
					}
				}
			}
		}

		@Override
		public void onSensorInfoUpdated(SensorInfo info) {
			handler.obtainMessage(MSG_CHANGED_SENSOR_INFO_UPDATED).sendToTarget();
		}

		@Override
		public void onStatusChanged(int err) {
			AppLogger.logDebug(LOG_TAG, "SensorFwUpdate onSensorNotify() err = " + err);
			// Unlisted codes are ignored; the three write-error codes share one message and keep
			// the code in arg1.
			switch(err) {
				case 4102:
					handler.obtainMessage(MSG_FW_UPDATE_FINISHED).sendToTarget(); 
					break;
				case 4105:
					handler.obtainMessage(MSG_OPENED_RECEIVE_SERVICE).sendToTarget(); 
					break;
				case 4112:
				case 4113:
				case 8195:
					handler.obtainMessage(MSG_OCCURRED_WRITE_ERROR, err,0).sendToTarget();
					break;
				default:
					break;
			}
		}
	};
	
	private IFWUpdateListener sensorListener = new IFWUpdateListener.Stub() {
		
		@Override
		public void onSendFinish() {
			// The pre-update firmware version is kept for the comparison on reconnect.
			AppLogger.logDebug(LOG_TAG, "SensorFwUpdate onSendFinish() ");	
			if(sensorInfo != null) {
				firmwareVersion = sensorInfo.getFirmwareVersion();
			}
			handler.obtainMessage(MSG_BINARY_SEND_FINISH).sendToTarget();
		}

		@Override
		public void onProgress(int current, int total) {
			handler.obtainMessage(MSG_BINARY_SEND_PROGRESS, current, total).sendToTarget();
		}

		@Override
		public void onError(int err) {
			handler.obtainMessage(MSG_OCCURRED_SEND_ERROR, err, 0).sendToTarget();
			AppLogger.logError(LOG_TAG, "SensorFwUpdate onError() err = " + err);
		}

		@Override
		public void onSendStart() {
			AppLogger.logDebug(LOG_TAG, "SensorFwUpdate onSendStart() ");
			handler.obtainMessage(MSG_BINARY_SEND_START_RESPONSE).sendToTarget();	

		}

		// No message is posted, so cancellation leaves the screen as it was.
		@Override
		public void onCancelled() {
			
		}
	};
	
	/**
	 * The values only need to be distinct within this handler; declaration order does not matter.
	 */
	private final static int MSG_CHANGED_SENSOR_STATE_CHANGED = 1;
	private final static int MSG_CHANGED_SENSOR_INFO_UPDATED = 2;
	private final static int MSG_OPENED_RECEIVE_SERVICE = 6;
	private final static int MSG_BINARY_SEND_PROGRESS = 4;
	private final static int MSG_BINARY_SEND_FINISH = 5;
	private final static int MSG_OCCURRED_SEND_ERROR = 8;
	private final static int MSG_CLOSED_RECEIVE_SERVICE = 10;
	private final static int MSG_OCCURRED_WRITE_ERROR = 9;
	private final static int MSG_FW_UPDATE_FINISHED = 7;
	private final static int MSG_BINARY_SEND_START_RESPONSE = 3;
	
	/**
	 * Created from a field initializer, so it uses the looper of the thread constructing the
	 * fragment.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CLOSED_RECEIVE_SERVICE:
				onReadyIdle();
				if (listener != null) listener.onResult(1);
				break;

			case MSG_BINARY_SEND_START_RESPONSE:
				onSendStartDone();
				if (listener != null) listener.onSendStart2();
				break;
			case MSG_BINARY_SEND_FINISH:
				showCheckData();
				if (listener != null) listener.onSendFinish2();
				break;			
			case MSG_FW_UPDATE_FINISHED:
				showFinish();
				if (listener != null) listener.onResult(0);
				break;
			case MSG_BINARY_SEND_PROGRESS:
				showProgress(msg.arg1, msg.arg2);
				break;
			// Send and write errors both report code 2; only the shown message differs.
			case MSG_OCCURRED_SEND_ERROR:
				showSendError(msg.arg1);
				if (listener != null) listener.onResult(2);
				break;
			case MSG_OCCURRED_WRITE_ERROR:
				showWriteError(msg.arg1);
				if (listener != null) listener.onResult(2);
				break;
			case MSG_OPENED_RECEIVE_SERVICE:	// 腕に付けた時にここに飛んでくる
				showWriteData();
				if (listener != null) listener.onSensorRemoved();
				break;
			case MSG_CHANGED_SENSOR_INFO_UPDATED:
			case MSG_CHANGED_SENSOR_STATE_CHANGED:
				break;
			default:
				break;
			}

			return false;
		}
	});
	
	
	private void onSendStartDone() {

	}	
	
	private void showSendError(int err) {
		messageText.setText(R.string.fwupdate_send_data_err_msg);
		subMessageText.setVisibility(View.GONE);
		showDisconnected();
	}
	
	private void showWriteError(int err) {
		messageText.setText(getResources().getString(R.string.fwupdate_write_data_err_msg));
		subMessageText.setVisibility(View.GONE);
		showDisconnected();
	}
	
	private void showProgress(int current, int total)
	{		
		messageText.setText(R.string.fwupdate_send_data_msg);
		subMessageText.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		
		int perrent = 0;
		
		// A total of zero or less leaves the numbers unchanged. Sizes use decimal thousands with
		// one truncated digit: total 123456 gives "123.4KB", current 45678 gives "45.6KB", and
		// 4567800 / 123456 yields "36%".
		if( total > 0 )
		{
			progressBar.setProgress(current);
			progressBar.setMax(total);
			
			perrent = (current * 100)/total;
			percentText.setText(Integer.toString(perrent) + "%");
			
			String maxVal = Integer.toString(total/1000) + "." + Integer.toString((total%1000)/100) + "KB";
			String currentVal = Integer.toString(current/1000) + "." + Integer.toString((current%1000)/100) + "KB";
			
			byteText.setText(currentVal + "/" + maxVal);
		}
	}
	
	/**
	 * Hides all progress views while the sensor checks the received data.
	 */
	private void showCheckData() {
		progressBar.setVisibility(View.INVISIBLE);
		byteText.setVisibility(View.INVISIBLE);
		percentText.setVisibility(View.INVISIBLE);
		messageText.setText(R.string.fwupdate_check_data_msg);
		subMessageText.setVisibility(View.GONE);
	}
	
	private void showWriteData() {
		messageText.setText(R.string.fwupdate_write_data_msg);
		subMessageText.setText(R.string.fwupdate_write_data_msg2);
		subMessageText.setVisibility(View.GONE);
		showDisconnected();
	}
	
	private void showFinish() {
		messageText.setText(R.string.fwupdate_finish_msg);
		subMessageText.setVisibility(View.GONE);
		ledLayout.setVisibility(View.GONE);
	}
	
	/**
	 * Stops the LED animation and swaps the LED image for the plain sensor image plus the
	 * disconnect overlay.
	 */
	private void showDisconnected() {
		ledController.stop();
		sensorLedImage.setVisibility(View.GONE);
		sensorImage.setVisibility(View.VISIBLE);
		disconnectImage.setVisibility(View.VISIBLE);
	}
	

	private void onReadyIdle() {
	}

}

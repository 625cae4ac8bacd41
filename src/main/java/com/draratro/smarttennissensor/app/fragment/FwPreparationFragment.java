/*
 * Runs the data sync that precedes a sensor firmware update. Service callbacks arrive on a binder
 * thread and are reposted to a main-thread Handler, which updates the progress views, the syncing
 * flag and the PreparationListener. onCreateView creates the handler and registers for the service
 * last. onServiceReady then adds the sync listener and, if the service is active, posts the start
 * message that shows the sync button and the racket. The sync button starts calibration, and a
 * missing racket model prompts the user to choose one. The result codes are 0 for completed or no
 * data, 1 for failed and 2 for cancelled.
 */
package com.draratro.smarttennissensor.app.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.AriakeApplication;
import com.draratro.smarttennissensor.app.AriakeApplication.ServiceListener;
import com.draratro.smarttennissensor.app.RacketAssignmentActivity;
import com.draratro.smarttennissensor.app.setup.AlertDialogFragment;
import com.draratro.smarttennissensor.app.setup.AlertDialogFragment.AlertDialogListener;
import com.draratro.smarttennissensor.data.MatchInfo;
import com.draratro.smarttennissensor.data.RacketModel;
import com.draratro.smarttennissensor.dataaccess.DataAccessManager;
import com.draratro.smarttennissensor.service.IAriakeService;
import com.draratro.smarttennissensor.service.SensorSyncListener;
import com.draratro.smarttennissensor.service.SensorInfo;
import com.draratro.smarttennissensor.util.AppLogger;
import com.draratro.smarttennissensor.view.parts.AriakeTextView;

public class FwPreparationFragment extends Fragment implements
		OnClickListener, ServiceListener, AlertDialogListener {
	private IAriakeService service = null;
	private Handler handler;
	private ProgressBar progressBar;
	private PreparationListener listener;
	
	private AriakeTextView messageText;
	private TextView percentText;
	private TextView byteText;
	private AriakeTextView racketText;
	private Button syncButton;
	
	private SensorInfo sensorInfo;
	private RelativeLayout racketArea;

	public interface PreparationListener {
		void onResult(int state);
	}

	/**
	 * Set true on sync start and false on every terminal message; read through isSyncing.
	 */
	private boolean syncing = false;
	/**
	 * Kept from the sync-started message; the progress display uses the total carried by each
	 * progress message instead.
	 */
	int syncTotal;

	/**
	 * Each callback only posts a message with its counts in arg1 and arg2, so all view changes
	 * happen on the handler's thread.
	 */
	private SensorSyncListener serviceListener = new SensorSyncListener.Stub() {

		@Override
		public void onSyncStarted(int totalDataCount) {
			handler.obtainMessage(
					MSG_SENSOR_SYNC_STARTED, totalDataCount, 0)
					.sendToTarget();
		}

		@Override
		public void onSyncProgress(int totalDataCount, int syncCount) {
			// arg1 is the synced count and arg2 the total, the order showSyncProgress expects.
			handler.obtainMessage(MSG_SENSOR_SYNC_PROGRESS,
					syncCount, totalDataCount).sendToTarget();
		}

		@Override
		public void onSyncCompleted(int syncCount) {
			handler.obtainMessage(MSG_SENSOR_SYNC_COMPLETED, syncCount, 0).sendToTarget();

		}
		
		@Override
		public void onSyncFailed(int errorType) {
			handler.obtainMessage(MSG_SENSOR_SYNC_FAILED, errorType, 0).sendToTarget();
		}
		
		@Override
		public void onSyncCancelled(int totalDataCount) {
			handler.obtainMessage(MSG_SENSOR_SYNC_CANCELLED, totalDataCount, 0).sendToTarget();
		}
	
	};

	private static final int MSG_SENSOR_SYNC_STARTED = 1;
	private static final int MSG_SENSOR_SYNC_PROGRESS = 2;
	private static final int MSG_SENSOR_SYNC_COMPLETED = 3;
	private static final int MSG_SENSOR_SYNC_CANCELLED = 4;
	private static final int MSG_SENSOR_SYNC_FAILED = 5;	
	private static final int MSG_SENSOR_REC_SERVICE_OPENED = 6;
	private static final int MSG_SENSOR_NODATA = 7;	
	private static final String LOG_TAG = "FwUpdateSensorSync";

	private void openRacketAssignment() {
		final Intent intent = new Intent(getActivity(), RacketAssignmentActivity.class);
		// sensorInfo is set only when the service was active at onServiceReady, so it may still
		// be null here; the activity then opens without a racket model.
		MatchInfo matchInfo = sensorInfo != null ? sensorInfo.getMatchInfo() : null;
        if (matchInfo != null) {
        	// The match info's notes value is passed under the racket model id extra.
        	intent.putExtra("RacketAssignmentActivity.RacketModelId", matchInfo.getNotes());
        }
		// NEW_TASK lets the activity start outside the caller's task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	/**
	 * Locks the sync button and racket area while syncing; showSyncError is what unlocks them
	 * again.
	 */
	private void startSync(int total) {
		syncButton.setEnabled(false);
		racketArea.setEnabled(false);
		
		progressBar.setVisibility(View.VISIBLE);
		percentText.setVisibility(View.VISIBLE);
		
		// A zero total is replaced by 1 so the bar keeps a positive maximum.
		if (total == 0) {
			progressBar.setMax(1);
		} else {
			progressBar.setMax(total);
		}
		
		messageText.setText(R.string.sensor_fwupdate_sync_progress);
		syncTotal = total;
	}
	
	/**
	 * Resets the bar to 0 of 100 and reveals the sync button; whether it is enabled is decided by
	 * updateRacketInfo.
	 */
	private void showSyncStart(int total) {
		messageText.setText(R.string.sensor_fw_update_sync_msg);
		percentText.setText("0%");
		progressBar.setVisibility(View.VISIBLE);
		percentText.setVisibility(View.VISIBLE);
		progressBar.setProgress(0);
		progressBar.setMax(100);
		syncButton.setVisibility(View.VISIBLE);
		updateRacketInfo();
	}
	
	private void showSyncProgress(int sycned, int total) {
		progressBar.setVisibility(View.VISIBLE);
		percentText.setVisibility(View.VISIBLE);

		// A total of zero or less skips the update and avoids dividing by zero. With 30 of 120
		// synced, p is 3000 / 120 = 25, giving "25%" and "30/120".
		if (total > 0) {
			progressBar.setProgress(sycned);
			progressBar.setMax(total);

			int p = (sycned * 100) / total;
			percentText.setText(Integer.toString(p) + "%");

			final String maxVal = Integer.toString(total);
			final String currentVal = Integer.toString(sycned);

			byteText.setText(currentVal + "/" + maxVal);
		}
	}	
	
	private void showNoData() {
		messageText.setText(R.string.sensor_fwupdate_sync_nodata);
	}
	
	private void showSyncFinished() {
		messageText.setText(R.string.sensor_fwupdate_sync_fin);
		progressBar.setVisibility(View.VISIBLE);
		percentText.setVisibility(View.VISIBLE);
		// Max 1 with progress 1 draws a full bar whatever the sync total was.
		progressBar.setMax(1);
		progressBar.setProgress(1);
		percentText.setText("100%");
	}
	
	private void showSyncError() {
		syncButton.setEnabled(true);
		racketArea.setEnabled(true);
		messageText.setText(R.string.sensor_fwupdate_sync_error);
	}
	
	/**
	 * The Handler has no explicit looper, so it runs on the thread that calls onCreateView.
	 */
	private Handler createHandler() {
		return new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_SENSOR_SYNC_STARTED: {
					syncing = true;
					startSync(msg.arg1);
					break;
				}
				case MSG_SENSOR_SYNC_PROGRESS: {
					showSyncProgress(msg.arg1, msg.arg2);
					break;
				}
				case MSG_SENSOR_SYNC_COMPLETED: {
					syncing = false;
					showSyncFinished();
					if (listener != null)
						listener.onResult(0);
					break;
				}
				case MSG_SENSOR_SYNC_CANCELLED: {
					syncing = false;
					showSyncError();
					if (listener != null)
						listener.onResult(2);
					break;
				}
				// Unlike cancellation, failure leaves the views untouched and only reports code 1.
				case MSG_SENSOR_SYNC_FAILED: {
					syncing = false;
					if (listener != null)
						listener.onResult(1);
					break;
				}
				case MSG_SENSOR_REC_SERVICE_OPENED: {
					showSyncStart(msg.arg1);
					break;
				}
				case MSG_SENSOR_NODATA: {
					syncing = false;
					showNoData();
					if (listener != null)
						listener.onResult(0);
					break;
				}
			
				default:
					break;
				}

				// Returning false lets Handler fall through to its own handleMessage, which a
				// plain Handler leaves empty.
				return false;
			}
		});
	}

	/**
	 * Called on resume and when the service reports ready. With no sensorInfo nothing changes. A
	 * known racket model shows "manufacturer model" and enables syncing. Otherwise syncing is
	 * disabled and, if the service is active, a dialog appears whose buttons open racket
	 * assignment and whose cancel finishes the activity.
	 */
	public void updateRacketInfo() {
		String racketName = getString(R.string.sensor_dialog_msg_not_select_racket);
		if (sensorInfo != null) {
			RacketModel racketModel = DataAccessManager.getInstance(getActivity().getApplicationContext()).getSensorDetail(sensorInfo.getMatchInfo());
			if (racketModel != null) {
				racketName = racketModel.getManufacturer().getText() + " " + racketModel.getModelName();
				syncButton.setEnabled(true);
			} else {
				syncButton.setEnabled(false);
				
				boolean active = false;
				if (service != null) {
					// A RemoteException leaves active false, so no dialog is shown.
					try {
						active = service.isActive();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				
				if (active) {
					AlertDialogFragment dlg = new AlertDialogFragment();
					dlg.setPositiveResource(R.string.common_ok);
					dlg.setMessageResource(R.string.fwupdate_not_select_racket_msg);
					dlg.setCallback(this);
					dlg.showDialog(getFragmentManager());
				}
			}
		    
			racketText.setText(racketName);
		}
	}

	public void setListener(PreparationListener listener) {
		this.listener = listener;
	}

	@Override
	public void onServiceReady(IAriakeService service) {
		this.service = service;
		try {
			this.service.addEventListener(serviceListener);
			if (this.service.isActive()) {
				// sensorInfo is assigned just after this post. When this runs on the handler's
				// thread, the message is processed only after return, so showSyncStart sees
				// sensorInfo set.
				handler.obtainMessage(MSG_SENSOR_REC_SERVICE_OPENED, this.service.getSensorInfo().getDataCount(), 0).sendToTarget();	
				sensorInfo = this.service.getSensorInfo();
			}
		} catch (RemoteException e) {
			AppLogger.logError(LOG_TAG,
					"onServiceConnected():Exception occurs in addSensorStateListener.");
		}
	}
	
	/**
	 * While calibrating, the service is asked to stop; in any other state failure code 1 is
	 * reported directly. Nothing happens before the service is ready.
	 */
	public void stopSync() {
		if (service != null) {
			try {
				// state 3: calibrating
				if (service.getState() == 3) {
					service.stopCalibration();
				} else if (listener != null) {
					listener.onResult(1);
				}
			} catch (RemoteException e) {
				AppLogger.logError(LOG_TAG, 
						"onServiceDisconnected():Exception occurs in removeSensorStateListener.");
			}
		}
	}
	
	public boolean isSyncing() {
		return syncing;
	}

	@Override
	public void onPositiveClick() {
		openRacketAssignment();
	}
	
	// AlertDialogFragmentListener
	@Override
	public void onNegativeClick() {
		openRacketAssignment();
	}
	
	@Override
	public void onCancelled() {
		getActivity().finish();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sensor_fw_update_sync_btn:		
		    try {
				// racketArea is disabled only if startCalibration returned without a
				// RemoteException.
				service.startCalibration();
				racketArea.setEnabled(false);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			break;
		case R.id.racket_area:
			openRacketAssignment();
			break;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the fwupdate preparation layout
		super.onCreateView(inflater, container, savedInstanceState);
		// Must exist before the service listener is registered at the end of this method, because
		// onServiceReady and the sync callbacks post to it.
		handler = createHandler();
		View view = (View)inflater.inflate(R.layout.fwupdate_preparation, null);
		progressBar = (ProgressBar)view.findViewById(R.id.sensor_fw_update_sync_progressbar);
		progressBar.setVisibility(View.INVISIBLE);
		messageText = (AriakeTextView)view.findViewById(R.id.sensor_fw_update_sync_msg);
		percentText = (TextView)view.findViewById(R.id.sensor_fw_update_sync_progress_percent);
		percentText.setVisibility(View.INVISIBLE);
		
		byteText = (TextView)view.findViewById(R.id.sensor_fw_update_sync_progress_byte);
		byteText.setVisibility(View.INVISIBLE);
		
		
		
		syncButton = (Button)view.findViewById(R.id.sensor_fw_update_sync_btn);
		syncButton.setOnClickListener(this);
		syncButton.setVisibility(View.INVISIBLE);
		
		racketText = (AriakeTextView)view.findViewById(R.id.online_value_racket);
		racketArea = (RelativeLayout)view.findViewById(R.id.racket_area);
		racketArea.setOnClickListener(this);
	
		((AriakeApplication) getActivity().getApplicationContext()).addServiceListener(this);
		
		return view;
	}

	@Override
	public void onDestroyView() {
		// Pending messages are dropped first so none touch the views being destroyed.
		handler.removeCallbacksAndMessages(null);

		handler = null;
		if (service != null) {
			try {
				service.removeEventListener(serviceListener);
				// Unregistering before stopping calibration keeps stop-triggered callbacks from
				// posting to the now-null handler.
				service.stopCalibration();
			} catch (RemoteException e) {
				AppLogger.logError(LOG_TAG,
						"onServiceDisconnected():Exception occurs in removeSensorStateListener.");
			}
		}

		((AriakeApplication) getActivity().getApplicationContext()).removeServiceListener(this);
		service = null;
		super.onDestroyView();
	}
	
	@Override
	public void onResume() {
		// Refreshes the racket name, for example after returning from RacketAssignmentActivity.
		updateRacketInfo();
		super.onResume();
	}
}

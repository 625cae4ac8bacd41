/*
 * Shows the pairing tutorial and watches the sensor service to decide whether pairing succeeded.
 * When AriakeApplication hands over the service, a state listener is registered; if the state is
 * already 2, the already-connected dialog is offered. startMonitoring either reports an existing
 * connection at once, or shows a progress dialog and waits up to 10 s. A connected state inside
 * that window posts message 1, which passes the sensor's MatchInfo to the host. The timeout
 * instead posts message 3, which leads to the pairing-failed dialog. Dialog requests go through
 * showDialogOrDefer, so they wait while the fragment is paused.
 */
package com.draratro.smarttennissensor.app.fragment;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.AriakeApplication;
import com.draratro.smarttennissensor.app.dialog.ProgressDialogFragment;
import com.draratro.smarttennissensor.app.setup.AlertDialogFragment;
import com.draratro.smarttennissensor.data.MatchInfo;
import com.draratro.smarttennissensor.service.IAriakeService;
import com.draratro.smarttennissensor.service.SensorInfo;
import com.draratro.smarttennissensor.service.SensorStateListener;
import com.draratro.smarttennissensor.util.AppLogger;
import com.draratro.smarttennissensor.view.parts.AriakeTextView;

/**
 * ペアリングチュートリアル表示フラグメント.
 */
public class PairingTutorialFragment extends Fragment implements AriakeApplication.ServiceListener {

	public static interface PairingTutorialListener {
		void onPairedSensorReady(MatchInfo pairedSensor);
		void onRetryPairing();
		void onSkipPairing();

	}

	private Handler handler;
	private IAriakeService sensorService = null;
	private boolean paused = true;
	/**
	 * Holds at most one deferred dialog event, 0 for none; a later deferral overwrites an earlier
	 * one.
	 */
	private int pendingDialogEvent = 0;
	/**
	 * True while a 10 s monitoring window is open; cleared by the timeout or when the progress
	 * dialog is dismissed.
	 */
	private boolean monitoring = false;
	/**
	 * Set once a connection has been reported so that later state changes post nothing; nothing in
	 * this class sets it back to false.
	 */
	private boolean connectionHandled = false;
	private MatchInfo pairedSensor;
	private PairingTutorialListener listener;

	/** 接続済みダイアログ */
	private AlertDialogFragment connectedDialog;

	/**
	 * センサー状態の変化監視リスナー.
	 */
	private SensorStateListener stateListener = new SensorStateListener.Stub() {

		@Override
		public void onStateChanged(int stateId) {
			AppLogger.logDebug("SensorPairingTutorial", "EV_STATE_CHANGE state =" + stateId);
			// 指定時間内に接続が終了した時は接続完了処理を実施
			if (monitoring && isSensorConnected() && !connectionHandled) {
				AppLogger.logDebug("SensorPairingTutorial",
                        "onStateChange :\u3000SENSOR_STATE_CONNECTED.");
				handler.removeMessages(4);
				handler.obtainMessage(1).sendToTarget();
				connectionHandled = true;
			}
		}

		@Override
		public void onStatusChanged(int statusId) {
		}

		@Override
		public void onSensorInfoUpdated(SensorInfo sensor) {
		}
	};


	/**
	 * ダイアログを表示.
	 * @param dialogEvtNo ダイアログイベントNo
	 */
	private void showDialog(final int dialogEvtNo) {
		AppLogger.logDebug("SensorPairingTutorial",
				"[showDialog] called. dialogEvtNo=" + dialogEvtNo);

		// Any event number other than 1 to 4 does nothing.
		switch (dialogEvtNo) {
		case 1:
			showPairingFailedDialog();
			break;
		case 2:
			showAlreadyConnectedDialog();
			break;
		case 3:
			showProgressDialog();
			break;
		case 4:
			dismissProgressDialog();
			break;
		}
	}

	private boolean isSensorConnected() {
		boolean result = false;
		if (sensorService != null) {
			int state;
			try {
				state = sensorService.getState();
			} catch (RemoteException e) {
				// A failed remote call counts as state 0, so the sensor is treated as not
				// connected.
				state = 0;
				AppLogger.logError("SensorPairingTutorial", "getSensorState failed");
			}
			switch (state) {
			// States 2 through 5 all count as connected; any other value, or no service yet, gives
			// false.
			case 2:
			case 3:
			case 4:
			case 5:
				result = true;
				break;
			}
		}
		return result;
	}

	// 'ペアリング失敗'ダイアログの表示
	private void showPairingFailedDialog() {
		if (isAdded()) {
			// The progress dialog is closed first, so the failure dialog does not sit behind it.
			dismissProgressDialog();
			AlertDialogFragment pairingFailedDialog;

			pairingFailedDialog = new AlertDialogFragment();

			View layout = getActivity().getLayoutInflater().inflate(R.layout.setup_pairing_setting_dialog, null);

			pairingFailedDialog.setCustomView(layout);
			pairingFailedDialog.setBackCancelable(false);

			AriakeTextView pairingFailedMsg = (AriakeTextView) pairingFailedDialog.getCustomView().findViewById(
					R.id.setup_pairing_setting_dialog_msg);

			// メッセージ
			pairingFailedMsg.setText(getResources().getString(R.string.setup_pair_the_sensor_msg_pairing_ng));

			// ボタンの表示
			pairingFailedDialog.setPositiveResource(R.string.common_yes);
			pairingFailedDialog.setNegativeResource(R.string.common_no);

			pairingFailedDialog.setCallback(new AlertDialogFragment.AlertDialogListener() {

				// No and cancel both ask the host to retry pairing, while Yes asks it to skip.
				@Override
				public void onNegativeClick() {
					if (listener != null) {
						listener.onRetryPairing();
					}
				}

				@Override
				public void onPositiveClick() {
					if (listener != null) {
						listener.onSkipPairing();
					}
				}

				@Override
				public void onCancelled() {
					if (listener != null) {
						listener.onRetryPairing();
					}
				}
			});

			pairingFailedDialog.showDialog(getFragmentManager());
		}
	}

	/**
	 * ペアリング済みダイアログの表示.
	 */
	private void showAlreadyConnectedDialog() {
		connectedDialog = new AlertDialogFragment();

		connectedDialog.setBackCancelable(false);

		connectedDialog.setMessageResource(R.string.setup_pair_the_sensor_dialog_already_connected_msg);
		connectedDialog.setPositiveResource(R.string.setup_pair_the_sensor_dialog_already_connected_btn_skip);
		connectedDialog.setNegativeResource(R.string.setup_pair_the_sensor_dialog_already_connected_btn_serch);
		connectedDialog.setCallback(new AlertDialogFragment.AlertDialogListener() {

			@Override
			public void onNegativeClick() { // 「もう1度検索」の処理
				try {
					// Searching again only calls start on the service; a RemoteException is
					// printed and otherwise ignored.
					sensorService.start();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onPositiveClick() { // 「スキップ」の処理
				if (listener != null) {
					// Passes the MatchInfo read in onServiceReady; if that read failed,
					// pairedSensor keeps its earlier value, null at first.
					listener.onPairedSensorReady(pairedSensor);
				}
			}

			@Override
			public void onCancelled() {

			}
		});
		connectedDialog.showDialog(getFragmentManager());
	}

	private void dismissAlreadyConnectedDialog() {
		if (connectedDialog != null) {
			connectedDialog.clearAndDismiss(getFragmentManager());
			connectedDialog = null;
		}
	}

	ProgressDialogFragment progressDialog = null;

	/**
	 * プログレスダイアログを表示する.
	 */
	private void showProgressDialog() {
		progressDialog = new ProgressDialogFragment();
		progressDialog.setMessage(getString(R.string.setup_pair_the_sensor_dialog_progress));
		progressDialog.hideTitle();
		progressDialog.setCancelable(true);
		progressDialog.setCancelableLegacy(true);
		progressDialog.setDismissListener(new ProgressDialogFragment.DismissListener() {
			@Override
			public void onDismissed() {
				monitoring = false;
			}
		});
		progressDialog.showDialog(getFragmentManager());
	}

	/**
	 * プログレスダイアログを閉じる.
	 */
	private void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.clearAndDismiss(getFragmentManager());
			progressDialog = null;
		}
	}

	/**
	 * 指定時間内のセンサー接続状態監視を開始する.
	 */
	public void startMonitoring() {
		AppLogger.logDebug("SensorPairingTutorial", "startMonitorSensorState()");
		// An already connected sensor skips the wait: message 1 is posted at once and marked as
		// handled.
		if (isSensorConnected()) {
			handler.obtainMessage(1).sendToTarget();
			connectionHandled = true;
		} else {
			monitoring = true;
			// The timeout message 4 fires after 10000 ms unless a connected state change removes
			// it first.
			handler.sendMessageDelayed(handler.obtainMessage(4), 10000L);
			showDialogOrDefer(3);
		}

		// The already-connected dialog is closed in both branches, since monitoring has now begun.
		dismissAlreadyConnectedDialog();
	}

	/**
	 * サービス接続時にセンサー状態リスナーを登録する.
	 */
	@Override
	public void onServiceReady(IAriakeService service) {
		sensorService = service;

		try {
			sensorService.addStatusListener(stateListener);
			int state = sensorService.getState();
			// Only state 2 triggers the already-connected dialog here, although isSensorConnected
			// accepts 2 through 5.
			if (state == 2) {
				// 既にセンサーに接続している場合、接続済みダイアログを表示.
				try {
					pairedSensor = sensorService.getSensorInfo().toMatchInfo();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				showDialogOrDefer(2);
			}
		} catch (RemoteException e) {
			AppLogger.logError("SensorPairingTutorial",
					"onServiceConnected():Exception occurs in addSensorStateListener.");
		}
	}

	/**
	 * PairingTutorialListenerの参照を保持.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof PairingTutorialListener) {
			listener = (PairingTutorialListener) activity;
		}
	}

	/**
	 * ダイアログイベント待ちに移行、又は即時実行.
	 * @param dialogEvtNo 実行するイベント番号.
	 */
	private void showDialogOrDefer(int dialogEvtNo) {
		if (!paused) {
			// arg1 carries the event number to case 2 of the handler; arg2 is unused.
			handler.obtainMessage(2, dialogEvtNo, -1).sendToTarget();
			pendingDialogEvent = 0;
		} else {
			pendingDialogEvent = dialogEvtNo;
		}
	}

	Html.ImageGetter imageGetter = new Html.ImageGetter() {
		@Override
		public Drawable getDrawable(String source) {
			// Every img tag in the string gets this same icon, whatever its source, sized as a
			// square of the dimen value.
			Drawable d = getResources().getDrawable(R.drawable.setup_return_icon);

			//サイズを変える
			int imgIcon = (int) getResources().getDimension(R.dimen.setup_pair_the_sensor_return_icon);
			d.setBounds(0, 0, imgIcon, imgIcon);

			return d;
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.setup_pairing_sensor, null);

		AriakeApplication application = (AriakeApplication) getActivity().getApplicationContext();
		// Registered so that onServiceReady receives the sensor service; removed again in
		// onDestroyView.
		application.addServiceListener(this);

		//文字の中に画像を入れる
		AriakeTextView tvSub2 = (AriakeTextView) rootView.findViewById(R.id.setup_pairing_sub2_msg);
		tvSub2.setText(Html.fromHtml(getResources().getString(R.string.setup_pairing_settings_msg2), imageGetter, null));

		// 1:センサー接続 2:ダイアログ表示 3:ペアリング失敗 4:監視タイムアウト
		Handler.Callback handlerCallback = new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				case 1: {
					AppLogger.logDebug("SensorPairingTutorial", "EV_SENSOR_CONNECTED");
					if (listener != null) {
						try {
							// Sensor info is read only when a listener is attached; a failed
							// remote read leaves pairedSensor at its earlier value.
							pairedSensor = sensorService.getSensorInfo().toMatchInfo();
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						listener.onPairedSensorReady(pairedSensor);
					}
					// Event 4 closes the progress dialog, deferred if the fragment is paused.
					showDialogOrDefer(4);
					break;
				}
				case 2: {
					AppLogger.logDebug("SensorPairingTutorial", "EV_SHOW_DIALOG");
					showDialog(msg.arg1);
					break;
				}
				case 4: {
					AppLogger.logDebug("SensorPairingTutorial", "EV_MONITOR_TIMEOUT");
					// A timeout arriving after monitoring has ended, for example after the
					// progress dialog was dismissed, is ignored.
					if (monitoring) {
						handler.obtainMessage(3).sendToTarget();
						monitoring = false;
					}
					break;
				}
				case 3: {
					AppLogger.logDebug("SensorPairingTutorial", "EV_SENSOR_PAIRING_FAILED");
					showDialogOrDefer(1);
					break;
				}
				}
				return false;
			}
		};

		handler = new Handler(handlerCallback);
		return rootView;
	}

	@Override
	public void onDestroyView() {
		AppLogger.logDebug("SensorPairingTutorial", "onDestroyView()");
		if (handler != null) {
			// Drops every queued message, including a pending 10 s timeout.
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}

		try {
			if (sensorService != null) {
				sensorService.removeStatusListener(stateListener);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		AriakeApplication application = (AriakeApplication) getActivity().getApplicationContext();
		application.removeServiceListener(this);

		super.onDestroyView();
	}

	/**
	 * PairingTutorialListenerの参照を解放.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public void onPause() {
		paused = true;
		// Deferrals made while paused are still kept, because they set the field after this reset.
		pendingDialogEvent = 0;
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		paused = false;
		// 未表示ダイアログがある場合は表示.
		if (pendingDialogEvent > 0) {
			// paused is now false, so the deferred event is posted to the handler at once.
			showDialogOrDefer(pendingDialogEvent);
		}
	}
}

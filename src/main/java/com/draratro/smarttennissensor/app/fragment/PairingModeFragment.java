/*
 * Shows the sensor pairing-mode screen with a frame animation and help links, and keeps asking the
 * user to turn Bluetooth on. All work goes through one Handler built in onCreateView. Message 2
 * launches the system Bluetooth enable request with request code 1. A result other than RESULT_OK
 * leads to message 1 and the app's Yes/No dialog; No or cancel sends message 2 again, and Yes is
 * passed to the host activity. A broadcast receiver also sends message 2 whenever Bluetooth turns
 * off. Dialog requests made while the fragment is paused are deferred and replayed by onResume.
 */
package com.draratro.smarttennissensor.app.fragment;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.HelpActivity;
import com.draratro.smarttennissensor.app.setup.AlertDialogFragment;
import com.draratro.smarttennissensor.util.BluetoothState;
import com.draratro.smarttennissensor.view.parts.AnimationPlayer;
import com.draratro.smarttennissensor.view.parts.AriakeTextView;

/**
 * BTセンサーモード表示Frmentクラス.
 */
public class PairingModeFragment extends Fragment implements OnClickListener {

	/** PairingModeFragmentのリスナー */
	public static interface PairingModeListener {
		/**
		 * Called when the user taps Yes in the Bluetooth enable dialog; it is only set when the
		 * host activity implements this interface.
		 */
		void onEnableDialogPositiveClick();
	}

	/* メンバー変数 */
	private AnimationPlayer animation;
	private View rootView;
	/**
	 * Created in onCreateView and set to null in onDestroyView; the dialog callbacks check for
	 * null, so a tap after the view is gone posts nothing.
	 */
	private Handler handler;
	/**
	 * Starts true, so requests made before the first onResume are deferred instead of shown.
	 */
	private boolean paused = true;
	private boolean pendingEnableDialog = false;
	private PairingModeListener listener;
	private BroadcastReceiver stateReceiver;

	/********************************
	 * 各種イベント
	 ********************************/
	/**
	 * Bluetooth有効化ダイアログを表示する（Pause状態の場合は復帰時に表示）.
	 */
	private void showEnableDialogWhenResumed() {
		if (!paused) {
			// The request is now queued on the handler, so the deferred flag is cleared.
			handler.obtainMessage(1).sendToTarget();
			pendingEnableDialog = false;
		} else {
			// If a declined enable request is reported while paused is true, the dialog waits here
			// until onResume replays it.
			pendingEnableDialog = true;
		}
	}

	/**
	 * Bluetooth状態変更レシーバーを登録する.
	 */
	private void registerStateReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		// A fresh receiver is kept in the field so that unregisterStateReceiver removes the same
		// instance.
		stateReceiver = createStateReceiver();
		getActivity().registerReceiver(stateReceiver, intentFilter);
	}

	/**
	 * Bluetooth状態変更レシーバーを解除する.
	 */
	private void unregisterStateReceiver() {
		if (stateReceiver != null) {
			getActivity().unregisterReceiver(stateReceiver);
			stateReceiver = null;
		}
	}

	/**
	 *　Bluetooth有効化ダイアログを表示する.
	 */
	private void showEnableBluetoothDialog() {
		// Skipped when the fragment is not attached, because inflating the layout and reading
		// resources need the activity.
		if (isAdded()) {
			AlertDialogFragment btEnableStateDialog;

			btEnableStateDialog = new AlertDialogFragment();

			View layout = getActivity().getLayoutInflater().inflate(R.layout.setup_pairing_setting_dialog, null);

			btEnableStateDialog.setCustomView(layout);

			AriakeTextView msgTextView = (AriakeTextView) btEnableStateDialog.getCustomView().findViewById(
					R.id.setup_pairing_setting_dialog_msg);

			// メッセージ
			msgTextView.setText(getResources().getString(R.string.setup_turn_on_dialog_msg));

			// ボタンの表示
			btEnableStateDialog.setPositiveResource(R.string.common_yes);
			btEnableStateDialog.setNegativeResource(R.string.common_no);

			// Back cannot dismiss the dialog, so the user must answer Yes or No.
			btEnableStateDialog.setBackCancelable(false);

			btEnableStateDialog.setCallback(new AlertDialogFragment.AlertDialogListener() {

				@Override
				public void onNegativeClick() {
					// No sends message 2, which opens the system enable prompt again, so declining
					// loops back to the platform request.
					if (handler != null)
						handler.obtainMessage(2).sendToTarget();
				}

				@Override
				public void onPositiveClick() {
					if (listener != null)
						listener.onEnableDialogPositiveClick();
				}

				@Override
				public void onCancelled() {
					if (handler != null)
						handler.obtainMessage(2).sendToTarget();
				}
			});

			btEnableStateDialog.showDialog(getFragmentManager());
		}
	}

	/**
	 * Bluetooth有効化要求の結果処理.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:
			// Any result other than RESULT_OK, such as the user declining the system prompt,
			// brings up the app's own dialog.
			if (resultCode != Activity.RESULT_OK) {
				showEnableDialogWhenResumed();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * PairingModeListenerの参照を保持.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof PairingModeListener) {
			listener = (PairingModeListener) activity;
		}
	}

	/**
	 * クリックの処理を捌く.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.setup_poweron_help: {
			Intent startHelpIntent = new Intent(getActivity(), HelpActivity.class);
			// This button passes help kind 2 under this extra key; the text link in onCreateView
			// passes 11.
			startHelpIntent.putExtra("com.draratro.sprots.ariake.helpkind", 2);
			startActivity(startHelpIntent);
		}
			break;
		default:
			break;
		}
	}

	/**
	 * 画面描画.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.setup_pairingmode_sensor, null);

		//センサー点灯のメッセージを書き換え
		AriakeTextView msgTextView = (AriakeTextView) rootView.findViewById(R.id.setup_pair_the_sensor_pairing_on);

		// The seconds string is wrapped in two big tags and the colour #ff5040 and placed between
		// the pre and post strings, so only the middle part stands out once Html.fromHtml renders
		// it.
		msgTextView.setText(Html.fromHtml(getResources().getString(R.string.setup_pair_the_sensor_pairing_on_pre)
				+ "<big><big><font color=#ff5040>"
				+ getResources().getString(R.string.setup_pair_the_sensor_pairing_on_seconds) + "</font></big></big>"
				+ getResources().getString(R.string.setup_pair_the_sensor_pairing_on_post)));


		AriakeTextView msgTextView2 = (AriakeTextView) rootView.findViewById(R.id.setup_pairingmode_help);
		msgTextView2.setOnClickListener(new OnClickListener() {


			@Override
			public void onClick(View v) {
				Intent startHelpIntent = new Intent(getActivity(), HelpActivity.class);
				startHelpIntent.putExtra("com.draratro.sprots.ariake.helpkind", 11);
				startActivity(startHelpIntent);
			}
		});

		// 1:有効化ダイアログ表示 2:有効化要求 3:アニメーション開始
		Handler.Callback handlerCallback = new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				case 3: {
					/** アニメーションの情報を格納するTypedArray. */
					if (animation != null)
						animation = null;
					// The info array's first entry holds the resource id of a second typed array
					// with the frames; the info array is recycled once that id is read.
					TypedArray animeInfo = getResources().obtainTypedArray(
							R.array.setup_pairingmode_sensor_anime_info_array);
					animation = new AnimationPlayer();

					/** アニメーションに使う画像のTypedArray */
					TypedArray animeArray;

					animeArray = getResources().obtainTypedArray(animeInfo.getResourceId(0, 0));
					animeInfo.recycle();

					animation.addSequence(PairingModeFragment.this, rootView, animeArray);
					animation.start();

				}
					break;
				case 1: {
					//Settingダイアログを表示する
					showEnableBluetoothDialog();
				}
					break;
				case 2: {
					startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1);
				}
					break;
				}
				return false;
			}
		};

		handler = new Handler(handlerCallback);

		// The system enable request starts at once only when BluetoothState reports 2.
		if (BluetoothState.getBluetoothState() == 2) {
			handler.obtainMessage(2).sendToTarget();
		}

		// Registered here and removed in onDestroyView, so the receiver lives exactly as long as
		// the handler it posts to.
		registerStateReceiver();

		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		if (handler != null) {
			// Passing null drops every queued message, including a pending delayed animation
			// start, so none runs against a destroyed view.
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}

		unregisterStateReceiver();
	}

	/**
	 * PairingModeListenerの参照を解放.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public void onPause() {
		paused = true;
		pendingEnableDialog = false;
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		paused = false;
		if (pendingEnableDialog) {
			showEnableDialogWhenResumed();
		}
		//アニメーション開始を遅延して実行
		handler.sendMessageDelayed(handler.obtainMessage(3), 100L);
	}

	/**
	 * Bluetooth状態変更レシーバーを作成.
	 * @return Bluetooth状態変更レシーバー
	 */
	public BroadcastReceiver createStateReceiver() {
		return new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				Bundle extras = intent.getExtras();

				int state = extras.getInt(BluetoothAdapter.EXTRA_STATE);

				// Only STATE_OFF is acted on: turning Bluetooth off sends message 2, which asks
				// the user again to enable it.
				switch (state) {
				case BluetoothAdapter.STATE_OFF:
					handler.obtainMessage(2).sendToTarget();
					break;
				default:
					break;
				}
			}
		};
	}
}

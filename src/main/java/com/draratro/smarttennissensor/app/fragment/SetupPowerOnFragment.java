/*
 * Drives the power-on step of sensor setup: it shows a help link, plays a power-on animation
 * shortly after each resume and keeps Bluetooth switched on. A handler joins the parts through
 * three messages: 1 shows a yes/no dialog, 2 launches the system request to enable Bluetooth, and
 * 3 plays the animation. The enable request goes out at view creation when BluetoothState reports
 * 2 and again whenever the receiver sees Bluetooth turn off; a declined request brings the dialog
 * back, held until resume if the fragment is paused. The handler and receiver exist from
 * onCreateView to onDestroyView, the listener from onAttach to onDetach.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.HelpActivity;
import com.draratro.smarttennissensor.app.setup.AlertDialogFragment;
import com.draratro.smarttennissensor.util.BluetoothState;
import com.draratro.smarttennissensor.view.parts.AnimationPlayer;
import com.draratro.smarttennissensor.view.parts.AriakeTextView;

/**
 * ポワーオンアニメーションを担うフラグメント.
 */
public class SetupPowerOnFragment extends Fragment implements View.OnClickListener {

    /** リスナークラス */
    public interface SetupPowerOnListener {
        /** 再セットアップキャンセル */
        public void onAgainSetupCancelled();
    }

    /** リスナー */
    private SetupPowerOnListener listener;

    /** Pause */
    private boolean paused = true;

    /** 呼び出し時にPause */
    private boolean pendingDialog = false;

    /** Handler */
    private Handler handler;

    /** センサアニメーション */
    private AnimationPlayer sensorAnimation;

    /** Bluetoothの状態変化を受け取るレシーバー */
    private BroadcastReceiver bluetoothReceiver;

    /** Bluetoothダイアログ呼び出し要求を記録し、resume時に一度だけ呼び出す */
    private void showPendingDialog() {
        // While paused the request is only flagged for onResume to replay; the flag is cleared
        // once the message is posted, so one request shows one dialog.
        if (!paused) {
            handler.obtainMessage(1).sendToTarget();
            pendingDialog = false;
        } else {
            pendingDialog = true;
        }
    }

    /** Bluetoothレシーバー登録 */
    private void registerBluetoothReceiver() {
        // BluetoothのON,OFFを検知
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        bluetoothReceiver = createBluetoothReceiver();
        // Registered on the activity, so onDestroyView must unregister it; the field is nulled
        // there so a repeat call does nothing.
        getActivity().registerReceiver(bluetoothReceiver, intentFilter);
    }

    /** Bluetoothレシーバー解除処理 */
    private void unregisterBluetoothReceiver() {
        if (bluetoothReceiver != null) {
            getActivity().unregisterReceiver(bluetoothReceiver);
            bluetoothReceiver = null;
        }
    }

    /** ONダイアログ表示処理 */
    private void showTurnOnDialog() {
        // The dialog message may be handled after the fragment is detached; in that case no dialog
        // is built.
        if (!isAdded()) {
            return;
        }
        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setCustomView(getActivity().getLayoutInflater().inflate(R.layout.setup_pairing_setting_dialog, null));
        AriakeTextView dialogMsg = (AriakeTextView) (dialog.getCustomView()).findViewById(R.id.setup_pairing_setting_dialog_msg);
        dialogMsg.setText(getResources().getString(R.string.setup_turn_on_dialog_msg));
        dialog.setPositiveResource(R.string.common_yes);
        dialog.setNegativeResource(R.string.common_no);
        dialog.setBackCancelable(false);
        dialog.setCallback(new AlertDialogFragment.AlertDialogListener() {

            // OKボタンを押下
            @Override
            public void onPositiveClick() {
                if (handler != null) {
                    // Yes posts message 2 to ask the system to enable Bluetooth again; with a null
                    // handler the view is destroyed and the press is dropped.
                    handler.obtainMessage(2).sendToTarget();
                }
            }

            @Override
            public void onNegativeClick() {
                if (listener != null) {
                    // No cancels the setup through the activity's listener; with no listener
                    // attached the press has no effect.
                    listener.onAgainSetupCancelled();
                }
            }

            @Override
            public void onCancelled() {
                if (handler != null) {
                    // OKボタンを押した扱いになる
                    handler.obtainMessage(2).sendToTarget();
                }
            }
        });
        dialog.showDialog(getFragmentManager());
    }

    /** Bluetoothの状態変化を受け取るレシーバーを生成 */
    public BroadcastReceiver createBluetoothReceiver() {
        return new BroadcastReceiver() {

            public void onReceive(Context context, Intent intent) {
                Bundle extras = intent.getExtras();

                // OFFになった場合はBluetoothの有効化を要求する
                int state = extras.getInt(BluetoothAdapter.EXTRA_STATE);
                // Only STATE_OFF triggers a new enable request; a missing extra reads as 0 and
                // lands in the default branch.
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        handler.obtainMessage(2).sendToTarget();
                        break;
                    case BluetoothAdapter.STATE_ON:
                    case BluetoothAdapter.STATE_TURNING_OFF:
                    case BluetoothAdapter.STATE_TURNING_ON:
                    default:
                        break;
                }
            }
        };
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the request sent by message 2; any result other than RESULT_OK, a
        // cancel included, shows the dialog again.
        if (requestCode == 1
            && resultCode != Activity.RESULT_OK) {
            // ONにされなかった場合はもう一度ダイアログを表示
            showPendingDialog();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The listener is kept only when the hosting activity implements the interface.
        if (activity instanceof SetupPowerOnListener) {
            listener = (SetupPowerOnListener) activity;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setup_poweron_help:
                // ヘルプ画面へ遷移
                Intent intent = new Intent(getActivity(), HelpActivity.class);
                // The help screen receives helpkind 2 as its extra.
                intent.putExtra("com.draratro.sprots.ariake.helpkind", 2);
                startActivity(intent);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // フラグメントのレイアウトを設定
        rootView = inflater.inflate(R.layout.setup_poweron_sensor, null);
        rootView.findViewById(R.id.setup_poweron_help).setOnClickListener(this);
        // Handlerを設定
        handler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        // ONダイアログ表示
                        showTurnOnDialog();
                        break;
                    case 2:
                        // BluetoothオンにすべくBluetoothONボタンを表示させる
                        startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1);
                        break;
                    case 3:
                        // PowerOnアニメ再生
                        if (sensorAnimation != null) {
                            sensorAnimation = null;
                        }
                        TypedArray animeInfos = getResources().obtainTypedArray(R.array.setup_poweron_sensor_anime_info_array);
                        sensorAnimation = new AnimationPlayer();
                        // Only the first animation entry is read, with 0 returned by getResourceId
                        // if it is missing; the outer array is recycled immediately and the inner
                        // one is passed to the player.
                        TypedArray animeInfo = getResources().obtainTypedArray(animeInfos.getResourceId(0, 0));
                        animeInfos.recycle();
                        sensorAnimation.addSequence(SetupPowerOnFragment.this, rootView, animeInfo);
                        sensorAnimation.start();
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        // Bluetoothが無効の場合は有効にして下さいダイアログを表示
        if (BluetoothState.getBluetoothState() == 2) {
            // Posting the message defers the enable request until after onCreateView returns.
            handler.obtainMessage(2).sendToTarget();
        }
        // Bluetoothの状態変化を受け取るレシーバーを登録
        registerBluetoothReceiver();
        return rootView;
    }

    /** 作成したView */
    View rootView;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Queued messages are removed before the handler is released, so no dialog, enable request
        // or animation fires after the view is destroyed.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        // Bluetoothの状態変化を受け取るレシーバーを登録解除
        unregisterBluetoothReceiver();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        paused = true;
        // Resetting pendingDialog here drops only requests from before the pause; any that arrive
        // while paused set it again for onResume to handle.
        pendingDialog = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        // paused is already false at this point, so showPendingDialog posts the dialog rather than
        // deferring it again.
        if (pendingDialog) {
            showPendingDialog();
        }
        // Each resume schedules the animation 100 ms later and builds a fresh player; the handler
        // is available because onCreateView precedes onResume.
        handler.sendMessageDelayed(handler.obtainMessage(3), DELAY_TIME_POWER_ON_ANIME);
    }

    /** センサーアニメーション開始までの遅延時間(ミリ秒) */
    private static final int DELAY_TIME_POWER_ON_ANIME = 100;
}

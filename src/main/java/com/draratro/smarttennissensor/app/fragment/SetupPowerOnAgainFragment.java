/*
 * Drives the power-on step of a repeated sensor setup: it shows a help link, plays a power-on
 * animation shortly after each resume and keeps Bluetooth switched on. A handler ties the parts
 * together with three messages: 1 shows a yes/no dialog, 2 launches the system request to enable
 * Bluetooth, and 3 plays the animation. The enable request is sent at view creation when
 * BluetoothState reports 2 and again whenever the receiver sees Bluetooth turn off; a declined
 * request brings the dialog back, deferred until resume if the fragment is paused. The handler and
 * receiver live from onCreateView to onDestroyView, and the listener from onAttach to onDetach.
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
import android.widget.RelativeLayout;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.HelpActivity;
import com.draratro.smarttennissensor.app.setup.AlertDialogFragment;
import com.draratro.smarttennissensor.util.BluetoothState;
import com.draratro.smarttennissensor.view.parts.AnimationPlayer;
import com.draratro.smarttennissensor.view.parts.AriakeTextView;

/**
 * ポワーオンアニメーションを担うフラグメント.<br>
 * 再セットアップ時に利用する.
 */
public class SetupPowerOnAgainFragment extends Fragment implements View.OnClickListener {

    /** リスナークラス */
    public interface SetupPowerOnAgainListener {
        /** セットアップキャンセル */
        public void onPowerOnSetupCancelled();
    }

    /** リスナー */
    private SetupPowerOnAgainListener listener;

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
        // While paused the request is only flagged and onResume replays it; pendingDialog is
        // cleared once the message is posted, so each request shows the dialog once.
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
        // Registered on the activity, so it is unregistered in onDestroyView; nulling the field
        // there keeps a second unregister from running.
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
        // The dialog message can arrive after the fragment has left its activity; then nothing is
        // shown.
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
                    // Yes posts message 2, which opens the system enable request again; a null
                    // handler means the view is gone and the press is ignored.
                    handler.obtainMessage(2).sendToTarget();
                }
            }

            @Override
            public void onNegativeClick() {
                if (listener != null) {
                    // No ends this step through the activity's listener; without a listener the
                    // press does nothing.
                    listener.onPowerOnSetupCancelled();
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
                // Only STATE_OFF acts, posting message 2; if the extra is missing getInt returns
                // 0, which falls to the default branch.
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
        // Request code 1 is the one message 2 uses; any result other than RESULT_OK, including a
        // cancel, leads back to the dialog.
        if (requestCode == 1
            && resultCode != Activity.RESULT_OK) {
            // ONにされなかった場合はもう一度ダイアログを表示
            showPendingDialog();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The listener is set only when the activity implements the interface; otherwise it stays
        // null.
        if (activity instanceof SetupPowerOnAgainListener) {
            listener = (SetupPowerOnAgainListener) activity;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setup_poweron_help:
                // ヘルプ画面へ遷移
                Intent intent = new Intent(getActivity(), HelpActivity.class);
                // The help screen is opened with helpkind 2 as its extra.
                intent.putExtra("com.draratro.sprots.ariake.helpkind", 2);
                startActivity(intent);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // フラグメントのレイアウトを設定
        rootLayout = (RelativeLayout) inflater.inflate(R.layout.setup_poweron_again_sensor, null);
        rootLayout.findViewById(R.id.setup_poweron_help).setOnClickListener(this);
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
                        TypedArray animeInfos = getResources().obtainTypedArray(
                            R.array.setup_poweron_again_sensor_anime_info_array);
                        sensorAnimation = new AnimationPlayer();
                        // Only the first entry of the animation list is used, and getResourceId
                        // gives 0 when it is absent; the outer array is recycled at once while the
                        // inner one goes to the player.
                        TypedArray animeInfo = getResources().obtainTypedArray(animeInfos.getResourceId(0, 0));
                        animeInfos.recycle();
                        sensorAnimation.addSequence(SetupPowerOnAgainFragment.this, rootLayout, animeInfo);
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
            // Posting rather than calling directly lets the request start after onCreateView has
            // returned.
            handler.obtainMessage(2).sendToTarget();
        }
        // Bluetoothの状態変化を受け取るレシーバーを登録
        registerBluetoothReceiver();
        return rootLayout;
    }

    /** 作成したView */
    RelativeLayout rootLayout;

    @Override
    public void onDestroyView() {
        // Pending messages are removed before the handler is dropped, so no dialog, enable request
        // or animation runs against a destroyed view.
        super.onDestroyView();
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
        // Clearing pendingDialog here discards only requests made before the pause; requests
        // arriving while paused set it again for onResume.
        pendingDialog = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        // paused is cleared first, so showPendingDialog posts the dialog instead of deferring it
        // again.
        if (pendingDialog) {
            showPendingDialog();
        }
        // The animation is rescheduled on every resume, 100 ms later, rebuilding the player each
        // time; the handler exists because onCreateView runs before onResume.
        handler.sendMessageDelayed(handler.obtainMessage(3), DELAY_TIME_POWER_ON_ANIME);
    }

    /** センサーアニメーション開始までの遅延時間(ミリ秒) */
    private static final int DELAY_TIME_POWER_ON_ANIME = 100;
}

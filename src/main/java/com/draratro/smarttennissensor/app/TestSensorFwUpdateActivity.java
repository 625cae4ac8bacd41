/*
 * A test screen that follows the sensor connection: while the sensor is ready it shows a firmware
 * update fragment and a start button, and otherwise it hides both. state records which layout is
 * showing, so repeated refreshSensorState calls in the same condition do nothing. The single
 * button reads its own label: the start label launches the update and hides the button. Once the
 * fragment reports the update finished, the button reappears labelled finish, and a click then
 * closes the activity.
 */
package com.draratro.smarttennissensor.app;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.fragment.FwUpdateFragment;
import com.draratro.smarttennissensor.app.setup.SensorStatusBarActivity;

/** センサーのFW更新をテストするActivity. */
public class TestSensorFwUpdateActivity extends SensorStatusBarActivity implements View.OnClickListener {

    /** 画面状態. 0:初期, 1:未接続, 2:書込画面. */
    private int state = 0;
    private FrameLayout contentFrame;
    private Button updateButton;
    private FwUpdateFragment updateFragment;
    /**
     * Called by the fragment when the update ends; ret is not used. Switching the label makes the
     * next button click finish the activity.
     */
    private FwUpdateFragment.FwUpdateListener updateListener = new FwUpdateFragment.FwUpdateListener() {
        @Override
        public void onUpdateFinished(int ret) {
            updateButton.setVisibility(View.VISIBLE);
            updateButton.setText(R.string.sensor_fwUpdate_finish);
        }
    };

    /**
     * Reached from state 0 or 2; the fragment is not removed, only its container is hidden.
     */
    private void onLeftButtonClick() {
        // 未接続状態
        if (state == 1) {
            return;
        }
        // センサー未接続のため、画面を消す.
        contentFrame.setVisibility(View.GONE);
        updateButton.setVisibility(View.INVISIBLE);


        state = 1;
    }

    /**
     * Shows a new fragment on each entry to state 2, replacing any earlier one in the same
     * container.
     */
    private void onRightButtonClick() {
        // 接続確立している状態
        if (state == 2) {
            return;
        }
        // ファームウエア更新画面.
        contentFrame.setVisibility(View.VISIBLE);
        updateButton.setVisibility(View.VISIBLE);
        // フラグメントの生成
        updateFragment = new FwUpdateFragment();
        updateFragment.setUpdateListener(updateListener);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fwupdate_send_data_content, updateFragment);
        transaction.commit();
        // 書込ボタンの表示
        updateButton.setText(R.string.sensor_fwUpdate_start);
        state = 2;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fwupdate;
    }

    @Override
    protected void refreshSensorState() {
        // 接続状態によって画面表示を切り替える.
        if (isSensorReady()) {
            onRightButtonClick();
        } else {
            onLeftButtonClick();
        }
        super.refreshSensorState();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fwupdate_btn:
                CharSequence updateButtonText = updateButton.getText();
                // The button's label acts as its mode: matching the start string starts the
                // update, and any other label, in practice the finish text set by updateListener,
                // closes the activity.
                if (updateButtonText.equals(getResources().getString(R.string.sensor_fwUpdate_start))) {
                    // FW更新実行
                    updateFragment.startFwUpdate();
                    // 非表示に変更
                    updateButton.setVisibility(View.INVISIBLE);
                }
                // それ以外のFINISHの場合は本Activityを終了
                else {
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleResource(R.string.settings_test_sensor_fw_update);
        // FWアップデート用FrameLayout.
        contentFrame = (FrameLayout) findViewById(R.id.fwupdate_send_data_content);
        // アップデートボタン
        updateButton = (Button) findViewById(R.id.fwupdate_btn);
        // Stays hidden until the first refreshSensorState moves state from 0 to 1 or 2.
        updateButton.setVisibility(View.INVISIBLE);
        updateButton.setOnClickListener(this);
    }
}

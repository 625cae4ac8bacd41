/*
 * Drives the start area at the top of the timeline, which holds the buttons that begin a recording
 * with video or with the sensor only. The constructor copies the parent fragment's connection flag
 * into active. onSensorInfoUpdated then records the latest racket, battery, storage and
 * firmware-error state, and flips active on the first update, asking the parent to reload. getView
 * binds the shared MonthlyItemHolder in start-area mode, wires both buttons and dims the live-mode
 * views while inactive. A button press runs startSensorRecording, which checks permissions and
 * sensor state in a fixed order and either shows one dialog or launches the recording activity.
 */
package com.draratro.smarttennissensor.app.fragment.MonthlyTimeLine.parts;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.AriakeApplication;
import com.draratro.smarttennissensor.app.LiveModeActivity;
import com.draratro.smarttennissensor.app.RacketAssignmentActivity;
import com.draratro.smarttennissensor.app.VideoRecActivity;
import com.draratro.smarttennissensor.app.dialog.SensorStatusDialog;
import com.draratro.smarttennissensor.app.fragment.MonthlyTimeLine.TimeLineMonthlyFragment;
import com.draratro.smarttennissensor.app.fragment.TimeLineFragment;
import com.draratro.smarttennissensor.app.fragment.timeline.TimelineItem;
import com.draratro.smarttennissensor.app.setup.AlertDialogFragment;
import com.draratro.smarttennissensor.dataaccess.DataAccessManager;
import com.draratro.smarttennissensor.data.MatchInfo;
import com.draratro.smarttennissensor.service.SensorInfo;
import com.draratro.smarttennissensor.view.util.DisplayHelper;

/**
 * タイムライン開始部分
 *
 */
public class TimelineStartPart extends TimelineItem {

    /**
     * Taken from fragment.getActivity() in the constructor; racketListener uses it to start the
     * assignment screen.
     */
    private Context context;

    /** 接続されているセンサーにラケットが割り当てられているか否か */
    private boolean active = false;

    /** 外側（親）のFragment */
    private Fragment fragment;

    /** センサーのFwUpdateエラーステータス */
    private boolean fwUpdateError = false;

	/**
	 * storageFull and batteryOk are written only by onSensorInfoUpdated and read in
	 * startSensorRecording; batteryOk starts false, but racket is still null then, so the offline
	 * dialog wins first.
	 */
	private boolean storageFull;

	private boolean batteryOk;

    /**
     * Latest MatchInfo from the sensor, null until the first sensor update and cleared again by
     * onAttach; while null, either start button shows only the offline dialog.
     */
    private MatchInfo racket;

	private boolean liveMode = false;

    /** Timeline Startのタイプ */
    private final int viewType = 4;

    /** 画面横幅 */
    public int screenWidth;

    /**
     * Fixed when constructed and copied to holder.index in getView; the adapter's index argument
     * there is ignored.
     */
    private int position;
    private boolean enabled = false;
    /**
     * getDimension returns pixels as a float, and the cast truncates it to whole pixels for the
     * row height.
     */
    public int startAreaHeight = 0;


	/**
     * コンストラクタ
     *
     * @param fragment 親のFragment
     */
    public TimelineStartPart(Fragment fragment, boolean liveMode, int position) {
        // liveMode selects which fragment class to cast to, so it must match the real parent, or
        // the cast throws ClassCastException; active starts as that fragment's sensorConnected
        // value.
        super(fragment);
        this.liveMode = liveMode;
        context = fragment.getActivity();
        this.fragment = fragment;

        if(this.liveMode) {
            TimeLineFragment mainFragment = (TimeLineFragment) fragment;
            active = mainFragment.sensorConnected;
        } else{
            TimeLineMonthlyFragment mainFragment = (TimeLineMonthlyFragment) fragment;
            active = mainFragment.sensorConnected;
        }
        enabled = false;
        // 画面横幅を取得
        DisplayHelper helper = new DisplayHelper((fragment.getActivity()));
        screenWidth = helper.getDisplayWidth();
        startAreaHeight = (int) fragment.getResources().getDimension(R.dimen.timeline_start_area_height);
        this.position = position;
    }

    /**
     * 生成したビューを返す
     *
     * @param fragment 親のFragment
     * @param i 未使用
     * @param context コンテキスト
     * @param view null or 再利用するビュー
     * @param inflater LayoutInflater
     * @return 生成したビュー
     */
    @Override
    public View getView(Fragment fragment, final int i, Context context, View view, LayoutInflater inflater) {
        // A recycled view must carry a MonthlyItemHolder as its tag, which the first branch stores
        // on new views.
        MonthlyItemHolder holder;
        if (view == null) {
            holder = new MonthlyItemHolder();
            holder.mode = MonthlyItemHolder.MODE_START_AREA;
            view = holder.inflate(context, inflater);
            // セルに設定する領域のサイズを設定
             holder.itemLayoutParams.height = startAreaHeight;
             holder.rootLayout.setLayoutParams(holder.itemLayoutParams);
            view.setTag(holder);
        } else {
            holder = (MonthlyItemHolder) view.getTag();
            holder.mode = MonthlyItemHolder.MODE_START_AREA;
        }

        holder.index = position;

        // Mode 4 hides the date area and shows the status area, and getAreaForMode returns that
        // non-null area, so the findViewById calls below reach the start buttons.
        holder.applyMode(holder.mode);
        RelativeLayout area = holder.getAreaForMode(holder.mode);
        // Listeners are set again on every bind, replacing those from an earlier item, so a
        // recycled row always calls this part; the video button passes mode 1.
        area.findViewById(R.id.timeline_start_sensor_with_video).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(TimelineStartPart.this.fragment != null){
                                // ビデオ撮影あり
                                startSensorRecording(v, TimelineStartPart.this.fragment, 1);
                            }
                        }
                    });
        // Sensor-only start passes mode 2, which launches LiveModeActivity once all checks pass.
        area.findViewById(R.id.timeline_start_sensor_only).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // センサーのみ
                            startSensorRecording(v, TimelineStartPart.this.fragment, 2);
                        }
                    });

        // Example: with no sensor connected, active is false and the four live-mode views draw at
        // 40% opacity; only alpha changes, so the buttons still respond and the offline dialog
        // explains the state.
        float alpha = 1.00f;
        if(!active){
            alpha = 0.4f;
        }
        area.findViewById(R.id.timeline_start_live_mode_video_btn).setAlpha(alpha);
        area.findViewById(R.id.timeline_start_live_mode_video_subtitle).setAlpha(alpha);
        area.findViewById(R.id.timeline_start_live_mode_btn).setAlpha(alpha);
        area.findViewById(R.id.timeline_start_live_mode_subtitle).setAlpha(alpha);

        return view;
    }

    /**
     * Only the positive button acts: it opens RacketAssignmentActivity, adding the current
     * racket's notes as the model id extra when a racket is known. FLAG_ACTIVITY_NEW_TASK is set
     * on the intent before it is started from the stored context.
     */
    private AlertDialogFragment.AlertDialogListener racketListener = new AlertDialogFragment.AlertDialogListener() {
        @Override
        public void onCancelled() {
            //Cancel
        }

        @Override
        public void onPositiveClick() {
            //OK - to Racket assignment
            Intent intent = new Intent(context, RacketAssignmentActivity.class);
            if(racket != null) {
                intent.putExtra("RacketAssignmentActivity.RacketModelId", racket.getNotes());
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }

        @Override
        public void onNegativeClick() {
            //nop
        }
    };

    // ------------------------------------------------------------------------
    // Fragmentへイベント通知
    // ------------------------------------------------------------------------

    /**
     * TimelineViewにアタッチされた
     *
     * @param fragment 親のFragment
     */
    @Override
    public void onAttach(Fragment fragment) {
        //初期化
        racket = null;
        // A part that was active is reset to inactive and the parent reloads, so the row redraws
        // dimmed until the next onSensorInfoUpdated sets active again. A null fragment returns
        // early, which also skips clearing fwUpdateError below.
        if(active){
            active = false;
            if(liveMode) {
                TimeLineFragment mainFragment = (TimeLineFragment) fragment;
                if(mainFragment == null) {
                    return;
                }
                mainFragment.refreshTimeLine();
            } else{
                TimeLineMonthlyFragment mainFragment = (TimeLineMonthlyFragment) fragment;
                if(mainFragment == null) {
                    return;
                }

                mainFragment.startLoadTask();
            }
        }
        fwUpdateError = false;
    }

    /**
     * 項目がクリックされた
     *
     * @param fragment 親のFragment
     * @param adapterView Listener
     * @param view View
     * @param i 選択項目位置
     * @param l ロウ
     */
    @Override
    public void onItemClick(Fragment fragment, AdapterView<?> adapterView, View view, int i, long l) {
        if(liveMode) {
            TimeLineFragment mainFragment = (TimeLineFragment) fragment;
            if(mainFragment == null) {
                return;
            }
        } else{
            TimeLineMonthlyFragment mainFragment = (TimeLineMonthlyFragment) fragment;
            if(mainFragment == null) {
                return;
            }

        }

    }

    /**
     * センサ情報更新
     *
     * @param fragment 親のFragment
     * @param info センサ情報
     * @param connectionState センサ情報
     */
    @Override
    public void onSensorInfoUpdated(Fragment fragment, SensorInfo info, int connectionState) {
        // Every update overwrites racket, battery and storage state; a battery status of 0 counts
        // as OK, and any other value trips the battery alert in startSensorRecording.
        racket = info.getMatchInfo();

        //センサーのバッテリステータス
        batteryOk = info.getBatteryStatus() == 0;
        //センサーの容量ステータス
        storageFull = info.isStorageFull();

        // Only the first update after becoming inactive triggers a reload: active turns true
        // before the parent refreshes, so later updates skip this block. A null fragment returns
        // before active changes and before fwUpdateError is updated.
        if(!active){
            if(liveMode) {
                TimeLineFragment mainFragment = (TimeLineFragment) fragment;
                if(mainFragment == null) {
                    return;
                }
                active = true;
                mainFragment.refreshTimeLine();
            } else{
                TimeLineMonthlyFragment mainFragment = (TimeLineMonthlyFragment) fragment;
                if(mainFragment == null) {
                    return;
                }
                active = true;
                mainFragment.startLoadTask();
            }
        }

        // 5: FwUpdateエラー
        if(connectionState == 5) {
            fwUpdateError = true;
        } else {
            // Any other state clears the flag, so the firmware alert appears only while the most
            // recent update reported 5.
            fwUpdateError = false;
        }
    }

	/**
	 * mode 1 means recording with video and mode 2 sensor only. The order is fixed: no sensor data
	 * first, then the three runtime permissions, then sensor storage, battery, firmware error, app
	 * storage and racket assignment. v is not read.
	 */
	public void startSensorRecording(View v, Fragment fragment, int mode) {
		// error turns -1 whenever a check shows a dialog, and only NO_ERROR reaches the launch
		// step below.
		final int NO_ERROR = 0;
		int error = NO_ERROR;
        if(racket == null){
            SensorStatusDialog sensordialog = new SensorStatusDialog();
            // オフライン状態で表示
            sensordialog.setStatus(1, null);
            String msg1 = fragment.getResources().getString(R.string.sensor_dialog_offline_msg1);
            sensordialog.setOfflineMessage(msg1);
            sensordialog.showDialog(fragment.getFragmentManager());
        } else if ((ContextCompat.checkSelfPermission(fragment.getContext().getApplicationContext(),
                Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(fragment.getContext().getApplicationContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(fragment.getContext().getApplicationContext(),
                Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED)) {
            // Reached only with all three permissions granted. The first failing check shows its
            // dialog and stops the chain; for example, full sensor storage together with a low
            // battery shows only the storage alert.
            if (storageFull) {
                AlertDialogFragment netAlertDialogFragment = new AlertDialogFragment();
                if(mode==1){
                    netAlertDialogFragment.setMessageResource(R.string.sensor_notification_strage_full_live_mode_video_alert);
                }else{
                    netAlertDialogFragment.setMessageResource(R.string.sensor_notification_strage_full_taptostart_alert);

                }
                netAlertDialogFragment.setPositiveResource(R.string.common_ok);
                // Set not cancelable, so this alert closes only through its OK button.
                netAlertDialogFragment.setCancelable(false);
                netAlertDialogFragment.showDialog(fragment.getFragmentManager());
                error = -1;
            }else if (!batteryOk) {
                AlertDialogFragment battAlertDialogFragment = new AlertDialogFragment();
                if(mode==1){
                    battAlertDialogFragment.setMessageResource(R.string.sensor_notification_charging_alert_video);
                }else{
                    battAlertDialogFragment.setMessageResource(R.string.sensor_notification_charging_alert);
                }
                String ok_text = fragment.getResources().getString(R.string.common_ok);
                // The battery alert shows its OK text as the negative button and sets no callback,
                // so it simply closes.
                battAlertDialogFragment.setNegativeText(ok_text);
                battAlertDialogFragment.showDialog(fragment.getFragmentManager());
                error = -1;

            } else if (fwUpdateError) {
                AlertDialogFragment fwAlertDialogFragment = new AlertDialogFragment();
                if(mode==1){
                    fwAlertDialogFragment.setMessageResource(R.string.sensor_notification_msg_err_fwupdate_video);
                }else{
                    fwAlertDialogFragment.setMessageResource(R.string.sensor_notification_msg_err_fwupdate);
                }
                fwAlertDialogFragment.setPositiveResource(R.string.sensor_dialog_ok);
                fwAlertDialogFragment.showDialog(fragment.getFragmentManager());
                error = -1;
            } else if (!AriakeApplication.isStorageOk()) {
                AlertDialogFragment strageDialog = new AlertDialogFragment();
                strageDialog.setMessageResource(R.string.storage_full_msg);
                strageDialog.setPositiveResource(R.string.sensor_dialog_ok);
                strageDialog.showDialog(fragment.getFragmentManager());
                error = -1;
            }else{
                //ラケット未割り当ての場合
                Context appContext = fragment.getActivity().getApplicationContext();
                DataAccessManager db = DataAccessManager.getInstance(appContext);
                // getSensorDetail returning null means this sensor has no racket; the dialog's
                // listener can lead to assignment.
                Object assigned_racket = db.getSensorDetail(racket);
                // The assignment dialog offers OK and cancel; OK goes to racketListener, which
                // opens the racket assignment screen.
                if(assigned_racket == null){
                    AlertDialogFragment racketDialog = new AlertDialogFragment();
                    racketDialog.setMessageResource(R.string.sensor_notification_msg_not_assign_racket);
                    racketDialog.setPositiveResource(R.string.common_ok);
                    racketDialog.setNegativeResource(R.string.common_cancel);
                    racketDialog.setCallback(racketListener);
                    racketDialog.showDialog(fragment.getFragmentManager());
                    error = -1;
                }
            }
            if(error == NO_ERROR){
                Class<?> cls = null;
                Intent intent;
                // setFlags replaces every flag, so the video activity starts with
                // FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY alone and without NEW_TASK. Mode 2 and any
                // unknown mode start LiveModeActivity with NEW_TASK.
                int flags = Intent.FLAG_ACTIVITY_NEW_TASK;

                switch (mode) {
                    // Video
                    case 1:
                        cls = VideoRecActivity.class;
                        flags = Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY;
                        break;
                    // Live
                    case 2:
                        cls = LiveModeActivity.class;
                        break;
                    default:
                        cls = LiveModeActivity.class;
                }
                intent = new Intent(fragment.getActivity(), cls);
                intent.setFlags(flags);
                fragment.startActivity(intent);
            }
        } else {
            // If the user previously denied a permission, a rationale dialog is shown and its OK
            // requests again; checks go camera, storage, microphone.
            if (ActivityCompat.shouldShowRequestPermissionRationale(fragment.getActivity(),
                            Manifest.permission.CAMERA)) {
                String title = fragment.getResources().getString(R.string.permission_request_camera_message);
                showOkDialog(title, fragment);
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(fragment.getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String title = fragment.getResources().getString(R.string.permission_request_external_storage_message);
                showOkDialog(title, fragment);
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(fragment.getActivity(),
                            Manifest.permission.RECORD_AUDIO)) {
                String title = fragment.getResources().getString(R.string.permission_request_microphone_message);
                showOkDialog(title, fragment);
            } else {
                // Asks for all three permissions together with request code 4, the same code
                // showOkDialog uses. Because the request goes through the activity, the answer
                // arrives at that activity's onRequestPermissionsResult. The button must be
                // pressed again once permissions are granted.
                ActivityCompat.requestPermissions(fragment.getActivity(),
                        new String[]{Manifest.permission.CAMERA,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.RECORD_AUDIO
                        },
                        4);
            }

        }
    }

    /**
     * Rationale dialog; its OK requests the permissions, the other buttons are ignored.
     */
    private void showOkDialog(String msg, final Fragment fragment){
        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setMessage(msg);
        dialog.setPositiveResource(R.string.common_ok);
        dialog.setCallback(new AlertDialogFragment.AlertDialogListener() {
            @Override
            public void onCancelled() {

            }
            @Override
            public void onPositiveClick() {
                // Requests all three permissions again, not only the one the rationale named, with
                // the same request code 4 as startSensorRecording.
                ActivityCompat.requestPermissions(fragment.getActivity(), new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, 4);
            }
            @Override
            public void onNegativeClick() {

            }
        });
        dialog.showDialog(fragment.getFragmentManager());
    }

    @Override
    public void setSelected(boolean b) {
        enabled = b;
    }

    @Override
    public boolean isClickable(){
        return true;
    }


}

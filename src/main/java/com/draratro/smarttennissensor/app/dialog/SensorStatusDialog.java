/*
 * Shows one sensor's status in a dialog in one of three states: offline, online, or sensor-info
 * with yes/no buttons. State and sensor data passed to setStatus before the dialog exists are
 * stored. onCreateDialog then finds the views, marks the dialog as created and replays setStatus
 * so the matching screen is drawn. After that, setStatus redraws straight away. Label strings are
 * cached in onAttach. Tapping the racket area opens the racket assignment screen. Dismissal is
 * reported to an optional listener.
 */
package com.draratro.smarttennissensor.app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.LinearLayout;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.RacketAssignmentActivity;
import com.draratro.smarttennissensor.app.SensorSetupAgainActivity;
import com.draratro.smarttennissensor.app.setup.AlertDialogFragment;
import com.draratro.smarttennissensor.data.MatchInfo;
import com.draratro.smarttennissensor.data.RacketModel;
import com.draratro.smarttennissensor.dataaccess.DataAccessManager;
import com.draratro.smarttennissensor.service.SensorInfo;
import com.draratro.smarttennissensor.util.AppLogger;
import com.draratro.smarttennissensor.view.parts.AriakeTextView;

import java.util.EventListener;

/**
 * センサ情報ダイアログ.
 *
 */
public class SensorStatusDialog extends AlertDialogFragment implements View.OnClickListener {

    //状態（1:OFFLINE, 2:ONLINE, 3:センサ情報表示）
    private int state = 0;

    /**
     * タイトル（センサ状態表示）.
     */
    private String offlineTitle;
    /**
     * タイトル（センサ情報表示）.
     */
    private String sensorInfoTitle;
    /**
     * センサのステータス.
     */
    private SensorInfo sensorInfo;

    /**
     * Looked up in onCreateDialog. showOnlineStatus, showSensorInfo, showOffline's layout switch
     * and updateInfo use these views without null checks, so they rely on the dialog having been
     * created.
     */
    private LinearLayout onlineLayout;
    private LinearLayout offlineLayout;
    private LinearLayout racketAreaLayout;
    private AriakeTextView memoryView;
    private AriakeTextView sensorNameView;
    private AriakeTextView sensorIdView;
    private AriakeTextView racketNameView;
    protected AriakeTextView linkMessageView;
    private AriakeTextView offlineMessageView;

    //文字列キャッシュ
    private String offlineMessage;
    /**
     * Filled in onAttach so the show methods and updateInfo can build their text without resource
     * lookups.
     */
    private String okText;
    private String yesText;
    private String noText;
    private String noRacketText;
    private String percentSuffix;

    //画面が開いているか.
    private boolean created = false;

    /**
     * Notified from onDismiss before the parent class handles the dismissal.
     */
    private DismissListener dismissListener;

    /**
     * インターフェース：ダイアログ閉じるリスナ
     */
    public interface DismissListener extends EventListener {
        /**
         * ダイアログ閉じるイベントを通知します。
         */
        void onDismissed();
    }

    /**
     * オンライン時のダイアログを表示します.
     */
    private void showOnlineStatus(final SensorInfo sensorInfo) {
        // Uses the same title as the offline screen and switches to the online panel. It then
        // fills the panel from the given info.
        setTitle2(offlineTitle);
        onlineLayout.setVisibility(View.VISIBLE);
        offlineLayout.setVisibility(View.GONE);

        updateInfo(sensorInfo);

        setPositiveText(okText);
        // Passing null as the negative text leaves only the OK label among the buttons set here.
        setNegativeText(null);

    }

    /**
     * センサ情報表示時のダイアログを表示します.
     */
    private void showSensorInfo(final SensorInfo sensorInfo) {
        setTitle2(sensorInfoTitle);
        onlineLayout.setVisibility(View.VISIBLE);
        offlineLayout.setVisibility(View.GONE);

        updateInfo(sensorInfo);

        // The sensor-info screen differs from the online one only in its title and its yes/no
        // button labels.
        setPositiveText(yesText);
        setNegativeText(noText);
    }

    /**
     * オフライン時のダイアログを表示します.
     */
    private void showOffline() {
        setTitle2(offlineTitle);
        onlineLayout.setVisibility(View.GONE);
        offlineLayout.setVisibility(View.VISIBLE);

        // The first offline message is replaced only when setOfflineMessage supplied one;
        // otherwise the view keeps its current text.
        if (offlineMessageView != null) {
            if (offlineMessage != null) {
                offlineMessageView.setText(offlineMessage);
            }
        }
        //リンクテキストを作成
        final SpannableStringBuilder sb = new SpannableStringBuilder();

        final String str1 = getString(R.string.sensor_dialog_offline_msg3_front);
        final String str2 = getString(R.string.sensor_dialog_offline_msg3_link);
        final String str3 = getString(R.string.sensor_dialog_offline_msg3_back);

        // The link covers exactly the middle string. For example, a front part of 10 characters
        // and a link of 5 characters give the range 10 to 15 in the joined text.
        final int link_start = str1.length();
        final int link_end = str1.length() + str2.length();

        sb.append(str1);
        sb.append(str2);
        sb.append(str3);

        ClickableSpan span = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                //センサ設定画面へ移動
                Intent intent = new Intent();
                // Tapping the link opens the sensor setup screen. The activity class is resolved
                // through the application context of the attached activity.
                intent.setAction(Intent.ACTION_VIEW);
                intent.setClass(getActivity().getApplicationContext(), SensorSetupAgainActivity.class);
                startActivity(intent);
            }
        };
        //リンク追加
        sb.setSpan(span, link_start, link_end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        //リンクの表示スタイルを設定
        TextAppearanceSpan span2 = new TextAppearanceSpan(getActivity().getApplicationContext(),
                R.style.LinkText);
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps both spans from growing if text is later inserted at
        // either edge of the link.
        sb.setSpan(span2, link_start, link_end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        //リンクテキストのタップを可能にする設定
        if (linkMessageView != null) {
            linkMessageView.setText(sb);
            // Without LinkMovementMethod, the ClickableSpan would be drawn but would not receive
            // taps.
            linkMessageView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        setPositiveText(okText);
        setNegativeText(null);
    }

    /**
     * ダイアログ状態を設定します.
     *
     * @param state      状態
     * @param sensorInfo センサ情報
     */
    public void setStatus(final int state, final SensorInfo sensorInfo) {

        // Before creation, the views do not exist, so the arguments are only stored for
        // onCreateDialog to replay. After creation, the screen is redrawn, but the state field
        // itself is not updated, so getState keeps the value stored before creation.
        if (created) {
            //画面を開いた状態の場合
            this.sensorInfo = sensorInfo;
            // Values other than 1, 2 and 3, such as the default 0, redraw nothing, so the layout
            // keeps whatever visibility it had.
            if (state == 1) { //OFFLINE
                showOffline();

            } else if (state == 2) { //ONLINE
                showOnlineStatus(sensorInfo);

            } else if (state == 3) { //SensorInfo
                showSensorInfo(sensorInfo);

            }
        } else {
            //画面を開く前
            this.state = state;
            this.sensorInfo = sensorInfo;
        }

    }

    /**
     * ダイアログ閉じるリスナを設定.
     *
     * @param listener リスナ
     */
    public void setDismissListener(DismissListener listener) {
        this.dismissListener = listener;
    }

    /**
     * センサ状態を更新します.
     *
     * @param sensorInfo センサ情報
     */
    public void updateInfo(SensorInfo sensorInfo) {
        // A null info keeps the current display. Detachment is checked because the racket lookup
        // below needs the activity's context.
        if (sensorInfo == null || getActivity() == null) {
            return; //update無視
        }
        this.sensorInfo = sensorInfo;
        //表示の更新
        //メモリの空き容量(%)
        int freeMemory = 0;
        // Free memory is shown as a whole percentage; for example, free 30 of total 120 gives 3000
        // / 120 = 25. A total of 0 or less leaves it at 0, which avoids dividing by zero.
        if (sensorInfo.getTotalMemory() > 0) {
            int freeSize = sensorInfo.getFreeMemory() * 100;
            int totalSize = sensorInfo.getTotalMemory();
            freeMemory = freeSize / totalSize;
        }
        memoryView.setText(String.valueOf(freeMemory) + percentSuffix);

        final MatchInfo match = sensorInfo.getMatchInfo();
        // Without match info, only the memory value changes, and the name, ID and racket views
        // keep their previous text.
        if (match != null) {
            String sensorName = match.getSubtitle();
            if (sensorName == null || sensorName.equals("")) { //名前がない
                sensorName = "-";
                AppLogger.logError("SensorStatusDialog", "dispOnline: Sensor Name is invalid ....");

            }
            sensorNameView.setText(sensorName + " / " + sensorInfo.getBatteryStatus());

            String id = match.getTitle();
            if (id == null || id.equals("")) {
                id = "-";
            }
            sensorIdView.setText(id);
            //ラケットを取得
            String racket = "";
            // The racket is looked up from stored data for this match. When no model is found, the
            // "racket not selected" text is shown instead of a manufacturer and model name.
            RacketModel rm = DataAccessManager.getInstance(getActivity().getApplicationContext()).getSensorDetail(match);
            if (rm != null) {
                racket = rm.getManufacturer().getText() + " " + rm.getModelName();
            } else {
                racket = noRacketText;
            }
            racketNameView.setText(racket);
        }
    }

    /**
     * オフラインメッセージ.
     *
     * @param msg メッセージ
     */
    public void setOfflineMessage(String msg) {
        this.offlineMessage = msg;
    }

    /**
     * ダイアログの状態を取得します.
     *
     * @return 状態(オフライン or オンライン)
     */
    public int getState() {
        return state;
    }

    /**
     * アクティビティがアタッチされた時に呼ばれる.
     *
     * @param activity アクティビティオブジェクト
     */
    @Override
    public void onAttach(Activity activity) {
        // All label strings are read once here, before the parent's onAttach runs.
        offlineTitle = getString(R.string.sensor_dialog_offline_title);
        sensorInfoTitle = getString(R.string.drawer_title_sensor_info);
        okText = getString(R.string.sensor_dialog_ok);
        yesText = getString(R.string.sensor_dialog_yes);
        noText = getString(R.string.sensor_dialog_no);
        noRacketText = getString(R.string.sensor_dialog_msg_not_select_racket);
        percentSuffix = getString(R.string.common_percent);

        super.onAttach(activity);
    }

    /**
     * ボタン押下イベント.
     *
     * @param v ビュー
     */
    @Override
    public void onClick(View v) {
        Intent i = null;

        switch (v.getId()) {
            // Only the racket area registers this fragment as its click listener, so other IDs
            // fall through and do nothing.
            case R.id.sensor_dialog_racket_area:
                i = new Intent(getActivity(), RacketAssignmentActivity.class);
                // sensorInfo is the value stored by the latest setStatus or updateInfo call; it is
                // null until the sensor has sent its info.
                final MatchInfo match = (sensorInfo != null) ? sensorInfo.getMatchInfo() : null;
                // The racket model ID extra is added only when match info exists; otherwise the
                // activity starts without it.
                if (match != null) {
                    //ラケットのIDを渡す
                    i.putExtra("RacketAssignmentActivity.RacketModelId", match.getNotes());
                }
                // FLAG_ACTIVITY_NEW_TASK is set on the intent before the racket assignment screen
                // is started.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                break;
            default:
        }

    }

    /**
     * ダイアログ作成.
     *
     * @param savedInstanceState 保管情報
     * @return ダイアログ
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The custom layout must be set before getCustomView is used to find the views below.
        super.setCustomLayout(R.layout.sensor_status_dialog);

        onlineLayout = (LinearLayout) getCustomView().findViewById(R.id.sensor_dialog_online);
        offlineLayout = (LinearLayout) getCustomView().findViewById(R.id.sensor_dialog_offline);

        racketAreaLayout = (LinearLayout) getCustomView().findViewById(R.id.sensor_dialog_racket_area);
        racketAreaLayout.setOnClickListener(this);

        memoryView = (AriakeTextView) getCustomView().findViewById(R.id.sensor_dialog_online_value_memory);
        sensorNameView = (AriakeTextView) getCustomView().findViewById(R.id.sensor_dialog_online_value_sensorname);
        sensorIdView = (AriakeTextView) getCustomView().findViewById(R.id.sensor_dialog_online_value_id);
        racketNameView = (AriakeTextView) getCustomView().findViewById(R.id.sensor_dialog_online_value_racket);
        offlineMessageView = (AriakeTextView) getCustomView().findViewById(R.id.sensor_dialog_offline_msg1);
        linkMessageView = (AriakeTextView) getCustomView().findViewById(R.id.sensor_dialog_offline_msg3);

        // created must be true before setStatus is replayed; otherwise setStatus would only store
        // the values again and nothing would be drawn.
        created = true;

        setStatus(state, sensorInfo);

        // The parent builds the actual dialog around the custom view prepared above.
        return super.onCreateDialog(savedInstanceState);
    }

    /**
     * ダイアログが閉じられた時のイベント.
     *
     * @param dialog ダイアログ
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        // The listener is optional and is called before the parent class handles the dismissal.
        if (dismissListener != null) {
            dismissListener.onDismissed();
        }

        super.onDismiss(dialog);
    }

}

/*
 * Shows live shot readings from a racket sensor and mirrors them to a paired wearable. The
 * inherited sensor callbacks drive three screen states. showWaiting runs when the view is built,
 * showReady runs when checkSensorState passes, and showOffline runs when it fails or the
 * connection drops. showShot updates the readings for each shot and collects counted shots in
 * shotList. Tags come from a tag-button press or a wearable request, and both go through addTag.
 * Wearable requests arrive in onMessageReceived2 and are posted to messageHandler. The paused
 * flag, cleared in onResume and set in onPause, gates most of those requests.
 */
package com.draratro.smarttennissensor.app.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.AriakeApplication;
import com.draratro.smarttennissensor.app.DayTopDetailDataActivity;
import com.draratro.smarttennissensor.app.VideoRecActivity;
import com.draratro.smarttennissensor.app.WearManager;
import com.draratro.smarttennissensor.data.ShotData;
import com.draratro.smarttennissensor.data.Tag;
import com.draratro.smarttennissensor.data.PlayerProfile;
import com.draratro.smarttennissensor.dataaccess.DataAccessManager;
import com.draratro.smarttennissensor.service.SensorInfo;
import com.draratro.smarttennissensor.util.AppLogger;
import com.draratro.smarttennissensor.util.LiveModeShotDataMapper;
import com.draratro.smarttennissensor.view.impact.ImpactSpotManager;
import com.draratro.smarttennissensor.view.parts.AriakeTextView;
import com.draratro.smarttennissensor.view.parts.CharacterSwingAnimation;
import com.draratro.smarttennissensor.view.parts.ImpactSpotAnime;
import com.draratro.smarttennissensor.view.parts.TagMarker;
import com.draratro.smarttennissensor.view.util.ShotDataUtil;

import java.util.ArrayList;

/**
 * センサーからリアルタイムでデータを受信して表示するFragment.
 */
@SuppressLint("NewApi")
public class LiveModeFragment extends RealtimeMonitorFragment implements View.OnClickListener, View.OnTouchListener,
        ViewTreeObserver.OnGlobalLayoutListener, WearManager.WearDataListener {

    /**
     * Log tag passed to every AppLogger call in this class.
     */
    private static final String TAG = "LiveMode";

    protected RelativeLayout tagArea;

    protected RelativeLayout shotAnimeArea;

    protected RelativeLayout shotResultArea;

    protected RelativeLayout menuVideoArea;

    protected Button serveMenuButton;

    protected ImageView tagButton;

    protected LinearLayout shotCountArea;

    private RelativeLayout rootLayout;

    private AriakeTextView ballSpeedText;

    private AriakeTextView ballSpeedKmText;

    private AriakeTextView swingSpeedText;

    private AriakeTextView swingSpeedKmText;

    private AriakeTextView spinText;

    private AriakeTextView shotTypeText;

    private TagMarker tagMarker;

    private ImageView tagButtonAnime;

    private AnimationDrawable tagButtonAnimation;

    /**
     * Swing type of the most recent shot, including 8 (no swing), kept so shotAnimationListener
     * can show its label, since that listener only receives the Animation.
     */
    private int lastShotType;

    private AriakeTextView shotCountText;

    /**
     * Shots with a swing type other than 8, in arrival order; onClick reads the first and last
     * entries as the ends of the quick-view range, and the on-screen shot count is its size.
     */
    private ArrayList<ShotData> shotList;

    /**
     * Tags added while this view exists, appended by addTag; like shotList it is recreated in
     * onCreateView, so both start empty each time the view is rebuilt.
     */
    private ArrayList<Tag> tagList;

    /**
     * UTC time at which onCreateView ran, taken from the inherited currentTimeUtc.
     */
    private long viewCreatedTime;

    private CharacterSwingAnimation swingAnimation;

    private ImageView racketReadyImage;

    /**
     * Drives the impact-spot animation; onDestroyView sets it to null, and onCreateView builds a
     * new one in that case before adding the inflated anime view to it.
     */
    ImpactSpotManager impactSpotController = new ImpactSpotManager();

    /**
     * Read from the player profile on every onResume and passed to sendShotData as its convert
     * flag, so the angle sent to the wearable is negated for left-handed players.
     */
    private boolean dominantArmLeft = false;

    /**
     * While true, onTouch ignores tag-button presses; addTag, cancelPendingMessages and
     * EV_TAG_UNLOCK clear it.
     */
    private boolean tagClickBlocked = false;

    private int layoutId = R.layout.live_monitor;

    /**
     * Starts true, so until the first onResume only /MSG_REQ_TAG_NUM is acted on in
     * onMessageReceived2.
     */
    private boolean paused = true;

    /**
     * Message codes for messageHandler; all five values 1 to 5 lie inside the 0 to 6 range that
     * cancelPendingMessages removes.
     */
    private static final int EV_TAG_UNLOCK = 1;

    private static final int EV_SEND_TAGNUM_TO_WEAR = 2;

    private static final int EV_RECV_ADD_TAGNUM_FROM_WEAR = 3;

    private static final int EV_REQ_LIVEMODE_STATUS = 4;

    private static final int EV_REQ_SENSOR_STATUS = 5;

    /**
     * Latest counted shot; when it is not null, showReady shows its values instead of zeros.
     */
    ShotData lastShot = null;

    private ViewTreeObserver layoutObserver;

    // 打球アニメーション終了時にショット種類を表示するアニメーションリスナー
    private Animation.AnimationListener shotAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Reads the stored lastShotType because the listener has no access to the shot itself.
            showShotType(lastShotType);
        }
    };

    /**
     * Fetched from the application in onCreate; onCreateView, onResume, onPause and every send
     * method dereference it, so it must be set before the view is created.
     */
    private WearManager wearMessenger;

    /**
     * Drops queued handler messages with codes 0 through 6 and re-enables the tag button.
     * tagButton must still be non-null here, which is why onDestroyView calls this before clearing
     * that field.
     */
    private void cancelPendingMessages() {
        for (int i = 0; i <= 6; i++) {
            if (messageHandler.hasMessages(i)) {
                messageHandler.removeMessages(i);
            }
        }

        tagClickBlocked = false;
        tagButton.setClickable(true);
    }

    /**
     * The new tag number is today's stored tag count plus one. For example, 3 tags today gives tag
     * 4, which is drawn on tagMarker, stored as the Tag's type, appended to tagList and sent to
     * the wearable. countTodayTags and createTag are inherited.
     */
    private void addTag() {

        AppLogger.logDebug(TAG, "[addTag] called.");
        if (isTagLimitReached()) {
            showTagOverDialog();
        } else {
            int tagCnt = countTodayTags();
            tagCnt++;
            tagMarker.addTagNumber(tagCnt);
            Tag t = createTag();
            t.setType(tagCnt);
            tagList.add(t);

            // 連打防止クリア
            tagClickBlocked = false;
            tagButton.setClickable(true);

            sendTagNum(tagCnt);
        }
    }

    /**
     * Built during field initialisation with only a Callback, so it runs on the Looper of the
     * thread that constructs the fragment. Returning false lets the Handler's own handleMessage
     * run afterwards.
     */
    private Handler messageHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
            case EV_SEND_TAGNUM_TO_WEAR:
                AppLogger.logDebug(TAG, "EV_SEND_TAGNUM_TO_WEAR:::" + " ");

                // Replies with today's tag count without adding a tag.
                sendTagNum(countTodayTags());
                break;
            case EV_RECV_ADD_TAGNUM_FROM_WEAR:
                // A wearable add-tag request follows the same path as a tag-button press, but
                // skips the tagClickBlocked check that onTouch applies.
                addTag();
                break;
            case EV_REQ_SENSOR_STATUS:
                sendSensorState();
                break;
            case EV_REQ_LIVEMODE_STATUS:
                sendLiveModeStart();
                break;
            case EV_TAG_UNLOCK: {
                tagClickBlocked = false;
                tagButton.setClickable(true);
            }
                break;

            }
            return false;
        }
    });

    /**
     * Used both after a passing sensor check and as the reply to /MSG_REQ_LIVEMODE_STATUS.
     */
    private void sendLiveModeStart() {
        // リアルタイム開始をWearに知らせる
        AppLogger.logDebug(TAG, "Snd Msg : /MSG_LIVEMODE_START");
        wearMessenger.sendMessage("/MSG_LIVEMODE_START", null);
    }

    /**
     * Sent when the sensor check fails and when the view is destroyed; onEnded does not send it.
     */
    private void sendLiveModeEnd() {
        // リアルタイム終了を知らせる
        AppLogger.logDebug(TAG, "Snd Msg : /MSG_LIVEMODE_END");
        wearMessenger.sendMessage("/MSG_LIVEMODE_END", null);
    }

    private void sendSensorConnect() {
        // センサー接続状態変更要求
        AppLogger.logDebug(TAG, "Snd Msg : /MSG_SENSOR_CONNECT");
        wearMessenger.sendMessage("/MSG_SENSOR_CONNECT", null);
    }

    private void sendSensorDisconnect() {
        // センサー未接続状態変更要求
        AppLogger.logDebug(TAG, "Snd Msg : /MSG_SENSOR_DISCONNECT");
        wearMessenger.sendMessage("/MSG_SENSOR_DISCONNECT", null);
    }

    /**
     * A state of 0 is reported as disconnected and any other value as connected; this answers
     * /MSG_REQ_SENSOR_STATUS.
     */
    private void sendSensorState() {
        if (getSensorState() == 0) {
            sendSensorDisconnect();
        } else {
            sendSensorConnect();
        }
    }

    /**
     * Builds the wearable payload from the same ViewShotData strings, colour and unit label used
     * on screen, so both displays show the same text. With convert true the angle is negated, so a
     * theta of 30 is sent as -30.
     */
    private void sendShotData(ShotData shot, boolean convert) {
        // Shotデータを知らせる
        AppLogger.logDebug(TAG, "Snd Msg : /LIVEMODE_SHOTDATA");
        ShotDataUtil.ViewShotData vdt = ShotDataUtil.createViewShotData(shot, this.getActivity());
        LiveModeShotDataMapper.ShotData2 sdt = new LiveModeShotDataMapper.ShotData2();
        sdt.swingType = shot.getSwingType();
        sdt.swingColor = vdt.color;
        sdt.swingSpeed = vdt.speedText;
        sdt.ballSpeed = vdt.ballSpeedText;
        sdt.spin = vdt.spinText;

        if (convert) {
            sdt.shotDegrees = -1 * vdt.theta;
        } else {
            sdt.shotDegrees = vdt.theta;
        }

        sdt.impactPoint = vdt.impactPoint;
        sdt.speedUnit = vdt.unitLabel;

        wearMessenger.sendDataMap(LiveModeShotDataMapper.buildShotDataRequest(sdt));
    }

    private void handleError(int errStr) {
    }

    /**
     * Fades the whole inflated layout, not just the tag button, to 40% opacity on API 16 and
     * later. Older versions hide and show the layout instead. It dims while waiting or offline and
     * undims when ready or when a shot arrives.
     */
    private void setTagButtonDimmed(boolean dim) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (dim) {
                rootLayout.setAlpha(0.4f);
            } else {
                rootLayout.setAlpha(1f);
            }
        } else {
            if (dim) {
                rootLayout.setVisibility(View.INVISIBLE);
            } else {
                rootLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Maps swing codes to a label and colour. Codes 0–2 are forehand topspin, slice and volley,
     * codes 3–5 are the same for backhand, 6 is smash, 7 is serve and 8 is no swing, shown in
     * black. Any other value leaves the previous text unchanged.
     */
    private void showShotType(int swingType) {
        switch (swingType) {
        case 0:
            shotTypeText.setText(R.string.common_swing_forehand_top_spin);
            shotTypeText.setTextColor(getResources().getColor(R.color.swing_forehand_top_spin_color));
            break;
        case 1:
            shotTypeText.setText(R.string.common_swing_forehand_slice);
            shotTypeText.setTextColor(getResources().getColor(R.color.swing_forehand_slice_color));
            break;
        case 2:
            shotTypeText.setText(R.string.common_swing_forehand_volley);
            shotTypeText.setTextColor(getResources().getColor(R.color.swing_forehand_volley_color));
            break;
        case 3:
            shotTypeText.setText(R.string.common_swing_backhand_top_spin);
            shotTypeText.setTextColor(getResources().getColor(R.color.swing_backhand_top_spin_color));
            break;
        case 4:
            shotTypeText.setText(R.string.common_swing_backhand_slice);
            shotTypeText.setTextColor(getResources().getColor(R.color.swing_backhand_slice_color));
            break;

        case 5:
            shotTypeText.setText(R.string.common_swing_backhand_volley);
            shotTypeText.setTextColor(getResources().getColor(R.color.swing_backhand_volley_color));
            break;
        case 6:
            shotTypeText.setText(R.string.common_swing_overhand_smash);
            shotTypeText.setTextColor(getResources().getColor(R.color.swing_overhand_smash_color));
            break;
        case 7:
            shotTypeText.setText(R.string.common_swing_overhand_serve);
            shotTypeText.setTextColor(getResources().getColor(R.color.swing_overhand_serve_color));
            break;
        case 8:
            shotTypeText.setText(R.string.common_swing_not_swing);
            shotTypeText.setTextColor(getResources().getColor(R.color.black_font_color));
            break;
        }

    }

    /**
     * The count travels as one byte, so only its low 8 bits survive: 200 is stored as -56 in a
     * Java byte, and 300 arrives as 44.
     */
    private void sendTagNum(int tagNum) {

        AppLogger.logDebug(TAG, "Snd Msg : /MSG_TAG_NUM tagNum=" + tagNum);
        byte[] payload = new byte[1];
        payload[0] = (byte) tagNum;
        wearMessenger.sendMessage("/MSG_TAG_NUM", payload);
    }

    /**
     * Unlike showWaiting, this keeps the tag and shot-animation areas and the shot-type text as
     * they were. It stops the tag-marker animation, disables the interactive areas, dims the
     * layout and refreshes only the speed-unit labels, so the last readings stay visible.
     */
    private void showOffline() {
        AppLogger.logDebug(TAG, "[dispOffline] called.");

        cancelPendingMessages();

        tagMarker.stopAnimation();
        // エリアをdisable
        tagButton.setEnabled(false);
        tagButtonAnime.setVisibility(View.INVISIBLE);
        shotCountArea.setEnabled(false);
        shotResultArea.setEnabled(false);
        menuVideoArea.setEnabled(false);
        serveMenuButton.setEnabled(false);
        setTagButtonDimmed(true);

        ballSpeedText.setVisibility(View.VISIBLE);
        ballSpeedKmText.setVisibility(View.VISIBLE);
        ballSpeedKmText.setText(ShotDataUtil.getSpeedUnitLabel(getActivity()));
        swingSpeedText.setVisibility(View.VISIBLE);
        swingSpeedKmText.setVisibility(View.VISIBLE);
        swingSpeedKmText.setText(ShotDataUtil.getSpeedUnitLabel(getActivity()));
        spinText.setVisibility(View.VISIBLE);

    }

    /**
     * The state shown when onCreateView builds the view: it hides the tag and animation areas,
     * shows the sensor-not-ready text, disables input and dims the layout.
     */
    private void showWaiting() {
        AppLogger.logDebug(TAG, "[dispWaiting] called.");

        cancelPendingMessages();

        // タグ
        tagArea.setVisibility(View.INVISIBLE);
        tagButton.setEnabled(false);
        // 打球アニメーション
        shotAnimeArea.setVisibility(View.INVISIBLE);
        // 打球回数
        shotCountArea.setEnabled(false);
        // 打球種類
        shotTypeText.setVisibility(View.VISIBLE);
        shotTypeText.setText(R.string.common_sensor_not_ready);
        // 各種エリアをDisableに
        shotResultArea.setEnabled(false);
        menuVideoArea.setEnabled(false);
        serveMenuButton.setEnabled(false);
        setTagButtonDimmed(true);
        // ボール速度
        ballSpeedText.setVisibility(View.VISIBLE);
        ballSpeedKmText.setVisibility(View.VISIBLE);
        ballSpeedKmText.setText(ShotDataUtil.getSpeedUnitLabel(getActivity()));
        // ラケット速度
        swingSpeedText.setVisibility(View.VISIBLE);
        swingSpeedKmText.setVisibility(View.VISIBLE);
        swingSpeedKmText.setText(ShotDataUtil.getSpeedUnitLabel(getActivity()));
        // 回転数
        spinText.setVisibility(View.VISIBLE);

    }

    /**
     * Re-enables input and restarts the swing animation from its beginning. It sets the count from
     * shotList, then shows zeros and the ready-racket image if no shot has arrived yet, or the
     * readings of lastShot otherwise. The unit labels are set after the branch because both cases
     * need them.
     */
    private void showReady() {
        AppLogger.logDebug(TAG, "[dispReady] called.");

        // タグ
        tagArea.setVisibility(View.VISIBLE);
        tagButtonAnime.setVisibility(View.VISIBLE);
        tagButton.setEnabled(true);

        tagMarker.startAnimation();

        // 打球アニメーション
        shotAnimeArea.setVisibility(View.VISIBLE);
        // 打球回数
        shotCountArea.setEnabled(true);

        swingAnimation.resetAnimation();
        swingAnimation.playAnimation();

        shotCountText.setText(Integer.toString(shotList.size()));

        if (lastShot == null) {
            shotTypeText.setVisibility(View.VISIBLE);
            shotTypeText.setText(R.string.common_sensor_ready);

            racketReadyImage.setVisibility(View.VISIBLE);
            impactSpotController.setAllVisibility(View.INVISIBLE);
            // ボール速度
            ballSpeedText.setVisibility(View.VISIBLE);
            ballSpeedText.setText("0");
            ballSpeedKmText.setVisibility(View.VISIBLE);
            // ラケット速度
            swingSpeedText.setVisibility(View.VISIBLE);
            swingSpeedText.setText("0");
            swingSpeedKmText.setVisibility(View.VISIBLE);
            // 回転数
            spinText.setVisibility(View.VISIBLE);
            spinText.setText("0");
        } else {
            ShotDataUtil.ViewShotData shotData = ShotDataUtil.createViewShotData(lastShot, this.getActivity());
            ballSpeedText.setVisibility(View.VISIBLE);
            ballSpeedText.setText(shotData.ballSpeedText);
            ballSpeedKmText.setVisibility(View.VISIBLE);
            swingSpeedText.setVisibility(View.VISIBLE);
            swingSpeedText.setText(shotData.speedText);
            swingSpeedKmText.setVisibility(View.VISIBLE);
            spinText.setVisibility(View.VISIBLE);
            spinText.setText(shotData.spinText);
        }
        ballSpeedKmText.setText(ShotDataUtil.getSpeedUnitLabel(getActivity()));
        swingSpeedKmText.setText(ShotDataUtil.getSpeedUnitLabel(getActivity()));

        setTagButtonDimmed(false);
        shotResultArea.setEnabled(true);
        menuVideoArea.setEnabled(true);
        serveMenuButton.setEnabled(true);

    }

    /**
     * Called on impact detection so the animation area is visible before the shot data itself
     * arrives.
     */
    private void showShotAnimation() {
        shotAnimeArea.setVisibility(View.VISIBLE);
        swingAnimation.setVisibility(View.VISIBLE);
    }

    /**
     * The parent processes the shot before it is displayed here.
     */
    @Override
    protected void onShotData(ShotData shot) {
        super.onShotData(shot);
        showShot(shot);
    }

    /**
     * A shot of type 8 (no swing) still updates the label, but it is not counted, stored or sent
     * to the wearable. Its readings show "0" and the character returns to its idle frame. Any
     * other type is appended; for example, the fifth counted shot sets the count text to "5".
     */
    protected void showShot(ShotData shot) {
        ShotDataUtil.ViewShotData shotData = ShotDataUtil.createViewShotData(shot, this.getActivity());
        tagMarker.setShotColor(shot);
        // 打球アニメーション
        shotAnimeArea.setVisibility(View.VISIBLE);
        swingAnimation.setVisibility(View.VISIBLE);

        // 打球種類
        lastShotType = shot.getSwingType();
        // lastShotType is set first so the animation-end listener repeats this same label.
        showShotType(shot.getSwingType());

        // 8: スイングなし
        if (lastShotType != 8) {

            lastShot = shot;
            shotList.add(shot);

            shotCountText.setText(Integer.toString(shotList.size()));

            if (racketReadyImage.getVisibility() == View.VISIBLE) {
                racketReadyImage.setVisibility(View.INVISIBLE);
            }
            swingAnimation.setSwing(shot);
            swingAnimation.playAnimation();

            impactSpotController.setAllVisibility(View.VISIBLE);
            // The shot data is loaded into the impact spots before reset is called on them.
            impactSpotController.setAllShotData(shot);
            impactSpotController.reset();
            sendShotData(shot, dominantArmLeft);
        } else {
            // 予備姿勢に戻す
            swingAnimation.showIdleFrame();
            swingAnimation.playAnimation();
            impactSpotController.setAllVisibility(View.INVISIBLE);
            racketReadyImage.setVisibility(View.VISIBLE);
        }
        setTagButtonDimmed(false);
        shotResultArea.setEnabled(true);
        menuVideoArea.setEnabled(true);
        serveMenuButton.setEnabled(true);
        // ボール速度
        ballSpeedText.setVisibility(View.VISIBLE);
        ballSpeedKmText.setVisibility(View.VISIBLE);
        // ラケット速度
        swingSpeedText.setVisibility(View.VISIBLE);
        swingSpeedKmText.setVisibility(View.VISIBLE);
        // 回転数
        spinText.setVisibility(View.VISIBLE);

        // Same test as lastShotType != 8 above, applied here to the numeric readings.
        if (shot.getSwingType() != 8) {
            ballSpeedText.setText(shotData.ballSpeedText);
            swingSpeedText.setText(shotData.speedText);

            spinText.setText(shotData.spinText);
        } else {
            ballSpeedText.setText("0");

            swingSpeedText.setText("0");

            spinText.setText("0");
        }

    }

    /**
     * Switches to the offline screen after the parent ends the session; the wearable is not sent a
     * live-mode end here.
     */
    @Override
    protected void onEnded() {
        AppLogger.logDebug(TAG, "realtimeEndproc");
        super.onEnded();
        showOffline();
    }

    @Override
    protected void onImpactDetected() {
        super.onImpactDetected();
        showShotAnimation();
    }

    /**
     * Logs the error code without calling the parent implementation.
     */
    @Override
    protected void onSensorError(int error) {
        handleError(error);
        AppLogger.logError(TAG, "Realtime onError() : err = " + error);
    }

    @Override
    protected void onStarted() {
        super.onStarted();
        AppLogger.logDebug(TAG, "realtimeStartProc() out");
    }

    /**
     * The parent's result decides whether the ready screen and live-mode start, or the offline
     * screen and live-mode end, are shown and sent. The caller receives true on both branches.
     */
    @Override
    protected boolean checkSensorState(SensorInfo sensor) {
        if (super.checkSensorState(sensor)) {
            showReady();
            sendLiveModeStart();
            return true;
        }
        showOffline();
        sendLiveModeEnd();
        return true;
    }

    @Override
    protected void onStateChanged(int newState) {
        super.onStateChanged(newState);
        // States 0 and 1 both show the offline screen, but only state 0 also tells the wearable
        // the sensor is disconnected.
        if ((newState == 0) || (newState == 1)) {
            showOffline();
        }
        if (newState == 0) {
            sendSensorDisconnect();
        }
    }

    /**
     * The shot-result and shot-count areas open the quick view with this session's shots and tags.
     * The video area opens recording with request code 1. Other registered views, such as the
     * serve menu button and tag button, fall through to default.
     */
    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
        case R.id.live_monitor_shot_result_area:
        case R.id.live_monitor_shotcount_area: {
            intent = new Intent(getActivity(), DayTopDetailDataActivity.class);
            intent.putExtra("ShotKind", ShotDataUtil.SwingType.TypeAll.name());
            intent.putExtra("QuickView", true);
            intent.putExtra("FromLiveMode", true);
            // ショットとタグの最初と最後の時刻から表示範囲を決める
            long startTime = 0, endTime = 0;
            if ((shotList.size() > 0) && (tagList.size() > 0)) {
                // Start is the smaller of the first shot and first tag ids, and end is the larger
                // of the last ones. For example, shots 100..500 and tags 200..600 give a range
                // from 100 to 600.
                startTime = (shotList.get(0).getImpactId() < tagList.get(0).getTagId()) ? shotList.get(0).getImpactId() : tagList.get(0)
                        .getTagId();
                endTime = (shotList.get(shotList.size() - 1).getImpactId() < tagList.get(tagList.size() - 1).getTagId()) ? tagList.get(tagList.size() - 1)
                        .getTagId()
                        : shotList.get(shotList.size() - 1).getImpactId();
            } else if ((shotList.size() == 0) && (tagList.size() > 0)) {
                // Only tags exist, so their first and last ids bound the range.
                startTime = tagList.get(0).getTagId();
                endTime = tagList.get(tagList.size() - 1).getTagId();
            } else if ((shotList.size() > 0) && (tagList.size() == 0)) {
                startTime = shotList.get(0).getImpactId();
                endTime = shotList.get(shotList.size() - 1).getImpactId();
            } else {
                // With no shots and no tags, both ends are the current UTC time.
                startTime = currentTimeUtc();
                endTime = currentTimeUtc();
            }
            intent.putExtra("StartTime", startTime);
            intent.putExtra("EndTime", endTime);
            // Hands the session lists to the quick view as parcelable extras.
            intent.putParcelableArrayListExtra("QuickViewShotList", shotList);
            intent.putParcelableArrayListExtra("QuickViewTagList", tagList);
            startActivity(intent);
            break;
        }
        case R.id.live_monitor_menu_video:
            intent = new Intent(getActivity(), VideoRecActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
            startActivityForResult(intent, 1);
            break;
        default:
            break;
        }

    }

    /**
     * Fetches the wearable messenger here so it exists before onCreateView registers the data
     * listener.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AriakeApplication app = (AriakeApplication) this.getActivity().getApplication();
        wearMessenger = app.getNotificationManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inherited setKeepScreenOn(true) keeps the display on while live mode is shown.
        setKeepScreenOn(true);

        viewCreatedTime = currentTimeUtc();

        RelativeLayout currentView = (RelativeLayout) inflater.inflate(layoutId, null);
        tagArea = (RelativeLayout) currentView.findViewById(R.id.live_monitor_tag_area);
        shotAnimeArea = (RelativeLayout) currentView.findViewById(R.id.live_monitor_shotanime_area);
        ballSpeedText = (AriakeTextView) currentView.findViewById(R.id.live_monitor_ball_speed);
        ballSpeedKmText = (AriakeTextView) currentView.findViewById(R.id.live_monitor_ball_speed_km);
        swingSpeedText = (AriakeTextView) currentView.findViewById(R.id.live_monitor_swing_speed);
        swingSpeedKmText = (AriakeTextView) currentView.findViewById(R.id.live_monitor_swing_speed_km);
        spinText = (AriakeTextView) currentView.findViewById(R.id.live_monitor_spin);
        shotTypeText = (AriakeTextView) currentView.findViewById(R.id.live_monitor_shottype_text);
        shotResultArea = (RelativeLayout) currentView.findViewById(R.id.live_monitor_shot_result_area);
        menuVideoArea = (RelativeLayout) currentView.findViewById(R.id.live_monitor_menu_video);
        serveMenuButton = (Button) currentView.findViewById(R.id.live_monitor_serve_menu_btn);
        tagMarker = (TagMarker) currentView.findViewById(R.id.live_monitor_tag_marker);
        tagButton = (ImageView) currentView.findViewById(R.id.live_monitor_tag_btn);
        tagButtonAnime = (ImageView) currentView.findViewById(R.id.live_monitor_tag_btn_anime);
        // The tag animation image's drawable must be an AnimationDrawable, or this cast throws.
        tagButtonAnimation = (AnimationDrawable) tagButtonAnime.getDrawable();
        shotCountText = (AriakeTextView) currentView.findViewById(R.id.live_monitor_shotcount);
        swingAnimation = (CharacterSwingAnimation) currentView.findViewById(R.id.live_monitor_character_anime);
        swingAnimation.setVisibility(View.INVISIBLE);
        racketReadyImage = (ImageView) currentView.findViewById(R.id.live_monitor_racket_ready);

        ImpactSpotAnime anime = (ImpactSpotAnime) currentView.findViewById(R.id.live_monitor_impactspot);

        // True after onDestroyView has cleared the field, so a rebuilt view gets a fresh manager.
        if (impactSpotController == null) {
            impactSpotController = new ImpactSpotManager();
        }

        impactSpotController.addAnime(anime);
        impactSpotController.setAllVisibility(View.INVISIBLE);

        tagButtonAnimation.start();

        // Gives onGlobalLayout a chance to pass the tag button's measured width to tagMarker once
        // layout has run.
        layoutObserver = tagButton.getViewTreeObserver();
        layoutObserver.addOnGlobalLayoutListener(this);

        shotResultArea.setOnClickListener(this);
        menuVideoArea.setOnClickListener(this);
        serveMenuButton.setOnClickListener(this);
        tagButton.setOnClickListener(this);
        // The tag button has both listeners; onTouch returns false, so the press still reaches the
        // view's other handling.
        tagButton.setOnTouchListener(this);
        tagButton.setClickable(true);
        rootLayout = currentView;
        shotList = new ArrayList<ShotData>();
        tagList = new ArrayList<Tag>();
        shotCountArea = (LinearLayout) currentView.findViewById(R.id.live_monitor_shotcount_area);
        shotCountArea.setOnClickListener(this);

        // Runs after every view lookup and the lists are ready, because it touches most of these
        // views.
        showWaiting();

        wearMessenger.addDataListener(this);

        return currentView;
    }

    /**
     * Clears pending messages before tagButton is set to null, because cancelPendingMessages uses
     * it. It then releases the animations, tells the wearable live mode ended and stops receiving
     * wearable callbacks.
     */
    @Override
    public void onDestroyView() {
        cancelPendingMessages();

        tagButton = null;

        if (impactSpotController != null) {
            impactSpotController.playAll();
            impactSpotController = null;

        }

        if (swingAnimation != null) {
            swingAnimation.release();
            // スイングアニメーションの描画停止
            swingAnimation = null;
        }

        if (tagMarker != null) {
            tagMarker.release();
            tagMarker = null;
        }

        sendLiveModeEnd();

        wearMessenger.removeDataListener(this);

        super.onDestroyView();
    }

    /**
     * Skips the update while the button is unmeasured (width 0) or after onDestroyView has set it
     * to null.
     */
    @Override
    public void onGlobalLayout() {
        if (tagButton != null) {
            int width = tagButton.getWidth();
            if (width != 0) {
                tagMarker.setTagBtnWidth(width);
            }

        }
    }

    /**
     * Setting paused makes onMessageReceived2 ignore add-tag and status requests until onResume.
     */
    @Override
    public void onPause() {

        tagMarker.pauseAnimation();
        paused = true;

        wearMessenger.sendMessage("/MSG_LIVEMODE_PAUSE", null);
        super.onPause();
    }

    /**
     * Rereads the dominant hand on each resume so profile changes apply to the animation and
     * impact spots. It then announces a connected sensor, today's tag count and the resume to the
     * wearable.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (DataAccessManager.getInstance(getActivity()).getProfile().getDominantHand() == PlayerProfile.HandPreference.LEFT_HAND) {
            dominantArmLeft = true;
        } else {
            dominantArmLeft = false;
        }

        swingAnimation.setDominantArm(dominantArmLeft);
        impactSpotController.setAllDominantArm(dominantArmLeft);
        paused = false;

        sendSensorConnect();

        sendTagNum(countTodayTags());

        wearMessenger.sendMessage("/MSG_LIVEMODE_RESUME", null);

    }

    /**
     * A tag is added on finger-down, not on release, unless tagClickBlocked is set. Returning
     * false leaves the event unconsumed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
        case R.id.live_monitor_tag_btn:
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (tagClickBlocked) {
                    break;
                }
                addTag();
            }
            break;
        }
        return false;
    }

    /**
     * Data-item changes from the wearable cause no action, whether or not the fragment is paused.
     */
    @Override
    public void onDataChanged2(String path, int type, DataMap dataMap) {
        if (!paused) {
        }
    }

    /**
     * Paths must match exactly. Add-tag, sensor-status and live-mode-status requests are handled
     * only while resumed, but /MSG_REQ_TAG_NUM is answered even when paused. Each request is
     * posted to messageHandler rather than acted on here.
     */
    @Override
    public void onMessageReceived2(String path, MessageEvent event) {
        AppLogger.logDebug(TAG, "Recv Msg : " + path);
        if (!paused) {
            if (path.compareTo("/MSG_REQ_ADD_TAG") == 0) {
                // タグ追加要求
                if (messageHandler != null) {
                    // The string object attached to the message is a label only; handleMessage
                    // reads just msg.what.
                    messageHandler.obtainMessage(EV_RECV_ADD_TAGNUM_FROM_WEAR, "EV_SEND_TAGNUM_TO_WEAR").sendToTarget();
                }
            }

            if (path.compareTo("/MSG_REQ_SENSOR_STATUS") == 0) {
                // 接続状態取得要求
                if (messageHandler != null) {
                    Message message = messageHandler.obtainMessage(EV_REQ_SENSOR_STATUS, "EV_REQ_SENSOR_STATUS");
                    messageHandler.sendMessage(message);
                }
            }

            if (path.compareTo("/MSG_REQ_LIVEMODE_STATUS") == 0) {
                // 起動状態取得要求
                if (messageHandler != null) {
                    Message message = messageHandler.obtainMessage(EV_REQ_LIVEMODE_STATUS, "EV_REQ_LIVEMODE_STATUS");
                    messageHandler.sendMessage(message);
                }
            }

        }

        if (path.compareTo("/MSG_REQ_TAG_NUM") == 0) {
            // 今日のタグ数取得要求->タグ数を送り返す。
            if (messageHandler != null) {
                messageHandler.obtainMessage(EV_SEND_TAGNUM_TO_WEAR, "EV_SEND_TAGNUM_TO_WEAR").sendToTarget();
                AppLogger.logDebug(TAG, "EV_SEND_TAGNUM_TO_WEAR");
            }
        }

    }
}

/*
 * Runs a camera preview and video recording screen on top of a realtime sensor monitor, and keeps
 * a connected wearable informed of its state. The preview is built as a chain. onResume adds a
 * back TextureView; when its surface exists, the zoomable video view is added; when that view's
 * surface exists, setupCamcorder builds and opens the controller; onCameraOpened then starts
 * preview on the video view. Controller callbacks start the elapsed-time timer, swap the UI, and
 * save a VideoEvent with a thumbnail and embedded shot data on a background HandlerThread. Timer
 * ticks and wearable requests become MessageType messages on uiHandler, so view work runs on its
 * looper, while recState (0, 1 or 2) ties stop requests to closing the activity.
 */
package com.draratro.smarttennissensor.app.videorec;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.AppPreferences;
import com.draratro.smarttennissensor.app.AppPreferences.PreferenceKey;
import com.draratro.smarttennissensor.app.AriakeApplication;
import com.draratro.smarttennissensor.app.HelpActivity;
import com.draratro.smarttennissensor.app.PlayBackActivity;
import com.draratro.smarttennissensor.app.VideoRecActivity;
import com.draratro.smarttennissensor.app.WearManager;
import com.draratro.smarttennissensor.app.dialog.BaseDialogFragment;
import com.draratro.smarttennissensor.app.dialog.DialogBuilder;
import com.draratro.smarttennissensor.app.dialog.VideoSizeDialog;
import com.draratro.smarttennissensor.app.fragment.RealtimeMonitorFragment;
import com.draratro.smarttennissensor.app.preview.CameraPreviewView;
import com.draratro.smarttennissensor.app.preview.PinchZoomTextureView;
import com.draratro.smarttennissensor.camera2.CameraController;
import com.draratro.smarttennissensor.camera2.CameraInfo;
import com.draratro.smarttennissensor.camera2.CameraInfo.Resolution;
import com.draratro.smarttennissensor.camera2.CameraProvider;
import com.draratro.smarttennissensor.dataaccess.DataAccessManager;
import com.draratro.smarttennissensor.data.IVideoEvent;
import com.draratro.smarttennissensor.data.ImpactRawData;
import com.draratro.smarttennissensor.data.MatchInfo;
import com.draratro.smarttennissensor.data.PlayerProfile;
import com.draratro.smarttennissensor.data.ShotData;
import com.draratro.smarttennissensor.data.VideoEvent;
import com.draratro.smarttennissensor.server.ServerAccessManager;
import com.draratro.smarttennissensor.service.IAriakeService;
import com.draratro.smarttennissensor.service.SensorInfo;
import com.draratro.smarttennissensor.util.AppLogger;
import com.draratro.smarttennissensor.util.AppPaths;
import com.draratro.smarttennissensor.util.LiveModeShotDataMapper;
import com.draratro.smarttennissensor.util.MediaScanUtil;
import com.draratro.smarttennissensor.util.PmhMeta;
import com.draratro.smarttennissensor.view.impact.ImpactSpotManager;
import com.draratro.smarttennissensor.view.parts.AriakeTextView;
import com.draratro.smarttennissensor.view.parts.ImpactSpotAnime;
import com.draratro.smarttennissensor.view.util.BitmapUtil;
import com.draratro.smarttennissensor.view.util.DisplayHelper;
import com.draratro.smarttennissensor.view.util.FontUtil;
import com.draratro.smarttennissensor.view.util.ShotDataUtil;
import com.draratro.smarttennissensor.view.util.ThumbnailHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * カメラプレビュー、動画録画をするクラス。
 * <p>
 * リアルタイムモニタのサブクラスとして実装されている。<br>
 * カメラプレビューを表示するビューと、プレビューモード及び録画モードを補助するためにボタン類を配置したビューを合成して表示する。<br>
 * スマートウェアとの通知送受信処理も行う。<br>
 *
 */
public class VideoRecFragment extends RealtimeMonitorFragment implements View.OnClickListener,
        BaseDialogFragment.DialogCallback, WearManager.WearDataListener {

    // 文言設定
    private String timePrefix;
    /**
     * Root view returned from onCreateView. The camera views go into cameraContainer inside it,
     * and contentView is added last so the buttons draw over the preview.
     */
    private RelativeLayout rootLayout;
    /**
     * Starts disabled. It is enabled by showSensorReady, by showPreviewUi when the sensor state is
     * 2 or 4, by the RecStopEnable message, or when a disableRecButtonTemporarily hold ends.
     */
    private ImageButton recButton;

    /**
     * Message codes for uiHandler. A message's what is the constant's ordinal and fromOrdinal maps
     * it back, so the order of the constants defines every code used in this class.
     */
    private static enum MessageType {
        TimerCount, StatusReady, RecStopEnable, ZoomBarReady, SendTagNumToWear, AddTag, RecStart, RecStop, ReqLivemodeStatus, ReqRecStatus;
        /**
         * int 値から値を設定する<br>
         *
         * @param ordinal 値
         * @return MessageType
         */
        static MessageType fromOrdinal(int ordinal) {
            // Scans every constant and keeps the one whose ordinal equals the argument, or null if
            // none does. For example, 3 gives ZoomBarReady and 42 gives null; ordinals are unique,
            // so at most one matches.
            MessageType result = null;
            for (MessageType i : MessageType.values()) {
                if (i.ordinal() == ordinal) {
                    result = i;
                }
            }
            return result;
        }
    }

    /**
     * Elapsed recording time label. Its width is fixed from the widths calcRecTimeTextWidth
     * precomputes rather than following its text.
     */
    private AriakeTextView recTimeText;
    private ImageView playBackIcon;
    private ImageView playBackThumb;
    private ImageView helpButton;
    private ImageView cameraRotateButton;
    private TextView shotCounterText;
    private AriakeTextView sensorStatusText;
    private AriakeTextView tagCountText;
    private View contentView;
    /**
     * Pixel width of the prefix plus mm:ss form, including padding. It is set once by
     * calcRecTimeTextWidth and applied at each recording start.
     */
    private float recTimeTextWidth = 0;
    /**
     * Pixel width of the prefix plus hh:mm:ss form, including padding. It is applied on the first
     * tick after an hour of recording.
     */
    private float recTimeTextWidthWithHour = 0;
    /**
     * Set by the timer thread the first time the elapsed time reaches one hour; showRecordingUi
     * clears it for each new recording.
     */
    private boolean hasHours = false;
    /**
     * Raised on the timer thread together with hasHours. The TimerCount handler consumes it on the
     * UI thread and widens recTimeText exactly once.
     */
    private boolean widthUpdatePending = false;
    /**
     * Shots counted during the current recording. Both showRecordingUi and showPreviewUi reset it
     * to zero, and only updateShotUi increments it, and only while recording.
     */
    private int recordedShotCount = 0;

    /**
     * Controller replaced by each setupCamcorder call. Its state is what isPreviewing, isRecording
     * and isStartingRecord read; it is null until the first setup.
     */
    private CameraController camcorder;

    /**
     * カメラが二つあるかを確保する。<br>
     */
    private boolean hasSecondCamera = false;

    /**
     * Bundle key for lastVideoEvent. onCreateView reads it back with the same literal string.
     */
    private final String VIDEO_EVENT_KEY = "VideoEvent";

    /**
     * Daemon timer that ticks once a second during a recording. Each start creates a new one, and
     * stopElapsedTimer cancels it.
     */
    private Timer elapsedTimer;
    private TimerTask elapsedTask;
    /**
     * Wall-clock milliseconds taken just before the timer is scheduled. The displayed time is
     * measured from this value, not from the controller's start time.
     */
    private long recStartTime;
    /**
     * One-shot timer that hides the zoom bar one second after the most recent zoom change.
     */
    private Timer zoomTimer = null;
    private TimerTask zoomTask = null;

    /**
     * Latest saved recording, used for the playback thumbnail and by startPlayBack. saveVideoEvent
     * clears it at the start and sets it again only when the save completes.
     */
    private VideoEvent lastVideoEvent = null;

    /**
     * カメラの設定状態を管理するためのオブジェクトを取得する。
     */
    private CameraProvider cameraFactory;

    /**
     * カメラの Facing 情報を取得する。<br>
     */
    private List<CameraInfo> cameraInfos;

    /**
     * Holds backPreview and videoPreview. Both are removed and re-added whenever the preview chain
     * is rebuilt after a pause, an error or a camera switch.
     */
    private RelativeLayout cameraContainer;
    private RelativeLayout titleLayout;
    private PinchZoomTextureView videoPreview;
    /**
     * Capture resolution passed to the view transforms and to startPreview. It is null when
     * neither a stored nor a supported resolution exists for the facing.
     */
    private Resolution previewSize;
    /**
     * Display width and height in pixels from DisplayHelper, passed to every applyVideoTransform
     * call.
     */
    private int previewWidth;
    private int previewHeight;
    /**
     * Display rotation read in onCreateView. It is used for the transforms, preview, recording,
     * and the rotation of fallback wearable preview images.
     */
    private int displayRotation;
    private CameraInfo.Facing cameraFacing = CameraInfo.Facing.Back;
    /**
     * False when no camera is listed or no initial resolution can be chosen. onResume then shows
     * the camera error dialog instead of building the preview.
     */
    private boolean cameraAvailable = true;
    /**
     * First view of the preview chain. Its SurfaceTexture is given to the controller with
     * setSurfaceTexture, and once its surface is available videoPreview is created.
     */
    private CameraPreviewView backPreview;
    /**
     * Optional listener told by showSensorDisconnected; it is set through setListener.
     */
    private SensorDisconnectListener listener3;
    /**
     * Drives the impact spot animation. onDestroyView calls playAll on it and then drops it.
     */
    ImpactSpotManager impactSpotController = new ImpactSpotManager();

    private ImageView impactReadyIcon;
    private LinearLayout shotLayout;
    private RelativeLayout tagLayout;

    private View moreOverflowLayout;
    private LinearLayout swingLayout;
    private AriakeTextView swingTypeText;
    private AriakeTextView ballSpeedText;
    private AriakeTextView swingSpeedText;
    private AriakeTextView ballSpinText;

    private ImageView moreOverflowIcon;

    /**
     * Only displays the zoom level. It is disabled so it ignores touches, and onZoomChanged sets
     * its maximum and progress.
     */
    private SeekBar zoomBar;
    private RelativeLayout zoomBarLayout;
    /**
     * True from onPause until onResume, and also set by finish while a recording stops. Controller
     * callbacks check it so they neither rebuild views nor show dialogs while the screen is going
     * away.
     */
    private boolean paused;
    /**
     * Posts to bgThread and is used for video event saving, thumbnail creation and wearable image
     * sends. bgThread is started in onCreateView and quit in onDestroyView.
     */
    private Handler bgHandler;
    private HandlerThread bgThread;
    /**
     * True when the provider is Camera2-based; passed to every applyVideoTransform call.
     */
    private boolean mirrorPreview = false;

    /**
     * Sensor match info taken in onStarted. saveVideoEvent needs it for the event label and the
     * shot lookup, and saves nothing while it is null.
     */
    MatchInfo sensorDevice;
    /** スマートウェア通信クラス */
    private WearManager wearSender;

    /**
     * Meaning of each value: 0 means no stop is in progress; 1 means recStopReq asked the
     * controller to stop; 2 means the activity closes when onStopRecord arrives. onStopRecord
     * returns it to 0 unless it is 2.
     */
    private int recState = 0;

    /**
     * カメラのプレビューサイズ設定が変更したことを通知するためのリスナー<br>
     */
    private VideoSizeDialog.VideoSizeListener sizeDialogListener = new VideoSizeDialog.VideoSizeListener() {

        @Override
        public void onCancelled() {

        }

        // Applies a resolution chosen in VideoSizeDialog. It stores the resolution under the key
        // for the current facing, re-transforms both views, re-attaches backPreview's texture,
        // resets zoom and restarts preview at the new size.
        @Override
        public void onVideoSizeSelected(Resolution size) {

            // プレビューサイズを常に先に設定しておく
            previewSize = size;

            PreferenceKey cameraSizePref = cameraFacing == CameraInfo.Facing.Back ?
                    PreferenceKey.BackCameraSize : PreferenceKey.FrontCameraSize;
            AppPreferences.putStringPref(getActivity(), cameraSizePref, previewSize.name());

            backPreview.applyVideoTransform(previewSize, previewWidth, previewHeight,
                    displayRotation, mirrorPreview);
            videoPreview.applyVideoTransform(previewSize, previewWidth, previewHeight,
                    displayRotation, mirrorPreview);
            // Same order as setupCamcorder: backPreview's texture is set on the controller before
            // preview starts on videoPreview's texture.
            camcorder.setSurfaceTexture(backPreview.getSurfaceTexture());
            camcorder.resetZoom();
            camcorder.startPreview(
                    videoPreview.getSurfaceTexture(),
                    previewSize.getWidth(),
                    previewSize.getHeight(),
                    displayRotation);
        }
    };

    /**
     * Built without an explicit Looper, so it runs on the looper of the thread that constructs the
     * fragment. Timer threads, controller callbacks and wearable requests post here so they can
     * touch views; codes that fromOrdinal cannot map are ignored.
     */
    private Handler uiHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(final Message msg) {
            MessageType status;
            status = MessageType.fromOrdinal(msg.what);

            if (status != null) {
                switch (status) {
                    case TimerCount:
                        // The first tick of hour two arrives with widthUpdatePending set by the
                        // timer thread. The label is therefore widened to the hh:mm:ss width
                        // before the longer text is shown.
                        if (widthUpdatePending) {
                            setRecTimeTextWidth(recTimeTextWidthWithHour);
                            widthUpdatePending = false;
                        }
                        recTimeText.setText((String) msg.obj);
                        break;
                    case ZoomBarReady:
                        hideZoomBar();
                        break;
                    case RecStopEnable:
                        recButton.setEnabled(true);
                        break;
                    case StatusReady:
                        showSensorReady();
                        break;
                    case SendTagNumToWear:
                        sendTagNum(countTodayTags());
                        break;
                    case AddTag:
                        addTag();
                        break;
                    case RecStart:
                        recStartReq();
                        break;
                    case RecStop:
                        AppLogger.logDebug("VideoRec", "EV_REC_STOP");
                        recStopReq();
                        break;
                    case ReqLivemodeStatus:
                        sendLiveModeStart();
                        break;
                    case ReqRecStatus:
                        sendRecStatus(isRecording());
                        break;
                    default:
                        break;
                }
            }

            // Returning false lets the Handler's own handleMessage run after this callback.
            return false;
        }
    });

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The wearable sender comes from the application object. It must be set here because
        // onCreateView already sends the live mode start message.
        wearSender = ((AriakeApplication) getActivity().getApplication()).getNotificationManager();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {

        boolean shouldMirror;

        // Set up preview layer

        DisplayHelper display = new DisplayHelper(getActivity());
        // Display size and rotation are read once each time the view is created.
        previewWidth = display.getDisplayWidth();
        previewHeight = display.getDisplayHeight();
        displayRotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();

        rootLayout = (RelativeLayout) inflater.inflate(R.layout.videorec_base, null);
        cameraContainer = (RelativeLayout) rootLayout.findViewById(R.id.videorec_camera_view_container);

        // A chip check selects the legacy camera provider; otherwise the default provider is
        // created.
        if (HisiliconChecker.isHisilicon()) {
            cameraFactory = CameraProvider.createLegacy(getActivity());
        } else {
            cameraFactory = CameraProvider.create(getActivity());
        }
        mirrorPreview = cameraFactory.isCamera2();

        // An empty camera list marks the camera as unavailable, but setup continues so the overlay
        // controls still inflate.
        cameraInfos = cameraFactory.getCameras();
        if (cameraInfos.isEmpty()) {
            cameraAvailable = false;
        }

        // A stored facing takes priority; otherwise the first listed camera's facing is used, and
        // with no cameras the Back default stays. Facing.valueOf throws IllegalArgumentException
        // if the stored name is not a constant.
        String setting = AppPreferences.getStringPref(getActivity(), PreferenceKey.CameraFaceSetting, null);
        if (setting != null) {
            cameraFacing = CameraInfo.Facing.valueOf(setting);
        } else if (!cameraInfos.isEmpty()) {
            cameraFacing = cameraInfos.get(0).getFacing();
        }

        // getInitialPreviewSize returns null when this facing has no camera or no supported
        // resolutions.
        previewSize = getInitialPreviewSize(cameraFacing);

        // 選択状態を前面、背面で分けて管理する
        PreferenceKey cameraSizePref = cameraFacing == CameraInfo.Facing.Back ?
                PreferenceKey.BackCameraSize : PreferenceKey.FrontCameraSize;

        // The facing and size are persisted only when a size was found. A null size disables the
        // camera path that onResume would otherwise build.
        if (previewSize != null) {
            AppPreferences.putStringPref(getActivity(),
                        PreferenceKey.CameraFaceSetting, cameraFacing.name());
            AppPreferences.putStringPref(getActivity(), cameraSizePref, previewSize.name());
        } else {
            cameraAvailable = false;
        }

        // Two or more cameras are needed for the rotate button to show, here and again in
        // showPreviewUi.
        hasSecondCamera = cameraInfos.size() >= 2;

        // Set up button and label layer
        contentView = inflater.inflate(R.layout.videorec, null);
        recButton = (ImageButton) contentView.findViewById(R.id.video_rec_rec_button);
        // Recording stays off until the sensor is reported ready or the preview UI finds a ready
        // sensor state.
        recButton.setEnabled(false);
        recButton.setOnClickListener(this);
        recTimeText = (AriakeTextView) contentView.findViewById(R.id.video_rec_rec_time_text);
        recTimeText.setVisibility(View.GONE);
        timePrefix = getResources().getString(R.string.video_rec_time_prefix);
        // Must run after recTimeText and timePrefix are set, because it measures with the label's
        // typeface and the prefix text.
        calcRecTimeTextWidth();
        playBackIcon = (ImageView) contentView.findViewById(R.id.video_rec_play_back);
        playBackThumb = (ImageView) contentView.findViewById(R.id.video_rec_play_back_thumb);
        playBackThumb.setOnClickListener(this);
        shotCounterText = (AriakeTextView) contentView.findViewById(R.id.vireo_rec_shot_counter);
        sensorStatusText = (AriakeTextView) contentView.findViewById(R.id.video_rec_sensor_status);

        int shadowRadius = getResources().getDimensionPixelSize(R.dimen.videorec_playback_shadow_size);
        int shadowColor = getResources().getColor(R.color.video_rec_overlay_text_color);
        sensorStatusText.setShadowLayer(shadowRadius, 0, 0, shadowColor);
        AriakeTextView titleText = (AriakeTextView) contentView.findViewById(R.id.videorec_title_text);
        titleText.setShadowLayer(shadowRadius, 0, 0, shadowColor);

        helpButton = (ImageView) contentView.findViewById(R.id.video_help);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Help opens only while previewing, so taps during recording or before the camera
                // is ready are ignored.
                if (isPreviewing()) {
                    Intent intent = new Intent(getActivity(), HelpActivity.class);
                    intent.putExtra("com.draratro.sprots.ariake.helpkind", 3);
                    getActivity().startActivity(intent);
                }
            }
        });

        cameraRotateButton = (ImageView) contentView.findViewById(R.id.video_rec_camera_rotate);
        cameraRotateButton.setImageResource(R.drawable.video_rec_camera_rotate_selector);
        if (!hasSecondCamera) {
            cameraRotateButton.setVisibility(View.INVISIBLE);
        }
        cameraRotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchCamera();
            }
        });

        zoomBar = (SeekBar) contentView.findViewById(R.id.video_zoom_bar);
        zoomBar.setEnabled(false);
        zoomBarLayout = (RelativeLayout) contentView.findViewById(R.id.video_zoom_bar_layout);
        ((VideoRecActivity) getActivity()).setFocusListener(layoutListener);

        swingLayout = (LinearLayout) contentView.findViewById(R.id.video_rec_menu_swing);
        swingTypeText = (AriakeTextView) contentView.findViewById(R.id.video_rec_menu_swing_type);
        ballSpeedText = (AriakeTextView) contentView.findViewById(R.id.video_rec_menu_ball_speed);
        swingSpeedText = (AriakeTextView) contentView.findViewById(R.id.video_rec_menu_swing_speed);
        ballSpinText = (AriakeTextView) contentView.findViewById(R.id.video_rec_menu_ball_spin);
        swingSpeedText.setText("0");
        ballSpeedText.setText("0");
        ballSpinText.setText("0");

        moreOverflowIcon = (ImageView) contentView.findViewById(R.id.video_rec_menu_moreoverflow);

        impactSpotController.addAnime(
                (ImpactSpotAnime) contentView.findViewById(R.id.video_impactspot));
        titleLayout = (RelativeLayout) contentView.findViewById(R.id.videorec_title);
        titleLayout.setOnClickListener(this);

        impactReadyIcon = (ImageView) contentView.findViewById(R.id.video_impact_ready);

        shotLayout = (LinearLayout) contentView.findViewById(R.id.video_rec_shot);
        shotLayout.setVisibility(View.GONE);
        tagLayout = (RelativeLayout) contentView.findViewById(R.id.video_rec_menu_tag_layout);
        tagLayout.setVisibility(View.GONE);

        View tagButtonArea = contentView.findViewById(R.id.video_rec_menu_tagbutton_area);
        tagButtonArea.setOnClickListener(this);
        // Click sounds are switched off for the tag area only.
        tagButtonArea.setSoundEffectsEnabled(false);

        tagCountText = (AriakeTextView) contentView.findViewById(R.id.video_rec_menu_tag_count);
        // Shows today's tag count when the view is inflated; addTag refreshes it after each new
        // tag.
        tagCountText.setText(Integer.toString(countTodayTags()));

        moreOverflowLayout = contentView.findViewById(R.id.video_rec_menu_moreoverflow_layout);
        moreOverflowLayout.setOnClickListener(this);

        DataAccessManager dataAccess = DataAccessManager.getInstance(getActivity());
        // Any dominant hand other than RIGHT_HAND mirrors the impact spot display.
        shouldMirror = (dataAccess.getProfile().getDominantHand() != PlayerProfile.HandPreference.RIGHT_HAND);
        impactSpotController.setAllDominantArm(shouldMirror);

        // On recreation, the last saved event is read from the bundle under the key
        // onSaveInstanceState writes, and its thumbnail is shown.
        if (savedInstanceState != null) {
            lastVideoEvent = (VideoEvent) savedInstanceState.getParcelable("VideoEvent");
            showPlayBackThumbnail(lastVideoEvent);
        }
        setKeepScreenOn(true);
        requestContentLayout();

        // set up background thread
        bgThread = new HandlerThread("VideoRecBgThread");
        bgThread.start();
        // The background Handler uses the new thread's looper, so work posted from camera
        // callbacks runs off the UI thread, one task at a time and in order.
        bgHandler = new Handler(bgThread.getLooper());

        // Tells the wearable that live video mode has started, once per view creation;
        // onDestroyView sends the matching end message.
        sendLiveModeStart();

        rootLayout.addView(contentView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Starting on the front camera is reported to the server, just as switchCamera does when
        // switching to it.
        if (cameraFacing == CameraInfo.Facing.Front) {
            ServerAccessManager.getInstance(getActivity().getApplicationContext()).uploadSwitchToFrontCamera();
        }

        return rootLayout;
    }

    public void requestContentLayout() {
        contentView.requestLayout();
    }

    /**
     * Registered with VideoRecActivity in onCreateView so the zoom bar margins are recomputed when
     * the window gains focus.
     */
    private VideoRecActivity.WindowFocusListener layoutListener =
            new VideoRecActivity.WindowFocusListener() {

                @Override
                public void onWindowFocus() {
                    adjustZoomBarLayout();
                }
            };

    /**
     * ズームバーの余白を調整する<br>
     */
    public void adjustZoomBarLayout() {
        // Zoom bar position adjustment.
        if (zoomBarLayout != null && zoomBar != null) {
            // Margins are fractions of the container width. For example, a width of 1000 px gives
            // a left margin of 70 px and a right margin of 197 px after truncation.
            int width = zoomBarLayout.getWidth();
            ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) zoomBar.getLayoutParams();
            margins.setMargins((int) (width * 0.07050), 0, (int) (width * 0.19718), 0);
        } else {
            AppLogger.logDebug("VideoRec", "zoomBar is null");
        }
    }

    /**
     * カメラ制御を初期化する。<br>
     */
    private void setupCamcorder() {
        AppLogger.logDebug("VideoRec", "[setupCamcorder] called.");

        // Any controller past Uninitialized is released before the new one is created, so its
        // camera is freed before another opens.
        if (camcorder != null && camcorder.getState() != CameraController.CameraState.Uninitialized) {
            camcorder.release();
        }

        camcorder = cameraFactory.createController(getActivity());
        camcorder.setListener(new CameraController.CameraListener() {

            @Override
            public void onCameraOpened() {
                AppLogger.logDebug("VideoRec", "[onCameraOpened] called.");
                // videoPreview may already have been removed by an error or by onPause before the
                // camera opened; in that case preview is not started.
                if (videoPreview != null) {

                    camcorder.startPreview(
                            videoPreview.getSurfaceTexture(),
                            previewSize.getWidth(),
                            previewSize.getHeight(),
                            displayRotation);

                }
            }

            @Override
            public void onZoomChanged(final int zoom, final int maxZoom) {
                // The bar shows the controller's level and maximum. The hide timer restarts on
                // every change, so the bar disappears one second after the last change.
                zoomBar.setMax(maxZoom);
                zoomBar.setProgress(zoom);
                zoomBarLayout.setVisibility(View.VISIBLE);
                startZoomBarTimer();
            }

            @Override
            public void onBitmapCaptured(final Bitmap frame) {
                AppLogger.logDebug("VideoRec", "[onBitmapCaptured] called.");
                // A frame supplied by the controller is sent with rotation 0. Without one,
                // videoPreview's bitmap is read on uiHandler's thread and sent with
                // displayRotation; both sends run on bgHandler.
                if (frame != null) {
                    bgHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            sendPreviewImage(frame, 0);
                        }
                    });
                } else {
                    uiHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            final Bitmap p = videoPreview.getBitmap();
                            bgHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    sendPreviewImage(p, displayRotation);
                                }
                            });
                        }
                    });

                }
            }

            @Override
            public void onCamcorderError(final CameraController.CameraErrorType errorType) {
                AppLogger.logDebug("VideoRec", "[onCamcorderError] called. " + errorType.name());

                // A fatal error tears down both preview views. Unless paused, createBackPreview
                // restarts the whole chain, which opens a fresh controller once the new surfaces
                // exist.
                if (errorType.isFatal()) {
                    camcorder.release();

                    if (videoPreview != null) {
                        videoPreview.setOnScaleListener(null);
                        cameraContainer.removeView(videoPreview);
                        videoPreview = null;
                    }
                    if (backPreview != null) {
                        cameraContainer.removeView(backPreview);
                        backPreview = null;
                    }

                    if (!paused) {
                        createBackPreview();
                    }
                } else {
                    // 使えないカメラが選択されることを避けるために設定キーを削除する
                    AppPreferences.removePref(getActivity(), PreferenceKey.CameraFaceSetting);
                    // Both size keys are removed together with the facing, so the next setup falls
                    // back to the first camera and its lowest-ordinal supported size.
                    AppPreferences.removePref(getActivity(), PreferenceKey.FrontCameraSize);
                    AppPreferences.removePref(getActivity(), PreferenceKey.BackCameraSize);
                }

                // No dialog is shown while paused, for example for errors raised during teardown.
                if (!paused) {
                    showCameraError(errorType);
                }
            }

            @Override
            public void onStopRecord(final String videoName, final long startTime, final long duration, final int width, final int height) {
                AppLogger.logDebug("VideoRec", "[onStopRecord] called.");
                // Saving runs on the background thread, and the UI reaction is posted back
                // afterwards. A null videoName skips the save, but the UI still resets.
                bgHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (videoName != null) {
                            saveVideoEvent(videoName, startTime, duration, width, height);
                        }

                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A recState of 2 means finish was called during recording, so the
                                // activity closes. If paused, the controller is released;
                                // otherwise the preview UI returns and preview restarts.
                                if (recState == 2) {
                                    getActivity().finish();
                                } else {
                                    if (paused) {
                                        recState = 0;
                                        camcorder.release();
                                    } else {
                                        recState = 0;
                                        showPreviewUi();
                                        // The size is re-read from preferences for the current
                                        // facing here, rather than taken from previewSize.
                                        Resolution size = getInitialPreviewSize(cameraFacing);

                                        camcorder.startPreview(
                                                videoPreview.getSurfaceTexture(),
                                                size.getWidth(), size.getHeight(),
                                                displayRotation);
                                    }

                                }
                            }
                        });
                        // 動画ファイルをメディアスキャン
                        MediaScanUtil.scanFile(getActivity().getApplicationContext(), videoName);

                        // 録画時間をサーバへアップロードする
                        ServerAccessManager.getInstance(getActivity()).uploadDuration(duration);
                    }
                });
            }

            @Override
            public void onPreviewStarted() {
                // 特に何もしない
            }

            // The elapsed timer starts on the callback's thread, while the recording UI is
            // switched on the UI thread through runOnUiThread.
            @Override
            public void onStartRecord() {
                AppLogger.logDebug("VideoRec", "[onStartRecord] called.");
                startElapsedTimer();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showRecordingUi();

                    }
                });
            }
        });
        camcorder.setSurfaceTexture(backPreview.getSurfaceTexture());
        camcorder.openCamera(findCameraInfo(cameraFacing));
    }

    /**
     * カメラを切り替える<br>
     */
    private void switchCamera() {
        // The target is the opposite facing. Nothing happens unless the controller is previewing
        // and that facing exists with at least one supported resolution.
        CameraInfo nextInfo = findCameraInfo((cameraFacing == CameraInfo.Facing.Back)
                ? CameraInfo.Facing.Front : CameraInfo.Facing.Back);
        if (camcorder.getState() == CameraController.CameraState.Preview && nextInfo != null
                && !nextInfo.getSupportedResolutions().isEmpty()) {
            // The old controller is released before the facing flips. The new controller is made
            // later by setupCamcorder, once the rebuilt views have surfaces.
            camcorder.release();
            cameraFacing = (cameraFacing == CameraInfo.Facing.Back) ? CameraInfo.Facing.Front
                    : CameraInfo.Facing.Back;
            // カメラが切り替わった際、最後に選択した設定を使う
            previewSize = getInitialPreviewSize(cameraFacing);
            PreferenceKey cameraSizePref = cameraFacing == CameraInfo.Facing.Back ?
                    PreferenceKey.BackCameraSize : PreferenceKey.FrontCameraSize;
            AppPreferences.putStringPref(getActivity(),
                    PreferenceKey.CameraFaceSetting, cameraFacing.name());
            AppPreferences.putStringPref(getActivity(), cameraSizePref, previewSize.name());

            videoPreview.applyVideoTransform(previewSize, previewWidth, previewHeight,
                    displayRotation, mirrorPreview);
            videoPreview.setOnScaleListener(null);
            // Both views are removed, and createBackPreview rebuilds the chain, which reopens the
            // camera with the new facing.
            cameraContainer.removeView(backPreview);
            cameraContainer.removeView(videoPreview);
            createBackPreview();
            if (cameraFacing == CameraInfo.Facing.Front) {
                ServerAccessManager.getInstance(getActivity().getApplicationContext()).uploadSwitchToFrontCamera();
            }
        }
    }

    /**
     * カメラのプレビューを生成・表示する。
     */
    private void createBackPreview() {
        backPreview = new CameraPreviewView(getActivity());
        backPreview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {

            @Override
            public void onSurfaceTextureUpdated(final SurfaceTexture surface) {
            }

            @Override
            public void onSurfaceTextureSizeChanged(final SurfaceTexture surface,
                    final int width,
                    final int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(final SurfaceTexture surface) {
                // Returning true lets the TextureView release its SurfaceTexture itself after
                // destruction.
                return true;
            }

            @Override
            public void onSurfaceTextureAvailable(final SurfaceTexture surface,
                    final int width,
                    final int height) {
                // videoPreview is created only after this view has a surface, so setupCamcorder
                // can read backPreview's texture when it runs.
                createVideoPreview();

                backPreview.applyVideoTransform(previewSize, previewWidth, previewHeight,
                        displayRotation, mirrorPreview);

            }
        });

        // backPreview is added first, so videoPreview, added later, sits above it in the
        // container.
        cameraContainer.addView(
                backPreview,
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * カメラのプレビューを生成・表示する。
     */
    private void createVideoPreview() {
        videoPreview = new PinchZoomTextureView(getActivity());
        videoPreview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {

            @Override
            public void onSurfaceTextureUpdated(final SurfaceTexture surface) {
            }

            @Override
            public void onSurfaceTextureSizeChanged(final SurfaceTexture surface,
                    final int width,
                    final int height) {
                videoPreview.applyVideoTransform(previewSize, previewWidth, previewHeight,
                        displayRotation, mirrorPreview);
            }

            @Override
            public boolean onSurfaceTextureDestroyed(final SurfaceTexture surface) {
                return true;
            }

            @Override
            public void onSurfaceTextureAvailable(final SurfaceTexture surface,
                    final int width,
                    final int height) {
                AppLogger.logDebug("VideoRec", "[onSurfaceTextureAvailable] called.");
                // The controller is built once this surface exists, and onCameraOpened then starts
                // preview on it.
                setupCamcorder();

                videoPreview.applyVideoTransform(previewSize, previewWidth, previewHeight,
                        displayRotation, mirrorPreview);
            }
        });

        // Pinch zoom is wired only when the current facing's camera reports zoom support.
        setupZoomListener();
        // Low-profile system UI dims the status and navigation bars over the preview.
        videoPreview.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

        cameraContainer.addView(
                videoPreview,
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * ズーム対応カメラの場合、ピンチ操作でズームするリスナーを設定する。
     */
    private void setupZoomListener() {
        boolean isZoomable = findCameraInfo(cameraFacing).isZoomSupported();
        if (isZoomable) {
            videoPreview.setOnScaleListener(new PinchZoomTextureView.ZoomListener() {

                @Override
                public void onZoom(final boolean isZoomIn) {
                    AppLogger.logDebug("VideoRec", "[VideoRecView.OnScaleListener#onScale] called. isZoomIn:" + isZoomIn);

                    // Each pinch step moves the level by one: level 4 becomes 5 on zoom in and 3
                    // on zoom out. The change is applied only while previewing or recording.
                    int current = camcorder.getZoomLevel();

                    if (isZoomIn) {
                        ++current;
                    } else {
                        --current;
                    }

                    if (isPreviewing() || isRecording()) {
                        camcorder.zoom(current);
                    }
                }
            });
        }
    }

    /**
     * タグを追加する<br>
     */
    private void addTag() {
        // At the day's tag limit the limit dialog is shown; otherwise a tag is saved and today's
        // count is shown.
        if (isTagLimitReached()) {
            showTagOverDialog();
        } else {
            createTag();
            int tagCount = countTodayTags();
            tagCountText.setText(Integer.toString(tagCount));
        }
    }

    /**
     * 録画を開始する。<br>
     */
    private void recStartReq() {
        AppLogger.logDebug("VideoRec", "[recStartReq] called.");
        // Recording starts only from the Preview state. The path is the current movie directory, a
        // local yyyyMMddHHmmss timestamp and ".mp4", built into a String.format pattern.
        if (isPreviewing()) {
            String file = String.format(AppPaths.getCurrentMovieDir(getActivity()) +
                    new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date())
                    + ".mp4");
            // Taps within the next three seconds are ignored; the recording UI appears only when
            // onStartRecord is called back.
            disableRecButtonTemporarily(3000);
            camcorder.startRecording(file, displayRotation, 0.3f, 1, 15.0f);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onSensorError(final int err) {
        AppLogger.logError("VideoRec", "Realtime onError() : err = " + err);
        // Any code other than the two handled cases shows the sensor status and calls finish,
        // which waits for an active recording to stop before closing.
        switch (err) {
            case 4097:
                // センサー切断検出
                showSensorDisconnected();
                break;
            case 8193:
                // 何もしない
                break;
            default:
                showSensorStatusAndFinish();
                break;
        }
    }

    /**
     * リアルタイムモニタが開始したことを通知する。<br>
     */
    @Override
    protected void onStarted() {
        AppLogger.logDebug("VideoRec", "realtimeStartProc");
        shotCounterText.setText("" + recordedShotCount);
        // If sensor info is present, its match info is kept for saving videos and the ready
        // display is shown; if it is null, the disconnected state is shown.
        SensorInfo desc = getSensorInfo();
        if (desc != null) {
            sensorDevice = desc.getMatchInfo();
            showSensorReady();
        } else {
            showSensorDisconnected();
        }
    }

    @Override
    protected void onStateChanged(int newState) {
        // Only a change to a not-ready state has an effect here; becoming ready does not enable
        // recording through this method.
        if (!isSensorReady()) {
            showSensorDisconnected();
        }
    }

    /**
     * リアルタイムモニタが終了したことを通知する。<br>
     */
    @Override
    protected void onEnded() {
        AppLogger.logDebug("VideoRec", "realtimeEndProc");
        // The monitor ending closes the screen through finish, so an active recording is stopped
        // and saved before the activity ends.
        showSensorStatusAndFinish();
    }

    @Override
    protected void onShotData(ShotData data) {
        updateShotUi(data);
    }

    @Override
    protected void onImpactData(ImpactRawData data) {
        AppLogger.logDebug("VideoRec", "[rawDataDetectedProc] called.");
        // 何もしない
    }

    @Override
    protected void onImpactDetected() {
        AppLogger.logDebug("VideoRec", "[impactDetectedProc] called.");
        // 何もしない
    }

    @Override
    public void onStorageStateChanged(boolean isAvailable) {
        // Losing storage during a recording stops it and keeps the button off for two seconds.
        super.onStorageStateChanged(isAvailable);
        // ストレージが使用できなくなったときに、録画が行われていたら録画を停止する
        if (!isAvailable) {
            if (isRecording()) {
                AppLogger.logDebug("VideoRec", "onStorageStateChange");
                disableRecButtonTemporarily(2000);
                recStopReq();
            }
        }
    }

    /**
     * センサーが切断された場合の処理を行う。<br>
     */
    private void showSensorDisconnected() {
        // Only makes the status label visible; it does not change the label text or the record
        // button.
        sensorStatusText.setVisibility(View.VISIBLE);
        if (listener3 != null) {
            listener3.onSensorDisconnected();
        }
    }

    /**
     * センサー状態を表示して画面を終了する。<br>
     */
    private void showSensorStatusAndFinish() {
        sensorStatusText.setVisibility(View.VISIBLE);
        finish();
    }

    /**
     * 録画中の画面表示に切り替える。<br>
     */
    private void showRecordingUi() {
        // Runs after onStartRecord. It hides the preview-only controls, shows the timer and shot
        // counter, swaps in the stop image and clears the shot values.
        recordedShotCount = 0;
        swingLayout.setVisibility(View.GONE);
        playBackIcon.setVisibility(View.INVISIBLE);
        playBackThumb.setVisibility(View.INVISIBLE);
        helpButton.setVisibility(View.INVISIBLE);
        cameraRotateButton.setVisibility(View.INVISIBLE);
        titleLayout.setVisibility(View.INVISIBLE);
        moreOverflowIcon.setVisibility(View.INVISIBLE);

        recTimeText.setVisibility(View.VISIBLE);
        shotCounterText.setVisibility(View.VISIBLE);
        shotCounterText.setText("" + recordedShotCount);
        recButton.setImageResource(R.drawable.rec_stop_button_selector);
        // Posted so it runs after the new image is applied. It starts the current state drawable
        // of the selector when that drawable is an AnimationDrawable.
        recButton.post(new Runnable() {
            @Override
            public void run() {
                Drawable d = recButton.getDrawable();
                Drawable stateDraw = ((StateListDrawable) d).getCurrent();
                if (stateDraw instanceof AnimationDrawable) {
                    ((AnimationDrawable) stateDraw).start();
                }
            }
        });
        hasHours = false;
        widthUpdatePending = false;
        // Every recording starts with the narrow mm:ss width and both hour flags cleared.
        setRecTimeTextWidth(recTimeTextWidth);
        recTimeText.setText(String.format(Locale.US, "%s%02d:%02d", timePrefix, 0, 0));
        // Sends RecStopEnable after 1.5 seconds. Together with the three-second hold from
        // recStartReq, whichever re-enable comes first turns the button on.
        Message msg = uiHandler.obtainMessage(MessageType.RecStopEnable.ordinal());
        uiHandler.sendMessageDelayed(msg, 1500);

        swingTypeText.setText("");
        swingSpeedText.setText("0");
        ballSpeedText.setText("0");
        ballSpinText.setText("0");
        impactSpotController.setAllVisibility(View.INVISIBLE);
        impactReadyIcon.setVisibility(View.VISIBLE);

        shotLayout.setVisibility(View.VISIBLE);
        tagLayout.setVisibility(View.VISIBLE);
        moreOverflowLayout.setVisibility(View.GONE);

        // Tells the wearable that recording has started.
        sendRecStatus(true);
    }

    /**
     * プレビュー中の画面表示に切り替える。<br>
     */
    private void showPreviewUi() {
        recordedShotCount = 0;
        recTimeText.setVisibility(View.GONE);
        swingLayout.setVisibility(View.VISIBLE);
        helpButton.setVisibility(View.VISIBLE);

        if (hasSecondCamera) {
            cameraRotateButton.setVisibility(View.VISIBLE);
        }
        titleLayout.setVisibility(View.VISIBLE);
        moreOverflowIcon.setVisibility(View.VISIBLE);

        // Refreshes the playback thumbnail, so a recording that was just saved appears as soon as
        // preview returns.
        showPlayBackThumbnail(lastVideoEvent);

        recButton.setImageResource(R.drawable.rec_rec_button_selector);
        // Recording is enabled only when the sensor state is 2 or 4. Any other state disables it
        // and shows the disconnected text.
        int status = getSensorState();
        if ((status != 2) && (status != 4)) {
            recButton.setEnabled(false);
            sensorStatusText.setText(R.string.video_rec_sensor_dis_connected);
        } else {
            recButton.setEnabled(true);
            sensorStatusText.setText(R.string.video_rec_sensor_connected);
        }

        swingTypeText.setText("");
        swingSpeedText.setText("0");
        ballSpeedText.setText("0");
        ballSpinText.setText("0");
        impactSpotController.setAllVisibility(View.INVISIBLE);
        impactReadyIcon.setVisibility(View.VISIBLE);

        shotLayout.setVisibility(View.GONE);
        tagLayout.setVisibility(View.GONE);
        moreOverflowLayout.setVisibility(View.VISIBLE);

        sendRecStatus(false);
    }

    /**
     * カメラの解像度選択ダイアログを表示する<br>
     */
    private void showVideoSizeDialog() {
        // Offers the supported resolutions of the current facing; the choice comes back through
        // sizeDialogListener.
        VideoSizeDialog dialog = new VideoSizeDialog();
        dialog.setListener(sizeDialogListener);
        List<Resolution> sizes = findCameraInfo(cameraFacing).getSupportedResolutions();
        dialog.setVideoSizes(sizes);
        dialog.showDialog(getChildFragmentManager());
    }

    /**
     * 録画時間表示用のタイマーを起動する。<br>
     */
    private void startElapsedTimer() {
        // Cancels any earlier timer so only one ticks at a time.
        stopElapsedTimer();

        // A daemon Timer thread does not keep the process alive by itself.
        elapsedTimer = new Timer(true);
        elapsedTask = new TimerTask() {
            @Override
            public void run() {
                long elapsedTime = System.currentTimeMillis() - recStartTime;

                String elapsedTimeString;
                // Worked example: 125,000 ms gives min 2 and sec 5, shown as 02:05. 3,725,000 ms
                // gives hr 1, min 2 and sec 5, shown as 01:02:05.
                long hr = elapsedTime / (60 * 60 * 1000);
                long min = (elapsedTime % (60 * 60 * 1000)) / (60 * 1000);
                long sec = (elapsedTime % (60 * 1000) / 1000);
                if (hr == 0) {
                    elapsedTimeString = String.format(Locale.US, "%s%02d:%02d", timePrefix, min,
                            sec);
                } else {
                    // The first tick at one hour or more sets hasHours and asks the UI thread to
                    // widen the label once.
                    if (!hasHours) {
                        hasHours = true;
                        widthUpdatePending = true;
                    }
                    elapsedTimeString = String.format(Locale.US, "%s%02d:%02d:%02d", timePrefix, hr, min,
                            sec);
                }
                // Removing any queued tick first leaves at most one pending time update, so a busy
                // UI thread shows only the latest value.
                uiHandler.removeMessages(MessageType.TimerCount.ordinal());
                uiHandler.sendMessage(uiHandler.obtainMessage(MessageType.TimerCount.ordinal(),
                        elapsedTimeString));
            }
        };

        recStartTime = System.currentTimeMillis();
        // The first tick runs immediately, so 00:00 is refreshed at once, then one tick follows
        // every second.
        elapsedTimer.schedule(elapsedTask, 0l, (long) 1000);

    }

    /**
     * タイマーを停止する<br>
     */
    private void stopElapsedTimer() {
        // Cancels the timer and drops it, so the next start creates a new one. Queued tick
        // messages are removed even when no timer was running.
        if (elapsedTimer != null && elapsedTask != null) {
            elapsedTimer.cancel();
            elapsedTimer.purge();
            elapsedTimer = null;
            elapsedTask = null;
        }
        uiHandler.removeMessages(MessageType.TimerCount.ordinal());
    }

    /**
     * 最後に録画した動画を再生する。<br>
     */
    private void startPlayBack() {
        // Does nothing until a recording has been saved. The event is wrapped in IVideoEvent for
        // PlayBackActivity, which is started in a new task.
        if (lastVideoEvent != null) {
            Intent intent = new Intent(getActivity(), PlayBackActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("video",
                    new IVideoEvent(getActivity(), lastVideoEvent));
            getActivity().startActivity(intent);
        }
    }

    private void hideZoomBar() {
        zoomBarLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * シングルテイクの状態に画面表示をリセットする<br>
     */
    private void showSensorReady() {
        // シングルテイク表示を初期化する
        swingTypeText.setTextColor(ShotDataUtil.SwingType.TypeNotSwing.getColor3(getActivity()));

        swingSpeedText.setVisibility(View.VISIBLE);
        ballSpeedText.setVisibility(View.VISIBLE);
        ballSpinText.setVisibility(View.VISIBLE);

        swingSpeedText.setText("0");
        ballSpeedText.setText("0");
        ballSpinText.setText("0");

        // Reaching ready enables recording and shows the connected text; invalidateShotTexts then
        // redraws the three value labels.
        recButton.setEnabled(true);
        sensorStatusText.setVisibility(View.VISIBLE);
        sensorStatusText.setText(R.string.video_rec_sensor_connected);

        invalidateShotTexts();
    }

    /**
     * ズームバーを一定時間後に隠すタイマーを起動する。<br>
     */
    private void startZoomBarTimer() {
        // Cancels the pending hide first, so rapid zoom changes keep the bar visible.
        cancelZoomBarTimer();
        zoomTimer = new Timer();
        zoomTask = new TimerTask() {
            @Override
            public void run() {
                uiHandler.obtainMessage(MessageType.ZoomBarReady.ordinal()).sendToTarget();
            }
        };
        // The timer thread only posts ZoomBarReady; the bar itself is hidden on uiHandler's
        // thread.
        zoomTimer.schedule(zoomTask, 1000);
    }

    private void cancelZoomBarTimer() {
        if (zoomTimer != null) {
            zoomTask.cancel();
            zoomTask = null;
            zoomTimer = null;
        }
    }

    /**
     * Title, size menu and playback respond only while previewing. The tag area works in any
     * state, and the record button also requires the view to be enabled.
     */
    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.videorec_title:
                if (isPreviewing()) {
                    finish();
                }
                break;
            case R.id.video_rec_menu_moreoverflow_layout:
                if (isPreviewing()) {
                    showVideoSizeDialog();
                }
                break;
            case R.id.video_rec_menu_tagbutton_area:
                addTag();
                break;
            case R.id.video_rec_rec_button:
                if (v.isEnabled()) {
                    onRecButtonClicked((ImageButton) v);
                }
                break;
            case R.id.video_rec_play_back_thumb:
                if (isPreviewing()) {
                    startPlayBack();
                }
                break;
            default:
                break;
        }
    }

    /**
     * カメラの録画開始/停止を行う。<br>
     *
     * @param button 録画開始/停止ボタン
     */
    private void onRecButtonClicked(final ImageButton button) {
        // A stop keeps the button off for two seconds; a start relies on the three-second hold
        // inside recStartReq.
        if (isRecording()) {
            disableRecButtonTemporarily(2000);
            recStopReq();
        } else {
            recStartReq();
        }
    }

    void invalidateShotTexts() {
        swingSpeedText.invalidate();
        ballSpeedText.invalidate();
        ballSpinText.invalidate();
    }

    /**
     * Finds the widest digit pair by measuring 00, 11, 22 and so on to 99 (step 11), then measures
     * the prefix with that pair in every field. For example, if 88 is widest, the samples are
     * prefix88:88 and prefix88:88:88.
     */
    private void calcRecTimeTextWidth() {
        // 最も幅の広い2桁の数字を求める
        int width = 0;
        float maxTimeTextWidth = 0;

        Resources res = getResources();
        float textSize = res.getDimension(R.dimen.videorec_rectime_text_size);
        Typeface typeface = recTimeText.getTypeface();
        for (int i = 0; i < 100; i += 11) {
            String text = String.format(Locale.US, "%02d", i);
            float textWidth = FontUtil.getTextWidth(text, typeface, textSize);
            if (maxTimeTextWidth < textWidth) {
                maxTimeTextWidth = textWidth;
                width = i;
            }
        }

        // Padding is added on both sides, hence twice the dimension.
        float paddingSize = res.getDimension(R.dimen.videorec_rectime_padding) * 2;
        String text = String
                .format(Locale.US, "%s%02d:%02d", timePrefix, width, width);
        recTimeTextWidth = FontUtil.getTextWidth(text, typeface, textSize) + paddingSize;
        String text2 = String.format(Locale.US, "%s%02d:%02d:%02d", timePrefix, width, width, width);
        recTimeTextWidthWithHour = FontUtil.getTextWidth(text2, typeface, textSize) + paddingSize;
        AppLogger.logDebug("VideoRec", "[calcRecTimeTextWidth] mRecTimeTextWidth="
                + recTimeTextWidth + ", mRecTimeTextWidthWithHour=" + recTimeTextWidthWithHour);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        // paused is cleared first, so callbacks from the rebuilt chain are not treated as coming
        // from a paused screen.
        paused = false;

        if (cameraAvailable) {
            // The application-level flag is switched off while this screen is resumed and switched
            // back on in onPause.
            AriakeApplication.setEnabled(false);
            requestContentLayout();

            // createBackPreview starts the chain that ends with the camera opened and preview
            // running.
            createBackPreview();

            // Runs before the camera is open, so it only arranges the views, reads the sensor
            // state and sends the preview status.
            showPreviewUi();

            // Wearable messages reach this fragment only between onResume and onPause.
            wearSender.addDataListener(this);

            wearSender.sendMessage("/MSG_LIVEMODEVIDEO_RESUME", null);
        } else {
            this.showCameraError(CameraController.CameraErrorType.CameraError);
        }

        super.onResume();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause() {
        AppLogger.logDebug("VideoRec", "[onPause] called.");
        paused = true;

        // && binds tighter than ||, so this stops recording when recState is 0 and the controller
        // is recording, or whenever it is in StartRecord; otherwise the controller is released.
        // After a stop, onStopRecord releases the controller, or closes the activity if recState
        // is 2.
        if (recState == 0 && isRecording() || isStartingRecord()) {
            camcorder.stopRecording();
        } else {
            if (camcorder != null) {
                camcorder.release();
            }
        }

        cancelZoomBarTimer();
        // Drops pending time ticks, RecStopEnable and any wearable-requested actions that were
        // queued before the pause.
        uiHandler.removeCallbacksAndMessages(null);

        AriakeApplication.setEnabled(true);

        // Both preview views are removed, so onResume must rebuild the chain from
        // createBackPreview.
        if (videoPreview != null) {
            videoPreview.setOnScaleListener(null);
            cameraContainer.removeView(videoPreview);
            videoPreview = null;
        }

        if (backPreview != null) {
            cameraContainer.removeView(backPreview);
            backPreview = null;
        }

        wearSender.removeDataListener(this);

        wearSender.sendMessage("/MSG_LIVEMODEVIDEO_PAUSE", null);

        super.onPause();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AppLogger.logDebug("VideoRec", "[onDestroyView] called.");

        if (impactSpotController != null) {
            // playAll is called on the impact spots before the manager is dropped.
            impactSpotController.playAll();
            impactSpotController = null;
        }
        uiHandler.removeCallbacksAndMessages(null);
        rootLayout = null;
        videoPreview = null;
        contentView = null;
        // HandlerThread.quit also discards any tasks still queued on the background thread.
        bgThread.quit();

        // Sends the end message that pairs with sendLiveModeStart in onCreateView.
        sendLiveModeEnd();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is stored while no event has been saved, so a restore then leaves lastVideoEvent
        // null.
        if (lastVideoEvent != null) {
            outState.putParcelable(VIDEO_EVENT_KEY, lastVideoEvent);
        }
    }

    /**
     * ライブモード動画の開始をスマートウェアに通知する。<br>
     */
    private void sendLiveModeStart() {
        AppLogger.logDebug("VideoRec", "Snd Msg : /MSG_LIVEMODEVIDEO_START");
        // Also resent when the wearable asks for live mode status, through ReqLivemodeStatus.
        wearSender.sendMessage("/MSG_LIVEMODEVIDEO_START", null);
    }

    /**
     * ライブモード動画の終了をスマートウェアに通知する。<br>
     */
    private void sendLiveModeEnd() {
        AppLogger.logDebug("VideoRec", "Snd Msg : /MSG_LIVEMODEVIDEO_END");

        wearSender.sendMessage("/MSG_LIVEMODEVIDEO_END", null);
    }

    /**
     * False while camcorder is null, so clicks and wearable requests that arrive before setup do
     * nothing.
     */
    private boolean isPreviewing() {
        return camcorder != null && camcorder.getState() == CameraController.CameraState.Preview;
    }

    /**
     * RECを状態を返す。<br>
     * 
     * @return true:録画 false:なし
     */
    private boolean isRecording() {
        return camcorder != null && camcorder.getState() == CameraController.CameraState.Recording;
    }

    /**
     * StartRecord is treated like Recording by recStopReq, finish and onPause, so a recording that
     * is still starting can be stopped.
     */
    private boolean isStartingRecord() {
        return camcorder != null && camcorder.getState() == CameraController.CameraState.StartRecord;
    }

    /**
     * 指定した Facing に該当する Camera 情報を取得する<br>
     *
     */
    private CameraInfo findCameraInfo(final CameraInfo.Facing facing) {
        // Returns the first camera with the given facing, or null when the list has none.
        for (CameraInfo info : cameraInfos) {
            if (info.getFacing() == facing) {
                return info;
            }
        }

        return null;
    }

    /**
     * カメラエラー通知ダイアログを表示する
     *
     * @param errorType カメラエラーの種類
     */
    private void showCameraError(CameraController.CameraErrorType errorType) {
        String message = null;
        // Open and preview failures share the camera-unavailable message; every other type shows
        // the recording-failure message.
        switch (errorType) {
            case CameraError:
            case FailedStartPreview:
                message = getResources().getString(R.string.video_not_use_camera);
                break;
            default:
                message = getResources().getString(R.string.video_rec_fail);
                break;
        }

        // Fatal errors use request code 1 and others use 0. The dialog callbacks close the
        // activity only for 0, so after a fatal error the screen stays open with its rebuilt
        // preview.
        int request = errorType.isFatal() ? 1 : 0;
        BaseDialogFragment dialog = new DialogBuilder(this, request)
                .setMessage(message)
                .setCancelable(false)
                .setOutsideCancelable(false)
                .setPositiveButtonRes(R.string.common_ok)
                .buildDialogFragment();
        dialog.show(getFragmentManager(), dialog.getDialogTag());
    }

    private String fileNameFromPath(final String fullName) {
        String fileName = null;
        if (fullName != null && fullName.length() > 0) {
            // Returns the text after the last slash. For example, "/a/b/c.mp4" gives "c.mp4",
            // while "c.mp4", a path ending in "/", an empty string or null give null.
            int start = fullName.lastIndexOf('/');
            if ((start >= 0) && (start + 1 < fullName.length())) {
                fileName = fullName.substring(start + 1);
            }
        }
        return fileName;
    }

    /**
     * 録画した動画の情報とサムネイルファイルを保存する<br>
     * 
     * @param videoName
     * @param startTime
     * @param duration
     * @param mWidth
     * @param mHeight
     */
    private void saveVideoEvent(final String videoName, final long startTime, final long duration,
            final int mWidth, final int mHeight) {
        // Adds the current time zone offset in ms to the controller times; a one-hour offset of
        // 3,600,000 shifts start and end by one hour. The shot lookup and thumbnail offsets use
        // these shifted values.
        long zone = TimeZone.getDefault().getOffset(System.currentTimeMillis());
        // Cleared first, so a save that returns early leaves lastVideoEvent null and the playback
        // thumbnail hidden.
        lastVideoEvent = null;
        VideoEvent videoEvent = new VideoEvent();
        videoEvent.setStartTime(startTime + zone);
        // Without sensor match info, no event, thumbnail or metadata is written.
        if (sensorDevice != null) {
            videoEvent.setLabel(sensorDevice.getTitle());
            videoEvent.setEndTime((zone + (startTime + duration)));
            AppLogger.logDebug("VideoRec", "[TimeStamp]LiveModeVideo StartTime:"
                    + videoEvent.getStartTime() + " EndTime:" + videoEvent.getEndTime());
            AppLogger.logDebug("VideoRec", "[TimeStamp]LiveModeVideo Duration:" + duration);
            videoEvent.setKind(1);
            videoEvent.setVideoWidth(mWidth);
            videoEvent.setVideoHeight(mHeight);
            videoEvent.setDuration(duration);
            videoEvent.setFilePath(fileNameFromPath(videoName));
            ThumbnailHelper helper = new ThumbnailHelper(getActivity());
            String folderPath = AppPaths.getCurrentThumbDir(getActivity());
            File folder = new File(folderPath);
            // Creates the thumbnail directory if it is missing, since every thumbnail call below
            // writes into it.
            folder.mkdirs();

            ThumbnailHelper helper2 = new ThumbnailHelper(getActivity());
            String thumbnailPath = null;
            DataAccessManager dataAccess = DataAccessManager.getInstance(getActivity().getApplicationContext());
            List<ShotData> shotList = dataAccess.getShotDataList(sensorDevice.getTitle(),
                    videoEvent.getStartTime(), videoEvent.getEndTime());
            // Only the first shot whose swing type is not 9 is tried. Its offset into the video is
            // its impact id minus the event start; an impact id 12,000 above the start gives
            // 12,000.
            for (ShotData shotData : shotList) {
                // スイング種別 9 のショットは飛ばす
                if (shotData.getSwingType() == 9) {
                    continue;
                }

                // 最初のショットの時点でサムネイルを作成する
                thumbnailPath = helper.createThumbnailAtTime(
                        videoName,
                        AppPaths.getCurrentThumbDir(getActivity()),
                        shotData.getImpactId() - videoEvent.getStartTime());
                if (thumbnailPath == null) {
                    AppLogger.logError("VideoRec", "thumbnail create failed. time:" + (shotData.getImpactId() - videoEvent.getStartTime()));
                }
                break;
            }

            // Fallback order: that shot, then the helper's default frame, then 3000 ms if the
            // video is longer than that, then the end of the video. Each step runs only when the
            // previous one produced null.
            if (thumbnailPath == null) {
                thumbnailPath = helper2.createThumbnail(
                        videoName,
                        AppPaths.getCurrentThumbDir(getActivity()));
            }

            // どっちもダメだったら3秒後
            if (thumbnailPath == null && duration > 3000) {
                thumbnailPath = helper.createThumbnailAtTime(
                        videoName,
                        AppPaths.getCurrentThumbDir(getActivity()),
                        3000);
            }

            // どっちもダメだったら終端
            if (thumbnailPath == null) {
                thumbnailPath = helper.createThumbnailAtTime(
                        videoName,
                        AppPaths.getCurrentThumbDir(getActivity()),
                        duration);
            }

            // 終端もダメだったらあきらめて帰る
            if (thumbnailPath == null) {
                AppLogger.logError("VideoRec", "thumbnail create failed.");
                // Leaving here skips the metadata embedding and the database save, while
                // onStopRecord still runs the media scan and the duration upload.
                return;
            }

            videoEvent.setThumbPath(fileNameFromPath(thumbnailPath));

            // ショットデータを動画に埋め込む
            List<ShotData> list = dataAccess.getShotDataList(sensorDevice.getTitle(),
                    videoEvent.getStartTime(),
                    videoEvent.getEndTime());
            // Shots in the same time window are written into the MP4 together with the player
            // profile, and only then is the event saved to the database.
            PlayerProfile profile = dataAccess.getProfile();
            PmhMeta.concatShotDataToMp4(videoName,
                    videoEvent.getStartTime(),
                    list,
                    profile);

            dataAccess.saveVideoEvent(videoEvent);
            // Set on the background thread before onStopRecord posts its UI reaction, so the
            // showPreviewUi call that follows can show the new thumbnail.
            lastVideoEvent = videoEvent;
        }
    }

    /**
     * プレビュー画像をスマートウェアに送信する
     * 
     * @param bitmap
     * @param rotation
     */
    private void sendPreviewImage(final Bitmap bitmap, final int rotation) {
        AppLogger.logDebug("VideoRec", "[sendPreviewImageToWear] Snd Msg : /SEND_PREVIEW_IMAGE");

        // Sent as a data item with the bitmap asset under a fixed path and key; the rotation is
        // passed along when the asset is built.
        PutDataMapRequest request = PutDataMapRequest.create("/SEND_PREVIEW_IMAGE");
        request.getDataMap().putAsset("KEY_PREVIEW_IMAGE",
                WearManager.createAssetFromBitmap(bitmap, rotation));
        wearSender.sendDataMap(request);
    }

    /**
     * requestCode が 0 の場合は Activity を終了する。<br>
     */
    @Override
    public void onCancelled(final int requestCode) {
        // Code 0 is what showCameraError uses for non-fatal errors; the positive and negative
        // handlers below follow the same rule.
        switch (requestCode) {
            case 0:
                getActivity().finish();
                break;
            default:
                break;
        }
    }

    /**
     * requestCode が 0 の場合は Activity を終了する。<br>
     */
    @Override
    public void onPositiveClick(final int requestCode) {
        switch (requestCode) {
            case 0:
                getActivity().finish();
                break;
            default:
                break;
        }
    }

    /**
     * requestCode が 0 の場合は Activity を終了する。<br>
     */
    @Override
    public void onNegativeClick(final int requestCode) {
        switch (requestCode) {
            case 0:
                getActivity().finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onServiceReady(IAriakeService service) {
        // Once the service connects, a sensor that is not ready shows the disconnected state.
        super.onServiceReady(service);

        if ((!isSensorReady())) {
            showSensorDisconnected();
        }
    }

    /**
     * 録画中なら録画を停止する。
     */
    @Override
    protected void notifyIdle() {
        super.notifyIdle();
        if (isRecording()) {
            // Holds the button for two seconds, as the other automatic stops do.
            disableRecButtonTemporarily(2000);
            recStopReq();
        }
    }

    /**
     * 録画中なら録画を停止する。
     */
    @Override
    protected void notifyError() {
        super.notifyError();
        if (isRecording()) {
            disableRecButtonTemporarily(2000);
            recStopReq();
        }
    }

    /**
     * 録画を停止する。<br>
     */
    public void recStopReq() {
        AppLogger.logDebug("VideoRec", "[recStopReq] called.");
        // Stops from either the recording or the starting state, sets recState to 1 and stops the
        // elapsed timer at once. The UI returns to preview only when onStopRecord arrives.
        if (isRecording() || isStartingRecord()) {
            camcorder.stopRecording();
            recState = 1;
            stopElapsedTimer();
        }
    }

    /**
     * 画面を終了する。録画中の場合は録画停止後に終了する。<br>
     */
    public void finish() {
        AppLogger.logDebug("VideoRec", "[finish] called.");
        // With nothing recording, the activity closes now. While recording, paused is set and
        // recState becomes 2, so onStopRecord closes the activity after saving. A pending stop (1)
        // is upgraded to 2, and a repeat call at 2 does nothing.
        if (recState == 0) {
            if (!isRecording() && !isStartingRecord()) {
                getActivity().finish();
            } else {
                stopElapsedTimer();
                paused = true;
                camcorder.stopRecording();
                recState = 2;
            }
        } else if (1 == recState) {
            recState = 2;
        }
    }

    public void finishIfRecButtonEnabled() {
        // Ignored while the record button is disabled, for example during the hold after a start
        // or stop.
        if (recButton.isEnabled()) {
            finish();
        }
    }

    /**
     * 設定されたカメラ解像度をデバイスが対応しているかを判定して
     * サポートしていなければnullを返す
     *
     * @param setting カメラ設定値<br>
     * @return サポート対象の場合は有効な設定値、未サポートの場合はnull
     */
    private String checkEncoderSupport(final String setting) {
        String result = setting;
        // Resolution.valueOf throws for a stored name that is not a constant. From API 21, the
        // size must have an H.264 encoder among the regular codecs or null is returned; older API
        // levels return the setting unchanged.
        if (result != null) {
            Resolution resolution = Resolution.valueOf(result);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String mimeType = "video/avc";
                int width = resolution.getWidth(), height = resolution.getHeight();
                MediaFormat format = MediaFormat.createVideoFormat(mimeType, width, height);
                MediaCodecList codecInfo = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
                if (codecInfo.findEncoderForFormat(format) == null) {
                    result = null;
                }
            }
        }
        return result;
    }

    /**
     * 初期のカメラ解像度を得る
     * 
     * @param facing カメラ向き
     * @return 解像度
     */
    private Resolution getInitialPreviewSize(CameraInfo.Facing facing) {
        // 設定済みのカメラ解像度を読み出す
        PreferenceKey cameraSizePref = cameraFacing == CameraInfo.Facing.Back ?
                PreferenceKey.BackCameraSize : PreferenceKey.FrontCameraSize;
        // The stored value must pass checkEncoderSupport before use; otherwise the camera's
        // supported list decides.
        String setting = checkEncoderSupport(AppPreferences.getStringPref(getActivity(), cameraSizePref, null));

        Resolution result;

        if (setting != null) {
            // 設定済みのカメラ解像度が存在する場合は、設定値を返す
            result = Resolution.valueOf(setting);
        } else if (findCameraInfo(facing) == null) {
            result = null;
        } else {
            // なければデバイスがサポートしているカメラ解像度の中の最小値を返す
            List<Resolution> sizes = findCameraInfo(facing).getSupportedResolutions();

            // Sorts by enum ordinal, ascending, so the first element is the lowest-ordinal
            // supported resolution. Ordinals 3, 1 and 2 sort to 1, 2, 3, and ordinal 1 is
            // returned.
            Collections.sort(sizes, new Comparator<Resolution>() {
                @Override
                public int compare(final Resolution lhs, final Resolution rhs) {
                    int r;
                    if (lhs.ordinal() == rhs.ordinal()) {
                        r = 0;
                    } else if (lhs.ordinal() < rhs.ordinal()) {
                        r = -1;
                    } else {
                        r = 1;
                    }
                    return r;
                }
            });

            if (!sizes.isEmpty()) {
                result = sizes.get(0);
            } else {
                result = null;
            }
        }

        return result;
    }

    /**
     * Decodes the thumbnail from the thumbnail directory, cropped to the playback icon's current
     * size in RGB_565, and shows it with the icon; with no event both are hidden.
     */
    private void showPlayBackThumbnail(final VideoEvent event) {
        if (event != null) {
            // サムネイル表示処理
            BitmapUtil util = new BitmapUtil(getActivity());
            String fullName =
                    AppPaths.getCurrentThumbDir(getActivity()) + lastVideoEvent.getThumbPath();
            Bitmap map = util.decodeFileCropped(fullName,
                    playBackIcon.getWidth(),
                    playBackIcon.getHeight(),
                    Bitmap.Config.RGB_565);
            playBackThumb.setImageBitmap(map);
            playBackThumb.setVisibility(View.VISIBLE);
            playBackIcon.setVisibility(View.VISIBLE);
        } else {
            playBackThumb.setVisibility(View.INVISIBLE);
            playBackIcon.setVisibility(View.INVISIBLE);
        }
    }

    private void setRecTimeTextWidth(final float width) {
        AppLogger.logDebug("VideoRec", "[setRecTimeTextWidth] called. width=" + width);
        ViewGroup.LayoutParams params = recTimeText.getLayoutParams();
        // The float width is truncated to whole pixels, and setLayoutParams triggers a new layout
        // pass.
        params.width = (int) width;
        recTimeText.setLayoutParams(params);
    }

    /**
     * スマートウエアに録画状態を送信する<br>
     * MSG_REC_STATUS_RECORDING<br>
     * MSG_REC_STATUS_PREVIEW<br>
     * 
     * @param isRecording
     */
    private void sendRecStatus(boolean isRecording) {
        // Sends the recording path when true and the preview path when false, with no payload
        // either way.
        if (isRecording) {
            AppLogger.logDebug("VideoRec", "Snd Msg : /MSG_REC_STATUS_RECORDING isRecording="
                    + isRecording);
            wearSender.sendMessage("/MSG_REC_STATUS_RECORDING", null);
        } else {
            AppLogger.logDebug("VideoRec", "Snd Msg : /MSG_REC_STATUS_PREVIEW isRecording="
                    + isRecording);
            wearSender.sendMessage("/MSG_REC_STATUS_PREVIEW", null);
        }
    }

    private void updateShotUi(final ShotData shotData) {
        boolean isMph = ShotDataUtil.isMphUnit(getActivity());

        ShotDataUtil.ViewShotData viewData =
                ShotDataUtil.createViewShotData(shotData, getActivity(), isMph);

        // A non-swing resets the values to zero and shows the ready text without sending anything
        // to the wearable.
        if (viewData.swingType == ShotDataUtil.SwingCategory.TypeNotSwing) {
            swingSpeedText.setText("0");
            ballSpeedText.setText("0");
            ballSpinText.setText("0");
            swingTypeText.setTextColor(viewData.swingTypeDetail.getColor3(getActivity()));
            swingTypeText.setText(R.string.common_sensor_ready);
        } else {
            // スマートウェアにショットデータを送信する
            DataAccessManager dataAccess = DataAccessManager.getInstance(getActivity());
            // Only LEFT_HAND mirrors the angle sent to the wearable, while the on-screen impact
            // spot is mirrored for any non-right hand.
            if (dataAccess.getProfile().getDominantHand() == PlayerProfile.HandPreference.LEFT_HAND) {
                sendShotData(shotData, true);
            } else {
                sendShotData(shotData, false);
            }
            swingTypeText.setText(viewData.swingLabel);
            swingTypeText.setTextColor(viewData.swingTypeDetail.getColor3(getActivity()));

            swingSpeedText.setText(viewData.speedText);
            ballSpeedText.setText(viewData.ballSpeedText);
            ballSpinText.setText(viewData.spinText);
            impactSpotController.setAllVisibility(View.VISIBLE);
            impactSpotController.setAllShotData(shotData);
            // The impact spots take the new shot and are reset, and the ready icon stays hidden
            // until the next switch between recording and preview UI.
            impactSpotController.reset();
            impactReadyIcon.setVisibility(View.INVISIBLE);

            if (isRecording()) {
                // Shots count toward the on-screen counter only while recording; preview shots
                // update the values without counting.
                recordedShotCount += 1;
                shotCounterText.setText("" + recordedShotCount);
            }
        }
    }

    private void sendShotData(final ShotData shotData, final boolean leftHand) {
        AppLogger.logDebug("VideoRec", "Snd Msg : /LIVEMODE_SHOTDATA");
        ShotDataUtil.ViewShotData uiData =
                ShotDataUtil.createViewShotData(shotData, getActivity());

        LiveModeShotDataMapper.ShotData2 sendData = new LiveModeShotDataMapper.ShotData2();

        // The wearable record carries the raw swing type plus the formatted speed, spin and unit
        // strings, so it shows the same text as the view data.
        sendData.swingType = shotData.getSwingType();
        sendData.swingColor = uiData.color;
        sendData.swingSpeed = uiData.speedText;
        sendData.ballSpeed = uiData.ballSpeedText;
        sendData.spin = uiData.spinText;
        if (leftHand) {
            // Mirrors the shot angle for left-handed players. Example: -45 is sent as 45.
            sendData.shotDegrees = -1.0f * uiData.theta;
        } else {
            sendData.shotDegrees = uiData.theta;
        }
        sendData.impactPoint = uiData.impactPoint;
        sendData.speedUnit = uiData.unitLabel;

        PutDataMapRequest req = LiveModeShotDataMapper.buildShotDataRequest(sendData);
        wearSender.sendDataMap(req);
    }

    /**
     * Tagの数をスマートウェアに送信する
     * 
     * @param tagNum
     */
    private void sendTagNum(final int tagNum) {
        AppLogger.logDebug("VideoRec", "Snd Msg : /MSG_TAG_NUM tagNum=" + tagNum);
        // The count travels as one byte holding its low eight bits: 5 is sent as 5, and 300 as 44.
        byte[] param = new byte[1];
        param[0] = (byte) tagNum;

        wearSender.sendMessage("/MSG_TAG_NUM", param);
    }

    @Override
    public void onMessageReceived2(final String type, final MessageEvent messageEvent) {
        // Each request except the preview image is forwarded to uiHandler as a MessageType. The
        // preview image is requested straight from the controller while previewing, and the frame
        // returns through onBitmapCaptured.
        AppLogger.logDebug("VideoRec", "Recv Msg : " + type);

        if (type.compareTo("/MSG_REQ_ADD_TAG") == 0) {
            if (uiHandler != null) {
                uiHandler.obtainMessage(MessageType.AddTag.ordinal(), "EV_SEND_AddTag_TO_WEAR")
                        .sendToTarget();
            }
        }

        if (type.compareTo("/MSG_REQ_REC_STATUS") == 0) {
            if (uiHandler != null) {
                uiHandler.obtainMessage(MessageType.ReqRecStatus.ordinal(), "EV_ReqRecStatus")
                        .sendToTarget();
            }
        }

        if (type.compareTo("/MSG_REQ_TAG_NUM") == 0) {
            if (uiHandler != null) {
                uiHandler.obtainMessage(MessageType.SendTagNumToWear.ordinal(),
                        "EV_SEND_SendTagNumToWear").sendToTarget();
            }
        }

        if (type.compareTo("/MSG_REQ_REC_START") == 0) {
            if (uiHandler != null) {
                uiHandler.obtainMessage(MessageType.RecStart.ordinal(),
                        "EV_RecStart").sendToTarget();
            }
        }

        if (type.compareTo("/MSG_REQ_REC_STOP") == 0) {
            if (uiHandler != null) {
                uiHandler.obtainMessage(MessageType.RecStop.ordinal(),
                        "EV_RecStop").sendToTarget();
            }
        }

        if (type.compareTo("/SEND_REQ_PREVIEW_IMAGE") == 0) {
            // Outside preview the request is dropped, so no image is sent during recording.
            if (isPreviewing()) {
                AppLogger.logDebug("VideoRec", "call requestBitmapCapture");
                camcorder.requestBitmapCapture();
            }
        }

        if (type.compareTo("/MSG_REQ_LIVEMODE_STATUS") == 0) {
            if (uiHandler != null) {
                Message message = uiHandler.obtainMessage(MessageType.ReqLivemodeStatus.ordinal(),
                        "EV_ReqLivemodeStatus");

                uiHandler.sendMessage(message);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDataChanged2(final String type, int operation, final DataMap dataMap) {
        // いまのところなにもしない
    }

    private void disableRecButtonTemporarily(int delayMillis) {
        // Removes the click listener as well as disabling the button, then restores both after the
        // delay through a Handler on the calling thread's looper. With overlapping calls,
        // whichever delay ends first turns the button back on.
        recButton.setOnClickListener(null);
        recButton.setEnabled(false);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                recButton.setOnClickListener(VideoRecFragment.this);
                recButton.setEnabled(true);
            }
        }, delayMillis);
    }

    public void setListener(final SensorDisconnectListener l) {
        listener3 = l;
    }

    /**
     * センサー切断を通知するリスナー
     */
    public interface SensorDisconnectListener {
        /**
         * センサーの切断を通知する<br>
         */
        void onSensorDisconnected();

    }
}

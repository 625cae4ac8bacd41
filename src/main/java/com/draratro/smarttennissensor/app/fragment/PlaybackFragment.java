/*
 * Plays a recorded tennis video together with the shots recorded during it. The user can step
 * between shots, filter them by swing type, slow playback down, go full screen, and slide over to
 * a detail page with graphs and a racket heatmap. onCreateView loads the shots (from the data
 * store, or from a session file parsed out of the video) and then calls setSwingType, which
 * rebuilds swingList, the seek-bar markers, the tags, the graphs and the heatmap. Player events
 * from the base class arrive in onSeekCheck and the onPlayback* hooks and are relayed through
 * uiHandler. From there onSeekTimeChanged recomputes swingCursor via applySwingIndex and refreshes
 * the overlay and buttons. The player is built only once both the texture surface exists and the
 * fragment has resumed, since initPlayer is called from both places and needs both.
 */
package com.draratro.smarttennissensor.app.fragment;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.media.sync.AudioPlayer;
import com.media.sync.MediaSource;
import com.media.sync.PlaybackController;
import com.media.sync.PlaybackQueue;
import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.AppPreferences;
import com.draratro.smarttennissensor.app.AriakeApplication;
import com.draratro.smarttennissensor.app.MotionShotConfirmActivity;
import com.draratro.smarttennissensor.app.VideoSelectActivity;
import com.draratro.smarttennissensor.app.dialog.ShotSelectDialog;
import com.draratro.smarttennissensor.app.setup.AlertDialogFragment;
import com.draratro.smarttennissensor.convert.ShotConverter;
import com.draratro.smarttennissensor.dataaccess.DataAccessManager;
import com.draratro.smarttennissensor.data.IVideoEvent;
import com.draratro.smarttennissensor.data.MotionShotEvent;
import com.draratro.smarttennissensor.data.PlayerProfile;
import com.draratro.smarttennissensor.data.ShotData;
import com.draratro.smarttennissensor.data.Tag;
import com.draratro.smarttennissensor.data.TaggedRegion;
import com.draratro.smarttennissensor.data.VideoEvent;
import com.draratro.smarttennissensor.data2.Session;
import com.draratro.smarttennissensor.data2.SessionFileParser;
import com.draratro.smarttennissensor.data2.SessionHeader;
import com.draratro.smarttennissensor.data2.ShotData2;
import com.draratro.smarttennissensor.data2.ShotList;
import com.draratro.smarttennissensor.util.AppLogger;
import com.draratro.smarttennissensor.util.RecentlyPlayedVideos;
import com.draratro.smarttennissensor.view.AspectTextureView;
import com.draratro.smarttennissensor.view.impact.ImpactSpotManager;
import com.draratro.smarttennissensor.view.parts.AriakeButtonView;
import com.draratro.smarttennissensor.view.parts.AriakeDetailLineGraph;
import com.draratro.smarttennissensor.view.parts.AriakeSeekBar;
import com.draratro.smarttennissensor.view.parts.AriakeTextView;
import com.draratro.smarttennissensor.view.parts.ImpactSpotAnime;
import com.draratro.smarttennissensor.view.util.DisplayHelper;
import com.draratro.smarttennissensor.view.util.Heartmap;
import com.draratro.smarttennissensor.view.util.ShotDataUtil;
import com.draratro.smarttennissensor.view.util.ShotDataUtil.SwingType;
import com.draratro.smarttennissensor.view.util.TimeScales;
import com.draratro.smarttennissensor.widget.ScrollLayout;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 動画再生画面.
 */
@SuppressLint("HandlerLeak")
public class PlaybackFragment extends BasePlayerFragment implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener,
		ScrollLayout.ScrollListener,
		ShotSelectDialog.SelectionListener, Heartmap.HeartmapListener {

	/** スロ再レベル. */
	private final int slowLevel0 = 0;
	/** スロ再レベル. */
	private final int slowLevel1 = 1;
	/** スロ再レベル. */
	private final int slowLevel2 = 2;
	/** スロ再レベル. */
	private final int slowLevel3 = 3;
	/** スロ再レベル. */
	private final int slowLevel4 = 4;
	/** スロ再レベル数. */
	private final int slowLevelCount = 5;
	/** スロ再フラグ. */
	private boolean slowPlay = false;
	/** メイン表示部. */
	RelativeLayout baseLayout;
	/** 動画操作部. */
	RelativeLayout videoControlLayout;
	/** 動画再生再生時間(ms). */
	long currentTime;
	/** オーバーレイ表示部. */
	RelativeLayout overlayLayout;
	/** クリッピングリニアレイアウトfor詳細. */
	ScrollLayout detailScrollLayout;
	/** クリッピングリニアレイアウトforオーバーレイ. */
	ScrollLayout overlayScrollLayout;
	/** タイトル表示部. */
	ViewGroup titleArea;
	/** 詳細情報部. */
	RelativeLayout detailLayout;
	/** 動画移動ボタン. */
	ImageButton overlayMoveButton;
	/** 動画表示ビュー. */
	AspectTextureView videoView;
	/** 再生シークバー. */
	AriakeSeekBar seekBar;
	/** 前の動画へ（フレーム送り）ボタン. */
	ImageButton prevButton;
	/** 次の動画へ（フレーム送り）ボタン. */
	ImageButton nextButton;
	/** 再生ボタン. */
	ImageButton playButton;
	/** スイングスピードView. */
	AriakeTextView swingSpeedText;
	/** ボールスピードView. */
	AriakeTextView ballSpeedText;
	/** ボールスピンView. */
	AriakeTextView ballSpinText;
	/** フルスクリーン用スイングスピードView. */
	AriakeTextView fullScreenSwingSpeedText;
	/** フルスクリーン用ボールスピードView. */
	AriakeTextView fullScreenBallSpeedText;
	/** フルスクリーン用ボールスピンView. */
	AriakeTextView fullScreenBallSpinText;
	/** スイング種別View. */
	AriakeTextView swingTypeText;
	/** スイング選択ボタン. */
	AriakeButtonView swingSelectButton;
	/**  動画イベント. */
	IVideoEvent videoEvent;
	/** ImpactSpot管理. */
	ImpactSpotManager impactSpotManager = new ImpactSpotManager();
	/** Impact準備ImageView. */
	ImageView impactReadyImage;
	/** Impact準備ImageView（フルスクリーン用）. */
	ImageView impactReadyFullScreenImage;
	/** Motion Shotボタン. */
	ImageView motionShotButton;
	/** Compareボタン. */
	ImageView compareButton;
	/** Coachマーク表示部. */
	View coachMarkView;
	/** 再生時間. */
	TextView currentTimeText;
	/** 詳細部スイング選択ボタン. */
	private AriakeButtonView detailSwingSelectButton;
	/** ボールスピードグラフ. */
	private AriakeDetailLineGraph ballSpeedGraph;
	/** ボールスピード平均値. */
	private AriakeTextView ballSpeedAverageText;
	/** スイングスピードグラフ. */
	private AriakeDetailLineGraph swingSpeedGraph;
	/** スイングスピード平均値. */
	private AriakeTextView swingSpeedAverageText;
	/** ボールスピングラフ. */
	private AriakeDetailLineGraph ballSpinGraph;
	/** ボールスピン平均値. */
	private AriakeTextView ballSpinAverageText;
	/** ラケットの背景. */
	private Bitmap racketBitmap;
	/** 当たった場所を表すBitmap. */
	private Bitmap heatmapBitmap;
	/** ラケットのマスク. */
	private Bitmap racketMaskBitmap;
	/** 当たった場所を表す位置のx座標. */
	private float heatmapOffsetX;
	/** 当たった場所を表す位置のy座標. */
	private float heatmapOffsetY;
	/** ヒートマップ表示部. */
	private ImageView heatmapRacketImage;
	/** ヒートマップ. */
	private Heartmap heatmap;
	/** スイング数. */
	AriakeTextView shotCountText;
	/** ビューを切り替えるためのボタン. */
	ImageButton detailMoveButton;
	/** スロー再生ボタン. */
	CheckBox slowPlayCheckBox;
	/** スロー再生ボタンテキスト. */
	AriakeTextView slowPlayText;
	/** 左利きかどうか. */
	boolean leftHanded = false;
	/** ハンドラ. */
	Handler uiHandler = new Handler() {
		// Built with the no-argument Handler constructor, so messages run on the looper of the
		// thread that created the fragment. Code 0 updates the clock and swing cursor, 1 advances
		// to the next swing, 2 moves the seek bar, and 3, 4 and 5 set the play button to its play,
		// slow-play and pause images. Each sender removes any queued message of the same code
		// first, so a burst of positions collapses to the latest one.
		@Override
		public void handleMessage(final Message message) {
			switch (message.what) {
			case 0:
				onPlaybackPosition(message.arg1);
				break;
			case 1:
				nextSwing();
				break;
			case 2:
				setSeekProgress(message.arg1);
				break;
			case 3:
				if (playButton != null) {
					playButton.setImageResource(R.drawable.playback_play_button_selector);
				}
				break;
			case 4:
				if (playButton != null) {
					playButton.setImageResource(R.drawable.playback_slowplay_button_selector);
				}
				break;
			case 5:
				if (playButton != null) {
					playButton.setImageResource(R.drawable.playback_pause_button_selector);
				}
				break;
			default:
				break;
			}
		}
	};
	/** Swing情報退避変数. */
	private MotionShotEvent motionShotEvent = null;
	/** 動画再生一時停止管理フラグ. */
	private boolean pausedForMenu = false;
	/** 座標一時保存変数. */
	private Rect savedVideoRect;
	/** 動画にあるSwingTypeのリスト. */
	private ArrayList<Integer> swingTypeIds = new ArrayList<Integer>();

	/** 選択中のSwingType. */
	SwingType selectedSwingType = SwingType.TypeAll;

	/** 表示中のSwingList. */
	private ArrayList<AriakeSeekBar.SwingEvent> swingList = new ArrayList<AriakeSeekBar.SwingEvent>();
	/** ハンドラ. */
	private Handler viewHandler = new Handler();

	/**
	 * スイングカーソルのクラス.
	 */
	public static class SwingCursor {
		/** 次. */
		public int nextIndex;
		/** 現在. */
		public int currentIndex;
		/** 前. */
		public int prevIndex;
	}

	/** スイングカーソル. */
	SwingCursor swingCursor = new SwingCursor();

	/** スクロール中フラグ. */
	boolean inputLocked = false;
	/** マトリックス. */
	private Matrix racketMatrix = new Matrix();
	/** フルスクリーンかどうか. */
	private boolean fullScreen = false;
	/** スイングリスト.  */
	private List<ShotData> shotDataList = new ArrayList<ShotData>();
	/**  タグのリスト. */
	private ArrayList<TaggedRegion> tagRegions = new ArrayList<TaggedRegion>();
	/** 比較かどうか. */
	private boolean compareMode = false;
	/** 停止後に再初期化するかどうか. */
	private boolean restartAfterStop = false;
	/** ビューを追加済みかどうか. */
	private boolean viewsAttached = false;

	/** 動画プレイバッククエリ. */
	private PlaybackQueue playbackQueue;
	/** 動画プレーヤー. */
	private MediaSource videoPlayer;
	/** 再生用音声プレーヤー. */
	private AudioPlayer audioPlayer;
	/** 動画描画先. */
	private Surface surface;

	/**
	 * Resolves the video event, loads its shots, inflates and wires the overlay, control and
	 * detail layouts, then applies the selected swing type and any restored seek time. Returns
	 * null when no video can be resolved, and onResume detects this through a null baseLayout.
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		// Filled only from saved instance state. A value of 0 means no position needs restoring,
		// because setSwingType already seeks to 0.
		int seekTime = 0;

		videoEvent = (IVideoEvent) getActivity().getIntent().getParcelableExtra("video");
		// Without a "video" extra, release builds finish the activity. Debug builds instead take
		// the newest stored video event between time 0 and now. That fallback skips loadShotData,
		// the recent list and collectSwingTypes, so it plays with an empty shotDataList.
		if (videoEvent == null) {
			if (!AriakeApplication.DEBUG) {
				getActivity().finish();
			} else {
				// デバッグ時は最新の動画を使う
				final List<VideoEvent> events = DataAccessManager.getInstance(getActivity())
						.getVideoEvents(0L, System.currentTimeMillis());
				if (events != null && events.size() > 0) {
					videoEvent = new IVideoEvent(getActivity(), events.get(events.size() - 1));
				} else {
					getActivity().finish();
				}
			}
		} else {
			// Must run before collectSwingTypes. For videos without event data, loadShotData may
			// rewrite videoEvent's start and end times and leftHanded, and getShotDataForEvent
			// then reads shotDataList to find the swing types.
			shotDataList = loadShotData(videoEvent);
			final RecentlyPlayedVideos recentVideos = new RecentlyPlayedVideos(getActivity());
			recentVideos.add(videoEvent);
			recentVideos.save();
			collectSwingTypes();
		}
		// finish() does not stop this method, so returning null here keeps the code below from
		// dereferencing a null videoEvent.
		if (videoEvent == null) {
			return null;
		}

		// These layouts are inflated without a parent. onResume wraps them in the two
		// ScrollLayouts so the overlay page and the detail page can slide past each other.
		baseLayout = (RelativeLayout) inflater.inflate(
				R.layout.playback_base, null);

		overlayLayout = (RelativeLayout) inflater
				.inflate(R.layout.playback_overlay, null);

		videoControlLayout = (RelativeLayout) overlayLayout
				.findViewById(R.id.playback_video_ctrl);

		detailLayout = (RelativeLayout) inflater
				.inflate(R.layout.playback_detail, null);

		overlayScrollLayout = new ScrollLayout(getActivity());
		detailScrollLayout = new ScrollLayout(getActivity());

		DisplayHelper displayHelper = new DisplayHelper(getActivity());

		// On a missing file, the dialog finishes the activity whichever way it is closed. Setup
		// still continues here, and initPlayer checks for the file again, so no player is ever
		// built for it.
		if (!(new File(videoEvent.getPath())).exists()) {
			showFileNotFoundDialog();
		}

		Uri.parse(videoEvent.getPath());

		// The video is fitted by aspect ratio into the display minus the right-hand panel width
		// and the control bar height. For example, a 1920x1080 display with a 480 panel and a 160
		// bar gives a 1440x920 box.
		final Rect rect = new Rect(//
				0, 0,//
				displayHelper.getDisplayWidth()
						- (int) getResources().getDimension(
								R.dimen.playback_right_view_width),
				displayHelper.getDisplayHeight()
						- (int) getResources().getDimension(
								R.dimen.playback_video_ctrl_height)
						);

		// Clears the base-class playback state. duration stays 0 until initPlayer reads it from
		// the player, so the seek bar markers set by setSwingType below use 0 until
		// onPlaybackReady sends them again.
		player = null;
		videoPlayer = null;
		audioPlayer = null;
		playerState = PlayerState.STOP;

		surface = null;
		duration = 0;
		position = 0;
		currentTime = 0;


		videoView = (AspectTextureView) overlayLayout.findViewById(R.id.playback_video_view);
		videoView.setAspectRect(rect, videoEvent.getWidth(), videoEvent.getHeight());
		videoView.setOnClickListener(this);
		// The Surface exists only between these two callbacks. initPlayer is tried here as well as
		// in onResume because either one may come first.
		videoView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {

			@Override
			public void onSurfaceTextureAvailable(
					final SurfaceTexture texture, final int width,
					final int height) {
				surface = new Surface(texture);
				initPlayer();
			}

			@Override
			public boolean onSurfaceTextureDestroyed(
					final SurfaceTexture texture) {
				// The player is released before the Surface so that nothing is still rendering
				// into a released surface.
				releasePlayer();
				if (surface != null) {
					surface.release();
					surface = null;
				}
				return false;
			}

			@Override
			public void onSurfaceTextureSizeChanged(
					final SurfaceTexture texture,
					final int width, final int height) {
			}

			@Override
			public void onSurfaceTextureUpdated(
					final SurfaceTexture texture) {
			}
		});
		// Each plain button uses this fragment as its listener, and onClick dispatches on the view
		// id. The motion shot, compare and coach mark views get their own listeners below.
		titleArea = (ViewGroup) overlayLayout.findViewById(R.id.playback_title_area);
		titleArea.setOnClickListener(this);
		overlayMoveButton = (ImageButton) overlayLayout.findViewById(R.id.playback_overlay_move);
		overlayMoveButton.setOnClickListener(this);
		detailMoveButton = (ImageButton) detailLayout
				.findViewById(R.id.playback_detail_move_button);
		detailMoveButton.setOnClickListener(this);
		slowPlayCheckBox = (CheckBox) videoControlLayout
				.findViewById(R.id.playback_video_checkbox);
		slowPlayCheckBox.setOnCheckedChangeListener(this);
		slowPlayText = (AriakeTextView) videoControlLayout
				.findViewById(R.id.playback_video_checkbox_text);
		slowPlayText.setOnClickListener(this);
		// ===ボタン
		prevButton = (ImageButton) videoControlLayout
				.findViewById(R.id.playback_video_ctrl_prev);
		prevButton.setOnClickListener(this);
		nextButton = (ImageButton) videoControlLayout
				.findViewById(R.id.playback_video_ctrl_next);
		nextButton.setOnClickListener(this);
		playButton = (ImageButton) videoControlLayout
				.findViewById(R.id.playback_video_ctrl_play);
		playButton.setOnClickListener(this);
		swingSelectButton = (AriakeButtonView) videoControlLayout
				.findViewById(R.id.playback_swing_select);
		swingSelectButton.setOnClickListener(this);
		swingSelectButton.setText(selectedSwingType.getLabel(getActivity()));
		// ==シークバー
		seekBar = (AriakeSeekBar) videoControlLayout
				.findViewById(R.id.playback_video_ctrl_seek_bar);
		seekBar.setOnSeekBarChangeListener(this);
		View bgView = videoControlLayout
				.findViewById(R.id.playback_video_ctrl_seek_bar_bg);
		seekBar.setClipView(bgView);
		// ===メタ情報とスイング情報
		swingSpeedText = (AriakeTextView) overlayLayout
				.findViewById(R.id.playback_overlay_swing_speed);
		// "---" is the placeholder for when no shot is under the cursor. updateOverlayData writes
		// the same text in that case.
		swingSpeedText.setText("---");
		ballSpeedText = (AriakeTextView) overlayLayout
				.findViewById(R.id.playback_overlay_ball_speed);
		ballSpeedText.setText("---");
		ballSpinText = (AriakeTextView) overlayLayout
				.findViewById(R.id.playback_overlay_ball_spin);
		ballSpinText.setText("---");

		fullScreenSwingSpeedText = (AriakeTextView) overlayLayout
				.findViewById(R.id.playback_menu_swing_speed_full_screen);
		fullScreenSwingSpeedText.setText("---");
		fullScreenBallSpeedText = (AriakeTextView) overlayLayout
				.findViewById(R.id.playback_menu_ball_speed_full_screen);
		fullScreenBallSpeedText.setText("---");
		fullScreenBallSpinText = (AriakeTextView) overlayLayout
				.findViewById(R.id.playback_menu_ball_spin_full_screen);
		fullScreenBallSpinText.setText("---");

		swingTypeText = (AriakeTextView) overlayLayout
				.findViewById(R.id.playback_swing_type);

		impactReadyImage = (ImageView) overlayLayout
				.findViewById(R.id.playback_impact_ready);
		impactReadyFullScreenImage = (ImageView) overlayLayout
				.findViewById(R.id.playback_impact_ready_full_screen);
		// Both the normal and the full-screen impact animations are registered, so every manager
		// call below drives them together.
		impactSpotManager.addAnime((ImpactSpotAnime) overlayLayout
				.findViewById(R.id.playback_impactspot));
		impactSpotManager.addAnime((ImpactSpotAnime) overlayLayout
				.findViewById(R.id.playback_impactspot_full_screen));
		impactSpotManager.setAllVisibility(View.INVISIBLE);

		// The profile's dominant hand applies only to videos with event data. Otherwise leftHanded
		// keeps whatever loadShotData derived from the session file, or false.
		if (videoEvent.hasEventData()) {
			leftHanded = true;
			if (getHandedness() == PlayerProfile.HandPreference.RIGHT_HAND) {
				leftHanded = false;
			}
		}

		impactSpotManager.setAllDominantArm(leftHanded);

		motionShotButton = (ImageView) overlayLayout.findViewById(R.id.playback_motion_shot);
		motionShotButton.setSelected(false);
		motionShotButton.setVisibility(View.VISIBLE);
		motionShotButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				AppLogger.logDebug("PlayBack", "[mMotionShotButton#onClick] called.");

				// A current index of -1 means no shot sits at or before the playhead. The dialog
				// explains this, or says motion shot is unavailable when the video has no shots at
				// all.
				if (swingCursor.currentIndex == -1) {
					int messageId = R.string.video_dialog_motion_shot_hint;
					if (shotDataList.size() == 0) {
						messageId = R.string.video_dialog_motion_shot_not_available;
					}

					showMessageDialog(messageId);
					return;
				}

				// Blocks the play button for 200 ms so that a tap landing during the activity
				// switch does not toggle playback.
				if (playerState == PlayerState.PLAYING) {

					disablePlayTemporarily(200);
				}

				ShotDataUtil.ViewShotData detail = getSwingInfoAt(swingCursor.currentIndex);
				// The clip starts 2000 ms before the impact, measured from the video start. If the
				// impact is at 1500 ms, startTime becomes -500, so impactTime shrinks to 1500 and
				// startTime clamps to 0.
				int startTime = (int) (detail.timestamp - videoEvent
						.getStartTime() + 0 - 2000);
				int impactTime = 2000;
				if (startTime < 0) {
					impactTime += startTime;
					startTime = 0;
				}
				// duration is 4000 unless startTime + impactTime + 2000 exceeds the length of the
				// event. In that case it becomes the end time minus the impact timestamp, plus
				// impactTime.
				int duration = startTime + impactTime + 2000;
				// Continuing that example with a 3000 ms event: 0 + 1500 + 2000 = 3500 exceeds
				// 3000, so duration = (end - impact timestamp) + impactTime = 1500 + 1500 = 3000.
				if (duration > videoEvent.getEndTime() - videoEvent.getStartTime()) {
					duration = (int) (videoEvent.getEndTime()
							- detail.timestamp) + impactTime;
				} else {
					duration = 4000;
				}
				AppLogger.logDebug("PlayBack", "video info: startTime:" + videoEvent.getStartTime() + " duration:" + videoEvent.getDuration() + " implactTime:" + detail.timestamp);
				final Intent intent = new Intent(getActivity(),
						MotionShotConfirmActivity.class);
				// MotionShotConfirmActivity receives the clip window as the start offset, the
				// impact offset within the clip, and the clip length, all in ms.
				intent.putExtra("extra.videoevent", videoEvent);
				intent.putExtra("extra.starttime", startTime);
				intent.putExtra("extra.impacttime", impactTime);
				intent.putExtra("extra.duration", duration);
				startActivity(intent);
			}

		});
		compareButton = (ImageView) overlayLayout.findViewById(R.id.playback_compare_button);
		// The selected look reflects whether comparison is possible before any shot is focused.
		// applySwingIndex updates it again as the cursor moves.
		if (shotDataList.size() == 0 && !compareMode) {
			compareButton.setSelected(true);
		} else {
			compareButton.setSelected(false);
		}
		compareButton.setVisibility(View.VISIBLE);
		compareButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {
				AppLogger.logDebug("PlayBack", "[mCompareButton#onClick] called.");

				// With shots but none under the cursor, the user is asked to pick one first.
				// Otherwise the comparison is anchored at the current shot's offset in the video.
				if (swingCursor.currentIndex == -1 && shotDataList.size() > 0) {
					showComparisonHint();
				} else {
					final int selectedImpactTime;

					if (shotDataList.size() > 0) {
						ShotDataUtil.ViewShotData info = getSwingInfoAt(swingCursor.currentIndex);
						selectedImpactTime = (int) (info.timestamp - videoEvent
								.getStartTime());
					} else {
						// Videos without shots anchor the comparison at the base class's current
						// position instead.
						selectedImpactTime = (int) position;
					}

					Intent intent = new Intent(getActivity(),
							VideoSelectActivity.class);
					intent.putExtra(
							"com.draratro.smarttennissensor.app.PlayBackCompareActivity.main_video",
							videoEvent);
					intent.putExtra("com.draratro.smarttennissensor.app.PlayBackCompareActivity.selectedImpactTime", (long) selectedImpactTime);
					startActivity(intent);
				}
			}
		});
		overlayScrollLayout.setScrollLayoutListener(this);

		currentTimeText = (TextView) videoControlLayout
				.findViewById(R.id.playback_video_ctrl_seek_now_time);

		// ===詳細情報
		detailSwingSelectButton = (AriakeButtonView) detailLayout
				.findViewById(R.id.playback_detail_swing_select);
		detailSwingSelectButton.setText(selectedSwingType.getLabel(getActivity()));
		detailSwingSelectButton.setOnClickListener(this);

		shotCountText = (AriakeTextView) detailLayout
				.findViewById(R.id.playback_detail_shot_text);
		heatmapRacketImage = (ImageView) detailLayout.findViewById(R.id.playback_detail_data_heartmap_racket);
		setupHeatmap();

		// ===AriakeLineGraphの設定
		ballSpeedGraph = (AriakeDetailLineGraph) detailLayout
				.findViewById(R.id.playback_detail_data_ball_speed_graph);
		ballSpeedAverageText = (AriakeTextView) detailLayout
				.findViewById(R.id.playback_detail_data_ball_speed_ave);
		swingSpeedGraph = (AriakeDetailLineGraph) detailLayout
				.findViewById(R.id.playback_detail_data_swing_speed_graph);
		swingSpeedAverageText = (AriakeTextView) detailLayout
				.findViewById(R.id.playback_detail_data_swing_speed_ave);
		ballSpinGraph = (AriakeDetailLineGraph) detailLayout
				.findViewById(R.id.playback_detail_data_ball_spin_graph);
		ballSpinAverageText = (AriakeTextView) detailLayout
				.findViewById(R.id.playback_detail_data_ball_spin_ave);

		coachMarkView = overlayLayout.findViewById(R.id.coach_mark_view);
		// Once tapped, the coach mark stays hidden on later visits through the stored preference.
		// Compare mode never shows it.
		coachMarkView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				coachMarkView.setVisibility(View.GONE);
				AppPreferences.putBooleanPref(
						getActivity(),
						AppPreferences.PreferenceKey.PlaybackCoachMarkShowFlag,
						false);
			}
		});

		final boolean show = AppPreferences
				.getBooleanPref(
						getActivity(),
						AppPreferences.PreferenceKey.PlaybackCoachMarkShowFlag,
						true);
		if (!show || compareMode) {
			coachMarkView.setVisibility(View.GONE);
		}

		// The detail page starts one screen width off to the left with no animation, so the
		// overlay shows first. moveOverlay later slides both pages by the same width.
		detailScrollLayout.animateScroll(
				-displayHelper.getDisplayWidth(), 0, 0);

		int shadowSize = getResources().getDimensionPixelSize(R.dimen.videorec_playback_shadow_size);
		int shadowColor = getResources().getColor(R.color.video_rec_overlay_text_color);
		AriakeTextView complexTitle = (AriakeTextView) overlayLayout.findViewById(R.id.playback_title_text);
		complexTitle.setShadowLayer(shadowSize, 0, 0, shadowColor);
		if (videoEvent != null) {
			updateTimelineLabels(videoEvent.getStartTime(), videoEvent.getEndTime());
		}

		// Reads the keys written by onSaveInstanceState. The swing type is applied by the
		// setSwingType call below.
		if (savedInstanceState != null) {
			selectedSwingType = SwingType.fromCode(savedInstanceState
					.getInt("SwingType"));
			seekTime = savedInstanceState.getInt("SeekTime");
			slowPlay = savedInstanceState.getBoolean("SlowPlay");
			if (videoView != null) {
				slowPlayCheckBox.setChecked(slowPlay);
			}
			motionShotEvent = (MotionShotEvent) savedInstanceState
					.getParcelable("MotionShotEvent");
		}

		// Must run after every view lookup above, since it writes the buttons, seek bar, graphs
		// and heatmap. It queues a seek to 0. seekTo removes any pending seek message before
		// sending, so if that one is still queued the restored seekTime replaces it.
		setSwingType(selectedSwingType);
		if (seekTime != 0) {
			seekTo((long) seekTime);
		}

		return baseLayout;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A null baseLayout means onCreateView returned early and there is nothing to show.
		if (baseLayout == null) {
			return;
		}

		// Prevent device from following sleep when the video is playing.
		getActivity().getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		final DisplayHelper displayHelper = new DisplayHelper(
				getActivity());
		// Detail is added before overlay, so the overlay draws on top in the RelativeLayout. The
		// flag keeps the pages from being added twice when the fragment resumes again.
		if (!viewsAttached) {
			detailScrollLayout.addView(
					detailLayout,
					new RelativeLayout.LayoutParams(
							displayHelper.getDisplayWidth(),
							displayHelper.getDisplayHeight()));
			overlayScrollLayout.addView(
					overlayLayout,
					new RelativeLayout.LayoutParams(
							displayHelper.getDisplayWidth(),
							displayHelper.getDisplayHeight()));
			baseLayout.addView(detailScrollLayout);
			baseLayout.addView(overlayScrollLayout);
			viewsAttached = true;
		}

		// Builds the player only if the texture surface is already available. Otherwise
		// onSurfaceTextureAvailable will do it.
		initPlayer();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The player is released on every pause. Dropping queued base-handler messages keeps old
		// requests from reaching the next player.
		releasePlayer();
		handler.removeCallbacksAndMessages(null);
		getActivity().getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Remembers the playhead so the rebuilt player can start there. initPlayer copies
		// currentTime into startPosition as well.
		startPosition = currentTime;
	}


	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Only the position, auto-advance and progress codes are removed. Codes 3 to 5 only touch
		// playButton, which is null-checked.
		uiHandler.removeMessages(0);
		uiHandler.removeMessages(1);
		uiHandler.removeMessages(2);
		// Removes the delayed button re-enables and the posted overlay updates, so none of them
		// runs against torn-down views.
		viewHandler.removeCallbacksAndMessages(null);
		if (impactSpotManager != null) {
			impactSpotManager.playAll();
			impactSpotManager = null;
		}
		if (baseLayout == null) {
			return;
		}
		overlayScrollLayout.removeAllViews();
		detailScrollLayout.removeAllViews();
		baseLayout.removeAllViews();
		overlayLayout = null;
		baseLayout = null;
		videoControlLayout = null;
		overlayScrollLayout = null;
		overlayMoveButton = null;
		videoView = null;
		seekBar = null;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Reached from the next button and from uiHandler code 1, the filter-mode auto-advance. It
	 * does nothing once stopped.
	 */
	private void nextSwing() {
		AppLogger.logDebug("PlayBack", "nextSwing");
		if (playerState == PlayerState.STOP) {
			return;
		}
		disableNextTemporarily(200);
		// With a following swing, playback jumps to it. Otherwise playback has passed the last
		// swing, so the player is released and onPlaybackStopped rebuilds it at time 0. This is
		// skipped while a seek is in flight.
		if (swingCursor.nextIndex != -1) {
			playDigestNext((int) currentTime);
		} else if (playerState != PlayerState.STOP && playerState != PlayerState.PLAYSEEKING && playerState != PlayerState.PAUSESEEKING) {
			// 最後まで再生したので停止後に再初期化する
			releasePlayer();
			restartAfterStop = true;
		}
	}

	private void prevSwing() {
		AppLogger.logDebug("PlayBack", "prevSwing");
		// prevSwing does not check the player state, unlike nextSwing. It jumps from wherever the
		// cursor says.
		disablePrevTemporarily(200);
		playDigestPrev((int) currentTime);
	}

	/**
	 * ヒートマップの設定.
	 */
	private void setupHeatmap() {
		//  ___ ___ ___ ___ ___
		// |-1 |9  |15 |21 |-1 |
		// |___|___|___|___|___|
		// |3  |8  |14 |20 |25 |
		// |___|___|___|___|___|
		// |2  |7  |13 |19 |24 |
		// |___|___|___|___|___|
		// |1  |6  |12 |18 |23 |
		// |___|___|___|___|___|
		// |0  |5  |11 |17 |22 |
		// |___|___|___|___|___|
		// |-1 |4  |10 |16 |-1 |
		// |___|___|___|___|___|

		final int spots[][] = { { -1, 9, 15, 21, -1 }, { 3, 8, 14, 20, 25 }, { 2, 7, 13, 19, 24 },
				{ 1, 6, 12, 18, 23 }, { 0, 5, 11, 17, 22 }, { -1, 4, 10, 16, -1 } };

		// layoutParams is the whole heatmap image area and layoutParams2 is the racket face inside
		// it. Only their sizes are used, to lay out the spot grid.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int)getResources().getDimension(R.dimen.detail_data_heatmap_image_width), (int)getResources().getDimension(R.dimen.detail_data_heatmap_image_height));

		RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams((int)getResources().getDimension(R.dimen.detail_data_heatmap_racket_face_width), (int)getResources().getDimension(R.dimen.detail_data_heatmap_racket_face_height));

		racketBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.daydetail_racquet_00);
		heatmapBitmap = Bitmap.createBitmap((int)getResources().getDimension(R.dimen.playback_detail_data_heatmap_racket_width), (int)getResources().getDimension(R.dimen.playback_detail_data_heatmap_racket_height), Bitmap.Config.ARGB_8888);
		racketMaskBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.daydetail_racquet_mask_00);

		// The racket is scaled uniformly by the smaller ratio so it fits without distortion. For
		// example, a 200x400 target and a 400x600 racket give 0.5 and 0.667, so 0.5 is used.
		float xscale = (float) heatmapBitmap.getWidth() / racketBitmap.getWidth();
		float yscale = (float) heatmapBitmap.getHeight() / racketBitmap.getHeight();
		float scale = Math.min(xscale, yscale);
		racketMatrix.postScale(scale, scale);
		heatmapOffsetY = getResources().getDimension(R.dimen.detail_data_heatmap_image_margin_top);
		heatmapOffsetX = getResources().getDimension(R.dimen.detail_data_heatmap_image_margin_left);

		// The face is centred in the image and split into 5 columns and 6 rows. With a 300x360
		// image and a 250x300 face: margins 25 and 30, cells 50x50, so id 13 at row 2, column 2
		// gets left 125 and top 130.
		final int margin_x = (layoutParams.width - layoutParams2.width) / 2;
		final int margin_y = (layoutParams.height - layoutParams2.height) / 2;
		final int spot_width = layoutParams2.width / 5;
		final int spot_height = layoutParams2.height / 6;

		final Rect _heatmap_area = new Rect(0, 0, layoutParams.width, layoutParams.height);
		// Sized for ids 0 to 25 from the table. The -1 corner cells are never placed.
		final Heartmap.Spot[] _spots = new Heartmap.Spot[26];
		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < 5; j++) {
				final int id = spots[i][j];
				if (id == -1) {
					// 無効な id ( = 顔)
					continue;
				}
				final RectF r = new RectF();
				r.left = j * spot_width + margin_x;
				r.top = i * spot_height + margin_y;
				r.right = r.left + spot_width;
				r.bottom = r.top + spot_height;
				// Each spot's outer size is the cell's shorter side, and its inner size is a third
				// of that.
				final float width = Math.min(r.width(), r.height());
				_spots[id] = new Heartmap.Spot(r, width, width / 3, id);
			}
		}
		// This fragment is the listener, so finished renders arrive in onRendered.
		heatmap = new Heartmap(getActivity(), _heatmap_area, this);
		heatmap.addSpots(_spots);
		heatmap.reset();
	}

	/**
	 * ヒートマップをリフレッシュする.
	 */
	private void refreshHeatmap() {
		// Cancels any render still running, clears the counts, feeds in the impact point of every
		// shot in the current filtered swingList under its lock, and starts a new render. The
		// picture arrives asynchronously in onRendered.
		if (heatmap != null) {
			heatmap.cancelRender();
			heatmap.reset();
			synchronized (swingList) {
				for (final AriakeSeekBar.SwingEvent item : swingList) {
					heatmap.updateRange(item.shot.getImpactPoint());
				}
			}
			heatmap.render();
		}
	}

	/**
	 * スイング選択状態に応じて表示を更新.
	 */
	private void refreshSwingSelection() {

		// The graphs follow the filtered swingList, so they must be rebuilt after each filter
		// change.
		synchronized (swingList) {
			updateGraphs(swingList);
		}
	}

	/**
	 * 動画が見つかりませんダイアログ.
	 */
	private void showFileNotFoundDialog() {
		// Any outcome of this dialog finishes the activity, because there is no video to play.
		final AlertDialogFragment f = new AlertDialogFragment();
		f.setMessageResource(R.string.playback_file_not_found_message);
		f.setPositiveResource(R.string.common_ok);
		f.setCallback(new AlertDialogFragment.AlertDialogListener() {
			@Override
			public void onPositiveClick() {
				getActivity().finish();
			}

			@Override
			public void onNegativeClick() {
				getActivity().finish();
			}

			@Override
			public void onCancelled() {
				getActivity().finish();
			}
		});
		f.showDialog(getChildFragmentManager());

	}

	/**
	 * タグイベントをつくる.
	 */
	private void buildTagEvents() {
		// Only videos with event data have tags. The caller clears tagRegions under its lock
		// before this runs.
		if (videoEvent.hasEventData()) {
			final long eventStart = videoEvent.getStartTime();
			final long eventEnd = videoEvent.getEndTime();

			// イベント開始日の0時からのタグを取得する
			Calendar startTime = Calendar
					.getInstance(TimeZone.getTimeZone("UTC"));
			startTime.setTimeInMillis(eventStart);
			Calendar eventStartOfDay = Calendar
					.getInstance(TimeZone.getTimeZone("UTC"));
			eventStartOfDay.set(startTime.get(Calendar.YEAR),
					startTime.get(Calendar.MONTH),
					startTime.get(Calendar.DAY_OF_MONTH), 0, 0, 0);

			// Tags are fetched from UTC midnight of the event's start day, so numbering counts the
			// whole day's tags. Only tags within the event window become regions.
			final List<Tag> tags = getTagsBetween(eventStartOfDay
					.getTimeInMillis(), eventEnd);
			final long eventRelativeStart = videoEvent.getStartTime();
			int count = 1;
			long prevTagTime = eventRelativeStart;
			// The tag id is used as the tag's timestamp. count rises for every tag, including
			// those before the event, and resets to 1 when a tag falls on another UTC day than the
			// previous one. Example: tags at 09:00 and 10:00 and an event from 10:30 with a tag at
			// 10:45 give that tag number 3.
			for (final Tag t : tags) {
				final long tagTime = t.getTagId();
				if (tagTime >= eventStart && tagTime <= eventEnd) {
					if (!isSameDay(prevTagTime, tagTime)) {
						// reset number on new day
						count = 1;
					}

					// Regions are placed at the tag's offset in ms from the video start. Numbers
					// of 100 or more get no region.
					if (count < 100) {
						// only going to display two digits
						final TaggedRegion seg = new TaggedRegion(
								(int) (tagTime - eventRelativeStart), count);
						tagRegions.add(seg);
					}
				}
				count++;
				prevTagTime = tagTime;
			}
		}
	}


	/**
	 * 再生開始位置にSeekする.
	 */
	private void seekToStart() {
		seekTo(0L);
	}

	/**
	 * 再生メッセージを発行する.
	 */
	private void sendStartMessage() {
		// Posts code 7 to the base-class handler after removing any still-queued one, so rapid
		// taps leave a single request.
		if (handler != null) {
			handler.removeMessages(7);
			handler.sendMessage(handler
					.obtainMessage(7));
		}
	}

	/**
	 * 一時停止メッセージを発行する.
	 */
	private void sendPauseMessage() {
		if (handler != null) {
			handler.removeMessages(8);
			handler.sendMessage(handler
					.obtainMessage(8));
		}
	}

	private void showComparisonHint() {
		final AlertDialogFragment f = new AlertDialogFragment();
		f.setMessage(getString(R.string.video_dialog_comparison_hint));
		f.setPositiveText(getResources().getString(R.string.common_ok));
		f.showDialog(getFragmentManager());

	}

	/**
	 * Builds the seek-bar markers from shotDataList for the chosen filter. It also supplies the
	 * list the cursor, graphs and heatmap use.
	 */
	private ArrayList<AriakeSeekBar.SwingEvent> createSwingList(
			final IVideoEvent event, final SwingType selected) {
		final ArrayList<AriakeSeekBar.SwingEvent> list = new ArrayList<AriakeSeekBar.SwingEvent>();
		// 円の大きさ
		final float circleRadius = getResources().getDimension(
				R.dimen.playback_detail_circle_radius);
		// 円 outRadius
		final float circleOutRadius = getResources().getDimension(
				R.dimen.playback_detail_circle_out_radius);
		final long startTime = event.getStartTime();
		final int outColor = getResources().getColor(
				R.color.playback_outradius_color);
		final boolean isMphUnit = ShotDataUtil.isMphUnit(getActivity());
		for (final ShotData data : shotDataList) {
			ShotDataUtil.ShotDetail vdata = ShotDataUtil.createShotDetail(
					data, getActivity(), isMphUnit);
			AppLogger.logDebug("PlayBack", "createSelectedSwingList Select:" + selected);
			// && binds before ||. A shot is skipped when the filter is not TypeAll and its type
			// differs, or whenever its type is TypeNotSwing, even under TypeAll.
			if (vdata.swingTypeDetail != selected && selected != SwingType.TypeAll
					|| vdata.swingTypeDetail == SwingType.TypeNotSwing) {
				continue;
			}

			final int position = 0;
			// Marker time is the shot's offset in ms from the video start. For example, a
			// timestamp 12345 ms after getStartTime() places it at 12345.
			final AriakeSeekBar.SwingEvent swing = new AriakeSeekBar.SwingEvent(data,
					vdata.swingTypeDetail, (int)(data.getTimestamp() - startTime) + position,
					circleRadius, circleOutRadius, outColor, 0);
			list.add(swing);
			if (AriakeApplication.DEBUG) {
				final SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.getDefault());
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				final String t = sdf.format(swing.time);
				AppLogger.logDebug("PlayBack", "createSelectedSwingList addSwing:" + swing.swingInfo + "time:" + t);
			}
		}
		return list;
	}

	/**
	 * タイムスタンプ（ms）にシークする.
	 *
	 * @param timestamp
	 *            動画のタイムスタンプ
	 */
	private void seekTo(final long timestamp) {
		// The 64-bit timestamp is split across arg1 (high 32 bits) and arg2 (low 32 bits) for the
		// base-class handler. For example, 70000 gives arg1 0 and arg2 70000. Any pending seek is
		// replaced.
		if (handler != null) {
			handler.removeMessages(6);
			handler.sendMessage(handler.obtainMessage(
					6, (int) (timestamp >> 32),
					(int) timestamp, PlaybackController.SeekTarget.BOTH));
		}
	}

	/**
	 * Posted to viewHandler so it runs on the UI thread whatever thread the state change came
	 * from.
	 */
	private void updatePlaybackButtons(final PlayerState state) {
		viewHandler.post(new Runnable() {

			@Override
			public void run() {
				// In slow mode while not playing, prev and next become frame-step buttons. They
				// are disabled at the very start and at currentTime == duration. In the other
				// branch, enabling is left to onSeekTimeChanged and updateButtonsForIndex.
				if (state != PlayerState.PLAYING && slowPlay) {
					prevButton.setImageResource(R.drawable.playback_frame_advance_prev_button_selector);
					if (currentTime == 0) {
						setPrevEnabled(false);
					} else {
						setPrevEnabled(true);
					}
					nextButton.setImageResource(R.drawable.playback_frame_advance_next_button_selector);
					if (currentTime == duration) {
						setNextEnabled(false);
					} else {
						setNextEnabled(true);
					}
				} else {
					prevButton.setImageResource(R.drawable.playback_prev_button_selector);
					nextButton.setImageResource(R.drawable.playback_next_button_selector);
				}
			}

		});
	}

	/**
	 * A null detail resets the overlay and full-screen texts to placeholders and shows the
	 * impact-ready image. A shot hides that image and restarts the impact animations with the
	 * shot's data.
	 */
	private void updateOverlayData(final ShotDataUtil.ViewShotData detail) {
		viewHandler.post(new Runnable() {

			@Override
			public void run() {
				// UI更新
				if (detail != null) {
					swingTypeText.setText(detail.swingLabel);

					swingSpeedText.setText(detail.speedText);
					ballSpeedText.setText(detail.ballSpeedText);
					ballSpinText.setText(detail.spinText);
					fullScreenSwingSpeedText.setText(detail.speedText);
					fullScreenBallSpeedText.setText(detail.ballSpeedText);
					fullScreenBallSpinText.setText(detail.spinText);

					impactSpotManager.setAllVisibility(View.VISIBLE);
					impactSpotManager.setAllShotDataSource(detail);
					impactSpotManager.reset();
					impactReadyImage.setVisibility(View.INVISIBLE);
					impactReadyFullScreenImage.setVisibility(View.INVISIBLE);
				} else {
					swingTypeText.setText("");

					swingSpeedText.setText("---");
					ballSpeedText.setText("---");
					ballSpinText.setText("---");
					fullScreenSwingSpeedText.setText("---");
					fullScreenBallSpeedText.setText("---");
					fullScreenBallSpinText.setText("---");

					impactSpotManager.setAllVisibility(View.INVISIBLE);

					impactReadyImage.setVisibility(View.VISIBLE);
					impactReadyFullScreenImage.setVisibility(View.VISIBLE);

				}
			}

		});
	}

	/**
	 * One pass over the filtered swings collects a data point per shot for each graph, together
	 * with running max, min, totals and the raw spin sum used for the spin average.
	 */
	private void updateGraphs(final ArrayList<AriakeSeekBar.SwingEvent> swings) {
		ArrayList<AriakeDetailLineGraph.DataPoint> ball = new ArrayList<AriakeDetailLineGraph.DataPoint>();
		ArrayList<AriakeDetailLineGraph.DataPoint> speed = new ArrayList<AriakeDetailLineGraph.DataPoint>();
		ArrayList<AriakeDetailLineGraph.DataPoint> spin = new ArrayList<AriakeDetailLineGraph.DataPoint>();

		double maxBallRange = 0;
		double maxSwingRange = 0;
		double maxSpinRange = 0;

		// With no swings, the ball and swing minimums stay at Long.MAX_VALUE and only the spin
		// minimum starts at 0.
		double minBallRange = Long.MAX_VALUE;
		double minSwingRange = Long.MAX_VALUE;
		double minSpinRange = swings.size() <= 0 ? 0 : Long.MAX_VALUE;

		double totalBall = 0;
		double totalSwing = 0;
		double totalSpin = 0;

		final boolean isMphUnits = ShotDataUtil.isMphUnit(getActivity());
		int shotCount = 0;
		double rawSpinSum = 0;
		for (final AriakeSeekBar.SwingEvent item : swings) {
			final ShotData data = item.shot;
			ShotDataUtil.ShotDetail detail = ShotDataUtil.createViewShotData(data,
					getActivity(), isMphUnits);

			AriakeDetailLineGraph.DataPoint ballDetail = new AriakeDetailLineGraph.DataPoint(detail, detail.ballSpeed);
			ball.add(ballDetail);

			AriakeDetailLineGraph.DataPoint speedDetail = new AriakeDetailLineGraph.DataPoint(detail, detail.speed);
			speed.add(speedDetail);

			AriakeDetailLineGraph.DataPoint spinDetail = new AriakeDetailLineGraph.DataPoint(detail, detail.spin);
			spin.add(spinDetail);

			maxBallRange = Math.max(detail.ballSpeed, maxBallRange);
			maxSwingRange = Math.max(detail.speed, maxSwingRange);
			maxSpinRange = Math.max(detail.spin, maxSpinRange);
			minSpinRange = Math.min(detail.spin, minSpinRange);
			minBallRange = Math.min(detail.ballSpeed, minBallRange);
			minSwingRange = Math.min(detail.speed, minSwingRange);
			totalBall += detail.ballSpeed;
			totalSwing += detail.speed;
			totalSpin += detail.spin;
			rawSpinSum += detail.rawSpin;

			++shotCount;
		}

		// The spin graph is not given the computed minimum. It gets p (10) as its value offset and
		// max + 10 as its ceiling: a highest spin of 35 gives a range of 45 with offset 10.
		final double p = 10.0;

		// グラフ
		updateBallSpeedGraph(ball, maxBallRange, minBallRange, totalBall);
		updateSwingSpeedGraph(speed, maxSwingRange, minSwingRange, totalSwing);
		updateBallSpinGraph(spin, maxSpinRange + p, p, totalSpin);


		// With no shots, every average reads zero instead of dividing by zero.
		if (shotCount > 0) {
			ballSpeedAverageText.setText(String.format("%1.0f", (totalBall / shotCount)));
			swingSpeedAverageText.setText(String.format("%1.0f", (totalSwing / shotCount)));
			// The spin average is taken over rawSpin and passed through ShotDataUtil.quantizeSpin
			// before display.
			double avgRawSpin = ShotDataUtil.quantizeSpin(rawSpinSum / shotCount, shotCount);

			// The "%+1.1f" format always shows a sign. Averages inside ±0.05 are therefore written
			// as plain "0.0" rather than "+0.0" or "-0.0"; for example, 1.26 shows as "+1.3".
			if ((avgRawSpin >= 0.05) || (avgRawSpin <= -0.05)) {
				ballSpinAverageText.setText(String.format("%+1.1f", avgRawSpin));
			} else {
				ballSpinAverageText.setText(String.format("%1.1f", 0.0f)); // add/subtract zero and remove the minus sign
			}
		} else {
			ballSpeedAverageText.setText("0");
			swingSpeedAverageText.setText("0");
			ballSpinAverageText.setText(String.format("%1.1f", 0.0f));
		}
	}

	/**
	 * Each graph spans the event's full start-to-end time, so points line up with the video
	 * timeline and with each other. Its colour follows the selected swing type.
	 */
	private void updateBallSpeedGraph(
			final List<AriakeDetailLineGraph.DataPoint> samples,final double maxRange,final double minRange,final double totalBall) {
		TimeScales.TimeScale secondsScale = TimeScales.TimeScale.fromSpan(videoEvent.getStartTime(), videoEvent.getEndTime());
		ballSpeedGraph.setLastRange(videoEvent.getStartTime(), videoEvent.getEndTime());
		ballSpeedGraph.setTimeRange(videoEvent.getStartTime(), videoEvent.getEndTime());
		ballSpeedGraph.setMargin((int) getResources().getDimension(R.dimen.detail_data_graph_margin_font_half_size));

		ballSpeedGraph.setLineColor(selectedSwingType.getColor3(getActivity()));

		ballSpeedGraph.setScale(secondsScale.getDurationMillis());
		ballSpeedGraph.setSamplesInRange(samples, maxRange, minRange);
		ballSpeedGraph.setKind(2);
		ballSpeedGraph.setTouchEnabled(
				true,
				getResources().getDimension(R.dimen.playback_detail_analysis_dot_size_radius));

		ballSpeedGraph.reloadSamples();
	}

	private void updateSwingSpeedGraph(final List<AriakeDetailLineGraph.DataPoint> samples,final double maxRange,final double minRange,final double totalSwing) {
		TimeScales.TimeScale secondsScale2 = TimeScales.TimeScale
				.fromSpan(videoEvent.getStartTime(), videoEvent.getEndTime());
		swingSpeedGraph.setLastRange(videoEvent.getStartTime(), videoEvent.getEndTime());
		swingSpeedGraph.setTimeRange(videoEvent.getStartTime(), videoEvent.getEndTime());

		swingSpeedGraph.setMargin((int) getResources().getDimension(
				R.dimen.detail_data_graph_margin_font_half_size));
		swingSpeedGraph.setLineColor(selectedSwingType.getColor3(getActivity()));
		swingSpeedGraph.setScale(secondsScale2.getDurationMillis());
		swingSpeedGraph.setSamplesInRange(samples, maxRange, minRange);
		swingSpeedGraph.setKind(1);
		swingSpeedGraph.setTouchEnabled(
				true,
				getResources().getDimension(R.dimen.playback_detail_analysis_dot_size_radius));


		swingSpeedGraph.reloadSamples();
	}

	private void updateBallSpinGraph(final List<AriakeDetailLineGraph.DataPoint> samples,final double maxRange,final double minRange,final double totalSpin) {
		TimeScales.TimeScale secondsScale3 = TimeScales.TimeScale.fromSpan(
				videoEvent.getStartTime(), videoEvent.getEndTime());
		ballSpinGraph.setLastRange(videoEvent.getStartTime(), videoEvent.getEndTime());
		ballSpinGraph.setTimeRange(videoEvent.getStartTime(), videoEvent.getEndTime());
		ballSpinGraph.setMargin((int) getResources().getDimension(
				R.dimen.detail_data_graph_margin_font_half_size));
		ballSpinGraph.setLineColor(selectedSwingType.getColor3(getActivity()));
		ballSpinGraph.setScale(secondsScale3.getDurationMillis());
		ballSpinGraph.setSamples(samples, maxRange);
		ballSpinGraph.setKind(0);
		ballSpinGraph.setValueOffset(minRange);

		ballSpinGraph.setTouchEnabled(
				true,
				getResources().getDimension(R.dimen.playback_detail_analysis_dot_size_radius));
		ballSpinGraph.reloadSamples();
	}

	/**
	 * ２つのタイムスタンプが同日か調べる.
	 *
	 * @param beforeTs
	 *            前のタイムスタンプ
	 * @param nextTs
	 *            後のタイムスタンプ
	 * @return 同日ならtrue
	 */
	private boolean isSameDay(final long beforeTs, final long nextTs) {

		// Compares the calendar date in UTC, so two timestamps on either side of UTC midnight
		// count as different days even if local time says otherwise.
		Calendar prev = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		prev.setTimeInMillis(beforeTs);
		Calendar next = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		next.setTimeInMillis(nextTs);

		return (prev.get(Calendar.YEAR) == next.get(Calendar.YEAR))
				&& (prev.get(Calendar.MONTH) == next.get(Calendar.MONTH))
				&& (prev.get(Calendar.DAY_OF_MONTH) == next
						.get(Calendar.DAY_OF_MONTH));
	}


	/**
	 * @param seekTime
	 *            the value of seek location
	 */
	private void setSeekProgress(final int seekTime) {

		// Ignored while stopped, so progress messages queued before a release cannot move the bar.
		if (playerState != PlayerState.STOP) {
			if (seekBar != null) {
				seekBar.setProgress(seekTime);
			}
		}
	}

	/**
	 * @param seekTime
	 *            the value of seek time
	 */
	private void onPlaybackPosition(final int seekTime) {
		// Updates the clock and the swing cursor from the position. Both steps are skipped while
		// stopped.
		if (playerState != PlayerState.STOP) {
			updateClockText(seekTime);
			onSeekTimeChanged(seekTime);
		}
	}

	/**
	 * Returns null when index is past the end of swingList. The view data is rebuilt on each call
	 * using the current unit setting.
	 */
	private ShotDataUtil.ViewShotData getSwingInfoAt(final int index) {
		ShotDataUtil.ViewShotData detail = null;
		final boolean isMphUnit = ShotDataUtil
				.isMphUnit(getActivity());
		synchronized (swingList) {
			if (swingList.size() > index) {
				final ShotData swingEvent = swingList.get(index).shot;
				detail = ShotDataUtil.createViewShotData(
						swingEvent, getActivity(), isMphUnit);
			}
		}
		return detail;
	}

	/**
	 * 次のスイングイベントに移動
	 *
	 * @param seekTime
	 *            the value of seek time
	 */
	private boolean playDigestNext(final int seekTime) {
		// Cancels any pending auto-advance first, so a manual jump and an automatic one cannot
		// both fire.
		uiHandler.removeMessages(1);

		if (swingCursor.nextIndex == -1) {
			return false;
		}
		int nextTime;

		// If the next swing starts within 2500 ms after the playhead and no filter is on, the one
		// after it is targeted. For example, at 10000 with swings at 11000 and 20000 the target is
		// 20000. The cursor moves 2 only when index + 2 exists, otherwise 1 when possible.
		synchronized (swingList) {
			AriakeSeekBar.SwingEvent nextSwingInfo = swingList.get(swingCursor.nextIndex);

			// 次のスイングが現在位置に近い場合はさらに次へ
			if (nextSwingInfo.time <= seekTime + 2500 && !isSwingFiltered()) {
				if (swingCursor.nextIndex + 1 < swingList.size()) {
					nextSwingInfo = swingList.get(swingCursor.nextIndex + 1);
				}
				if (swingCursor.nextIndex + 2 < swingList.size()) {
					swingCursor.nextIndex += 2;
				}
			} else {
				if (swingCursor.nextIndex + 1 < swingList.size()) {
					swingCursor.nextIndex += 1;
				}
			}

			nextTime = nextSwingInfo.time;
			// Playback lands 2000 ms before the target swing, but only when the target is more
			// than 2000 ms ahead. For example, a target at 20000 from 10000 seeks to 18000, while
			// a target 1500 ms ahead causes no seek and returns false.
			if (nextTime - seekTime > 2000) {
				// 2秒前
				nextTime -= 2000;
				seekTo((long) nextTime);
				AppLogger.logDebug("PlayBack", "playDigestNext Digest Seek:" + nextTime);
				return true;
			} else {
				AppLogger.logDebug("PlayBack", "playDigestNext Digest NoSeek");
				return false;
			}
		}
	}

	/**
	 * 前のスイングイベントに移動
	 *
	 * @param seekTime
	 *            the value of seek time
	 */
	private boolean playDigestPrev(final int seekTime) {
		// Cancels the pending auto-advance, like playDigestNext.
		uiHandler.removeMessages(1);
		if (swingCursor.prevIndex == -1) {
			return false;
		}
		int nextTime;
		synchronized (swingList) {
			AriakeSeekBar.SwingEvent nextSwingInfo = swingList
					.get(swingCursor.prevIndex);


			// prevIndex is only stepped back while it stays above 1 here. applySwingIndex resets
			// it when the cursor moves.
			if (swingCursor.prevIndex - 1 > 0) {
				swingCursor.prevIndex--;
			}
			// The seek goes 2000 ms before the swing and clamps to the start. For example, a swing
			// at 5000 seeks to 3000, and one at 1500 seeks to 0.
			nextTime = nextSwingInfo.time - 2000;

			if (nextTime < 0) {
				seekToStart();
			} else {
				seekTo((long) nextTime);
			}
			AppLogger.logDebug("PlayBack", "playDigestPrev Digest Seek:" + nextTime);
			return true;
		}
	}


	/**
	 * 一時的に無効化.
	 *
	 * @param delay
	 *            タイムアウト
	 */
	private void disablePrevTemporarily(final int delay) {
		// Removing the listener as well as disabling keeps taps queued during the delay from
		// reaching onClick. After the delay, the button is re-enabled only if a previous swing
		// still exists.
		prevButton.setOnClickListener(null);
		prevButton.setEnabled(false);

		viewHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				prevButton.setOnClickListener(PlaybackFragment.this);
				if (swingCursor.prevIndex != -1) {
					prevButton.setEnabled(true);
				}
			}
		}, delay);
	}

	/**
	 * 一時的に無効化.
	 *
	 * @param delay
	 *            タイムアウト
	 */
	private void disableNextTemporarily(final int delay) {
		nextButton.setOnClickListener(null);
		nextButton.setEnabled(false);

		viewHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				nextButton.setOnClickListener(PlaybackFragment.this);

				// Re-enabled unless currentIndex is two below the list size. With 5 swings and
				// currentIndex 3, it stays disabled.
				if (!(swingList.size() == swingCursor.currentIndex + 2)) {
					nextButton.setEnabled(true);
				} else {
					nextButton.setEnabled(false);
				}

			}
		}, delay);
	}

	/**
	 * 一時的に無効化.
	 *
	 * @param delay
	 *            タイムアウト
	 */
	private void disablePlayTemporarily(final int delay) {
		// Unlike prev and next, play is re-enabled unconditionally after the delay.
		playButton.setOnClickListener(null);
		playButton.setEnabled(false);
		viewHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				playButton.setOnClickListener(PlaybackFragment.this);
				playButton.setEnabled(true);
			}
		}, delay);
	}

	private void showMessageDialog(final int id) {
		final AlertDialogFragment f = new AlertDialogFragment();
		f.setMessage(getString(id));
		f.setPositiveText(getResources().getString(R.string.common_ok));
		f.showDialog(getFragmentManager());
	}

	@Override
	public void onItemSelected(final SwingType a) {
		// A new type rebuilds everything and seeks to 0. Clearing pausedForMenu keeps it paused
		// there. Choosing the same type just resumes playback if the dialog had paused it.
		if (a != selectedSwingType) {
			setSwingType(a);
			pausedForMenu = false;
		} else {
			resumeIfPaused();
		}
	}

	@Override
	public void onCheckedChanged(final CompoundButton button,
			final boolean checked) {
		// Slow mode plays at 0.1x. The speed is sent as code 1 to the base-class handler, and
		// initPlayer sends it again so a rebuilt player keeps it.
		slowPlay = checked;
		if (slowPlay) {
			playbackSpeed = 0.1f;
		} else {
			playbackSpeed = 1.0f;
		}
		handler.sendMessage(handler
				.obtainMessage(
						1,
						Float.valueOf(playbackSpeed)));
		// The button refresh is skipped when videoView is gone after onDestroyView.
		if (videoView != null) {
			updatePlaybackButtons(playerState);
			updateControls();
		}

	}

	@Override
	public void onClick(final View v) {
		// スクロール中は反応させない
		if (inputLocked) {
			return;
		}
		// Every case is ignored while inputLocked is set by a page scroll.
		switch (v.getId()) {
		case R.id.playback_overlay_move:
		case R.id.playback_detail_move_button:
			moveOverlay();
			break;
		case R.id.playback_swing_select: // fall through
		case R.id.playback_detail_swing_select:
			showSwingSelectDialog();
			break;
		case R.id.playback_video_view:
			toggleFullScreen();
			break;
		case R.id.playback_title_area:
			getActivity().finish();
			break;
		case R.id.playback_video_ctrl_play:
			togglePlay();
			break;
		case R.id.playback_video_ctrl_prev:
			// In slow mode while not playing, prev and next post codes 2 and 3 with arg1 33 to the
			// base-class handler instead of jumping between swings.
			if (playerState != PlayerState.PLAYING && slowPlay) {
				handler.sendMessage(handler.obtainMessage(2, 33, 0));
			} else {
				prevSwing();
			}
			break;
		case R.id.playback_video_ctrl_next:
			if (playerState != PlayerState.PLAYING && slowPlay) {
				handler.sendMessage(handler.obtainMessage(3, 33, 0));
			} else {
				nextSwing();
			}
			break;
		// Tapping the label only flips the checkbox. onCheckedChanged then applies the speed and
		// refreshes the buttons.
		case R.id.playback_video_checkbox_text:
			if (videoView != null) {
				if (slowPlay) {
					slowPlay = false;
				} else {
					slowPlay = true;
				}
				slowPlayCheckBox.setChecked(slowPlay);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Pauses only if playing and records that it did. resumeIfPaused then restarts only playback
	 * that this method stopped.
	 */
	private void pauseForMenu() {
		if (playerState == PlayerState.PLAYING) {
			handler.sendMessage(handler
					.obtainMessage(8));
			pausedForMenu = true;
		}
	}

	private void resumeIfPaused() {
		if (pausedForMenu) {
			playMovie();
			pausedForMenu = false;
		}
	}

	/**
	 * Only PLAYING and PAUSE toggle. Taps while stopped or seeking are ignored apart from the 200
	 * ms lockout.
	 */
	private void togglePlay() {
		// 再生ボタン状態変更
		disablePlayTemporarily(200);
		if (playerState == PlayerState.PLAYING) {
			pauseMovie();
		} else if (playerState == PlayerState.PAUSE) {
			playMovie();
		}

		// In slow mode while paused, prev must stay usable as a frame-step button.
		if (slowPlay && playerState == PlayerState.PAUSE) {
			setPrevEnabled(true);
		}

	}

	/**
	 * Playing shows the pause image (code 5). Paused or stopped shows the play or slow-play image,
	 * depending on slowPlay.
	 */
	private void updateControls() {
		if (playerState == PlayerState.PLAYING) {
			uiHandler.removeMessages(5);
			uiHandler.sendMessage(uiHandler.obtainMessage(5));
		} else if (playerState == PlayerState.PAUSE
				|| playerState == PlayerState.STOP) {
			updatePlayButtonImage();
		}
	}

	private void updatePlayButtonImage() {
		if (slowPlay) {
			uiHandler.removeMessages(4);
			uiHandler.sendMessage(uiHandler.obtainMessage(4));
		} else {
			uiHandler.removeMessages(3);
			uiHandler.sendMessage(uiHandler.obtainMessage(3));

		}
	}

	private void showSwingSelectDialog() {
		// 動画一時停止
		pauseForMenu();
		// Playback is paused before the dialog opens. onItemSelected resumes it when the selection
		// does not change, and onCancelled may resume it.
		final ShotSelectDialog dialog = new ShotSelectDialog();
		final List<SwingType> swings = new ArrayList<SwingType>();
		swings.add(SwingType.TypeAll);


		// Only types present in this video are offered after TypeAll, in the fixed code order 0,
		// 1, 3, 4, 2, 5, 6, 7. For example, codes {0, 6} give [All, ForehandTopSpin,
		// OverhandSmash].
		if (swingTypeIds.contains(0)) {
			swings.add(SwingType.TypeForehandTopSpin);
		}

		if (swingTypeIds.contains(1)) {
			swings.add(SwingType.TypeForehandSlice);
		}

		if (swingTypeIds.contains(3)) {
			swings.add(SwingType.TypeBackhandTopSpin);
		}


		if (swingTypeIds.contains(4)) {
			swings.add(SwingType.TypeBackhandSlice);
		}

		if (swingTypeIds.contains(2)) {
			swings.add(SwingType.TypeForehandVolley);
		}

		if (swingTypeIds.contains(5)) {
			swings.add(SwingType.TypeBackhandVolley);
		}

		if (swingTypeIds.contains(6)) {
			swings.add(SwingType.TypeOverhandSmash);
		}

		if (swingTypeIds.contains(7)) {
			swings.add(SwingType.TypeOverhandServe);
		}

		// idx is the position of the current type in the offered list. If the type is absent, idx
		// ends equal to the list size.
		int idx = 0;
		for (final SwingType s : swings) {
			if (selectedSwingType.equals(s)) {
				break;
			}
			idx++;
		}

		dialog.setItems2(swings, idx);
		dialog.setTextSize((int) getResources().getDimension(
				R.dimen.playback_swing_select_text_size));
		dialog.setListener(this);
		dialog.showDialog(getChildFragmentManager());
	}

	/**
	 * フィルタをかけるために動画ごとにSwingTypeを集める.
	 */
	private void collectSwingTypes() {
		// swingTypeIds may hold duplicates. It is only queried with contains().
		final List<ShotData> swings = getShotDataForEvent(videoEvent);

		for (final ShotData data : swings) {
			final int code = data.getSwingType();
			swingTypeIds.add(Integer.valueOf(code));
		}
	}

	/**
	 * フィルタがかかってるかどうか.
	 *
	 * @return フィルタがかかってればtrue
	 */
	private boolean isSwingFiltered() {
		return selectedSwingType != SwingType.TypeAll;
	}

	/**
	 * 動画再生.
	 */
	private void playMovie() {
		AppLogger.logDebug("PlayBack", "playMovie");

		sendStartMessage();
		// With a filter on, playback starts by jumping to the next matching swing, so only
		// filtered shots are played.
		if (isSwingFiltered()) {
			playDigestNext((int) currentTime);
		}

	}

	/**
	 * 動画停止.
	 */
	private void pauseMovie() {
		AppLogger.logDebug("PlayBack", "pauseMovie");

		// A pause is ignored within the last 300 of the end, judged either by currentTime against
		// the player duration or by seek-bar progress against its max. For example, with max 60000
		// and progress 59800 it does nothing.
		if(player.getDurationUs() > 300 && (currentTime > (player.getDurationUs() - 300) || seekBar.getProgress() > (seekBar.getMax() - 300))){
			AppLogger.logDebug("PlayBack", "pauseMovie is not available");
		} else {
			sendPauseMessage();
			// In filter mode, a queued auto-advance would restart motion, so it is cancelled
			// together with the pause.
			if (isSwingFiltered()) {
				// フィルタの場合は自動で次へ進むので止める
				uiHandler.removeMessages(1);
			}
		}
	}

	/**
	 * フルスクリーン、再生画面切り替え.
	 */
	void toggleFullScreen() {
		// Full screen hides the right panel and controls, shows the full-screen shot data and
		// racket animation, and hides the motion shot and compare buttons. The normal-mode video
		// rect is saved and restored on the way back.
		if (fullScreen) {
			// フルスクリーン->再生画面
			overlayLayout.findViewById(R.id.playback_right_view)
					.setVisibility(View.VISIBLE);
			overlayLayout.findViewById(R.id.playback_video_ctrl)
					.setVisibility(View.VISIBLE);
			overlayLayout.findViewById(R.id.playback_shot_data_full_screen)
					.setVisibility(View.GONE);
			overlayLayout.findViewById(R.id.playback_racket_anime_full_screen)
					.setVisibility(View.GONE);
			videoView.setRect(savedVideoRect);
			fullScreen = false;
			motionShotButton.setVisibility(View.VISIBLE);
			compareButton.setVisibility(View.VISIBLE);
		} else {
			// 再生画面->フルスクリーン
			overlayLayout.findViewById(R.id.playback_right_view)
					.setVisibility(View.GONE);
			overlayLayout.findViewById(R.id.playback_video_ctrl)
					.setVisibility(View.GONE);
			overlayLayout.findViewById(R.id.playback_shot_data_full_screen)
					.setVisibility(View.VISIBLE);
			overlayLayout.findViewById(R.id.playback_racket_anime_full_screen)
					.setVisibility(View.VISIBLE);
			savedVideoRect = videoView.getRect();
			DisplayHelper display = new DisplayHelper(getActivity());
			videoView.setRect(new Rect(0, 0, display.getDisplayWidth(), display
					.getDisplayHeight()));
			fullScreen = true;
			motionShotButton.setVisibility(View.GONE);
			compareButton.setVisibility(View.GONE);
		}
		// Called after every rect change in either direction.
		videoView.markReady();
	}

	@Override
	protected void onSeekCheck(long currentTime, int offset) {
		super.onSeekCheck(currentTime, offset);
		// Only offset 2 is handled here. It records the playhead, and it updates the UI only when
		// no seek is pending or running and the player is not stopped, so positions reported
		// mid-seek do not move the seek bar.
		switch (offset) {
		case 2:
			AppLogger.logDebug("PlayBack", "Playback.playbackCurrentTime() : " + currentTime + " / status :" + playerState);
			this.currentTime = currentTime;
			if (playerState != PlayerState.WAITPAUSESEEKING
					&& playerState != PlayerState.WAITPLAYSEEKING
					&& playerState != PlayerState.PLAYSEEKING
					&& playerState != PlayerState.PAUSESEEKING
					&& playerState != PlayerState.STOP) {
				refreshPlaybackPosition(currentTime);
			}
			break;
		}
	}

	/**
	 * 再生位置をUIスレッドに通知する.
	 *
	 * @param time
	 *            再生位置
	 */
	private void refreshPlaybackPosition(final long time) {
		// Sends two messages: code 2 moves the seek bar and code 0 updates the clock and swing
		// cursor. Each removes its own pending copy first, so only the newest time is applied.
		if (uiHandler != null) {
			uiHandler.removeMessages(2);
			Message progressMessage = uiHandler.obtainMessage(2);
			progressMessage.arg1 = (int) time;
			uiHandler.sendMessage(progressMessage);
			uiHandler.removeMessages(0);
			Message positionMessage = uiHandler.obtainMessage(0);
			positionMessage.arg1 = (int) time;
			uiHandler.sendMessage(positionMessage);
		}
	}

	/**
	 * 再生時間表示更新.
	 *
	 * @param seekTime
	 *            表示するシーク時間
	 */
	void updateClockText(final int seekTime) {
		// Formatting ms as a UTC time of day shows elapsed time. For example, 3723000 shows
		// "01:02:03", and values of 24 hours or more wrap.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

		currentTimeText.setText(sdf.format(seekTime));
	}

	protected void setPrevEnabled(final boolean enabled) {
		if (prevButton != null) {
			prevButton.setEnabled(enabled);
		}
	}

	protected void setNextEnabled(final boolean enabled) {
		if (nextButton != null) {
			nextButton.setEnabled(enabled);
		}
	}

	/**
	 * With event data, shots come from the store by device memo and time window. Otherwise one
	 * shot per swing type is taken from shotDataList, which is enough for collectSwingTypes.
	 */
	protected List<ShotData> getShotDataForEvent(final IVideoEvent event) {
		List<ShotData> result = new ArrayList<ShotData>();
		if (event.hasEventData()) {
			result = DataAccessManager.getInstance(getActivity())
					.getShotDataByDevice(event.getMemo(), event.getStartTime(),
							event.getEndTime());
		} else {
			for (final ShotData data : shotDataList) {
				if (!containsSwingType(result, data.getSwingType())) {
					result.add(data);
				}
			}
		}

		return result;
	}

	protected List<Tag> getTagsBetween(final long startTime, final long endTime) {
		return DataAccessManager.getInstance(getActivity()).getTags(startTime,
				endTime);
	}

	/**
	 * スイングリストにそのタイプが入っているかどうか.
	 *
	 * @param shotDataList
	 *            単一動画時のスイングリスト
	 * @param swingType
	 *            スイングタイプ
	 * @return スイングにスイングタイプが入ってるものが含まれていればtrue
	 */
	private boolean containsSwingType(final List<ShotData> shotDataList,
			final int swingType) {

		for (final ShotData shotData : shotDataList) {
			if (shotData.getSwingType() == swingType) {
				return true;
			}
		}

		return false;
	}

	/**
	 * index is used as a playback time in ms. applySwingIndex is forced to recompute the whole
	 * cursor, and setSwingType passes 0.
	 */
	protected void updateButtonsForIndex(final int index) {
		applySwingIndex(index, true);
		seekBar.setForcusShotIndex(swingCursor.currentIndex);

		if (swingCursor.currentIndex != -1) {
			final ShotDataUtil.ViewShotData detail = getSwingInfoAt(swingCursor.currentIndex);
			updateOverlayData(detail);
		} else {
			updateOverlayData((ShotDataUtil.ViewShotData) null);

		}

		// In slow mode while not playing, missing neighbours still leave the buttons on for frame
		// stepping.
		if (swingCursor.nextIndex == -1) {
			if (slowPlay && playerState != PlayerState.PLAYING) {
				setNextEnabled(true);
			} else {
				setNextEnabled(false);
			}
		} else {
			setNextEnabled(true);
		}
		if (swingCursor.prevIndex == -1) {
			if (slowPlay && playerState != PlayerState.PLAYING) {
				setPrevEnabled(true);
			} else {
				setPrevEnabled(false);
			}
		} else {
			setPrevEnabled(true);
		}

	}

	protected void updateSwingIndex(final int timestamp) {
		applySwingIndex(timestamp, false);
	}

	/**
	 * Locks both the fragment and swingList. The walk treats swingList as ordered by time and
	 * finds the last swing at or before t. prev, current and next are rewritten only when the
	 * current index changes or forceUpdate is set.
	 */
	protected synchronized void applySwingIndex(final int t , final boolean forceUpdate) {

		int offset = 0;
		synchronized (swingList) {
			AriakeSeekBar.SwingEvent prevShotCandidate = null;

			int prevCurr = swingCursor.currentIndex;
			int size = swingList.size();

			// When the first swing later than t is found after a candidate, offset ends equal to
			// that swing's index. For times [1000, 5000, 9000] and t = 6000, the break comes at
			// index 2, so currentIndex = 1, prevIndex = 1 and nextIndex = 2.
			for (final AriakeSeekBar.SwingEvent swing : swingList) {
				++offset;
				if (t >= swing.time) {
					prevShotCandidate = swing;
				}

				if (prevShotCandidate != null && t < swing.time) {
					prevShotCandidate = swing;
					--offset;
					break;
				}
			}


			// No swing at or before t, for example t = 500 above: nothing is current, and the
			// first swing, if any, becomes next.
			if (prevShotCandidate == null) {
				swingCursor.currentIndex = -1;
				if ((prevCurr != swingCursor.currentIndex) || forceUpdate) {
					//shotがないまたは一番最初のshotよりも前
					swingCursor.prevIndex = -1;
					swingCursor.nextIndex = -1;

					if (0 < size) {
						swingCursor.nextIndex = 0;
					}
				}
			} else if (offset + 1 > size) {
				//最後のshotより後ろ
				swingCursor.currentIndex = size - 1;
				// No later swing was found, for example t = 9500: the last swing is current and
				// also the prev target, and there is no next.
				if ((prevCurr != swingCursor.currentIndex) || forceUpdate) {
					swingCursor.nextIndex = -1;
					swingCursor.prevIndex = -1;
					if (0 < size && 0 < offset) {
						swingCursor.prevIndex = swingCursor.currentIndex;
					}
				}
			} else {
				//shot中
				swingCursor.currentIndex = offset - 1;
				// prevIndex equals currentIndex because the prev button replays the current swing
				// from 2000 ms before it.
				if ((prevCurr != swingCursor.currentIndex) || forceUpdate) {
					swingCursor.prevIndex = -1;
					swingCursor.nextIndex = -1;
					if (swingCursor.currentIndex != -1) {
						swingCursor.prevIndex = swingCursor.currentIndex;
					}
					if (swingCursor.currentIndex + 1 < size) {
						swingCursor.nextIndex = swingCursor.currentIndex + 1;
					}
				}
			}

			// At time 0 nothing can be behind the playhead, so prev is cleared and next points to
			// the first swing whatever the branch above chose.
			if (t == 0) {
				if (swingList.size() <= 0) {
					swingCursor.nextIndex = -1;
				} else {
					swingCursor.nextIndex = 0;
				}
				swingCursor.prevIndex = -1;
			}

			// Outside compare mode, the motion shot button is selected only with a current swing.
			// Without one, compare reads as selected only when the video has no shots. In compare
			// mode both buttons are disabled instead.
			if (!compareMode) { // 比較表示中はアイコンの変更は必要なし
				if (swingCursor.currentIndex != -1) {
					motionShotButton.setSelected(true);
					compareButton.setSelected(true);
				} else { //shotsが0もしくはshotがないもしくは一番最初のshotより前
					motionShotButton.setSelected(false);
					if (shotDataList.size() > 0) {
						compareButton.setSelected(false);
					} else {
						compareButton.setSelected(true);
					}
				}
			} else {
				// 比較時はmotionshotボタンとcompareボタンは動かないようにする
				motionShotButton.setEnabled(false);
				compareButton.setEnabled(false);
			}
		}
	}

	@Override
	protected void onPlaybackPaused() {
		super.onPlaybackPaused();

		AppLogger.logDebug("PlayBack", "Playback.playbackPaused() ");

		refreshPlaybackPosition(currentTime);
		updateControls();
		updatePlaybackButtons(playerState);
	}

	@Override
	protected void onPlaybackReady() {
		// duration is known only now, so the seek bar markers, tags and end-time label are
		// refreshed here. The ones set during onCreateView used 0.
		super.onPlaybackReady();

		AppLogger.logDebug("PlayBack", "Playback.playbackReady() ");

		if (seekBar != null) {
			seekBar.setProgress((int) currentTime);
			seekBar.setSwingEvents(swingList, (int) duration);
			seekBar.setTagEventList(tagRegions);
		}

		if (videoControlLayout != null) {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			((TextView) videoControlLayout
					.findViewById(R.id.playback_video_ctrl_seek_end_time))
					.setText(sdf.format(duration));

			refreshPlaybackPosition(currentTime);
		}



		startPosition = 0;
		updatePlayButtonImage();
		updatePlaybackButtons(playerState);
	}

	/**
	 * Runs on every position update. It recomputes the cursor, triggers the filter-mode
	 * auto-advance, and refreshes the seek-bar focus, overlay and button states only when the
	 * cursor changed.
	 */
	protected void onSeekTimeChanged(final int seekTime) {

		// 現在位置、次と前を保存
		final int current = swingCursor.currentIndex;
		final int prev = swingCursor.prevIndex;
		final int next = swingCursor.nextIndex;

		updateSwingIndex(seekTime);

		// フィルタ時、現在スイングの2秒後に達したら次のスイングへ
		 if (swingCursor.currentIndex != -1 && isSwingFiltered()) {

			int currentSwingTime = swingList.get(swingCursor.currentIndex).time;

			// The current swing's 2000 ms follow-through point is compared in 100 ms buckets. For
			// a swing at 12340 the target is 14340, so any position from 14300 to 14399 triggers.
			final long digestTime = currentSwingTime + 2000;

			// 100ms単位で比較
			if ((seekTime / 100) == (digestTime / 100)) {
				int nextSwingTime = 0;

				currentSwingTime = swingList.get(swingCursor.currentIndex).time;

				final long end = currentSwingTime + 2000;

				if (swingCursor.currentIndex + 1 < swingList.size()) {
					final int time = swingList.get(swingCursor.currentIndex + 1).time;
					nextSwingTime = time;

					// Auto-advance is posted only when the next swing's 2000 ms lead-in starts
					// after the current follow-through ends. With the end at 14340, a next swing
					// at 15000 gives -1340 and plays straight on, while one at 20000 gives 3660
					// and jumps.
					final long from = time - 2000
							- end; // currentとnextがすでにくっついてることがないか調べる
					if (from > 0) {
						uiHandler.removeMessages(1);
						uiHandler.sendMessage(uiHandler
								.obtainMessage(1));
					}
				}

				// No following swing leaves nextSwingTime at 0. nextSwing then finds no next
				// index, releases the player and flags a restart from 0.
				if (nextSwingTime == 0) {
					uiHandler.removeMessages(1);
					uiHandler.sendMessage(uiHandler
							.obtainMessage(1));
				}
			}
		}

		// 次や前の切り替わりに変化がない場合
		if ((current == swingCursor.currentIndex) && (prev == swingCursor.prevIndex)
				&& (next == swingCursor.nextIndex)) {
			// When the cursor is unchanged, only the button states are refreshed. In slow mode
			// they stay on for frame stepping unless the playhead is at 0 or at the end.
			if (swingCursor.nextIndex == -1) {
				if (slowPlay && playerState != PlayerState.PLAYING
						&& seekTime < duration) {
					setNextEnabled(true);
				} else {
					setNextEnabled(false);
				}
			} else {
				setNextEnabled(true);
			}
			if (swingCursor.prevIndex == -1) {
				if (slowPlay && playerState != PlayerState.PLAYING
						&& seekTime != 0) {
					setPrevEnabled(true);
				} else {
					setPrevEnabled(false);
				}
			} else {
				setPrevEnabled(true);
			}
		} else {

			if (isSwingFiltered() && playerState != PlayerState.PLAYING) {

			}

			// When the cursor changed, the seek bar focus and overlay follow the new current swing
			// before the button states are set.
			if (seekBar != null) {
				seekBar.setForcusShotIndex(swingCursor.currentIndex);
			}

			if (swingCursor.currentIndex != -1) {
				final ShotDataUtil.ViewShotData detail = getSwingInfoAt(swingCursor.currentIndex);
				updateOverlayData(detail);
			} else {
				updateOverlayData((ShotDataUtil.ViewShotData) null);
			}

			if (swingCursor.nextIndex == -1) {
				if (slowPlay && playerState == PlayerState.PAUSE) {
					setNextEnabled(true);
				} else {
					setNextEnabled(false);
				}
			} else {
				setNextEnabled(true);
			}
			if (swingCursor.prevIndex == -1) {
				if (slowPlay && playerState != PlayerState.PLAYING) {
					setPrevEnabled(true);
				} else {
					setPrevEnabled(false);
				}
			} else {
				setPrevEnabled(true);
			}
		}
	}

	@Override
	public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {

		final long time = progress;

		handler.post(new Runnable() {

			@Override
			public void run() {
				// Only user drags seek the player. The UI is refreshed at once instead of waiting
				// for the player to report the new position.
				if (fromUser) {
					requestSeek(time, PlaybackController.SeekTarget.BOTH);
					refreshPlaybackPosition(time);
				}
			}
		});
	}


	@Override
	public void onStartTrackingTouch(final SeekBar seekBar) {}

	@Override
	public void onStopTrackingTouch(final SeekBar seekBar) {}

	/**
	 * Order matters: swingList is rebuilt under its lock before the seek bar, cursor, count,
	 * heatmap and graphs read it. Tags are rebuilt under their own lock.
	 */
	protected void setSwingType(final SwingType t) {
		selectedSwingType = t;
		swingSelectButton.setText(selectedSwingType.getLabel(getActivity()));
		detailSwingSelectButton.setText(selectedSwingType.getLabel(getActivity()));

		detailSwingSelectButton.setTextColor(getResources().getColor(R.color.swing_all_color));

		synchronized (swingList) {
			swingList.clear();
			swingList.addAll(createSwingList(videoEvent, t));
		}
		// Every filter change restarts from 0. onCreateView follows this with a restored seek when
		// there is one.
		seekToStart();
		seekBar.setSwingEvents(swingList, (int) duration);
		synchronized (tagRegions) {
			tagRegions.clear();
			buildTagEvents();
		}
		seekBar.setTagEventList(tagRegions);
		// Forces the cursor, overlay and buttons to the time-0 state for the new list.
		updateButtonsForIndex(0);

		String mStr = String.valueOf(swingList.size());
		shotCountText.setText(mStr);

		// グラフ更新
		refreshHeatmap();
		refreshSwingSelection();
	}

	/**
	 * Three sources: the data store for videos with event data, a session file parsed from the
	 * video, or, if parsing fails, only timing from MediaStore or the file's metadata. Start and
	 * end times are written to the videoEvent field, which is the same event when called from
	 * onCreateView.
	 */
	protected List<ShotData> loadShotData(final IVideoEvent event) {
		List<ShotData> list = new ArrayList<ShotData>();
		if (event.hasEventData()) {
			list = DataAccessManager.getInstance(getActivity())
					.getShotDataList(event.getMemo(), event.getStartTime(),
							event.getEndTime());
		} else {
			final File videoFile = new File(event.getPath());
			if (videoFile.exists()) {

				SessionFileParser parser = new SessionFileParser();
				int result = parser.parseFile(videoFile);
				// A result of 0 means the parse succeeded. Only then are session header and shots
				// read.
				if (result == 0) {
					Session session = parser.readSession();
					if (session != null) {
						SessionHeader header = session.getHeader();
						if (header != null) {
							ShotList shotList = session.getShotList();

							// The header's getDuration() value becomes the start timestamp, and
							// the end is that plus the video's duration.
							long startTs = header.getDuration();
							videoEvent.setStartTime(startTs);
							videoEvent.setEndTime(startTs + videoEvent.getDuration());

							List<ShotData2> sessionShots = shotList.getShots();
							if (sessionShots != null && !sessionShots.isEmpty()) {

								// The first shot's getScore() decides handedness: 0 means
								// right-handed, anything else left-handed.
								if (sessionShots.get(0).getScore() == 0) {
									leftHanded = false;
								} else {
									leftHanded = true;
								}
								list = ShotConverter.toShotDataList(sessionShots);
							}
						}
					}

				} else {
					// Looks the file up in MediaStore by its path ("_data") to take its capture
					// time and length as the event window.
					ContentResolver cr = getActivity().getContentResolver();
					final String[] projection = {
							MediaStore.Video.Media.DURATION,
							MediaStore.Video.Media.DATE_TAKEN };
					final Cursor videoCursor = cr.query(
							MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
							"_data=?", new String[] { event.getPath() }, null);

					if (videoCursor != null && videoCursor.moveToFirst()) {
						final int timeTakenColumn = videoCursor
								.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN);
						final int durationColumn = videoCursor
								.getColumnIndex(MediaStore.Video.Media.DURATION);
						final long timeTaken = videoCursor
								.getLong(timeTakenColumn);
						final long duration = videoCursor
								.getLong(durationColumn);
						videoEvent.setStartTime(timeTaken);
						videoEvent.setEndTime(timeTaken + duration);
					} else {
						// Without a MediaStore row, the event starts at 0 and lasts the file's
						// metadata duration, or 1000 ms when that is missing.
						videoEvent.setStartTime(0);

						long duration = 1000;
						MediaMetadataRetriever retriever = null;
						try {
							retriever = new MediaMetadataRetriever();
							retriever.setDataSource(event.getPath());
							String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
							if (durationStr != null) {
								duration = Long.parseLong(durationStr);
							}
						} finally {
							if (retriever != null) {
								try {
									retriever.release();
								} catch (IOException e) {
									AppLogger.logError("PlayBack", "failed release.");
								}
							}
						}

						videoEvent.setEndTime(duration);
					}
					if (videoCursor != null) {
						videoCursor.close();
					}
				}
			}
		}

		return list;
	}

	/**
	 * Start and end are formatted as UTC times of day. A file-only video with start 0 therefore
	 * shows 00:00:00.
	 */
	void updateTimelineLabels(final long start, final long end) {
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

		TextView startTime = (TextView) detailLayout
				.findViewById(R.id.playback_top_timeline_start_time);
		startTime.setText(sdf.format(start));
		TextView endTime = (TextView) detailLayout
				.findViewById(R.id.playback_top_timeline_end_time);
		endTime.setText(sdf.format(end));
	}


	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		savedInstanceState.putInt("SwingType", selectedSwingType.getCode());
		savedInstanceState.putInt("SeekTime", (int) currentTime);
		savedInstanceState.putBoolean("SlowPlay",
				slowPlay);
		savedInstanceState.putParcelable(
				"MotionShotEvent", motionShotEvent);
	}

	@Override
	public void onScrollStart(final int x, final int y) {
		inputLocked = true;
		videoView.setAlpha(0.0f);
		if (x != 0) {
			resumeIfPaused();
		} else {
			ballSpeedGraph.reloadSamples();
			swingSpeedGraph.reloadSamples();
			ballSpinGraph.reloadSamples();
		}
		overlayMoveButton.setVisibility(View.INVISIBLE);
		detailMoveButton.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onScrollEnd(final int x, final int y) {
		inputLocked = false;
		videoView.setAlpha(255.0f);
		if (x != 0) {
			// 詳細表示に切り替えた時に動画を止めておく
			pauseForMenu();
			ballSpeedGraph.reloadSamples();
			swingSpeedGraph.reloadSamples();
			ballSpinGraph.reloadSamples();
		}
		overlayMoveButton.setVisibility(View.VISIBLE);
		detailMoveButton.setVisibility(View.VISIBLE);
	}

	@Override
	public void onCancelled2() {
	}

	@Override
	public void onCancelled() {
		// Cancelling the type dialog resumes playback only when detailLayout's x is nonzero.
		if (detailLayout.getX() != 0) {
			resumeIfPaused();
		}
	}

	private void moveOverlay() {

		DisplayHelper displayHelper = new DisplayHelper(getActivity());

		// Both pages slide together by one display width over 1000 ms. The direction depends on
		// whether the overlay is at rest at x 0.
		if (overlayScrollLayout.getCurrX() == 0) {

			overlayScrollLayout.animateScroll(
					displayHelper.getDisplayWidth(),
					0, 1000);

			detailScrollLayout.animateScroll(
					displayHelper.getDisplayWidth(), 0,
					1000);

		} else {

			overlayScrollLayout.animateScroll(-displayHelper.getDisplayWidth(),
					0, 1000);
			detailScrollLayout.animateScroll(-displayHelper.getDisplayWidth(), 0,
					1000);
		}
	}

	@Override
	protected void onPlaybackPlaying() {
		super.onPlaybackPlaying();

		AppLogger.logDebug("PlayBack", "Playback.playbackPlaying() ");

		updateControls();
		updatePlaybackButtons(playerState);
	}

	@Override
	protected void onPlaybackStopped() {
		// restartAfterStop comes from nextSwing reaching the end. Resetting currentTime makes
		// initPlayer start the new player from 0.
		super.onPlaybackStopped();

		if (restartAfterStop) {
			restartAfterStop = false;
			currentTime = 0;
			initPlayer();
		}
	}

	@Override
	protected void releasePlayer() {
		super.releasePlayer();
		AppLogger.logDebug("PlayBack", "Playback.playerStop() ");
		videoPlayer = null;
		audioPlayer = null;
		playbackQueue = null;
	}

	/**
	 * プレーヤーを初期化する.
	 */
	public synchronized void initPlayer() {
		// Synchronized because both the surface callback and onResume call it. It builds nothing
		// without a surface, a video event, an existing file, or while a player already exists.
		AppLogger.logDebug("PlayBack", "initPlayer()");
		if (player == null && surface != null && videoEvent != null) {
			String videoPath = videoEvent.getPath();
			if (new File(videoPath).exists()) {
				playbackQueue = new PlaybackQueue();
				videoPlayer = new MediaSource(videoEvent.getPath(), surface);
				audioPlayer = new AudioPlayer(videoEvent.getPath());
				videoPlayer.setTrackIndex(0);
				AppLogger.logDebug("PlayBack", "Video duration: " + videoPlayer.getDurationUs());
				AppLogger.logDebug("PlayBack", "Audio duration: " + audioPlayer.getDurationUs());
				// Video is the primary clip and audio the secondary one, both opened from the same
				// file path.
				playbackQueue.addPrimaryClip(playbackQueue.new Clip(videoPlayer));
				playbackQueue.addSecondaryClip(playbackQueue.new Clip(audioPlayer));
				// Each controller callback is turned into a base-class handler message (codes 100
				// to 105), so player events are handled there rather than on the player's own
				// thread.
				player = new PlaybackController(playbackQueue, new PlaybackController.PlaybackListener() {
					@Override
					public void onStop() {
						AppLogger.logDebug("PlayBack",
								"TimelineMediaPlayer.PlayerFeedback.playbackStopped()");
						handler.sendEmptyMessage(100);
					}

					@Override
					public void onProgress(final long time, final int kind) {
						// The progress time is split into high and low 32-bit halves, as in
						// seekTo, with the kind passed as the object.
						handler.sendMessage(handler.obtainMessage(104, (int) (time >> 32), (int) time, Integer.valueOf(kind)));
					}

					@Override
					public void onSeek() {
						AppLogger.logDebug("PlayBack",
								"TimelineMediaPlayer.PlayerFeedback.playbackSeeked()");
						handler.sendEmptyMessage(102);
					}

					@Override
					public void onEnd() {
						AppLogger.logDebug("PlayBack",
								"TimelineMediaPlayer.PlayerFeedback.playbackReady()");
						handler.sendEmptyMessage(101);
					}

					@Override
					public void onPlay() {
						handler.sendEmptyMessage(105);
					}

					@Override
					public void onPause() {
						AppLogger.logDebug("PlayBack", "PlayerFeedback.playbackPaused()");
						handler.sendEmptyMessage(103);
					}
				});
				playerState = PlayerState.STOP;
				position = 0L;
				startPosition = currentTime;
				// The new player's duration is what the seek bar and onPlaybackReady use from here
				// on.
				duration = player.getDurationUs();
				AppLogger.logDebug("PlayBack", "Timeline duration: " + duration);
				// The current speed is sent again so a rebuilt player keeps slow mode.
				handler.sendMessage(handler.obtainMessage(1, Float.valueOf(playbackSpeed)));
				// With auto-start off, the player reports ready and then waits for a play request.
				player.setAutoStart(false);
			}
		}
	}

	/**
	 * Read in onCreateView for the coach mark and the compare button, and in applySwingIndex.
	 * Calls made after onCreateView only affect applySwingIndex.
	 */
	public void lockCompare() {
		compareMode = true;
	}

	protected PlayerProfile.HandPreference getHandedness() {
		return DataAccessManager.getInstance(getActivity())
				.getProfile().getDominantHand();
	}

	/**
	 * Combines the rendered heat picture with the racket: heat is drawn at the offsets on a
	 * cleared layer, then the mask is drawn with DST_IN, which keeps pixels only where the mask is
	 * opaque. The racket is then redrawn with the same matrix and the clipped heat laid on top.
	 */
	@Override
	public void onRendered(final Bitmap bitmap) {
		// 画像の合成
		if (bitmap == null || heatmapBitmap == null) {
			return;
		}
		final Paint paint = new Paint();
		final Bitmap foreground = Bitmap.createBitmap(heatmapBitmap);
		final Canvas foreground_canvas = new Canvas(foreground);
		foreground_canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		foreground_canvas.drawBitmap(bitmap, heatmapOffsetX, heatmapOffsetY, null);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		foreground_canvas.drawBitmap(racketMaskBitmap, racketMatrix, paint);

		// heatmapBitmap is cleared and redrawn in place, and the ImageView is pointed at it again
		// after each render.
		final Canvas canvas = new Canvas(heatmapBitmap);
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		canvas.drawBitmap(racketBitmap, racketMatrix, null);
		canvas.drawBitmap(foreground, 0, 0, null);
		heatmapRacketImage.setImageBitmap(heatmapBitmap);

		// 左利きの場合は反転
		if (leftHanded) {
			// The image is rotated by the selected swing type's angle, negated for left-handed
			// players so the racket is mirrored to that side.
			heatmapRacketImage.setRotation(-selectedSwingType.getTheta());
		} else {
			heatmapRacketImage.setRotation(selectedSwingType.getTheta());
		}
	}
}

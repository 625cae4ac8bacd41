/*
 * Shows tennis shot data for one UTC day, or for a period supplied by the caller, as a shot count,
 * a racquet impact heat map, three line graphs with window averages, and a zoomable, scrollable
 * timeline curtain. Data arrives in one of two ways. setData2 can supply shots and tags before the
 * view is built, and loadDayRange then uses them directly. Otherwise the day's tags and video
 * events are queried from DataAccessManager, and its shots are fetched on a TimeLineLoader
 * background task whose result publishTimeline applies on the UI thread. Shots are converted once
 * into ShotDetail objects and sorted into per-stroke-type buckets, so later range or type changes
 * only filter those buckets by time. startTime/endTime hold the whole loaded span, while
 * windowStart/windowEnd and rangeStart hold the part the curtain shows, which drives the count,
 * heat map and averages.
 */
package com.draratro.smarttennissensor.app.fragment;

import android.animation.Animator;
import android.content.Intent;
import android.content.res.Resources;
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.AppPreferences;
import com.draratro.smarttennissensor.app.AppPreferences.PreferenceKey;
import com.draratro.smarttennissensor.app.PlayBackActivity;
import com.draratro.smarttennissensor.app.StrokeTypeAdapter;
import com.draratro.smarttennissensor.app.StrokeTypeAdapter.StrokeItem;
import com.draratro.smarttennissensor.app.fragment.timeline.TimelineDataManager;
import com.draratro.smarttennissensor.dataaccess.DataAccessManager;
import com.draratro.smarttennissensor.data.IVideoEvent;
import com.draratro.smarttennissensor.data.PlayerProfile;
import com.draratro.smarttennissensor.data.PlayerProfile.HandPreference;
import com.draratro.smarttennissensor.data.ShotData;
import com.draratro.smarttennissensor.data.Tag;
import com.draratro.smarttennissensor.data.VideoEvent;
import com.draratro.smarttennissensor.util.AppLogger;
import com.draratro.smarttennissensor.util.DateFormatter;
import com.draratro.smarttennissensor.view.parts.AriakeCurtain;
import com.draratro.smarttennissensor.view.parts.AriakeDetailLineGraph;
import com.draratro.smarttennissensor.view.parts.AriakeDetailLineGraph.DataPoint;
import com.draratro.smarttennissensor.view.parts.AriakeDetailTimeLine.SwingItem;
import com.draratro.smarttennissensor.view.parts.AriakeTextView;
import com.draratro.smarttennissensor.view.parts.ReadyListener;
import com.draratro.smarttennissensor.view.util.DisplayHelper;
import com.draratro.smarttennissensor.view.util.Heartmap;
import com.draratro.smarttennissensor.view.util.Heartmap.Spot;
import com.draratro.smarttennissensor.view.util.ShotDataUtil;
import com.draratro.smarttennissensor.view.util.ShotDataUtil.ShotDetail;
import com.draratro.smarttennissensor.view.util.ShotDataUtil.SwingType;
import com.draratro.smarttennissensor.view.util.TimeScales.TimeScale;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 「詳細データ」フラグメントです。
 */
public class DetailDataFragment extends Fragment implements View.OnClickListener,
		AriakeCurtain.CurtainListener, ReadyListener,
		Heartmap.HeartmapListener {

	/******************************
	 * 定数
	 ******************************/
	/** 配置XMLファイルリソースID **/
	private int layoutId = R.layout.detail_data;

	/******************************
	 * クラスメンバ
	 ******************************/
	/** 期間の開始時刻 **/
	protected long startTime;
	/** 期間の終了時刻 **/
	protected long endTime;
	/** ヘッダー用の日付 **/
	private int selectedYear;
	/** 同上 **/
	private int selectedMonth;
	/** 同上 **/
	private int selectedDay;

	/** タイムラインデータプロバイダ **/
	private TimelineDataManager dataProvider;
	/**
	 * Shots supplied through setData2; loadDayRange reads them only when isReady is true.
	 */
	private ArrayList<ShotData> shotData;
	/**
	 * Tags supplied through setData2; loadDayRange copies them into tagsInRange in that same case,
	 * and skips them when null.
	 */
	private ArrayList<Tag> tagList;

	/** ゆれる時間軸 */
	protected long rangeStart, windowStart, windowEnd;

	/******************************
	 * フラグメントメンバ
	 ******************************/

	/** 配置XMLファイル */
	RelativeLayout rootLayout;

	/** 打点数表示 **/
	TextView shotCountView;
	/** 打点数ラベル表示 **/
	TextView shotCountLabel;
	/** 日付移動ボタン **/
	ImageView prevDayButton;
	/** 同上 **/
	ImageView nextDayButton;
	/** 日付表示用ラベル **/
	AriakeTextView dayTextView;
	/** ストローク種別選択用スピナー **/
	private Spinner shotTypeSpinner;
	/** ラケットヒートマップ **/
	ImageView racquetImage;
	/** ヒートマップロジック **/
	Heartmap heartmap;
	/** ボール速度グラフロジック **/
	AriakeDetailLineGraph ballSpeedGraph;
	/** スイング速度グラフロジック **/
	AriakeDetailLineGraph swingSpeedGraph;
	/** ボールスピングラフロジック **/
	AriakeDetailLineGraph ballSpinGraph;
	/** グラフ入れヘッダー領域 **/
	LinearLayout	graphArea;
	/** タイムラインカーテン **/
	AriakeCurtain curtain;
	/**
	 * Container that showCurtain and hideCurtain slide vertically; its translation, not its
	 * visibility, hides the timeline.
	 */
	LinearLayout	curtainArea;
	/**
	 * Average ball speed over the visible window, written by updateGraphs as a whole number.
	 */
	TextView ballSpeedAveView;
	TextView swingSpeedAveView;
	/**
	 * Average spin over the window, written with a sign and one decimal, or as 0.0 when close to
	 * zero.
	 */
	TextView ballSpinAveView;

	/** タイムライン表示用トグルボタン **/
	ImageView timelineToggle;

	// カーテンフッター部
	/** タイムライン開始時刻表示用ラベル **/
	TextView startTimeView;
	/** タイムライン終了時刻表示用ラベル **/
	TextView endTimeView;
	/** カーテン時間単位表示用ラベル **/
	TextView periodView;

	/** 前の日付 */
	private int prevYear;
	/** 前の日付 */
	private int prevMonth;
	/** 前の日付 */
	private int prevDay;

	/** 次の日付 */
	private int nextYear;
	/** 次の日付 */
	private int nextMonth;
	/** 次の日付  */
	private int nextDay;

	/** 選択ストローク種別。
	 * 簡略化した種別で型を以って示します。
	 */
	private SwingType shotType = SwingType.TypeAll;

	/** ラケットビットマップ */
	Bitmap racquetBitmap, racquetComposite, racquetMask;
	/** ラケットの角度 */
	float racquetAngle, originX, originY;
	/** ラケット画像マトリクス */
	Matrix racquetMatrix = new Matrix();
	/** アプリケーションテーマ判別用テーマ名 **/
	String themeName;
	/** ラケット画像位置 */
	private Rect racquetRect;


	/** タイムライン描画用ロードタスク */
	private TimeLineLoader timelineTask;
	/** 期間内のタグ */
	ArrayList<Tag> tagsInRange = new ArrayList<Tag>();
	/** 期間内のビデオイベント */
	ArrayList<VideoEvent> videoEventsInRange = new ArrayList<VideoEvent>();
	/** 期間内の打点**/
	ArrayList<ShotDetail> shotsInRange = new ArrayList<ShotDetail>();
	/** グラフ用ショット ストローク種別でフィルタします */
	ArrayList<ShotDetail> graphShots = new ArrayList<ShotDetail>();

	/** キュレータ上の現在の時間スケール */
	TimeScale timeScale = TimeScale.TimeScale1Min;
	/** キュレータ上の最大時間スケール */
	TimeScale maxTimeScale = TimeScale.TimeScale1Min;
	/** setData2でデータが渡された場合 true */
	boolean isReady = false;
	/**
	 * Holds every loaded shot as a ShotDetail, split by stroke type; classifyShots refills it each
	 * time a period is loaded.
	 */
	ShotTypeBuckets shotTypeBuckets = new ShotTypeBuckets();

	/**
	 * Per-type lists of converted shots. Each list keeps the order of the source list given to
	 * classifyShots, and filterByTime relies on that order being ascending by timestamp.
	 */
	class ShotTypeBuckets {
		/**
		 * Every shot, whatever its type; getShotsOfType uses it for TypeAll.
		 */
		private ArrayList<ShotDetail> allShots = new ArrayList<ShotDetail>();
		private ArrayList<ShotDetail> forehandTopSpin = new ArrayList<ShotDetail>();
		private ArrayList<ShotDetail> forehandSlice = new ArrayList<ShotDetail>();
		private ArrayList<ShotDetail> forehandVolley = new ArrayList<ShotDetail>();
		private ArrayList<ShotDetail> backhandTopSpin = new ArrayList<ShotDetail>();
		private ArrayList<ShotDetail> backhandSlice = new ArrayList<ShotDetail>();
		private ArrayList<ShotDetail> backhandVolley = new ArrayList<ShotDetail>();
		private ArrayList<ShotDetail> overheadSmash = new ArrayList<ShotDetail>();
		private ArrayList<ShotDetail> overheadServe = new ArrayList<ShotDetail>();

		/**
		 * Returns a new list of the shots whose timestamp lies in startTime..endTime, both ends
		 * included. It counts the shots before startTime from the front and the shots after
		 * endTime from the back, then copies the slice between them. For timestamps 10, 20, 30, 40
		 * with bounds 15 and 35, startIndex becomes 1, endIndex becomes 3, and the result holds 20
		 * and 30.
		 */
		private ArrayList<ShotDetail> filterByTime(
				ArrayList<ShotDetail> source, long startTime, long endTime) {
			ArrayList<ShotDetail> result = new ArrayList<ShotDetail>();
			// getShotsOfType passes null for a type that has no bucket, so this yields an empty
			// list instead of failing.
			if (source == null) return result;
			int startIndex = 0;
			int endIndex = source.size();
			for (ShotDetail shot: source) {
				// Stops at the first shot at or after startTime and does not examine later shots,
				// which is why the source must be sorted ascending.
				if (shot.timestamp < startTime) startIndex ++;
				else break;
			}
			// Starts the iterator past the last element so that previous() walks backward from the
			// latest shot.
			ListIterator<ShotDetail> endIter = source.listIterator(source.size());
			while (endIter.hasPrevious()) {
				ShotDetail shot = endIter.previous();
				if (shot.timestamp > endTime)  endIndex --;
				else break;
			}
			// Copying the slice lets callers clear or refill their own lists without touching the
			// bucket.
			result.addAll(source.subList(startIndex, endIndex));
			return result;
		}

		/**
		 * Empties every bucket so that shots from an earlier period never mix with the new ones.
		 */
		private void clearAll() {
			allShots.clear();
			forehandTopSpin.clear();
			forehandSlice.clear();
			forehandVolley.clear();
			backhandTopSpin.clear();
			backhandSlice.clear();
			backhandVolley.clear();
			overheadSmash.clear();
			overheadServe.clear();
		}

		/**
		 * Picks the bucket for the given type and filters it by time. TypeAll uses allShots, and
		 * any type without a case leaves shots null, which filterByTime turns into an empty list.
		 */
		ArrayList<ShotDetail> getShotsOfType(SwingType shotType, long startTime, long endTime) {
			ArrayList<ShotDetail> shots = null;
			switch (shotType) {
			case TypeForehandTopSpin : shots = forehandTopSpin; break;
			case TypeForehandSlice : shots = forehandSlice; break;
			case TypeForehandVolley : shots = forehandVolley; break;
			case TypeBackhandTopSpin : shots = backhandTopSpin; break;
			case TypeBackhandSlice : shots = backhandSlice; break;
			case TypeBackhandVolley : shots = backhandVolley; break;
			case TypeOverhandSmash : shots = overheadSmash; break;
			case TypeOverhandServe : shots = overheadServe; break;
			case TypeAll : shots = allShots; break;
			default: break;
			}
			return filterByTime(shots, startTime, endTime);
		}

		/**
		 * 詳細情報に変換してカテゴライズします。
		 * @param source
		 */
		void classifyShots(List<ShotData> source) {

			// Clearing first makes a repeated call replace the previous period's shots instead of
			// appending to them.
			clearAll();
			FragmentActivity activity = getActivity();
			// The speed unit is read once per call and used in every conversion, so bucket values
			// follow the unit in force at load time; onResume reloads when the unit label changes.
			boolean isMph = ShotDataUtil.isMphUnit(getActivity());
			for (ShotData shot: source) {
				ShotDetail detail = ShotDataUtil.createShotDetail(shot, activity, isMph);
				allShots.add(detail);
				// Each detail lands in allShots and in at most one type bucket chosen by
				// swingTypeDetail; a type without a case stays only in allShots.
				switch (detail.swingTypeDetail) {
				case TypeForehandTopSpin : forehandTopSpin.add(detail); break;
				case TypeForehandSlice : forehandSlice.add(detail); break;
				case TypeForehandVolley : forehandVolley.add(detail); break;
				case TypeBackhandTopSpin : backhandTopSpin.add(detail); break;
				case TypeBackhandSlice : backhandSlice.add(detail); break;
				case TypeBackhandVolley : backhandVolley.add(detail); break;
				case TypeOverhandSmash : overheadSmash.add(detail); break;
				case TypeOverhandServe : overheadServe.add(detail); break;
				default: break;
				}
			}
		}
	}

	/**
	 * Marks that setData2 supplied data. loadDayRange then uses that data instead of querying, and
	 * onCreateView disables the day buttons.
	 */
	public void setReady() {
		isReady = true;
	}

	/********************************
	 * クラスメソッド
	 ********************************/

	synchronized void loadRange(long startTime, long endTime) {
		// Replaces the window list, which feeds the heat map and the count, with shots of the
		// selected type between the given times. The lock keeps updateHeartmap from iterating the
		// list while it is being refilled.
		synchronized (shotsInRange) {
			shotsInRange.clear();
			shotsInRange.addAll(shotTypeBuckets.getShotsOfType(shotType, startTime, endTime));
		}
		showShotCount(shotsInRange.size());
	}

	/**
	 * 指定種別の打点を期間で抽出し、表示用とグラフ用のリストを更新します。
	 */
	private void loadShotsOfType(SwingType type, long start, long end) {
		// Both lists come from the same filter call. reloadRangeAndRefresh later overwrites
		// shotsInRange with the window, while graphShots keeps this range because only this method
		// fills it.
		synchronized (shotsInRange) {
			shotsInRange.clear();
			shotsInRange.addAll(shotTypeBuckets.getShotsOfType(type, start, end));
			showShotCount(shotsInRange.size());
		}
		synchronized (graphShots) {
			graphShots.clear();
			graphShots.addAll(shotTypeBuckets.getShotsOfType(type, start, end));
		}
	}

	/**
	 * Curtain callback after the range moves. windowEnd takes the new range end, so the window
	 * runs from newWindowStart to newRangeEnd. The full range is reloaded first and the timeline
	 * rebuilt; the window reload then overwrites shotsInRange, so the count, heat map and averages
	 * cover only the window.
	 */
	@Override
	public void onRangeChanged(long newRangeStart, long newRangeEnd,
			long newWindowStart) {
		rangeStart = newRangeStart;
		windowStart = newWindowStart;
		windowEnd = newRangeEnd;
		updateHeader(windowStart, windowEnd, timeScale);
		reloadRangeAndRefresh(newRangeStart, newRangeEnd);
		reloadRangeCollapsed(newWindowStart, newRangeEnd);
	}

	void applyTimeScale(long start, long end, TimeScale newScale) {
		// updateCurtainSteps, updateHeader and the timeline rebuild inside reloadRangeAndRefresh
		// all read the field. If it were set later, the zoom buttons, the period label and the
		// timeline's padded total range would use the old duration.
		timeScale = newScale;	// ref timeScale must be updated first
		windowStart = start;
		// rangeStart is reset to the window start, so after a scale change the range and the
		// window begin together.
		rangeStart = windowStart;
		windowEnd = end;
		updateCurtainSteps(timeScale);
		updateHeader(windowStart, windowEnd, timeScale);
		reloadRangeAndRefresh(start, end);
	}

	/**
	 * Heat map callback with its rendered bitmap. It clears the composite, draws the heat bitmap
	 * into maskBase and cuts it with DST_IN so that heat remains only where racquetMask has alpha.
	 * It then draws the racquet image and the cut heat layer, in that order, onto the composite.
	 * Does nothing while initRacquetHeartmap has not yet created the composite.
	 */
	@Override
	public void onRendered(Bitmap bitmap) {
		if (bitmap != null && racquetComposite != null) {
    		Paint paint = new Paint();
    		Canvas riCanvas = new Canvas(racquetComposite);
    		Bitmap maskBase = Bitmap.createBitmap(racquetComposite);
    		Canvas mbCanvas = new Canvas(maskBase);
    		riCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
    		mbCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
    		mbCanvas.drawBitmap(bitmap, 0, 0, paint);
    		// DST_IN keeps the heat pixels already in maskBase, scaled by the mask's alpha, so
    		// heat outside the racquet face disappears.
    		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    		mbCanvas.drawBitmap(racquetMask, 0, 0, paint);
    		// The racquet is drawn first and the heat second, so the heat lies over the racquet
    		// instead of being covered by it.
    		riCanvas.drawBitmap(racquetBitmap, 0, 0, null);
    		riCanvas.drawBitmap(maskBase, 0, 0, null);
    		racquetImage.setVisibility(View.VISIBLE);
    		racquetImage.setImageBitmap(racquetComposite);
    		// Left-handed players get the mirrored angle; an angle of 30 becomes a rotation of -30
    		// degrees.
    		if (getHandType() == HandPreference.LEFT_HAND) {
        		racquetImage.setRotation(-racquetAngle);
    		} else {
    			racquetImage.setRotation(racquetAngle);
    		}
		}
	}

	protected void playVideo(VideoEvent video) {
		// Wraps the event in IVideoEvent so it can be put in the intent under the key "video", and
		// starts PlayBackActivity with FLAG_ACTIVITY_NEW_TASK.
		Intent intent = new Intent(getActivity(), PlayBackActivity.class);
		IVideoEvent vid = new IVideoEvent(getActivity(), video);
		intent.putExtra("video", vid);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getActivity().startActivity(intent);
	}

	void updateCurtainSteps(TimeScale currentScale) {
		// Zooming in is allowed unless the scale has the code of TimeScale.fromCode(0). Zooming
		// out is allowed unless the scale equals maxTimeScale, the scale fitted to the whole span
		// when data loads. Codes are compared, not objects.
		boolean canDecrease = false;
		boolean canIncrease = false;
		canDecrease = currentScale.getCode() != TimeScale.fromCode(0).getCode();
		canIncrease = currentScale.getCode() != maxTimeScale.getCode();
		curtain.setZoomEnabled(canDecrease, canIncrease);
	}

	/**
	 * Only stores the type; nothing is refiltered or redrawn until changeShotType or a load runs.
	 */
	public void setShotType(SwingType type) {
		this.shotType = type;
	}

	/**
	 * onCreateView's call to reloadDay is the first place that reads isReady, so data given after
	 * creation is used only by a later reload.
	 */
	public void setData2(ArrayList<ShotData> result, ArrayList<Tag> resultTag) {
		setReady();
		this.shotData = result;
		this.tagList = resultTag;
	}

	/**
	 * Curtain zoom request around time mlsec. forward moves to the next smaller code and otherwise
	 * to the next larger one, bounded by the code of fromCode(0) and by maxTimeScale. The new
	 * window is centred on mlsec: for mlsec 600000 and a new duration of 60000, start is 570000
	 * and end is 630000. After applyTimeScale rebuilds the timeline, the window reload starts at
	 * start plus the curtain's positionToTime offset. At either limit nothing changes.
	 */
	@Override
	public synchronized void onZoomRequested(boolean forward, long mlsec, long endTime) {
		TimeScale zoomTimeScale = null;
		synchronized (timeScale) {		// time scale
			int code = timeScale.getCode();
			if (forward) {	// decrease scale
				if (code-1 >= TimeScale.fromCode(0).getCode()) {
					zoomTimeScale = TimeScale.fromCode(--code);
					long start = mlsec - zoomTimeScale.getDurationMillis()/2;
					long end = start + zoomTimeScale.getDurationMillis();
					applyTimeScale(start, end, zoomTimeScale);
					mlsec = start + (long)curtain.positionToTime(zoomTimeScale);
					reloadRangeCollapsed(mlsec, end);
				}
			} else {
				if (code+1 <= maxTimeScale.getCode()) {
					zoomTimeScale = TimeScale.fromCode(++code);
					long start = mlsec - zoomTimeScale.getDurationMillis()/2;
					long end = start + zoomTimeScale.getDurationMillis();
					applyTimeScale(start, end, zoomTimeScale);

					mlsec = start + (long)curtain.positionToTime(zoomTimeScale);
					reloadRangeCollapsed(mlsec, end);
				}
			}
			// Recomputes the enabled zoom directions from the scale just applied; skipped when no
			// zoom happened.
			if (zoomTimeScale != null) updateCurtainSteps(zoomTimeScale);
		}
	}

	protected int[] getPrevDate(int year, int month, int day) {
		int[] newDate = {0, 0, 0};
		// Asks the data manager for the adjacent date, passing 1. A false result means there is
		// none and null is returned, which makes updateShotButtons disable the previous button.
		boolean success = TimelineDataManager.getInstance().getDateParts(year, month, day, 1, newDate);
		return success ? newDate : null;
	}

	public void reloadCurrentRange() {
		// Reloads using the span fields; in the query path publishTimeline replaces these with the
		// span of the loaded data.
		reloadDay(startTime, endTime);
	}

	synchronized void reloadRangeAndRefresh(long start, long end) {
		// Full refresh: the true flag makes refreshGraphs also push new data into the timeline
		// curtain. It runs on range and scale changes, not on plain scrolls.
		loadRange(start, end);
		showShotCount(shotsInRange.size());
		updateHeartmap();
		refreshGraphs(true);
	}

	public void updateHeader(long start, long end, TimeScale timeScale) {
		// Times are formatted in UTC, the same zone used when loading a day, so 3600000 ms shows
		// as 01:00:00 whatever the device zone.
		SimpleDateFormat scaleFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
		scaleFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		String periodLabel = this.getResources().getString(R.string.detai_data_period);
		startTimeView.setText(scaleFormat.format(start));
		endTimeView.setText(scaleFormat.format(end));
		periodView.setText(periodLabel+timeScale.getLabel(getActivity()));
	}

	/**
	 * ストローク種別を変更し、表示を更新します。
	 */
	public void changeShotType(SwingType type) {
		// The angle is set before the reload so that onRendered rotates the racquet for this type.
		// The graph list takes the whole loaded span, then reloadRangeAndRefresh narrows
		// shotsInRange to the window.
		this.shotType = type;
		racquetAngle = shotType.getTheta();
		loadShotsOfType(type, startTime, endTime);
		reloadRangeAndRefresh(windowStart, windowEnd);
	}

	@Override
	public void onCancelled2() {

	}

	@Override
	public void onVideoEventSelected(VideoEvent event) {
		playVideo(event);
	}

	@Override
	public void onScrollRange(long newWindowStart, long newWindowEnd) {
		windowStart = newWindowStart;
		windowEnd = newWindowEnd;
		updateHeader(windowStart, windowEnd, timeScale);
		reloadRangeCollapsed(newWindowStart, newWindowEnd);
	}

	/**
	 * Refresh current data (the current 1-day period) with given start date/time and end time
	 */
	void reloadDay(long startTime, long endTime) {
		loadDayRange(startTime, endTime);
	}

	protected int[] getNextDate(int year, int month, int day) {
		int[] newDate = {0, 0, 0};
		// Same lookup as getPrevDate but passes 2; a null result makes updateShotButtons disable
		// the next button.
		boolean success = TimelineDataManager.getInstance().getDateParts(year, month, day, 2, newDate);
		return success ? newDate : null;
	}

	synchronized void reloadRangeCollapsed(long start, long end) {
		// Same as reloadRangeAndRefresh except that the false flag leaves the curtain data
		// untouched.
		loadRange(start, end);
		showShotCount(shotsInRange.size());
		updateHeartmap();
		refreshGraphs(false);
	}

	protected long[] getDayRange(int year, int month, int day) {
		// Fills a two-element array with the day's start and end from the data manager; onClick
		// passes them to reloadDay.
		long[] newRange = new long[2];
		TimelineDataManager.getInstance().getDayRange(year, month, day, newRange);
		return newRange;
	}

	protected List<Tag> queryTags(long startTime, long endTime) {
		return DataAccessManager.getInstance(getActivity()).getTags(startTime, endTime);
	}

	protected PlayerProfile.HandPreference getHandType() {
		// Reads the dominant hand from the stored profile on every call; onRendered and onResume
		// use it to mirror the rotation.
		return DataAccessManager.getInstance(getActivity()).getProfile().getDominantHand();
	}

	protected List<VideoEvent> queryVideoEvents(long startTime, long endTime) {
		return DataAccessManager.getInstance(getActivity()).getVideoEvents(startTime, endTime);
	}

	protected List<ShotData> queryShots(long startTime, long endTime) {
		// Called from TimeLineLoader.doInBackground, so it runs off the UI thread.
		return DataAccessManager.getInstance(getActivity()).getShotData(startTime, endTime);
	}

	/**
	 * コントロールをクリックした際に呼ばれるコールバック
	 * @param view リスナを設定したView
	 */
	@Override
	public void onClick(View view) {
		// The previous and next date fields are filled by updateShotButtons after each query load.
		// When a neighbour is missing, that method disables the matching button and stores
		// placeholder values.
		switch (view.getId()) {
		case R.id.detail_data_prev_day:
			selectedYear = prevYear;
			selectedMonth = prevMonth;
			selectedDay = prevDay;
			long[] range = getDayRange(selectedYear, selectedMonth, selectedDay);
			// The selected date changes before the load, so updateShotButtons in publishTimeline
			// finds the neighbours of the new day.
			reloadDay(range[0], range[1]);
			break;
		case R.id.detail_data_next_day:
			selectedYear = nextYear;
			selectedMonth = nextMonth;
			selectedDay = nextDay;
			range = getDayRange(selectedYear, selectedMonth, selectedDay);
			reloadDay(range[0], range[1]);
			break;
		default:
			break;
		}
	}

	/**
	 * ヒートマップの初期化
	 */
	private void initRacquetHeartmap() {
		// Maps each cell of a 6-row by 5-column grid over the racquet face to a spot id. -1 marks
		// the four corners that get no spot, leaving ids 0 to 25, one for each slot of the
		// 26-element spots array.
		int[][] shotIds = {
			{-1,  9, 15,	21, -1},
			{ 3,  8, 14,	20, 25},
			{ 2,  7, 13,	19, 24},
			{ 1,  6, 12,	18, 23},
			{ 0,  5, 11,	17, 22},
			{-1,  4, 10,	16, -1}
		};

		// init rackquet bitmaps
		racquetBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.daydetail_racquet_00);
		// Rect will identify the racquet surface relative to 0,0 of bitmap
		int bHeight = racquetBitmap.getHeight();
		int bWidth = racquetBitmap.getWidth();
		// target size is Rect for addSpots, racquetRect for mask bitmap and composite
		Rect targetSize = new Rect(0, 0, racquetBitmap.getWidth(), racquetBitmap.getHeight());
		racquetRect = new Rect();
		// The face area is the middle half of the width and runs from one ninth to 80 percent of
		// the height. For a 200 by 450 bitmap that gives left 50, right 150, top 50 and bottom
		// 360.
		racquetRect.left = bWidth/4; racquetRect.right = bWidth -bWidth/4;
		racquetRect.top = bHeight/9; racquetRect.bottom = (int)(bHeight *0.8f);

		// precreate target bitmap with the same size as the racquet bitmap
		racquetComposite = Bitmap.createBitmap(bWidth, bHeight,
				Bitmap.Config.ARGB_8888);
		racquetMask = BitmapFactory.decodeResource(getResources(), R.drawable.daydetail_racquet_mask_00);
		// The composite was created with the racquet's size, so scaleFactor is 1 and the matrix
		// scale leaves sizes unchanged.
		float scaleFactor = Math.min((float)racquetComposite.getWidth()/racquetBitmap.getWidth(),
				(float)racquetComposite.getHeight()/racquetBitmap.getHeight());
		racquetMatrix.postScale(scaleFactor, scaleFactor);
		originX = racquetRect.left; originY = racquetRect.top;

		// derive 5x6 array of target areas
		int startX = racquetRect.left;
		int startY = racquetRect.top;
		// With the example face of 100 by 310, each cell is 20 wide and 51 high after integer
		// division, so the bottom 4 pixels of the face fall outside every cell.
		int widthX = racquetRect.width()/5;
		int heightY = racquetRect.height()/6;

		Spot[] spots = new Spot[26];
		// x walks the 6 rows and y the 5 columns, so x sets the top and y the left edge; in the
		// example, row 1, column 2 sits at left 90, top 101.
		for (int x = 0; x < 6; x ++)   {
			for (int y = 0; y< 5; y++) {
				int shotId = shotIds[x][y];
				if (shotId == -1) continue;
				RectF rect = new RectF();
				rect.left = widthX *y + startX;
				rect.top = heightY*x + startY;
				rect.right = rect.left + widthX;
				rect.bottom = rect.top + heightY;
				// create spots for Heartmap.addSpot
				float targetSize2 = Math.min(rect.width(), rect.height());
				Spot spot = new Spot(rect, targetSize2, targetSize2/3, shotId);
				// Spots are stored by id, so the numbers in shotIds, not the grid order, decide
				// each spot's index.
				spots[shotId] = spot;
			}
		}
		// The heat map covers the whole bitmap area and reports finished renders to this
		// fragment's onRendered.
		heartmap = new Heartmap(getActivity(), targetSize, this);
		heartmap.addSpots(spots);
		heartmap.reset();
	}

	/**
	 * ヒータマップの更新
	 * shotsInRangeを元にヒートマップを更新します。
	 */
	private void updateHeartmap() {
		// Cancels any pending render and resets before adding points, so the render below reflects
		// only the current shotsInRange.
		heartmap.cancelRender();
		heartmap.reset();
		synchronized (shotsInRange) {
			for (ShotDetail detail : shotsInRange) {
				// Each impact point is added once; the finished image comes back through
				// onRendered.
				heartmap.updateRange(detail.impactPoint);
			}
		}
		heartmap.render();
	}

	/**
	 * フラグメント初期化処理
 	 *
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Stores the current speed unit label; onResume compares against it to detect a unit
		// change.
		themeName = ShotDataUtil.getSpeedUnitLabel(getActivity());
		rootLayout = (RelativeLayout) inflater.inflate(layoutId, null);

		// 日付移動ボタンのイベントリスナ登録
		prevDayButton = ((ImageView) rootLayout.findViewById(R.id.detail_data_prev_day));
		nextDayButton = ((ImageView) rootLayout.findViewById(R.id.detail_data_next_day));
		prevDayButton.setOnClickListener(this);
		nextDayButton.setOnClickListener(this);

		// 日付を表示
		dayTextView = (AriakeTextView) rootLayout.findViewById(R.id.detail_data_day);
		// The first header date comes from startTime in UTC; publishTimeline later replaces it,
		// and the supplied-data path hides it.
		Calendar start = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		start.setTimeInMillis(startTime);
		String dateString = DateFormatter.formatLongDate(getActivity(), start.get(Calendar.YEAR),
				start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
		dayTextView.setText(dateString);

		// 選択ストローク種別用スピナー
		shotTypeSpinner = (Spinner) rootLayout.findViewById(R.id.detail_data_spinner);
		shotTypeAdapter = new StrokeTypeAdapter(getActivity(),true,
				R.color.black_font_color, R.dimen.detail_data_spinner_text_size,
				R.dimen.detail_data_spinner_text_size);
		shotTypeSpinner.setAdapter(shotTypeAdapter);
		// 選択された種別
		shotTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Every selection, including the one set at the end of onCreateView, goes through
				// changeShotType.
				StrokeItem current = shotTypeAdapter.getItem(position);
				AppLogger.logDebug("DetailData","ShotType:"+ current.getStrokeType().toString());
				changeShotType(current.getStrokeType());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});


		// heartmap
		racquetImage = (ImageView) rootLayout.findViewById(R.id.detail_data_heartmap_racket);
		// Must run before any load, because updateHeartmap uses heartmap and onRendered uses the
		// bitmaps made here.
		initRacquetHeartmap();
		shotCountView = (TextView) rootLayout.findViewById(R.id.detail_data_shots);
		// 打点数表示のクリックでストローク種別の選択画面を表示
		shotCountView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shotTypeSpinner.performClick();
			}
		});
		shotCountView.setSoundEffectsEnabled(false);
		shotCountLabel = (TextView) rootLayout.findViewById(R.id.detail_data_shots_text);

		graphArea = (LinearLayout) rootLayout.findViewById(R.id.detail_graph_area);
		Resources res = getResources();
		// A bottom padding of the timeline base height plus the curtain height fits the shown
		// curtain; hideCurtain reduces it to the base height.
		int padding =res.getDimensionPixelSize(R.dimen.detail_data_timeline_base_height) +
			res.getDimensionPixelSize(R.dimen.detail_data_curtain_height);
		graphArea.setPadding(0, 0, 0, padding);

		// グラフ
		ballSpeedGraph = (AriakeDetailLineGraph) rootLayout.findViewById(R.id.detail_data_ball_speed_graph);
		swingSpeedGraph = (AriakeDetailLineGraph) rootLayout.findViewById(R.id.detail_data_swing_speed_graph);
		ballSpinGraph = (AriakeDetailLineGraph) rootLayout.findViewById(R.id.detail_data_ball_spin_graph);

		ballSpeedAveView = (TextView) rootLayout.findViewById(R.id.detail_data_ball_speed_ave);
		swingSpeedAveView = (TextView) rootLayout.findViewById(R.id.detail_data_swing_speed_ave);
		ballSpinAveView = (TextView) rootLayout.findViewById(R.id.detail_data_ball_spin_ave);

		// When clicked, timeline appears and disappears
		timelineToggle = (ImageView) rootLayout.findViewById(R.id.detail_data_show_timeline_img);
		startTimeView = (TextView) rootLayout.findViewById(R.id.detail_data_curtain_time_left_bottom);
		endTimeView = (TextView) rootLayout.findViewById(R.id.detail_data_curtain_time_right_bottom);
		periodView = (TextView) rootLayout.findViewById(R.id.detail_data_curtain_period_bottom);

		curtainArea = (LinearLayout) rootLayout.findViewById(R.id.detail_data_curtain_area);
		// タイムラインカーテン
		curtain = (AriakeCurtain) rootLayout.findViewById(R.id.detail_data_curtain);
		curtain.setAriakeCurtainEventListener(this);

		//  build initial (static) data
		dataProvider = TimelineDataManager.getInstance();
		// Initialised before the first reloadDay, which may need the manager for the day range and
		// the neighbouring dates.
		dataProvider.init(getActivity());

		// intent に開始・終了時刻が含まれていれば日付に変換・選択
		Intent intent = getActivity().getIntent();
		// Without both extras the times stay 0, so the query path loads the UTC day containing
		// time 0 and the selected date fields keep their current values.
		long start1 = 0;
		long end1 = 0;
		if (intent != null && intent.hasExtra("StartTime") && intent.hasExtra("EndTime")) {
			start1 = intent.getLongExtra("StartTime", 0);
			end1 = intent.getLongExtra("EndTime", 0);
			Calendar initialDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			// The selected date comes from the start time in UTC, the same zone loadDayRange uses,
			// so day navigation starts from the day being loaded.
			initialDate.setTimeInMillis(start1);
			selectedYear = initialDate.get(Calendar.YEAR);
			selectedMonth = initialDate.get(Calendar.MONTH);
			selectedDay = initialDate.get(Calendar.DAY_OF_MONTH);
		}
		// start day loading
		reloadDay(start1, end1);

		// データが渡されている場合は日付移動ボタンを無効にする
		if (isReady) {
			// With supplied data there is no day to step from, and publishTimeline, which
			// re-enables the buttons, never runs.
			prevDayButton.setEnabled(false);
			nextDayButton.setEnabled(false);
		}

		// Selected means the curtain is shown; this start value matches the padding set above, and
		// onResume then applies the saved state.
		timelineToggle.setSelected(true);
		timelineToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// カーテン表示・非表示を切り替え
				// 表示・非表示のアニメーションの秒数
				int milsec = 500;
				// The toggle's selected state changes only when the animation ends, so a second
				// tap during the 500 ms animation repeats the same direction.
				boolean selected = (boolean)v.isSelected();
				if (selected) {
					hideCurtain(milsec);
				} else {
					 showCurtain(milsec);
				}
			}
		});

		// タッチ操作のためのライナ登録
		final GestureDetector gestureDetector = new GestureDetector(new SwipeGestureListener());
		timelineToggle.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				gestureDetector.onTouchEvent(event);
				// Returning false leaves the touch to the view as well, so taps still reach the
				// click listener.
				return false;
			}
		});
		// Set last, when the views it updates exist (Robolectric's spinner calls its listener at once).
		shotTypeSpinner.setSelection(shotTypeAdapter.positionOf(shotType));

		return rootLayout;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves whether the curtain is shown; onResume reads it back, with shown as the default.
		AppPreferences.putBooleanPref(getActivity(), PreferenceKey.DayOverviewTimelineOpenFlag,
				timelineToggle.isSelected());
	}

	@Override
	public void onResume() {
		super.onResume();
		if (getHandType() == HandPreference.LEFT_HAND) {
    		racquetImage.setRotation(-racquetAngle);
		} else {
			racquetImage.setRotation(racquetAngle);
		}
		String currentName = ShotDataUtil.getSpeedUnitLabel(getActivity());
		// A different label means the speed unit changed and the converted shots hold old-unit
		// values, so the type is reapplied and the day reloaded, which reclassifies the shots.
		if (!currentName.equals(themeName)) {
			// apply change in theme name
			themeName = currentName;
			changeShotType(shotType);
			curtain.resetSweep();
			reloadDay(startTime, endTime);
		}
		if (AppPreferences.getBooleanPref(getActivity(), PreferenceKey.DayOverviewTimelineOpenFlag, true)) {
			// A duration of 0 applies the saved state without a visible animation.
			showCurtain(0);
		} else {
			hideCurtain(0);
		}
	}

	/**
	 * 取得した打点情報をグラフ表示します。
	 * ユーザのスイング種別選択を元に情報をフィルタしています。
	 */
	private void refreshGraphs(boolean updateTimeLine) {
		// Locked so that loadShotsOfType cannot refill graphShots while the graphs read it.
		synchronized (graphShots) {
			updateGraphs(graphShots, updateTimeLine);
		}
	}

	private void updateGraphs(List<ShotDetail> details, boolean updateTimeLine) {
		ArrayList<SwingItem> swingItems = new ArrayList<SwingItem>();
		ArrayList<DataPoint> graphSamples_BallSpeed = new ArrayList<DataPoint>();
		ArrayList<DataPoint> graphSamples_SwingSpeed = new ArrayList<DataPoint>();
		ArrayList<DataPoint> graphSamples_BallSpin = new ArrayList<DataPoint>();
		double swingMax = 0.0d;
		double ballMax = 0.0d;
		double spinMax = 0.0d;
		// When samples exist, the minimums start at Long.MAX_VALUE so that the first value
		// replaces them; with no samples they stay 0. The maximums start at 0, so negative values
		// never lower them.
		double swingMin = details.size() > 0 ? Long.MAX_VALUE : 0.0d;
		double ballMin = details.size() > 0 ? Long.MAX_VALUE : 0.0d;
		double spinMin = details.size() > 0 ? Long.MAX_VALUE : 0.0d;
		double ballMaxTotal = 0.0d;
		double ballSpinTotal = 0.0d;
		double swingSpeedTotal = 0.0d;
		double rawSpinTotal = 0.0d;

		int aveCount = 0;

		for (ShotDetail detail : details) {
			swingItems.add(new SwingItem(detail));
			DataPoint pBall = new DataPoint(detail, detail.ballSpeed);
			DataPoint pSwing = new DataPoint(detail, detail.speed);
			DataPoint pSpin = new DataPoint(detail, detail.spin);
			graphSamples_BallSpeed.add(pBall);
			graphSamples_SwingSpeed.add(pSwing);
			graphSamples_BallSpin.add(pSpin);
			ballMax = Math.max(detail.ballSpeed, ballMax);
			swingMax = Math.max(detail.speed, swingMax);
			spinMax = Math.max(detail.spin, spinMax);
			ballMin = Math.min(detail.ballSpeed, ballMin);
			swingMin = Math.min(detail.speed, swingMin);
			spinMin = Math.min(detail.spin, spinMin);
			// Graphs get every sample, but the totals count only shots inside
			// windowStart..windowEnd; ball speeds of 100 and 120 inside the window and 200 outside
			// it average to 110.
			if (windowStart <= detail.timestamp && detail.timestamp <= windowEnd) { // 表示範囲の点数のみを集計する
				ballMaxTotal += detail.ballSpeed;
				swingSpeedTotal += detail.speed;
				ballSpinTotal += detail.spin;
				rawSpinTotal += detail.rawSpin;
				aveCount += 1;
			}
		}
		updateBallSpeedGraph(graphSamples_BallSpeed, ballMax, ballMin, ballMaxTotal);

		// スイングスピード
		updateSwingSpeedGraph(graphSamples_SwingSpeed, swingMax, swingMin, swingSpeedTotal);

		// ボールスピンのグラフ
		updateBallSpinGraph(graphSamples_BallSpin, spinMax+10, 10, ballSpinTotal);

		// Only full refreshes rebuild the curtain data.
		if (updateTimeLine)
			updateTimeline(swingItems);

		if (aveCount > 0) {
			// "%1.0f" rounds to a whole number, so 123.6 shows as 124.
			ballSpeedAveView.setText(String.format("%1.0f", ballMaxTotal/aveCount));
			swingSpeedAveView.setText(String.format("%1.0f", swingSpeedTotal/aveCount));
			// The spin average uses rawSpin, not the spin values drawn in the graph, and is then
			// passed with the count to quantizeSpin.
			double spin = rawSpinTotal/aveCount;
			spin = ShotDataUtil.quantizeSpin(spin, aveCount);
			// Values within 0.05 of zero show as 0.0; 0.04 would otherwise print as +0.0.
			if (spin >= 0.05 || spin <= -0.05) {
				ballSpinAveView.setText(String.format("%+1.1f", spin));
			} else {
				// ゼロ表記が±0.0になるのを避けます。
				ballSpinAveView.setText(String.format("%1.1f", 0.0f));
			}
		} else {
			// 対象の打点がない場合は0を表示します。
			ballSpeedAveView.setText("0");
			swingSpeedAveView.setText("0");
			ballSpinAveView.setText(String.format("%1.1f", 0.0f));
		}
	}

	/**
	 * タイムラインカーテンに打点・タグ・ビデオを設定して再描画します。
	 */
	private void updateTimeline(List<SwingItem> swingItems) {
		// The total range reaches one scale duration beyond each end of the span; with startTime
		// 1000000 and a 60000 ms scale it begins at 940000.
		long totalStart = startTime - timeScale.getDurationMillis();
		long totalEnd = endTime + timeScale.getDurationMillis();
		curtain.setTotalRange(totalStart, totalEnd);
		// The visible part of the curtain runs from rangeStart to windowEnd.
		curtain.setRange(rangeStart, windowEnd);
		curtain.setData(swingItems);
		curtain.setTagData(tagsInRange);
		curtain.setMovieData(videoEventsInRange);
		curtain.setScale(timeScale);
		curtain.clearTimeLine();
	}

	private void updateSwingSpeedGraph(
			List<DataPoint> graphSamples_SwingSpeed, double swingMax, double swingMin, double maxTotal) {
		DisplayHelper displayHelper = new DisplayHelper(getActivity());
		// Each graph gets the whole span as its last range, the window as its time range, and the
		// scale duration.
		swingSpeedGraph.setLastRange(startTime, endTime);
		swingSpeedGraph.setTimeRange(windowStart, windowEnd);
		swingSpeedGraph.setMargin((int) getResources().getDimension(R.dimen.detail_data_graph_margin_font_half_size));
		swingSpeedGraph.setLineColor(shotType.getColor3(getActivity()));
		swingSpeedGraph.setScale(timeScale.getDurationMillis());
		// The sample list comes with the maximum and minimum already computed in updateGraphs.
		swingSpeedGraph.setSamplesInRange(graphSamples_SwingSpeed, swingMax, swingMin);
		ballSpinGraph.setKind(1);
		swingSpeedGraph.reloadSamples();
	}

	private void updateBallSpeedGraph(List<DataPoint> graphSamples, double ballMax,
			double ballMin, double maxTotal) {
		DisplayHelper helper = new DisplayHelper(getActivity());
		ballSpeedGraph.setLastRange(startTime, endTime);
		ballSpeedGraph.setTimeRange(windowStart, windowEnd);
		ballSpeedGraph.setMargin((int) getResources().getDimension(R.dimen.detail_data_graph_margin_font_half_size));
		ballSpeedGraph.setLineColor(shotType.getColor3(getActivity()));
		ballSpeedGraph.setScale(timeScale.getDurationMillis());
		// Same inputs as the swing speed graph, with the ball speed samples and limits.
		ballSpeedGraph.setSamplesInRange(graphSamples, ballMax, ballMin);
		ballSpinGraph.setKind(2);
		ballSpeedGraph.reloadSamples();
	}

	private void updateBallSpinGraph(List<DataPoint> graphSamples, double spinMax,
			double spinMin, double ballSpinTotal) {
		DisplayHelper helper = new DisplayHelper(getActivity());
		ballSpinGraph.setLastRange(startTime, endTime);
		ballSpinGraph.setTimeRange(windowStart, windowEnd);
		ballSpinGraph.setMargin((int) getResources().getDimension(R.dimen.detail_data_graph_margin_font_half_size));
		ballSpinGraph.setLineColor(shotType.getColor3(getActivity()));
		ballSpinGraph.setScale(timeScale.getDurationMillis());
		// The spin graph takes its samples with only a maximum, and the minimum is applied
		// separately as a value offset; updateGraphs passes the maximum plus 10 and a fixed 10.
		ballSpinGraph.setSamples(graphSamples, spinMax);
		ballSpinGraph.setKind(0);
		ballSpinGraph.setValueOffset(spinMin);
		ballSpinGraph.reloadSamples();
	}

	/**
	 * Queries the day's shots off the UI thread and hands them to publishTimeline. Only the bounds
	 * given to the constructor are used; the Integer arguments are ignored.
	 */
	public class TimeLineLoader extends AsyncTask<Integer, List<ShotData>, List<ShotData>>  {

		final String tag = "TimeLineAsyncTask";
		long startTime;
		long endTime;

		public TimeLineLoader(long startTime, long endTime) {
			this.startTime = startTime;
			this.endTime = endTime;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected List<ShotData> doInBackground(Integer... params) {
				List<ShotData> result = null;
				// A task cancelled before it runs returns null without querying.
				if (this.isCancelled() == true) {
					AppLogger.logDebug(tag, "doInBackground -end => null <= cancel");
					return result;
				}
				result = queryShots(startTime, endTime);
				return result;
		}

		protected void publishTimeline(List<ShotData> result) {
			// Results from a cancelled task, or results arriving after the fragment has been
			// detached, are dropped, because the code below needs the activity and the views.
			if (isCancelled() == true || !DetailDataFragment.this.isAdded()) {
				AppLogger.logDebug(tag, "onPostExecute -end => null <= cancel");
				return;
			}

			long end = 0;
			long start = 0;
			// The span runs from the impact id of the first shot to that of the last, so the list
			// is expected in ascending order. With no shots, the span falls back to the day bounds
			// the task was created with.
			if (result.size() > 0) {
				start = result.get(0).getImpactId();	// new startTime
				end = result.get(result.size()-1).getImpactId();
			} else {
				start = startTime;
				end = endTime;
			}


			// The sentinels Long.MAX_VALUE and 0 leave the min and max unchanged when a list is
			// empty. For example, shots from 5000 to 9000, no tags and one video starting at 3000
			// give a span of 3000..9000.
			long tagStart = Long.MAX_VALUE;
			long tagEnd = 0;
			if (tagsInRange.size() > 0) {
				tagStart = tagsInRange.get(0).getTagId();
				tagEnd = tagsInRange.get(tagsInRange.size()-1).getTagId();
			}
			long event1 = Long.MAX_VALUE;
			long event2 = 0;
			if (videoEventsInRange.size() > 0) {
				event1 = videoEventsInRange.get(0).getStartTime();
				event2 = videoEventsInRange.get(videoEventsInRange.size()-1).getStartTime();
			}

			start = Math.min(Math.min(start, tagStart), event1);
			end = Math.max(Math.max(end, tagEnd), event2);

			// set new range
			maxTimeScale = TimeScale.fromSpan(start, end);
			timeScale = maxTimeScale;		// set initial scale to coarsest

			// The span replaces the requested day bounds, so later reloads and the timeline use
			// the extent of the data itself.
			DetailDataFragment.this.startTime = start;
			DetailDataFragment.this.endTime = end;
			windowStart = DetailDataFragment.this.startTime;
			rangeStart = windowStart;
			// The window starts at the span start and lasts one duration of the coarsest scale.
			windowEnd = windowStart + timeScale.getDurationMillis();

			// load actual range (windowStart) with coarsest timescale)
			applyTimeScale(DetailDataFragment.this.startTime,
					DetailDataFragment.this.startTime+timeScale.getDurationMillis(), timeScale);
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			cal.setTimeInMillis(DetailDataFragment.this.startTime);
			String dateString = DateFormatter.formatLongDate(getActivity(), cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
			// The header shows the UTC date of the span start.
			dayTextView.setText(dateString);

			// Classification must come before changeShotType, which filters these buckets and
			// redraws the count, heat map, graphs and timeline.
			shotTypeBuckets.classifyShots(result);
			changeShotType(shotType);
			// Computes the neighbouring dates of selectedYear, selectedMonth and selectedDay.
			updateShotButtons();
		}

		@Override
		protected void onPostExecute(List<ShotData> result) {
			// Runs on the UI thread, where the views can be updated.
			publishTimeline(result);
		}
	}

	/**
	 * タイムラインを表示します。
	 * @param milsec  アニメーションスピード
	 */
	private void showCurtain(int milsec) {
		// Slides the curtain back to no offset; the toggle state and the full padding are set only
		// when the animation ends.
		curtainArea.animate()
				.translationY(0)
				.setDuration(milsec)
				.setListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				timelineToggle.setSelected(true);

				Resources res = getResources();
				int padding = res.getDimensionPixelSize(R.dimen.detail_data_timeline_base_height) +
					res.getDimensionPixelSize(R.dimen.detail_data_curtain_height);
				graphArea.setPadding(0, 0, 0, padding);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
	}

	/**
	 * タイムラインを隠します。
	 * @param milsec  アニメーションスピード
	 */
	private void hideCurtain(int milsec) {
		// Moves the area down by the curtain height, leaving the base strip visible; the smaller
		// padding is applied when the animation ends.
		float moveDown = getResources().getDimension(R.dimen.detail_data_curtain_height);
		curtainArea.animate()
				.translationY(moveDown)
				.setDuration(milsec)
				.setListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						timelineToggle.setSelected(false);	// ここでselectedをfalse→トグルボタン、開く
						Resources res = getResources();
						int padding = res.getDimensionPixelSize(R.dimen.detail_data_timeline_base_height);
						graphArea.setPadding(0, 0, 0, padding);
					}

					@Override
					public void onAnimationCancel(Animator animation) {
					}
				});
	}

	private class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// A positive delta is a downward fling. More than 50 pixels down hides a shown
			// curtain, more than 50 up shows a hidden one, and smaller flings are ignored; false
			// leaves the event unconsumed.
			float delta = e2.getY()-e1.getY();

			if (delta > 50) {
				if (timelineToggle.isSelected()) {
					hideCurtain(500);
				}
			} else if (delta < -50) {
				if (!timelineToggle.isSelected()) {
					showCurtain(500);
				}
			}
			return false;
		}
	}

	/**
	 * 必要な前後移動ボタンだけを有効化します。
	 */
	private void updateShotButtons() {
		// Gets the neighbouring dates from the data manager. A missing neighbour disables its
		// button and stores placeholder values, 0 for the previous date and -1 for the next.
		int[] prevDate = getPrevDate(selectedYear, selectedMonth, selectedDay);
		if (prevDate != null) {
			prevDayButton.setEnabled(true);
			prevYear = prevDate[0];
			prevMonth = prevDate[1];
			prevDay = prevDate[2];
		} else {
			prevDayButton.setEnabled(false);
			prevYear = 0;
			prevMonth = 0;
			prevDay = 0;
		}
		int[] nextDate = getNextDate(selectedYear, selectedMonth, selectedDay);
		if (nextDate != null) {
			nextDayButton.setEnabled(true);
			nextYear = nextDate[0];
			nextMonth = nextDate[1];
			nextDay = nextDate[2];
		} else {
			nextDayButton.setEnabled(false);
			nextYear = -1;
			nextMonth = -1;
			nextDay = -1;
		}
	}

	/**
	 * ストローク数を表示します。
	 * @param count
	 */
	private void showShotCount(int count) {
		// The count and its label take the stroke type's color, and the count is formatted for the
		// default locale, so 1234 shows as 1,234 in English.
		int textColor = shotType.getColor3(getActivity());
		shotCountLabel.setTextColor(textColor);
		shotCountView.setTextColor(textColor);
		shotCountView.setText(DecimalFormat.getInstance().format(count));
	}

    public synchronized void loadDayRange(long startTime, long endTime) {

    	// Supplied-data path: the bounds are used as given, without rounding to a day, and the day
    	// label is hidden. The shots are classified after applyTimeScale, and changeShotType below
    	// redraws everything with them.
    	if (isReady) {
    		maxTimeScale = TimeScale.fromSpan(startTime, endTime);
    		timeScale = maxTimeScale;	// apply max range as initial scale

    		this.startTime = startTime;
    		this.endTime = endTime;
			windowStart = this.startTime;
			rangeStart = windowStart;
			windowEnd = windowStart + timeScale.getDurationMillis();

			// load actual range (windowStart) with coarsest timescale)
			applyTimeScale(this.startTime, this.startTime+timeScale.getDurationMillis(), timeScale);

			dayTextView.setVisibility(View.INVISIBLE);
    		shotTypeBuckets.classifyShots(shotData);
    		tagsInRange.clear();
			if (tagList != null) tagsInRange.addAll(tagList);
			changeShotType(shotType);
    	} else {
    		// Query path: the start is rounded to UTC midnight of its day, and the end falls one
    		// millisecond before the same time on the following day. Tags and video events are
    		// read on the calling thread; shots come later from TimeLineLoader.
    		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    		cal.setTimeInMillis(startTime);
    		Calendar cal2 = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    		cal2.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
    		startTime = cal2.getTimeInMillis();
    		cal2.add(Calendar.DAY_OF_MONTH, 1);
    		endTime = cal2.getTimeInMillis()-1;
    		tagsInRange.clear();
    		tagsInRange.addAll(queryTags(startTime, endTime));
    		List<VideoEvent> videoEvents = queryVideoEvents(startTime, endTime);
    		videoEventsInRange.clear();
			for (Object obj : videoEvents) {
				// Only VideoEvent instances are copied into videoEventsInRange.
				if (obj instanceof VideoEvent == true) {
					videoEventsInRange.add((VideoEvent)obj);
				}
			}
			// An earlier task that has started or finished is cancelled and dropped;
			// publishTimeline checks isCancelled, so a late result from it is ignored.
			if (timelineTask != null && timelineTask.getStatus() != AsyncTask.Status.PENDING) { // 前の非同期処理がまだあった場合はキャンセル
				timelineTask.cancel(true);
				timelineTask = null;
			}
			// タイムラインの読み込み開始
			timelineTask = new TimeLineLoader(startTime, endTime);
			// The bounds travel through the constructor; the argument 0 is not read.
			timelineTask.execute(0);
    	}
	}

	/** ストローク種別リソースアダプタ*/
	StrokeTypeAdapter shotTypeAdapter;
}

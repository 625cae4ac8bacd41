/*
 * Draws a horizontally scrolling timeline of shot circles and tag markers around a current time,
 * and turns drag gestures into seek requests. onLayout fixes the scales: the visible span in
 * milliseconds, pixels per millisecond and a one-circle margin window. The setters supply the
 * shots, the tags and the time. onDraw turns each event timestamp into an x position and shifts it
 * left by an offset that grows with the current time. Touches go to a GestureDetector, whose
 * scroll callback asks the SeekListener before it moves the time and redraws. The ClipMode picks
 * the circle radii and whether a range bar is drawn, and it must be set before initPaint reads it.
 */
package com.draratro.smarttennissensor.view.parts;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.draratro.smarttennissensor.AppStyleables;
import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.data.IndexedShot;
import com.draratro.smarttennissensor.data.TaggedRegion;
import com.draratro.smarttennissensor.util.AppLogger;
import com.draratro.smarttennissensor.view.util.FontUtil;
import com.draratro.smarttennissensor.view.util.FontUtil.FontFace;

import java.util.ArrayList;
import java.util.List;

public class AriakeSeekClipView extends View {

  /**
   * Each mode holds resource ids for the normal and focused circle radii and says whether the
   * range bar is drawn; initPaint turns the ids into pixel sizes. Only PlaybackCompare has
   * showRange true.
   */
  enum ClipMode {
    SelectShot(
        R.dimen.playback_compare_seek_clip_circle_radius,
        R.dimen.playback_compare_seek_clip_circle_out_radius,
        R.dimen.playback_compare_seek_clip_focus_circle_radius,
        R.dimen.playback_compare_seek_clip_focus_circle_out_radius,
        false),
    PlaybackCompare(
        R.dimen.playback_compare_play_range_adjuster_ball_radius,
        R.dimen.playback_compare_play_range_adjuster_ball_out_radius,
        R.dimen.playback_compare_seek_clip_focus_circle_radius,
        R.dimen.playback_compare_seek_clip_focus_circle_out_radius,
        true),;
    boolean showRange;
    int circleRadiusRes;
    int circleOuterRadiusRes;
    int focusCircleRadiusRes;
    int focusCircleOuterRadiusRes;

    private ClipMode(int circleRadiusRes,
        int circleOuterRadiusRes,
        int focusCircleRadiusRes,
        int focusCircleOuterRadiusRes,
        boolean showRange) {
      this.circleRadiusRes = circleRadiusRes;
      this.circleOuterRadiusRes = circleOuterRadiusRes;
      this.focusCircleRadiusRes = focusCircleRadiusRes;
      this.focusCircleOuterRadiusRes = focusCircleOuterRadiusRes;
      this.showRange = showRange;
    }

  }

  /**
   * The code-only constructor keeps this default; the XML constructor replaces it with the styled
   * attribute before initPaint runs.
   */
  ClipMode mode = ClipMode.SelectShot;

  public float circleRadius;
  public float circleOuterRadius;
  public float focusCircleRadius;
  public float focusCircleOuterRadius;
  /**
   * Current timeline position in milliseconds. onDraw derives its offset from it, and onScroll
   * changes it only when the listener accepts the new value.
   */
  private long time = 0;
  private Paint circlePaint;
  private Paint outerCirclePaint;
  private float centerY;
  private static final String LOG_TAG = "AriakeSeekClipView";
  private Context context;
  private SeekListener listener;
  private GestureDetector gestureDetector;
  private float pixelsPerMs;
  /**
   * visibleRange and visibleWindow are both in milliseconds and are set in onLayout; drawing skips
   * any event further than their sum from time.
   */
  private long visibleWindow;
  private float visibleRange;
  ArrayList<IndexedShot> swingEvents;
  private long swingStartTime;
  /**
   * Extra pixels per timestamp millisecond, added on top of the spacing of circleOuterRadius
   * pixels per second; it is width divided by swingStartTime.
   */
  private float pixelsPerUnit;
  private List<TaggedRegion> tagEvents;
  private Bitmap marker;
  private Paint tagPaint;
  private float tagTopMargin;
  private float markerHalfWidth;
  private float tagTextTopMargin;
  private float tagTextBaseline;
  private Paint rangePaint;
  private RectF rangeRect;
  private float lineThickness;

  public interface SeekListener {
    /**
     * タイムラインを移動した時に呼び出されます(高速に移動しようとしている場合は呼び出されません)
     * 
     * @param postion
     * @return 実際に移動する場合true,移動しない場合false
     */
    boolean onSeek(long postion);
  }

  public AriakeSeekClipView(Context context) {
    super(context);
    this.context = context;
    initPaint();
    initGestureDetector();
  }

  public AriakeSeekClipView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AriakeSeekClipView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    this.context = context;
    TypedArray styledAttrs = context.obtainStyledAttributes(attrs,
        AppStyleables.StyleableIds.AriakeSeekClipView,
        defStyle, defStyle);
    // The attribute text must match a ClipMode constant name exactly, such as PlaybackCompare;
    // Enum.valueOf throws IllegalArgumentException for other text and NullPointerException when
    // the attribute is absent.
    mode = Enum.valueOf(ClipMode.class, styledAttrs.getString(0));
    initPaint();
    initGestureDetector();
  }

  /**
   * クリッピング用のペイントの初期化を行います
   */
  private void initPaint() {
    Resources res = context.getResources();
    circleRadius = res.getDimension(mode.circleRadiusRes);

    circleOuterRadius = res.getDimension(mode.circleOuterRadiusRes);
    focusCircleRadius = res.getDimension(mode.focusCircleRadiusRes);
    focusCircleOuterRadius = res.getDimension(mode.focusCircleOuterRadiusRes);

    circlePaint = new Paint();
    circlePaint.setAntiAlias(true);

    int color = res.getColor(R.color.playback_compare_outradius_color);
    outerCirclePaint = new Paint();
    outerCirclePaint.setColor(color);
    outerCirclePaint.setAntiAlias(true);

    rangePaint = new Paint();
    color = res.getColor(R.color.playback_compare_adjuster_line_color);
    rangePaint.setColor(color);
    lineThickness = res.getDimension(R.dimen.playback_compare_play_range_adjuster_line_thickness);

    marker = BitmapFactory.decodeResource(getResources(), R.drawable.live_type_marker_small);

    tagPaint = new Paint();
    tagPaint.setAntiAlias(true);
    tagPaint.setTextSize(
        getResources().getDimension(R.dimen.playback_compare_seek_clip_tag_text_size));
    color = getResources().getColor(R.color.detail_tag_font_color);
    tagPaint.setColor(color);
    tagPaint.setTextAlign(Paint.Align.CENTER);
    tagTopMargin = res.getDimension(R.dimen.playback_compare_seek_clip_tag_top_margin);
    // Half the marker bitmap width, so drawTagEvents can centre the bitmap on a tag's x position.
    markerHalfWidth = marker.getWidth() / 2.0F;
    tagTextTopMargin = res
        .getDimension(R.dimen.playback_compare_seek_clip_tag_text_top_margin);

    Typeface typeface = FontUtil.getTypeface(context, FontFace.ROMAN);
    int fontSize =
        (int) getResources().getDimension(R.dimen.playback_compare_seek_clip_tag_text_size);
    // The label baseline sits one text height below tagTextTopMargin. That height is measured with
    // the ROMAN face at the tag text size truncated to int.
    tagTextBaseline = tagTextTopMargin + FontUtil.getTextHeight(typeface, fontSize);
  }

  /**
   * ショットクリップのタイムラインを移動させます
   */
  private void initGestureDetector() {

    gestureDetector = new GestureDetector(context, new GestureDetector.OnGestureListener() {
      @Override
      public boolean onDown(MotionEvent e) {

        // onDown must return true, or the detector drops the gesture and never reports scrolls.
        AppLogger.logDebug(LOG_TAG, "[onDown] called.");
        return true;
      }

      @Override
      public void onShowPress(MotionEvent e) {
      }

      @Override
      public boolean onSingleTapUp(MotionEvent e) {
        return true;
      }

      @Override
      public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        AppLogger.logDebug(LOG_TAG, "[onScroll] called. distanceX:" + distanceX + ", distanceY:" + distanceY);

        // Converts finger travel into time: at 0.02 pixels per ms, a distanceX of 10 px gives 500
        // ms. GestureDetector reports distanceX as the previous x minus the current x, so dragging
        // left moves time forward.
        long moveTime = (long) (distanceX / pixelsPerMs);

        long newTime = time + moveTime;

        if (listener != null) {
          // Time moves only when a listener exists and accepts newTime; otherwise scrolling leaves
          // the timeline where it is.
          if (listener.onSeek(newTime)) {
            time = newTime;
            invalidate();
          }
        }

        return false;
      }

      @Override
      public void onLongPress(MotionEvent e) {
      }

      @Override
      public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
          float velocityY) {
        // Flings are only logged and never move the timeline.
        AppLogger.logDebug(LOG_TAG, "[onFling] called. velocityX:" + velocityX + ", velocityY:"
            + velocityY);

        return false;
      };
    });
  }

  /**
   * Swing 円をパラメータに沿って描画します。
   * 
   * @param canvas
   */
  void drawSwingEvents(Canvas canvas, float offset) {
    if (swingEvents == null) {
      return;
    }

    for (int i = 0; i < swingEvents.size(); i++) {
      IndexedShot evt = swingEvents.get(i);

      // With visibleRange 20000, visibleWindow 1000 and time 5000, only timestamps from -16000 to
      // 26000 pass both checks.
      if (evt.getTimestamp() < (time - visibleRange - visibleWindow)) {
        // ぎりぎりで残さないために、window分だけ余裕を持って
        continue;
      }
      if (evt.getTimestamp() > (time + visibleRange + visibleWindow)) {
        // ぎりぎりで残さないために、window分だけ余裕を持って
        continue;
      }

      // The shot's index value is used directly as the circle's ARGB colour.
      circlePaint.setColor(evt.getIndex());

      // Each second of timestamp adds circleOuterRadius pixels, plus timestamp times
      // pixelsPerUnit. Example: radius 20, pixelsPerUnit 0, timestamp 5000 and time 3000 give 100
      // - 60 = 40 px.
      float point = evt.getTimestamp() / 1000.0F * circleOuterRadius
          + evt.getTimestamp() * pixelsPerUnit;

      point = point - offset;

      AppLogger.logDebug(LOG_TAG, "[drawCircle] point:" + point);
      // Focus compares the shot's position in the list, not its getIndex value; -1 enlarges no
      // shot.
      if (i == focusShotIndex) {
        canvas.drawCircle(point, centerY, focusCircleOuterRadius, outerCirclePaint);
        canvas.drawCircle(point, centerY, focusCircleRadius, circlePaint);
      } else {
        canvas.drawCircle(point, centerY, circleOuterRadius, outerCirclePaint);
        canvas.drawCircle(point, centerY, circleRadius, circlePaint);
      }
    }
  }

  public void setSwingEventList(List<IndexedShot> swingEventList, long swingStartTime) {
    AppLogger.logDebug(LOG_TAG, "[setSwingEventList] called.");
    // The list is copied, so later changes to the caller's list stay hidden until it is passed in
    // again.
    this.swingEvents = new ArrayList<IndexedShot>(swingEventList);
    this.swingStartTime = swingStartTime;
    // Before layout getWidth() is 0, so the scale stays 0 until onLayout runs.
    pixelsPerUnit = getWidth() / (float) swingStartTime;

    invalidate();
  }

  void drawTagEvents(Canvas canvas, float offset) {
    if (tagEvents == null || tagEvents.isEmpty()) {
      return;
    }
    for (TaggedRegion evt : tagEvents) {
      // A tag's getId() serves as its timestamp in milliseconds, both for the same culling window
      // as shots and for the position formula.
      if (evt.getId() < (time - visibleRange - visibleWindow)) {
        // ぎりぎりで残さないために、window分だけ余裕を持って
        continue;
      }
      if (evt.getId() > (time + visibleRange + visibleWindow)) {
        // ぎりぎりで残さないために、window分だけ余裕を持って
        continue;
      }
      float point;

      // offset には既にTimeの補正が入っている
      point = evt.getId() / 1000.0F * circleOuterRadius + evt.getId() * pixelsPerUnit;
      point = point - offset;

      // The marker's top edge sits at tagTopMargin, centred on point; the CENTER alignment of
      // tagPaint centres the label on the same x.
      float imagePoint = point - markerHalfWidth;
      canvas.drawBitmap(marker, imagePoint, tagTopMargin, null);
      canvas.drawText(evt.getLabel(), point, tagTextBaseline, tagPaint);
    }
  }

  int focusShotIndex = -1;

  public long getTime() {
    return time;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (mode.showRange) {
      // rangeRect is built in onLayout as a full-width bar of lineThickness centred on centerY.
      canvas.drawRect(rangeRect, rangePaint);
    }

    // time の進み具合に秒間あたりの割合を掛けた値を、マイナスに考えて渡す。
    float offset = circleOuterRadius * time / 1000.0F;
    drawSwingEvents(canvas, offset);
    // Tags are drawn after shots, so markers and labels overlap the circles.
    drawTagEvents(canvas, offset);

    super.onDraw(canvas);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    AppLogger.logDebug(LOG_TAG, "[onLayout] called. changed:" + changed
        + ", left:" + left + ", top:" + top + ", right:" + right + ", bottom:" + bottom);

    super.onLayout(changed, left, top, right, bottom);

    // The height is halved with integer division before conversion, so a height of 41 px gives a
    // centerY of 20.
    centerY = (bottom - top) / 2;

    float ltop = centerY - lineThickness / 2F;
    float lbottom = centerY + lineThickness / 2F;
    rangeRect = new RectF(0, ltop, right - left, lbottom);


    // A width of 400 px with circleOuterRadius 20 gives 20000 ms, so pixelsPerMs becomes 0.02, the
    // same as circleOuterRadius / 1000.
    visibleRange = ((right - left) / circleOuterRadius) * 1000;
    pixelsPerMs = (right - left) / visibleRange;

    // clip外にあるが処理しないと消えないものが、一部残ってしまうため、
    // 点の幅をあらかじめ考慮しておく→可視範囲の追加を行う。
    visibleWindow = (long) (circleOuterRadius / pixelsPerMs);
    // Uses swingStartTime as it stands at layout time; setSwingEventList recomputes the scale when
    // it is set after layout, and a value of 0 gives an infinite scale.
    pixelsPerUnit = (right - left) / (float) swingStartTime;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Returning true claims every touch for this view, whatever the detector does with it.
    gestureDetector.onTouchEvent(event);
    return true;
  }

  /**
   * 現在選択中のショットのインデックスを指定します。
   * 
   * @param index
   *            選択中のショットのインデックス値
   */
  public void setFocusShotIndex(int index) {
    AppLogger.logDebug(LOG_TAG, "[setFocusShotIndex] called. index=" + index);
    // No invalidate here; the new focus appears on the next redraw.
    focusShotIndex = index;
  }

  public void setListener(SeekListener listener) {
    this.listener = listener;
  }

  public void setTagEventList(List<TaggedRegion> tagEvents) {
    // Unlike setSwingEventList, the list is stored without copying.
    this.tagEvents = tagEvents;
    invalidate();
  }

  public void setTime(long time) {
    // Sets the position directly without asking the listener.
    this.time = time;
    invalidate();
  }

}

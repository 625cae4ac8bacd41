/*
 * Provides a horizontal scrub gauge for picking a time in milliseconds: it draws a selection line
 * and tick marks behind its children, and moves a thumb child as the user scrolls on a gesture
 * area. setRange and setSelectedTime store the selected time and work out how far back and forward
 * it may move, bounded by half the range and by the video's start and end. onLayout turns these
 * into pixel limits through a pixels-per-millisecond factor. Each scroll moves the thumb inside
 * those limits, shifts selectedTime by the matching milliseconds and reports it to the listener,
 * which must be set before the first scroll.
 */
package com.draratro.smarttennissensor.view.parts;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.util.AppLogger;

public class SyncPositionAdjusterView extends FrameLayout {

    /**
     * Receives the updated selected time, in milliseconds, on every scroll step.
     */
    public static interface PositionChangeListener {
        void onPositionChanged(long time);
    }

    /**
     * Kept for the resource reads in init and onLayout.
     */
    private Context context;
    private PositionChangeListener listener;

    /** Selected time (Millisecond unit) */
    private long selectedTime;

    /** Time range covered by the gauge width */
    private long rangeTime = 2 * 2000; // Millisecond

    /** Video duration */
    private long videoDuration;

    /** time available before the selected time */
    private long backwardRange = rangeTime / 2; // Millisecond

    /** time available after the selected time */
    private long forwardRange = rangeTime / 2; // Millisecond

    /**
     * Built in onLayout and filled in dispatchDraw.
     */
    private RectF lineRect;
    /**
     * View width minus both horizontal margins; it spans rangeTime milliseconds.
     */
    private float gaugeWidth;
    private Paint fillPaint;
    private Paint gaugePaint;
    /**
     * Same dimension as the gauge stroke width; half of it keeps the outermost ticks inside the
     * margins.
     */
    private float gaugeThickness;
    private float horizontalMargin;
    /**
     * Distance in pixels between neighbouring ticks.
     */
    private float gaugeMargin;
    /**
     * The centre tick and every third tick use the long top and bottom; the others use the short
     * ones.
     */
    private float longGaugeTop;
    private float longGaugeBottom;
    private float shortGaugeTop;
    private float shortGaugeBottom;

    /** pixel / millisecond */
    private float pixelsPerMilli;

    /** min translation of the thumb view */
    private float minTranslationX;

    /** max translation of the thumb view */
    private float maxTranslationX;

    /**
     * Fed every touch event that reaches the gesture area.
     */
    private GestureDetector gestureDetector;

    /** area receiving the scroll gestures, and the thumb it moves */
    private View gestureArea;
    private View thumbView;

    public SyncPositionAdjusterView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public SyncPositionAdjusterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SyncPositionAdjusterView(
            Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    private void init() {
        Resources resources = context.getResources();

        fillPaint = new Paint();
        fillPaint.setColor(resources.getColor(
                R.color.playback_compare_sync_position_adjuster_gauge_color));
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);

        gaugePaint = new Paint();
        gaugePaint.setColor(resources.getColor(
                R.color.playback_compare_sync_position_adjuster_gauge_color));
        gaugePaint.setStyle(Paint.Style.STROKE);
        gaugePaint.setAntiAlias(true);
        gaugePaint.setStrokeWidth(resources.getDimension(
                R.dimen.playback_compare_sync_position_adjuster_gauge_thickness));

        gaugeThickness = resources.getDimension(
                R.dimen.playback_compare_sync_position_adjuster_gauge_thickness);
        gaugeMargin = resources.getDimension(
                R.dimen.playback_compare_sync_position_adjuster_gauge_margin);

        longGaugeTop = resources.getDimension(
                R.dimen.playback_compare_sync_position_adjuster_long_gauge_top_point);
        longGaugeBottom = resources.getDimension(
                R.dimen.playback_compare_sync_position_adjuster_long_gauge_bottom_point);
        shortGaugeTop = resources.getDimension(
                R.dimen.playback_compare_sync_position_adjuster_short_gauge_top_point);
        shortGaugeBottom = resources.getDimension(
                R.dimen.playback_compare_sync_position_adjuster_short_gauge_bottom_point);

        horizontalMargin = resources.getDimension(
                R.dimen.playback_compare_sync_position_adjuster_horizontal_margin);

        View view = LayoutInflater.from(context)
                .inflate(R.layout.sync_position_adjuster, this);

        /** get gesture area & thumb view */
        gestureArea = view.findViewById(R.id.sync_position_adjuster_gesture_area);
        initGestureDetector();
        // Returning true consumes every event, so the area keeps getting the whole gesture
        // whatever the detector returns.
        gestureArea.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                gestureDetector.onTouchEvent(e);
                return true;
            }
        });

        thumbView = view.findViewById(R.id.sync_position_adjuster_thumb);
    }

    private void initGestureDetector() {
        gestureDetector = new GestureDetector(
                context, new GestureDetector.OnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                AppLogger.logDebug(SyncPositionAdjusterView.class.getSimpleName(),
                        "[onDown] called. x:" + e.getX() + ", y:" + e.getY()
                        + ", mThumbView.getLeft():" + thumbView.getLeft()
                        + ", mThumbView.getRight():" + thumbView.getRight());
                // Only logs; the thumb moves through onScroll.
                return true;
            }

            @Override
            public boolean onFling(
                    MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Flings are ignored, so the thumb stays where the last scroll step left it.
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // previous x location
                float translationX = thumbView.getTranslationX();
                AppLogger.logDebug(SyncPositionAdjusterView.class.getSimpleName(),
                        "[onScroll] called. distanceX:" + distanceX
                        + ", TranslationX(current):" + translationX);

                // x location after change
                translationX = translationX - distanceX;
                if (translationX < minTranslationX) {
                    translationX = minTranslationX;
                } else if (translationX > maxTranslationX) {
                    translationX = maxTranslationX;
                }

                // calculate selection time
                selectedTime -= (long) ((thumbView.getTranslationX() - translationX)
                        / pixelsPerMilli);

                // position was changed.
                listener.onPositionChanged(selectedTime);

                // current translationX
                thumbView.setTranslationX(translationX);

                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
    }

    /** sets the range, video duration and selected time */
    public void setRange(long rangeTime, long videoDuration, long selectedTime) {
        AppLogger.logDebug(SyncPositionAdjusterView.class.getSimpleName(),
                "[setRange] called. rangeTime:" + rangeTime
                +", videoDuration:" + videoDuration
                + ", selectedTime:" + selectedTime);

        this.rangeTime = rangeTime;
        this.videoDuration = videoDuration;
        this.selectedTime = selectedTime;

        this.backwardRange = Math.min(rangeTime / 2, this.selectedTime);
        this.forwardRange = Math.min(
                rangeTime / 2, Math.abs(videoDuration - this.selectedTime));

        requestLayout();
    }

    /**
     * Uses the rect from the latest onLayout.
     */
    void drawSelectionLine(Canvas canvas) {
        canvas.drawRect(lineRect, fillPaint);
    }

    /**
     * Ticks run outward from the centre every gaugeMargin pixels while they stay within the
     * limits. Example: width 360, margin 20, thickness 2, spacing 10 give limits 21 and 339 and
     * centre 180; the left side gets 15 ticks from 170 down to 30, five of them long.
     */
    void drawGauge(Canvas canvas) {
        float width = getWidth();

        float centerX = width / 2.0f;
        float halfThickness = gaugeThickness / 2.0f;
        float gaugeLimitLeft = horizontalMargin + halfThickness;
        float gaugeLimitRight = width - horizontalMargin - halfThickness;
        AppLogger.logDebug(SyncPositionAdjusterView.class.getSimpleName(),
                "[drawGauge] called. centerX:" + centerX
                + ", gaugeLimitLeft:" + gaugeLimitLeft
                + ", gaugeLimitRight:" + gaugeLimitRight);

        // draw center
        canvas.drawLine(centerX, longGaugeTop, centerX, longGaugeBottom, gaugePaint);

        // draw gauge (left side)
        int index = 1;
        float i = centerX - gaugeMargin;
        while (i >= gaugeLimitLeft) {
            if (index % 3 == 0) {
                canvas.drawLine(i, longGaugeTop, i, longGaugeBottom, gaugePaint);
            } else {
                canvas.drawLine(i, shortGaugeTop, i, shortGaugeBottom, gaugePaint);
            }
            i -= gaugeMargin;
            index++;
        }
        // index ends one higher than the number of ticks drawn on this side.
        AppLogger.logDebug(SyncPositionAdjusterView.class.getSimpleName(), "gauge count(left):" + index);

        // draw gauge (right side)
        index = 1;
        i = centerX + gaugeMargin;
        while (i <= gaugeLimitRight) {
            if (index % 3 == 0) {
                canvas.drawLine(i, longGaugeTop, i, longGaugeBottom, gaugePaint);
            } else {
                canvas.drawLine(i, shortGaugeTop, i, shortGaugeBottom, gaugePaint);
            }
            i += gaugeMargin;
            index++;
        }
        AppLogger.logDebug(SyncPositionAdjusterView.class.getSimpleName(), "gauge count(right):" + index);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        AppLogger.logDebug(SyncPositionAdjusterView.class.getSimpleName(),
                "[dispatchDraw] called.");
        // Drawn before super, so the children, the thumb among them, paint on top of the line and
        // gauge.
        drawSelectionLine(canvas);
        drawGauge(canvas);
        super.dispatchDraw(canvas);
    }

    /**
     * Includes every scroll change made since the last set call.
     */
    public long getSelectedTime() {
        return selectedTime;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        AppLogger.logDebug(SyncPositionAdjusterView.class.getSimpleName(),
                "[onLayout] called. changed:" + changed
                + ", left:" + left + ", top:" + top + ", right:" + right + ", bottom:" + bottom);

        // call super about onLayout (parent)
        super.onLayout(changed, left, top, right, bottom);

        // calculate gauge width
        float viewWidth = right - left;
        // Example: width 440 and margin 20 give 400 px, which over a 4000 ms range is 0.1 px per
        // millisecond.
        gaugeWidth = viewWidth - horizontalMargin * 2;

        Resources resources = context.getResources();
        float lineTop = resources.getDimension(
                R.dimen.playback_compare_sync_position_adjuster_line_top_margin);
        float lineMedian = lineTop
                + (resources.getDimension(
                        R.dimen.playback_compare_sync_position_adjuster_line_thickness) / 2);
        // The line runs from lineTop down by half the line thickness, between the two horizontal
        // margins.
        lineRect = new RectF(horizontalMargin, lineTop,
                viewWidth - horizontalMargin, lineMedian);

        pixelsPerMilli = gaugeWidth / rangeTime;
        // Converts the time limits to thumb offsets, e.g. 1500 ms back at 0.1 px/ms allows -150
        // px.
        minTranslationX = -1 * backwardRange * pixelsPerMilli;
        maxTranslationX =  forwardRange * pixelsPerMilli;
    }

    public void setListener(PositionChangeListener listener) {
        this.listener = listener;
    }

    public void setSelectedTime(long selectedTime) {
        AppLogger.logDebug(SyncPositionAdjusterView.class.getSimpleName(),
                "[setSelectedTime] called. selectedTime:" + selectedTime);
        this.selectedTime = selectedTime;
        // The new time sits at the centre, so the thumb goes back to its laid-out position before
        // the limits are recomputed.
        thumbView.setTranslationX(0);
        this.backwardRange = Math.min(rangeTime / 2, this.selectedTime);
        this.forwardRange = Math.min(rangeTime / 2, Math.abs(videoDuration - this.selectedTime));
        requestLayout();
    }
}

/*
 * Draws a scrollable time strip of swing dots joined by a center line, numbered tag markers and
 * movie bars with a video icon, and reports drags and taps to a listener. Callers set the range,
 * scale and window, hand over swings, tags and movies, then call updateLayout. updateLayout turns
 * each timestamp into an x position measured from rangeStart at a fixed pixels-per-second rate.
 * Those positions are stored once, and each onDraw shifts everything left by the pixel distance
 * from rangeStart to windowStart, so scrolling only has to move windowStart. Drags go through the
 * GestureDetector into scrollBy, which clamps the window to the range and fires onWindowChanged. A
 * tap either selects a movie whose icon was hit or reports the tapped offset.
 */
package com.draratro.smarttennissensor.view.parts;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.data.Tag;
import com.draratro.smarttennissensor.data.VideoEvent;
import com.draratro.smarttennissensor.view.util.ShotDataUtil;
import com.draratro.smarttennissensor.view.util.TimeScales;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.Iterator;
import java.util.List;

/**
 * リプレイ画面詳細エリア用のタイムラインを表示するためのカスタムビューです。
 * 横向きに一本の線を表示し、一方向へのスクロールに対応しています。
 * 線の途中に任意の数のドットを配置することができます。
 *
 */


public class AriakeDetailTimeLine extends View implements OnGestureListener {

    /**
     * Callbacks to the owner. onWindowChanged fires after each drag step with the clamped window.
     * onPositionTapped gets the tap x measured from the left curtain edge, never below 0.
     * onMovieSelected fires for each movie whose icon contains a tap.
     */
    public interface AriakeDetailTimeLineEventListener extends EventListener {

        public void onWindowChanged(long start, long end);

        public void onPositionTapped(float offset);

        public void onMovieSelected(VideoEvent item);

    }

    /**
     * コンストラクタ
     *
     *
     */
    public AriakeDetailTimeLine(Context context) {
        super(context);
        // Every constructor ends in init, so all instances get the same paints, bitmaps and
        // gesture detector.
        init(context);
    }

    /**
     * コンストラクタ
     *
     *
     * @param context
     *
     * @param attrs
     */
    public AriakeDetailTimeLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * コンストラクタ
     *
     *
     * @param context
     *
     * @param attrs
     *
     * @param defStyle
     */
    public AriakeDetailTimeLine(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private Context context;

    /**
     * スイングのデータを格納するためのクラス
     *
     */
    static public class SwingItem {

        /**
         * point stays null until layoutSwings assigns it, and drawing skips items without one;
         * color is filled in by setData from the swing type.
         */
        ShotDataUtil.ShotDetail swingData;
        PointF point = null;
        int color;

        public SwingItem(ShotDataUtil.ShotDetail swingData) {
            this.swingData = swingData;
        }
    }

    /**
     * Full time span of the data in milliseconds; every layout x is measured from rangeStart, and
     * scrollBy keeps the window inside this span.
     */
    private long rangeStart;
    private long rangeEnd;

    /**
     * Visible part of the range; only windowStart feeds the draw-time shift in getDiffTime.
     */
    private long windowStart;
    private long windowEnd;

    private TimeScales.TimeScale scale;
    /**
     * Extra x added to every laid-out position; a new value only shows after the next
     * updateLayout.
     */
    private int horizontalOffset = 0;

    AriakeDetailTimeLineEventListener listener;

    public static class TagItem {

        /**
         * bounds is the marker rectangle moved on every draw, origin is its laid-out copy that
         * each move starts from, and text is the two-digit type label.
         */
        Tag tag;
        PointF point = null;
        RectF bounds = null;
        RectF origin = null;
        String text;

        public TagItem(Tag tag) {
            this.tag = tag;
        }
    }

    public static class MovieItem {

        /**
         * barBounds and imageBounds are the drawn positions, and barOrigin and imageOrigin are the
         * laid-out values they are offset from; imageBounds stays null when the bar is too narrow
         * for the icon.
         */
        VideoEvent event;

        RectF barBounds = null;
        RectF imageBounds = null;

        RectF barOrigin = null;
        RectF imageOrigin = null;

        public MovieItem(VideoEvent i) {
            super();
            this.event = i;
        }
    }

    /**
     * Each list is also its own lock: the setters, updateLayout and the draw methods all
     * synchronize on it.
     */
    ArrayList<SwingItem> swingItems = new ArrayList<SwingItem>();
    ArrayList<TagItem> tagItems = new ArrayList<TagItem>();
    ArrayList<MovieItem> movieItems = new ArrayList<MovieItem>();

    protected static int defaultSpacing = 5;


    protected Paint basePaint = new Paint();


    private Rect timelineBounds = new Rect();

    protected Rect viewBounds = new Rect();

    int circleOuterColor;
    float centerLineTop;

    float circleSize;
    float circleOuterSize;

    float tagTopMargin = 0;
    float swingVerticalMargin = 0;

    Paint dotPaint = new Paint();
    protected GestureDetector gestureDetector = null;


    private float lastTouchX = 0;

    /**
     * Set by setWindow; the layouts only check that it is positive.
     */
    long windowDuration;

    float tagTextTopMargin = 0;
    Paint tagTextPaint = new Paint();
    Paint movieAreaPaint = new Paint();
    float minMovieAreaWidth = 0;
    int minTagDpWidth = 16;
    Paint centerLinePaint = new Paint();
    public Bitmap videoImage;
    float videoImageThreshold;
    float videoBottomMargin;
    public Bitmap markerBitmap;

    /**
     * Curtain widths on both sides; the timeline width is the view width minus both, and taps are
     * measured from the inner edge of the left one.
     */
    float leftCurtainWidth;
    float rightCurtainWidth;

    /**
     * Set when updateLayout runs before the view has a width, so the next changed onLayout repeats
     * the whole layout.
     */
    boolean pendingUpdate = false;

    /**
     * コンテキストを指定して自身のインスタンスを初期化します。
     *
     *
     * @param context
     */
    void init(Context context) {

            this.context = context;
            // In the layout editor no resources are read; onDraw also returns early there, so
            // nothing below is needed.
            if (isInEditMode()) {
                    return;
            }
            centerLinePaint.setAntiAlias(true);
            centerLinePaint.setStyle(Style.STROKE);

            Resources res = getResources();
            centerLinePaint.setStrokeWidth(res.getDimension(R.dimen.detail_data_curatain_timeline_center_line_width));
            centerLinePaint.setColor(res.getColor(R.color.detail_centor_line_color));
            centerLineTop = res.getDimension(R.dimen.detail_data_curatain_timeline_center_line_top_margin);


            tagTextPaint.setAntiAlias(true);
            tagTextPaint.setTextSize(res.getDimension(R.dimen.detail_data_tag_text_size));
            tagTextPaint.setColor(res.getColor(R.color.detail_tag_font_color));
            tagTextPaint.setTextAlign(Align.CENTER);


            movieAreaPaint.setColor(res.getColor(R.color.detail_movie_area_color));
            movieAreaPaint.setAntiAlias(true);
            minMovieAreaWidth = res.getDimension(R.dimen.detail_data_movie_area_min);


            swingVerticalMargin = res.getDimension(R.dimen.curtain_bottom_top_margin);

            videoImage = BitmapFactory.decodeResource(res, R.drawable.daydetail_recorded);
            videoImageThreshold = res.getDimension(R.dimen.detail_data_video_image_view_threshold);
            videoBottomMargin = res.getDimension(R.dimen.detail_data_video_image_view_bottom_margin);

            dotPaint.setAntiAlias(true);
            dotPaint.setStyle(Style.FILL);
            circleSize = res.getDimension(R.dimen.detail_data_curatain_timeline_circle_size);
            circleOuterSize = res.getDimension(R.dimen.detail_data_curatain_timeline_circle_out_size);
            circleOuterColor = res.getColor(R.color.daydetail_outradius_color);
            leftCurtainWidth = res.getDimension(R.dimen.curtain_width);
            rightCurtainWidth = res.getDimension(R.dimen.right_curtain_width);


            gestureDetector = new GestureDetector(context, this);

            markerBitmap = BitmapFactory.decodeResource(res, R.drawable.live_type_marker);
            tagTopMargin = res.getDimension(R.dimen.detail_data_tag_top_margin);
            // fontMetrics.top is negative, so subtracting it moves the baseline down by the font's
            // top extent and the top of the text lands at the resource margin.
            tagTextTopMargin = res.getDimension(R.dimen.detail_data_tag_text_top_margin) - tagTextPaint.getFontMetrics().top;

    }

    public void setAriakeDetailTimeLineEventListener(AriakeDetailTimeLineEventListener listener) {
        this.listener = listener;
    }

    public void setRange(long rangeStart, long rangeEnd) {
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
    }

    public void setData(List<SwingItem> items) {

        // Replaces the swings under the list lock and keeps the caller's items themselves, so
        // layoutSwings later writes points into those objects; each color is resolved once here.
        synchronized (swingItems) {
            swingItems.clear();

            Iterator<SwingItem> iterator = items.iterator();
            Context context = getContext();

            while (iterator.hasNext()) {
                SwingItem item = iterator.next();
                item.color = item.swingData.swingTypeDetail.getColor3(context);

                swingItems.add(item);
            }
        }
    }

    /**
     * Each event gets a fresh MovieItem with no bounds, so movies stay hidden until updateLayout
     * runs.
     */
    public void setMovieData(List<VideoEvent> items) {
        synchronized (movieItems) {
            movieItems.clear();
            Iterator<VideoEvent> iterator = items.iterator();

            while (iterator.hasNext()) {
                movieItems.add(new MovieItem(iterator.next()));
            }

        }
    }






    private void layoutSwings(Rect bounds, ArrayList<SwingItem> items, TimeScales.TimeScale scale, long window) {
        // Nothing is laid out while the width, the item count or the window duration is zero;
        // items then keep whatever point they had.
        if (bounds.width() == 0 || items.size() <= 0 || window <= 0) return;
        float y = bounds.height() / 2.0f;
        float width = bounds.width();
        int offset = horizontalOffset;
        // dx is pixels per second: the timeline width spread over the scale's duration. With a
        // width of 1200 and a 60000 ms scale, dx is 20, so a swing 30000 ms after rangeStart lands
        // at x 600 plus horizontalOffset, on the vertical middle of the bounds.
        float dx = width / (scale.getDurationMillis() / 1000);
        Iterator<SwingItem> iterator = items.iterator();
        while (iterator.hasNext()) {
            SwingItem item = iterator.next();
            PointF point = new PointF();
            point.x = (((item.swingData.timestamp - rangeStart) / 1000.0f) * dx) + offset;
            point.y = y;
            item.point = point;

        }
    }

    private void layoutTags(Rect bounds, ArrayList<TagItem> items, TimeScales.TimeScale scale, long window) {
        if (bounds.width() == 0 || items.size() <= 0 || window <= 0) {
            return;
        }

        float y = bounds.height() / 2.0f;
        float width = bounds.width();
        int offset = horizontalOffset;
        float dx =  width / (scale.getDurationMillis() / 1000);

        Iterator<TagItem> iterator = items.iterator();

        float tagHeight = markerBitmap.getHeight();
        float tagWidth = markerBitmap.getWidth();

        while (iterator.hasNext()) {
            TagItem item = iterator.next();
            PointF point = new PointF();
            // The tag id serves as the tag's time here, with the same formula as the swings.
            point.x = (((item.tag.getTagId() - rangeStart) / 1000.0f) * dx) + offset;
            point.y = y;
            // The type is padded to two digits, so 7 becomes "07"; drawTags skips types above 99.
            item.text = String.format("%02d", item.tag.getType());
            item.point = point;
            RectF bounds1 = new RectF();
            bounds1.left = point.x - (tagWidth / 2);
            bounds1.right = point.x + (tagWidth / 2);
            bounds1.top = tagTopMargin;
            // The marker is centered on the tag's x and hangs from tagTopMargin; origin keeps this
            // rect because drawTags moves bounds in place.
            bounds1.bottom = bounds1.top + tagHeight;
            item.bounds = bounds1;

            item.origin = new RectF(bounds1);

        }
    }



    private void layoutMovies(Rect bounds, ArrayList<MovieItem> items, TimeScales.TimeScale scale, long window) {
        if (bounds.width() == 0 || items.size() <= 0 || window <= 0) return;

        float width = bounds.width();
        int offset = horizontalOffset;

        float dx =  width / (scale.getDurationMillis() / 1000);
        Iterator<MovieItem> iterator = items.iterator();


        while (iterator.hasNext()) {
            MovieItem item = iterator.next();
            // Start and end are seconds from rangeStart, converted to x with the same dx as the
            // swings.
            float start = ((item.event.getStartTime() - rangeStart) / 1000.0f);
            float end = ((item.event.getEndTime() - rangeStart) / 1000.0f);

            RectF bounds1 = new RectF();
            bounds1.left = (start * dx) + offset;
            bounds1.right = (end * dx) + offset;
            // Very short recordings are widened to minMovieAreaWidth from their left edge so the
            // bar stays visible.
            if ((bounds1.right - bounds1.left) < minMovieAreaWidth) {
                bounds1.right = bounds1.left + minMovieAreaWidth;
            }
            bounds1.top = bounds.top + swingVerticalMargin;
            bounds1.bottom = bounds.bottom - swingVerticalMargin;
            item.barBounds = bounds1;

            item.barOrigin = new RectF(bounds1);

            DisplayMetrics metrics = getResources().getDisplayMetrics();

            // The bar width is converted to dp and rounded. At density 2, a 30 px bar gives 15.5,
            // which truncates to 15, below minTagDpWidth 16, so that movie gets no icon.
            float scaledWidth = item.barBounds.width() / metrics.density + 0.5f;

            if ((int) scaledWidth < minTagDpWidth) {
                item.imageBounds = null;
                item.imageOrigin = null;
                continue;
            }

            RectF bounds2 = new RectF();
            float centerX = bounds1.centerX();
            // The icon is centered on the bar and sits videoBottomMargin above the bottom of the
            // bounds.
            bounds2.left = centerX - (videoImage.getWidth() / 2);
            bounds2.right = centerX + (videoImage.getWidth() / 2);
            bounds2.bottom = bounds.bottom - videoBottomMargin;
            bounds2.top = bounds2.bottom - videoImage.getHeight();
            item.imageBounds = bounds2;

            item.imageOrigin = new RectF(bounds2);
        }

    }

    /**
     * Set by drawMovies when at least one icon was drawn; selectMovieAt only hit-tests after such
     * a draw.
     */
    private boolean hasVisibleMovie = false;

    private void drawMovies(Canvas canvas) {
        synchronized (movieItems) {
            double diffTime = getDiffTime();
            Iterator<MovieItem> iterator = movieItems.iterator();

            hasVisibleMovie = false;

            while (iterator.hasNext()) {
                MovieItem mov = iterator.next();
                if (mov.barBounds != null) {
                    // Each draw starts from the laid-out origin plus the current shift, so
                    // repeated draws never pile up offsets.
                    mov.barBounds.offsetTo(mov.barOrigin.left + (float) diffTime, mov.barOrigin.top);
                    canvas.drawRect(mov.barBounds, movieAreaPaint);
                }

                if (mov.imageBounds != null) {
                    mov.imageBounds.offsetTo(mov.imageOrigin.left + (float) diffTime, mov.imageOrigin.top);
                    canvas.drawBitmap(videoImage, null, mov.imageBounds, null);
                    hasVisibleMovie = true;
                }
            }
        }

    }

    private void drawTags(Canvas canvas) {
        synchronized (tagItems) {
            Iterator<TagItem> iterator = tagItems.iterator();
            double diffTime = getDiffTime();
            while (iterator.hasNext()) {
                TagItem item = iterator.next();
                // Tags not yet laid out are skipped, as are types over 99, whose label would not
                // be two digits.
                if (item.point == null || item.bounds == null || item.tag.getType() > 99)
                    continue;
                item.bounds.offsetTo(item.origin.left + (float) diffTime, item.origin.top);
                canvas.drawBitmap(markerBitmap, null, item.bounds, null);
                // The text follows the marker's x shift, and its baseline uses tagTextTopMargin
                // from init.
                canvas.drawText(item.text, item.point.x + (float) diffTime, item.origin.top + tagTextTopMargin, tagTextPaint);
            }
        }

    }

    private void drawSwings(Canvas canvas) {
        synchronized (swingItems) {

            double diffTime = getDiffTime();

            // The line needs two distinct end points. It assumes the list is in time order; items
            // not yet laid out by layoutSwings have a null point and are skipped.
            if (swingItems.size() >= 2 && swingItems.get(0).point != null
                    && swingItems.get(swingItems.size() - 1).point != null) {
                SwingItem start = swingItems.get(0);
                SwingItem end = swingItems.get(swingItems.size() - 1);
                canvas.drawLine(start.point.x + (float) diffTime, centerLineTop
                        , end.point.x + (float) diffTime, centerLineTop, centerLinePaint);
            }

            Iterator<SwingItem> iterator = swingItems.iterator();
            while (iterator.hasNext()) {
                SwingItem item = iterator.next();
                if (item == null) {
                    continue;
                }


                if (item.point == null) {
                    continue;
                }
                // All outer rings are drawn in a first pass and the colored inner dots in a
                // second, so a neighbor's ring never covers an inner dot.
                dotPaint.setColor(circleOuterColor);
                canvas.drawCircle(item.point.x + (float) diffTime, item.point.y,
                        circleOuterSize, dotPaint);
            }

            iterator = swingItems.iterator();
            while (iterator.hasNext()) {
                SwingItem item = iterator.next();
                if (item == null) {
                    continue;
                }


                if (item.point == null) {
                    continue;
                }
                dotPaint.setColor(item.color);
                canvas.drawCircle(item.point.x + (float) diffTime, item.point.y,
                        circleSize, dotPaint);
            }

        }

    }

    private float getMovingArea() {
        // Width left between the two curtains; onLayout uses it as the timeline width.
        return ((float) (getWidth() - (leftCurtainWidth + rightCurtainWidth)));
    }


    /**
     * 自身の描画処理を行います。
     *
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (isInEditMode()) {
            return;
        }
        // The call order gives the layering: movie bars at the back, then tags, with swings on
        // top.
        drawMovies(canvas);
        drawTags(canvas);
        drawSwings(canvas);
        super.onDraw(canvas);
    }

    /**
     * 自身が配置された際のリサイズ処理を行います。
     * 自身の描画領域をscaleメソッドで指定された縮尺にあわせてリサイズし、レンダリングを行います。
     *
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            // Bounds are only recomputed when the size or position changed; a layout requested
            // earlier without a width is replayed here.
            timelineBounds.set(0, 0, (int) getMovingArea(), bottom - top);
            if (pendingUpdate) {
                updateLayout();
                pendingUpdate = false;
            }
        }
    }

    private void redraw() {
        invalidate();
    }


    /**
     * Call after setting range, scale, window and data. Only the swing branch checks the width.
     * Tags and movies return early by themselves when it is zero, and the pending flag re-runs all
     * three on the next layout.
     */
    public void updateLayout() {

        synchronized (swingItems) {
            if (timelineBounds.width() > 0) {
                layoutSwings(timelineBounds, swingItems, scale, windowDuration);
            } else {
                pendingUpdate = true;
            }
        }
        synchronized (tagItems) {
            layoutTags(timelineBounds, tagItems, scale, windowDuration);
        }
        synchronized (movieItems) {
            layoutMovies(timelineBounds, movieItems, scale, windowDuration);
        }
        redraw();
    }

    @Override
    public void onLongPress(MotionEvent arg0) {
    }

    @Override
    public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent newEvent,
            MotionEvent previous, float distanceX, float distanceY) {
        // lastTouchX of 0 means no drag step yet, and onDown resets it. The first scroll of a
        // gesture seeds it from the down event, which GestureDetector passes as the first
        // argument.
        if (lastTouchX == 0) {
            lastTouchX = newEvent.getX();
        }
        // Scrolls by the move since the last step and stores the current x for the next one;
        // dragging left gives a positive dt and moves the window later.
        return scrollBetween(lastTouchX, (lastTouchX = previous.getX()));

    }

    private boolean selectMovieAt(float x, float y) {
        boolean res = false;
        // Locks the view, not movieItems, and tests a rect sized from videoImage at each icon's
        // drawn position. Every icon hit is reported, not just the first.
        synchronized (this) {
            if (hasVisibleMovie) {
                Iterator<MovieItem> iterator = movieItems.iterator();
                while (iterator.hasNext()) {
                    MovieItem item = iterator.next();
                    if (item.imageBounds != null) {
                        float startX = item.imageBounds.left;
                        float startY = item.imageBounds.top;

                        if (startX <= x &&
                                startX + videoImage.getWidth() >= x
                                &&
                                startY <= y &&
                                startY + videoImage.getHeight() >= y) {
                            this.listener.onMovieSelected(item.event);
                            res = true;
                        }
                    }
                }

            }
        }
        return res;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        ((AudioManager) getContext().getSystemService(android.content.Context.AUDIO_SERVICE))
        .playSoundEffect(AudioManager.FX_KEY_CLICK);

        final float x = event.getX();
        final float y = event.getY();

        if (!selectMovieAt(x, y)) {
            if (null != listener) {
                // The position is measured from the inner edge of the left curtain; a tap on the
                // curtain itself reports 0.
                float touchPos = x - leftCurtainWidth;
                if (touchPos < 0) {
                    touchPos = 0;
                }
                listener.onPositionTapped(touchPos);
            }
        }
        return true;
    }

    @Override
    public void onShowPress(MotionEvent arg0) {
    }

    @Override
    public boolean onDown(MotionEvent arg0) {
        // Resets the drag anchor; returning true makes onTouchEvent claim the down event, so the
        // view keeps receiving the gesture.
        lastTouchX = 0;
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        result |= gestureDetector.onTouchEvent(event);
        result |= super.onTouchEvent(event);
        return result;
    }

    public void setWindow(long start, long end) {
        // windowDuration only guards the layouts; windowStart sets the draw shift, so a new window
        // shows at the next draw without a relayout.
        windowDuration = end - start;

        windowStart = start;
        windowEnd = end;
    }

    public void setScale(TimeScales.TimeScale scale) {
        this.scale = scale;
    }


    /**
     * Returns the pixel shift for the current window: minus pixels per second times the seconds
     * from rangeStart to windowStart. With a 1200 px timeline, a 60000 ms scale and windowStart
     * 30000 ms after rangeStart, the result is -600, moving everything 600 px left. Without a
     * scale the shift is 0.
     */
    private double getDiffTime() {
        long diffFromStartTime = windowStart - rangeStart;
        float rangeWidth = timelineBounds.width();
        float xdPerSeconds = scale != null ? rangeWidth / (scale.getDurationMillis() / 1000) : 0;
        return (double) (-xdPerSeconds) * (diffFromStartTime / 1000f);
    }

    /**
     * Synchronized on the view, like selectMovieAt; a zero move or a missing scale changes nothing
     * and returns false.
     */
    synchronized private boolean scrollBetween(float x0, float x1) {
        float dt = x0 - x1;
        if (dt != 0f && scale != null) {
            return scrollBy(dt);
        }
        return false;

    }

    boolean scrollBy(float dt) {

        // Milliseconds per pixel of the whole view width, truncated to int: 60000 ms over 1200 px
        // gives 50, so a 10 px drag moves the window 500 ms.
        int offsetx = (int) (scale.getDurationMillis() / getWidth());

        int diffTime = (int) (dt * offsetx);
        // The start is clamped at rangeStart and the end follows one scale duration later; if that
        // passes rangeEnd, the end is pinned there and the start pulled back one duration.
        if (windowStart + diffTime < rangeStart) {
            windowStart = rangeStart;
        } else {
            windowStart += diffTime;
        }
        windowEnd = windowStart + scale.getDurationMillis();
        if (windowEnd > rangeEnd) {
            windowEnd = rangeEnd;
            windowStart = windowEnd - scale.getDurationMillis();
        }

        // Reports the window on every step; this method does not redraw itself and always returns
        // true.
        if (listener != null) {
            listener.onWindowChanged(windowStart, windowEnd);
        }
        return true;
    }

    public void setHorizontalOffset(int offset) {
        // Only stored; call updateLayout for it to affect positions.
        horizontalOffset = offset;

    }

    /**
     * Replaces the tags with fresh items that have no point or bounds, so they stay hidden until
     * updateLayout.
     */
    public void setTagData(List<Tag> tags) {
        synchronized (tagItems) {
            tagItems.clear();
            Iterator<Tag> iterator = tags.iterator();

            while (iterator.hasNext()) {
                tagItems.add(new TagItem(iterator.next()));
            }

        }
    }

}

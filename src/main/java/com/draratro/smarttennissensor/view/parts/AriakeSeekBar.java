/*
 * Extends the seek bar so that swing dots and numbered tag markers are drawn over its track and
 * slide with the progress. Swings arrive through setSwingEvents, which also sets the max, and tags
 * through setTagEventList. Each is laid out at once if the view has a size and a positive max, and
 * otherwise on the next onLayout. A layout x combines the item's share of the track width with
 * outerRadius pixels per 1000 time units. onDraw subtracts outerRadius per 1000 units of progress,
 * which cancels that extra spacing for the item at the current progress. Drawing is clipped to a
 * rectangle centered on the clip view, and the clip view must be set before the first layout.
 */
package com.draratro.smarttennissensor.view.parts;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.data.ShotData;
import com.draratro.smarttennissensor.data.TaggedRegion;
import com.draratro.smarttennissensor.util.AppLogger;
import com.draratro.smarttennissensor.view.util.FontUtil;
import com.draratro.smarttennissensor.view.util.ShotDataUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * SeekBarを継承したリプレイの打球フィード用カスタムSeekBarです。
 *
 */
public class AriakeSeekBar extends SeekBar {

    /**
     * 一つのスイングイベントの情報を格納するためのクラスです。
     *
     */
    public static class SwingEvent extends TimedEntry {

        /**
         * time is in the bar's units, the same as max; index is stored, but drawing picks the
         * focused swing by list position rather than by this field.
         */
        public SwingEvent(ShotData shot, ShotDataUtil.SwingType swingInfo, int time, float innerRadius,
                float outerRadius, int outerColor, int index) {
            this.shot = shot;
            this.swingInfo = swingInfo;
            this.time = time;
            this.innerRadius = innerRadius;
            this.outerRadius = outerRadius;
            this.outerColor = outerColor;
            this.index = index;
        }

        public ShotData shot;
        public ShotDataUtil.SwingType swingInfo;
        public float innerRadius;
        public float outerRadius;
        public int outerColor;
        public int index;
    }

    private Bitmap markerBitmap;

    private Context context;

    private Paint tagTextPaint = new Paint();

    private List<TaggedRegion> tagEvents = new ArrayList<TaggedRegion>();
    View clipView;
    protected Paint innerPaint = new Paint();
    protected Paint outerPaint = new Paint();

    protected Rect trackBounds = new Rect();
    protected Rect contentBounds = new Rect();

    /**
     * Copied from getThumbOffset in onLayout and added to every laid-out x.
     */
    protected int thumbOffset;
    private RectF tagTextBounds;
    /**
     * Inset applied on all sides of the clip rectangle.
     */
    int clipMargin;

    /**
     * Loaded in layoutSwingEvents and used as pixels per 1000 time units, both for spacing swings
     * and for the draw shift.
     */
    float outerRadius;

    /**
     * Copy of the last setProgress value; the draw methods read it to compute the shift.
     */
    int progress;

    /**
     * -1 means no swing is drawn focused.
     */
    private int focusIndex = -1;

    /**
     * Base for timed entries; the layouts read time in the same unit as the bar's max.
     */
    public static class TimedEntry {
        public int time;
    }

    /**
     * Copies a SwingEvent and adds the larger radii used when it is focused, plus a color and
     * bounds that layoutSwingEvents fills in.
     */
    protected class FocusedSwingEvent extends SwingEvent {

        public FocusedSwingEvent(SwingEvent evt, float focusInnerRadius, float focusOuterRadius) {
            super(evt.shot, evt.swingInfo, evt.time, evt.innerRadius, evt.outerRadius,
                    evt.outerColor, evt.index);
            this.focusInnerRadius = focusInnerRadius;
            this.focusOuterRadius = focusOuterRadius;
        }

        int color;

        RectF bounds;
        float focusInnerRadius;
        float focusOuterRadius;

    }

    protected ArrayList<FocusedSwingEvent> focusItems = new ArrayList<FocusedSwingEvent>();

    /**
     *
     * コンストラクタです。
     *
     *
     * @param context
     */
    public AriakeSeekBar(Context context) {
        super(context);
        init(context);
    }

    /**
     *
     * コンストラクタです。
     *
     *
     * @param context
     * @param attrs
     */
    public AriakeSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    /**
     *
     * コンストラクタです。
     *
     *
     * @param context
     * @param attrs
     * @param defStyle
     */
    public AriakeSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     *
     * スイングイベントを全てクリアします。
     *
     */
    public void clearSwingEvents() {
        synchronized (focusItems) {
            focusItems.clear();
        }
    }

    /**
     * 各インスタンスを初期化します。
     *
     *
     * @param context
     */
    void init(Context context) {
        innerPaint.setAntiAlias(true);
        outerPaint.setAntiAlias(true);
        this.context = context;
        markerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.live_type_marker_small);

        tagTextPaint.setAntiAlias(true);
        tagTextPaint.setTextSize(getResources().getDimension(R.dimen.playback_detail_tag_text_size));
        tagTextPaint.setColor(getResources().getColor(R.color.detail_tag_font_color));
        tagTextPaint.setTextAlign(Align.CENTER);
        tagTextBounds = new RectF();

        // A max of 0 keeps both layouts idle until setSwingEvents supplies a positive duration.
        super.setMax(0);


        clipMargin = (int) getResources().getDimension(R.dimen.playback_seekbar_clip_margin);


    }

    void drawTagEvents(Canvas canvas) {
        synchronized (tagEvents) {
            // Shifts left by outerRadius per 1000 progress units; tags without bounds are skipped,
            // and every label uses the shared tagTextBounds bottom as its baseline.
            float move = (outerRadius * progress / 1000);
            for (TaggedRegion tag : tagEvents) {
                if (tag.getBounds() != null) {
                    canvas.drawBitmap(markerBitmap, tag.getBounds().left - move, tag.getBounds().top, null);
                    canvas.drawText(tag.getLabel(), tag.getBounds().centerX() - move, tagTextBounds.bottom, tagTextPaint);

                }
            }
        }
    }

    protected void layoutTagEvents(Rect bounds) {
        synchronized (tagEvents) {
            // Uses the same x formula as the swings, but with the radius read straight from
            // resources, and centers the marker on that x.
            Iterator<TaggedRegion> iterator = tagEvents.iterator();
            int max = getMax();
            if (max <= 0) {
                return;
            }
            float tagHeight = markerBitmap.getHeight();
            float tagWidth = markerBitmap.getWidth();
            int w = bounds.width();
            float radius = getResources().getDimension(R.dimen.playback_detail_circle_out_radius);
            int offset = thumbOffset;
            while (iterator.hasNext()) {
                TaggedRegion tag = iterator.next();
                // With radius 10, id 5000, max 10000, a 400 px track and thumbOffset 16, the
                // marker center is 50 + 16 + 200 = 266.
                float circleSize = (tag.getId() / 1000.0f) * radius;
                int item = (int) (((float) tag.getId() / max) * w);
                RectF bounds1 = new RectF();
                bounds1.left = circleSize + offset + item - (tagWidth / 2);
                bounds1.right = circleSize + offset + item + (tagWidth / 2);
                bounds1.top = bounds.top + getResources().getDimension(R.dimen.playback_detail_tag_top_margin);
                bounds1.bottom = bounds1.top + tagHeight;
                // Bounds and label are written into the caller's TaggedRegion objects, since
                // setTagEventList keeps that list itself.
                tag.setBounds(bounds1);

                // tagTextBounds is one rect shared by all tags, so the last tag's values remain;
                // every tag gets the same top, so the values agree.
                tagTextBounds.top = bounds1.top + getResources().getDimension(R.dimen.playback_detail_tag_text_top_margin);
                tagTextBounds.bottom = tagTextBounds.top + FontUtil.getTextHeight(
                        FontUtil.getTypeface(context, FontUtil.FontFace.ROMAN),
                        (int) getResources().getDimension(R.dimen.detail_data_tag_text_size));
                tag.setLabel(String.format("%02d", tag.getKind()));

            }
        }

    }

    /**
     * フィードに設定するスイングイベントのリストを設定します。
     *
     *
     * @param events
     *            フィードのスイングイベント
     * @param max
     *            フィードの最大時間
     */
    public void setSwingEvents(List<SwingEvent> events, int max) {
        AppLogger.logDebug("AriakeSeekBar", "[setSwingEventList] called. duration:" + max);
        // setMax comes first so that the layout below and in onLayout sees the new duration.
        setMax(max);
        clearSwingEvents();
        Iterator<SwingEvent> iterator = events.iterator();

        final Resources res = context.getResources();
        float focusInnerRadius = res.getDimension(R.dimen.playback_detail_focus_circle_radius);
        float focusOuterRadius = res.getDimension(R.dimen.playback_detail_focus_circle_out_radius);

        synchronized (focusItems) {
            while (iterator.hasNext()) {
                // The focus radii are read once per call and given to every wrapped event.
                focusItems.add(new FocusedSwingEvent(iterator.next(), focusInnerRadius, focusOuterRadius));
            }
        }
        // Lays out now only if the view already has a size and max is positive; otherwise onLayout
        // does it.
        if ((getWidth() != 0 || getHeight() != 0) && getMax() > 0) {
            // The track rect starts at the view's left, loses the horizontal padding on the right
            // and ends vertically at top padding plus thumb offset.
            trackBounds.set(getLeft(), 0, getRight() - (getPaddingLeft() + getPaddingRight()),
                    getPaddingTop() + getThumbOffset());
            layoutSwingEvents(trackBounds);
        }
        invalidate();
    }

    void drawSwingEvents(Canvas canvas) {
        synchronized (focusItems) {
            Iterator<FocusedSwingEvent> iterator = focusItems.iterator();
            int max = getMax();
            float move = (outerRadius * progress / 1000);
            AppLogger.logDebug("AriakeSeekBar", "mRadius:" + outerRadius + ", mProgress:" + progress + ", move:" +  move + ", max" + max);
            // index counts every item, laid out or not, so focusIndex matches the list position.
            int index = 0;
            while (iterator.hasNext()) {
                FocusedSwingEvent evt = iterator.next();
                if (evt.bounds != null) {
                    outerPaint.setColor(evt.outerColor);
                    innerPaint.setColor(evt.color);
                    // Each swing is drawn as an outer ring in its outer color and an inner dot in
                    // its swing-type color; the focused one uses the larger focus radii.
                    if (index != focusIndex){
                        canvas.drawCircle(evt.bounds.centerX() - move, evt.bounds.centerY(), evt.outerRadius, outerPaint);
                        canvas.drawCircle(evt.bounds.centerX() - move, evt.bounds.centerY(), evt.innerRadius, innerPaint);
                    } else {
                        canvas.drawCircle(evt.bounds.centerX() - move, evt.bounds.centerY(), evt.focusOuterRadius, outerPaint);
                        canvas.drawCircle(evt.bounds.centerX() - move, evt.bounds.centerY(), evt.focusInnerRadius, innerPaint);

                    }
                }
                index++;
            }
        }

    }

    protected void layoutSwingEvents(Rect bounds) {
        synchronized (focusItems) {
            Iterator<FocusedSwingEvent> iterator = focusItems.iterator();
            int max = getMax();
            if (max <= 0) {
                return;
            }
            int w = bounds.width();
            outerRadius = getResources().getDimension(R.dimen.playback_detail_circle_out_radius);
            int offset = thumbOffset;
            while (iterator.hasNext()) {
                FocusedSwingEvent event = iterator.next();
                float circleSize = (event.time / 1000.0f) * outerRadius;
                // With outerRadius 10, time 5000, max 10000, width 400 and thumbOffset 16, left is
                // 50 + 16 + 200 = 266; at progress 5000 the draw later subtracts 50.
                int item = (int) (event.time / (float) max * w);
                RectF bounds1 = new RectF();
                bounds1.left = circleSize + offset + item;
                bounds1.top = bounds.top;
                // The width is one outer diameter, so centerX is left plus outerRadius; top 0 and
                // the track height as bottom put centerY at half that height.
                bounds1.right = bounds1.left + event.outerRadius * 2;
                bounds1.bottom = bounds.height();

                event.bounds = bounds1;

                event.color = event.swingInfo.getColor3(getContext());
            }
        }

    }

    /**
     * フォーカスすべきスイングのインデックスを指定します。
     *
     *
     */
    public void setForcusShotIndex(int index) {
        // Logs the old index before replacing it; there is no invalidate here, so the new focus
        // shows at the next draw.
        AppLogger.logDebug("AriakeSeekBar", "event list index:" + focusItems.size() + " forcus index:" + focusIndex);
        focusIndex = index;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Draws the overlays inside contentBounds only, then restores the canvas to its saved
        // count before the stock seek bar draws on top; synchronized with setProgress.
        Rect clip = canvas.getClipBounds();
        int saveCount = canvas.getSaveCount();
        canvas.save();
        canvas.clipRect(contentBounds);

        drawTagEvents(canvas);

        drawSwingEvents(canvas);

        canvas.restore();


        canvas.clipRect(clip);

        canvas.restoreToCount(saveCount);

        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        thumbOffset = getThumbOffset();


        trackBounds.set(getLeft(), 0, getRight() - (getPaddingLeft() + getPaddingRight()),
                getPaddingTop() + getThumbOffset());
        // clipView must be set before the first layout. contentBounds is the clip view's width
        // centered in this view and its height, inset by clipMargin. For example, a view 1080
        // wide, a clip 600 wide and a margin of 10 give left 250 and right 830.
        int width = clipView.getWidth();
        int height = clipView.getHeight();
        int start = (getWidth() - width) / 2;
        contentBounds.set(start + clipMargin, clipMargin, getWidth() - (start + clipMargin), height - clipMargin);

        // Relayouts on every layout pass, not only on change, whenever there is data and a
        // positive max.
        if (focusItems.size() > 0 && getMax() > 0) {
            layoutSwingEvents(trackBounds);
        }

        if (tagEvents.size() > 0 && getMax() > 0) {
            layoutTagEvents(trackBounds);
        }

    }

    /**
     * lightcurtainのviewを設定します。
     *
     *
     * @param view
     */
    public void setClipView(View view) {
        clipView = view;
    }

    @Override
    public synchronized void setProgress(int progress) {
        // Stored before super.setProgress and followed by invalidate, so the overlays shift along
        // with the thumb.
        this.progress = progress;
        super.setProgress(progress);
        invalidate();
    }

    /**
     * タグイベントをリストを設定します。
     *
     *
     * @param tagList
     *            設定するタグのリスト
     */
    public void setTagEventList(List<TaggedRegion> tagList) {
        // The caller's list is kept, not copied, and is later used as the lock for tag layout and
        // drawing.
        tagEvents = tagList;
        if ((getWidth() != 0 || getHeight() != 0) && getMax() > 0) {
            trackBounds.set(getLeft(), 0, getRight() - (getPaddingLeft() + getPaddingRight()),
                    getPaddingTop() + getThumbOffset());
            layoutTagEvents(trackBounds);
        }
        invalidate();
    }

}

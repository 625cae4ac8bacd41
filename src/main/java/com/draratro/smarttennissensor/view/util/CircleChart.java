/*
 * Turns per-part shot counts into ring segments and keeps their paths and touch regions on each
 * ShapeStyle. buildShapes runs on every size change and on update(), and onDraw and hitTest only
 * read what it stored. Call setup before the view is sized, and call update after clearParts and
 * addPart, because adding parts alone builds no shapes. The pressed index links touch handling to
 * drawing, which tints the pressed part or the centre with the tap colour.
 */
package com.draratro.smarttennissensor.view.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Doughnut chart of the day's swing kinds. Each part is a ShapeStyle whose stroke width holds its
 * shot count; the part with the most shots is drawn wider. Tapping a part or the centre is
 * reported through PartClickListener.
 */
public class CircleChart extends View {

    public interface PartClickListener {
        void onCenterClicked();

        void onPartClicked(int index);
    }

    /**
     * Sentinels for pressed and hitTest results; both are negative so they never clash with a list
     * index.
     */
    private static final int NONE = -1;
    private static final int CENTER = -2;

    private final List<ShapeStyle> parts = new ArrayList<ShapeStyle>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path centerPath = new Path();
    private final Region centerRegion = new Region();
    private PartClickListener listener;

    private int outerDiameter;
    private int innerDiameter;
    private int bestOuterDiameter;
    private int bestInnerDiameter;
    private int tapColor;
    private int blankSize;
    private int shadowColor;
    private int zeroColor;

    /**
     * Sum of all part counts, set by buildShapes; when it is 0, onDraw draws the plain zero-colour
     * ring instead of the parts.
     */
    private int total = 0;
    /**
     * List index of the part held down, or NONE or CENTER.
     */
    private int pressed = NONE;

    public CircleChart(Context context) {
        this(context, null);
    }

    public CircleChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint.setStyle(Paint.Style.FILL);
        // The shadow layer of a filled path is drawn only in software.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * @param dashedWidth      outer diameter of the ring
     * @param dashedDiameter   inner diameter of the ring
     * @param bestMarkSize     outer diameter of the part with the most shots
     * @param bestMarkDiameter inner diameter of the part with the most shots
     * @param tapColor         colour of a pressed part or centre
     * @param blankSize        gap between two parts, in pixels on the outer edge
     * @param shadowColor      colour of the parts' shadow
     * @param zeroColor        colour of the ring when there are no shots
     */
    public void setup(int dashedWidth, int dashedDiameter, int bestMarkSize, int bestMarkDiameter,
            int tapColor, int blankSize, int shadowColor, int zeroColor) {
        this.outerDiameter = dashedWidth;
        this.innerDiameter = dashedDiameter;
        this.bestOuterDiameter = bestMarkSize;
        this.bestInnerDiameter = bestMarkDiameter;
        this.tapColor = tapColor;
        this.blankSize = blankSize;
        this.shadowColor = shadowColor;
        this.zeroColor = zeroColor;
    }

    /** Hides the chart and drops any press until display() is called. */
    public void reset() {
        pressed = NONE;
        setVisibility(INVISIBLE);
    }

    public void clearParts() {
        parts.clear();
        total = 0;
    }

    public void addPart(ShapeStyle part) {
        parts.add(part);
    }

    public void setOnPartsClickedListener(PartClickListener listener) {
        this.listener = listener;
    }

    /** Recomputes the parts' shapes from their counts and redraws. */
    public void update() {
        buildShapes();
        invalidate();
    }

    public void display() {
        setVisibility(VISIBLE);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        buildShapes();
    }

    /**
     * Before layout, getWidth and getHeight are 0, so the centre is (0,0) and regions are clipped
     * to an empty area; onSizeChanged rebuilds them once the real size is known.
     */
    private void buildShapes() {
        total = 0;
        int best = 0;
        for (ShapeStyle part : parts) {
            total += part.getStrokeWidth();
            best = Math.max(best, part.getStrokeWidth());
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        Region clip = new Region(0, 0, getWidth(), getHeight());

        centerPath.reset();
        // The centre hit area always uses the normal inner diameter, even where the widest part's
        // inner edge differs.
        centerPath.addCircle(cx, cy, innerDiameter / 2f, Path.Direction.CW);
        centerRegion.setPath(centerPath, clip);

        int shown = 0;
        for (ShapeStyle part : parts) {
            // Only parts with a nonzero count take space, so zero-count parts do not add gaps.
            if (part.getStrokeWidth() > 0) shown++;
        }
        // The gap is given as a length on the outer edge; one part alone fills the ring.
        float gap = (shown > 1 && outerDiameter > 0)
                ? (float) Math.toDegrees(blankSize / (outerDiameter / 2f)) : 0f;

        // Canvas angles start at 3 o'clock and grow clockwise, so -90 puts the first part at 12
        // o'clock.
        float start = -90f;
        for (ShapeStyle part : parts) {
            int count = part.getStrokeWidth();
            // Clearing path and region stops onDraw from drawing the part and hitTest from
            // reporting it, including stale shapes from an earlier build.
            if (total == 0 || count == 0) {
                part.setPath(null);
                part.setRegion(null);
                continue;
            }
            // Counts 3 and 1 give total 4, so sweeps of 270 and 90 degrees.
            float sweep = 360f * count / total;
            // Every part tied for the highest count is drawn at the wider size.
            boolean isBest = count == best;
            float outer = (isBest ? bestOuterDiameter : outerDiameter) / 2f;
            float inner = (isBest ? bestInnerDiameter : innerDiameter) / 2f;
            // Half the gap is cut from each end of the slice so gaps sit evenly between parts; the
            // 0.5 degree floor keeps a tiny part visible when the gap would swallow it.
            Path path = ringSegment(cx, cy, inner, outer, start + gap / 2f,
                    Math.max(sweep - gap, 0.5f));
            Region region = new Region();
            region.setPath(path, clip);
            part.setPath(path);
            part.setRegion(region);
            // Advances by the full sweep, not the trimmed one, so the slices still cover exactly
            // 360 degrees.
            start += sweep;
        }
    }

    private static Path ringSegment(float cx, float cy, float inner, float outer, float start,
            float sweep) {
        Path path = new Path();
        // A single part fills the whole ring: with the default winding fill, an inner circle drawn
        // opposite to the outer one is left as a hole.
        if (sweep >= 360f) {
            path.addCircle(cx, cy, outer, Path.Direction.CW);
            path.addCircle(cx, cy, inner, Path.Direction.CCW);
            return path;
        }
        // Traces the outer arc forward, then the inner arc backward from the end angle; closing
        // the path joins the two into one closed slice.
        path.arcTo(new RectF(cx - outer, cy - outer, cx + outer, cy + outer), start, sweep, true);
        path.arcTo(new RectF(cx - inner, cy - inner, cx + inner, cy + inner), start + sweep,
                -sweep, false);
        path.close();
        return path;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        if (total == 0) {
            paint.clearShadowLayer();
            paint.setColor(zeroColor);
            canvas.drawPath(ringSegment(cx, cy, innerDiameter / 2f, outerDiameter / 2f, 0, 360f),
                    paint);
        } else {
            // The shadow needs the software layer set in the constructor, and it is cleared
            // afterwards so the centre highlight and zero ring draw without it.
            paint.setShadowLayer(4f, 0f, 2f, shadowColor);
            for (int i = 0; i < parts.size(); i++) {
                ShapeStyle part = parts.get(i);
                // Parts with no path, either zero-count or not yet built, are skipped.
                if (part.getPath() == null) continue;
                paint.setColor(pressed == i ? tapColor : part.getColor());
                canvas.drawPath(part.getPath(), paint);
            }
            paint.clearShadowLayer();
        }
        if (pressed == CENTER) {
            paint.setColor(tapColor);
            canvas.drawPath(centerPath, paint);
        }
    }

    private int hitTest(int x, int y) {
        // The centre is tested first, so it wins where it overlaps a part.
        if (centerRegion.contains(x, y)) return CENTER;
        for (int i = 0; i < parts.size(); i++) {
            Region region = parts.get(i).getRegion();
            if (region != null && region.contains(x, y)) return i;
        }
        return NONE;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int hit = hitTest((int) event.getX(), (int) event.getY());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressed = hit;
                invalidate();
                // Claiming DOWN only over a target lets taps on empty corners pass through to
                // views behind.
                return hit != NONE;
            case MotionEvent.ACTION_UP:
                // A click fires only when the finger lifts over the same target it went down on.
                if (hit != NONE && hit == pressed && listener != null) {
                    if (hit == CENTER) {
                        listener.onCenterClicked();
                    } else {
                        // Reports the part's getOrder value, not its position in this list.
                        listener.onPartClicked(parts.get(hit).getOrder());
                    }
                }
                pressed = NONE;
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                pressed = NONE;
                invalidate();
                return true;
            default:
                // Keeps taking moves while something is pressed; a move does not change pressed,
                // so the highlight stays until UP or CANCEL.
                return pressed != NONE;
        }
    }
}

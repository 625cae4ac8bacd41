/*
 * A RelativeLayout that wires a draggable left sweep, a scroll bar, a detail timeline and zoom
 * buttons together, and turns their pixel positions into times for a CurtainListener. Pixels
 * convert to milliseconds by dividing by the width left between the two curtains, multiplying by
 * the current scale's duration, then adding totalStart. setRange passes the visible range to the
 * scroll bar and timeline, while setTotalRange sets the window and the totalStart/totalEnd anchor.
 * The children are looked up in onFinishInflate, so setters need inflation first, and setScale
 * must come before any conversion.
 */
package com.draratro.smarttennissensor.view.parts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.data.Tag;
import com.draratro.smarttennissensor.data.VideoEvent;
import com.draratro.smarttennissensor.view.util.TimeScales.TimeScale;

import java.util.EventListener;
import java.util.List;

/**
 * カーテンを格納するレイアウトで、時間的な範囲の制御も行う
 */
@SuppressLint("HandlerLeak")
public class AriakeCurtain extends RelativeLayout implements View.OnClickListener, AriakeCuratainSweep.SweepListener, AriakeDetailTimeLine.AriakeDetailTimeLineEventListener {

	TimeScale scale;
	RelativeLayout zoomOutArea, zoomInArea;
	ImageView zoomOutButton, zoomInButton;
	AriakeCuratainSweep leftSweep;
	AriakeCurratinScrollBar scrollBar;
	protected GestureDetector gestureDetector = null;
	float leftCurtainWidth, rightCurtainWidth;
	AriakeDetailTimeLine timeLine;
    CurtainListener listener = null;

	public AriakeCurtain(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AriakeCurtain(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (!isInEditMode()) {
			// The widths are read outside the layout editor only; in the editor both stay 0.
			leftCurtainWidth = getResources().getDimension(R.dimen.curtain_width);
			rightCurtainWidth = getResources().getDimension(R.dimen.right_curtain_width);
		}
	}

	public AriakeCurtain(Context context) {
		super(context);
		if (!isInEditMode()) {
			leftCurtainWidth = getResources().getDimension(R.dimen.curtain_width);
			rightCurtainWidth = getResources().getDimension(R.dimen.right_curtain_width);
		}
	}

    /**
     * Example: a width of 1000 px with curtains of 80 and 120 px leaves 800 px.
     */
    private float getMovingArea() {
    	return getWidth() - (leftCurtainWidth + rightCurtainWidth);
    }

	/**
	 * Uses the same ratio as pixelToTime, but with a caller-given scale instead of the stored one.
	 */
	public double positionToTime(TimeScale range) {
		return (leftSweep.getPoint()/ getMovingArea()) * range.getDurationMillis();
	}
    public void clearTimeLine() {
    	timeLine.updateLayout();
    }

	@Override
	public void onSweepMoved(float pos) {
        if (listener == null) return;
        double offset = pixelToTime(pos);
        // Only the start moves with the sweep; the end stays at totalEnd.
        listener.onScrollRange((long) offset + totalStart, totalEnd);
	}

    /**
     * viewStart/viewEnd are set by setRange; totalStart/totalEnd are set by setTotalRange and
     * serve as the base for converted times.
     */
    long viewStart, viewEnd, totalStart, totalEnd;
	public void setRange(long from, long to) {
		viewStart = from;
		viewEnd = to;
		scrollBar.setRange(from, to);
		timeLine.setRange(from, to);
    }

    @Override
    public void onMovieSelected(VideoEvent event) {
        listener.onVideoEventSelected(event);
    }

    void zoom(boolean isIn) {
        if (listener == null) return;
        // Zoom centres on the middle of the total range, so 0..120000 gives 60000, and passes the
        // sweep's time as the start.
        long ad = (totalEnd - totalStart)/2;
        listener.onZoomRequested(isIn, totalStart + ad, totalStart + (long) pixelToTime(leftSweep.getPoint()));
    }
	
	public void setZoomEnabled(boolean zoomInEnabled, boolean zoomOutEnabled) {
		zoomOutButton.setEnabled(zoomOutEnabled);
		zoomOutArea.setEnabled(zoomOutEnabled);
		zoomInButton.setEnabled(zoomInEnabled);
		zoomInArea.setEnabled(zoomInEnabled);
	}

	/**
	 * Example: 200 px over an 800 px area with a 60000 ms scale gives 15000 ms.
	 */
	double pixelToTime(float f) {
		return (f / getMovingArea()) * scale.getDurationMillis();
	}
    public void resetSweep() {
        leftSweep.resetPosition();
    }
	public void setTotalRange(long from, long to) {
		scrollBar.setOffsetRange(from, to);
        timeLine.setWindow(from, to);
        totalEnd = to;
        totalStart = from;
	}

	@Override
	public void onPositionTapped(float f) {
        if (listener == null) return;
		double offset = pixelToTime(f);
        // A tap zooms in centred on the tapped time.
        listener.onZoomRequested(true, totalStart + (long) offset, totalStart + (long) pixelToTime(leftSweep.getPoint()));
	}

    @Override
    public void onWindowChanged(long start, long end) {
        if (listener != null) {
            double offset = (leftSweep.getPoint()/ getMovingArea()) * scale.getDurationMillis();
            listener.onRangeChanged(start, end, start + (long) offset);
        }
        // scrollTo acts only when the position changes, so moving to 1 first makes the return to 0
        // a real change. The scroll bar is then awakened and redrawn with its new metrics.
        scrollBar.scrollTo(1, 0);
        scrollBar.scrollTo(0, 0);
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Both the button icon and its surrounding area trigger the same zoom.
		case R.id.cutain_zoomout_area:
		case R.id.cutain_zoomout:
            zoom(false);
			break;
		case R.id.cutain_zoomin_area:
		case R.id.cutain_zoomin:
            zoom(true);
			break;
		default:
			break;
		}
	}

	@Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (isInEditMode()) return;
        timeLine = (AriakeDetailTimeLine) findViewById(R.id.cuartain_time_line);
        timeLine.setAriakeDetailTimeLineEventListener(this);
        // Offset by the left curtain width so timeline positions start after the left curtain.
        timeLine.setHorizontalOffset((int) getResources().getDimension(R.dimen.curtain_width));
        leftSweep = (AriakeCuratainSweep) findViewById(R.id.cuartain_sweep_left);
        if (leftSweep != null) {
            leftSweep.setAriakeCuratainSweepEventListener(this);
            // Also lays the sweep out at that width and zeroes its position.
            leftSweep.setMinWidth(leftSweep.getMinimumWidth());
        }
        zoomOutButton = (ImageView) findViewById(R.id.cutain_zoomout);
        zoomOutButton.setOnClickListener(this);
        zoomInButton = (ImageView) findViewById(R.id.cutain_zoomin);
        zoomInButton.setOnClickListener(this);
        zoomOutArea = (RelativeLayout) findViewById(R.id.cutain_zoomout_area);
        zoomInArea = (RelativeLayout) findViewById(R.id.cutain_zoomin_area);
        zoomOutArea.setOnClickListener(this);
        zoomInArea.setOnClickListener(this);
        scrollBar = (AriakeCurratinScrollBar) findViewById(R.id.cutain_scrollbar);
	}

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The sweep's limit is the layout width minus the right curtain, recomputed only when the
		// size changes and before the children are laid out.
		if (changed && leftSweep != null) {
            int width = (int) getResources().getDimension(R.dimen.right_curtain_width);
            leftSweep.setMaxWidth(getWidth() - width);
        }
		super.onLayout(changed, l, t, r, b);
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	public void setAriakeCurtainEventListener(CurtainListener l) {
		listener = l;
	}
	public void setData(List<AriakeDetailTimeLine.SwingItem> timeData) {
		timeLine.setData(timeData);
	}
    public void setMovieData(List<VideoEvent> timeData) {
        timeLine.setMovieData(timeData);
    }
	public void setScale(TimeScale scale) {
		scrollBar.setScale(scale);
		timeLine.setScale(scale);
		this.scale = scale;
	}
	public void setTagData(List<Tag> tagData) {
		timeLine.setTagData(tagData);
	}
    public interface CurtainListener extends EventListener {
		public void onRangeChanged(long start, long end, long min);
        public void onZoomRequested(boolean isIn, long center, long start);
        public void onVideoEventSelected(VideoEvent movieData);
        public void onScrollRange(long start, long end);

    }
}

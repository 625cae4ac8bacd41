/*
 * A View that gives the framework's horizontal scrollbar its metrics from stored time values:
 * range is endValue - startValue, offset is offsetStart - startValue, and extent is the scale's
 * duration, all cast to int. Example: range 0..60000, offsetStart 15000 and a 10000 ms scale give
 * a thumb one sixth long that starts a quarter of the way along.
 */
package com.draratro.smarttennissensor.view.parts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.draratro.smarttennissensor.view.util.TimeScales.TimeScale;

public class AriakeCurratinScrollBar extends View {
	public AriakeCurratinScrollBar(Context context) {
		super(context);
	}

	public AriakeCurratinScrollBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AriakeCurratinScrollBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
    long startValue, endValue, offsetStart, offsetEnd;

    public void setRange(long s, long e) {
        startValue = s;
        endValue = e;
    }

    public void setOffsetRange(long s, long e) {
        offsetEnd = e;
        offsetStart = s;
    }

    @Override
    protected int computeHorizontalScrollExtent() {
    	// No extent is reported before setScale is called or in the layout editor.
    	if (isInEditMode() || scale == null) return 0;
        return (int) scale.getDurationMillis();
    }

    @Override
    protected int computeHorizontalScrollOffset() {
    	if (isInEditMode()) return 0;
        return (int) (offsetStart - startValue);
    }

    @Override
    protected int computeHorizontalScrollRange() {
    	if (isInEditMode()) return 0;
        return (int) (endValue - startValue);
    }



    TimeScale scale;
    public void setScale(TimeScale scale) {
        this.scale = scale;
    }
}

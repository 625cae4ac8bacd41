/*
 * An ImageView whose right edge the user drags to set a position; it is laid out from x = 0, so
 * its width equals its right edge. ACTION_DOWN records the raw touch X and the right edge,
 * ACTION_MOVE sets the width from the finger's travel clamped to minWidth..maxWidth, and ACTION_UP
 * reports the result. Outside a drag, onLayout reports any new position. The reported value is
 * right - minWidth, so the resting width reports 0.
 */
package com.draratro.smarttennissensor.view.parts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AriakeCuratainSweep extends ImageView {

    /** ドラッグ開始時のタッチ位置 */
    private int lastRawX = -1;
    /** ドラッグ開始時の右端位置 */
    private int dragStartRight = 0;
    /** ドラッグ状態を保持（0: 待機中, 1: ドラッグ中） */
    private int dragState = 0;
    /** このウィンドウの最小幅（ピクセル） */
    private int minWidth = 0;
    /** このウィンドウの最大幅（ピクセル） */
    private int maxWidth = 0;

	public AriakeCuratainSweep(Context context) {
		super(context);
	}

	public AriakeCuratainSweep(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
    /**
     * When null, positions are still stored in point but not reported.
     */
    SweepListener listener = null;
    // 最後に通知したスイープ位置
    private float point = 0;
    private void notifyPosition(float f) {
    	point = f;
    	if (listener != null) listener.onSweepMoved(f);
    }

    public void resetPosition() {
        // Returns to the minimum width and zeroes point without notifying the listener.
        layout(0, getTop(), minWidth, getBottom());
		point = 0;
    }
    
    
    public AriakeCuratainSweep(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Returns this class's own limit, not ImageView's; setMaxWidth likewise does not call super.
	 */
	@Override
	public int getMaxWidth() {
		return maxWidth;
	}

	public int getMinWidth() {
		return minWidth;
	}

	protected float getPoint() {
		return point;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Positions are not reported mid-drag, and comparing with point avoids sending the same
		// value again on every layout pass.
		if (dragState == 0 && point != (right - minWidth)) {
			notifyPosition(right - minWidth);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
        boolean ret = false;
        // Raw screen X is used so the view's own resizing does not shift the reference point.
        int curX = (int) event.getRawX();
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                dragState = 1;
                lastRawX = curX;
                dragStartRight = getRight();
                ret = true;
                break;

            case MotionEvent.ACTION_UP:
                dragState = 0;
				notifyPosition(getRight() - minWidth);
                ret = true;
                break;

            case MotionEvent.ACTION_MOVE:
                if (dragState == 1) {
                    ViewGroup.LayoutParams lp = getLayoutParams();
					// The new edge is measured from the right edge and touch position recorded on
					// DOWN.
                    int right = dragStartRight + (curX - lastRawX);
                    // 範囲制限をする
                    if (right < minWidth) {
                        right = minWidth;
                    }
                    // minWidth is applied first and maxWidth last, so maxWidth wins if they
                    // conflict. Example: minWidth 40, maxWidth 300, right edge 100 at DOWN, finger
                    // moves +250 gives 350, clamped to 300, and ACTION_UP reports 260.
                    if (right > maxWidth) {
                        right = maxWidth;
                    }
                    lp.width = right;
                    this.setLayoutParams(lp);
                    requestLayout();
                    invalidate();
                }
                ret = true;
                break;

            default:
                break;
        }		return ret;
	}

	protected void setAriakeCuratainSweepEventListener(SweepListener l) {
		listener = l;
	}
	@Override
	public void setMaxWidth(int maxWidth) {
		this.maxWidth = maxWidth;
	}

	public void setMinWidth(int minWidth) {
		this.minWidth = minWidth;
        layout(0, getTop(), this.minWidth, getBottom());
		point = 0;
	}
	protected interface SweepListener {
		public void onSweepMoved(float pos);
	}
}

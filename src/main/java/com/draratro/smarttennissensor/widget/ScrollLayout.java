/*
 * Animates this layout's scroll offset with a Scroller. animateScroll starts a timed scroll from
 * the scroller's current position and invalidates the view. During each redraw, computeScroll
 * moves the view to the scroller's interpolated position until the animation ends. An optional
 * listener gets onScrollStart when a scroll begins and onScrollEnd when it finishes, and the
 * scrolling flag links the two.
 */
package com.draratro.smarttennissensor.widget;

import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import java.util.EventListener;

/**
 * アニメーションでスクロールを行う独自のViewGroupです。
 *
 */
public class ScrollLayout extends RelativeLayout {

    /** Scroller */
    protected Scroller scroller;

    /** スクロールのリスナー */
    protected ScrollListener scrollListener = null;

    /** スクロールフラグ(アニメーションが終了した場合のみ、ScrollEndの通知を行うために使用します) */
    protected boolean scrolling = false;

    /**
     * コンストラクター
     */
    public ScrollLayout(Context context) {
        super(context);

        initScroller(context);
    }

    private void initScroller(Context context) {
        this.scroller = new Scroller(context);
    }

    /**
     * アニメーションで指定されたピクセル数分スクロールします。
     *
     * @param x スクロール量(水平方向)
     * @param y スクロール量(垂直方向)
     * @param speed アニメーションスクロールの時間(ミリ秒)
     */
    public void animateScroll(int x, int y, int speed) {
        // The flag is set before the scroll starts, so that the first computeScroll after the
        // animation ends reports onScrollEnd.
        scrolling = true;
        // x and y are offsets from the scroller's current position, not target positions: a
        // current x of 100 with x = -50 and speed 300 ends at 50 after 300 ms.
        scroller.startScroll(scroller.getCurrX(), scroller.getCurrY(), x, y,
                speed);
        if (scrollListener != null) {
            scrollListener.onScrollStart(scroller.getCurrX(),
                    scroller.getCurrY());
        }
        // The redraw makes the framework call computeScroll, which drives the animation.
        invalidate();
    }

    @Override
    public void computeScroll() {
        // computeScrollOffset returns true while the animation runs and updates currX and currY.
        // postInvalidate schedules the next frame so the loop continues.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        } else {
            // The scrolling check stops plain redraws from reporting onScrollEnd after a scroll
            // has already ended. Clearing the flag below means each animateScroll call produces at
            // most one onScrollEnd.
            if (scrollListener != null && scroller.isFinished() && scrolling) {
                scrollListener
                        .onScrollEnd(scroller.getCurrX(), scroller.getCurrY());
            }

            scrolling = false;
        }
    }

    /**
     * 水平方向のスクロール位置を取得します。
     *
     * @return 水平方向のスクロール位置
     */
    public int getCurrX() {
        // Returns the scroller's position, not the view's getScrollX.
        return scroller.getCurrX();
    }

    /**
     * 垂直方向のスクロール位置を取得します。
     *
     * @return 垂直方向のスクロール位置
     */
    public int getCurrY() {
        return scroller.getCurrY();
    }

    /**
     * スクロールのリスナーを設定します。
     *
     * @param listener スクロールのリスナー
     */
    public void setScrollLayoutListener(ScrollListener listener) {
        this.scrollListener = listener;
    }

    /**
     * スクロールリスナー
     */
    public interface ScrollListener extends EventListener {

        /**
         * スクロールが開始されるときに通知します。
         *
         * @param currX 水平方向のスクロール位置
         * @param currY 垂直方向のスクロール位置
         */
        void onScrollStart(int currX, int currY);

        /**
         * スクロールが終了したときに通知します。
         *
         * @param currX 水平方向のスクロール位置
         * @param currY 垂直方向のスクロール位置
         */
        void onScrollEnd(int currX, int currY);
    }
}

/*
 * Draws a swing animation of 12 racket frames, with a ball and a target marker over one of 26
 * impact spots. Construction decodes the ball and target bitmaps and starts a thread that fills
 * the racket frame list, while onLayout scales the spot positions and sets laidOut. setImpact
 * picks the chosen spot's rectangles, or holds the index until layout is done. start2 posts
 * message 0, whose handler waits for both flags and then invalidates; each onDraw while animating
 * posts the next message at least 50 ms after the previous frame and advances frame up to 11.
 */
package com.draratro.smarttennissensor.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.util.AppLogger;
import com.draratro.smarttennissensor.view.util.BitmapUtil;

import java.util.ArrayList;

/**
 * インパクト位置アニメーションImageView
 * 
 */
public class ImpactSpotAnime extends ImageView {

    private boolean dominantArm = false;
    /**
     * Ratio of the displayed drawable width to its bounds width, set in onLayout; spot coordinates
     * are multiplied by it.
     */
    private float magnification = 1.0f;
    /**
     * One slot per impact spot. onLayout fills x, y and sets index to the slot number, so spot i
     * describes impact index i.
     */
    private Spot[] spots = new Spot[26];
    /**
     * Rotation in degrees applied around the centre of drawRect before anything is drawn.
     */
    private float angle;
    private Rect drawRect;
    private Bitmap ballBitmap;
    /**
     * Four ball rectangles of shrinking size for the chosen spot, or null until setImpact runs
     * with a valid index.
     */
    private Rect[] ballRects;
    private Paint ballPaint;
    private Bitmap targetBitmap;
    /**
     * Four target rectangles of growing size for the chosen spot, or null in the same cases as
     * ballRects.
     */
    private Rect[] targetRects;
    private Paint targetPaint;
    /**
     * Animation step from 0 to 11. It indexes racketImages directly and decides which ball and
     * target sizes and alphas are drawn.
     */
    private int frame;
    private boolean animating = false;
    /**
     * Time of the last drawn animation frame in milliseconds, used by postFrame to space frames at
     * least 50 ms apart.
     */
    private long lastFrameTime = 0;
    /**
     * Set once onLayout has computed spot positions; setImpact, the handler and onDraw all wait
     * for it.
     */
    private boolean laidOut = false;
    /**
     * Set by the loader thread after racketImages is filled; onDraw draws nothing and the handler
     * keeps re-posting until it is true.
     */
    private boolean racketLoaded = false;
    /**
     * Impact index waiting for layout; -1 means nothing is pending.
     */
    private int pendingIndex = -1;

    private BitmapUtil imageLoader;
    /**
     * Racket frames in display order. It also serves as the lock shared by the loader thread,
     * onDraw and recycle.
     */
    private ArrayList<Bitmap> racketImages = new ArrayList<Bitmap>();

    /**
     * Sends message 0 so that it runs at least 50 ms after lastFrameTime. If the last frame was
     * drawn 30 ms ago, the message is delayed 20 ms; if 80 ms ago, it is sent at once.
     */
    private void postFrame(int frame, long lastFrameTime) {
        long nextDelay = System.currentTimeMillis() - lastFrameTime;
        if (nextDelay < 50) {
            this.handler.sendMessageDelayed(this.handler.obtainMessage(frame), 50 - nextDelay);
        } else {
            this.handler.obtainMessage(frame).sendToTarget();
        }
    }

    /**
     * Bound to the looper of the thread that constructs the view, so redraw and setImpact run on
     * that thread. Returning false lets the Handler's own handleMessage run too.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
            case 0:

                // Re-posts message 0 so the check repeats until the loader thread sets
                // racketLoaded.
                if (!racketLoaded) {
                    postFrame(0, 500);
                    break;
                }
                // Re-posts until onLayout has placed the spots, because rectangles cannot be
                // computed before then.
                if (!laidOut) {
                    postFrame(0, 200);
                    break;
                }

                // Applies an impact stored by setImpact before layout, reusing the stored angle.
                // Clearing the index afterwards keeps it from being applied again.
                if (pendingIndex >= 0) {
                    setImpact(angle, pendingIndex);
                    pendingIndex = -1;
                }
                redraw();
                break;
            }
            return false;
        }
    });

    public ImpactSpotAnime(Context context) {
        super(context);
        init2(context);
    }

    public ImpactSpotAnime(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImpactSpotAnime(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init2(context);
    }

    /**
     * 初期化
     */
    private void init2(Context context) {

        // The layout editor gets no bitmaps, no loader thread and no spots, so onLayout and onDraw
        // also return early there.
        if (isInEditMode()) {
            return;
        }

        imageLoader = new BitmapUtil(context);

        ballBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.live_ball);
        targetBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.live_target);

        this.ballPaint = new Paint();
        this.targetPaint = new Paint();
        this.drawRect = new Rect();
        // Every slot gets a Spot now, so onLayout and the rect methods can write and read fields
        // without null checks.
        for (int i = 0; i < this.spots.length; i++) {
            this.spots[i] = new Spot();
        }

        // Decoding 12 scaled frames happens off the constructing thread. The handler and onDraw
        // wait on racketLoaded instead of blocking.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Width and height read the same dimension, so every frame is scaled into a
                // square.
                final int width = (int) getResources().getDimension(R.dimen.livemode_impactspot_image_size);
                final int height = (int) getResources().getDimension(R.dimen.livemode_impactspot_image_size);

                if (racketImages != null) {
                    synchronized (racketImages) {
                        // The size check keeps the list from being filled twice.
                        if (racketImages.size() == 0) {
                            // The impact frame is decoded once and added four times, at indices 8
                            // to 11. Together with frames 01 to 07, plus 07 again at index 7, this
                            // gives exactly 12 entries, one per frame value 0 to 11.
                            Bitmap impact = imageLoader.decodeResourceScaled(R.drawable.racket_black_08, width, height);

                            racketImages.add(imageLoader.decodeResourceScaled(R.drawable.racket_black_01, width, height));
                            racketImages.add(imageLoader.decodeResourceScaled(R.drawable.racket_black_02, width, height));
                            racketImages.add(imageLoader.decodeResourceScaled(R.drawable.racket_black_03, width, height));
                            racketImages.add(imageLoader.decodeResourceScaled(R.drawable.racket_black_04, width, height));
                            racketImages.add(imageLoader.decodeResourceScaled(R.drawable.racket_black_05, width, height));
                            racketImages.add(imageLoader.decodeResourceScaled(R.drawable.racket_black_06, width, height));
                            racketImages.add(imageLoader.decodeResourceScaled(R.drawable.racket_black_07, width, height));
                            racketImages.add(imageLoader.decodeResourceScaled(R.drawable.racket_black_07, width, height));
                            racketImages.add(impact);
                            racketImages.add(impact);
                            racketImages.add(impact);
                            racketImages.add(impact);
                        }
                        racketLoaded = true;
                    }
                }
                AppLogger.logDebug("ImpactSpotAnime", "init() mRacketImageLoad = true");

            }

        }).start();
    }

    /**
     * ラケットとボールのlayout
     */
    private Rect[] computeBallRects(int impact) {
        // Returns four squares centred on the spot, with half-sides of 1.5r, r, 2r/3 and r/2. The
        // cast applies to radius before the integer arithmetic, so r = 12.8 gives half-sides 18,
        // 12, 8 and 6. onDraw uses entries 0 to 2 for frames 6 to 8 and entry 3 afterwards.
        Rect[] rects = null;
        // Negative indexes and indexes of spots.length (26) or more yield null, since the search
        // below matches none of them.
        if ((impact < 0) || (spots.length <= impact)) {
            return rects; // invalid index
        }
        ensureSpots();

        // Because onLayout sets spots[i].index to i, the search stops at pos == impact.
        int pos = spots.length;
        for (int i = 0; i < spots.length; i++) {
            if (spots[i].index == impact) {
                pos = i;
                break;
            }
        }

        final float radius = getResources().getDimension(R.dimen.livemode_impactspot_size_ball);

        rects = new Rect[4];

        rects[0] = new Rect();
        rects[0].left = spots[pos].x - (int) radius * 3 / 2;
        rects[0].right = spots[pos].x + (int) radius * 3 / 2;
        rects[0].top = spots[pos].y - (int) radius * 3 / 2;
        rects[0].bottom = spots[pos].y + (int) radius * 3 / 2;

        rects[1] = new Rect();
        rects[1].left = spots[pos].x - (int) radius;
        rects[1].right = spots[pos].x + (int) radius;
        rects[1].top = spots[pos].y - (int) radius;
        rects[1].bottom = spots[pos].y + (int) radius;

        rects[2] = new Rect();
        rects[2].left = spots[pos].x - (int) radius * 2 / 3;
        rects[2].right = spots[pos].x + (int) radius * 2 / 3;
        rects[2].top = spots[pos].y - (int) radius * 2 / 3;
        rects[2].bottom = spots[pos].y + (int) radius * 2 / 3;

        rects[3] = new Rect();
        rects[3].left = spots[pos].x - (int) radius * 1 / 2;
        rects[3].right = spots[pos].x + (int) radius * 1 / 2;
        rects[3].top = spots[pos].y - (int) radius * 1 / 2;
        rects[3].bottom = spots[pos].y + (int) radius * 1 / 2;

        return rects;
    }

    /**
     * インパクトスポットのlayout
     */
    private Rect[] computeSpeedRects(int impact) {
        // Like computeBallRects, but the squares grow, with half-sides r/5, r/4, r/3 and r/2; r =
        // 60 gives 12, 15, 20 and 30. onDraw uses entry frame - 8 for frames 8 to 11.
        Rect[] rects = null;
        if ((impact < 0) || (spots.length <= impact)) {
            return rects; // invalid index
        }
        ensureSpots();

        int pos = spots.length;
        for (int i = 0; i < spots.length; i++) {
            if (spots[i].index == impact) {
                pos = i;
                break;
            }
        }

        final float radius = getResources().getDimension(R.dimen.livemode_impactspot_size_speed);

        rects = new Rect[4];

        rects[0] = new Rect();
        rects[0].left = spots[pos].x - (int) radius * 1 / 5;
        rects[0].right = spots[pos].x + (int) radius * 1 / 5;
        rects[0].top = spots[pos].y - (int) radius * 1 / 5;
        rects[0].bottom = spots[pos].y + (int) radius * 1 / 5;

        rects[1] = new Rect();
        rects[1].left = spots[pos].x - (int) radius * 1 / 4;
        rects[1].right = spots[pos].x + (int) radius * 1 / 4;
        rects[1].top = spots[pos].y - (int) radius * 1 / 4;
        rects[1].bottom = spots[pos].y + (int) radius * 1 / 4;

        rects[2] = new Rect();
        rects[2].left = spots[pos].x - (int) radius * 1 / 3;
        rects[2].right = spots[pos].x + (int) radius * 1 / 3;
        rects[2].top = spots[pos].y - (int) radius * 1 / 3;
        rects[2].bottom = spots[pos].y + (int) radius * 1 / 3;

        rects[3] = new Rect();
        rects[3].left = spots[pos].x - (int) radius * 1 / 2;
        rects[3].right = spots[pos].x + (int) radius * 1 / 2;
        rects[3].top = spots[pos].y - (int) radius * 1 / 2;
        rects[3].bottom = spots[pos].y + (int) radius * 1 / 2;
        return rects;
    }

    private void ensureSpots() {

    }

    /**
     * invalidate only schedules onDraw; drawing happens later on the UI thread.
     */
    private void redraw() {
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (isInEditMode()) {
            return;
        }

        // Spot positions are only recomputed when the bounds change, so repeated layouts at the
        // same size keep the current spots.
        if (changed) {

            int rw = 0;
            int rh = 0;
            Drawable d = getDrawable();
            if (getDrawable() != null) {
                Rect rc = d.getBounds();
                rw = rc.width();
                rh = rc.height();
                // With adjustViewBounds, the width is scaled to the view height. Bounds 200x100 in
                // a 150 px tall view give rw = 300, rh = 150 and magnification 1.5. Without it,
                // magnification stays 1.
                if (getAdjustViewBounds()) {
                    int vh = getHeight();
                    rw = (int) ((float) vh / (float) rh * (float) rw);
                    rh = vh;
                }
                this.magnification = (float) rw / rc.width();
                AppLogger.logDebug("ImpactSpotAnime", "magnification:" + this.magnification);
            } else {
                // With no drawable, the whole view is the drawing area, and magnification keeps
                // its previous value.
                rw = getWidth();
                rh = getHeight();
            }
            this.drawRect.set(0, 0, rw, rh);
            TypedArray posXes = getResources().obtainTypedArray(R.array.impactspotanime_pos_x_array);
            TypedArray posYes = getResources().obtainTypedArray(R.array.impactspotanime_pos_y_array);
            for (int i = 0; i < spots.length; i++) {
                this.spots[i].index = i;
                // Array entries are dimension resources converted to pixels and then scaled. A
                // missing entry yields 0.
                this.spots[i].x = (int) (posXes.getDimensionPixelSize(i, 0) * this.magnification);
                this.spots[i].y = (int) (posYes.getDimensionPixelSize(i, 0) * this.magnification);

                AppLogger.logDebug("ImapctSpotAnime", "impact position:" + this.spots[i].index + " x:" + this.spots[i].x + " y:"
                        + this.spots[i].y);
            }
            posXes.recycle();
            posYes.recycle();
            // From here on, setImpact computes rectangles directly instead of storing
            // pendingIndex.
            this.laidOut = true;
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    public void setDominantArm(boolean dominantArm) {
        this.dominantArm = dominantArm;
    }

    /**
     * Frees the bitmaps. Racket frames are freed only after loading has finished, under the list
     * lock, and the list is then set to null, so onDraw skips racket drawing afterwards.
     */
    public void recycle() {
        if (ballBitmap != null) {
            ballBitmap.recycle();
            ballBitmap = null;
        }
        if (targetBitmap != null) {
            targetBitmap.recycle();
            targetBitmap = null;
        }

        if (racketImages != null && racketLoaded) {
            synchronized (racketImages) {
                for (Bitmap bmp : racketImages) {
                    bmp.recycle();
                }
                racketImages.clear();
                racketImages = null;
            }
        }
    }

    /**
     * The angle always takes effect. The impact index is either turned into rectangles now, or
     * stored in pendingIndex for message 0 to apply after layout.
     */
    public void setImpact(float angle, int impact) {
        this.angle = angle;
        if (this.laidOut) {
            ballRects = computeBallRects(impact);
            targetRects = computeSpeedRects(impact);
        } else {
            this.pendingIndex = impact;
        }
    }

    /**
     * Jumps straight to frame 11, so the next draw shows racket entry 11 with the ball and target
     * at their final size and full alpha. animating is left as it was.
     */
    public void showLastImage() {
        AppLogger.logDebug("ImpactSpotAnime", "lastImage() in");
        frame = 11;
        handler.obtainMessage(0).sendToTarget();
    }

    /**
     * The message is only queued, so when start2 runs on the handler's thread, animating and
     * lastFrameTime are already set when the handler handles it.
     */
    public void start2() {
        reset();
        handler.obtainMessage(0).sendToTarget();
        this.lastFrameTime = System.currentTimeMillis();
        this.animating = true;
    }

    /**
     * Clearing animating stops onDraw from posting further frames.
     */
    public void reset() {
        this.frame = 0;
        this.animating = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isInEditMode()) {
            return;
        }
        if (!this.laidOut) {
            return;
        }

        if (!racketLoaded) {
            return;
        }

        if (this.angle != 0.0f) {
            // Canvas.rotate takes degrees; the rotation covers the racket, ball and target drawn
            // below.
            canvas.rotate(this.angle, drawRect.centerX(), drawRect.centerY());
        }

        if (this.racketImages != null) {
            synchronized (this.racketImages) {
                // Any frame outside 0 to 11 falls back to the last entry.
                if (frame >= 0 && frame <= 11) {
                    canvas.drawBitmap(this.racketImages.get(this.frame), null, drawRect, null);
                } else {
                    canvas.drawBitmap(this.racketImages.get(11), null, drawRect, null); // last image
                }
            }
        }

        // The ball appears from frame 6 on. Frame 6 draws entry 0 at alpha 102, frame 7 entry 1 at
        // 153, frame 8 entry 2 at 204, and frames 9 to 11 entry 3 at 255.
        if (this.ballRects != null && (this.frame < 0 || this.frame >= 6)) {
            if (6 <= frame && frame <= 11) {
                if (this.frame < 9) {
                    this.ballPaint.setAlpha((int) (255 * (0.4 + ((this.frame - 6) * 0.2))));
                    canvas.drawBitmap(this.ballBitmap, null, this.ballRects[this.frame - 6], this.ballPaint);
                } else {
                    this.ballPaint.setAlpha(255);
                    canvas.drawBitmap(this.ballBitmap, null, this.ballRects[3], this.ballPaint);
                }

            } else {
                // last image
                this.ballPaint.setAlpha(255);
                // A negative frame shows the ball at its final size.
                canvas.drawBitmap(this.ballBitmap, null, this.ballRects[3], this.ballPaint);
            }
        }

        // The target appears from frame 8 on, with entries 0 to 3 at alphas 102, 153, 204 and 255;
        // a negative frame draws entry 3 at full alpha.
        if (this.targetRects != null && (this.frame < 0 || this.frame >= 8)) {
            if (8 <= frame && frame <= 11) {
                this.targetPaint.setAlpha((int) (255 * (0.4 + ((this.frame - 8) * 0.2))));
                canvas.drawBitmap(this.targetBitmap, null, this.targetRects[this.frame - 8], this.targetPaint);
            } else {
                // last image
                this.targetPaint.setAlpha(255);
                canvas.drawBitmap(this.targetBitmap, null, this.targetRects[3], this.targetPaint);
            }
        }

        // Each draw schedules the next one, keeping frames at least 50 ms apart. frame stops at
        // 11, and the loop keeps redrawing it while animating stays true, until reset clears the
        // flag.
        if (this.animating) {
            postFrame(0, this.lastFrameTime);

            this.lastFrameTime = System.currentTimeMillis();
            if (this.frame < 11) {
                this.frame += 1;
            }
        }
    }

    /**
     * One impact position in view pixels, already scaled by magnification.
     */
    private class Spot {
        int x;
        int y;
        int index;
    }
}

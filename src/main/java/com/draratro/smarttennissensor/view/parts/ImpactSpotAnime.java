/*
 * Plays a 12-frame racket animation and, late in it, fades in a ball and a target at the shot's
 * impact spot, rotated by the shot's angle. The constructor loads the ball and target bitmaps and
 * the list of frame ids. onLayout then fixes bounds and scale, decodes the frames at that size and
 * places the 26 impact spots. setShotData picks the rotation and rectangles for one spot. The
 * caller steps the animation with setAnimeFrameIndex and scheduleFrame, which invalidates through
 * handler. onDraw draws the frame, ball and target, then notifies the FrameListener.
 */
package com.draratro.smarttennissensor.view.parts;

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

import com.draratro.smarttennissensor.AppStyleables;
import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.data.ShotData;
import com.draratro.smarttennissensor.util.AppLogger;
import com.draratro.smarttennissensor.view.util.BitmapUtil;
import com.draratro.smarttennissensor.view.util.ShotDataUtil;
import com.draratro.smarttennissensor.view.util.ShotDataUtil.ViewShotData;

import java.util.ArrayList;

public class ImpactSpotAnime extends ImageView {

    private BitmapUtil bitmapLoader;

    /**
     * Created in a field initializer, so messages run on the looper of the thread that builds the
     * view.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch(msg.what) {
                case MSG_REFRESH : {
                    refresh();
                    break;
                }
            }
            return false;
        }
    });
    private static final int MSG_REFRESH = 0;

    private Bitmap ballBitmap;
    private Bitmap targetBitmap;

    private Paint ballPaint;
    private Paint targetPaint;

    private Rect bounds;
    private Rect[] ballRects;
    private Rect[] targetRects;
    private float rotation;

    /**
     * Impact spots 0 to 25. Every index, x and y stays 0 until onLayout fills them, so setShotData
     * needs a prior layout to get real rectangles.
     */
    private ImpactPosition[] positions = new ImpactPosition[26];
    private int[] animeResourceIds;

    public interface FrameListener {
        public void onFrameDrawn();
    }
    private FrameListener listener;

    /**
     * Holds 12 bitmaps after a layout; slots past the end of the resource list share one bitmap
     * object.
     */
    private ArrayList<Bitmap> frames = new ArrayList<Bitmap>();
    /**
     * Ratio of the drawn width to the drawable's own width. It is set in onLayout and applied to
     * the impact positions and to the ball and target sizes.
     */
    private float scale = 1;

    private boolean pending = false;

    /**
     * Values 0 to 11 animate. Negative or larger values draw the final state: the last frame with
     * the smallest ball and largest target, both fully opaque.
     */
    private int frameIndex = 0;
    private boolean dominantArm = false;

    /**
     * Time of the previous scheduleFrame call, used to space refreshes apart.
     */
    private long lastFrameTime = 0;

    public ImpactSpotAnime(Context context) {
        this(context, null);
    }

    public ImpactSpotAnime(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImpactSpotAnime(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // Fallback frame list, also used when the attribute is absent or resolves to 0.
        int resourceId = R.array.racket_anime_white;

        TypedArray a = context.obtainStyledAttributes(attrs, AppStyleables.StyleableIds.ImpactSpotAnime, defStyle, defStyle);
        if (a!=null) {
            resourceId = a.getResourceId(0, 0);
            if (resourceId==0) {
                resourceId = R.array.racket_anime_white;
            }
            a.recycle();
        }

        loadResources(context, resourceId);
    }

    private void loadResources(Context context, int resourceId) {
        // In the layout editor nothing is loaded, and onDraw and onLayout return early to match.
        if (isInEditMode()) {
            return;
        }

        bitmapLoader = new BitmapUtil(context);

        ballBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.live_ball);
        targetBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.live_target);

        ballPaint = new Paint();
        targetPaint = new Paint();

        bounds = new Rect();

        for (int i = 0; i < positions.length; i++) {
            positions[i] = new ImpactPosition();
        }

        // The array must hold at least one entry, because onLayout reads its last id. Entries past
        // the twelfth are never drawn.
        TypedArray arrays = getResources().obtainTypedArray(resourceId);
        animeResourceIds = new int[arrays.length()];
        for (int i = 0; i < arrays.length(); i++) {
            animeResourceIds[i] = arrays.getResourceId(i, 0);
        }
        arrays.recycle();

    }

    private void refresh() {
        invalidate();
    }

    private class ImpactPosition {
        int index;
        int x;
        int y;
    }

    /**
     * Finds the slot whose index matches, then builds four rectangles centred on it. Their
     * half-sizes shrink from 3/2 to 1, 2/3 and 1/2 of the scaled ball size. For a scaled width of
     * 20 the half-widths are 30, 20, 13 and 10, because the cast to int happens before the integer
     * multiply and divide.
     */
    private Rect[] ballRects(int index) {
        Rect[] rects = null;
        // An index with no matching slot yields null.
        if ((index >= 0) && (positions.length > index)) {
            int i = 0;
            while ((i < positions.length) && (positions[i].index != index)) {
                ++i;
            }
            if (i == positions.length) {
                return null;
            }
            float width = scale * ballBitmap.getWidth();
            float height = scale * ballBitmap.getHeight();
            rects = new Rect[4];
            rects[0] = new Rect();
            rects[0].left = positions[i].x - (int)width*3/2;
            rects[0].right = positions[i].x + (int)width*3/2;
            rects[0].top = positions[i].y - (int)height*3/2;
            rects[0].bottom = positions[i].y + (int)height*3/2;
            rects[1] = new Rect();
            rects[1].left = positions[i].x - (int)width;
            rects[1].right = positions[i].x + (int)width;
            rects[1].top = positions[i].y - (int)height;
            rects[1].bottom = positions[i].y + (int)height;
            rects[2] = new Rect();
            rects[2].left = positions[i].x - (int)width*2/3;
            rects[2].right = positions[i].x + (int)width*2/3;
            rects[2].top = positions[i].y - (int)height*2/3;
            rects[2].bottom = positions[i].y + (int)height*2/3;
            rects[3] = new Rect();
            rects[3].left = positions[i].x - (int)width*1/2;
            rects[3].right = positions[i].x + (int)width*1/2;
            rects[3].top = positions[i].y - (int)height*1/2;
            rects[3].bottom = positions[i].y + (int)height*1/2;
        }
        return rects;
    }

    /**
     * Same lookup as ballRects, but the four target rectangles grow, with half-sizes of 1/5, 1/4,
     * 1/3 and 1/2 of the scaled target bitmap. A scaled width of 100 gives half-widths of 20, 25,
     * 33 and 50.
     */
    private Rect[] targetRects(int index){
        Rect[] rects = null;
        if ((index >= 0) && (positions.length > index)) {
            int i = 0;
            while ((i < positions.length) && (positions[i].index != index)) {
                ++i;
            }
            if (i == positions.length) {
                return null;
            }
            float width = scale * targetBitmap.getWidth();
            float height = scale * targetBitmap.getHeight();
            rects = new Rect[4];
            rects[0] = new Rect();
            rects[0].left = positions[i].x - (int)width*1/5;
            rects[0].right = positions[i].x + (int)width*1/5;
            rects[0].top = positions[i].y - (int)height*1/5;
            rects[0].bottom = positions[i].y + (int)height*1/5;
            rects[1] = new Rect();
            rects[1].left = positions[i].x - (int)width*1/4;
            rects[1].right = positions[i].x + (int)width*1/4;
            rects[1].top = positions[i].y - (int)height*1/4;
            rects[1].bottom = positions[i].y + (int)height*1/4;
            rects[2] = new Rect();
            rects[2].left = positions[i].x - (int)width*1/3;
            rects[2].right = positions[i].x + (int)width*1/3;
            rects[2].top = positions[i].y - (int)height*1/3;
            rects[2].bottom = positions[i].y + (int)height*1/3;
            rects[3] = new Rect();
            rects[3].left = positions[i].x - (int)width*1/2;
            rects[3].right = positions[i].x + (int)width*1/2;
            rects[3].top = positions[i].y - (int)height*1/2;
            rects[3].bottom = positions[i].y + (int)height*1/2;
        }
        return rects;
    }

    /**
     * Leaves frames null and the bitmaps recycled, so call it only once the view will not be drawn
     * or laid out again.
     */
    public void recycleBitmaps() {
        if (ballBitmap!=null) {
            ballBitmap.recycle();
            ballBitmap = null;
        }
        if (targetBitmap!=null) {
            targetBitmap.recycle();
            targetBitmap = null;
        }
        if (frames!=null) {
            for (Bitmap b : frames) {
                b.recycle();
            }
            frames.clear();
            frames = null;
        }
    }

    public void scheduleFrame(int delay) {
        // Measures the time since the previous call; if it is under delay, the refresh is posted
        // for the remainder. With delay 50 and 20 ms elapsed, the refresh runs 30 ms later.
        // lastFrameTime records the call time, not the refresh time.
        long time = System.currentTimeMillis() - lastFrameTime;
        if (time < delay) {
            handler.sendMessageDelayed(handler.obtainMessage(MSG_REFRESH), delay - time);
        } else {
            handler.obtainMessage(MSG_REFRESH).sendToTarget();
        }
        lastFrameTime = System.currentTimeMillis();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isInEditMode()) {
            return;
        }

        // Rotation is applied first, so the background frame, ball and target all turn about the
        // centre of bounds.
        if (rotation!=0) {
            canvas.rotate(rotation, bounds.centerX(), bounds.centerY());
        }

        // Draw background
        if (frameIndex>=0 && frameIndex < 12) {
            canvas.drawBitmap(frames.get(frameIndex), null, bounds, null);
        } else {
            canvas.drawBitmap(frames.get(11), null, bounds, null);
        }

        // Draw ball
        if (ballRects != null && (frameIndex<0 || frameIndex>=6)) {
            // Frames 6, 7 and 8 use rectangles 0 to 2 with alpha 255 times 0.4, 0.6 and 0.8,
            // giving 102, 153 and 204, so the ball shrinks as it fades in. Frames 9 to 11 use the
            // smallest rectangle at full opacity.
            if (6<=frameIndex && frameIndex<12) {
                if (frameIndex<9) {
                    int alpha = (int) (255.0 * (0.4 + (frameIndex - 6) * 0.2));
                    ballPaint.setAlpha(alpha);
                    canvas.drawBitmap(ballBitmap, null, ballRects[frameIndex-6], ballPaint);
                } else {
                    ballPaint.setAlpha(255);
                    canvas.drawBitmap(ballBitmap, null, ballRects[3], ballPaint);
                }
            } else {
                ballPaint.setAlpha(255);
                canvas.drawBitmap(ballBitmap, null, ballRects[3], ballPaint);
            }
        }

        // Draw target
        if (targetRects != null && (frameIndex<0 || frameIndex>=8)) {
            // Frames 8 to 11 map to target rectangles 0 to 3 with alpha 102, 153, 204 and 255, so
            // the target grows while fading in, starting two frames after the ball appears.
            if (8<=frameIndex && frameIndex<12) {
                int alpha = (int) (255.0 * (0.4 + (frameIndex - 8) * 0.2));
                targetPaint.setAlpha(alpha);
                canvas.drawBitmap(targetBitmap, null, targetRects[frameIndex-8], targetPaint);
            } else {
                targetPaint.setAlpha(255);
                canvas.drawBitmap(targetBitmap, null, targetRects[3], targetPaint);
            }
        }

        // Runs after every draw, so a listener can advance frameIndex and call scheduleFrame for
        // the next step.
        if (listener!=null) {
            listener.onFrameDrawn();
        }

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (isInEditMode()) {
            return;
        }

        // Bounds, frames and positions are rebuilt only when the layout changes; otherwise the
        // earlier ones are kept.
        if (changed) {
            int width, height;
            Drawable drawable = getDrawable();
            if (drawable!=null) {
                Rect r = drawable.getBounds();
                width = r.width();
                height = r.height();
                // With adjustViewBounds the width follows the view height at the drawable's aspect
                // ratio. A 400 by 600 drawable in a 300 pixel tall view gives width 200, height
                // 300 and scale 0.5.
                if (getAdjustViewBounds()) {
                    width = (int)((float) getHeight() / height * width);
                    height = getHeight();
                }
                scale = width/(float)r.width();
                AppLogger.logDebug("ImpactSpotAnime", "magnification:" + scale);
            } else {
                width = getWidth();
                height = getHeight();
            }
            bounds.set(0, 0, width, height);

            int num = animeResourceIds.length;

            // Decoded once and reused for every slot at or beyond num, so those slots share a
            // single bitmap.
            Bitmap lastBitmap = bitmapLoader.decodeResourceScaled(animeResourceIds[num-1], width, height);

            // Always 12 frames; missing ones repeat the last image
            frames.clear();
            for (int i=0; i<12; i++) {
                if (i<num) {
                    frames.add(bitmapLoader.decodeResourceScaled(animeResourceIds[i], width, height));
                } else {
                    frames.add(lastBitmap);
                }
            }

            TypedArray xs = getResources().obtainTypedArray(R.array.impactspotanime_pos_x_array);
            TypedArray ys = getResources().obtainTypedArray(R.array.impactspotanime_pos_y_array);
            for (int i = 0; i < positions.length; i++) {
                // Each slot's index equals its position, which is the value ballRects and
                // targetRects search for. Coordinates are multiplied by scale to match the drawn
                // frames.
                positions[i].index = i;
                positions[i].x = (int)(xs.getDimensionPixelSize(i, 0)*scale);
                positions[i].y = (int)(ys.getDimensionPixelSize(i, 0)*scale);
                AppLogger.logDebug("ImapctSpotAnime", "impact position:" + positions[i].index + " x:" + positions[i].x
                        + " y:" + positions[i].y);
            }
            xs.recycle();
            ys.recycle();

        }
        super.onLayout(changed, left, top, right, bottom);
    }

    public void setAnimeFrameIndex(int index) {
        frameIndex = index;
    }

    public void setDominantArm(boolean dominant) {
        dominantArm = dominant;
    }

    public void setListener(FrameListener li) {
        listener = li;
    }

    public void setShotData(ShotData data) {
        ViewShotData viewData = ShotDataUtil.createViewShotData(data, getContext());
        rotation = viewData.theta;
        // Call setDominantArm before this method, because the sign flip is applied only here.
        if (dominantArm) {
            rotation = -rotation;
        }
        ballRects = ballRects(viewData.impactPoint);
        targetRects = targetRects(viewData.impactPoint);
    }

    /**
     * Works like the ShotData overload but takes an already converted ViewShotData.
     */
    public void setShotData(ViewShotData data) {
        rotation = data.theta;
        if (dominantArm) {
            rotation = -rotation;
        }
        ballRects = ballRects(data.impactPoint);
        targetRects = targetRects(data.impactPoint);
    }

}

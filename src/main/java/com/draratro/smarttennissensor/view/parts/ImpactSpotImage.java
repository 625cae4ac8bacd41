/*
 * Draws a racket bitmap, rotated by a swing angle, with a ball and a target marker centred on one
 * of 26 impact spots. onLayout sizes the racket rect from the drawable, derives the scale, decodes
 * the racket bitmap for the chosen colour and loads the spot positions from two resource arrays
 * scaled by that factor. setShotData takes the shot's angle (negated for left-handers) and impact
 * point, builds the ball and target rects from the matching spot, and asks for a redraw. onDraw
 * then rotates the canvas about the racket centre and paints all three bitmaps. setRacketType has
 * to be called before a layout with changed bounds, because that is the only place the racket
 * bitmap is decoded.
 */
package com.draratro.smarttennissensor.view.parts;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.data.PlayerProfile;
import com.draratro.smarttennissensor.util.AppLogger;
import com.draratro.smarttennissensor.view.util.BitmapUtil;
import com.draratro.smarttennissensor.view.util.ShotDataUtil;

/**
 * Impact Spot Image.
 */
public class ImpactSpotImage extends ImageView {
    /**
     * Log tag used by every debug message in this view.
     */
    private final String TAG = ImpactSpotImage.class.getSimpleName();

    /**
     * Racket colour and its drawable.
     */
    public enum RacketType{
        White(R.drawable.livemode_video_racket_white),
        Black(R.drawable.livemode_video_racket_black);

        /**
         * Drawable resource that onLayout decodes at the laid-out racket size.
         */
        int drawableId;
        RacketType(int drawableId){this.drawableId = drawableId;}
    };

    /**
     * One impact spot: index is set to its array position in onLayout, and x and y are view pixels
     * after scaling.
     */
    private class SpotPoint{
        int index;
        int x;
        int y;
    }

    private BitmapUtil racketRenderer;
    private Bitmap racketBitmap;
    private Bitmap ballBitmap;
    private Bitmap targetBitmap;
    private Paint racketPaint;
    private Paint targetPaint;
    private Rect racketRect; // racket (x, y, width, height)
    private Rect hitPointRect;  // hit pos Rect
    private Rect speedPointRect;
    /**
     * Indices 0 to 25 are read from the x and y resource arrays in onLayout.
     */
    private SpotPoint[] impactSpots = new SpotPoint[26];
    /**
     * Degrees passed to canvas.rotate; zero skips the rotation, and the value is kept until the
     * next non-null shot.
     */
    private float swingAngle;
    /**
     * Ratio of laid-out racket width to drawable bounds width; stays at its last value when there
     * is no drawable.
     */
    private float scale = 1.0f;
    private boolean leftHanded = false;
    private RacketType racketType;

    public ImpactSpotImage(Context context) {
        super(context);
        initView(context);
    }

    public ImpactSpotImage(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImpactSpotImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        // In the layout editor nothing is created, and onDraw and onLayout test the same flag, so
        // they never reach the uncreated fields.
        if (! this.isInEditMode()) {

            this.racketRenderer = new BitmapUtil(context);
            ballBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.live_ball);
            targetBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.live_target);

            racketPaint = new Paint();
            racketPaint.setAlpha(255);
            targetPaint = new Paint();
            targetPaint.setAlpha(255);

            racketRect = new Rect();

            // Spots are created empty here and only get positions in onLayout, so a marker set
            // before the first layout sits at the origin for point 0 and is not drawn otherwise.
            for (int i=0; i< impactSpots.length; i++)
            {
                impactSpots[i] = new SpotPoint();
            }
        }
    }

    public void setDominantArm(PlayerProfile.HandPreference dominantArm) {
        // Only LEFT_HAND selects left-handed; any other value, null included, means right-handed.
        this.leftHanded = (dominantArm == PlayerProfile.HandPreference.LEFT_HAND);
    }

    public void setRacketType(RacketType racketType) {
        this.racketType = racketType;
    }

    /**
     * Calc the ball setting rect, with the ball size scaled like the racket.
     *
     * @param point
     *            the number of the impact point
     */
    private void setBallSetRect(int point) {
        AppLogger.logDebug(TAG,	"[setBallSetRect] called. " +
                "point:" + point + ", mSpotPoint.length:" + impactSpots.length);

        // Points outside 0..25 clear the ball rect, so onDraw shows no markers.
        if (point < 0 || impactSpots.length <= point) {
            hitPointRect = null;
            return;
        }

        int index;
        // After onLayout each spot's index equals its position, so this stops at position point.
        for (index=0; index<impactSpots.length; index++)
        {
            if (impactSpots[index].index == point)
            {
                break;
            }
        }

        if (index == impactSpots.length) {
            hitPointRect = null;
            return;
        }

        // Ball size follows the racket scale, e.g. a 40 px ball at scale 1.5 is 60 px.
        float ballWidth = ballBitmap.getWidth() * scale;
        float ballHeight = ballBitmap.getHeight() * scale;

        hitPointRect = new Rect();
        // The cast binds before the division, so an odd size loses a pixel: 61 px gives half 30
        // and a 60 px rect. Spot (120, 200) with a 60 px ball gives left 90, right 150, top 170,
        // bottom 230.
        hitPointRect.left   = impactSpots[index].x - (int)ballWidth/2;
        hitPointRect.right  = impactSpots[index].x + (int)ballWidth/2;
        hitPointRect.top    = impactSpots[index].y - (int)ballHeight/2;
        hitPointRect.bottom = impactSpots[index].y + (int)ballHeight/2;
    }


    /**
     * Same lookup and centring as setBallSetRect but sized from the target bitmap; it yields null
     * in the same cases, so both rects are null together.
     */
    private void setSpeedSetRect(int point) {

        if (point < 0 || impactSpots.length <= point) {
            speedPointRect = null;
            return;
        }

        int index;
        for (index=0; index<impactSpots.length; index++)
        {
            if (impactSpots[index].index == point)
            {
                break;
            }
        }

        if (index == impactSpots.length) {
            speedPointRect = null;
            return;
        }

        float targetWidth = targetBitmap.getWidth() * scale;
        float targetHeight = targetBitmap.getHeight() * scale;

        speedPointRect = new Rect();
        speedPointRect.left   = impactSpots[index].x - (int)targetWidth/2;
        speedPointRect.right  = impactSpots[index].x + (int)targetWidth/2;
        speedPointRect.top    = impactSpots[index].y - (int)targetHeight/2;
        speedPointRect.bottom = impactSpots[index].y + (int)targetHeight/2;
    }

    /**
     * (non-Javadoc)
     *
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (! this.isInEditMode()) {
            // rotate canvas
            if (swingAngle != 0) canvas.rotate(swingAngle, racketRect.centerX(), racketRect.centerY());
            canvas.drawBitmap(racketBitmap, null, racketRect, racketPaint);
            AppLogger.logDebug(TAG,"RacketRect = "+ racketRect.toString());

            // Markers are drawn only when a valid impact point has set both rects.
            if (hitPointRect != null && speedPointRect != null) {
                AppLogger.logDebug(TAG,"mHitPointRect = "+ hitPointRect.toString());
                AppLogger.logDebug(TAG,"mSpeedPointRect = "+ speedPointRect.toString());
                // The ball uses racketPaint; both paints are fully opaque.
                canvas.drawBitmap(ballBitmap, null, hitPointRect, racketPaint);
                canvas.drawBitmap(targetBitmap, null, speedPointRect, targetPaint);
            }
        }
    }

    /**
     * Sizes the racket rect and scales the impact spot positions.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (! this.isInEditMode()) {
            // Positions and the racket bitmap are rebuilt only when the bounds change.
            if (changed) {
                int realracketWidth = 0;
                int realracketHeight = 0;

                if (this.getDrawable() != null) {
                    Rect drawableBounds = this.getDrawable().getBounds();

                    realracketWidth = drawableBounds.width();
                    realracketHeight = drawableBounds.height();

                    // keep the aspect ratio, fitting the view height
                    if (this.getAdjustViewBounds()) {
                        // Fits the drawable to the view height and keeps its aspect ratio: bounds
                        // 200x400 in a view 600 high give ratio 1.5, a 300x600 racket and scale
                        // 300/200 = 1.5. Without adjust-view-bounds the width is unchanged and
                        // scale is 1.0.
                        float scaleratio = (float)this.getHeight() / realracketHeight;

                        realracketWidth = (int)(realracketWidth * scaleratio);
                        realracketHeight = this.getHeight();
                    }

                    scale = (float)realracketWidth/drawableBounds.width();
                    AppLogger.logDebug(TAG, "mScale:" + scale);
                } else {
                    // With no drawable the racket fills the whole view.
                    realracketWidth = this.getWidth();
                    realracketHeight = this.getHeight();
                }

                // The racket sits at the view origin, so the scaled spot coordinates share that
                // origin.
                this.racketRect.set(0, 0, realracketWidth, realracketHeight);

                if (racketType != null) {
                    this.racketBitmap = racketRenderer.decodeResourceScaled(racketType.drawableId, realracketWidth, realracketHeight);
                }

                // Both arrays are read with a default of 0 and recycled once the loop is done.
                TypedArray spotPosX = getResources().obtainTypedArray(R.array.impactspotanime_pos_x_array);
                TypedArray spotPosY = getResources().obtainTypedArray(R.array.impactspotanime_pos_y_array);

                for (int i=0; i< impactSpots.length; i++)
                {
                    impactSpots[i].index = i;
                    // Resource pixels times scale, e.g. 80 px at scale 1.5 becomes 120.
                    impactSpots[i].x = (int)(spotPosX.getDimensionPixelSize(i,0)*scale);
                    impactSpots[i].y = (int)(spotPosY.getDimensionPixelSize(i,0)*scale);
                    AppLogger.logDebug(TAG, "impact position:"+impactSpots[i].index +" x:" + impactSpots[i].x + " y:"+impactSpots[i].y);
                }

                spotPosX.recycle();
                spotPosY.recycle();
            }

            // The parent layout runs only outside edit mode.
            super.onLayout(changed, left, top, right, bottom);
        }
    }

    /**
     * Set Shot Data to ImagePointer.
     *
     * @param viewShotData shot data (including swing angle and impact point)
     */
    public void setShotData(ShotDataUtil.ViewShotData viewShotData) {
        // A null shot clears both markers but keeps the previous swing angle.
        if(viewShotData != null){
            swingAngle = viewShotData.theta;
            // Mirrors the rotation direction for left-handed players.
            if (leftHanded) swingAngle = -swingAngle;

            setBallSetRect(viewShotData.impactPoint);
            setSpeedSetRect(viewShotData.impactPoint);
        }else{
            hitPointRect = null;
            speedPointRect = null;
        }

        this.invalidate();	//		reDraw
    }
}

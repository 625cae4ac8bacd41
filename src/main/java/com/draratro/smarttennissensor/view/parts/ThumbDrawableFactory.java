/*
 * Builds a two-state seek bar thumb drawable by rendering two offscreen views into bitmaps. Each
 * view draws a stroked ring and a filled inner circle with the shared paints, the pressed one
 * using the pressed radius dimensions. createStateDrawable lays each view out, draws it onto a
 * square bitmap sized from the pressed outer circle dimension, and registers the results as the
 * not-pressed and pressed states.
 */
package com.draratro.smarttennissensor.view.parts;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;

import com.draratro.smarttennissensor.R;

public class ThumbDrawableFactory {

    Context context;

    Paint ringPaint;

    Paint fillPaint;

    public ThumbDrawableFactory(Context context) {
        this.context = context;
        initPaints();
    }

    /**
     * Both paints use the thumb color: ringPaint outlines the outer circle at the thickness
     * dimension, fillPaint fills the inner circle.
     */
    private void initPaints() {
        Resources res = context.getResources();
        ringPaint = new Paint();
        ringPaint.setAntiAlias(true);

        ringPaint.setColor(res.getColor(R.color.playback_compare_seekBar_thumb_color));
        ringPaint.setStyle(Paint.Style.STROKE);
        // A stroke is centered on the circle's edge, so half its width reaches beyond the outer
        // radius.
        ringPaint.setStrokeWidth(res.getDimension(R.dimen.playback_compare_seekBar_thumb_circle_thickness));

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(res.getColor(R.color.playback_compare_seekBar_thumb_color));

    }

    public StateListDrawable createStateDrawable() {
        Resources res = context.getResources();
        // The pressed outer size sizes both bitmaps, so the thumb keeps the same bounds in either
        // state and only the drawn radii change.
        final int circleSize = (int) res.getDimension(R.dimen.playback_compare_seekBar_thumb_outer_circle_size_pressed);

        NormalThumbView normalThumbView = new NormalThumbView(context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.width = circleSize;
        params.height = circleSize;
        normalThumbView.setLayoutParams(params);
        normalThumbView.measure(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        Bitmap normalBitmap = Bitmap.createBitmap(circleSize, circleSize, Bitmap.Config.ARGB_8888);
        Canvas normalCanvas = new Canvas(normalBitmap);
        // Layout gives the view bounds before drawing; the circles themselves are placed from the
        // dimension, not from the view's measured size.
        normalThumbView.layout(0, 0,
                normalThumbView.getMeasuredWidth(),
                normalThumbView.getMeasuredHeight());
        normalThumbView.draw(normalCanvas);

        PressedThumbView pressedThumbView = new PressedThumbView(context);
        ViewGroup.LayoutParams pParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        pParams.width = circleSize;
        pParams.height = circleSize;
        pressedThumbView.setLayoutParams(pParams);
        pressedThumbView.measure(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        Bitmap pressedBitmap = Bitmap.createBitmap(circleSize, circleSize, Bitmap.Config.ARGB_8888);
        Canvas pressedCanvas = new Canvas(pressedBitmap);
        pressedThumbView.layout(0, 0,
                pressedThumbView.getMeasuredWidth(),
                pressedThumbView.getMeasuredHeight());
        pressedThumbView.draw(pressedCanvas);

        // The first entry matches whenever the thumb is not pressed and the second when it is;
        // wrapping with the resources gives each bitmap the display density.
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{-android.R.attr.state_pressed},
                new BitmapDrawable(res, normalBitmap));
        drawable.addState(new int[]{android.R.attr.state_pressed},
                new BitmapDrawable(res, pressedBitmap));
        return drawable;
    }

    /**
     * Inner class, so it uses the factory's context and paints; centers both circles in a
     * pressed-size square using the pressed radii.
     */
    class PressedThumbView extends View {

        public PressedThumbView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Resources res = context.getResources();
            final float centerPosition = res.getDimension(R.dimen.playback_compare_seekBar_thumb_outer_circle_size_pressed) / 2;
            canvas.drawCircle(
                    centerPosition,
                    centerPosition,
                    res.getDimension(R.dimen.playback_compare_seekBar_thumb_outer_circle_radius_pressed),
                    ringPaint);
            canvas.drawCircle(
                    centerPosition,
                    centerPosition,
                    res.getDimension(R.dimen.playback_compare_seekBar_thumb_inner_circle_radius_pressed),
                    fillPaint);
            super.onDraw(canvas);
        }
    }

    /**
     * Same layout as the pressed view but with the normal outer and inner radius dimensions.
     */
    class NormalThumbView extends View {

        public NormalThumbView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Resources res = context.getResources();
            final float centerPosition = res.getDimension(R.dimen.playback_compare_seekBar_thumb_outer_circle_size_pressed) / 2;
            canvas.drawCircle(
                    centerPosition,
                    centerPosition,
                    res.getDimension(R.dimen.playback_compare_seekBar_thumb_outer_circle_radius),
                    ringPaint);
            canvas.drawCircle(
                    centerPosition,
                    centerPosition,
                    res.getDimension(R.dimen.playback_compare_seekBar_thumb_inner_circle_radius),
                    fillPaint);
            super.onDraw(canvas);
        }

    }
}

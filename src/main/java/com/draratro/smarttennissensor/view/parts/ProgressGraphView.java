/*
 * Fills the whole view with a left-to-right gradient from a half-transparent version of the
 * progress graph colour to the opaque colour. The colours are read once at construction and used
 * on every draw.
 */
package com.draratro.smarttennissensor.view.parts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.draratro.smarttennissensor.R;

public class ProgressGraphView extends View {

    Paint paint = new Paint();
    private int fadedColor = Color.WHITE;
    private int color = Color.WHITE;

    public ProgressGraphView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressGraphView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadColors(context);
    }

    /**
     * Public, so it can reread the colour resource later; the new colours show on the next draw.
     */
    public void loadColors(Context context) {
        float [] hsv = new float[3];
        color = context.getResources().getColor(R.color.progress_graph_color);
        Color.colorToHSV(color, hsv);
        // Same hue, saturation and value as the base colour, with alpha 0x80, which is about half
        // opacity.
        fadedColor = Color.HSVToColor(0x80, hsv);
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onDraw(Canvas canvas) {
        final int width = getWidth();
        final int height = getHeight();

        // A zero width would give a gradient of zero length, so nothing is drawn.
        if (width == 0) {
            return;
        }

        paint.setStrokeWidth(1.0f);
        paint.setAntiAlias(true);
        paint.setColor(color);

        // Rebuilt each draw so it always spans the current width; CLAMP holds the end colours
        // beyond the gradient's end points.
        Shader shader = new LinearGradient(
                0, 0, width, 0, fadedColor, color, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        canvas.drawRect(new RectF(0, 0, width, height), paint);
    }

}

/*
 * Draws a vertical column of filled dots centered on the view's width, using a radius, gap and
 * color read from resources at construction.
 */
package com.draratro.smarttennissensor.view.parts;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.util.AppLogger;

/**
 * Viewを継承した点線を引くためのViewです。
 *
 */
public class AriakeDottedLineView extends View {

    private Paint dotPaint = new Paint();

    private float dotMargin;

    private float dotRadius;
    /**
     * A value of -1 makes onDraw draw nothing; loadResources replaces it with the resource color.
     */
    private int dotColor = -1;

    public AriakeDottedLineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadResources(context);
    }

    public AriakeDottedLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadResources(context);
    }

    public AriakeDottedLineView(Context context) {
        super(context);
        loadResources(context);
    }

    /**
     * リソースのロードを行います。
     *
     */
    private void loadResources(Context context) {
        Resources res = context.getResources();
        dotRadius = res.getDimension(R.dimen.progress_dotted_line_radius);
        dotMargin = res.getDimension(R.dimen.progress_dotted_line_margin);
        dotColor = res.getColor(R.color.progress_dotted_line_color);
    }

    /**
     * 自身の描画処理を行います。
     * 事前に指定したdotColorに指定された色で、dotRadiusの大きさの円をdotMarginの間隔をあけて垂直に並べて描画します。
     *
     */
    @Override
    protected void onDraw(Canvas canvas) {
        AppLogger.logDebug("AriakeDottedLineView", "called onDraw().");

        boolean isFirst = true;
        if (dotColor == -1) {
            // 表示色が不正の場合は描画しない。
            return;
        }
        float currentPoint = 0;
        // A zero stroke width with the paint's default fill style gives solid circles.
        dotPaint.setStrokeWidth(0);
        dotPaint.setAntiAlias(true);
        dotPaint.setColor(dotColor);

        int viewHeight = getHeight();
        int cx = getWidth() / 2;
        // The first dot's center is one diameter from the top, and each later one is a diameter
        // plus the gap further down. With radius 2, gap 4 and height 20, centers land at 4, 12 and
        // 20. The loop stops once the last center plus the radius is no longer below the height.
        while (viewHeight > currentPoint + dotRadius) {
            if (isFirst) {
                currentPoint += dotRadius * 2;
                isFirst = false;
            } else {
                currentPoint += dotRadius * 2 + dotMargin;
            }
            canvas.drawCircle(cx, currentPoint, dotRadius, dotPaint);
        }
    }
}

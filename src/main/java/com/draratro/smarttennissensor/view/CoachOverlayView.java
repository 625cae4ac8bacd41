/*
 * Draws a darkened full-size mask with a capsule-shaped transparent hole near the bottom-right
 * corner, whose placement comes from dimension resources. The capsule is two circles joined by a
 * rectangle, all drawn with a clearing paint. The mask is rendered into a bitmap each time the
 * view gets a non-empty size, and onDraw only copies that bitmap onto the canvas.
 */
package com.draratro.smarttennissensor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.draratro.smarttennissensor.R;

public class CoachOverlayView extends View {

	private Paint holePaint;
	private Bitmap overlayBitmap;
	/**
	 * Read at field initialisation, so the colour resource is resolved while the view is being
	 * constructed.
	 */
	private int backgroundColor = getResources().getColor(R.color.coach_mark_background_color);

	public CoachOverlayView(Context context) {
		this(context, null);
	}

	public CoachOverlayView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CoachOverlayView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint();
	}

	private void initPaint() {
		holePaint = new Paint();
		holePaint.setAntiAlias(true);
		holePaint.setStyle(Paint.Style.FILL);
		// CLEAR mode makes every shape drawn with this paint set its pixels to transparent rather
		// than paint over them.
		holePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	}

	private void buildOverlay(int width, int height) {
		final int rightMargin = getResources().getDimensionPixelSize(R.dimen.playback_coach_mark_hole_right_margin);
		final int bottomMargin = getResources().getDimensionPixelSize(R.dimen.playback_coach_mark_hole_bottom_margin);
		final int radius = getResources().getDimensionPixelSize(R.dimen.playback_coach_mark_hole_radius);
		final int left_width = getResources().getDimensionPixelSize(R.dimen.playback_coach_mark_hole_rect_width);

		// The two centres sit left_width apart on one horizontal line. For example, width 1080,
		// right margin 20, radius 40 and left_width 200 give centres at x 820 and 1020. The
		// rectangle between them, radius tall each side, joins the circles into one capsule.
		Point firstCenter = new Point(width - rightMargin - radius - left_width, height - bottomMargin - radius);
		Point secondCenter = new Point(width - rightMargin - radius, height - bottomMargin - radius);	
		RectF rect = new RectF(firstCenter.x, firstCenter.y - radius, secondCenter.x, secondCenter.y + radius);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bitmap);

		new Path();

		// The background must be filled before the holes are cleared, or there would be nothing to
		// erase.
		canvas.drawColor(backgroundColor);
		canvas.drawCircle(firstCenter.x, firstCenter.y, radius, holePaint);
		canvas.drawCircle(secondCenter.x, secondCenter.y, radius, holePaint);

		canvas.drawRect(rect, holePaint);

		// The old bitmap is recycled to free its pixel memory before the new one replaces it.
		if (overlayBitmap != null) {
			overlayBitmap.recycle();
			overlayBitmap = null;
		}

		overlayBitmap = bitmap;

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (overlayBitmap != null) {
			Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			canvas.drawBitmap(overlayBitmap, 0, 0, mPaint);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldWidth, int oldHeight) {
		super.onSizeChanged(w, h, oldWidth, oldHeight);
		// The overlay is rebuilt for every non-empty size, as its bitmap matches the view exactly.
		if (w > 0 && h > 0) {
			buildOverlay(w, h);
		}
	}
}

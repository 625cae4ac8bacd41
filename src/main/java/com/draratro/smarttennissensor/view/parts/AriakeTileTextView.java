/*
 * Draws the view's text twice at the same point, first stroked in a shadow colour with width
 * shadowRadius and then filled in the text colour, which leaves an outline. The paints are built
 * lazily on the first draw from the view's current typeface, text colour and size. The shadow
 * colour and radius come from resource references in the XML attributes.
 */
package com.draratro.smarttennissensor.view.parts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.draratro.smarttennissensor.R;

/**
 * テキストを縁取り付きで描画するテキストビューです。
 */
public class AriakeTileTextView extends AriakeTextView {

  public AriakeTileTextView(Context context) {
    super(context);
    // shadowColor holds a colour resource id, not a colour; initPaints resolves it.
    shadowColor = R.color.white;
  }

  public AriakeTileTextView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AriakeTileTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    readShadowAttributes(attrs);
  }

  private void readShadowAttributes(AttributeSet attrs) {

    // Both attributes must be resource references, since getAttributeResourceValue returns the
    // given default when the attribute is missing.
    shadowColor =
        attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto",
            "ariake_dropshadow_color", R.color.white);
    shadowRadius =
        getResources().getDimension(
            attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto",
                "ariake_dropshadow_radius", R.dimen.timeline_item_day_border_size));

  }

  /**
   * Once true, initPaints never runs again, so later changes to typeface, size or colour do not
   * reach the paints.
   */
  boolean initialized = false;
  Paint fillPaint = new Paint();
  Paint strokePaint = new Paint();
  private int shadowColor;
  private float shadowRadius;

  float textX = 0;
  float textY = 0;

  public void initPaints() {
    if (isInEditMode()) {
      return;
    }

    Typeface typeface = getTypeface();

    fillPaint.setAntiAlias(true);
    fillPaint.setTypeface(typeface);
    fillPaint.setColor(getTextColors().getDefaultColor());
    fillPaint.setTextSize(getTextSize());
    fillPaint.setStyle(Paint.Style.FILL);

    strokePaint.setAntiAlias(true);
    strokePaint.setTypeface(typeface);
    strokePaint.setColor(getResources().getColor(shadowColor));
    strokePaint.setTextSize(getTextSize());
    strokePaint.setStyle(Paint.Style.STROKE);
    strokePaint.setStrokeWidth(shadowRadius);

    Paint.FontMetrics fontMetrics = fillPaint.getFontMetrics();
    // The baseline sits at the full text height less the stroke width: ascent -30, descent 8 and
    // radius 4 give 34.
    textY = fontMetrics.descent - fontMetrics.ascent;
    textY -= shadowRadius;

    initialized = true;
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
  }

  @Override
  public void draw(Canvas canvas) {
    if (!initialized) {
      initPaints();
    }
    canvas.drawText(getText().toString(), textX, textY, strokePaint);
    canvas.drawText(getText().toString(), textX, textY, fillPaint);
  }


}

/*
 * An ImageView bar whose width is a fraction of a base width; the base is the layout width seen on
 * the first setWidthRatio call.
 */
package com.draratro.smarttennissensor.view.parts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AriakeShotGraphParts extends ImageView {

  private ViewGroup.LayoutParams layoutParams;
  float baseWidth;

  public AriakeShotGraphParts(Context context) {
    super(context);
    init(context);
  }

  public AriakeShotGraphParts(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AriakeShotGraphParts(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context);
  }

  public void init(Context context) {
  }

  public void setWidthRatio(int numerator, int denominator) {
    if (layoutParams == null) {
      layoutParams = getLayoutParams();
      // 最初に呼ばれた時のレイアウト幅を基準とする
      baseWidth = layoutParams.width;
    }
    // With a base of 220, 30 of 120 shots gives 55 px. A zero denominator gives Infinity or NaN,
    // which the int cast turns into Integer.MAX_VALUE or 0.
    layoutParams.width = (int) (baseWidth * ((float) numerator / denominator));
    setLayoutParams(layoutParams);
  }


  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}

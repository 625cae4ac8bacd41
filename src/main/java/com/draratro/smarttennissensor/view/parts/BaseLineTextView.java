/*
 * Moves the text down by the gap between its baseline and the view's bottom, less a correction
 * dimension, before the normal text drawing runs.
 */
package com.draratro.smarttennissensor.view.parts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.draratro.smarttennissensor.R;

/**
 * ベースラインとテキストビュー下辺にあるパディング値が差分が存在することによる、テキストの微妙なずれを解消したテキストビューです。
 * baselinetext_correction_valueサイズをマイナス方向にずらして描画しています。
 *
 */
public class BaseLineTextView extends AriakeTextView {

  float baselineCorrection;
  
  public BaseLineTextView(Context context) {
    super(context);
    baselineCorrection = context.getResources().getDimension(R.dimen.baselinetext_correction_value);
  }

  public BaseLineTextView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public BaseLineTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    baselineCorrection = context.getResources().getDimension(R.dimen.baselinetext_correction_value);

  }

  
  @Override
  protected void onDraw(Canvas canvas) {
    // Height 50, baseline 40 and correction 2 give a downward shift of 8 px; the translate must
    // come before super.onDraw to move the text.
    int vspace = getHeight() - getBaseline();
    canvas.translate(0, vspace - baselineCorrection);
    super.onDraw(canvas);
  }
}

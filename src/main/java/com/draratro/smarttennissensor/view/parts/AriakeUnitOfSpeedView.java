/*
 * Shows the app's current speed unit label, wrapped in parentheses when the styled flag is set.
 * The label is fetched again whenever the view becomes visible.
 */
package com.draratro.smarttennissensor.view.parts;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.draratro.smarttennissensor.AppStyleables;
import com.draratro.smarttennissensor.view.util.ShotDataUtil;

/**
 * 現在アプリで設定されている速度の単位を表示するテキストビューです。 括弧付けするオプションがついているので、ラベル値を使いまわすことができます。
 */
public class AriakeUnitOfSpeedView extends AriakeTextView {

  boolean showParentheses = false;

  public AriakeUnitOfSpeedView(Context context) {
    super(context);
  }

  public AriakeUnitOfSpeedView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AriakeUnitOfSpeedView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    TypedArray typedArray =
        context.obtainStyledAttributes(attrs, AppStyleables.StyleableIds.AriakeUnitOfSpeedView,
            defStyle,
            defStyle);

      // Attribute index 0 turns on the parentheses, so a label X is shown as (X).
      showParentheses = typedArray.getBoolean(0, false);

    typedArray.recycle();
  }

  @Override
  protected void onVisibilityChanged(View changedView, int visibility) {
    // Text is replaced only on VISIBLE; this callback also fires when an ancestor's visibility
    // changes, which changedView then reports.
    if (visibility == View.VISIBLE) {
      String str = ShotDataUtil.getSpeedUnitLabel(getContext());
      if (showParentheses) {
        str = "(" + str + ")";
      }
      setText(str);
    }
    super.onVisibilityChanged(changedView, visibility);
  }
}

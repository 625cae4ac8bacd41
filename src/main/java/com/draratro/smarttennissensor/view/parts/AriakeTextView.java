/*
 * A TextView that applies a custom typeface from styled attributes. readAttributes first reads a
 * flag that picks Locale.US or the default locale. applyFontStyle then maps the font name
 * attribute to a FontFace and loads it through FontUtil with that locale, so the locale must be
 * set first. The code-only constructor reads no attributes and keeps the default typeface.
 */
package com.draratro.smarttennissensor.view.parts;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.draratro.smarttennissensor.AppStyleables;
import com.draratro.smarttennissensor.view.util.FontUtil;
import com.draratro.smarttennissensor.view.util.FontUtil.FontFace;

import java.util.Locale;

public class AriakeTextView extends TextView {

  protected Locale locale = Locale.getDefault();

  public AriakeTextView(Context context) {
    super(context);

    locale = Locale.getDefault();
  }

  public AriakeTextView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AriakeTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    readAttributes(context, attrs, defStyle);
  }

  protected void applyFontStyle(Context context, TypedArray attrs) {
    // Skipped in the layout editor, so the platform font is shown there.
    if (this.isInEditMode()) {
      return;
    }

    FontFace fontFace = FontFace.ROMAN;
    String fontAttribute = attrs.getString(0);
    // A missing or unknown name falls back to ROMAN, since equalsIgnoreCase returns false for
    // null.
    if ("Roman".equalsIgnoreCase(fontAttribute) || "Regular".equalsIgnoreCase(fontAttribute)) {
      fontFace = FontFace.ROMAN;
    } else if ("Medium".equalsIgnoreCase(fontAttribute)) {
      fontFace = FontFace.MEDIUM;
    } else if ("Light".equalsIgnoreCase(fontAttribute)) {
      fontFace = FontFace.LIGHT;
    } else if ("Bold".equalsIgnoreCase(fontAttribute)) {
      fontFace = FontFace.BOLD;
    } else if ("UltraLight".equalsIgnoreCase(fontAttribute) || "Thin".equalsIgnoreCase(fontAttribute)) {
      fontFace = FontFace.ULTRALIGHT;
    } else if ("Italic".equalsIgnoreCase(fontAttribute)) {
      fontFace = FontFace.ITALIC;
    }
    Typeface tf = FontUtil.getTypeface(context, fontFace, locale);

    // When FontUtil returns null, the typeface set earlier stays in place.
    if (tf != null) {
      this.setTypeface(tf);
    }
  }

  protected void readAttributes(Context context, AttributeSet attrs, int defStyle) {
    TypedArray typedArray =
        context.obtainStyledAttributes(attrs, AppStyleables.StyleableIds.AriakeTextView, defStyle,
            defStyle);

    // Attribute index 1 is a flag; true forces Locale.US for the font lookup.
    boolean isEn = typedArray.getBoolean(1, false);
    if (isEn) {
      locale = Locale.US;
    } else {
      locale = Locale.getDefault();
    }

    applyFontStyle(context, typedArray);

    typedArray.recycle();
  }
}

/*
 * A Button that sets its typeface from a font name in its styled attributes; the two- and
 * three-argument constructors do this, while the context-only one keeps the default font.
 */
package com.draratro.smarttennissensor.view.parts;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.draratro.smarttennissensor.AppStyleables;
import com.draratro.smarttennissensor.view.util.FontUtil;
import com.draratro.smarttennissensor.view.util.FontUtil.FontFace;

public class AriakeButtonView extends Button {

	public AriakeButtonView(Context context) {
		super(context);
	}

	public AriakeButtonView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AriakeButtonView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyFontFromStyle(context, attrs, defStyle);
	}
	
	/**
	 * フォントを設定する
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
    private void applyFontFromStyle(Context context, AttributeSet attrs, int defStyle) {
		// Skipped in the layout editor preview so no font resources are loaded there.
		if (isInEditMode()) return;
        final TypedArray a = context.obtainStyledAttributes(attrs, AppStyleables.StyleableIds.AriakeButtonView, defStyle, defStyle);
        final String fontName = a.getString(0);
        // Names are matched without regard to case; a missing or unknown name, such as "Bold",
        // falls back to ROMAN.
        FontFace face = FontFace.ROMAN;
        if ("Roman".equalsIgnoreCase(fontName) || "Regular".equalsIgnoreCase(fontName)) {
        	face = FontFace.ROMAN;
        }
        else if ("Medium".equalsIgnoreCase(fontName)) {
        	face = FontFace.MEDIUM;
        }
        else if ("Light".equalsIgnoreCase(fontName)) {
        	face = FontFace.LIGHT;
        }
        else if ("UltraLight".equalsIgnoreCase(fontName) || "Thin".equalsIgnoreCase(fontName)) {
        	face = FontFace.ULTRALIGHT;
        }
		final Typeface tf = FontUtil.getTypeface(context, face);
        // A null typeface leaves the button's current font in place.
        if (tf != null) {
            setTypeface(tf);
        }
        // The TypedArray is released only after the name has been read from it.
        a.recycle();
	}

}

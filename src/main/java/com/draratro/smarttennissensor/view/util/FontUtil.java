/*
 * Resolves Android Typeface objects from font files found on the device's file system, and
 * measures text with them. Each FontFace value names three files. getTypeface picks the Japanese
 * file only when the locale equals Locale.JAPAN and the Latin file otherwise. It then falls back
 * to the face's fallback file and finally to the platform default. findFontPath serves every
 * lookup by probing a fixed list of system directories; the Japanese typeface is cached in a
 * static field, while the others are created anew on each call.
 */
package com.draratro.smarttennissensor.view.util;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.draratro.smarttennissensor.util.AppLogger;

import java.io.File;
import java.util.Locale;

public class FontUtil {

    /**
     * Set on the first Japanese lookup that finds its file and reused for every FontFace
     * afterwards, so that first file decides the typeface for all later Japanese requests; in the
     * enum shown, every face names the same Japanese file.
     */
    private static Typeface jpTypeface = null;

    /**
     * フォント名
     */
    public enum FontFace {
        ROMAN(
                "Roboto-Regular.ttf", "MTLmr3m.ttf",
                "DroidSans.ttf"),
        MEDIUM(
                "Roboto-Regular.ttf", "MTLmr3m.ttf",
                "DroidSans.ttf"),
        LIGHT(
                "Roboto-Light.ttf", "MTLmr3m.ttf",
                "DroidSans.ttf"),
        ULTRALIGHT(
                "Roboto-Light.ttf", "MTLmr3m.ttf",
                "DroidSans.ttf"),
        ITALIC(
                "Roboto-Italic.ttf", "MTLmr3m.ttf",
                "DroidSans.ttf"),
        BOLD(
                "Roboto-Bold.ttf", "MTLmr3m.ttf",
                "DroidSans-Bold.ttf"),;

        FontFace(String latinFile, String japaneseFile, String fallbackFile) {
            this.latinFile = latinFile;
            this.japaneseFile = japaneseFile;
            this.fallbackFile = fallbackFile;
        }

        /**
         * Bare file names, not paths; findFontPath prefixes each one with every search directory
         * in turn.
         */
        String latinFile;
        String japaneseFile;
        String fallbackFile;
    }

    /**
     * 対象の文字列の表示幅を取得する
     *
     * @param message 文字列
     * @param typeface 対象のフォント
     * @param fontSize フォントサイズ
     * @return ピクセル単位の幅
     */
    public final static float getTextWidth(String message, Typeface typeface, float fontSize) {
        // A fresh Paint per call keeps the measurement independent of any caller's paint state;
        // measureText gives the advance width in pixels at this size.
        Paint lPaint = new Paint();
        lPaint.setTypeface(typeface);
        lPaint.setTextSize(fontSize);
        return lPaint.measureText(message);
    }

    /**
     * 対象の文字列の表示幅を取得する
     *
     * @param message 文字列
     * @param typeface 対象のフォント
     * @param fontSize フォントサイズ
     * @return ピクセル単位の幅
     */
    public final static float getTextWidth(String message, Typeface typeface, int fontSize) {
        Paint lPaint = new Paint();
        lPaint.setTypeface(typeface);
        lPaint.setTextSize(fontSize);
        return lPaint.measureText(message);
    }

    /**
     * フォントの高さを取得する
     *
     * @param typeface 対象のフォント
     * @param fontSize フォントサイズ
     * @return ピクセル単位の高さ
     */
    public final static float getTextHeight(Typeface typeface, int fontSize) {
        Paint lPaint = new Paint();
        lPaint.setTypeface(typeface);
        lPaint.setTextSize(fontSize);
        Paint.FontMetrics lMetrics = lPaint.getFontMetrics();
        // top is negative because it lies above the baseline, and bottom is positive, so the
        // difference spans the full glyph extent; e.g. top -20 and bottom 5 give 25.
        return lMetrics.bottom - lMetrics.top;
    }

    public static Typeface getTypeface(Context context, FontFace fontface) {
        return FontUtil.getTypeface(context, fontface,
                Locale.getDefault());
    }

    public static Typeface getTypeface(Context context, FontFace fontface, Locale locale) {
        Typeface typeface = null;

        // equals needs both language and country to match, so a Japanese locale without the JP
        // country takes the Latin branch.
        if (locale.equals(Locale.JAPAN)) {
            final String jp = FontUtil.findFontPath(fontface.japaneseFile);

            if (null != jp) {
                if (null == jpTypeface) {
                    jpTypeface = Typeface.createFromFile(jp);
                }
                typeface = jpTypeface;
            }
        } else {
            final String latin = FontUtil.findFontPath(fontface.latinFile);

            if (null != latin) {
                typeface = Typeface.createFromFile(latin);
            }
        }

        if (typeface == null) {
            final String fallback = FontUtil.findFontPath(fontface.fallbackFile);
            if (null != fallback) {
                typeface = Typeface.createFromFile(fallback);
            }
        }

        if (typeface == null) {
            final String fallback = FontUtil.findFontPath(fontface.fallbackFile);
            if (null != fallback) {
                typeface = Typeface.createFromFile(fallback);
            }
        }

        // Reached only when no search directory holds any of the face's files; the default
        // typeface is returned so callers never receive null.
        if (typeface == null) {
            AppLogger.logError(FontUtil.class.getSimpleName(),
                    "illegal font face. " + fontface.name());
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
        }

        return typeface;
    }

    /**
     * @param filename font file name
     * @return No counter measures except to return null when filename is not found.
     */
    private static String findFontPath(String filename) {
        String result = null;
        // Probed in this order, and the first directory holding the file wins; null comes back
        // when none of them contains it.
        final String dirs[] = {
                "/system/fonts/", "/system/font/", "/data/fonts/"
        };

        for (String directory : dirs) {
            final File file = new File(directory + filename);
            if (file.exists()) {
                result = file.getPath();
                break;
            }
        }

        return result;
    }
}

package com.draratro.smarttennissensor;

/** Attribute arrays of the custom views (declared in res/values/attrs.xml), read by index. */
public final class AppStyleables {

    private AppStyleables() {
    }

    public static final class StyleableIds {
        /** 0 = font name, 1 = forceEnglish. */
        public static final int[] AriakeTextView = R.styleable.AriakeTextView;
        /** 0 = font name. */
        public static final int[] AriakeButtonView = R.styleable.AriakeButtonView;
        /** 0 = showParentheses. */
        public static final int[] AriakeUnitOfSpeedView = R.styleable.AriakeUnitOfSpeedView;
        /** 0..4 = empty, low, mid, full, charging drawable. */
        public static final int[] BatteryView = R.styleable.BatteryView;
        /** 0 = racket frame array. */
        public static final int[] ImpactSpotAnime = R.styleable.ImpactSpotAnime;
        /** 0 = ClipMode name. */
        public static final int[] AriakeSeekClipView = R.styleable.AriakeSeekClipView;

        private StyleableIds() {
        }
    }
}

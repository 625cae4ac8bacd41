/*
 * Maps a racket manufacturer code to a drawable resource id for three screens: the timeline, the
 * profile and the racket type view. Each method applies the same five single-letter codes and
 * returns a screen-specific default drawable for anything else, including null and the empty
 * string.
 */
package com.draratro.smarttennissensor.view.util;

import com.draratro.smarttennissensor.R;

public class RacketImageUtil {

    /**
     * タイムライン用のラケットアイコン
     *
     * @param manufacturerCode メーカーコード
     * @return icon id
     */
    public static int getTimelineRacketIcon(String manufacturerCode) {
        int resId;
        // Null becomes the empty string, so the comparisons below run without a null check and
        // fall through to the default.
        manufacturerCode = manufacturerCode == null ? "" : manufacturerCode;
        // compareToIgnoreCase returns zero only for a match that differs at most in case, so "y"
        // selects this branch but "YX" or " Y" does not.
        if ("Y".compareToIgnoreCase(manufacturerCode) == 0) {
            // YONEX
            resId = R.drawable.timeline_racket_yonex;
        }
        else if ("W".compareToIgnoreCase(manufacturerCode) == 0) {
            // Wilson
            resId = R.drawable.timeline_racket_wilson;
        }
        else if ("P".compareToIgnoreCase(manufacturerCode) == 0) {
            // Prince
            resId = R.drawable.timeline_racket_prince;
        }
        else if ("H".compareToIgnoreCase(manufacturerCode) == 0) {
            // HEAD
            resId = R.drawable.timeline_racket_head;
        }
        else if ("S".compareToIgnoreCase(manufacturerCode) == 0) {
            // SRIXON
            resId = R.drawable.timeline_racket_srixon;
        }
        else {
            // その他
            resId = R.drawable.timeline_racket;
        }
        // The result is a generated R drawable id for every input string; no input makes the
        // method throw.
        return resId;
    }

    /**
     * プロフィール画面のアイコン
     *
     * @param manufacturerCode メーカーコード
     * @return icon id
     */
    public static int getProfileRacketIcon(String manufacturerCode) {
        // Same letters in the same order as the timeline mapping, returning the profile drawables
        // instead.
        int resId;
        manufacturerCode = manufacturerCode == null ? "" : manufacturerCode;
        if ("Y".compareToIgnoreCase(manufacturerCode) == 0) {
            // YONEX
            resId = R.drawable.profile_racket_yonex;
        }
        else if ("W".compareToIgnoreCase(manufacturerCode) == 0) {
            // Wilson
            resId = R.drawable.profile_racket_wilson;
        }
        else if ("P".compareToIgnoreCase(manufacturerCode) == 0) {
            // Prince
            resId = R.drawable.profile_racket_prince;
        }
        else if ("H".compareToIgnoreCase(manufacturerCode) == 0) {
            // HEAD
            resId = R.drawable.profile_racket_head;
        }
        else if ("S".compareToIgnoreCase(manufacturerCode) == 0) {
            // SRIXON
            resId = R.drawable.profile_racket_srixon;
        }
        else {
            // その他
            resId = R.drawable.profile_racket;
        }
        return resId;
    }

    /**
     * ラケット種別のアイコン
     *
     * @param manufacturerCode メーカーコード
     * @return icon id
     */
    public static int getRacketTypeIcon(String manufacturerCode) {
        // Same letters in the same order as the other two mappings; the default here is the normal
        // type drawable rather than a plain racket.
        int resId;
        manufacturerCode = manufacturerCode == null ? "" : manufacturerCode;
        if ("Y".compareToIgnoreCase(manufacturerCode) == 0) {
            // YONEX
            resId = R.drawable.racket_type_yonex;
        }
        else if ("W".compareToIgnoreCase(manufacturerCode) == 0) {
            // Wilson
            resId = R.drawable.racket_type_wilson;
        }
        else if ("P".compareToIgnoreCase(manufacturerCode) == 0) {
            // Prince
            resId = R.drawable.racket_type_prince;
        }
        else if ("H".compareToIgnoreCase(manufacturerCode) == 0) {
            // HEAD
            resId = R.drawable.racket_type_head;
        }
        else if ("S".compareToIgnoreCase(manufacturerCode) == 0) {
            // SRIXON
            resId = R.drawable.racket_type_srixon;
        }
        else {
            // その他
            resId = R.drawable.racket_type_normal;
        }
        return resId;
    }
}

/*
 * Converts raw sensor shot records into display-ready values. createShotDetail maps the raw swing
 * code to a SwingType and SwingCategory, takes the theta from the type, splits each speed into a
 * primary value and a value divided by 1.609344, and reduces spin to a SpinLevel.
 * createViewShotData wraps that result in a ViewShotData and adds the label, the color, a rating
 * from the impact point, and text formatted for the stored speed-unit preference. SpinLevel and
 * quantizeSpin turn spin into signed levels capped at ten, and two helpers convert between
 * kilometres and miles.
 */
package com.draratro.smarttennissensor.view.util;

import android.content.Context;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.AppPreferences;
import com.draratro.smarttennissensor.data.Country;
import com.draratro.smarttennissensor.data.ShotData;
import com.draratro.smarttennissensor.util.AppLogger;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class ShotDataUtil {
    private static String logTag               = "ShotDataUtil";
    /**
     * Display angles per swing family, read by the SwingType constants below: forehand types get
     * -45, backhand types 45, and overhand and non-swing types 0.
     */
    private static float  swingForehandTheta   = -45.0f;
    private static float  swingBackhandTheta   = 45.0f;
    private static float  swingOverhandTheta   = 0.0f;
    private static float  swingNotSwingTheta   = 0.0f;

    public static enum SpinLevel {
        LV_Plus10(2850.0f, 3000.0f, 10),
        LV_Plus9(2550.0f, 2850.0f, 9),
        LV_Plus8(2250.0f, 2550.0f, 8),
        LV_Plus7(1950.0f, 2250.0f, 7),
        LV_Plus6(1650.0f, 1950.0f, 6),
        LV_Plus5(1350.0f, 1650.0f, 5),
        LV_Plus4(1050.0f, 1350.0f, 4),
        LV_Plus3(750.0f, 1050.0f, 3),
        LV_Plus2(450.0f, 750.0f, 2),
        LV_Plus1(150.0f, 450.0f, 1),
        LV_0(-150.0f, 150.0f, 0),
        LV_Minus1(-450.0f, -150.0f, -1),
        LV_Minus2(-750.0f, -450.0f, -2),
        LV_Minus3(-1050.0f, -750.0f, -3),
        LV_Minus4(-1350.0f, -1050.0f, -4),
        LV_Minus5(-1650.0f, -1350.0f, -5),
        LV_Minus6(-1950.0f, -1650.0f, -6),
        LV_Minus7(-2250.0f, -1950.0f, -7),
        LV_Minus8(-2550.0f, -2250.0f, -8),
        LV_Minus9(-2850.0f, -2550.0f, -9),
        LV_Minus10(-3000.0f, -2850.0f, -10),;

        public float upperBound;
        public float lowerBound;
        public int   level;

        /**
         * Arguments run lower bound first, then upper bound, matching the two numbers written on
         * each constant.
         */
        private SpinLevel(float lowerBound, float upperBound, int level) {
            this.upperBound = upperBound;
            this.lowerBound = lowerBound;
            this.level = level;
        }

        /**
         * Relies on values() listing constants from LV_Plus10 downward, so the first level whose
         * lowerBound is at or below spin is the band that holds it. E.g. 500 skips every level
         * down to LV_Plus2, whose lowerBound of 450 is the first one not above it; anything from
         * 2850 upward, including values above 3000, yields LV_Plus10.
         */
        public static SpinLevel findSpinLevel(double spin) {
            // Values under -3000 lie below every lowerBound, so they are caught here; NaN fails
            // every comparison and keeps the LV_0 default.
            if (spin < LV_Minus10.lowerBound) {
                return LV_Minus10;
            }

            SpinLevel result = LV_0;
            for (SpinLevel level : values()) {
                if (level.lowerBound <= spin) {
                    result = level;
                    break;
                }
            }

            return result;
        }
    }

    public static enum SwingType {
        TypeAll(0, R.color.swing_all_color,
                R.string.common_swing_all, swingNotSwingTheta),
        TypeForehandTopSpin(1, R.color.swing_forehand_top_spin_color,
                R.string.common_swing_forehand_top_spin, swingForehandTheta),
        TypeForehandSlice(2, R.color.swing_forehand_slice_color,
                R.string.common_swing_forehand_slice, swingForehandTheta),
        TypeForehandVolley(3, R.color.swing_forehand_volley_color,
                R.string.common_swing_forehand_volley, swingForehandTheta),
        TypeBackhandTopSpin(4, R.color.swing_backhand_top_spin_color,
                R.string.common_swing_backhand_top_spin, swingBackhandTheta),
        TypeBackhandSlice(5, R.color.swing_backhand_slice_color,
                R.string.common_swing_backhand_slice, swingBackhandTheta),
        TypeBackhandVolley(6, R.color.swing_backhand_volley_color,
                R.string.common_swing_backhand_volley, swingBackhandTheta),
        TypeOverhandSmash(7, R.color.swing_overhand_smash_color,
                R.string.common_swing_overhand_smash, swingOverhandTheta),
        TypeOverhandServe(8, R.color.swing_overhand_serve_color,
                R.string.common_swing_overhand_serve, swingOverhandTheta),
        TypeNotSwing(9, R.color.swing_all_color,
                R.string.common_swing_not_swing, swingNotSwingTheta),;

        private int   code;
        private int   colorResId;
        private int   labelResId;
        private float theta;

        private SwingType(int code, int colorResId, int labelResId, float theta) {
            this.code = code;
            this.colorResId = colorResId;
            this.labelResId = labelResId;
            this.theta = theta;
        }

        public int getCode() {
            return code;
        }

        /**
         * Resolves the color resource through the context's Resources on each call, so the result
         * follows the caller's context.
         */
        public int getColor3(Context context) {
            return context.getResources().getColor(colorResId);
        }

        public float getTheta() {
            return theta;
        }

        public String getLabel(Context context) {
            return context.getResources().getString(labelResId);
        }

        /**
         * @return Returns null if code does not exist.
         */
        public static SwingType fromCode(int code) {
            // Linear search by code. The codes here run from 0 to 9, unlike the raw swing codes 0
            // to 8 handled in createShotDetail.
            for (SwingType type : values()) {
                if (type.getCode() == code) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * Each category carries a distinct flag value: 0, 1, 2, 4 or 8.
     */
    public static enum SwingCategory {
        TypeForehand(0),
        TypeBackhand(1),
        TypeOverhand(2),
        TypeNotSwing(4),
        TypeAll(8),;

        private int categoryFlag;

        private SwingCategory(int flag) {
            categoryFlag = flag;
        }
    }

    /**
     * Mutable holder filled by createShotDetail. The speeds come in pairs, where each Other field
     * holds a value divided by 1.609344.
     */
    public static class ShotDetail {
        public SwingCategory swingType;
        public SwingType     swingTypeDetail;
        public long          timestamp;
        public float         theta;
        public double        speed;
        public double        speedOther;
        public double        rawSpin;
        public double        spin;
        public double        ballSpeed;
        public double        ballSpeedOther;
        public int           impactPoint;

        public static enum ShotRating {
            TypePerfect,
            TypeNiceShot,
            TypeTryAgain,;
        }
    }

    public static class ViewShotData extends ShotDetail {
        public String       swingLabel;
        public ShotRating   rating;
        public int          color;
        public String       speedText;
        public String       speedDisplay;
        public String       ballSpeedText;
        public String       ballSpeedDisplay;
        public String       spinText;
        public String       spinDisplay;
        public String       unitLabel;

        /**
         * Copies every ShotDetail field; the presentation fields stay null or zero until
         * createViewShotData fills them.
         */
        protected ViewShotData(ShotDetail data) {
            swingType       = data.swingType;
            swingTypeDetail = data.swingTypeDetail;
            timestamp       = data.timestamp;
            theta           = data.theta;
            speed           = data.speed;
            speedOther      = data.speedOther;
            rawSpin         = data.rawSpin;
            spin            = data.spin;
            ballSpeed       = data.ballSpeed;
            ballSpeedOther  = data.ballSpeedOther;
            impactPoint     = data.impactPoint;
        }

        @Override
        public String toString() {
            SimpleDateFormat sdFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            // timestamp is formatted as milliseconds in UTC, so 3,723,000 prints as 01:02:03
            // whatever the device's time zone.
            sdFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            String log = "ViewShotData=[ Time:" + sdFormat.format(timestamp);
            log += " ,SwingType:" + swingType;
            log += " ,SwingTypeDetail:" + swingTypeDetail;
            log += " ,SwingSpeed:" + speedText;
            log += " ,BallSpeed:" + ballSpeedText;
            log += " ,BallSpin:" + spinText;
            log += " ,ImpactPoint:" + impactPoint;
            log += "]";

            return log;
        }
    }

    public static double milesToKm(double speed) {
        return speed * 1.609344;
    }

    public static double kmToMiles(double speed) {
        // A zero speed is returned unchanged instead of being divided.
        if (speed != 0) {
            return speed / 1.609344;
        }
        return speed;
    }

    /**
     * With level 1 the result is the SpinLevel band number; any other level maps the magnitude
     * piecewise and keeps one decimal. E.g. 500 gives (500 + 150) / 300 = 2.166, floored to 2.1,
     * while -100 gives 100 / 150 = 0.666, floored to 0.6 and negated to -0.6. Zero is returned as
     * is.
     */
    public static double quantizeSpin(double spin, long level) {
        if (spin != 0) {
            if (level == 1) {
                SpinLevel spinLevel = SpinLevel.findSpinLevel(spin);
                spin = spinLevel.level;
            } else {
                double rate = Math.abs(spin);
                if (rate <= 150) {
                    rate = rate / 150;
                } else {
                    rate = (rate + 150) / 300;
                }
                rate = Math.floor(rate * 10) / 10;
                // Caps the magnitude at 10, which is reached from 2850 upward because (2850 + 150)
                // / 300 = 10.
                if (rate > 10) {
                    rate = 10;
                }
                spin = (spin < 0) ? rate * -1 : rate;
            }
        }
        return spin;
    }

    /**
     * create view record data
     *
     * @param raw record data
     */
    public final static ViewShotData createViewShotData(ShotData raw,
            Context context) {
        return createViewShotData(raw, context, false);
    }

    public final static ViewShotData createViewShotData(ShotData raw,
            Context context, boolean isOriginalDisplay) {
        // The detail is built first because the label, color and rating below all depend on its
        // swing type and impact point.
        ViewShotData data = new ViewShotData(createShotDetail(raw, context, isOriginalDisplay));

        data.swingLabel = data.swingTypeDetail.getLabel(context);

        data.color = data.swingTypeDetail.getColor3(context);

        // Impact codes 12 and 13 rate as perfect and the six codes listed below as a nice shot.
        // Every other code, including unknown ones, rates as try again.
        switch (raw.getImpactPoint()) {
            case 12:
            case 13:
                data.rating = ShotDetail.ShotRating.TypePerfect;
                break;
            case 6:
            case 7:
            case 11:
            case 14:
            case 18:
            case 19:
                data.rating = ShotDetail.ShotRating.TypeNiceShot;
                break;
            default:
                data.rating = ShotDetail.ShotRating.TypeTryAgain;
                break;
        }

        data.unitLabel = getSpeedUnitLabel(context);

        // The label is compared with the mph string resource: the mph branch shows the divided
        // Other values, and every other unit shows speed. %3.0f rounds to a whole number padded to
        // three characters, so 95.6 becomes " 96".
        if (!data.unitLabel.equals(context.getString(R.string.common_mph))) {
            data.speedText = String.format("%3.0f", data.speed);
            data.speedDisplay = data.speedText + data.unitLabel;
            data.ballSpeedText = String.format("%3.0f", data.ballSpeed);
            data.ballSpeedDisplay = data.ballSpeedText + data.unitLabel;
        } else {
            data.speedText = String.format("%3.0f", data.speedOther);
            data.speedDisplay = data.speedText + data.unitLabel;
            data.ballSpeedText = String.format("%3.0f", data.ballSpeedOther);
            data.ballSpeedDisplay = data.ballSpeedText + data.unitLabel;
        }

        // The sign is added by hand so that the format renders only the magnitude; values strictly
        // between -1 and 1 print without a sign.
        if (data.spin <= -1.0f) {
            // e.g. "-3"
            data.spinText = "-" + String.format("%2.0f", Math.abs(data.spin));

        } else if (data.spin >= 1.0f) {
            // e.g. "+5"
            data.spinText = "+" + String.format("%2.0f", data.spin);

        } else {
            // e.g. "0"
            data.spinText = String.format("%2.0f", data.spin);
        }
        data.spinDisplay = data.spinText + context.getString(R.string.common_rpm);

        return data;
    }

    public final static ShotDetail createShotDetail(ShotData raw, Context context) {
        return createShotDetail(raw, context, false);
    }

    public final static ShotDetail createShotDetail(ShotData raw, Context context,
            boolean isOriginalDisplay) {
        ShotDetail data = new ShotDetail();

        // Raw codes 0 to 8 map to the SwingType whose code is one higher; e.g. raw 3 becomes
        // TypeBackhandTopSpin, code 4. TypeAll is never produced here.
        switch (raw.getSwingType()) {
            case 0:
                data.swingTypeDetail = SwingType.TypeForehandTopSpin;
                data.swingType = SwingCategory.TypeForehand;
                break;

            case 1:
                data.swingTypeDetail = SwingType.TypeForehandSlice;
                data.swingType = SwingCategory.TypeForehand;
                break;

            case 2:
                data.swingTypeDetail = SwingType.TypeForehandVolley;
                data.swingType = SwingCategory.TypeForehand;
                break;

            case 3:
                data.swingTypeDetail = SwingType.TypeBackhandTopSpin;
                data.swingType = SwingCategory.TypeBackhand;
                break;

            case 4:
                data.swingTypeDetail = SwingType.TypeBackhandSlice;
                data.swingType = SwingCategory.TypeBackhand;
                break;

            case 5:
                data.swingTypeDetail = SwingType.TypeBackhandVolley;
                data.swingType = SwingCategory.TypeBackhand;
                break;

            case 6:
                data.swingTypeDetail = SwingType.TypeOverhandSmash;
                data.swingType = SwingCategory.TypeOverhand;
                break;

            case 7:
                data.swingTypeDetail = SwingType.TypeOverhandServe;
                data.swingType = SwingCategory.TypeOverhand;
                break;

            case 8:
                data.swingTypeDetail = SwingType.TypeNotSwing;
                data.swingType = SwingCategory.TypeNotSwing;
                break;

            // An unknown code is logged and treated as a non-swing, so the later calls on
            // swingTypeDetail never see null.
            default:
                AppLogger.logError(logTag, "Unknown SwingType!:" + raw.getSwingType());
                data.swingTypeDetail = SwingType.TypeNotSwing;
                data.swingType = SwingCategory.TypeNotSwing;
                break;
        }
        data.theta = data.swingTypeDetail.getTheta();

        // With isOriginalDisplay, both fields of each pair hold the raw value divided by 1.609344,
        // so a raw 160.9344 gives 100 in both. Otherwise speed takes the raw value and only
        // speedOther is divided.
        if (isOriginalDisplay) {
            data.speedOther = raw.getSwingSpeed() / 1.609344;
            data.speed = data.speedOther;
            data.ballSpeedOther = raw.getHitballSpeed() / 1.609344;
            data.ballSpeed = data.ballSpeedOther;
        } else {
            data.speed = raw.getSwingSpeed();
            data.speedOther = data.speed / 1.609344;
            data.ballSpeed = raw.getHitballSpeed();
            data.ballSpeedOther = data.ballSpeed / 1.609344;
        }

        // rawSpin keeps the sensor value, while spin holds the band level from -10 to 10; e.g. a
        // raw -800 falls in LV_Minus3 and stores -3.
        data.rawSpin = raw.getSpin();
        SpinLevel spinLevel = SpinLevel.findSpinLevel(raw.getSpin());
        data.spin = spinLevel.level;

        data.impactPoint = raw.getImpactPoint();
        // The impact id is stored as the timestamp, which ViewShotData.toString formats as a time
        // of day.
        data.timestamp = raw.getImpactId();

        return data;
    }

    public static boolean isMphUnit(Context context){
        // With no stored preference the KPH name is the default, so only an exact match with the
        // MPH name selects miles.
        String preferencesUnitOfSpeed = AppPreferences.getStringPref(
                context, AppPreferences.PreferenceKey.PreferencesUnitOfSpeed,
                Country.SpeedUnit.KPH.name());
        if (Country.SpeedUnit.MPH.name().equals(preferencesUnitOfSpeed)) {
            return true;
        } else {
            return false;
        }
    }

    public static String getSpeedUnitLabel(Context context) {
        if(isMphUnit(context)){
            return context.getString(R.string.common_mph);
        }else{
            return context.getString(R.string.common_km);
        }
    }
}

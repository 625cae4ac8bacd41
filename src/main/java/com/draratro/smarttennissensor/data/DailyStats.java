/*
 * Holds one day's maximum, minimum and average values with the year, month and day they belong to.
 * Each setter changes its input before storing it. With usePrecision set, the value goes through
 * ShotDataUtil.quantizeSpin with the stored precision. Otherwise it is passed through
 * ShotDataUtil.kmToMiles when roundUp is set, then rounded to a whole number. The three flags are
 * fixed at construction, so every value of one instance takes the same path.
 */
package com.draratro.smarttennissensor.data;

import com.draratro.smarttennissensor.view.util.ShotDataUtil;

public class DailyStats {

    private long precision;
    private boolean usePrecision;
    private boolean roundUp;

    private int mYear;
    private int mMonth;
    private int mDay;
    private double mMax = 0.0;
    private double mMin = 0.0;
    private double mAvg = 0.0;

    public DailyStats(long precision, int year, int month, int day, boolean usePrecision, boolean roundUp) {
        this.precision = precision;
        this.mYear = year;
        this.mMonth = month;
        this.mDay = day;
        this.usePrecision = usePrecision;
        this.roundUp = roundUp;
    }

    /**
     * Date-less form: year, month and day are all left at 0.
     */
    public DailyStats(long precision, boolean usePrecision, boolean roundUp) {
        this(precision, 0, 0, 0, usePrecision, roundUp);
    }

    public int getYear() {
        return mYear;
    }

    public void setMax(double max) {
        // usePrecision takes priority over roundUp. When it is false, Math.round returns a long,
        // so the stored double is always whole: 12.6 and 12.5 both become 13.0. setMin and
        // setAverage follow the same two paths.
        if (usePrecision)
            mMax = ShotDataUtil.quantizeSpin(max, precision);
        else
            mMax = Math.round(roundUp ? ShotDataUtil.kmToMiles(max) : max);
    }

    public int getMonth() {
        return mMonth;
    }

    public void setMin(double min) {
        if (usePrecision)
            mMin = ShotDataUtil.quantizeSpin(min, precision);
        else
            mMin = Math.round(roundUp ? ShotDataUtil.kmToMiles(min) : min);
    }

    public int getDay() {
        return mDay;
    }

    public void setAverage(double avg) {
        if (usePrecision)
            mAvg = ShotDataUtil.quantizeSpin(avg, precision);
        else
            mAvg = Math.round(roundUp ? ShotDataUtil.kmToMiles(avg) : avg);
    }

    public double getMax() {
        return mMax;
    }

    public double getMin() {
        return mMin;
    }

    public double getAverage() {
        return mAvg;
    }

    @Override
    public String toString() {
        return "mYear : " + mYear + ", mMonth : " + mMonth + ", mDay : " + mDay + ", mMax : " + mMax + ", mMin : " + mMin + ", mAvg : " + mAvg;
    }

}

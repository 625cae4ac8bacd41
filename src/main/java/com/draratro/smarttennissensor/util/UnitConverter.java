/*
 * Static conversions between metric and imperial lengths and weights, plus a calorie estimate from
 * weight and play time.
 */
package com.draratro.smarttennissensor.util;

public class UnitConverter {

    public static float cmToInches( float cm ) {
        return cm / 2.54f;
    }

    public static float inchesToCm( float  inches ) {
        return inches * 2.54f;
    }

    public static float feetInchesToCm( int feet, int inches ) {
        return inchesToCm(feet * 12 + inches);
    }

    public static int[] cmToFeetInches( float cm ) {
        float inches = cmToInches(cm);

        int[] result = {0, 0};

        // Inches are truncated before the split. 180 cm is 70.87 inches, which gives 5 feet 10
        // inches, and the fraction is dropped.
        result[0] = (int)inches / 12;
        result[1] = (int)inches % 12;

        return result;
    }

    public static float poundsToKg( float pounds ) {
        return pounds * 0.45359237f;
    }

    public static float kgToPounds( float kg ) {
        // Dividing by the same factor makes this the inverse of poundsToKg, up to float rounding.
        return kg / 0.45359237f;
    }

    public static double calcCalories( double weight,
                                       long playDurationMinutes ) {
        // Hours times 7 times 1.05 times weight; e.g. 60 minutes at 70 gives 514.5.
        return ((double)playDurationMinutes/60.0D) * 7.0D * 1.05D * weight;
    }

}

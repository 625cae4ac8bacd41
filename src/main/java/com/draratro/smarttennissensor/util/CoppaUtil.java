package com.draratro.smarttennissensor.util;

import android.content.Context;

import com.draratro.smarttennissensor.app.AppPreferences;
import com.draratro.smarttennissensor.data.Country;
import com.draratro.smarttennissensor.data.PlayerProfile;
import com.draratro.smarttennissensor.dataaccess.DataAccessManager;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * The type Coppa util.
 */
public final class CoppaUtil {

    /**
     * The enum Coppa state.
     */
    public enum CoppaState {
        /**
         * Coppa target coppa state.
         */
        CoppaTarget,
        /**
         * Confirming coppa state.
         */
        Confirming,
        /**
         * Confirmed coppa state.
         */
        Confirmed,
    }

    /**
     * This returns COPPA threshold time.
     *
     * @param playerProfile player profile.
     * @return The COPPA threshold time (birthday plus the country's COPPA age).
     * 0 if the profile is invalid or the country is not a COPPA country.
     */
    public static long calcCoppaThresholdMillis(
            PlayerProfile playerProfile ) {

        // Stays 0 for an invalid profile or a non-COPPA country, so callers cannot tell those
        // cases apart from a 0 time.
        long time = 0L;

        if( playerProfile != null
                        && playerProfile.isComplete() ){

            // Unlike isCoppaTarget, this uses a UTC calendar, so the threshold is midnight UTC on
            // the birthday plus coppaAge years.
            Country country = Country.fromCode( playerProfile.getCountryCode() );

            AppLogger.logDebug( "Coppa", "getThrsholdTimeMillis country:" + country.code
                    + " birthday:" + playerProfile.getBirthYear()
                    + "/" + (playerProfile.getBirthMonth() + 1)
                    + "/" + playerProfile.getBirthDay() );

            if( country.isCoppaRequired() ){
                // calculated in UTC
                Calendar calTarget = Calendar.getInstance( TimeZone.getTimeZone( "UTC" ) );
                // clear() drops the time of day so the result is midnight, not the current time.
                calTarget.clear();
                calTarget.set( playerProfile.getBirthYear(),
                        playerProfile.getBirthMonth(),
                        playerProfile.getBirthDay() );
                calTarget.add( Calendar.YEAR, country.coppaAge );

                AppLogger.logDebug( "Coppa", "COPPA threshold date:" + calTarget );
                time = calTarget.getTimeInMillis();
            }

            AppLogger.logDebug( "Coppa", "COPPA threshold time:" + time );

        }else{
            AppLogger.logError( "Coppa", "invalid profile" );

        }

        return time;
    }

    /**
     * Check COPPA target.
     *
     * @param context context.
     * @return COPPA state.
     */
    public static CoppaState checkCoppaTarget( Context context ) {

        // if playerProfile is COPPA target.
        boolean isCoppaTarget =
                isCoppaTarget( DataAccessManager.getInstance( context ).getProfile() );

        CoppaState state;

        if( isCoppaTarget ){
            // A target resets the confirmed flag, so a later non-target state reads as Confirming
            // until it is set again.
            AppPreferences.putBooleanPref( context, AppPreferences.PreferenceKey.CoppaConfirmed, false );
            state = CoppaState.CoppaTarget;

        }else{
            // The default is true, so a flag that was never written counts as Confirmed.
            boolean confirm = AppPreferences.getBooleanPref( context, AppPreferences.PreferenceKey.CoppaConfirmed, true );
            if( confirm ){
                state = CoppaState.Confirmed;
            }else{
                state = CoppaState.Confirming;
            }
        }

        AppLogger.logDebug( "Coppa", "[checkTarget] state:" + state.name() );

        return state;
    }

    /**
     * This returns COPPA threshold time.
     *
     * @param context context.
     * @return The COPPA threshold time. 0 if the profile is invalid or the country is not a COPPA country.
     */
    public static long getCoppaThresholdMillis(
            Context context ) {

        return calcCoppaThresholdMillis(
                DataAccessManager.getInstance( context ).getProfile() );
    }

    /**
     * Get COPPA country name
     *
     * @param context context.
     * @return name of COPPA country. If country is not COPPA target, return null.
     */
    public static String getCoppaCountryName( Context context ) {

        PlayerProfile playerProfile = DataAccessManager.getInstance( context ).getProfile();
        // No profile saved yet, so there is no country to report.
        if( playerProfile == null ){
            return null;
        }
        Country country = Country.fromCode( playerProfile.getCountryCode() );

        String target = null;
        if( country.isCoppaRequired() ){
            target = context.getResources().getString( country.nameRes );
        }

        return target;
    }

    /**
     * check COPPA target.
     *
     * @param playerProfile player profile
     * @return If true, target.
     */
    private static boolean isCoppaTarget(
            PlayerProfile playerProfile ) {

        // Starts true but every path that is not a younger player in a COPPA country sets it
        // false, so an invalid profile is not a target.
        boolean isTarget = true;

        if( playerProfile != null
                && playerProfile.isComplete() ){

            Country country = Country.fromCode( playerProfile.getCountryCode() );

            AppLogger.logDebug( "Coppa", "isTarget country:" + country.code
                            + " birthday:" + playerProfile.getBirthYear()
                            + "/" + (playerProfile.getBirthMonth() + 1)
                            + "/" + playerProfile.getBirthDay() );

            if( country.isCoppaRequired() ){
                // Both calendars use the default time zone, unlike the UTC threshold in
                // calcCoppaThresholdMillis.
                Calendar playerBirthDay = Calendar.getInstance();
                playerBirthDay.clear();

                playerBirthDay.set( playerProfile.getBirthYear(),
                        playerProfile.getBirthMonth(),
                        playerProfile.getBirthDay() );

                Calendar calToday = Calendar.getInstance();
                // calToday keeps the current time of day while the birthday is at midnight, so a
                // player turning coppaAge today is no longer a target.
                calToday.add( Calendar.YEAR, -country.coppaAge );

                // born before the threshold date: old enough, not a target
                if( Long.valueOf( playerBirthDay.getTimeInMillis() ).compareTo(
                        Long.valueOf( calToday.getTimeInMillis() ) ) < 0 ){
                    isTarget = false;
                }
            }else{
                isTarget = false;
            }

            AppLogger.logDebug( "Coppa", "isTarget:" + isTarget );

        }else{
            AppLogger.logError( "Coppa", "invalid profile" );
            isTarget = false;
        }

        return isTarget;
    }
}

package com.draratro.smarttennissensor.app.fragment.timeline;

import android.content.Context;

import com.draratro.smarttennissensor.data.DailySummary;
import com.draratro.smarttennissensor.data.ShotData;
import com.draratro.smarttennissensor.dataaccess.DataAccessManager;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Snapshot information acquired from the local DB.
 */
public final class TimelineDataManager {

    /**
     * Instance of this class.
     */
    private static TimelineDataManager instance = new TimelineDataManager();

    List<DailySummary> shotList;
    private Context context = null;

    /**
     * Constructor
     */
    private TimelineDataManager() {
    }

    /**
     * Return the instance of this class.
     *
     * @return Instance of this class.
     */
    public static TimelineDataManager getInstance() {
        // Eager singleton; context and shotList stay unset until init is called.
        return instance;
    }

    /**
     * Get the parts of the previous or next date which contains snapshot.
     *
     * @param changeValue The year of the reference date.
     * @param changeType  The month of the reference date.
     * @param parts       The day of month of the reference date.
     * @param partType    1: previous date, 2: next date.
     * @param dateParts   Receives year, month and day of the found date.
     * @return true: There is snapshot. , false: There is none snapshot.
     */
    public boolean getDateParts(int changeValue, int changeType, int parts, int partType, int[] dateParts) {
        int year = 0;
        int month = 0;
        int day = 0;
        boolean result = false;

        // Dates are computed in UTC, so the returned parts match the UTC day of the stored
        // timestamp.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // get the previous/next timestamp from db
        long timestamp = 0;
        DataAccessManager dbManager = DataAccessManager.getInstance(context);
        // partType other than 1 or 2 leaves timestamp 0, which is not -1 and gives the 1970-01-01
        // date with true.
        if (partType == 1) {
            // value:year, month:month, day:day of month
            timestamp = dbManager.getPreviousDayTimestamp(changeValue, changeType, parts);
        } else if (partType == 2) {
            timestamp = dbManager.getNextDayTimestamp(changeValue, changeType, parts);
        }

        // -1 from the database means there is no earlier or later day; dateParts is then filled
        // with zeros.
        if (timestamp != -1) { // not reached to end
            // set the date for page indicator
            calendar.setTimeInMillis(timestamp);
            year = calendar.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, so January comes back as 0.
            month = calendar.get(Calendar.MONTH);
            day = calendar.get(Calendar.DAY_OF_MONTH);

            result = true;
        }

        dateParts[0] = year;
        dateParts[1] = month;
        dateParts[2] = day;

        return result;
    }

    /**
     * Get the range of impact ids of the shots of some day.
     *
     * @param year  the year
     * @param month the month
     * @param day   the day
     * @param range the range of impact ids
     * @return true: Shots were found., false: No shots or not initialized.
     */
    public boolean getDayRange(int year, int month, int day, long[] range) {

        boolean result = false;

        // Returns false before init has loaded the list; range is then left untouched.
        if (null == shotList) {
            return result;
        }

        long impactIdMin = Long.MAX_VALUE;
        long impactIdMax = 0;
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear removes the time fields so the start is midnight UTC; end is one millisecond
        // before the next midnight, making the range inclusive.
        calendar.clear();
        calendar.set(year, month, day);
        long startDate = calendar.getTimeInMillis();

        calendar.add(calendar.DAY_OF_MONTH, 1);
        long endDate = calendar.getTimeInMillis() - 1;

        // get the shot data
        Context applicationContext = context.getApplicationContext();
        DataAccessManager manager = DataAccessManager.getInstance(applicationContext);
        List<ShotData> shotDataList = manager.getShotData(startDate, endDate);
        // With no shots, range becomes Long.MAX_VALUE and 0 and the result stays false.
        for (ShotData shotData : shotDataList) {
            long tempImpactId = shotData.getImpactId();
            if (impactIdMin > tempImpactId) {
                result = true;
                impactIdMin = tempImpactId;
            }
            if (impactIdMax < tempImpactId) {
                result = true;
                impactIdMax = tempImpactId;
            }
        }

        range[0] = impactIdMin;
        range[1] = impactIdMax;

        return result;
    }

    /**
     * Keeps the context and loads all records from the database.
     *
     * @param context the context
     * @return true: Processing is success. false: The context is null.
     */
    public boolean init(Context context) {

        boolean result = false;

        // A null context leaves the previous context and list in place.
        if (context != null) {
            this.context = context;
            if (null != shotList) {
                // The old list is cleared before being replaced, so anyone still holding it from
                // getShotList sees it empty.
                shotList.clear();
            }
            shotList = DataAccessManager.getInstance(this.context.getApplicationContext()).getAllRecords(true);
            result = true;
        }

        return result;
    }

    public List<DailySummary> getShotList() {
        return shotList;
    }
}

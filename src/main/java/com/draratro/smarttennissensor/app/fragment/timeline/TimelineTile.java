/*
 * Wraps one DailySummary for the daily timeline and splits its timestamp once, at construction,
 * into UTC year, 0-based month and day. selected starts false and is left for the list to change.
 */
package com.draratro.smarttennissensor.app.fragment.timeline;

import com.draratro.smarttennissensor.data.DailySummary;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * One recorded day of the daily timeline: its date (month 0-based, UTC as the records are) and
 * its summary.
 */
public class TimelineTile {
    public int year;
    public int month;
    public int day;
    public boolean selected = false;
    public DailySummary dayStats;

    public TimelineTile(DailySummary summary) {
        dayStats = summary;
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(summary.getTimestamp());
        year = cal.get(Calendar.YEAR);
        month = cal.get(Calendar.MONTH);
        day = cal.get(Calendar.DAY_OF_MONTH);
    }
}

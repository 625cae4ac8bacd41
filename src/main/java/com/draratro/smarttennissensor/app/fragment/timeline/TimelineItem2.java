/*
 * Builds the records of the monthly timeline feed from a day summary, a racket marker or a shoe
 * media item. Each of these constructors passes the source's millisecond time to setTime, which
 * stores it and splits it into UTC year, 0-based month and day. The six-argument constructor takes
 * the date and the header texts directly, so its timestamp and type keep their default 0. Only day
 * records get a GraphValue; graphValue stays null for the other kinds.
 */
package com.draratro.smarttennissensor.app.fragment.timeline;

import android.content.Context;

import com.draratro.smarttennissensor.data.DailySummary;
import com.draratro.smarttennissensor.data.Marker;
import com.draratro.smarttennissensor.data.MediaItem;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Feed record of the monthly timeline: a day summary (type 0), a racket log (3), a shoe log (4)
 * or, with the six-argument constructor, a month header.
 */
public class TimelineItem2 {
    public int year;
    /** 0-based. */
    public int month;
    public int day;
    public long timestamp;
    public int type;
    /**
     * Each record gets its own Text, so constructors can assign the values without a null check.
     */
    public Text text = new Text();
    public GraphValue graphValue;

    /** Texts of the record: month header shots/kcal/time, racket brand/model/maker code, shoe name/memo. */
    public static class Text {
        public String value1 = "";
        public String value2 = "";
        public String value3 = "";
    }

    /** The day's shot count, read when the graph is built. */
    public static class GraphValue {
        private final DailySummary summary;

        GraphValue(DailySummary summary) {
            this.summary = summary;
        }

        /**
         * The count is fetched from the summary on every call, with the context passed through, so
         * it reflects the summary when the graph is drawn rather than when the record was built.
         */
        public int getValue(Context context) {
            return summary.getShotCount(context);
        }
    }

    public TimelineItem2(DailySummary summary) {
        setTime(summary.getTimestamp());
        type = 0;
        graphValue = new GraphValue(summary);
    }

    public TimelineItem2(Marker marker) {
        setTime(marker.getTimestamp());
        type = 3;
        // value1 holds the manufacturer's display text and value3 its key, so callers can identify
        // the maker without comparing the displayed text.
        text.value1 = marker.getCategory().getManufacturer().getText();
        text.value2 = marker.getCategory().getModelName();
        text.value3 = marker.getCategory().getManufacturer().getKey();
    }

    /** A shoe: the registration date is kept as its duration and the memo as its path. */
    public TimelineItem2(MediaItem shoes) {
        setTime(shoes.getDuration());
        type = 4;
        text.value1 = shoes.getName();
        text.value2 = shoes.getPath();
    }

    public TimelineItem2(int year, int month, int day, String shots, String kcal, String time) {
        this.year = year;
        this.month = month;
        this.day = day;
        text.value1 = shots;
        text.value2 = kcal;
        text.value3 = time;
    }

    private void setTime(long time) {
        timestamp = time;
        // UTC is used so the split date does not depend on the device's time zone; for example, 0
        // ms gives year 1970, month 0, day 1.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(time);
        year = cal.get(Calendar.YEAR);
        month = cal.get(Calendar.MONTH);
        day = cal.get(Calendar.DAY_OF_MONTH);
    }
}

/*
 * Supplies the day-summary screen with sample data: the meta, weight and daily summary for a date
 * all come from SampleDataManager, and onCreate puts the screen into read-only mode. Summaries are
 * DayRecord objects, a small DailySummary subclass whose setters fill the inherited shot count and
 * play time.
 */
package com.draratro.smarttennissensor.app.fragment;

import android.os.Bundle;

import com.draratro.smarttennissensor.data.DailySummary;
import com.draratro.smarttennissensor.data.DayMeta;
import com.draratro.smarttennissensor.sampledata.SampleDataManager;
import com.draratro.smarttennissensor.sampledata.SampleDataManager.TimelineDay;

import java.util.Calendar;
import java.util.TimeZone;

public class SampleDataDaySummaryFragment extends DayOverViewNotesFragment {
    public static SampleDataDaySummaryFragment newInstance(int year, int month, int day)
    {
        SampleDataDaySummaryFragment instance = new SampleDataDaySummaryFragment();
        Bundle args = new Bundle();
        args.putInt("year", year);
        args.putInt("month", month);
        args.putInt("day", day);
        instance.setArguments(args);
        return instance;
    }

    @Override
    protected DayMeta loadDayLog(int year, int month, int day) {
        DayMeta meta = SampleDataManager.getInstance(getActivity()).getMeta(year, month, day);
        return meta;
    }

    /**
     * Only the date fields are set on a fresh Calendar, so the UTC timestamp keeps the time of day
     * of the moment of the call. timesCount is stored as the play time.
     */
    private DailySummary toDayRecord(TimelineDay data) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.set(Calendar.YEAR, data.year);
        calendar.set(Calendar.MONTH, data.month);
        calendar.set(Calendar.DAY_OF_MONTH, data.day);
        DayRecord ds = new DayRecord(calendar.getTimeInMillis());
        ds.setDuration((long)data.timesCount);
        ds.setShotCount(data.shotCount);
        return ds;
    }

    @Override
    protected DailySummary loadDailySummary(int year, int month, int day) {
        SampleDataManager sm = SampleDataManager.getInstance(getActivity());
        TimelineDay data = sm.findDay(year, month, day);
        // A date with no TimelineDay gives a summary with zero shots and zero duration rather than
        // null.
        if (data == null) {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendar.set(year, month, day);
            DayRecord empty = new DayRecord(calendar.getTimeInMillis());
            empty.setShotCount(0);
            empty.setDuration(0L);
            return empty;
        }
        return toDayRecord(data);
    }

    @Override
    protected float getWeight(int year, int month, int day) {
        return SampleDataManager.getInstance(getActivity()).getWeight(year, month,day);
    }

    /**
     * Exists only to expose setters for the shotCount and playTime fields inherited from
     * DailySummary.
     */
    private class DayRecord extends DailySummary {

        public DayRecord(long startTime) {
            super(startTime);
        }

        public void setShotCount(int count) {
            shotCount = count;
        }
        public void setDuration(long duration) {
            this.playTime = duration;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setReadOnly();
    }
}

/*
 * Day card for the sample player. It keeps the layout and loading of TimelineDayItem but reads
 * videos and motion shots from SampleDataManager by calendar date, not from the data store by time
 * range. The constructor turns off the day menu through disableClick, and a tap opens the sample
 * day overview for the card's date.
 */
package com.draratro.smarttennissensor.app.fragment.timeline;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;

import com.draratro.smarttennissensor.app.SampleDataDayOverViewActivity;
import com.draratro.smarttennissensor.data.MotionShotEvent;
import com.draratro.smarttennissensor.data.VideoEvent;
import com.draratro.smarttennissensor.sampledata.SampleDataManager;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Timeline day view (card) for sample player.
 */
public class SampleDayItem extends TimelineDayItem {
    /**
     * constructor.
     * @param fragment TimeLineFragment.
     */
    public SampleDayItem(Fragment fragment) {
        super(fragment);

        // This only stops getView from attaching the menu listener. isClickable still returns
        // true, so taps still reach onItemClick below.
        disableClick();
    }

    /**
     * load video list.
     * @param fromTime from
     * @param toTime to
     */
    @Override
    protected List<VideoEvent> getVideoEvents(final long fromTime, final long toTime) {

        // create from/to time
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // fromTime is UTC midnight of the item's day, as built by the load task in
        // TimelineDayItem. Reading it back in UTC therefore recovers the same year, zero-based
        // month and day; toTime is not needed.
        cal.setTimeInMillis(fromTime);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        SampleDataManager manager = SampleDataManager.getInstance(fragment.getActivity());
        return manager.getVideoEvents(year, month, day);
    }

    /**
     * load motionshot event list.
     * @param fromTime from
     * @param toTime to
     */
    @Override
    protected List<MotionShotEvent> getMotionShotEvents(final long fromTime, final long toTime) {

        // create from/to time
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Recovers the date the same way as getVideoEvents.
        cal.setTimeInMillis(fromTime);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        SampleDataManager manager = SampleDataManager.getInstance(fragment.getActivity());
        return manager.getMotionShotEvents(year, month, day);
    }

    /**
     * clicked item action.
     */
    @Override
    public void onItemClick(Fragment fragment, AdapterView<?> parent, View view, int position, long id) {

        // open sample day view
        Intent intent = new Intent(fragment.getActivity(), SampleDataDayOverViewActivity.class);
        // The date parts are sent as ints under the same keys the regular day view uses.
        intent.putExtra("Year", getYear());
        intent.putExtra("Month", getMonth());
        intent.putExtra("Day", getDay());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        fragment.getActivity().startActivity(intent);
    }
}

/*
 * Feeds the shot-detail screen from the sample data set: shots, tags, video events, handedness and
 * neighbouring dates are all looked up by calendar date in SampleDataManager. Each timestamp
 * passed in is reduced to its UTC year, month and day before the lookup, so each query returns the
 * whole day that contains the given start time. Videos play in SampleDataPlayBackActivity, which
 * receives the day directory together with the event.
 */
package com.draratro.smarttennissensor.app.fragment;

import android.content.Intent;

import com.draratro.smarttennissensor.app.SampleDataPlayBackActivity;
import com.draratro.smarttennissensor.data.IVideoEvent;
import com.draratro.smarttennissensor.data.PlayerProfile;
import com.draratro.smarttennissensor.data.ShotData;
import com.draratro.smarttennissensor.data.Tag;
import com.draratro.smarttennissensor.data.VideoEvent;
import com.draratro.smarttennissensor.sampledata.SampleDataManager;
import com.draratro.smarttennissensor.sampledata.SampleDataManager.TimelineDay;
import com.draratro.smarttennissensor.util.AppLogger;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class SampleDataShotDataDetailFragment extends DetailDataFragment {
    @Override
    protected void playVideo(VideoEvent vev) {
        Intent playBackIntent = new Intent(getActivity(), SampleDataPlayBackActivity.class);

        // The date comes from the hosting activity's year, month and day extras, the same keys
        // SampleDataShotListFragment.openDetail puts on its intent. Missing extras fall back to 1
        // January 1970.
        int year = getActivity().getIntent().getIntExtra("year", 1970);
        int month = getActivity().getIntent().getIntExtra("month", Calendar.JANUARY);
        int day = getActivity().getIntent().getIntExtra("day", 1);
        String path = SampleDataManager.getInstance(getActivity()).getDayDirByDate(year, month, day);
        IVideoEvent iev = new IVideoEvent(path, vev);

        playBackIntent.putExtra("video", iev);
        playBackIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getActivity().startActivity(playBackIntent);
    }

    /**
     * Returns {year, month, day} of the nearest earlier sample day, or null when there is none;
     * the zero fill is either overwritten or discarded.
     */
    @Override
    protected int[] getPrevDate(int year, int month, int day) {
        int[] ret = new int[3];
        ret[0] = 0;
        ret[1] = 0;
        ret[2] = 0;
        TimelineDay timeLineDay = SampleDataManager.getInstance(getActivity()).getPreviousDayByDate(year, month, day);
        if (timeLineDay == null) {
            ret = null;
        } else {
            ret[0] = timeLineDay.year;
            ret[1] = timeLineDay.month;
            ret[2] = timeLineDay.day;
        }
        return ret;
    }

    /**
     * Mirrors getPrevDate for the next sample day, returning null when the current day is the last
     * one.
     */
    @Override
    protected int[] getNextDate(int year, int month, int day) {
        int[] ret = new int[3];
        ret[0] = 0;
        ret[1] = 0;
        ret[2] = 0;
        TimelineDay timeLineDay = SampleDataManager.getInstance(getActivity()).getNextDayByDate(year, month, day);
        if (timeLineDay == null) {
            ret = null;
        } else {
            ret[0] = timeLineDay.year;
            ret[1] = timeLineDay.month;
            ret[2] = timeLineDay.day;
        }
        return ret;
    }

    /**
     * Returns {start, end} as the impact ids of the first and last shots, in the order getShots
     * lists them. For example, shots with impact ids 500, 800 and 1200 give {500, 1200}. A null
     * list or a day with no shots gives {0, 0}.
     */
    @Override
    protected long[] getDayRange(int year, int month, int day) {
        long[] result = new long[2];
        result[0] = 0;
        result[1] = 0;

        List<ShotData> shots = SampleDataManager.getInstance(getActivity()).getShots(year, month, day);
        if (shots != null && shots.size() > 0) {
            result[0] = shots.get(0).getImpactId();
            result[1] = shots.get(shots.size() - 1).getImpactId();
        }

        return result;
    }

    /**
     * Takes the date from the inherited startTime in UTC and maps a left-handed flag for that day
     * to LEFT_HAND, and anything else to RIGHT_HAND.
     */
    @Override
    protected PlayerProfile.HandPreference getHandType() {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(this.startTime);
        boolean isLh = SampleDataManager.getInstance(getActivity()).isLeftHandedByDate( cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

        return isLh?PlayerProfile.HandPreference.LEFT_HAND:PlayerProfile.HandPreference.RIGHT_HAND;
    }

    /**
     * Returns every tag of the UTC day containing startTime; endTime does not narrow the result.
     */
    @Override
    protected List<Tag> queryTags(long startTime, long endTime) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(startTime);
        return SampleDataManager.getInstance(getActivity()).getTags(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    protected List<VideoEvent> queryVideoEvents(long startTime, long endTime) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(startTime);
        return SampleDataManager.getInstance(getActivity()).getVideoEvents(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Like queryTags, returns all shots of the UTC day of startTime; the debug log prints both
     * bounds as they were received.
     */
    @Override
    protected List<ShotData> queryShots(long startTime, long endTime) {
        AppLogger.logDebug("SampleDataShotDataDetail", "[getShotList] called. start=" + startTime + ", end=" + endTime);
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(startTime);
        return SampleDataManager.getInstance(getActivity()).getShots(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
    }

}

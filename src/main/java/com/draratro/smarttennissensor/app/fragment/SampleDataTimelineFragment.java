/*
 * Drives the timeline with sample data only: one tile is made for each day SampleDataManager
 * lists, and updateTimeLineInBackground turns each tile into a SampleDayItem. Most
 * TimeLineFragment hooks are empty or return constants. As a result there is no saved scroll state
 * and no record, summary or session tiles. Every tile counts as visible, expanded and holding
 * data, but never as loaded. onCreate marks a refresh as pending, and the background update
 * creates the tiles on first use.
 */
package com.draratro.smarttennissensor.app.fragment;

import android.os.Bundle;

import com.draratro.smarttennissensor.app.fragment.timeline.OfflineTimelineItem;
import com.draratro.smarttennissensor.app.fragment.timeline.SampleDayItem;
import com.draratro.smarttennissensor.app.fragment.timeline.StartItem;
import com.draratro.smarttennissensor.app.fragment.timeline.TimelineDayItem;
import com.draratro.smarttennissensor.app.fragment.timeline.TimelineTile;
import com.draratro.smarttennissensor.data.DailySummary;
import com.draratro.smarttennissensor.data.DayMeta;
import com.draratro.smarttennissensor.sampledata.SampleDataManager;
import com.draratro.smarttennissensor.sampledata.SampleDataManager.TimelineDay;
import com.draratro.smarttennissensor.service.SensorInfo;
import com.draratro.smarttennissensor.util.AppLogger;

import java.util.Calendar;
import java.util.TimeZone;

public class SampleDataTimelineFragment extends TimeLineFragment {
    /**
     * Only the date fields are set, so the UTC timestamp keeps the time of day of the call;
     * timesCount becomes the play time.
     */
    private TimelineDayRecord toDayRecord(TimelineDay data) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.set(Calendar.YEAR, data.year);
        calendar.set(Calendar.MONTH, data.month);
        calendar.set(Calendar.DAY_OF_MONTH, data.day);
        TimelineDayRecord ds = new TimelineDayRecord(calendar.getTimeInMillis());
        ds.setDuration((long)data.timesCount);
        ds.setShotCount(data.shotCount);
        return ds;
    }

    @Override
    protected void addRecordTiles() {

    }

    @Override
    protected void addSummaryTiles() {

    }

    @Override
    protected void resetTimeLineState() {

    }

    /**
     * The timeline always starts at the top: position and offset are both zero, and the save
     * methods below keep nothing.
     */
    @Override
    protected int getSavedScrollPosition() {
        return 0;
    }

    @Override
    protected int getSavedScrollOffset() {
        return 0;
    }

    @Override
    protected void ensureTimeLineController() {

    }

    @Override
    protected StartItem createHeaderItem() {
        return new OfflineTimelineItem(this);
    }

    @Override
    protected DayMeta loadSession(int year, int month, int day) {
        return SampleDataManager.getInstance(getActivity()).getMeta(year, month, day);
    }

    /**
     * Sensor state is not checked for sample data, so every call passes.
     */
    @Override
    protected boolean checkSensorState(SensorInfo sensorInfo) {
        return true;
    }

    @Override
    public void onDataChanged(int dataKey) {

    }

    @Override
    protected void setItemExpanded(int position, boolean isExpanded) {

    }

    @Override
    protected void onStateChanged(int state) {

    }

    /**
     * These constant answers make every tile visible, holding data and expanded, while
     * isTileLoaded reports false.
     */
    @Override
    protected boolean isTileVisible(int position) {
        return true;
    }

    @Override
    protected void resetTileState(int position) {

    }

    @Override
    protected boolean hasTileData(int position) {
        return true;
    }

    @Override
    protected boolean isTileLoaded(int position) {
        return false;
    }

    @Override
    protected void setTileYear(int position) {

    }

    @Override
    protected void saveScrollPosition(int firstIndex) {

    }

    @Override
    protected void saveScrollOffset(int top) {

    }

    /**
     * Appends one tile per sample day in the order getDays returns them. The list is not cleared
     * first, and updateTimeLineInBackground calls this only when timeLineTiles is empty.
     */
    @Override
    protected void createHandler() {
        for(TimelineDay day : SampleDataManager.getInstance(getActivity()).getDays()) {
            TimelineTile item = new TimelineTile(toDayRecord(day));
            timeLineTiles.add(item);
        }
    }

    @Override
    protected boolean isTileExpanded(int position) {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.markRefreshPending();
    }

    @Override
    protected void addSessionTiles() {

    }

    @Override
    protected void updateTimeLineInBackground() {
        AppLogger.logDebug("SampleDataTimeline", "updateTimeLineItemForBackGround()-STR");

        // Tiles are built once and later updates reuse them.
        if (timeLineTiles.size() == 0) {
            this.createHandler();
        }

        // Items are rebuilt from scratch on each update, so repeated updates do not duplicate
        // them.
        if (timeLineItems != null) {
            timeLineItems.clear();
        }

        for(TimelineTile item : timeLineTiles) {
            String url = SampleDataManager.getInstance(getActivity().getApplicationContext()).getResourceDirByDate(item.year, item.month, item.day);
            // A day without a resource directory uses the key of the hard court surface as its
            // picture url.
            if (url == null || url.isEmpty()) {
                url = DayMeta.CourtSurfaceInfo.fromSurface(DayMeta.CourtSurface.Hard).key;
            }
            TimelineDayItem timelineDayItem = new SampleDayItem(this);
            timelineDayItem.onDetach(this);
            timelineDayItem.setYear(item.year);
            timelineDayItem.setMonth(item.month);
            timelineDayItem.setDay(item.day);
            timelineDayItem.setPictureUrl(url);
            timelineDayItem.setDayStats(item.dayStats);

            // The session meta is loaded for each day on this background path through loadSession.
            timelineDayItem.setDayEntry(loadSession(item.year, item.month, item.day));
            timelineDayItem.setSelected(item.selected);

            timeLineItems.add(timelineDayItem);
        }
    }

    /**
     * Same role as DayRecord in SampleDataDaySummaryFragment: setters for the inherited shotCount
     * and playTime.
     */
    private class TimelineDayRecord extends DailySummary {

        public TimelineDayRecord(long startTime) {
            super(startTime);
        }

        public void setShotCount(int count) {
            shotCount = count;
        }
        public void setDuration(long duration) {
            playTime = duration;
        }
    }
}

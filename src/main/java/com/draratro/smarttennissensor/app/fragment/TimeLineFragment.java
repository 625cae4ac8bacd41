/*
 * Builds the daily timeline list below a header row. Each rebuild runs in an AsyncTask. Day tiles
 * come from DataAccessManager's records, and day items are built or reused by date. Racket and
 * shoe logs become rows, and addSummaryTiles merges everything newest first under year and month
 * rows. Year expand flags, per-year day limits and the saved scroll spot live in the shared
 * TimelineCache, which resetTimeLineState clears for each new view. Data changes trigger a
 * rebuild, deferred until resume while paused; sensor updates only redraw the header.
 */
package com.draratro.smarttennissensor.app.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.draratro.smarttennissensor.app.fragment.timeline.LogDateItem;
import com.draratro.smarttennissensor.app.fragment.timeline.LogDateItem2;
import com.draratro.smarttennissensor.app.fragment.timeline.LogShoesItem;
import com.draratro.smarttennissensor.app.fragment.timeline.MoreItem;
import com.draratro.smarttennissensor.app.fragment.timeline.RacketItem;
import com.draratro.smarttennissensor.app.fragment.timeline.StartItem;
import com.draratro.smarttennissensor.app.fragment.timeline.TimelineCache;
import com.draratro.smarttennissensor.app.fragment.timeline.TimelineDayItem;
import com.draratro.smarttennissensor.app.fragment.timeline.TimelineItem;
import com.draratro.smarttennissensor.app.fragment.timeline.TimelineItem2;
import com.draratro.smarttennissensor.app.fragment.timeline.TimelineTile;
import com.draratro.smarttennissensor.data.DailySummary;
import com.draratro.smarttennissensor.data.DayMeta;
import com.draratro.smarttennissensor.data.Marker;
import com.draratro.smarttennissensor.data.MediaItem;
import com.draratro.smarttennissensor.data.Summary;
import com.draratro.smarttennissensor.dataaccess.DataAccessManager;
import com.draratro.smarttennissensor.service.SensorInfo;
import com.draratro.smarttennissensor.util.AppLogger;
import com.draratro.smarttennissensor.util.UnitConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Daily timeline: the start header, then per year a year row, per month a month row, and the
 * month's days (cards) and gear logs, newest first. Collapsed years show only their row; a year
 * shows TimelineCache's limit of days and then a "more" row.
 */
public class TimeLineFragment extends RealtimeMonitorFragment implements DataAccessManager.DataChangedCallback {

    /**
     * Whether the last sensor update found the sensor ready; written only by updateItemsForSensor.
     */
    public boolean sensorConnected = false;
    public ArrayAdapter<TimelineItem> adapter = null;
    protected List<TimelineTile> timeLineTiles = new ArrayList<TimelineTile>();
    protected List<TimelineItem> timeLineItems = new ArrayList<TimelineItem>();
    protected TimelineCache lineState;

    private ListView listView = null;
    private StartItem headerItem = null;
    /**
     * Last sensor info seen, kept so a header created later in onCreateView can be filled at once.
     */
    private SensorInfo sensorInfo2 = null;
    private boolean paused = false;
    /**
     * Set when data changed while paused; onResume consumes it and rebuilds once.
     */
    private boolean refreshPending = false;
    /** Set by a data change: built day items are dropped on the next build. */
    private boolean tilesChanged = false;
    private AsyncTask<Void, Void, List<TimelineItem>> updateTask = null;
    /** Day items built before, by date, reused so their loaded pictures stay. */
    private final Map<String, TimelineDayItem> dayItems = new HashMap<String, TimelineDayItem>();
    /** Gear logs of the build in progress. */
    private final List<TimelineItem2> logRecords = new ArrayList<TimelineItem2>();
    /**
     * Maps each gear log record to its row. addSummaryTiles looks rows up with the same record
     * objects after sorting.
     */
    private final Map<TimelineItem2, TimelineItem> logItems = new HashMap<TimelineItem2, TimelineItem>();
    /** Items' load tasks already handed to the executor. */
    private final Set<Runnable> startedTasks = Collections.newSetFromMap(new WeakHashMap<Runnable, Boolean>());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        markDismissed();
        sensorInfo2 = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(getActivity());
        adapter = new TimeLineAdapter(getActivity());

        // The cache must be taken before it is reset, because resetTimeLineState clears it.
        ensureTimeLineController();
        // Each new view starts with all years unset and no reused day items, so the newest year
        // opens again and the list starts at the top.
        resetTimeLineState();

        headerItem = createHeaderItem();
        if (sensorInfo2 != null) {
            // Sensor info that arrived before the view existed is applied to the new header now.
            headerItem.onSensorInfoUpdated(this, sensorInfo2, getSensorState());
        }
        // The header is the only row until the first background build posts its items.
        adapter.add(headerItem);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TimelineItem timelineItem = (TimelineItem) parent.getItemAtPosition(position);
                // The scroll spot is saved before the click is handled, so a later rebuild with
                // keepScroll=true can return to it. getChildAt(0) exists because a row was just
                // tapped.
                saveScrollPosition(listView.getFirstVisiblePosition());
                saveScrollOffset(listView.getChildAt(0).getTop());

                // Single selection: every row is cleared before the tapped one is marked.
                for (int i = 0; i < adapter.getCount(); i++) {
                    adapter.getItem(i).setSelected(false);
                }
                timelineItem.setSelected(true);
                timelineItem.onItemClick(TimeLineFragment.this, parent, view, position, id);
            }
        });

        // Registered here and removed in onDestroyView, so data callbacks come only while the list
        // exists.
        DataAccessManager.getInstance(getActivity()).addDataChangedCallback(this);
        // First build; there is no scroll to keep because the list was just made.
        updateTimeLine(false);
        return listView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        DataAccessManager.getInstance(getActivity()).removeDataChangedCallback(this);
        // Cancelling keeps the running build's onPostExecute from filling a list that is gone.
        if (updateTask != null) {
            updateTask.cancel(true);
            updateTask = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        if (refreshPending) {
            refreshPending = false;
            updateTimeLine(false);
        }
    }

    /** The next resume rebuilds the timeline. */
    public void markRefreshPending() {
        refreshPending = true;
    }

    /** Redraws the rows (an item's state changed). */
    public void refreshTimeLine() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds the rows in the background and shows them.
     *
     * @param keepScroll true to stay at the current list position (a row of the list was tapped)
     */
    public void updateTimeLine(final boolean keepScroll) {
        // No-op before onCreateView has made the list.
        if (listView == null) {
            return;
        }
        // Only the newest build may post its rows; a cancelled AsyncTask does not reach
        // onPostExecute.
        if (updateTask != null) {
            updateTask.cancel(true);
        }
        // Saved only when rows exist; otherwise the spot stored earlier is used as it is.
        if (keepScroll && listView.getChildCount() > 0) {
            saveScrollPosition(listView.getFirstVisiblePosition());
            saveScrollOffset(listView.getChildAt(0).getTop());
        }
        updateTask = new AsyncTask<Void, Void, List<TimelineItem>>() {
            @Override
            protected List<TimelineItem> doInBackground(Void... voids) {
                updateTimeLineInBackground();
                // A copy is handed over because the next build clears timeLineItems.
                return new ArrayList<TimelineItem>(timeLineItems);
            }

            @Override
            protected void onPostExecute(List<TimelineItem> items) {
                // The fragment may have been detached during the build; the result is then
                // dropped.
                if (!isAdded() || listView == null) {
                    AppLogger.logDebug("TimeLine", "onPostExecute : !isAdded()");
                    return;
                }
                // Change notices are held during clear and add so the list redraws once: header
                // first, then the built rows.
                adapter.setNotifyOnChange(false);
                adapter.clear();
                adapter.add(headerItem);
                adapter.addAll(items);
                adapter.notifyDataSetChanged();
                if (keepScroll) {
                    // Puts the row that was first visible back at its saved top offset.
                    listView.setSelectionFromTop(getSavedScrollPosition(), getSavedScrollOffset());
                }
            }
        };
        updateTask.execute();
    }

    @Override
    public void onDataChanged(int event) {
        AppLogger.logDebug("TimeLine", "onDataChanged() : kind = " + event);
        // Only these event kinds change the tiles; any other kind is ignored.
        switch (event) {
            case 0:
            case 2:
            case 3:
            case 4:
            case 5:
                // Forces the next build to drop all reused day items, so changed day data is read
                // again.
                tilesChanged = true;
                // While paused, the rebuild waits for onResume.
                if (paused) {
                    markRefreshPending();
                } else {
                    updateTimeLine(false);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected boolean checkSensorState(SensorInfo info) {
        updateItemsForSensor();
        return true;
    }

    @Override
    protected void onStateChanged(int state) {
        updateItemsForSensor();
    }

    /** Hands the sensor state to the header row. */
    private void updateItemsForSensor() {
        // Kept even when the header does not exist yet, so onCreateView can apply it later.
        sensorInfo2 = getSensorInfo();
        if (headerItem == null) {
            return;
        }
        // A ready sensor fills the header with its info and state; otherwise onAttach is called on
        // the header instead.
        if (isSensorReady()) {
            sensorConnected = true;
            headerItem.onSensorInfoUpdated(this, sensorInfo2, getSensorState());
        } else {
            sensorConnected = false;
            headerItem.onAttach(this);
        }
        // The header is an adapter row, so the list is redrawn to show its change.
        refreshTimeLine();
    }

    /** The first row of the list. */
    protected StartItem createHeaderItem() {
        return new StartItem(this);
    }

    /** Takes the shared expand/collapse and scroll state. */
    protected void ensureTimeLineController() {
        if (lineState == null) {
            lineState = TimelineCache.getInstance();
        }
    }

    /** Starts a new view with all years unset and the list at the top. */
    protected void resetTimeLineState() {
        lineState.clear();
        dayItems.clear();
    }

    /**
     * The scroll position lives in the cache's selectedYear field and the offset in selectedMonth.
     * These four methods only map between them.
     */
    protected int getSavedScrollPosition() {
        return lineState.getSelectedYear();
    }

    protected int getSavedScrollOffset() {
        return lineState.getSelectedMonth();
    }

    protected void saveScrollPosition(int firstIndex) {
        lineState.setSelectedYear(firstIndex);
    }

    protected void saveScrollOffset(int top) {
        lineState.setSelectedMonth(top);
    }

    /** The notes, surface and photo of a day, or null when none were saved. */
    protected DayMeta loadSession(int year, int month, int day) {
        return DataAccessManager.getInstance(getActivity()).getDayMeta(year, month, day);
    }

    /** Builds the tiles: one per recorded day, newest first. */
    protected void createHandler() {
        // Tile order follows getAllRecords(false). Later steps treat index 0 as the newest day and
        // rank days within a year by index.
        for (DailySummary summary : DataAccessManager.getInstance(getActivity()).getAllRecords(false)) {
            timeLineTiles.add(new TimelineTile(summary));
        }
    }

    /**
     * Builds timeLineItems (without the header) from the data. Runs off the UI thread.
     */
    protected void updateTimeLineInBackground() {
        // Tiles are rebuilt from scratch on every build. Day items keyed by date survive unless
        // tilesChanged is set.
        timeLineTiles.clear();
        createHandler();
        // After a data change every cached day item is dropped, so addSessionTiles builds all of
        // them anew.
        if (tilesChanged) {
            tilesChanged = false;
            for (int i = 0; i < timeLineTiles.size(); i++) {
                resetTileState(i);
            }
        }
        // Items from the previous build are discarded; the adapter holds its own copy.
        timeLineItems.clear();
        logRecords.clear();
        logItems.clear();
        // Order matters: day items and gear rows must exist before addSummaryTiles looks them up.
        addSessionTiles();
        addRecordTiles();
        addSummaryTiles();
    }

    /** Registers each tile's year and builds the day items not built yet. */
    protected void addSessionTiles() {
        for (int i = 0; i < timeLineTiles.size(); i++) {
            // Every tile registers its year, even one without stats or already built, so each
            // day's year has a flag.
            setTileYear(i);
            // Tiles without day stats get no item. Tiles already in dayItems keep their item and
            // its loaded pictures.
            if (!hasTileData(i) || isTileLoaded(i)) {
                continue;
            }
            TimelineTile tile = timeLineTiles.get(i);
            DayMeta entry = loadSession(tile.year, tile.month, tile.day);
            // A day with nothing saved gets an empty DayMeta, so photo, surface icon and entry
            // fall back to its defaults.
            if (entry == null) {
                entry = new DayMeta();
            }
            TimelineDayItem item = new TimelineDayItem(this);
            item.setYear(tile.year);
            item.setMonth(tile.month);
            item.setDay(tile.day);
            item.setPictureUrl(entry.getPhotoPath());
            item.setResId(DayMeta.CourtSurfaceInfo.fromSurface(entry.getCourtSurface()).iconRes);
            item.setDayStats(tile.dayStats);
            item.setDayEntry(entry);
            item.setSelected(tile.selected);
            // The key joins year, month and day, so two tiles of the same date share one item and
            // the later one replaces it.
            dayItems.put(keyOf(tile), item);
        }
    }

    /** Builds the gear log rows: rackets and shoes with their registration dates. */
    protected void addRecordTiles() {
        DataAccessManager dm = DataAccessManager.getInstance(getActivity());
        // One racket row per sensor model record. The TimelineItem2 made from it supplies the date
        // and three text values.
        for (Marker marker : dm.getSensorModels()) {
            TimelineItem2 record = new TimelineItem2(marker);
            RacketItem item = new RacketItem(this);
            item.setRacketData(record.year, record.month, record.day, record.text.value1, record.text.value2, record.text.value3);
            // The record goes into the list to be sorted and also becomes the key of its row.
            logRecords.add(record);
            logItems.put(record, item);
        }
        // Shoes rows are built the same way, with two text values.
        for (MediaItem shoes : dm.getOptions()) {
            TimelineItem2 record = new TimelineItem2(shoes);
            LogShoesItem item = new LogShoesItem(this);
            item.setData(record.year, record.month, record.day, record.text.value1, record.text.value2);
            logRecords.add(record);
            logItems.put(record, item);
        }
    }

    /**
     * Puts the days and gear logs in date order under their year and month rows, honouring the
     * years' expand state and day limits.
     */
    protected void addSummaryTiles() {
        DataAccessManager dm = DataAccessManager.getInstance(getActivity());
        // The weight feeds the calorie figures of the year and month rows.
        float weight = dm.getProfile().getWeight();

        // Days (by tile index) and gear logs in one list, newest first.
        List<TimelineItem2> entries = new ArrayList<TimelineItem2>(logRecords);
        // Maps a day's record back to its tile index. Gear records have no entry, which is how the
        // loop below tells days from logs.
        final Map<TimelineItem2, Integer> tileOf = new HashMap<TimelineItem2, Integer>();
        for (int i = 0; i < timeLineTiles.size(); i++) {
            // Days without stats are left out of the merged list.
            if (hasTileData(i)) {
                TimelineItem2 record = new TimelineItem2(timeLineTiles.get(i).dayStats);
                tileOf.put(record, i);
                entries.add(record);
            }
        }
        Collections.sort(entries, new Comparator<TimelineItem2>() {
            @Override
            public int compare(TimelineItem2 lhs, TimelineItem2 rhs) {
                // Descending by timestamp, so a larger timestamp comes first. Equal ones keep
                // their order, since Collections.sort is stable.
                return lhs.timestamp == rhs.timestamp ? 0 : (lhs.timestamp > rhs.timestamp ? -1 : 1);
            }
        });

        // Starting at -1, lastYear and lastMonth make the first entry open both a year row and a
        // month row.
        int lastYear = -1;
        int lastMonth = -1;
        int yearIndex = -1;
        // Once a year has its "more" row, that year's remaining entries are skipped.
        boolean moreAdded = false;
        for (TimelineItem2 entry : entries) {
            Integer tile = tileOf.get(entry);
            // A year row is added for every year, expanded or not. yearIndex counts years in list
            // order from 0, and lastMonth resets so the new year opens its own month rows.
            if (entry.year != lastYear) {
                lastYear = entry.year;
                lastMonth = -1;
                moreAdded = false;
                yearIndex++;
                Summary summary = dm.getSummary(entry.year);
                LogDateItem2 yearItem = new LogDateItem2(this);
                // timeLineItems.size() + 1 is the adapter position this row will take, because
                // onPostExecute puts the header at 0.
                yearItem.setData(entry.year, yearIndex, timeLineItems.size() + 1, Integer.toString(summary.getShotCount()),
                        Integer.toString((int) UnitConverter.calcCalories(weight, summary.getLastShotTime())),
                        Long.toString(summary.getLastShotTime()));
                timeLineItems.add(yearItem);
            }
            // Days read their tile's year flag and gear logs read the same flag from the cache.
            // Only a flag of 1 counts as expanded. A year with only gear logs is never registered
            // by setTileYear, so it reads -1 and stays collapsed.
            boolean expanded = tile != null ? isTileExpanded(tile) : lineState.getYearFlag(entry.year) == 1;
            if (!expanded || moreAdded) {
                continue;
            }
            // Only day tiles count against the limit. Example: with a limit of 10, the eleventh
            // day of a year adds the "more" row, and every later entry of that year, gear logs
            // included, is hidden.
            if (tile != null && !isTileVisible(tile)) {
                timeLineItems.add(new MoreItem(entry.year, this));
                moreAdded = true;
                continue;
            }
            // Entries are sorted, so each month's entries sit together and get exactly one month
            // row, placed before the first entry shown.
            if (entry.month != lastMonth) {
                lastMonth = entry.month;
                Summary summary = dm.getSummaryRange(entry.year, entry.month);
                LogDateItem monthItem = new LogDateItem(this);
                monthItem.setLogData(entry.year, entry.month, 1, Integer.toString(summary.getShotCount()),
                        Integer.toString((int) UnitConverter.calcCalories(weight, summary.getLastShotTime())),
                        Long.toString(summary.getLastShotTime()));
                timeLineItems.add(monthItem);
            }
            // A day uses the item addSessionTiles built for its date; a gear log uses its row from
            // logItems.
            if (tile != null) {
                timeLineItems.add(dayItems.get(keyOf(timeLineTiles.get(tile))));
            } else {
                timeLineItems.add(logItems.get(entry));
            }
        }
    }

    /** Registers the tile's year: the newest year starts expanded, older ones collapsed. */
    protected void setTileYear(int position) {
        // Only years not yet in the cache get a flag, so an expand or collapse done by the user
        // survives rebuilds. Tile 0 opens its year; the others start closed.
        if (!lineState.containsYear(timeLineTiles.get(position).year)) {
            setItemExpanded(position, position == 0);
        }
    }

    /** Expands or collapses the year of a tile. */
    protected void setItemExpanded(int position, boolean isExpanded) {
        // 1 means expanded and 0 collapsed, the values TimelineCache's year flags use.
        lineState.addYear(timeLineTiles.get(position).year, isExpanded ? 1 : 0);
    }

    protected boolean isTileExpanded(int position) {
        return lineState.getYearFlag(timeLineTiles.get(position).year) == 1;
    }

    /** Whether the tile is within its year's limit of shown days. */
    protected boolean isTileVisible(int position) {
        // The rank counts earlier tiles of the same year, including tiles without stats. With a
        // limit of 10, ranks 0 to 9 show and rank 10 is the first hidden.
        int year = timeLineTiles.get(position).year;
        int rank = 0;
        for (int i = 0; i < position; i++) {
            if (timeLineTiles.get(i).year == year) {
                rank++;
            }
        }
        return rank < lineState.getLimit(year);
    }

    protected boolean hasTileData(int position) {
        return timeLineTiles.get(position).dayStats != null;
    }

    protected boolean isTileLoaded(int position) {
        // An item already built for this date is reused rather than built again.
        return dayItems.containsKey(keyOf(timeLineTiles.get(position)));
    }

    /**
     * Dropping the item makes the next addSessionTiles build it again.
     */
    protected void resetTileState(int position) {
        dayItems.remove(keyOf(timeLineTiles.get(position)));
    }

    private static String keyOf(TimelineTile tile) {
        return tile.year + "/" + tile.month + "/" + tile.day;
    }

    private class TimeLineAdapter extends ArrayAdapter<TimelineItem> {
        private LayoutInflater inflater;

        TimeLineAdapter(Context context) {
            super(context, 0);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public boolean isEnabled(int position) {
            return getItem(position).isClickable();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TimelineItem item = getItem(position);
            View view = item.getView(TimeLineFragment.this, position, getActivity(), convertView, inflater);
            // Pictures and the day's media flags load off the UI thread.
            Runnable task = item.getLoadTask();
            // add returns false for a task already handed off, so each load task runs once even
            // though getView runs on every redraw. The weak set lets tasks be collected along with
            // their items.
            if (task != null && startedTasks.add(task)) {
                // Runs on the shared pool, so several rows can load at once.
                AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
            }
            return view;
        }
    }
}

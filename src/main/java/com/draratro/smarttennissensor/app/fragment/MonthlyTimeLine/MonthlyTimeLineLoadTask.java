/*
 * Builds the monthly timeline rows in the background from three record sources: daily summaries,
 * markers and media items. Each source is wrapped, sorted newest timestamp first, then merged by
 * groupByMonth into a TreeMap keyed by year and month, newest month first; grouping also registers
 * each month in the shared TimelineCache. The map is then walked in order, creating one
 * TimeLineMonthlyItem per month and attaching graph, racket and shoes parts by item type.
 * loadDaySummaries must run before the walk because it sets mMax, the scale every graph uses.
 */
package com.draratro.smarttennissensor.app.fragment.MonthlyTimeLine;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.fragment.MonthlyTimeLine.parts.RacketLogItem;
import com.draratro.smarttennissensor.app.fragment.MonthlyTimeLine.parts.ShoesLogItem;
import com.draratro.smarttennissensor.app.fragment.MonthlyTimeLine.parts.ShotGraphPart;
import com.draratro.smarttennissensor.app.fragment.MonthlyTimeLine.parts.TimeLineMonthlyItem;
import com.draratro.smarttennissensor.app.fragment.timeline.TimelineCache;
import com.draratro.smarttennissensor.app.fragment.timeline.TimelineItem;
import com.draratro.smarttennissensor.app.fragment.timeline.TimelineItem2;
import com.draratro.smarttennissensor.dataaccess.DataAccessManager;
import com.draratro.smarttennissensor.data.DailySummary;
import com.draratro.smarttennissensor.data.Marker;
import com.draratro.smarttennissensor.data.MediaItem;
import com.draratro.smarttennissensor.data.PlayerProfile;
import com.draratro.smarttennissensor.data.Summary;
import com.draratro.smarttennissensor.util.AppLogger;
import com.draratro.smarttennissensor.util.UnitConverter;
import com.draratro.smarttennissensor.view.util.FontUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class MonthlyTimeLineLoadTask extends AsyncTask<Void, Void, MonthlyTimeLineLoadTask.LoadResult> {

    private Context mContext;
    private Fragment mFragment;
    /**
     * Output list for the single run of this task; each month row's index argument is this list's
     * size at the moment the row is created.
     */
    private List<TimelineItem> mItems;
    /**
     * Expand/collapse cache passed in by the caller, written by prepareMonth on the background
     * thread and handed back unchanged as the same object in LoadResult.
     */
    private TimelineCache lineState;

    /**
     * Largest shot count among all daily summaries, raised in loadDaySummaries and passed to every
     * graph as a shared maximum; it stays 0 when there are no summaries.
     */
    private int mMax = 0;

    MonthlyTimeLineLoadTask(Context context, Fragment fragment, TimelineCache lineState) {
        mContext = context;
        mFragment = fragment;
        this.lineState = lineState;
        mItems = new ArrayList<TimelineItem>();
    }

    protected void onPreExecute() {
    }

    /**
     * Loads the timeline items in the background.
     */
    @Override
    protected LoadResult doInBackground(Void... voids) {

        // Cancellation is checked once here; loadTimeLineItem2 checks again for every month and
        // every item so a long build can stop early.
        if (!this.isCancelled()) {
            return (loadTimeLineItem2());

        }else {
            AppLogger.logDebug("MonthlyTimeLineLoadTask","[doInBackground] : isCancelled()");
        }
        // A cancelled task returns null; AsyncTask then calls onCancelled rather than
        // onPostExecute, so the null result is not delivered.
        return null;
    }

    /**
     * Sum of two day margins, the middle margin and both measured text widths; for example margins
     * 8 and 4 with widths 20 and 30 give 8*2 + 4 + 20 + 30 = 70 pixels.
     */
    public float computeItemHeight(float maxDateTextWidth, float maxWeekLabelWidth) {
        return mContext.getResources().getDimension(R.dimen.shot_graph_day_margin) * 2 +
                mContext.getResources().getDimension(R.dimen.shot_graph_day_margin_middle) +
                maxDateTextWidth + maxWeekLabelWidth;
    }

    private LoadResult loadTimeLineItem2() {


        AppLogger.logDebug("MonthlyTimeLineLoadTask","[loadTimeLineItem] called.");

        ShotGraphPart mLastGraph  = null;

        // load resources
        Resources res = mContext.getResources();
        // padBottom becomes each graph's top height and padTop the bottom height of a month's
        // first graph; padMiddle replaces the top height of a graph that is followed by another
        // graph.
        int padTop = res.getDimensionPixelSize(R.dimen.shot_graph_top_margin);
        int padMiddle = res.getDimensionPixelSize(R.dimen.shot_graph_mibble_margin_graph);
        int padBottom = res.getDimensionPixelSize(R.dimen.shot_graph_bottom_margin_bottom);
        final float maxDateTextWidth = maxDateTextWidth();
        final float maxWeekLabelWidth = maxWeekLabelWidth();
        final float itemHeight = computeItemHeight(maxDateTextWidth, maxWeekLabelWidth);

        // Newest year/month first.
        final Comparator<TimelineItem2> timelineItemComparator = new Comparator<TimelineItem2>() {
            @Override
            public int compare(TimelineItem2 lhs, TimelineItem2 rhs) {
                // Only year and month are compared, so keys for different days of the same month
                // compare as 0; the TreeMap relies on this to treat them as one entry.
                if (lhs.year == rhs.year) {
                    if (lhs.month == rhs.month) {
                        return 0;
                    } else {
                        return ((lhs.month > rhs.month) ? -1 : 1);
                    }
                } else {
                    return ((lhs.year > rhs.year) ? -1 : 1);
                }
            }
        };

        // Because later keys of an existing month are never put, the header text of the first key
        // created for a month is the one shown.
        Map<TimelineItem2, List<TimelineItem2>> itemsByMonth = new TreeMap<TimelineItem2, List<TimelineItem2>>(timelineItemComparator);


        List<TimelineItem2> daySummaryItems = loadDaySummaries();
        List<TimelineItem2> racketLogItems = loadRacketLogs();
        List<TimelineItem2> shoesItems = loadShoeLogs();
        // Day summaries are grouped first, so within each month's list every summary comes before
        // any marker or media item; the graph spacing below depends on this order.
        itemsByMonth = groupByMonth(itemsByMonth, daySummaryItems);
        itemsByMonth = groupByMonth(itemsByMonth, racketLogItems);
        itemsByMonth = groupByMonth(itemsByMonth, shoesItems);



        // Insert items
        boolean first = true;
        TimeLineMonthlyItem mTimeLineMonthlyItem = null;
        ShotGraphPart mGraphPart = null;
        for (Map.Entry<TimelineItem2, List<TimelineItem2>> entry : itemsByMonth.entrySet()) {

            Iterator<TimelineItem2> ite = entry.getValue().iterator();

            if(isCancelled()){ // Cancel thread.
                return null;
            }

            TimelineItem2 month = entry.getKey();
            AppLogger.logDebug("MonthlyTimeLineLoadTask", "KIND_MONTHLY_DATE:" + month.year + "/"
                            + (month.month + 1) + "/" + month.day + " date:" + month.timestamp);
            // The second argument is this row's index in mItems, taken before the row is appended.
            mTimeLineMonthlyItem = new TimeLineMonthlyItem(mFragment, mItems.size());
            mTimeLineMonthlyItem.setData(month.year, month.month, month.day
                    , month.text.value1, month.text.value2, month.text.value3
                    , lineState.isDayEnabled(month.year, month.month), lineState.isDayChecked(month.year, month.month), itemHeight);


            // Only the first, newest month row starts open.
            if (first) {
                mTimeLineMonthlyItem.setOpenState(true);
                first = false;
            }
            mItems.add(mTimeLineMonthlyItem);

            // Reset for each month so the first graph of every month gets padTop as its bottom
            // height.
            boolean firstInnserItem = true;


            while(ite.hasNext()){
                TimelineItem2 feedItem = ite.next();

                if(isCancelled()){ // Cancel thread.
                    return null;
                }

                // -----------------------------------------
                // Kinds
                // -----------------------------------------
                switch (feedItem.type) {
                    case 0:
                    {

                        AppLogger.logDebug("MonthlyTimeLineLoadTask","KIND_DAY_SUMMARY:"+feedItem.year+"/"+(feedItem.month+1)+"/" + feedItem.day + " date:" + feedItem.timestamp);

                        // Items were grouped by year and month, so this normally matches;
                        // otherwise the item is only logged and mGraphPart is cleared so it cannot
                        // be used as the previous graph.
                        if(mTimeLineMonthlyItem.getYear() == feedItem.year && mTimeLineMonthlyItem.getMonth() == feedItem.month) {

                            mGraphPart = new ShotGraphPart(mFragment);

                            mGraphPart.setTopHeight(padBottom);

                            // Add.
                            if(firstInnserItem){ // First graph of the month.
                                firstInnserItem = false;

                                mGraphPart.setBottomHeight(padTop);

                            }else{

                                // mLastGraph is the graph from the immediately preceding item;
                                // since summaries lead each month's list, a non-first summary
                                // always follows another graph, which here receives the smaller
                                // middle spacing.
                                mLastGraph.setTopHeight(padMiddle); // Spacing between consecutive graphs.
                            }


                            // Passing the overall mMax lets all graphs across all months share one
                            // scale.
                            mGraphPart.updateGraph(feedItem.year, feedItem.month, feedItem.day, feedItem.graphValue.getValue(mContext), mMax, maxDateTextWidth, maxWeekLabelWidth, itemHeight);
                            mTimeLineMonthlyItem.addDateItem(mGraphPart);



                        }else{
                            mGraphPart = null;
                            AppLogger.logDebug("MonthlyTimeLineLoadTask","Graph Insert Error Kind:" + feedItem.type + " " + feedItem.year + "/"+(feedItem.month+1)+"/" + feedItem.day);
                        }
                    }
                        break;

                    case 3:

                        AppLogger.logDebug("MonthlyTimeLineLoadTask", "KIND_LOG_RACKET:"+feedItem.year+"/"+(feedItem.month+1)+"/" + feedItem.day + " date:" + feedItem.timestamp);

                        if(mTimeLineMonthlyItem.getYear() == feedItem.year && mTimeLineMonthlyItem.getMonth() == feedItem.month) {

                            RacketLogItem mRacketLogItem = new RacketLogItem(mFragment);
                            mRacketLogItem.setData(feedItem.year, feedItem.month, feedItem.day, feedItem.text.value1, feedItem.text.value2, feedItem.text.value3);
                            mTimeLineMonthlyItem.addRacketItem(mRacketLogItem);
                        }
                        break;

                    case 4:

                        AppLogger.logDebug("MonthlyTimeLineLoadTask", "KIND_LOG_SHOES:"+feedItem.year+"/"+(feedItem.month+1)+"/" + feedItem.day + " date:" + feedItem.timestamp);

                        if(mTimeLineMonthlyItem.getYear() == feedItem.year && mTimeLineMonthlyItem.getMonth() == feedItem.month) {

                            ShoesLogItem mShoesLogItem = new ShoesLogItem(mFragment);
                            mShoesLogItem.setData(feedItem.year, feedItem.month, feedItem.day, feedItem.text.value1, feedItem.text.value2);
                            mTimeLineMonthlyItem.addShoesItem(mShoesLogItem);
                        }
                        break;


                    default:
                        break;

                }// end of KIND switch

                // A non-graph item breaks the chain, so the next graph is not treated as following
                // one.
                mLastGraph = (feedItem.type == 0)? mGraphPart : null;

            }// end for iteration.

        }// end of itemLoop.

        AppLogger.logDebug("MonthlyTimeLineLoadTask","loadTimeLineItem()-END");

        // The result shares the mItems list object instead of copying it.
        return new LoadResult(mItems, lineState);

    }

    /**
     * Wraps every stored daily summary, stopping at the first null entry rather than skipping it,
     * while raising mMax to the highest shot count seen.
     */
    private List<TimelineItem2> loadDaySummaries() {

        List<TimelineItem2> dayFeedItems = new ArrayList<TimelineItem2>();
        DataAccessManager dataAccessManager = DataAccessManager.getInstance(mContext.getApplicationContext());
        List<DailySummary> entries = dataAccessManager.getAllRecords(true);
        for (DailySummary entry : entries) {
            if (entry == null) {
                break;
            }
            int count = entry.getShotCount(mContext);
            if(mMax < count){
                mMax = count;
            }
            dayFeedItems.add(new TimelineItem2(entry));
        }

        // Newest first, which groupByMonth needs so that items of one month sit next to each
        // other.
        sortItems(dayFeedItems);
        return dayFeedItems;
    }

    /**
     * Wraps each marker record and sorts them newest first for grouping.
     */
    private List<TimelineItem2> loadRacketLogs() {
        List<TimelineItem2> racketLogItems = new ArrayList<TimelineItem2>();
        DataAccessManager dataAccessManager = DataAccessManager.getInstance(mContext);
        List<Marker> markers = dataAccessManager.getSensorModels();
        for (Marker marker : markers) {
            racketLogItems.add(new TimelineItem2(marker));
        }
        sortItems(racketLogItems);
        return racketLogItems;
    }

    /**
     * Wraps each media item record and sorts them newest first for grouping.
     */
    private List<TimelineItem2> loadShoeLogs() {
        List<TimelineItem2> shoeLogItems = new ArrayList<TimelineItem2>();
        DataAccessManager dataAccessManager = DataAccessManager.getInstance(mContext);
        List<MediaItem>  options = dataAccessManager.getOptions();
        for (MediaItem options1 : options) {
            shoeLogItems.add(new TimelineItem2(options1));
        }
        sortItems(shoeLogItems);
        return shoeLogItems;
    }

    /**
     * Measures the seven weekday labels in the light typeface at the date font size and returns
     * the widest plus 1 pixel.
     */
    public float maxWeekLabelWidth() {
        final float fontSize = mContext.getResources().getDimension(R.dimen.shot_graph_date_font_size);

        Resources res = mContext.getResources();
        String[] weeks = new String[]{
                res.getString(R.string.common_week_mon),
                res.getString(R.string.common_week_tue),
                res.getString(R.string.common_week_wed),
                res.getString(R.string.common_week_thu),
                res.getString(R.string.common_week_fri),
                res.getString(R.string.common_week_sat),
                res.getString(R.string.common_week_sun)
        };

        float maxWidth = 0;

        Typeface typeFace = FontUtil.getTypeface(mContext, FontUtil.FontFace.LIGHT);
        for (String text : weeks) {
            float width = FontUtil.getTextWidth(text, typeFace, fontSize);
            if (maxWidth < width) {
                maxWidth = width;
            }
        }

        return 1.0f + maxWidth;
    }

    /**
     * Returns the widest of the day numbers 20 to 31 at the same font and size, with no added
     * padding.
     */
    private float maxDateTextWidth() {
        // Day numbers 20-31.
        final float fontSize = mContext.getResources().getDimension(R.dimen.shot_graph_date_font_size);
        String[] dateTexts = new String[]{"20", "21", "22", "23", "24", "25", "26", "27", "28", "29", "30", "31"};

        float maxWidth = 0;

        Typeface typeFace = FontUtil.getTypeface(mContext, FontUtil.FontFace.LIGHT);
        for (String text : dateTexts) {
            float width = FontUtil.getTextWidth(text, typeFace, fontSize);
            if (maxWidth < width) {
                maxWidth = width;
            }
        }
        return maxWidth;
    }

    /**
     * Sorts by descending timestamp; Collections.sort is stable, so items with equal timestamps
     * keep their load order.
     */
    private void sortItems(List<TimelineItem2> items) {
        Collections.sort(items, new Comparator<TimelineItem2>() {
            @Override
            public int compare(TimelineItem2 lhs, TimelineItem2 rhs) {
                if (lhs.timestamp == rhs.timestamp) {
                    return 0;
                } else {
                    return ((lhs.timestamp > rhs.timestamp) ? -1 : 1);
                }
            }

        });
    }


    /**
     * Walks a newest-first list and, whenever the year or month differs from the previous item's,
     * builds a header key from that month's summary (shot count, calories from the profile weight
     * and the last shot time, and the raw last shot time) and finds or creates the month's list.
     * Each item is then appended to the current list. A month already in the map from an earlier
     * source reuses its list, and the new key is dropped.
     */
    private Map<TimelineItem2, List<TimelineItem2>> groupByMonth(Map<TimelineItem2, List<TimelineItem2>> groups, List<TimelineItem2> items) {

            // Sentinels that force a header for the first item.
            int lastYear = 0;
            int lastMonth = -1;
            List<TimelineItem2> list = null;


            final DataAccessManager dataAccessManager = DataAccessManager.getInstance(mContext);
            final PlayerProfile playerProfile = dataAccessManager.getProfile();
            for (TimelineItem2 feedItem : items) {

                // Grouping logic
                if((lastYear == 0 && lastMonth == -1) || (lastYear != feedItem.year || lastMonth != feedItem.month)) { // Year/month changed.

                    prepareMonth(feedItem.year, feedItem.month);

                    // Queried again each time the month changes, even for months an earlier source
                    // already added.
                    Summary summary = dataAccessManager.getSummaryRange(feedItem.year, feedItem.month);

                    // Create head title.
                    String shotTimes = Integer.toString(summary.getShotCount());
                    String burnedCalories = Integer.toString((int) UnitConverter.calcCalories(playerProfile.getWeight(), summary.getLastShotTime()));
                    String totalTime = Long.toString(summary.getLastShotTime());
                    TimelineItem2 key = new TimelineItem2(feedItem.year, feedItem.month, feedItem.day,  shotTimes, burnedCalories, totalTime);

                    // containsKey uses the year/month comparator, so an existing month is found
                    // whatever day the new key holds.
                    if(groups.containsKey(key)){
                        list = groups.get(key);
                    }else{
                        list = new ArrayList<TimelineItem2>();
                        groups.put(key, list);
                    }
                }

                // Add feedItem.
                list.add(feedItem);

                lastYear = feedItem.year;
                lastMonth = feedItem.month;
            }
            return groups;
    }

    /**
     * Prepare expand/collapse information.
     */
    private void prepareMonth(int year, int month) {
        // Presence is checked on the TimelineCache singleton while the entry is added to
        // lineState; either way the year is added with -1 and the year/month pair is added once.
        if (!TimelineCache.getInstance().hasYears()) {
            lineState.addYear(year, -1);
        } else {
            if(!lineState.containsYear(year)){
                lineState.addYear(year, -1);
            }
        }

        if (!TimelineCache.getInstance().hasDays(year)) {
            lineState.addDay(year, month);
        } else {
            if(!lineState.containsDay(year, month)){
                lineState.addDay(year, month);
            }
        }
    }


    /**
     * Carries the built rows and the cache back to onPostExecute on the UI thread.
     */
    class LoadResult {
        private List<TimelineItem> items;
        private TimelineCache lineState;

        LoadResult(List<TimelineItem> feedItems, TimelineCache lineState) {
            this.items = feedItems;
            this.lineState = lineState;
        }

        public List<TimelineItem> getItems() {
            return items;
        }

        public TimelineCache getLineState() {
            return lineState;
        }
    }


	}

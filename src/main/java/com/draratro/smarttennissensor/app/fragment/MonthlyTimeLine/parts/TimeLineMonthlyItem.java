/*
 * Represents one month row in the monthly timeline list; when opened, the row shows daily shot
 * graphs plus racket and shoes log entries. The owner fills the row with setData and the add
 * methods. getView binds a recycled MonthlyItemHolder. If the open state changed since the last
 * bind, it slides the data area in and then shrinks an overlay view. onClick toggles the month in
 * the shared TimelineCache, applies the result through setOpenState and asks the fragment to
 * redraw this row, which drives the next getView.
 */
package com.draratro.smarttennissensor.app.fragment.MonthlyTimeLine.parts;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.AppPreferences;
import com.draratro.smarttennissensor.app.fragment.MonthlyTimeLine.TimeLineMonthlyFragment;
import com.draratro.smarttennissensor.app.fragment.timeline.TimelineCache;
import com.draratro.smarttennissensor.app.fragment.timeline.TimelineItem;
import com.draratro.smarttennissensor.data.Country;
import com.draratro.smarttennissensor.service.SensorInfo;
import com.draratro.smarttennissensor.util.AppLogger;

import java.util.ArrayList;
import java.util.Calendar;

public class TimeLineMonthlyItem extends TimelineItem implements OnClickListener {

    private int year = 0;
    private int month = 0;
    private int day = 0;
    private String dateOfLog = "";
    private String extraInfo = "";
    private String durationSeconds = "";
    private String monthLabel = "";
    private String detailText = "";
    /**
     * Set by setData, and by setOpenState when the row opens. If it is still true when the slide
     * ends, the overlay shrink starts; the shrink clears it when it begins.
     */
    boolean animating = false;
    boolean open;
    private Fragment fragment;
    int monthId;
    float graphHeight;
    float logItemHeight;
    float monthAreaHeight;
    float graphMaxWidth;
    ArrayList<ShotGraphPart> dateItems = new ArrayList<ShotGraphPart>();
    ArrayList<RacketLogItem> racketItems = new ArrayList<RacketLogItem>();
    ArrayList<ShoesLogItem> shoesItems = new ArrayList<ShoesLogItem>();
    int listPosition;
    boolean openOld = false;
    /**
     * Starts true so the first bind always resets the row height; getView clears it once it has
     * done the relayout.
     */
    boolean needsRelayout = true;
    TranslateAnimation slideAnimation;
    ScaleAnimation collapseAnimation;
    RelativeLayout contentLayout = null;
    View animatedView;
    /**
     * Listens to the data-area slide. At the start it shows the data area. At the end it either
     * begins the overlay shrink or, when no expansion is pending, just hides the overlay.
     */
    AnimationListener expandListener = new AnimationListener() {
        @Override
        public void onAnimationStart(Animation arg0) {
            contentLayout.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animation arg0) {}

        @Override
        public void onAnimationEnd(Animation arg0) {
            cancelAnimations();
            contentLayout.setAnimation(null);
            if (animating) {
                if (animatedView != null) {
                    animatedView.setAnimation(null);
                    animatedView.setVisibility(View.VISIBLE);
                    // Shrinks the overlay horizontally to nothing toward its right edge over 500
                    // ms. The pivot is at the right and bottom, the Y scale stays fixed, and the
                    // last frame is kept.
                    collapseAnimation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 1.0f, Animation.RELATIVE_TO_SELF, 1.0f,
                            Animation.RELATIVE_TO_SELF, 1.0f);
                    collapseAnimation.setDuration(500);
                    collapseAnimation.setFillAfter(true);
                    collapseAnimation.setAnimationListener(scaleListener);
                    animatedView.startAnimation(collapseAnimation);
                }
            } else {
                if (animatedView != null) {
                    animatedView.setVisibility(View.INVISIBLE);
                }
            }
        }
    };
    /**
     * Listens to the overlay shrink. At the start it clears animating and disables this month in
     * TimelineCache; at the end it hides the overlay.
     */
    AnimationListener scaleListener = new AnimationListener() {
        @Override
        public void onAnimationStart(Animation arg0) {
            animating = false;
            TimelineCache.getInstance().setDayEnabled(year, month, false);
        }

        @Override
        public void onAnimationRepeat(Animation arg0) {}

        @Override
        public void onAnimationEnd(Animation arg0) {
            cancelAnimations();
            animatedView.setAnimation(null);
            animatedView.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Places the animation overlay after startMargin. For example, a 300 px max width and a 40 px
     * margin give a 260 px overlay at 40 px. Each graph part binds to the slot with the same
     * index, so there must be at most 31 parts.
     */
    private void bindDateItems(MonthlyItemHolder holder) {

        holder.animationParams.setMargins((int) startMargin, 0, 0, 0);
        holder.animationParams.width = (int) (graphMaxWidth - startMargin);
        holder.animationView.setLayoutParams(holder.animationParams);
        holder.animationView.requestLayout();

        // All 31 slots are hidden first so a recycled holder shows no graphs left over from
        // another month.
        for (int i = 0 ; i < 31 ; ++i) {
            holder.shotGraphs[i].layout.setVisibility(View.GONE);
        }
        int idx = 0;
        boolean graphsExist = false;
        for (ShotGraphPart p : dateItems) {
            p.bindShotGraph(holder.shotGraphs[idx]);
            holder.shotGraphs[idx].layout.setVisibility(View.VISIBLE);
            idx++;
            graphsExist = true;
        }

        if (!graphsExist) {
            holder.graphLayout.setVisibility(View.GONE);
            holder.animationView.setVisibility(View.INVISIBLE);
        }
        holder.graphParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        holder.graphLayout.setLayoutParams(holder.graphParams);
    }

    /**
     * Hides all ten slots so stale entries from a recycled holder disappear. It then shows one
     * slot per item in the order items were added, or hides the whole container when the list is
     * empty. At most ten items fit in racketSlots.
     */
    private void bindRacketItems(MonthlyItemHolder holder) {

        for (int i = 0 ; i < 10 ; ++i) {
            holder.racketSlots[i].layout.setVisibility(View.GONE);
        }
        if (racketItems.size() > 0) {
            holder.racketContainer.setVisibility(View.VISIBLE);
            int idx = 0;
            for (RacketLogItem p : racketItems) {
                holder.racketSlots[idx].layout.setVisibility(View.VISIBLE);
                p.bindView(holder.racketSlots[idx]);
                idx++;
            }
        } else {
            holder.racketContainer.setVisibility(View.GONE);
        }

    }

    /**
     * Works the same way as the racket binder, with at most ten items for shoeSlots.
     */
    private void bindShoesItems(MonthlyItemHolder holder) {

        for (int i = 0 ; i < 10 ; ++i) {
            holder.shoeSlots[i].layout.setVisibility(View.GONE);
        }
        if (shoesItems.size() > 0) {
            holder.shoesContainer.setVisibility(View.VISIBLE);
            int idx = 0;
            for (ShoesLogItem p : shoesItems) {
                holder.shoeSlots[idx].layout.setVisibility(View.VISIBLE);
                p.bindView(holder.shoeSlots[idx]);
                idx++;
            }
        } else {
            holder.shoesContainer.setVisibility(View.GONE);
        }

    }

    /**
     * Synchronised on the item. Cancels and drops any running slide or shrink, so a new animation
     * or a close does not run alongside an old one.
     */
    private void cancelAnimations() {
        synchronized(this) {
            if (slideAnimation != null) {
                slideAnimation.cancel();
                slideAnimation = null;
            }
            if (collapseAnimation != null) {
                collapseAnimation.cancel();
                collapseAnimation = null;
            }
        }
    }

    /**
     * Animates only when the open state changed. If the state is unchanged and no expansion is
     * pending, it just shows the data area and hides the overlay, so rebinding an open row does
     * not move anything.
     */
    private void animateOpenState(MonthlyItemHolder holder) {
        holder.graphLayout.setVisibility(View.VISIBLE);
        if (openOld != open) {
            int dateOffset = 0;
            int racketOffset = 0;
            int shoesOffset = 0;

            float shotGraphHeight = graphHeight;

            // The slide starts above the row by the full expanded height. Example: 3 graphs of 40
            // px, one racket log of 60 px, no shoes and a 50 px month area give 120 + 60 + 0 + 50
            // = 230, so the data area moves from -230 to 0.
            dateOffset = (int) (dateItems.size() * shotGraphHeight);
            racketOffset = (int) (racketItems.size() * logItemHeight);
            shoesOffset = (int) (shoesItems.size() * logItemHeight);
            //モンス日付ののデフォルト設定分も入れるため、高さ分を上からアニメーションで見せる
            int graphItemOffset = (int) (dateOffset + racketOffset + shoesOffset + monthAreaHeight);
            cancelAnimations();

            slideAnimation = new TranslateAnimation(0, 0, -graphItemOffset, 0);
            slideAnimation.setAnimationListener(expandListener);
            slideAnimation.setDuration(500);
            holder.dataArea.startAnimation(slideAnimation);
            // The data area stays hidden until expandListener shows it when the slide starts. The
            // overlay is shown here so the shrink can run after the slide.
            holder.dataArea.setVisibility(View.INVISIBLE);
            holder.animationView.setVisibility(View.VISIBLE);
            // The listeners act on these recorded views, not on the holder.
            contentLayout = holder.dataArea;
            animatedView = holder.animationView;
        } else {
            if (open && !animating) {
                cancelAnimations();
                holder.dataArea.setVisibility(View.VISIBLE);
                holder.animationView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * The sizes read here are in pixels and are used for the slide offset and overlay width.
     * getView compares monthId with holder.index to spot a holder already bound to this month.
     */
    public TimeLineMonthlyItem(Fragment fragment, int monthId) {
        super(fragment);
        this.fragment = fragment;

        year = 0;
        month = 0;
        day = 0;
        animating = false;
        this.monthId = monthId;
        dateItems.clear();
        racketItems.clear();
        shoesItems.clear();
        graphHeight = fragment.getResources().getDimension(R.dimen.shot_graph_height);
        logItemHeight = fragment.getResources().getDimension(R.dimen.timeline_item_log_height);
        monthAreaHeight = fragment.getResources().getDimension(R.dimen.timeline_monthly_area_height);
        graphMaxWidth = fragment.getResources().getDimension(R.dimen.shot_graph_area_max_width);
    }


    /* (非 Javadoc)
     * @see com.draratro.smarttennissensor.app.fragment.timeline.TimelineItem#getView(android.support.v4.app.Fragment, int, android.content.Context, android.view.View, android.view.LayoutInflater)
     */
    @Override
    public View getView(Fragment fragment, int position, Context context, View convertView, LayoutInflater inflater) {

        MonthlyItemHolder holder;
        // A new holder is inflated and stored as the view's tag. A recycled holder skips all
        // binding when it already shows this month, the open state is unchanged and no relayout is
        // pending.
        if (convertView == null) {
            holder = new MonthlyItemHolder();
            holder.mode = 7;
            convertView = holder.inflate(context, inflater);
            convertView.setTag(holder);
        } else {
            holder = (MonthlyItemHolder) convertView.getTag();
            holder.mode = 7;
            if (holder.index == monthId && open == openOld && !needsRelayout) {
                AppLogger.logDebug("TimeLineItemMonthlyDate", "getView holder.mId == mId && mOpenState == mOpenStateOld");
                return convertView;
            }
        }
        holder.applyMode(holder.mode);
        holder.dateText.setText(monthLabel);
        holder.shotText.setText(detailText);

        // Closed rows hide the graphs and both log containers. Open rows bind shoes, rackets and
        // graphs first; animateOpenState runs last and takes its slide offset from the item
        // counts.
        if (!open) {
            holder.graphLayout.setVisibility(View.GONE);
            holder.racketContainer.setVisibility(View.GONE);
            holder.shoesContainer.setVisibility(View.GONE);
        } else {
            bindShoesItems(holder);
            bindRacketItems(holder);
            bindDateItems(holder);
            animateOpenState(holder);
        }
        // The row height is reset to wrap content in three cases: this month's open state just
        // changed, the holder index is -1, or a relayout is pending.
        if ((holder.index == monthId && openOld != open) || holder.index == -1 || needsRelayout) {
            needsRelayout = false;
            holder.itemLayoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            holder.rootLayout.setLayoutParams(holder.itemLayoutParams);
            AppLogger.logDebug("TimeLineItemMonthlyDate", "ReLayout");
        }
        // Storing the month and open state here is what allows the next getView to return early.
        holder.index = monthId;
        openOld = open;
        // The text area's click listener, not list item clicks, opens and closes the row.
        // listPosition is kept for the refresh that onClick requests.
        holder.textArea.setOnClickListener(this);

        listPosition = position;
        return convertView;
    }

    /* (非 Javadoc)
     * @see com.draratro.smarttennissensor.app.fragment.timeline.TimelineItem#onSensorInfoUpdated(android.support.v4.app.Fragment, com.draratro.smarttennissensor.service.SensorInfo, int)
     */
    @Override
    public void onSensorInfoUpdated(Fragment fragment, SensorInfo sensorInfo, int updateStatus) {
    }

    /* (非 Javadoc)
     * @see com.draratro.smarttennissensor.app.fragment.timeline.TimelineItem#onAttach(android.support.v4.app.Fragment)
     */
    @Override
    public void onAttach(Fragment fragment) {
    }

    /* (非 Javadoc)
     * @see com.draratro.smarttennissensor.app.fragment.timeline.TimelineItem#onItemClick(android.support.v4.app.Fragment, android.widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemClick(Fragment fragment, AdapterView<?> parent, View view, int position, long id) {
    }

    /* (非 Javadoc)
     * @see com.draratro.smarttennissensor.app.fragment.timeline.TimelineItem#isClickable()
     */
    @Override
    public boolean isClickable() {
        // The row is reported as not clickable as a list item; opening and closing go through
        // onClick instead.
        return false;
    }

    /**
     * @param year
     *            例）2014
     * @param month
     *            例) 4 (0~11)
     * @param day
     *            例) 12 (1~31)
     * @param totalTime
     *            経過時間
     * @param animating
     *            アニメーションの開始指定
     * @param open
     *            開閉状態
     * @param marginLeft
     *            アニメーション表示部分の左マージン
     */
    public void setData(int year, int month, int day, String tickText, String totalNum, String totalTime, boolean animating, boolean open, float marginLeft) {
        this.year = year;
        this.month = month;
        this.day = day;
        dateOfLog = tickText;
        extraInfo = totalNum;
        durationSeconds = totalTime;
        this.animating = animating;
        this.open = open;
        // openOld is set equal to open, so newly loaded data binds without animation. Only a later
        // change through setOpenState makes getView animate.
        openOld = this.open;
        this.startMargin = marginLeft;
        Calendar cal = Calendar.getInstance();
        // Calendar.set takes the zero-based month as it is. The same Calendar fills both format
        // arguments of the month label.
        cal.set(this.year, this.month, this.day);
        monthLabel = String.format(fragment.getString(R.string.timeline_item_month), cal, cal);

        // totalTime must be a whole number of seconds in decimal, or Long.valueOf throws
        // NumberFormatException. For 125 s, min = 2 and seconds = 5, so the minutes-and-seconds
        // format is used. For 45 s, min = 0, so the seconds-only format is used.
        long duration = Long.valueOf(durationSeconds);
        int min = (int) (duration / 60);
        int seconds = (int) (duration % 60);
        String durationStr;
        if (min == 0) {
            durationStr = String.format(fragment.getString(R.string.timeline_item_log_date_min, seconds));
        } else {
            durationStr = String.format(fragment.getString(R.string.timeline_item_log_date_h, min, seconds));
        }
        // The calorie-unit preference defaults to K_CAL; any other stored value selects the other
        // format resource.
        String country = AppPreferences.getStringPref(fragment
                .getActivity(), AppPreferences.PreferenceKey.PreferencesUnitOfCalorie,
                Country.CalorieUnit.K_CAL.name());
        if (Country.CalorieUnit.K_CAL.name().equals(country)) {
            detailText = String.format(
                    fragment.getActivity().getString(R.string.timeline_item_log_year_date), dateOfLog, durationStr,
                    extraInfo);
        } else {
            detailText = String.format(fragment.getActivity().getString(R.string.timeline_item_log_year_date_lcal),
                    dateOfLog,
                    durationStr, extraInfo);
        }
    }

    @Override
    public void setSelected(boolean selected) { }

    public void addRacketItem(RacketLogItem item) {
        racketItems.add(item);
    }

    public void addShoesItem(ShoesLogItem item) {
        shoesItems.add(item);
    }

    public void addDateItem(ShotGraphPart item) {
        dateItems.add(item);
    }

    /**
     * Left margin of the animation overlay, set from setData's marginLeft and used by
     * bindDateItems.
     */
    float startMargin;

    public int getYear() {
        return year;
    }

    /**
     * Opening also marks an expansion as pending, so the overlay shrink follows the slide. Closing
     * cancels any running animation at once.
     */
    public void setOpenState(boolean state) {
        open = state;
        animating = open;
        if (!open) {
            cancelAnimations();
        }
    }

    public int getMonth() {
        return month;
    }

    /**
     * The cast requires the owning fragment to be a TimeLineMonthlyFragment, or a
     * ClassCastException is thrown. The toggled check state in TimelineCache becomes the open
     * state, and then the row at listPosition is redrawn.
     */
    @Override
    public void onClick(View v) {
        TimeLineMonthlyFragment daily = (TimeLineMonthlyFragment) fragment;
        if (daily != null) {
            TimelineCache cache = TimelineCache.getInstance();
            cache.toggleDayChecked(year, month);
            setOpenState(cache.isDayChecked(year, month));
            daily.refreshItemView(listPosition);
        }

    }

}

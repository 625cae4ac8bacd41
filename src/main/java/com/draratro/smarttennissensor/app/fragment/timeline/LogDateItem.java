/*
 * Renders a timeline row that heads a log section and does not react to taps. The row shows a
 * month-and-year title and an info line that combines a date label, a duration and an extra label.
 * setLogData stores the values, and getView formats them each time the row is drawn, reusing a
 * TimelineViewHolder tagged as view type 5. Row height and background color are read from
 * resources once, in the constructor.
 */
package com.draratro.smarttennissensor.app.fragment.timeline;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.AppPreferences;
import com.draratro.smarttennissensor.data.Country;
import com.draratro.smarttennissensor.service.SensorInfo;
import com.draratro.smarttennissensor.util.DateFormatter;
import com.draratro.smarttennissensor.view.util.DisplayHelper;

import java.util.Calendar;

/**
 * Log date item.
 */
public class LogDateItem extends TimelineItem {
    /**
     * Filled by setLogData. durationSeconds must hold a whole number of seconds as text before
     * getView runs, because getView parses it with Long.valueOf.
     */
    String dateLabel = "";
    String extraLabel = "";
    String durationSeconds = "";
    int year = 0;
    int month = 0;
    int day = 0;
    public int logWidth;
    public int logHeight;
    private boolean selected = false;
    private int backgroundColor;

    /**
     * create log date item.
     *
     * @param fragment TimeLineFragment
     */
    public LogDateItem(Fragment fragment) {
        super(fragment);
        dateLabel = "";
        extraLabel = "";
        durationSeconds = "";
        DisplayHelper displayHelper = new DisplayHelper(fragment.getActivity());
        logWidth = displayHelper.getDisplayWidth();
        // getDimension returns pixels as a float, and the cast drops any fraction.
        logHeight = (int) fragment.getResources().getDimension(R.dimen.timeline_item_log_date_height);
        backgroundColor = fragment.getResources().getColor(R.color.timeline_log_background_color);
    }

    /**
     * @see TimelineItem#onAttach(Fragment)
     */
    @Override
    public void onAttach(Fragment fragment) {
    }

    /**
     * load log date item view.
     */
    @Override
    public View getView(Fragment fragment, int position, Context context, View convertView, LayoutInflater inflater) {

        // setup holder
        TimelineViewHolder holder;
        // A fresh view is inflated and tagged with its holder, so later recycled passes can fetch
        // the holder again through getTag.
        if (convertView == null) {
            holder = new TimelineViewHolder();
            holder.viewType = 5;
            convertView = holder.inflate(context, inflater);
            holder.layoutParams.height = logHeight;
            holder.rootLayout.setLayoutParams(holder.layoutParams);
            convertView.setTag(holder);
        } else {
            holder = (TimelineViewHolder) convertView.getTag();
            // Reset applies when the recycled view came from a row of another type.
            if (holder.viewType != 5) {
                holder.shotText.setText("");
                holder.shotLabelText.setText("");
                holder.pictureImage.setImageBitmap(null);

                // reset more text
                holder.moreText.setText("");

                // set layout parameters
                holder.layoutParams.height = logHeight;
                holder.rootLayout.setLayoutParams(holder.layoutParams);
            }
            // The holder is tagged as type 5 only after the type check above, so the next recycle
            // can tell whether the view came from this kind of row.
            holder.viewType = 5;
        }
        // Called on every pass, new or recycled, before the type-5 layout is looked up below.
        holder.setDisplayType(holder.viewType);

        // set background color
        holder.rootLayout.setBackgroundColor(backgroundColor);

        // set log date data
        RelativeLayout logDateLayout = holder.getLayoutForType(holder.viewType);
        TextView logDateText = (TextView) logDateLayout.findViewById(R.id.timeline_item_log_date_text);
        TextView logDateInfoText = (TextView) logDateLayout.findViewById(R.id.timeline_item_log_date_info_text);

        Calendar cal = Calendar.getInstance();
        cal.set(year, month, day);

        logDateText.setText(DateFormatter.formatMonthYear(context, year, month));

        // calculate duration time
        long duration = Long.valueOf(durationSeconds);
        // Splits the total into whole minutes and leftover seconds: 125 seconds gives 2 and 5, and
        // 45 seconds gives 0 and 45.
        int durationMin = (int) (duration / 60);
        int durationSec = (int) (duration % 60);
        String durationTime = null;
        // Under one minute only the seconds are passed, to the short format string; otherwise both
        // minutes and seconds go to the longer one.
        if (durationMin == 0) {
            durationTime = String.format(context.getString(R.string.timeline_item_log_date_min, durationSec));
        } else {
            durationTime
                    = String.format(context.getString(R.string.timeline_item_log_date_h, durationMin, durationSec));
        }

        // check calories unit is cal/Kcal.
        boolean isKcal = Country.CalorieUnit.K_CAL.name().equals(AppPreferences.getStringPref(context,
                AppPreferences.PreferenceKey.PreferencesUnitOfCalorie, Country.CalorieUnit.K_CAL.name()));

        // When no calorie-unit preference is saved, the default is the kcal name, so the kcal
        // format string is chosen; any other stored value picks the lcal string. Both strings
        // receive dateLabel, durationTime and extraLabel in that order.
        if (isKcal) {
            logDateInfoText.setText(String.format(context.getString(R.string.timeline_item_log_year_date), dateLabel,
                    durationTime, extraLabel));
        } else {
            logDateInfoText.setText(String.format(context.getString(R.string.timeline_item_log_year_date_lcal),
                    dateLabel, durationTime, extraLabel));
        }

        return convertView;
    }

    /**
     * set log date data.
     *
     * @param year            year
     * @param month           month
     * @param day             day
     * @param dateLabel       first label text
     * @param extraLabel      second label text
     * @param durationSeconds duration
     */
    public void setLogData(int year, int month, int day, String dateLabel, String extraLabel, String durationSeconds) {
        // Only stores the values; nothing is redrawn until the adapter asks for this row's view
        // again.
        this.year = year;
        this.month = month;
        this.day = day;
        this.dateLabel = dateLabel;
        this.extraLabel = extraLabel;
        this.durationSeconds = durationSeconds;
    }

    @Override
    public boolean isClickable() {
        // Log date rows ignore taps, and onItemClick below is left empty to match.
        return false;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * @see TimelineItem#onItemClick(Fragment, AdapterView, View, int, long)
     */
    @Override
    public void onItemClick(Fragment fragment, AdapterView<?> parent, View view, int position, long id) {
    }

    /**
     * @see TimelineItem#onSensorInfoUpdated(Fragment, SensorInfo, int)
     */
    @Override
    public void onSensorInfoUpdated(Fragment fragment, SensorInfo info, int status) {
    }
}

/*
 * Renders one yearly summary row in the timeline list and toggles that year's expansion when it is
 * tapped. setData fills the count and texts first. getView then inflates or reuses a
 * TimelineViewHolder in its type-3 layout, shows the count in moreText, and builds a single line
 * from yearText, the formatted duration and dayText, choosing the template by the stored
 * calorie-unit preference. onItemClick passes count to TimelineCache and asks the TimeLineFragment
 * to rebuild the list.
 */
package com.draratro.smarttennissensor.app.fragment.timeline;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.AppPreferences;
import com.draratro.smarttennissensor.app.fragment.TimeLineFragment;
import com.draratro.smarttennissensor.data.Country;
import com.draratro.smarttennissensor.service.SensorInfo;
import com.draratro.smarttennissensor.view.util.DisplayHelper;

/**
 * Date Item2
 */
public class LogDateItem2  extends TimelineItem {

    String yearText = "";
    String dayText  = "";
    String durationText = "";

    private boolean selected = false;

    public int screenWidth;
    public int itemHeight;
    private int count = 0;
    private int index = 0;
    private int position = 0;
    private int backgroundColor;

    /**
     * Constructor
     *
     * @param fragment the fragment
     */
    public LogDateItem2(Fragment fragment) {
        super(fragment);

        yearText = "";
        dayText  = "";
        durationText = "";
        selected = false;

        // Display width and the row height from the dimension resource are read once here, so
        // every getView call sizes its row with the same itemHeight.
        this.screenWidth = (new DisplayHelper(fragment.getActivity())).getDisplayWidth();
        itemHeight = (int) fragment.getResources().getDimension(R.dimen.timeline_item_log_date_height);
    }

    /* (非 Javadoc)
     * @see com.draratro.smarttennissensor.app.fragment.timeline.TimelineItem#getView(android.support.v4.app.Fragment, int, android.content.Context, android.view.View, android.view.LayoutInflater)
     */
    @Override
    public View getView(Fragment fragment, int position, Context context, View convertView, LayoutInflater inflater) {
        // Create initial tile item.
        TimelineViewHolder holder;

        if (convertView == null) {

            holder = new TimelineViewHolder();

            //Set the display type.
            holder.viewType = 3;

            convertView = holder.inflate(context, inflater);

            holder.layoutParams.height = itemHeight;
            holder.rootLayout.setLayoutParams(holder.layoutParams);
            convertView.setTag(holder);
        } else {
            holder = (TimelineViewHolder) convertView.getTag();
            // A recycled view that last showed another item type still holds that type's shot
            // texts, picture and height, so they are cleared and the row height is reset before
            // this row uses it.
            if(holder.viewType != 3) {

                // Clear the old type.
                holder.shotText.setText("");
                holder.shotLabelText.setText("");
                holder.pictureImage.setImageBitmap(null);
                holder.moreText.setText("");

                holder.layoutParams.height = itemHeight;
                holder.rootLayout.setLayoutParams(holder.layoutParams);
            }
            holder.viewType = 5;
            holder.viewType = 3;
        }

        // Set the type to be displayed
        holder.setDisplayType(holder.viewType);

        //Set the Tile's colour.
        holder.rootLayout.setBackgroundColor(backgroundColor);

        //Set the label of hitting count.
        TextView label = holder.moreText;

        //Set the number of hitting.
        TextView date  = holder.moreInfoText;
        date.setVisibility(View.VISIBLE);
        label.setText(Integer.toString(count));

        int min  = 0;
        int sec  = 0;
        long duration = 0;
        // durationText must be a decimal number of seconds, because Long.valueOf throws
        // NumberFormatException on the empty string left by the constructor, so setData has to run
        // before the first getView; for example "125" gives min 2 and sec 5.
        duration = Long.valueOf(durationText);
        min  = (int)(duration / 60);
        sec  = (int)(duration % 60);

        String strMin = "";
        // Durations under a minute use the seconds-only template, so 45 gives min 0 and only 45 is
        // formatted; otherwise minutes and seconds both go in, so 125 passes 2 and 5.
        if(min == 0){
            strMin = String.format(context.getString(R.string.timeline_item_log_date_min, (Integer)(sec)));
        }else {
            strMin = String.format(context.getString(R.string.timeline_item_log_date_h,(Integer)(min),(Integer)(sec)));
        }

        String unit = Country.CalorieUnit.K_CAL.name();
        String dateText;
        // The calorie-unit preference defaults to K_CAL's name when unset, so the first template
        // is used until another unit is stored; both templates take yearText, the duration text
        // and dayText in that order.
        if (unit.equals(AppPreferences.getStringPref(context, AppPreferences.PreferenceKey.PreferencesUnitOfCalorie, Country.CalorieUnit.K_CAL.name()))) {
            dateText = String.format(context.getString(R.string.timeline_item_log_year_date), yearText, strMin, dayText);
        } else {
            dateText = String.format(context.getString(R.string.timeline_item_log_year_date_lcal), yearText, strMin, dayText);
        }
        date.setText(dateText);


        return convertView;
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
    public void onItemClick(final Fragment fragment, AdapterView<?> parent, View view, int position, long id) {
        TimeLineFragment timeLine1 = (TimeLineFragment)fragment;
        if (timeLine1 != null) {
            // The year is toggled by count, not by index or position, and updateTimeLine(true)
            // then rebuilds the list so the expanded or collapsed entries appear; a fragment that
            // is not a TimeLineFragment makes the cast throw ClassCastException.
            TimelineCache.getInstance().toggleYearExpanded(count);
            timeLine1.updateTimeLine(true);
        }
    }

    @Override
    public void onSensorInfoUpdated(Fragment fragment, SensorInfo info, int preFwStatus) {
    }

    /* (非 Javadoc)
     * @see com.draratro.smarttennissensor.app.fragment.timeline.TimelineItem#isClickable()
     */
    @Override
    public boolean isClickable() {
        return true;
    }

    /* (非 Javadoc)
     * @see com.draratro.smarttennissensor.app.fragment.timeline.TimelineItem#setSelected(boolean)
     */
    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /*
     * set yearly information
     */
    public void setData( int count, int index, int position, String date, String calorie, String duration ) {

        this.count = count;
        // index is stored one higher than passed, so 0 is kept as 1; the calorie argument goes
        // into dayText, which getView places last in the date line.
        this.index = index + 1;
        this.position = position;
        this.yearText = date;
        this.dayText  = calorie;
        this.durationText = duration;
    }
}

package com.draratro.smarttennissensor.app.fragment.timeline;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.service.SensorInfo;
import com.draratro.smarttennissensor.util.DateFormatter;
import com.draratro.smarttennissensor.view.parts.AriakeTextView;
import com.draratro.smarttennissensor.view.util.DisplayHelper;

/**
 * This class handles the item showing a shoes log entry.
 */
public class LogShoesItem extends TimelineItem {

    /**
     * All shoes items share one decoded icon under this key, so it is decoded once per cache
     * lifetime rather than once per row.
     */
    private final String iconCacheKey = "LOG_SHOES_ICON";
    String shoesInfo = "";
    String extraInfo = "";
    String note      = "";
    public int screenWidth;
    public int itemHeight;
    public int iconWidth;
    public int iconHeight;
    private boolean selected = false;
    private int backgroundColor;
    int year = 0;
    int month = 0;
    int day = 0;

    /**
     * The constructor
     *
     * @param fragment the fragment
     */
    public LogShoesItem(Fragment fragment) {
        // Fields are reset here as well as at declaration; setData later overwrites year, month,
        // day and both info strings.
        super(fragment);

        shoesInfo = "";
        extraInfo = "";
        note      = "";
        selected = false;

        // Sizes are read once per item from resources, so a configuration change only takes effect
        // for items built afterwards.
        screenWidth = (new DisplayHelper(fragment.getActivity())).getDisplayWidth();
        itemHeight = (int) fragment.getResources().getDimension(R.dimen.timeline_item_log_height);
        iconWidth = (int) fragment.getResources().getDimension(R.dimen.timeline_item_log_icon_width);
        iconHeight = (int) fragment.getResources().getDimension(R.dimen.timeline_item_log_icon_height);

        backgroundColor = fragment.getResources().getColor(R.color.timeline_log_background_color);
    }

    /**
     * Returns the itemView corresponding to the selected position.
     *
     * @param fragment The fragment of list view.
     * @param position The position of an item on the list.
     * @param context The context.
     * @param convertView The existing list view should be used instead of inflating a new View object.
     * @param inflater The layout inflater.
     * @return the item View corresponding to the selected position.
     */
    @Override
    public View getView(Fragment fragment, int position, Context context, View convertView, LayoutInflater inflater) {

        TimelineViewHolder holder;

        // A new holder is tagged onto the view so later calls can recycle it; type 2 marks the log
        // layout.
        if (convertView == null) {
            // Create new tile item.
            holder = new TimelineViewHolder();
            holder.viewType = 2;

            convertView = holder.inflate(context, inflater);

            holder.layoutParams.height = itemHeight;
            holder.rootLayout.setLayoutParams(holder.layoutParams);
            convertView.setTag(holder);
        } else {
            holder = (TimelineViewHolder) convertView.getTag();

            // A recycled row may come from another item type, so its shot, picture and more fields
            // are blanked and its height reset before use as a log row.
            if(holder.viewType != 2) {

                // Clear the old type.
                holder.shotText.setText("");
                holder.shotLabelText.setText("");
                holder.pictureImage.setImageBitmap(null);
                holder.moreText.setText("");

                holder.layoutParams.height = itemHeight;
                holder.rootLayout.setLayoutParams(holder.layoutParams);
            }

            holder.viewType = 2;
        }

        // Set the type to be displayed
        holder.setDisplayType(holder.viewType);

        //Set the Tile's colour.
        holder.rootLayout.setBackgroundColor(backgroundColor);

        // Cache a icon.
        Bitmap image = bitmapCache.getBitmap(iconCacheKey);
        if (image == null) {

            // Decoded at the icon size in RGB_565, which drops alpha and halves memory against
            // ARGB_8888.
            image = bitmapLoader.decodeResourceCropped(R.drawable.timeline_shoes, iconWidth, iconHeight, Bitmap.Config.RGB_565);
            bitmapCache.putBitmap(iconCacheKey, image);
        }

        // Line breaks are stripped so the body stays on the fixed-height row; the stored fields
        // are changed in place, so the removal sticks for later calls.
        shoesInfo = shoesInfo.replaceAll("\n", "");
        extraInfo = extraInfo.replaceAll("\n", "");
        note      = note.replaceAll("\n", "");

        // Set a icon for operation.
        ImageView iconImage = (ImageView) holder.logLayout.findViewById(R.id.timeline_item_log_icon);
        iconImage.setImageBitmap(image);
        iconImage.setVisibility(View.VISIBLE);

        // Line spacing is kept as a string resource and parsed each call; a non-numeric value
        // throws NumberFormatException here.
        float lineSpacing  = Float.parseFloat(fragment.getString(R.string.text_view_line_spacing));
        //Set Base TextView.
        AriakeTextView textViewDate = (AriakeTextView)holder.logLayout.findViewById(R.id.timeline_item_log_text_date);
        AriakeTextView textViewBody = (AriakeTextView)holder.logLayout.findViewById(R.id.timeline_item_log_text_body);

        String dateText = "";
        // Month is passed as stored by setData; whether it is zero-based depends on the caller and
        // DateFormatter.
        dateText = DateFormatter.formatLongDate(fragment.getActivity(), year, month, day);

        textViewDate.setText(dateText);
        textViewDate.setLineSpacing(0, lineSpacing);

        // Only shoesInfo goes into the body; extraInfo and note are cleaned but not displayed.
        String bodyText = String.format(context.getString(R.string.timeline_item_log_shoes_date), shoesInfo);
        textViewBody.setText(bodyText);
        textViewBody.setLineSpacing(0, lineSpacing);

        View line = holder.logLayout.findViewById(R.id.log_divider);
        line.setVisibility(View.VISIBLE);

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
    public void onItemClick(Fragment fragment, AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onSensorInfoUpdated(Fragment fragment, SensorInfo info, int preFwStatus) {

    }

    /* (非 Javadoc)
     * @see com.draratro.smarttennissensor.app.fragment.timeline.TimelineItem#isClickable()
     */
    @Override
    public boolean isClickable() {
        // Shoes rows never react to taps.
        return false;
    }

    /* (非 Javadoc)
     * @see com.draratro.smarttennissensor.app.fragment.timeline.TimelineItem#setSelected(boolean)
     */
    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * set Shoes information
     * @param year
     * @param month
     * @param day
     * @param shoesInfo
     * @param extraInfo
     */
    public void setData( int year, int month, int day, String shoesInfo, String extraInfo )
    {
        // Note is always cleared here, so it is never shown with data set through this method.
        this.year  = year;
        this.month = month;
        this.day   = day;
        this.shoesInfo = shoesInfo;
        this.extraInfo = extraInfo;
        this.note      = "";

    }

}

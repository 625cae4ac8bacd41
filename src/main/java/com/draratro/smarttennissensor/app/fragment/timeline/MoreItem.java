package com.draratro.smarttennissensor.app.fragment.timeline;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.fragment.TimeLineFragment;
import com.draratro.smarttennissensor.service.SensorInfo;
import com.draratro.smarttennissensor.util.AppLogger;
import com.draratro.smarttennissensor.view.util.DisplayHelper;

/**
 * This class handles the item that loads more timeline entries when clicked.
 */
public class MoreItem extends TimelineItem {

    public int screenWidth = 0;
    public int itemHeight = 0;
    private int backgroundColor = 0;
    private boolean selected = false;
    /**
     * Guards against a second click loading more rows twice; it is never reset, so each item loads
     * at most once.
     */
    private boolean itemClicked = false;

    private int position = 0;

    /**
     * The constructor
     *
     * @param position The position of year data.
     * @param fragment The fragment
     */
    public MoreItem (int position, Fragment fragment) {
        super(fragment);
        // The position identifies which year's limit extendLimit will raise, not the list position
        // passed to getView.
        this.position = position;
        selected = false;

        screenWidth = (new DisplayHelper(fragment.getActivity())).getDisplayWidth();
        itemHeight = (int) fragment.getResources().getDimension(R.dimen.timeline_item_year_more_height);

        backgroundColor = fragment.getResources().getColor(R.color.timeline_more_background_color);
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
        TimelineViewHolder viewHolder;
        if (convertView == null) {
            // Create initial tile item.
            viewHolder = new TimelineViewHolder();
            //Set the display type.
            viewHolder.viewType = 3;
            convertView = viewHolder.inflate(context, inflater);
            viewHolder.layoutParams.height = itemHeight;
            viewHolder.rootLayout.setLayoutParams(viewHolder.layoutParams);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (TimelineViewHolder) convertView.getTag();

            // A recycled row of another type has its shot and picture cleared; moreText is left,
            // since it is set below anyway.
            if(viewHolder.viewType != 3) {
                // Clear the old type.
                viewHolder.shotText.setText("");
                viewHolder.shotLabelText.setText("");
                viewHolder.pictureImage.setImageBitmap(null);
                viewHolder.layoutParams.height = itemHeight;
                viewHolder.rootLayout.setLayoutParams(viewHolder.layoutParams);
            }
            viewHolder.viewType = 3;
        }

        //Set the display type.
        viewHolder.setDisplayType(viewHolder.viewType);

        //Set the Tile's colour.
        viewHolder.rootLayout.setBackgroundColor(backgroundColor);

        //Set the label text.
        viewHolder.moreText.setText(R.string.timeline_item_more);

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

        TimeLineFragment timeLine = (TimeLineFragment)fragment;
        // A null fragment casts to null, so nothing happens; a fragment of another type throws
        // ClassCastException at the cast.
        if (timeLine != null) {

            // The click operation once is only valid.
            if (this.itemClicked) {
                AppLogger.logDebug("TimeLineItemMore", "More Tile Lock.");
                return;
            }
            AppLogger.logDebug("TimeLineItemMore", "mItemClickFlg = true.");
            this.itemClicked = true;

            // The limit is raised before the refresh so the rebuilt timeline includes the extra
            // entries.
            TimelineCache.getInstance().extendLimit(this.position);

            // Update TimeLine.
            timeLine.updateTimeLine(true);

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
}

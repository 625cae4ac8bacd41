/*
 * Holds the views of one daily timeline row so they are looked up once and reused. inflate must
 * run first, because it fills every view field. setDisplayType then makes one of the four areas
 * (day, log, more, start) visible for a view type, and getLayoutForType returns the area the item
 * should fill. Types 3 and 5 share the more area and differ only in which texts inside it are
 * shown.
 */
package com.draratro.smarttennissensor.app.fragment.timeline;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draratro.smarttennissensor.R;

/**
 * Views of one daily timeline row (layout timelineitem_daily). viewType: 1 day, 2 gear log,
 * 3 more / year, 4 start, 5 month log.
 */
public class TimelineViewHolder {
    /**
     * 0 matches no area: setDisplayType hides every area for it and getLayoutForType returns null.
     */
    public int viewType = 0;
    /** Row layout parameters; items set the height before applying them to rootLayout. */
    public AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
    public RelativeLayout rootLayout;
    public RelativeLayout logLayout;
    private RelativeLayout dayLayout;
    private RelativeLayout moreLayout;
    private RelativeLayout startLayout;
    public TextView dateText;
    public TextView shotText;
    public TextView shotLabelText;
    public TextView moreText;
    public TextView moreInfoText;
    private TextView logDateText;
    private TextView logDateInfoText;
    public ImageView pictureImage;
    public ImageView videoIcon;
    public ImageView motionShotIcon;
    public ImageView menuImage;
    public ImageView conditionIcon;
    public ImageView weatherIcon;

    public TimelineViewHolder() {
    }

    /**
     * Inflates the row and fills the fields; must run before setDisplayType or getLayoutForType.
     */
    public View inflate(Context context, LayoutInflater inflater) {
        // Inflated with a null parent, so the layout_ attributes of the root in the XML are not
        // applied; row sizing comes from layoutParams instead.
        View view = inflater.inflate(R.layout.timelineitem_daily, null);
        rootLayout = (RelativeLayout) view.findViewById(R.id.timelineitem_daily_root);
        dayLayout = (RelativeLayout) view.findViewById(R.id.timelineitem_daily_day_area);
        logLayout = (RelativeLayout) view.findViewById(R.id.timelineitem_daily_log_area);
        moreLayout = (RelativeLayout) view.findViewById(R.id.timelineitem_daily_more_area);
        startLayout = (RelativeLayout) view.findViewById(R.id.timelineitem_daily_start_area);
        dateText = (TextView) view.findViewById(R.id.timelineitem_daily_date_text);
        shotText = (TextView) view.findViewById(R.id.timelineitem_daily_shot_text);
        shotLabelText = (TextView) view.findViewById(R.id.timelineitem_daily_shot_label_text);
        moreText = (TextView) view.findViewById(R.id.timelineitem_daily_more_text);
        moreInfoText = (TextView) view.findViewById(R.id.timelineitem_daily_more_info_text);
        logDateText = (TextView) view.findViewById(R.id.timeline_item_log_date_text);
        logDateInfoText = (TextView) view.findViewById(R.id.timeline_item_log_date_info_text);
        pictureImage = (ImageView) view.findViewById(R.id.timelineitem_daily_picture);
        videoIcon = (ImageView) view.findViewById(R.id.timelineitem_daily_video_icon);
        motionShotIcon = (ImageView) view.findViewById(R.id.timelineitem_daily_motionshot_icon);
        menuImage = (ImageView) view.findViewById(R.id.timelineitem_daily_menu);
        conditionIcon = (ImageView) view.findViewById(R.id.timelineitem_daily_condition_icon);
        weatherIcon = (ImageView) view.findViewById(R.id.timelineitem_daily_weather_icon);
        return view;
    }

    /**
     * Shows the area of the type and hides the others. Types 3 and 5 share one area: 3 shows the
     * more text (its info line hidden until the item shows it), 5 the month log texts.
     */
    public void setDisplayType(int type) {
        dayLayout.setVisibility(type == 1 ? View.VISIBLE : View.GONE);
        logLayout.setVisibility(type == 2 ? View.VISIBLE : View.GONE);
        // Types 3 and 5 both need this area. The text lines below decide which content inside it
        // is shown.
        moreLayout.setVisibility(type == 3 || type == 5 ? View.VISIBLE : View.GONE);
        startLayout.setVisibility(type == 4 ? View.VISIBLE : View.GONE);
        moreText.setVisibility(type == 3 ? View.VISIBLE : View.GONE);
        // Hidden for every type, including 3, so a reused row never keeps the info line of the
        // item it showed before.
        moreInfoText.setVisibility(View.GONE);
        logDateText.setVisibility(type == 5 ? View.VISIBLE : View.GONE);
        logDateInfoText.setVisibility(type == 5 ? View.VISIBLE : View.GONE);
    }

    /**
     * @return the area of the type, or null for an unknown type
     */
    public RelativeLayout getLayoutForType(int type) {
        // Kept in step with setDisplayType: for each type, this returns the same area that method
        // makes visible.
        switch (type) {
            case 1:
                return dayLayout;
            case 2:
                return logLayout;
            case 3:
            case 5:
                return moreLayout;
            case 4:
                return startLayout;
            // Unknown types, including the default viewType 0, return null. A caller passing an
            // unchecked type gets null rather than an exception.
            default:
                return null;
        }
    }
}

/*
 * Renders a timeline row for a racket entry that does not react to taps: a racket icon, a
 * long-form date, and a body line built from the racket name and type. setRacketData stores the
 * values, and getView draws them into the holder's log layout, reusing a TimelineViewHolder tagged
 * as view type 2. The icon is decoded from a resource chosen by icon name, cropped to the icon
 * dimensions, and kept in the shared BitmapCache so later draws can reuse it.
 */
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
import com.draratro.smarttennissensor.view.util.RacketImageUtil;

/**
 * racket log item.
 */
public class RacketItem extends TimelineItem {
    public int logWidth;
    public int logHeight;
    public int iconWidth;
    public int iconHeight;
    private boolean selected = false;
    private int backgroundColor;
    private int racketYear = 0;
    private int racketMonth = 0;
    private int racketDay = 0;
    private String racketName = "";
    private String racketType = "";
    private String iconName = "";
    /**
     * iconKey starts at this fixed key and is replaced by the icon name after the first decode.
     * The first draw therefore misses the cache unless a bitmap was already stored under this key.
     */
    private final String defaultIconKey = "LOG_RACKET_ICON";
    private String iconKey = defaultIconKey;

    public RacketItem(Fragment fragment) {
        super(fragment);
        DisplayHelper displayHelper = new DisplayHelper(fragment.getActivity());
        logWidth = displayHelper.getDisplayWidth();
        logHeight = (int) fragment.getResources().getDimension(R.dimen.timeline_item_log_height);
        // Icon size in pixels, with the fraction dropped; used as the target size for the cropped
        // decode.
        iconWidth = (int) fragment.getResources().getDimension(R.dimen.timeline_item_log_icon_width);
        iconHeight = (int) fragment.getResources().getDimension(R.dimen.timeline_item_log_icon_height);
        backgroundColor = fragment.getResources().getColor(R.color.timeline_log_background_color);
    }

    @Override
    public void onAttach(Fragment fragment) {

    }

    @Override
    public View getView(Fragment fragment, int position, Context context, View convertView,
                        LayoutInflater layoutInflater) {

        // setup holder
        TimelineViewHolder holder;
        if (convertView == null) {
            holder = new TimelineViewHolder();
            holder.viewType = 2;
            convertView = holder.inflate(context, layoutInflater);
            holder.layoutParams.height = logHeight;
            holder.rootLayout.setLayoutParams(holder.layoutParams);
            convertView.setTag(holder);
        } else {
            holder = (TimelineViewHolder) convertView.getTag();
            // Leftovers are cleared and this row's height is restored only when the recycled view
            // was built by another row type.
            if (holder.viewType != 2) {
                holder.shotText.setText("");
                holder.shotLabelText.setText("");
                holder.pictureImage.setImageBitmap(null);

                // reset more text
                holder.moreText.setText("");

                // set layout parameters
                holder.layoutParams.height = logHeight;
                holder.rootLayout.setLayoutParams(holder.layoutParams);
            }
            // Tagged as type 2 after the check, so a later recycle by another type knows it must
            // reset the view.
            holder.viewType = 2;
        }
        holder.setDisplayType(holder.viewType);

        // set background color
        holder.rootLayout.setBackgroundColor(backgroundColor);

        // set icon
        Bitmap bitmap = bitmapCache.getBitmap(iconKey);
        // On a miss, the icon resource for iconName is decoded at icon size in RGB_565 and cached
        // under iconName. iconKey then follows that name, so the next draw of this item hits the
        // cache.
        if (bitmap == null) {
            int resourceId = RacketImageUtil.getTimelineRacketIcon(iconName);
            bitmap = bitmapLoader.decodeResourceCropped(resourceId, iconWidth, iconHeight, Bitmap.Config.RGB_565);
            iconKey = iconName;
            bitmapCache.putBitmap(iconKey, bitmap);
        }

        ImageView iconImage = (ImageView) holder.logLayout.findViewById(R.id.timeline_item_log_icon);
        iconImage.setImageBitmap(bitmap);
        // Made visible on every pass rather than relying on the state the layout was inflated
        // with.
        iconImage.setVisibility(View.VISIBLE);

        // remove line breaks
        racketName = racketName.replaceAll("\n", "");
        racketType = racketType.replaceAll("\n", "");
        // A null iconName becomes empty here. The stripping runs after the icon lookup above, so
        // it only affects the name used on the next draw.
        iconName = iconName == null ? "" : iconName.replaceAll("\n", "");

        // read line spacing from string resource
        float spac = Float.parseFloat(fragment.getString(R.string.text_view_line_spacing));

        // set racket data
        AriakeTextView racketDate = (AriakeTextView) holder.logLayout.findViewById(R.id.timeline_item_log_text_date);
        AriakeTextView racketInfo = (AriakeTextView) holder.logLayout.findViewById(R.id.timeline_item_log_text_body);
        racketDate.setText(DateFormatter.formatLongDate(fragment.getActivity(), racketYear, racketMonth, racketDay));
        // The spacing value parsed from the string resource is used as a multiplier, with no extra
        // spacing added.
        racketDate.setLineSpacing(0, spac);
        // The racket name and type fill the format string in that order.
        racketInfo.setText(String.format(context.getString(R.string.timeline_item_log_racket_date), racketName,
                racketType));
        racketInfo.setLineSpacing(0, spac);

        // The divider under the row is shown on every draw.
        View inflatedView = holder.logLayout.findViewById(R.id.log_divider);
        inflatedView.setVisibility(View.VISIBLE);

        return convertView;
    }

    /**
     * set racket log data.
     *
     * @param year     year
     * @param month    month
     * @param day      day
     * @param name     name
     * @param type     type
     * @param iconName racket icon name
     */
    public void setRacketData(int year, int month, int day, String name, String type, String iconName) {
        // Values are stored as given; line breaks are removed later, in getView.
        racketYear = year;
        racketMonth = month;
        racketDay = day;
        racketName = name;
        racketType = type;
        this.iconName = iconName;
    }

    @Override
    public boolean isClickable() {
        // Racket rows do not react to taps, and onItemClick below is empty.
        return false;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public void onItemClick(Fragment fragment, AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onSensorInfoUpdated(Fragment fragment, SensorInfo info, int status) {

    }

}

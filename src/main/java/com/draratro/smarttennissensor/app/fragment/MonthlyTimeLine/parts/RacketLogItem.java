/*
 * Holds one racket-log entry for the monthly timeline and fills a recycled log slot with it.
 * setData cleans the input and works out the date line, body text and line spacing from resources.
 * bindView then writes these into the slot's text views and shows a racket icon chosen by colour
 * key. Each colour's icon is decoded only on a cache miss and is stored in the singleton
 * BitmapCache, so later binds of the same colour reuse the stored bitmap.
 */
package com.draratro.smarttennissensor.app.fragment.MonthlyTimeLine.parts;

import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.util.BitmapCache;
import com.draratro.smarttennissensor.util.DateFormatter;
import com.draratro.smarttennissensor.view.parts.AriakeTextView;
import com.draratro.smarttennissensor.view.util.BitmapUtil;
import com.draratro.smarttennissensor.view.util.DisplayHelper;
import com.draratro.smarttennissensor.view.util.RacketImageUtil;

public class RacketLogItem {

    protected BitmapUtil iconGenerator = null;
    protected  BitmapCache bitmapCache = null;
    private final String racketIconKey = "LOG_RACKET_ICON";
    /**
     * Begins at the fixed key and becomes the current colour key at each bind, so binds look up
     * the colour-specific bitmap.
     */
    private String cachedIconKey = racketIconKey;
    String dateLine = "";
    private String bodyText = "";
    private float lineSpacing = 0;
    private int year = 0;
    private int month = 0;
    private int day = 0;
    private String brand = "";
    private String model = "";
    private String colorKey = "";
    public int screenWidth;
    public int itemHeight;
    public int iconWidth;
    public int iconHeight;
    private int backgroundColor;
    private Fragment fragment;

    /**
     * Reads the item and icon sizes in pixels from dimension resources. bindView crops decoded
     * icons to iconWidth by iconHeight.
     */
    public RacketLogItem(Fragment fragment) {

        screenWidth = new DisplayHelper(fragment.getActivity()).getDisplayWidth();
        itemHeight = (int) fragment.getResources().getDimension(R.dimen.timeline_item_log_height);
        iconWidth = (int) fragment.getResources().getDimension(R.dimen.timeline_item_log_icon_width);
        iconHeight = (int) fragment.getResources().getDimension(R.dimen.timeline_item_log_icon_height);
        backgroundColor = fragment.getResources().getColor(R.color.timeline_log_background_color);
        this.fragment = fragment;
        bitmapCache = BitmapCache.getInstance();
        iconGenerator = new BitmapUtil(fragment.getActivity());

    }

    /**
     * Newlines are removed from the brand, model and colour key so the body text keeps its
     * expected line breaks. A null colour key becomes empty, but a null brand or model throws.
     * Call this before bindView, which only reads the strings built here.
     */
    public void setData(int year, int month, int day, String brand, String model, String colorKey) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.brand = brand.replaceAll("\n", "");
        this.model = model.replaceAll("\n", "");
        this.colorKey = colorKey == null ? "" : colorKey.replaceAll("\n", "");
        bodyText = String.format(fragment.getString(R.string.timeline_item_log_racket_date), this.brand, this.model);
        lineSpacing = Float.parseFloat(fragment.getString(R.string.text_view_line_spacing));
        dateLine = DateFormatter.formatLongDate(fragment.getActivity(), this.year, this.month, this.day);
    }

    public void bindView(MonthlyItemHolder.IconSlot iconSlot) {

        AriakeTextView dateText = (AriakeTextView) iconSlot.layout.findViewById(R.id.timeline_item_log_text_date);
        AriakeTextView bodyTextView = (AriakeTextView) iconSlot.layout.findViewById(R.id.timeline_item_log_text_body);
        dateText.setText(dateLine);
        dateText.setLineSpacing(0, lineSpacing);
        bodyTextView.setText(bodyText);
        bodyTextView.setLineSpacing(0, lineSpacing);

        // The colour key is the cache key, so all items of one colour share a single decoded
        // bitmap. On a miss, the icon resource for that colour is decoded, cropped to the icon
        // size in RGB_565 and stored for later binds.
        cachedIconKey = colorKey;
        Bitmap bmp = bitmapCache.getBitmap(cachedIconKey);
        if (bmp == null) {
            final int iconId = RacketImageUtil.getTimelineRacketIcon(colorKey);
            bmp = iconGenerator.decodeResourceCropped(iconId, iconWidth, iconHeight, Bitmap.Config.RGB_565);
            cachedIconKey = colorKey;
            bitmapCache.putBitmap(cachedIconKey, bmp);
        }
        ImageView icon = (ImageView) iconSlot.layout.findViewById(R.id.timeline_item_log_icon);
        icon.setImageBitmap(bmp);
        icon.setVisibility(View.VISIBLE);

        // The slot layout is left disabled after it is filled, for every racket entry.
        iconSlot.layout.setEnabled(false);
    }
}

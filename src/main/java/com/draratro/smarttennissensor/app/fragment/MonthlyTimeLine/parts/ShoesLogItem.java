/*
 * Holds one shoes-log entry for the monthly timeline and draws it into a recycled log slot.
 * setData stores the date and shoe name and works out the long date line. bindView fills the
 * slot's date and body text views, reading the line spacing and body format from resources on each
 * bind. Every shoes item shows the same drawable, so one fixed key in the singleton BitmapCache
 * lets the first bind decode it and all later binds reuse it.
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

public class ShoesLogItem {

    String shoesName = "";
    String shoesMemo = "";
    private final String iconKey = "LOG_SHOES_ICON";
    String dateText = "";
    boolean isDirty = false;
    protected BitmapUtil iconGenerator = null;
    protected  BitmapCache bitmapCache = null;
    String dateLine = "";
    Fragment fragment;
    int year;
    int month;
    int day;

    public int screenWidth;
    public int itemHeight;
    public int iconWidth;
    public int iconHeight;
    int backgroundColor;


    public ShoesLogItem(Fragment parent) {
        this.fragment = parent;
        year = 0;
        month = 0;
        day = 0;
        shoesName = "";
        shoesMemo = "";
        dateText = "";
        isDirty = false;

        screenWidth = new DisplayHelper(fragment.getActivity()).getDisplayWidth();
        itemHeight = (int) fragment.getResources().getDimension(R.dimen.timeline_item_log_height);
        iconWidth = (int) fragment.getResources().getDimension(R.dimen.timeline_item_log_icon_width);
        iconHeight = (int) fragment.getResources().getDimension(R.dimen.timeline_item_log_icon_height);
        backgroundColor = fragment.getResources().getColor(R.color.timeline_log_background_color);
        bitmapCache = BitmapCache.getInstance();
        iconGenerator = new BitmapUtil(fragment.getActivity());

    }

    /**
     * Unlike the racket item, the names are stored exactly as given, so any newlines in them reach
     * the body text. Call this before bindView, which uses dateLine.
     */
    public void setData(int year, int month, int day, String shoesName, String shoesMemo) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.shoesName = shoesName;
        this.shoesMemo = shoesMemo;
        dateText = "";
        dateLine = DateFormatter.formatLongDate(fragment.getActivity(), this.year, this.month, this.day);
    }

    public void bindView(MonthlyItemHolder.IconSlot iconSlot) {

        AriakeTextView dateText = (AriakeTextView) iconSlot.layout.findViewById(R.id.timeline_item_log_text_date);
        AriakeTextView bodyText = (AriakeTextView) iconSlot.layout.findViewById(R.id.timeline_item_log_text_body);
        dateText.setText(dateLine);
        dateText.setLineSpacing(0, Float.parseFloat(fragment.getString(R.string.text_view_line_spacing)));
        // Only the shoe name goes into the body format string; the date comes from the separate
        // date view above.
        bodyText.setText(String.format(fragment.getString(R.string.timeline_item_log_shoes_date), shoesName));
        bodyText.setLineSpacing(0, Float.parseFloat(fragment.getString(R.string.text_view_line_spacing)));

        // On a cache miss, the shoes drawable is decoded, cropped to the icon size in RGB_565 and
        // stored under the shared key. After that, every shoes row reuses this bitmap while the
        // cache still holds it.
        Bitmap bmp = bitmapCache.getBitmap(iconKey);
        if (bmp == null) {
            bmp = iconGenerator.decodeResourceCropped(R.drawable.timeline_shoes, iconWidth, iconHeight, Bitmap.Config.RGB_565);
            bitmapCache.putBitmap(iconKey, bmp);
        }
        ImageView icon = (ImageView) iconSlot.layout.findViewById(R.id.timeline_item_log_icon);
        icon.setImageBitmap(bmp);
        icon.setVisibility(View.VISIBLE);

        iconSlot.layout.setEnabled(false);
    }
}

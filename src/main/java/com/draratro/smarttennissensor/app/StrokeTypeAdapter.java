/*
 * Supplies the rows of a stroke-type spinner, each holding a ShotDataUtil swing type. The
 * constructor fills a fixed list of eight swing types, with TypeAll placed before them when
 * requested. The closed spinner view and the drop-down rows both render the type's localized label
 * in the same color resource and ROMAN typeface, but use different text-size resources. positionOf
 * maps a swing type back to its row so a caller can set the selection.
 */
package com.draratro.smarttennissensor.app;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.view.util.FontUtil;
import com.draratro.smarttennissensor.view.util.ShotDataUtil;

public class StrokeTypeAdapter extends ArrayAdapter<StrokeTypeAdapter.StrokeItem> {

    /**
     * Row entry pairing a swing type with a color resource id; both views build their label from
     * strokeType alone.
     */
    public class StrokeItem {

        ShotDataUtil.SwingType strokeType = null;
        int colorRes = 0;

        public StrokeItem(ShotDataUtil.SwingType type, int cord) {
            strokeType = type;
            colorRes = cord;
        }

        public ShotDataUtil.SwingType getStrokeType() {
            return strokeType;
        }
    }


    Context context = null;
    /**
     * Color resource id used for the text in both the closed view and the drop-down rows.
     */
    int colorRes;
    /**
     * Dimension resource id for the drop-down row text.
     */
    int titleSizeRes;
    /**
     * Dimension resource id for the text of the closed spinner view.
     */
    int spinnerSizeRes;

    /**
     * Uses the default all-swing color and the action bar title and spinner text sizes.
     */
    public StrokeTypeAdapter(Context context, boolean allItem) {
        this(context, allItem, R.color.swing_all_color,
                R.dimen.actionbar_textsize_title, R.dimen.actionbar_textsize_spiner);
    }

    public StrokeTypeAdapter(Context context, boolean allItem, int color, int titleSz, int spinnerSz) {
        super(context, R.layout.spinner_item);
        this.context = context;
        // With allItem set, TypeAll becomes row 0 and every specific type shifts down by one
        // position.
        if (allItem) {
            add(new StrokeItem(ShotDataUtil.SwingType.TypeAll, R.color.white_font_color));
        }
        // forehand - top spin
        add(new StrokeItem(ShotDataUtil.SwingType.TypeForehandTopSpin, R.color.white_font_color));
        // forehand - Slice
        add(new StrokeItem(ShotDataUtil.SwingType.TypeForehandSlice, R.color.white_font_color));
        // backhand - top spin
        add(new StrokeItem(ShotDataUtil.SwingType.TypeBackhandTopSpin, R.color.white_font_color));
        // backhand - Slice
        add(new StrokeItem(ShotDataUtil.SwingType.TypeBackhandSlice, R.color.white_font_color));
        // forehand - volley
        add(new StrokeItem(ShotDataUtil.SwingType.TypeForehandVolley, R.color.white_font_color));
        // backhand - volley
        add(new StrokeItem(ShotDataUtil.SwingType.TypeBackhandVolley, R.color.white_font_color));
        // overhand - smash
        add(new StrokeItem(ShotDataUtil.SwingType.TypeOverhandSmash, R.color.white_font_color));
        // overhand - serve
        add(new StrokeItem(ShotDataUtil.SwingType.TypeOverhandServe, R.color.white_font_color));

        this.colorRes = color;
        this.titleSizeRes = titleSz;
        this.spinnerSizeRes = spinnerSz;
    }

    /**
     * Linear scan that compares swing codes, not enum identity. A type with no match falls back to
     * position 0, which is TypeAll when allItem was set and forehand top spin otherwise.
     */
    public int positionOf(ShotDataUtil.SwingType type) {
        for (int i = 0; i < this.getCount(); i++) {
            if (getItem(i).strokeType.getCode() == type.getCode()) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        StrokeItem item = getItem(position);

        // Reuses a recycled row when one is given; otherwise inflates the platform single-line
        // list item, whose TextView has the id android.R.id.text1.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(android.R.layout.simple_list_item_1, null);
        }

        TextView tv = (TextView) convertView.findViewById(android.R.id.text1);

        tv.setText(item.strokeType.getLabel(this.getContext()));

        tv.setTextColor(context.getResources().getColor(colorRes));
        tv.setTypeface(FontUtil.getTypeface(context, FontUtil.FontFace.ROMAN));
        // getDimension already returns pixels, so the unit must be PX or the size would be scaled
        // a second time.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX
                , context.getResources().getDimension(titleSizeRes));
        // The background is set on every bind, so recycled rows all end up with the same white
        // fill.
        convertView.setBackgroundColor(Color.WHITE);

        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        StrokeItem item = getItem(position);
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.spinner_item, null);
        }

        TextView tv = (TextView) convertView.findViewById(R.id.spinner_item);

        tv.setText(item.strokeType.getLabel(this.getContext()));
        tv.setTextColor(context.getResources().getColor(colorRes));
        tv.setTypeface(FontUtil.getTypeface(context, FontUtil.FontFace.ROMAN));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX
                , context.getResources().getDimension(spinnerSizeRes));
        // Keeps the selected label to one line in the closed spinner.
        tv.setSingleLine();

        return convertView;
    }
}

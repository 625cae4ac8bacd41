/*
 * Feeds the watch's swing type list from a caller-owned list of items. Each row is built in code
 * as an image view followed by a text view, and binding finds those two views by child index.
 * Changing an item's icon through setItemIcon edits the shared list in place and asks the list
 * view to rebind only that row.
 */
package com.draratro.smarttennissensor.view;

import android.content.Context;
import android.support.wearable.view.WearableListView;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of the watch's swing type list: an optional icon (the check mark of the chosen type) and a
 * name.
 */
public class SwingListAdapter extends WearableListView.Adapter {

    /**
     * One row's data; icon and text are package-visible so setItemIcon can change the icon in
     * place.
     */
    public static class SwingListItem {
        /** Drawable of the icon; -1 = none. */
        int icon;
        String text;

        public SwingListItem(int icon, String text) {
            this.icon = icon;
            this.text = text;
        }

        /**
         * A text-only row; the -1 icon makes onBindViewHolder show no image.
         */
        public SwingListItem(String text) {
            this(-1, text);
        }
    }

    private Context context;
    /**
     * The caller's list, not a copy, so outside changes also need a notify call before the list
     * view shows them.
     */
    private ArrayList<SwingListItem> items;

    public SwingListAdapter(Context context, ArrayList<SwingListItem> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the list; passing -1 as icon clears
     * the row's image.
     */
    public void setItemIcon(int position, int icon) {
        items.get(position).icon = icon;
        notifyItemChanged(position);
    }

    @Override
    public WearableListView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Child order matters: onBindViewHolder reads index 0 as the ImageView and index 1 as the
        // TextView.
        LinearLayout row = new LinearLayout(context);
        row.addView(new ImageView(context));
        row.addView(new TextView(context));
        return new WearableListView.ViewHolder(row);
    }

    @Override
    public void onBindViewHolder(WearableListView.ViewHolder holder, int position) {
        SwingListItem item = items.get(position);
        LinearLayout row = (LinearLayout) holder.itemView;
        ImageView icon = (ImageView) row.getChildAt(0);
        // Holders are reused across rows, so the drawable must be cleared explicitly or a recycled
        // row would keep the previous row's check mark.
        if (item.icon == -1) {
            icon.setImageDrawable(null);
        } else {
            icon.setImageResource(item.icon);
        }
        ((TextView) row.getChildAt(1)).setText(item.text);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}

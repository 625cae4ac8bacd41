/*
 * Feeds a RecyclerView with TimelineItem rows: titles, date labels, footers and rows of
 * thumbnails. Clicks on a video event or a plain file are handed to the host. Each row's type is
 * its ViewType ordinal, which getItemViewType produces and fromOrdinal turns back when views are
 * created and bound. Binding a thumbnail row fills each slot from BitmapCache; on any miss it
 * builds one loader Runnable that the listener schedules, and that loader decodes the images,
 * caches them and posts them back through listener.postToUi. Each ImageView carries its path as
 * its tag, so a late bitmap is shown only while the view still shows that path, and recycling a
 * holder cancels its pending loader.
 */
package com.draratro.smarttennissensor.app.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.data.IVideoEvent;
import com.draratro.smarttennissensor.data.TimelineItem;
import com.draratro.smarttennissensor.util.AppLogger;
import com.draratro.smarttennissensor.util.BitmapCache;
import com.draratro.smarttennissensor.util.DateFormatter;
import com.draratro.smarttennissensor.view.util.BitmapUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Video Selector Adapter.
 */
public class VideoSelectorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public enum ViewType {
        TopTitle,
        SecondTitle,
        DateLabel,
        Thumbnail,
        Footer;

        /**
         * Scans values() in order and returns null for an ordinal that has no constant, so callers
         * must pass values produced by getItemViewType.
         */
        public static ViewType fromOrdinal(int ordinal) {
            for (ViewType viewType : ViewType.values()) {
                if (viewType.ordinal() == ordinal) {
                    return viewType;
                }
            }
            return null;
        }
    }

    /**
     * The two click methods receive the tag stored on the clicked slot. postToUi and scheduleTask
     * decide where thumbnail work runs. cancelTask is given the same Runnable that was passed to
     * scheduleTask.
     */
    public interface VideoSelectorListener {
        void onVideoClick(IVideoEvent videoEvent);
        void onFileClick(String path);
        void postToUi(Runnable runnable);
        void scheduleTask(Runnable runnable);
        void cancelTask(Runnable runnable);

    }
    private static final String TAG = "VideoSelectorAdapter";

    private Context context;
    private List<TimelineItem> videos;
    private VideoSelectorListener listener;
    /**
     * These stay 0 unless useThumbnailSize was true in the constructor; they size the decode of
     * highlighted thumbnails.
     */
    private int thumbnailWidth = 0;
    private int thumbnailHeight = 0;
    private boolean useThumbnailSize;
    /**
     * The holder constructor and bindViewHolder both expect each thumbnail holder to have exactly
     * this many slots.
     */
    private int thumbnailsPerRow;
    /**
     * Formats start times as hours and minutes in UTC.
     */
    private SimpleDateFormat timeFormat;

    /**
     * Non-static, so it can read the adapter's context and thumbnailsPerRow while building a row.
     */
    class VideoSelectorViewHolder extends RecyclerView.ViewHolder {
        class ThumbnailItemHolder {
            View itemView;
            ImageView thumbnailView;
            View textArea;
            TextView shotsCountText;
            TextView durationText;

            public ThumbnailItemHolder(View view) {
                itemView = view;
                thumbnailView = (ImageView) itemView.findViewById(R.id.playback_video_select_thumbnail_item);
                textArea = itemView.findViewById(R.id.playback_video_select_thumbnail_text_area);
                shotsCountText = (TextView) itemView.findViewById(R.id.playback_video_select_thumbnail_shots_text);
                durationText = (TextView) itemView.findViewById(R.id.playback_video_select_thumbnail_duration_text);
            }

            public View getItemView() {
                return itemView;
            }

            public ImageView getThumbnailView() {
                return thumbnailView;
            }

            public View getTextArea() {
                return textArea;
            }

            public TextView getShotsCountText() {
                return shotsCountText;
            }

            public TextView getDurationText() {
                return durationText;
            }
        }

        ArrayList<ThumbnailItemHolder> thumbnailItems = new ArrayList<ThumbnailItemHolder>();
        TextView titleView;
        /**
         * The loader scheduled at the last bind, kept so that recycling can cancel it.
         */
        Runnable pendingLoader = null;

        public VideoSelectorViewHolder(View view, int viewTypeValue) {
            super(view);

            ViewType viewType = ViewType.fromOrdinal(viewTypeValue);
            // Text rows only look up their label; Footer rows keep no view references.
            switch (viewType) {
            case TopTitle:
            case SecondTitle:
            case DateLabel:
                titleView = (TextView) view.findViewById(R.id.playback_video_select_row_text);
                break;
            case Thumbnail:
                LinearLayout thumbnailLayout = (LinearLayout) view
                        .findViewById(R.id.thumbnail_container);
                LayoutInflater vi = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                int horizontalMargin = (int) context.getResources().getDimension(
                        R.dimen.playback_video_select_thumbnail_horizontal_margin);
                // Slots are separated by blank views of the margin width, with none before the
                // first. For example, 3 per row gives item, space, item, space, item, backed by 3
                // holders.
                for (int i = 0; i < thumbnailsPerRow; i++) {
                    if (i != 0) {
                        View space = new View(context);
                        space.setLayoutParams(new ViewGroup.LayoutParams(horizontalMargin,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
                        thumbnailLayout.addView(space);
                    }
                    // Inflated without a parent, so the layout attributes on the item XML's root
                    // are not applied.
                    View thumbnailItem = vi.inflate(R.layout.video_select_thumbnail_item, null);
                    thumbnailLayout.addView(thumbnailItem);
                    thumbnailItems.add(new ThumbnailItemHolder(thumbnailItem));
                }
                break;
            default:
                break;
            }

        }
    }

    /**
     * One Runnable per row loads every slot in order, including slots whose bitmap is already
     * cached. It captures the item and the holder list as they were at bind time.
     */
    private Runnable createThumbnailLoader(final TimelineItem item,
            final ArrayList<VideoSelectorViewHolder.ThumbnailItemHolder> thumbnailItems) {
        return new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < thumbnailItems.size(); i++) {
                    final ImageView imageView = thumbnailItems.get(i).getThumbnailView();
                    loadThumbnail(item, i, imageView);
                }
            }
        };
    }

    private void loadThumbnail(final TimelineItem item, int position, final ImageView imageView) {
        // A slot's label is its file path; slots without one are skipped.
        final String path = item.getLabelAt(position);
        if (path == null) {
            return;
        }

        final Bitmap bitmap;
        BitmapUtil bitmapUtil = new BitmapUtil(context);
        // Highlighted slots are decoded through BitmapUtil, scaled to thumbnailWidth and
        // thumbnailHeight. The others get a video frame from ThumbnailUtils, which returns null
        // when it cannot make one.
        if (item.isHighlightedAt(position)) {
            bitmap = bitmapUtil.decodeFileScaled(path, thumbnailWidth, thumbnailHeight, Bitmap.Config.RGB_565);
        } else {
            bitmap = ThumbnailUtils.createVideoThumbnail(path,
                    MediaStore.Images.Thumbnails.MINI_KIND);
        }

        if (bitmap == null) {
            // load fail.
            return;
        }

        // The bitmap is cached before posting, so even if the view no longer wants it, the next
        // bind of that path finds it in the cache.
        BitmapCache.getInstance().putBitmap(path, bitmap);

        if (listener != null) {
            listener.postToUi(new Runnable() {
                @Override
                public void run() {
                    // Holders are reused, so this skips the bitmap when the view has been rebound
                    // to another path in the meantime.
                    if (imageView.getTag() != null && imageView.getTag().equals(path)) {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            });
        }
    }

    public VideoSelectorAdapter(Context context, List<TimelineItem> videos,
            VideoSelectorListener listener, boolean useThumbnailSize, int thumbnailsPerRow) {
        this.context = context;
        this.videos = videos;
        this.listener = listener;
        this.useThumbnailSize = useThumbnailSize;
        if (this.useThumbnailSize) {
            this.thumbnailWidth = (int) this.context.getResources().getDimension(
                    R.dimen.day_over_view_thumbnail_item_width);
            this.thumbnailHeight = (int) this.context.getResources().getDimension(
                    R.dimen.day_over_view_thumbnail_item_height);
        }

        // UTC keeps the device's time zone from shifting the shown time. For example, a value of
        // 3,600,000 ms formats as 01:00 on every device.
        this.timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        this.timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.thumbnailsPerRow = thumbnailsPerRow;
    }

    /**
     * Returns true when a slot has a path but no cached bitmap, meaning the row needs the loader.
     * There are three cases. An event with data shows its image, shot count and start time, and a
     * click opens the event. A path alone shows only the image, and a click opens the file. With
     * neither, the slot is hidden.
     */
    private boolean bindThumbnailView(int videoItemPosition, TimelineItem item, View rowView,
            final ImageView thumbnailView, TextView shotsCountText, TextView durationText, View textArea) {
        AppLogger.logDebug(TAG, "[bindThumbnailView] called. videoItemPosition:"
                + videoItemPosition);

        final IVideoEvent videoEvent = item.getEventAt(videoItemPosition);
        String path = item.getLabelAt(videoItemPosition);

        boolean needLoaderTask = false;

        // The tag is set first, even to null, so a loader still running for an old path sees a
        // mismatch and leaves this view alone.
        thumbnailView.setTag(path);

        if (videoEvent != null && videoEvent.hasEventData()) {
            File file = new File(path);
            // A missing file shows the broken-image drawable and does not request a load.
            if (file.exists() == true) {
                Bitmap bitmap = BitmapCache.getInstance().getBitmap(path);
                if (bitmap != null) {
                    thumbnailView.setImageBitmap(bitmap);
                } else {
                    needLoaderTask = true;
                    // Cleared so that a reused view does not show the previous slot's image while
                    // loading.
                    thumbnailView.setImageBitmap(null);
                }
            } else {
                thumbnailView.setImageResource(R.drawable.broken_img_thumbnail);
            }

            String temp = null;
            textArea.setVisibility(View.VISIBLE);

            int count = item.getPositionAt(videoItemPosition);
            temp = String.format(context.getString(R.string.day_top_detail_thumnails_shotmonitor_video_count), count);
            shotsCountText.setText(temp);

            temp = timeFormat.format(videoEvent.getStartTime());
            durationText.setText(temp);

            // The event is stored as the tag, so the click handler reads it from the clicked view.
            rowView.setTag(videoEvent);
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) listener.onVideoClick((IVideoEvent) view.getTag());
                }
            });
            rowView.setVisibility(View.VISIBLE);
        } else if (path != null) {
            Bitmap bitmap = BitmapCache.getInstance().getBitmap(path);
            if (bitmap != null) {
                thumbnailView.setImageBitmap(bitmap);
            } else {
                needLoaderTask = true;
                thumbnailView.setImageBitmap(null);
            }
            textArea.setVisibility(View.GONE);
            rowView.setTag(path);
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) listener.onFileClick((String) view.getTag());
                }
            });
            rowView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE, not GONE, keeps the empty slot's space in the row.
            rowView.setVisibility(View.INVISIBLE);
        }
        return needLoaderTask;
    }


    @Override
    public int getItemViewType(int position) {

        // The ordinal doubles as the RecyclerView view type, so holders are reused only between
        // rows of the same kind.
        ViewType rowType = videos.get(position).getRowType();
        return rowType.ordinal();
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewTypeValue) {

        return createVideoSelectorViewHolder(viewGroup, viewTypeValue);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindViewHolder((VideoSelectorViewHolder) viewHolder, position);
    }

    // Holder attached to the window.
    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder viewHolder) {
        attachViewHolder((VideoSelectorViewHolder) viewHolder);
    }

    // Holder detached from the window.
    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder viewHolder) {
        detachViewHolder((VideoSelectorViewHolder) viewHolder);
    }

    // Holder recycled.
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder viewHolder) {
        recycleViewHolder((VideoSelectorViewHolder) viewHolder);
    }

    public void attachViewHolder(VideoSelectorViewHolder holder) {
        AppLogger.logDebug(TAG, "[onViewAttachedToWindow] called.");
    }

    public void bindViewHolder(VideoSelectorViewHolder holder, int position) {
        AppLogger.logDebug(TAG, "[onBindViewHolder] called. position:" + position);

        ViewType viewType = ViewType.fromOrdinal(getItemViewType(position));

        switch (viewType) {
        case TopTitle:
        case SecondTitle: {
            TimelineItem item = videos.get(position);
            holder.titleView.setText(item.getIndex());
            break;
        }
        case DateLabel: {
            TimelineItem item = videos.get(position);
            Locale locale = context.getResources().getConfiguration().locale;
            // Calendar.MONTH is zero-based, with January as 0, and is passed on unchanged.
            int year = item.getDate().get(Calendar.YEAR);
            int month = item.getDate().get(Calendar.MONTH);
            int day = item.getDate().get(Calendar.DAY_OF_MONTH);
            String dateString = DateFormatter.formatLongDate(context, year, month, day);
            holder.titleView.setText(dateString);
            break;
        }
        case Thumbnail: {
            TimelineItem item = videos.get(position);
            boolean needLoaderTask = false;
            // Each slot's result is ORed in, so one missing bitmap is enough to schedule a loader
            // for the whole row.
            for (int i = 0; i < thumbnailsPerRow; ++i) {
                VideoSelectorViewHolder.ThumbnailItemHolder thumbnailItemHolder = holder.thumbnailItems
                        .get(i);
                View thumbnailItemView = thumbnailItemHolder.getItemView();
                ImageView thumbnailView = thumbnailItemHolder.getThumbnailView();
                View textArea = thumbnailItemHolder.getTextArea();
                TextView shotsCount = thumbnailItemHolder.getShotsCountText();
                TextView durationText = thumbnailItemHolder.getDurationText();
                needLoaderTask |= bindThumbnailView(i, item, thumbnailItemView, thumbnailView,
                        shotsCount, durationText, textArea);
            }

            if (needLoaderTask) {
                Runnable loaderTask = createThumbnailLoader(item, holder.thumbnailItems);
                // Without a listener, the loader is neither scheduled nor remembered.
                if (listener != null) {
                    holder.pendingLoader = loaderTask;
                    listener.scheduleTask(loaderTask);
                }
            } else {
                // Nothing needs loading, so no loader is kept for recycling to cancel.
                holder.pendingLoader = null;
            }
            break;
        }
        default:
            break;
        }
    }

    public void detachViewHolder(VideoSelectorViewHolder holder) {
        AppLogger.logDebug(TAG, "[onViewDetachedFromWindow] called.");
    }

    public VideoSelectorViewHolder createVideoSelectorViewHolder(ViewGroup viewGroup, int viewTypeValue) {
        AppLogger.logDebug(TAG, "[onCreateViewHolder] called. viewTypeValue:" + viewTypeValue);

        View v = null;

        ViewType viewType = ViewType.fromOrdinal(viewTypeValue);
        switch (viewType) {
        case TopTitle:
            v = LayoutInflater.from(viewGroup.getContext()).inflate(
                    R.layout.playback_video_select_row_top_title, viewGroup, false);
            break;

        case SecondTitle:
            v = LayoutInflater.from(viewGroup.getContext()).inflate(
                    R.layout.playback_video_select_row_second_title, viewGroup, false);
            break;

        case DateLabel:
            v = LayoutInflater.from(viewGroup.getContext()).inflate(
                    R.layout.playback_video_select_row_text, viewGroup, false);
            break;

        case Thumbnail:
            v = LayoutInflater.from(viewGroup.getContext()).inflate(
                    R.layout.playback_video_select_row_thumbnail, viewGroup, false);
            break;

        case Footer:
            v = LayoutInflater.from(viewGroup.getContext()).inflate(
                    R.layout.playback_video_select_row_footer, viewGroup, false);
            break;
        }

        // The holder is built with the same type value, so it looks up the views that match the
        // layout inflated above.
        return new VideoSelectorViewHolder(v, viewTypeValue);
    }

    public void recycleViewHolder(VideoSelectorViewHolder holder) {
        AppLogger.logDebug(TAG, "[onViewRecycled] called.");
        // Cancels the loader scheduled at bind time. Any bitmap it still posts is filtered by the
        // tag check in loadThumbnail.
        if (listener != null && holder.pendingLoader != null) {
            listener.cancelTask(holder.pendingLoader);
            holder.pendingLoader = null;
        }
    }

}

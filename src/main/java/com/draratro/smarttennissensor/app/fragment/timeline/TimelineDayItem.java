/*
 * Builds and fills a timeline day card showing the date, shot count, weather and condition icons,
 * video and motion shot badges, and a background picture. getView binds whatever is already known.
 * When the badge data or the picture is still missing, it prepares a Runnable, returned by
 * getLoadTask, that queries the day's events, decodes the picture and posts view updates through
 * mainHandler. Pictures are shared through BitmapCache, keyed by picture URL or court surface key,
 * and the resolved key is written back into pictureUrl so later draws hit the cache. A popup menu
 * offers share, edit and delete; delete shows a progress dialog that a one-shot data change
 * listener closes.
 */
package com.draratro.smarttennissensor.app.fragment.timeline;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.DayEditActivity;
import com.draratro.smarttennissensor.app.DayOverViewActivity;
import com.draratro.smarttennissensor.app.PlayerCardActivity;
import com.draratro.smarttennissensor.app.dialog.ProgressDialogFragment;
import com.draratro.smarttennissensor.app.fragment.TimeLineFragment;
import com.draratro.smarttennissensor.app.setup.AlertDialogFragment;
import com.draratro.smarttennissensor.dataaccess.DataAccessManager;
import com.draratro.smarttennissensor.data.DailySummary;
import com.draratro.smarttennissensor.data.DayMeta;
import com.draratro.smarttennissensor.data.MotionShotEvent;
import com.draratro.smarttennissensor.data.VideoEvent;
import com.draratro.smarttennissensor.server.ServerAccessManager;
import com.draratro.smarttennissensor.service.SensorInfo;
import com.draratro.smarttennissensor.util.AppLogger;
import com.draratro.smarttennissensor.util.DateFormatter;
import com.draratro.smarttennissensor.view.util.DisplayHelper;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * day log item.
 */
public class TimelineDayItem extends TimelineItem {
    /**
     * The fragment given to the constructor. The load task, the delete progress dialog and the
     * data access lookups use it, even though several methods also receive a fragment parameter.
     */
    Fragment fragment;

    /**
     * Date parts with a zero-based month, as Calendar expects, because the load task passes them
     * straight to Calendar.set.
     */
    private int year = 0;

    private int month = 0;

    private int day = 0;

    /**
     * Must be set through setDayEntry before getView, which reads its weather, condition and court
     * surface without a null check.
     */
    private DayMeta dayEntry;

    /**
     * Must be set before getView, which reads the shot count from it.
     */
    private DailySummary dayStats;

    /**
     * The holder bound by the most recent getView. Updates posted by the load task write to this
     * holder, whichever row view it belongs to at that moment.
     */
    private TimelineViewHolder holder = null;

    /**
     * Used as the picture cache key: a resource key accepted by DayMeta.isResourceKey, or
     * otherwise a file path to decode. The load task overwrites it with the key it cached its
     * bitmap under.
     */
    private String pictureUrl;

    /**
     * Resource of the decoded background. Zero means none is known yet; in that case a missing
     * picture URL gets no surface fallback from the cache in getView or from the first branch of
     * the load task.
     */
    private int resId;

    /**
     * Badge flags filled by the load task; both stay false until it runs.
     */
    private boolean hasVideo = false;

    private boolean hasMotionShot = false;

    /**
     * Set once the event queries have run, so a rerun of the task skips them even while the
     * picture still needs loading.
     */
    private boolean dataLoaded = false;

    /**
     * Reset on every getView from the cache check, then set by the load task after a successful
     * decode.
     */
    private boolean bitmapLoaded = false;

    /**
     * Static, so every day item shares one size, measured by the first item constructed.
     * itemHeight is the card height minus the image's top and bottom margins.
     */
    private static int itemWidth = 0;

    private static int itemHeight = 0;

    private boolean previousEnabled = false;

    private boolean nextEnabled = false;

    private boolean selected = false;

    /**
     * Delete progress dialog, held so the change listener can dismiss it; null when none is
     * showing.
     */
    private ProgressDialogFragment progressDialog;

    /** task loading this item's data and bitmap */
    private Runnable loadTask = null;

    /**
     * Set by disableClick; when true, getView does not attach the menu listener.
     */
    private boolean clickDisabled = false;

    /**
     * One-shot listener: it unregisters itself on the kind 5 change notification, so it must be
     * re-added before each delete.
     */
    private DataAccessManager.DataChangedCallback eventListener = new DataAccessManager.DataChangedCallback() {
        @Override
        public void onDataChanged(final int what) {
            // Only notification kind 5 removes the listener and closes the progress dialog.
            if (what != 5) {
                // do nothing
                return;
            }

            DataAccessManager dataAccess
                    = DataAccessManager.getInstance(fragment.getActivity().getApplicationContext());
            dataAccess.removeDataChangedCallback(eventListener);

            // dismiss progress dialog
            if (progressDialog != null) {
                // The field is nulled after dismissal so a later delete installs its own dialog.
                progressDialog.clearAndDismiss(fragment.getFragmentManager());
                progressDialog = null;
            }
        }
    };

    /**
     * constructor.
     *
     * @param fragment TimeLineFragment.
     */
    public TimelineDayItem(Fragment fragment) {
        super(fragment);
        setYear(0);
        setMonth(0);
        setDay(0);
        this.fragment = fragment;
        // Only the first item measures; later items reuse the static values. Example: a 200 px
        // card with 8 px top and bottom image margins gives an itemHeight of 184 px.
        if (itemWidth == 0) {
            DisplayHelper displayHelper = new DisplayHelper(fragment.getActivity());
            itemWidth = displayHelper.getDisplayWidth();
            itemHeight = (int) (fragment.getResources().getDimension(R.dimen.timeline_item_day_height)
                    - fragment.getResources().getDimension(R.dimen.timeline_item_day_image_top_margin)
                    - fragment.getResources().getDimension(R.dimen.timeline_item_day_image_bottom_margin));
        }
    }

    @Override
    public boolean isClickable() {
        // Returns true even for items where disableClick was called.
        return true;
    }

    @Override
    public Runnable getLoadTask() {
        // Null until getView finds data or the picture missing, and set back to null once the
        // picture has been decoded.
        return loadTask;
    }

    private void showDeleteDialog(Fragment fragment) {
        ProgressDialogFragment progress = new ProgressDialogFragment();
        // Both cancel flags are cleared so the user cannot dismiss the dialog; only the change
        // listener closes it.
        progress.setCancelable(false);
        progress.setMessage(fragment.getString(R.string.day_over_view_delete_dialog_msg_progress_delete));
        progress.setCancelableLegacy(false);
        progress.showDialog(this.fragment.getFragmentManager());
        // Stored for eventListener to dismiss when the delete notification arrives.
        progressDialog = progress;
    }

    /**
     * long clicked action.
     */
    public void showLongClickMenu(final Fragment fragment, View view) {

        // popup menu
        PopupMenu popup = new PopupMenu(fragment.getActivity(), view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.day_item_longclick_popup, popup.getMenu());
        popup.show();

        // add listener to popup menu
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            private AlertDialogFragment deleteDialog = null;

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.day_item_longclick_popup_share:
                        // open player card
                        Intent intent = new Intent(fragment.getActivity(), PlayerCardActivity.class);
                        // Unlike the edit and day-view intents, the date parts are sent as strings
                        // here.
                        intent.putExtra("Year", String.valueOf(getYear()));
                        intent.putExtra("Month", String.valueOf(getMonth()));
                        intent.putExtra("Day", String.valueOf(getDay()));

                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        fragment.getActivity().startActivity(intent);
                        break;
                    case R.id.day_item_longclick_popup_edit:
                        // open day edit view
                        intent = new Intent(fragment.getActivity(), DayEditActivity.class);
                        intent.putExtra("Year", getYear());
                        intent.putExtra("Month", getMonth());
                        intent.putExtra("Day", getDay());
                        intent.putExtra("Picture Url", getPictureUrl());
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        fragment.getActivity().startActivity(intent);
                        ServerAccessManager access = ServerAccessManager.getInstance(fragment.getActivity()
                                .getApplicationContext());
                        // Reported to the server manager right after the edit screen is started;
                        // both strings are passed as given.
                        access.uploadCurrentPrevious("BGPictureEdit", "TimeLine");
                        break;
                    case R.id.day_item_longclick_popup_delete:
                        // delete day data
                        deleteDialog = new AlertDialogFragment();
                        deleteDialog.setMessageResource(R.string.timeline_top_delete_today_msg);
                        deleteDialog.setPositiveResource(R.string.common_ok);
                        deleteDialog.setNegativeResource(R.string.common_cancel);
                        deleteDialog.setCallback(new AlertDialogFragment.AlertDialogListener() {
                            @Override
                            public void onPositiveClick() {
                                // show delete progress dialog
                                showDeleteDialog(fragment);

                                // add change listener & delete daily data
                                DataAccessManager dataAccess = DataAccessManager
                                        .getInstance(fragment.getActivity().getApplicationContext());
                                // The listener is registered before deleteDayData, so a
                                // notification raised during the call is not missed. It is also
                                // registered after the progress dialog exists, so the listener has
                                // a dialog to close.
                                dataAccess.addDataChangedCallback(eventListener);
                                dataAccess.deleteDayData(getYear(), getMonth(), getDay());
                            }

                            @Override
                            public void onNegativeClick() {
                            }

                            @Override
                            public void onCancelled() {
                            }

                        });
                        deleteDialog.showDialog(fragment.getFragmentManager());
                        break;
                    default:
                        break;
                }
                // Returning true marks every click as handled, including ids not listed above.
                return true;
            }
        });
    }

    @Override
    public void onAttach(Fragment fragment) {
    }

    /**
     * clicked action.
     */
    @Override
    public void onItemClick(Fragment fragment, AdapterView<?> parent, View view, int position, long id) {
        // open day view
        Intent intent = new Intent(fragment.getActivity(), DayOverViewActivity.class);
        intent.putExtra("Year", getYear());
        intent.putExtra("Month", getMonth());
        intent.putExtra("Day", getDay());
        // The flags for stepping to the neighbouring days are sent under the keys "Previos" and
        // "Next".
        intent.putExtra("Previos", isPreviousEnabled());
        intent.putExtra("Next", isNextEnabled());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        fragment.getActivity().startActivity(intent);
    }

    @Override
    public void onSensorInfoUpdated(Fragment fragment, SensorInfo sensorInfo, int position) {
    }

    public void onDetach(Fragment fragment) {
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * create timeline day item.
     */
    @Override
    public View getView(Fragment fragment, int position, Context context, View convertView, LayoutInflater inflater) {

        // setup holder
        if (convertView == null) {
            // A new holder is inflated only when there is no view to recycle, and in both cases
            // the holder is kept in the field for the load task.
            holder = new TimelineViewHolder();
            convertView = holder.inflate(context, inflater);
            convertView.setTag(holder);
        } else {
            holder = (TimelineViewHolder) convertView.getTag();
        }

        // setup layout parameters
        holder.layoutParams.height = context.getResources().getDimensionPixelSize(R.dimen.timeline_item_day_height);
        // Height is set on every pass because a recycled view may come from a log row that set a
        // different height.
        holder.rootLayout.setLayoutParams(holder.layoutParams);

        // setup data
        holder.viewType = 1;
        // Type 1 is written every time, so a log row that later recycles this view sees a
        // different type and resets its text and picture.
        holder.setDisplayType(holder.viewType);
        holder.dateText.setText(DateFormatter.formatLongDate(context, getYear(), getMonth(), getDay()));

        // Locale.US keeps the count in ASCII digits whatever the device locale is.
        holder.shotText.setText(String.format(Locale.US, "%d", dayStats.getShotCount(context)));
        holder.shotLabelText.setText(R.string.timeline_item_day_shot);

        // Badges are hidden first and shown again below only when this item already knows it has
        // videos or motion shots, which clears state left by a recycled row.
        holder.videoIcon.setVisibility(View.GONE);
        holder.motionShotIcon.setVisibility(View.GONE);

        if (!clickDisabled) {
            // add click & long click listener
            holder.menuImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showLongClickMenu(fragment, view);
                }
            });
        }

        // set default image & caption & flag
        mainHandler.removeCallbacks(null);
        Bitmap bmp = null;

        String cacheKey = getPictureUrl();

        // Without a usable picture key or a measured size, the court surface key is tried only if
        // a background resource is already known. Otherwise bmp stays null and the load task takes
        // over.
        if (cacheKey == null || cacheKey.isEmpty() || itemWidth == 0 || itemHeight == 0) {
            if (getResId() != 0) {
                cacheKey = DayMeta.CourtSurfaceInfo.fromSurface(dayEntry.getCourtSurface()).key;
                bmp = bitmapCache.getBitmap(cacheKey);
            }
        } else {
            if (cacheKey != null) {
                bmp = bitmapCache.getBitmap(cacheKey);
            }
        }

        // bitmapLoaded reflects only this cache check, so a picture that is not in the cache is
        // loaded again by the task.
        if (bmp == null) {
            holder.pictureImage.setImageBitmap(null);
            bitmapLoaded = false;
        } else {
            bitmapCache.putBitmap(cacheKey, bmp);
            holder.pictureImage.setImageBitmap(bmp);
            bitmapLoaded = true;
        }

        if (hasVideo) {
            holder.videoIcon.setVisibility(View.VISIBLE);
        }

        if (hasMotionShot) {
            holder.motionShotIcon.setVisibility(View.VISIBLE);
        }

        // The task is only built here, not run; the caller of getLoadTask runs it, and because its
        // view updates go through mainHandler.post it can run off the main thread. When both flags
        // are already set, loadTask keeps its previous value.
        if (!bitmapLoaded || !dataLoaded) {
            loadTask = new Runnable() {
                @Override
                public void run() {
                    if (dataLoaded == false) {
                        // create timestamp
                        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                        // clear resets the current time, so fields not set below, such as
                        // milliseconds, are zero.
                        cal.clear();
                        cal.set(getYear(), getMonth(), getDay(), 0, 0, 0);
                        final long fromTime = cal.getTimeInMillis();
                        // toTime is one millisecond before the next UTC midnight, so the range
                        // covers the whole day. add rolls over month ends: for example, day 31 of
                        // month 0 becomes day 1 of month 1.
                        cal.add(Calendar.DAY_OF_MONTH, 1);
                        final long toTime = cal.getTimeInMillis() - 1;

                        // load video list
                        List<VideoEvent> videoList = getVideoEvents(fromTime, toTime);
                        // The lists are checked with isEmpty, so the query hooks must return an
                        // empty list, not null, when nothing is found.
                        hasVideo = (videoList.isEmpty() == false);

                        // load motion shot list
                        List<MotionShotEvent> motionShotList = getMotionShotEvents(fromTime, toTime);
                        hasMotionShot = (motionShotList.isEmpty() == false);

                        // Marked before the badge update is posted, so a rerun of this task skips
                        // the queries.
                        dataLoaded = true;

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (hasVideo) {
                                    holder.videoIcon.setVisibility(View.VISIBLE);
                                }

                                if (hasMotionShot) {
                                    holder.motionShotIcon.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }

                    // Picture lookup order: with no key, use the surface resource if resId is set.
                    // Otherwise try the cache, then a template resource or a local file, and
                    // finally the court surface default.
                    if (bitmapLoaded == false) {
                        Bitmap bmp = null;
                        String cacheKey = getPictureUrl();
                        // picture : not null, not empty, Width, Height non zero
                        if (cacheKey == null || cacheKey.isEmpty() || itemWidth == 0 || itemHeight == 0) {
                            // this is default surface
                            if (getResId() != 0) {
                                cacheKey = DayMeta.CourtSurfaceInfo.fromSurface(dayEntry.getCourtSurface()).key;
                                bmp = bitmapLoader.decodeResourceCropped(getResId(), itemWidth, itemHeight,
                                        Bitmap.Config.RGB_565);
                            }
                        } else {
                            bmp = bitmapCache.getBitmap(cacheKey);
                            if (bmp == null) {
                                // check the pictureUrl is template or not
                                if (DayMeta.isResourceKey(cacheKey)) {
                                    DayMeta.CourtSurfaceInfo info = DayMeta.CourtSurfaceInfo.fromKey(cacheKey);
                                    if (info != null) {
                                        int oldResId = info.iconRes;
                                        bmp = bitmapLoader.decodeResourceCropped(oldResId, itemWidth, itemHeight,
                                                Bitmap.Config.RGB_565);
                                        // Recording the template's resource means a later draw
                                        // without a picture key can still fall back to it.
                                        setResId(oldResId);
                                    }
                                } else {
                                    // if the url is local picture, load it
                                    bmp = bitmapLoader.decodeFileCoverCropped(cacheKey, itemWidth, itemHeight,
                                            Bitmap.Config.RGB_565);
                                }
                            }

                            // if no picture to be loaded, use the default surface background
                            if (bmp == null) {
                                int oldResId = DayMeta.CourtSurfaceInfo.fromSurface(dayEntry.getCourtSurface()).iconRes;
                                bmp = bitmapLoader.decodeResourceCropped(oldResId, itemWidth, itemHeight,
                                        Bitmap.Config.RGB_565);
                                // The key is switched to the surface key, so the fallback bitmap
                                // is cached under that key rather than under the URL that failed.
                                cacheKey = DayMeta.CourtSurfaceInfo.fromSurface(dayEntry.getCourtSurface()).key;
                                setResId(oldResId);
                            }
                        }

                        // If nothing was decoded, bitmapLoaded stays false and loadTask is kept,
                        // so the task can run again.
                        if (bmp != null) {
                            bitmapCache.putBitmap(cacheKey, bmp);
                            // Writing the key back lets the next getView find this bitmap through
                            // the plain cache branch.
                            setPictureUrl(cacheKey);
                            bitmapLoaded = true;

                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Fetches the bitmap from the cache again by the current key
                                    // instead of using the local bmp.
                                    Bitmap bitmap = bitmapCache.getBitmap(getPictureUrl());
                                    AppLogger.logDebug("TimeLineItemDay", "Timeline Item day pos:" + position
                                            + " res id:" + getPictureUrl());
                                    if (bitmap != null) {
                                        holder.pictureImage.setImageBitmap(bitmap);
                                        // The list is refreshed only when the owner is a
                                        // TimeLineFragment; other hosts get only the holder update
                                        // above.
                                        if (TimelineDayItem.this.fragment instanceof TimeLineFragment) {
                                            ((TimeLineFragment) TimelineDayItem.this.fragment).adapter
                                                    .notifyDataSetChanged();
                                        }
                                    }
                                }
                            });
                            // Cleared only after a successful decode; getLoadTask then returns
                            // null for this item until getView finds something missing again.
                            loadTask = null;
                        }
                    }
                }
            };
        }

        // set weather icons
        if (dayEntry.getCondition() != null) {
            // Both weather icons are set visible or gone on every pass, so a recycled view never
            // keeps another day's icon.
            holder.conditionIcon.setImageResource(dayEntry.getCondition().getIconRes());
            holder.conditionIcon.setVisibility(View.VISIBLE);
        } else {
            holder.conditionIcon.setVisibility(View.GONE);
        }

        if (dayEntry.getWeather() != null) {
            holder.weatherIcon.setImageResource(dayEntry.getWeather().getIconRes());
            holder.weatherIcon.setVisibility(View.VISIBLE);
        } else {
            holder.weatherIcon.setVisibility(View.GONE);
        }

        return convertView;
    }

    protected List<VideoEvent> getVideoEvents(final long fromTime, final long toTime) {
        // Overridable hook; SampleDayItem replaces it with date-based sample data.
        return DataAccessManager.getInstance(fragment.getActivity()).getVideoEvents(fromTime, toTime);
    }

    protected List<MotionShotEvent> getMotionShotEvents(final long fromTime, final long toTime) {
        return DataAccessManager.getInstance(fragment.getActivity()).getMotionShotEvents(fromTime, toTime);
    }

    /**
     * Called by SampleDayItem's constructor; it affects only the menu listener in getView.
     */
    protected void disableClick() {
        clickDisabled = true;
    }

    /**
     * set year.
     *
     * @param year year
     */
    public void setYear(int year) {
        this.year = year;
    }

    /**
     * set month.
     *
     * @param month month
     */
    public void setMonth(int month) {
        this.month = month;
    }

    /**
     * set day.
     *
     * @param day day
     */
    public void setDay(int day) {
        this.day = day;
    }

    /**
     * Set picture URL.
     *
     * @param pictureUrl url
     */
    public void setPictureUrl(String pictureUrl) {
        // The load task also calls this with the key it cached the picture under.
        this.pictureUrl = pictureUrl;
    }

    /**
     * set resource ID of the background.
     * @param id resource ID
     */
    public void setResId(int id) {
        // The load task also sets this when it decodes a template or surface resource.
        resId = id;
    }

    /**
     * set daily stats.
     *
     * @param data stats.
     */
    public void setDayStats(DailySummary data) {
        dayStats = data;
    }

    /**
     * set day entry.
     *
     * @param data entry.
     */
    public void setDayEntry(DayMeta data) {
        dayEntry = data;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public int getResId() {
        return resId;
    }

    public boolean isPreviousEnabled() {
        return previousEnabled;
    }

    public boolean isNextEnabled() {
        return nextEnabled;
    }
}

/*
 * Shows one day's recorded videos and motion-shot images as two-column thumbnail grids inside a
 * scroll view, and lets the user play a video, open an image in another app, or delete either one.
 * onResume starts two LoaderManager loads over the UTC day range that newInstance stores in the
 * arguments. When a load finishes, its callback drops events whose file is missing, reverses the
 * list and posts a panel rebuild on the UI handler. Video thumbnails that are not in BitmapCache
 * are decoded on a background HandlerThread, cached, and applied on the UI thread through a
 * ThumbnailRequest message. A delete registers a one-shot data-changed callback that reloads both
 * lists when the matching notification arrives.
 */
package com.draratro.smarttennissensor.app.fragment;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.PlayBackActivity;
import com.draratro.smarttennissensor.app.setup.AlertDialogFragment;
import com.draratro.smarttennissensor.dataaccess.DataAccessManager;
import com.draratro.smarttennissensor.dataaccess.MotionShotLoader;
import com.draratro.smarttennissensor.dataaccess.VideoEventLoader;
import com.draratro.smarttennissensor.data.IVideoEvent;
import com.draratro.smarttennissensor.data.MotionShotEvent;
import com.draratro.smarttennissensor.data.ShotData;
import com.draratro.smarttennissensor.data.TimedRecord;
import com.draratro.smarttennissensor.data.VideoEvent;
import com.draratro.smarttennissensor.util.AppLogger;
import com.draratro.smarttennissensor.util.AppPaths;
import com.draratro.smarttennissensor.util.BitmapCache;
import com.draratro.smarttennissensor.view.parts.AriakeTextView;
import com.draratro.smarttennissensor.view.util.BitmapUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

/**
 * The protected members below (loader factories, directory getters, getShotData, hideMenus,
 * startPlayBack, openPhoto) are the points a subclass can override or call to change data sources
 * and behavior. The other fields are state tied to the view built in onCreateView.
 */
public class DayOverViewMediaFragment extends Fragment {
    private static final String TAG = "DayOverViewMediaFragment";
    /**
     * Message codes shared by both handlers. The worker uses them to pick the decode branch, the
     * UI handler uses them to apply the decoded bitmap, and the reload methods remove queued
     * messages by these codes.
     */
    private static final int MSG_VIDEO = 1;
    private static final int MSG_MOTION_SHOT = 2;
    private ScrollView scrollView = null;
    private AriakeTextView videoTitle = null;
    private AriakeTextView motionShotTitle = null;
    private AriakeTextView videoEmptyText = null;
    private AriakeTextView motionShotEmptyText = null;
    private LinearLayout videoContainer = null;
    private LinearLayout motionShotContainer = null;
    /**
     * Filled by the loader callbacks and read by the render methods. Each list is cleared only
     * when its loader is created, so after a load it holds that load's filtered and reversed
     * result.
     */
    private List<VideoEvent> videoEvents = new ArrayList<VideoEvent>();
    private List<MotionShotEvent> motionShotEvents = new ArrayList<MotionShotEvent>();
    private BitmapUtil imageDecoder = null;
    /**
     * Target thumbnail size in pixels, read from dimension resources in onCreateView and copied
     * into each decode request.
     */
    private int thumbWidth = 0;
    private int thumbHeight = 0;
    /**
     * Day shown, overwritten from the arguments in onCreateView. Month uses Calendar's zero-based
     * numbering, so January is 0. The delete listener rebuilds the UTC day range from these three
     * fields.
     */
    private int year = 1970;
    private int month = Calendar.JANUARY;
    private int day = 1;
    /**
     * Root layout inflated in onCreateView; its root view must be a ScrollView because of the cast
     * there.
     */
    private int itemLayoutRes = R.layout.day_over_view_media;
    /**
     * Pools of two-cell row layouts, with five pre-inflated per list in onCreateView and more
     * added on demand. Row i of a render always uses pool entry i, so rendering the same list
     * again moves the same rows rather than adding new ones.
     */
    private ArrayList<LinearLayout> videoViews = new ArrayList<LinearLayout>(5);
    private ArrayList<LinearLayout> motionShotViews = new ArrayList<LinearLayout>(5);
    /**
     * Set to false when a playback activity is launched and back to true in onResume, so repeated
     * taps before the new screen appears start only one playback.
     */
    private boolean canPlay = true;
    /**
     * Read while each cell is built; when true, no popup listener is attached to the cell's menu
     * button.
     */
    private boolean menuHidden = false;
    /**
     * Carries one decode job from the UI thread to the worker thread and back: the target view,
     * the absolute file path that also serves as the cache key, and the size to scale to.
     */
    private class ThumbnailRequest {
        ImageView view;
        String path;
        int width;
        int height;
    }

    /**
     * uiHandler uses the looper of the thread that calls onCreateView, which is the main thread.
     * It is set to null in onDestroyView so late callbacks from the worker or the loaders skip
     * posting. workerHandler runs on decodeThread.
     */
    private Handler uiHandler;
    private Handler workerHandler;
    private HandlerThread decodeThread;
    private VideoEventLoader videoLoader;
    private MotionShotLoader motionShotLoader;

    /**
     * One-shot listener: it is registered just before a delete is requested and removes itself on
     * the first notification of any type. It reloads both lists only when the type is 7.
     */
    private DataAccessManager.DataChangedCallback deleteListener = new DataAccessManager.DataChangedCallback() {
        @Override
        public void onDataChanged(int type) {
            DataAccessManager manager = DataAccessManager.getInstance(getActivity().getApplicationContext());
            manager.removeDataChangedCallback(deleteListener);

            if (type == 7) {
                // Rebuilds the same UTC range as newInstance: midnight UTC of the stored day
                // through one millisecond before the next midnight, a span of 86,399,999 ms.
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                calendar.clear();
                calendar.set(year, month, day);
                final long startTime = calendar.getTimeInMillis();
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                final long endTime = calendar.getTimeInMillis() - 1;

                final Bundle bundle = new Bundle();
                bundle.putLong("start_time", startTime);
                bundle.putLong("end_time", endTime);

                reloadVideos(startTime, endTime);
                reloadMotionShots(startTime, endTime);
            }
        }
    };

    /**
     * Callbacks for loader id 1. onCreateLoader empties the list, so events from an earlier range
     * or an earlier load never mix with the new ones. forceLoad is called so the loader begins
     * loading as soon as it is created.
     */
    private LoaderManager.LoaderCallbacks<List<VideoEvent>> videoLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<VideoEvent>>() {
        @Override
        public Loader<List<VideoEvent>> onCreateLoader(int id, Bundle bundle) {
            if (videoEvents != null) {
                videoEvents.clear();
            }

            // Keys written by reloadVideos; Bundle.getLong returns 0 for a missing key.
            final long startTime = bundle.getLong("start_time");
            final long endTime = bundle.getLong("end_time");
            videoLoader = createVideoLoader(id, startTime, endTime);
            videoLoader.forceLoad();

            return videoLoader;
        }

        @Override
        public void onLoadFinished(Loader<List<VideoEvent>> listLoader, List<VideoEvent> videoEvents) {
            onVideosLoaded(listLoader, videoEvents);
        }

        @Override
        public void onLoaderReset(Loader<List<VideoEvent>> loader) {
        }

        // Keeps only events whose file exists under the video directory, appending them in the
        // order the loader returns, then reverses the whole list so the last returned event is
        // shown first. For loader order A, B (file missing), C, the panel shows C, A. The rebuild
        // is posted rather than run inline, and it is skipped once the view has been destroyed.
        public void onVideosLoaded(Loader<List<VideoEvent>> loader, List<VideoEvent> events) {
            if (events != null) {
                for (VideoEvent event : events) {
                    final String path = event.getFilePath();
                    File file = new File(getVideoDir(loader.getContext()), path);
                    if (file.exists()) {
                        videoEvents.add(event);
                    }
                }
            }
            Collections.reverse(videoEvents);
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateVideoPanel();
                    }
                });
            }
        }
    };

    /**
     * Callbacks for loader id 2, the motion-shot counterpart of the video callbacks, with the same
     * clear, filter, reverse and post sequence.
     */
    private LoaderManager.LoaderCallbacks<List<MotionShotEvent>> motionShotLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<MotionShotEvent>>() {
        @Override
        public Loader<List<MotionShotEvent>> onCreateLoader(int id, Bundle bundle) {
            if (motionShotEvents != null) {
                motionShotEvents.clear();
            }

            final long startTime = bundle.getLong("start_time");
            final long endTime = bundle.getLong("end_time");
            motionShotLoader = createMotionShotLoader(id, startTime, endTime);
            motionShotLoader.forceLoad();

            return motionShotLoader;
        }

        @Override
        public void onLoadFinished(Loader<List<MotionShotEvent>> listLoader, List<MotionShotEvent> motionShotEvents) {
            onMotionShotsLoaded(listLoader, motionShotEvents);
        }

        @Override
        public void onLoaderReset(Loader<List<MotionShotEvent>> loader) {
        }

        // Filters against the motion-shot directory, so an image whose file is gone does not
        // appear in the grid.
        public void onMotionShotsLoaded(Loader<List<MotionShotEvent>> loader, List<MotionShotEvent> events) {
            if (events != null) {
                for (MotionShotEvent event : events) {
                    final String path = event.getFilePath();
                    File file = new File(getMotionShotDir(loader.getContext()), path);
                    if (file.exists()) {
                        motionShotEvents.add(event);
                    }
                }
            }
            Collections.reverse(motionShotEvents);
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateMotionShotPanel();
                    }
                });
            }
        }
    };

    /**
     * Factory hooks for the two loaders; the id argument is the loader id (1 for videos, 2 for
     * motion shots) passed in by the callbacks.
     */
    protected MotionShotLoader createMotionShotLoader(int id, long startTime, long endTime) {
        return new MotionShotLoader(getActivity(), startTime, endTime);
    }

    protected VideoEventLoader createVideoLoader(int id, long startTime, long endTime) {
        return new VideoEventLoader(getActivity(), startTime, endTime);
    }

    /**
     * Directory hooks. renderVideos and updateMotionShotPanel append file names to these strings
     * directly, so the returned paths need a trailing separator there. The loader callbacks join
     * them with new File, which does not need one.
     */
    protected String getThumbDir(Context context) {
        return AppPaths.getCurrentThumbDir(context);
    }

    protected String getMotionShotDir(Context context) {
        return AppPaths.getCurrentMotionShotDir(context);
    }

    protected String getVideoDir(Context context) {
        return AppPaths.getCurrentMovieDir(context);
    }

    /**
     * Looks up the shots recorded for the record's label2 between its start and end times.
     * renderVideos uses only the size of the result, as the count shown under each video.
     */
    protected List<ShotData> getShotData(TimedRecord timedRecord) {
        long startTime = timedRecord.getStartTime();
        long endTime = timedRecord.getEndTime();

        List<ShotData> ret = DataAccessManager.getInstance(getActivity()).getShotDataList(timedRecord.getLabel2(), startTime, endTime);
        return ret;
    }

    /**
     * Must be called before a panel is rendered, because the flag is read only while cells are
     * built.
     */
    protected void hideMenus() {
        this.menuHidden = true;
    }

    /**
     * Passes the event to PlayBackActivity as an IVideoEvent extra built from the activity and the
     * event. FLAG_ACTIVITY_NEW_TASK is set on the intent before it is started from the activity.
     */
    protected void startPlayBack(VideoEvent event) {
        AppLogger.logDebug(TAG, "[startPlayBack] called.");
        if (canPlay) {
            // 二重起動を防ぐ
            canPlay = false;

            Intent intent = new Intent(getActivity(), PlayBackActivity.class);
            intent.putExtra("video", new IVideoEvent(getActivity(), event));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(intent);
        }
    }

    /**
     * Builds the path from AppPaths directly rather than through getMotionShotDir, so overriding
     * that hook does not change the file opened here.
     */
    protected void openPhoto(MotionShotEvent event) {
        // 画像ファイル開くアプリの起動
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File file = new File(AppPaths.getCurrentMotionShotDir(getActivity()), event.getFilePath());
        Uri uri = Uri.fromFile(file);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            File retFile = new File(uri.getPath());
            uri = FileProvider.getUriForFile(getActivity().getApplicationContext(), "com.draratro.smarttennissensor.provider", retFile);
            intent.setDataAndType(uri, "image/jpeg");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            intent.setDataAndType(uri, "image/jpeg");
        }
        // startActivity throws ActivityNotFoundException when no installed app handles viewing
        // image/jpeg.
        startActivity(intent);
    }


    /**
     * Lays out videoEvents two per row. An event goes into the left cell of a fresh pooled row,
     * with the right cell hidden; the next event goes into the right cell, which completes the row
     * and adds it to the container. Five events give full rows 0 and 1 and a row 2 with only its
     * left cell, three rows in all. Null entries are skipped without taking a cell.
     */
    public void renderVideos() {
        LinearLayout itemView = null;
        int index = 0;
        for (VideoEvent event : videoEvents) {
            if (event != null) {
                final String name = event.getThumbPath();
                // The shot query runs once per event, on the thread doing the render.
                final List<ShotData> datas = getShotData(event);
                final int shotCount = datas.size();

                View view;
                if (itemView == null) {
                    itemView = videoItemView(index);
                    index++;
                    view = itemView.findViewById(R.id.day_over_view_thumbnail_raw_left);
                    final View right = itemView.findViewById(R.id.day_over_view_thumbnail_raw_right);
                    right.setVisibility(View.INVISIBLE);
                } else {
                    view = itemView.findViewById(R.id.day_over_view_thumbnail_raw_right);
                    view.setVisibility(View.VISIBLE);
                }
                final ImageView thumbView = (ImageView)view.findViewById(R.id.day_over_view_thumbnail_item);
                // The event is stored on the view and read back in the click listener, so a reused
                // pooled cell always plays the event it was last bound to.
                thumbView.setTag(event);

                final String thumbDir = getThumbDir(getContext());
                // Plain string concatenation; this same string is the BitmapCache key used later
                // by the worker and the UI handler.
                final String thumbPath = thumbDir + name;
                File file = new File(thumbPath);
                if (file.exists()) {
                    // A cache hit is shown at once. On a miss, the view keeps its current image
                    // until the worker decodes and caches the file and the UI handler applies it,
                    // or shows the broken-image drawable if decoding returned null.
                    final Bitmap cached = BitmapCache.getInstance().getBitmap(thumbPath);
                    if (cached != null) {
                        thumbView.setImageBitmap(cached);
                    } else {
                        ThumbnailRequest request = new ThumbnailRequest();
                        request.view = thumbView;
                        request.path = thumbPath;
                        request.width = thumbWidth;
                        request.height = thumbHeight;
                        workerHandler.obtainMessage(MSG_VIDEO, request).sendToTarget();
                    }
                    TextView shotsText = (TextView) view.findViewById(R.id.day_over_view_thumbnail_shots_text);
                    // The shot count is written only when the thumbnail file exists. When the file
                    // is missing, the cell shows the broken-image drawable and the text keeps
                    // whatever an earlier render left in the pooled view.
                    shotsText.setText(String.format(getString(R.string.day_top_detail_thumnails_shotmonitor_video_count), shotCount));
                } else {
                    thumbView.setImageResource(R.drawable.broken_img_thumbnail);
                }

                thumbView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        VideoEvent event = (VideoEvent)v.getTag();
                        startPlayBack(event);
                    }
                });

                // Delete popup for this cell; the event is read from the button's tag at click
                // time.
                if (! menuHidden) {
                    final ImageView menuButton = (ImageView) view.findViewById(R.id.day_over_view_thumbnail_item_menu);
                    menuButton.setTag(event);
                    menuButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final PopupMenu popup = new PopupMenu(getActivity(), v);
                            final VideoEvent clickedEvent = (VideoEvent) v.getTag();

                            MenuInflater menuInflater = popup.getMenuInflater();
                            menuInflater.inflate(R.menu.day_over_view_video_playback_longclick_popup, popup.getMenu());

                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                private AlertDialogFragment deleteDialog = null;

                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    switch (item.getItemId()) {
                                        case R.id.daytop_detailthumnail_video_playback_longclick_popup_delete:
                                            deleteDialog = new AlertDialogFragment();
                                            deleteDialog.setMessageResource(R.string.day_over_view_delete_dialog_msg);
                                            deleteDialog.setPositiveResource(R.string.common_ok);
                                            deleteDialog.setNegativeResource(R.string.common_cancel);
                                            deleteDialog.setCallback(new AlertDialogFragment.AlertDialogListener() {
                                                @Override
                                                public void onPositiveClick() {
                                                    final DataAccessManager manager = DataAccessManager.getInstance(getActivity().getApplicationContext());
                                                    // 削除完了の通知を受け取る
                                                    manager.addDataChangedCallback(deleteListener);
                                                    // The callback is added before the delete call so
                                                    // that a completion notification raised during or
                                                    // after the call reaches it.
                                                    manager.deleteVideoEvent(clickedEvent, getActivity().getApplicationContext());
                                                }

                                                @Override
                                                public void onNegativeClick() {
                                                }

                                                @Override
                                                public void onCancelled() {
                                                }
                                            });
                                            deleteDialog.showDialog(getFragmentManager());
                                            break;
                                        default:
                                            break;
                                    }
                                    // Returning true marks every menu item as handled, including
                                    // items without a case.
                                    return true;
                                }
                            });

                            popup.show();
                        }
                    });
                }

                // A filled right cell completes the row. The row is first detached from any
                // earlier parent, because addView throws IllegalStateException for a view that
                // still has a parent, and pooled rows may still be attached from an earlier
                // render.
                if (view.getId() == R.id.day_over_view_thumbnail_raw_right) {
                    ViewGroup vg = (ViewGroup) itemView.getParent();
                    if (vg != null) {
                        vg.removeView(itemView);
                    }
                    videoContainer.addView(itemView);
                    itemView = null;
                }
            }
        }

        // An odd number of events leaves the last row with only its left cell, which is added
        // here.
        if (itemView != null) {
            ViewGroup vg = (ViewGroup) itemView.getParent();
            if (vg != null) {
                vg.removeView(itemView);
            }
            videoContainer.addView(itemView);
        }
    }


    /**
     * Runs after each video load and from onResume. The title becomes visible once a result is
     * shown, and either the empty-state text or the grid is displayed.
     */
    private void updateVideoPanel() {
        videoTitle.setVisibility(View.VISIBLE);
        if (videoEvents.isEmpty()) {
            videoEmptyText.setVisibility(View.VISIBLE);
            videoContainer.setVisibility(View.GONE);
        } else {
            videoEmptyText.setVisibility(View.GONE);
            videoContainer.setVisibility(View.VISIBLE);
            renderVideos();
        }
    }

    /**
     * Same two-per-row layout as renderVideos, but inline and without background decoding. Each
     * image is set straight from its file path, the shot-count text and unit are hidden, and the
     * click listener sits on the whole cell rather than on the thumbnail.
     */
    private void updateMotionShotPanel() {
        motionShotTitle.setVisibility(View.VISIBLE);
        if (motionShotEvents.isEmpty()) {
            motionShotContainer.setVisibility(View.GONE);
            motionShotEmptyText.setVisibility(View.VISIBLE);
        } else {
            AppLogger.logDebug(TAG, "MotionShot num:" + motionShotEvents.size());
            LinearLayout itemView = null;
            motionShotContainer.setVisibility(View.VISIBLE);
            motionShotEmptyText.setVisibility(View.GONE);

            int count = 0;
            for (MotionShotEvent event : motionShotEvents) {

                View view;
                if (itemView == null) {
                    itemView = motionShotItemView(count);
                    count++;
                    view = itemView.findViewById(R.id.day_over_view_thumbnail_raw_left);
                    final View right = itemView.findViewById(R.id.day_over_view_thumbnail_raw_right);
                    right.setVisibility(View.INVISIBLE);
                } else {
                    view = itemView.findViewById(R.id.day_over_view_thumbnail_raw_right);
                    view.setVisibility(View.VISIBLE);
                }

                ImageView image = (ImageView)view.findViewById(R.id.day_over_view_thumbnail_item);
                // The directory and the file name are joined as a plain string before parsing.
                image.setImageURI(Uri.parse(getMotionShotDir(getContext()) + event.getFilePath()));

                view.findViewById(R.id.day_over_view_thumbnail_shots_text).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.day_over_view_thumbnail_shots_unit).setVisibility(View.INVISIBLE);

                // The tag gives the click listener the event currently bound to this pooled cell.
                view.setTag(event);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MotionShotEvent event = (MotionShotEvent)v.getTag();
                        openPhoto(event);
                    }
                });

                if (! menuHidden) {
                    final ImageView menuButton = (ImageView) view.findViewById(R.id.day_over_view_thumbnail_item_menu);
                    menuButton.setTag(event);
                    menuButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final MotionShotEvent clickedEvent = (MotionShotEvent) v.getTag();
                            final PopupMenu popup = new PopupMenu(getActivity(), v);

                            MenuInflater menuInflater = popup.getMenuInflater();
                            menuInflater.inflate(R.menu.day_over_view_motionshot_longclick_popup, popup.getMenu());

                            popup.show();

                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                private AlertDialogFragment deleteDialog = null;

                                @Override
                                public boolean onMenuItemClick(MenuItem item) {

                                    switch (item.getItemId()) {
                                        case R.id.daytop_detailthumnail_motionshot_longclick_popup_delete:
                                            deleteDialog = new AlertDialogFragment();
                                            deleteDialog.setMessageResource(R.string.day_over_motionshot_dialog_msg);
                                            deleteDialog.setPositiveResource(R.string.common_ok);
                                            deleteDialog.setNegativeResource(R.string.common_cancel);
                                            deleteDialog.setCallback(new AlertDialogFragment.AlertDialogListener() {
                                                @Override
                                                public void onPositiveClick() {
                                                    final DataAccessManager manager = DataAccessManager.getInstance(getActivity().getApplicationContext());
                                                    // 削除完了の通知を受け取る
                                                    manager.addDataChangedCallback(deleteListener);
                                                    // Registered before the delete call, as for videos,
                                                    // so the notification triggers the reload of both
                                                    // lists.
                                                    manager.deleteMotionShotEvent(clickedEvent, getActivity().getApplicationContext());
                                                }
                                                @Override
                                                public void onNegativeClick() {
                                                }

                                                @Override
                                                public void onCancelled() {
                                                }
                                            });
                                            deleteDialog.showDialog(getFragmentManager());
                                            break;
                                        default:
                                            break;
                                    }
                                    return true;
                                }
                            });
                        }
                    });
                }


                // Same detach-then-add step as renderVideos for a completed row.
                if (view.getId() == R.id.day_over_view_thumbnail_raw_right) {
                    ViewGroup vg = (ViewGroup) itemView.getParent();
                    if (vg != null) {
                        vg.removeView(itemView);
                    }
                    motionShotContainer.addView(itemView);
                    itemView = null;
                }
            }

            // Trailing half-filled row when the count is odd.
            if (itemView != null) {
                ViewGroup vg = (ViewGroup) itemView.getParent();
                if (vg != null) {
                    vg.removeView(itemView);
                }
                motionShotContainer.addView(itemView);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the fragment machinery attaches the returned view.
        scrollView = (ScrollView) inflater.inflate(itemLayoutRes, null);

        // Apply step on the UI thread. For both codes it looks the path up in the cache that the
        // worker filled and shows that bitmap, or shows the broken-image drawable when the decode
        // produced nothing. Returning false lets Handler's own handleMessage run as well, which
        // does nothing in a plain Handler.
        uiHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_VIDEO:
                    case MSG_MOTION_SHOT:
                    {
                        final ThumbnailRequest request = (ThumbnailRequest)msg.obj;
                        final Bitmap cached = BitmapCache.getInstance().getBitmap(request.path);
                        if (cached != null) {
                            request.view.setImageBitmap(cached);
                        } else {
                            request.view.setImageResource(R.drawable.broken_img_thumbnail);
                        }
                        break;
                    }
                }
                return false;
            }
        });

        // A single background thread, so decode requests run one at a time in the order they were
        // queued.
        decodeThread = new HandlerThread("DayOverview_BG");
        decodeThread.start();

        // Decodes the file scaled to the requested size in RGB_565, which uses 2 bytes per pixel
        // instead of the 4 of ARGB_8888. Any non-null result is stored in BitmapCache under the
        // path.
        workerHandler = new Handler(decodeThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                switch (message.what) {
                    case MSG_VIDEO:
                    {
                        final ThumbnailRequest request = (ThumbnailRequest) message.obj;
                        AppLogger.logDebug(TAG, "decode req. path:" + request.path + " width:" + request.width + " heigh:" + request.height);
                        final Bitmap bitmap = imageDecoder.decodeFileScaled(request.path, request.width, request.height, Bitmap.Config.RGB_565);
                        if (bitmap != null) {
                            BitmapCache.getInstance().putBitmap(request.path, bitmap);
                        }
                        // uiHandler is copied to a local because onDestroyView sets the field to
                        // null on the main thread while this code runs on the worker thread. The
                        // null check skips the reply once the view is gone.
                        final Handler handler = uiHandler;
                        if (handler != null) {
                            handler.obtainMessage(MSG_VIDEO, request).sendToTarget();
                        }
                        break;
                    }
                    case MSG_MOTION_SHOT:
                    {
                        final ThumbnailRequest request = (ThumbnailRequest) message.obj;
                        AppLogger.logDebug(TAG, "decode req. path:" + request.path + " width:" + request.width + " heigh:" + request.height);
                        final Bitmap bitmap = imageDecoder.decodeFileScaled(request.path, request.width, request.height, Bitmap.Config.RGB_565);
                        if (bitmap != null) {
                            BitmapCache.getInstance().putBitmap(request.path, bitmap);
                        }

                        uiHandler.obtainMessage(MSG_MOTION_SHOT, request);
                        break;
                    }
                }
                return false;
            }
        });

        // Created after the worker handler, which works because no decode message is sent until
        // renderVideos runs.
        imageDecoder = new BitmapUtil(getActivity());

        // Arguments are expected from newInstance. Missing int keys read as 0, and absent
        // arguments make getArguments return null.
        Bundle bundle = getArguments();
        year = bundle.getInt("year");
        month = bundle.getInt("month");
        day = bundle.getInt("day");

        videoTitle = (AriakeTextView)scrollView.findViewById(R.id.day_over_view_livemode_videos_title);
        motionShotTitle = (AriakeTextView)scrollView.findViewById(R.id.day_over_view_motionshot_title);

        videoContainer = (LinearLayout)scrollView.findViewById(R.id.day_over_view_hybrid_videos_layout);
        motionShotContainer  = (LinearLayout)scrollView.findViewById(R.id.day_over_view_motionshot_horizontal_scrollview_layout);

        videoEmptyText = (AriakeTextView)scrollView.findViewById(R.id.day_over_view_livemode_video_no_data);
        motionShotEmptyText = (AriakeTextView)scrollView.findViewById(R.id.day_over_view_motionshot_no_data);

        // getDimension returns pixels as a float, and the cast truncates, so 120.7 px becomes 120.
        thumbWidth = (int) getResources().getDimension(R.dimen.day_over_view_thumbnail_item_width);
        thumbHeight = (int) getResources().getDimension(R.dimen.day_over_view_thumbnail_item_height);

        // itemviewの生成
        for (int i = 0; i < 5; i++) {
            // Five rows per pool are inflated up front; videoItemView and motionShotItemView add
            // more when an index goes past the pool.
            videoViews.add((LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.day_over_view_media_thumbnail_raw, null));
            motionShotViews.add((LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.day_over_view_media_thumbnail_raw, null));
        }

        return scrollView;
    }

    /**
     * Teardown order: queued decode and apply messages are dropped, uiHandler is nulled so the
     * worker and the loader callbacks stop posting, and then the thread's looper is told to quit,
     * which discards anything still queued.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        workerHandler.removeCallbacksAndMessages(null);
        uiHandler.removeCallbacksAndMessages(null);
        uiHandler = null;

        decodeThread.quit();
    }

    /**
     * Returns pooled row index, inflating rows until the pool is large enough. With five rows and
     * index 7, rows 5, 6 and 7 are inflated and row 7 is returned.
     */
    private LinearLayout videoItemView(int index) {
        while (videoViews.size() <= index) {
            videoViews.add((LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.day_over_view_media_thumbnail_raw, null));
        }
        return videoViews.get(index);
    }

    private LinearLayout motionShotItemView(int index) {
        while (motionShotViews.size() <= index) {
            motionShotViews.add((LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.day_over_view_media_thumbnail_raw, null));
        }
        return motionShotViews.get(index);
    }


    /**
     * Hides the whole video section while loading, detaches every row, drops queued decode and
     * apply messages meant for the old cells, and restarts loader 1. Loader ids 1 and 2 belong to
     * the activity's LoaderManager, so they are shared with anything else in that activity that
     * uses it.
     */
    private void reloadVideos(final long startTime, final long endTime) {
        videoTitle.setVisibility(View.INVISIBLE);
        videoContainer.setVisibility(View.GONE);
        videoEmptyText.setVisibility(View.GONE);

        videoContainer.removeAllViews();
        workerHandler.removeMessages(MSG_VIDEO);
        uiHandler.removeMessages(MSG_VIDEO);

        final Bundle bundle = new Bundle();
        bundle.putLong("start_time", startTime);
        bundle.putLong("end_time", endTime);
        // Destroying the loader first makes restartLoader build a fresh one through
        // onCreateLoader, which clears the list before the new range loads.
        getActivity().getLoaderManager().destroyLoader(1);
        getActivity().getLoaderManager().restartLoader(1, bundle, videoLoaderCallbacks);
    }

    /**
     * Motion-shot counterpart of reloadVideos, using loader id 2.
     */
    private void reloadMotionShots(final long startTime, final long endTime) {
        motionShotTitle.setVisibility(View.INVISIBLE);
        motionShotContainer.setVisibility(View.GONE);
        motionShotEmptyText.setVisibility(View.GONE);

        motionShotContainer.removeAllViews();
        workerHandler.removeMessages(MSG_MOTION_SHOT);
        workerHandler.removeMessages(MSG_MOTION_SHOT);
        final Bundle bundle = new Bundle();
        bundle.putLong("start_time", startTime);
        bundle.putLong("end_time", endTime);

        getActivity().getLoaderManager().destroyLoader(2);
        getActivity().getLoaderManager().restartLoader(2, bundle, motionShotLoaderCallbacks);
    }

    /**
     * Runs each time the fragment resumes, including on return from the playback or image viewer,
     * so both lists are reloaded and files added or removed meanwhile are reflected.
     */
    @Override
    public void onResume() {
        super.onResume();
        canPlay = true;

        final long startTime = getArguments().getLong("start_time");
        final long endTime = getArguments().getLong("end_time");

        reloadVideos(startTime, endTime);
        reloadMotionShots(startTime, endTime);

        // These render whatever the lists hold at this moment, and the loader callbacks render
        // again when loading finishes. Because rows come from the pool and are detached before
        // being added, the second render moves rows instead of duplicating them.
        updateVideoPanel();
        updateMotionShotPanel();
    }

    /**
     * Stores the day and its UTC range in the arguments. The range runs from 00:00:00.000 UTC to
     * 23:59:59.999 UTC of that day, because the end is the next midnight minus 1 ms. Month is
     * zero-based, as in Calendar.
     */
    public static DayOverViewMediaFragment newInstance(int year, int month, int day) {
        final DayOverViewMediaFragment ret = new DayOverViewMediaFragment();
        final Bundle bundle = new Bundle();
        bundle.putInt("year", year);
        bundle.putInt("month", month);
        bundle.putInt("day", day);

        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        calendar.set(year, month, day);
        final long startTime = calendar.getTimeInMillis();
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        final long endTime = calendar.getTimeInMillis() - 1;

        bundle.putLong("start_time", startTime);
        bundle.putLong("end_time", endTime);

        ret.setArguments(bundle);
        return  ret;
    }
}

/*
 * Builds the rows of the device video list on a background thread and reports progress to the UI
 * through uiHandler. Rows go into the videos list: first a recently played section, then live-mode
 * videos grouped under one date header per day, with thumbnails packed spanCount to a row. After
 * rows are added, message 0 carries the row count so far. If nothing was added, message 1 carries
 * a string resource for the empty state. basePath, set in onCreate, is prefixed to each stored
 * thumbnail path.
 */
package com.draratro.smarttennissensor.app.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.fragment.VideoSelectorAdapter.VideoSelectorListener;
import com.draratro.smarttennissensor.app.fragment.VideoSelectorAdapter.ViewType;
import com.draratro.smarttennissensor.data.IVideoEvent;
import com.draratro.smarttennissensor.data.TimelineItem;
import com.draratro.smarttennissensor.data.VideoEvent;
import com.draratro.smarttennissensor.dataaccess.DataAccessManager;
import com.draratro.smarttennissensor.util.AppPaths;
import com.draratro.smarttennissensor.util.RecentlyPlayedVideos;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Displays internal device video list.
 */
public class InternalVideoListFragment extends VideoSelectFragment implements
        VideoSelectorListener {
    /**
     * Set once in onCreate from resolveBasePath, so subclasses can change it by overriding that
     * method.
     */
    private String basePath;

    @Override
    protected void loadVideos() {
        final Activity activity = getActivity();
        // Database queries run off the UI thread; rows are written to videos here, and the UI
        // learns of them only through uiHandler messages.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int videoRowCount = 0;
                // Cleared first so a reload rebuilds the list instead of appending to it.
                videos.clear();
                DataAccessManager manager = DataAccessManager
                        .getInstance(activity.getApplicationContext());
                // Recently played.
                RecentlyPlayedVideos recentlyPlayed = new RecentlyPlayedVideos(
                        activity);
                if (recentlyPlayed.count() > 0) {
                    videos.add(new TimelineItem(
                            R.string.video_list_recently_played, ViewType.TopTitle));
                    videoRowCount++;
                    TimelineItem item = null;
                    int resultsCount = 0;
                    IVideoEvent iVideoEvent = null;
                    String videoFilePath = null;
                    for (int i = 0; i < recentlyPlayed.count(); i++) {
                        RecentlyPlayedVideos.VideoEntry entry = recentlyPlayed
                                .get(i);
                        // Reset for each entry: entries that are not internal keep -1 as their
                        // shot count and a null event, so only their path is known.
                        resultsCount = -1;
                        iVideoEvent = null;
                        // Internal entries keep a video event ID in their path, which is looked up
                        // to get the thumbnail and the shot count for the event's time range.
                        if (entry.isInternal()) {
                            VideoEvent videoEvent = DataAccessManager
                                    .getInstance(activity)
                                    .getVideoEventById(entry.getPath());
                            iVideoEvent = new IVideoEvent(activity,
                                    videoEvent);
                            resultsCount = manager.getShotDataList(
                                    videoEvent.getLabel2(),
                                    videoEvent.getStartTime(),
                                    videoEvent.getEndTime()).size();
                            videoFilePath = basePath
                                    + videoEvent.getThumbPath();
                        } else {
                            videoFilePath = entry.getPath();
                        }
                        // Packs entries into rows of spanCount: a row starts at each multiple of
                        // spanCount and is added when full or at the last entry. Example:
                        // spanCount 3 with 5 entries gives rows of entries 0-2 and 3-4.
                        int modValue = i % spanCount;
                        if (modValue == 0) {
                            item = new TimelineItem(ViewType.Thumbnail,
                                    spanCount);
                        }
                        if (item != null)
                            item.addEntry(iVideoEvent, resultsCount,
                                    videoFilePath);
                        if (modValue == spanCount - 1
                                || i == recentlyPlayed.count() - 1) {
                            videos.add(item);
                            videoRowCount++;
                            uiHandler.obtainMessage(0, Integer.valueOf(videoRowCount))
                                    .sendToTarget();
                        }
                    }
                    // Footer.
                    videos.add(new TimelineItem(ViewType.Footer));
                    videoRowCount++;
                    uiHandler.obtainMessage(0, Integer.valueOf(videoRowCount))
                            .sendToTarget();
                }

                // Videos recorded in live mode, grouped by day.
                List<VideoEvent> allVideoEvents = manager.getAllVideoEvents();
                if (allVideoEvents != null && allVideoEvents.size() > 0) {
                    videos.add(new TimelineItem(
                            R.string.video_list_live_mode_video, ViewType.SecondTitle));
                    videoRowCount++;

                    // Each date is taken as a range start that runs to one millisecond before the
                    // same time on the next day.
                    List<Calendar> dates = manager.getDates();
                    List<VideoEvent> results = new ArrayList<VideoEvent>();
                    for (Calendar cal : dates) {
                        results.clear();
                        long from = cal.getTimeInMillis();
                        // This changes the Calendar returned by getDates; it is set back to from
                        // before being used as a date header.
                        cal.add(Calendar.DAY_OF_MONTH, 1);
                        long to = cal.getTimeInMillis() - 1;
                        results = manager.getVideoEvents(from, to);
                        // Reversed from the order getVideoEvents returns.
                        Collections.reverse(results);
                        if (!results.isEmpty()) {
                            cal.setTimeInMillis(from);
                            videos.add(new TimelineItem(cal));
                            videoRowCount++;

                            int resultsCount = -1;
                            String videoFilePath = null;

                            TimelineItem item = null;
                            IVideoEvent video = null;
                            for (int i = 0; i < results.size(); i++) {
                                VideoEvent temp2 = results.get(i);
                                resultsCount = manager.getShotDataList(
                                        temp2.getLabel2(), temp2.getStartTime(),
                                        temp2.getEndTime()).size();
                                video = new IVideoEvent(activity,
                                        results.get(i));
                                videoFilePath = basePath
                                        + temp2.getThumbPath();
                                int modValue = i % spanCount;
                                if (modValue == 0) {
                                    item = new TimelineItem(ViewType.Thumbnail,
                                            spanCount);
                                }
                                if (item != null)
                                    item.addEntry(video, resultsCount,
                                            videoFilePath);
                                if (modValue == spanCount - 1
                                        || i == results.size() - 1) {
                                    videos.add(item);
                                    videoRowCount++;
                                }
                            }
                            // Unlike the recent section, progress is sent once per day group,
                            // after all of its rows.
                            uiHandler.obtainMessage(0, Integer.valueOf(videoRowCount))
                                    .sendToTarget();
                        }
                    }
                }

                // videos is empty only when neither section added anything; otherwise a closing
                // footer is appended.
                if (!videos.isEmpty()) {
                    // Footer.
                    videos.add(new TimelineItem(ViewType.Footer));
                    videoRowCount++;
                    uiHandler.obtainMessage(0, Integer.valueOf(videoRowCount))
                            .sendToTarget();
                } else {
                    // Message 1 carries a string resource ID for the empty state instead of a row
                    // count.
                    uiHandler.obtainMessage(1,
                            Integer.valueOf(R.string.video_list_live_mode_video))
                            .sendToTarget();
                }
            }
        }).start();
        
    }

    @Override
    public SourceType getSourceType() {
        return SourceType.Internal;
    }

    @Override
    public String getScreenName() {
        return "com.draratro.smarttennissensor.app.fragment.InternalVideoSelectFragment";
    }

    /**
     * Overridable hook called once from onCreate; its result is kept in basePath.
     */
    protected String resolveBasePath() {
        return AppPaths.getCurrentThumbDir(getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resolved after super.onCreate, when getActivity is available to resolveBasePath.
        basePath = resolveBasePath();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

}

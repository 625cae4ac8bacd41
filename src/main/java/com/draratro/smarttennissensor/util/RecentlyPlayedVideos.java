package com.draratro.smarttennissensor.util;

import android.content.Context;

import com.draratro.smarttennissensor.app.AppPreferences;
import com.draratro.smarttennissensor.dataaccess.DataAccessManager;
import com.draratro.smarttennissensor.data.IVideoEvent;
import com.draratro.smarttennissensor.data.VideoEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <code>RecentlyPlayedVideos</code> keeps the list of recently played videos.
 */
public class RecentlyPlayedVideos {
    
    /** List holding the reference to the recently played video files. */
    private List<VideoEntry> videoItems;
    
    /** The context. */
    private Context appContext;
    
    /**
     * Public constructor.
     * 
     * @param context
     *          the context.
     */
    public RecentlyPlayedVideos(Context context) {
        // Reloading drops entries whose files are gone, and saving right away writes the pruned
        // list back so stale entries do not build up in the preferences.
        videoItems = loadVideos(context);
        save();
    }
    
    /**
     * Loads the stored list of recently played videos, skipping entries whose files are gone.
     */
    private List<VideoEntry> loadVideos(Context context) {
        
        // The list is capped at 6 entries, newest first; entries are kept in stored order.
        List<VideoEntry> retList = new ArrayList<VideoEntry>();
        // Set here because the check of internal paths below needs the context before the
        // constructor returns.
        appContext = context;
        
        String jsonData = AppPreferences.getStringPref(context,
                AppPreferences.PreferenceKey.RecentlyPlayedVideoList, null);

        try {
            if (jsonData != null) {
                JSONObject json = new JSONObject(jsonData);
                JSONArray jsonArray = json.getJSONArray("videos");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonItem = jsonArray.getJSONObject(i);
                    boolean isInternal = jsonItem.getBoolean("isInternal");
                    String contentPath = jsonItem.getString("contentPath");
                    
                    // The files should still be in the system. If not skip it to avoid errors.
                    if (isInternal) {
                        // Internal entries store a path relative to the current movie dir; an
                        // entry is kept only if both its event record and its file exist.
                        VideoEvent event = DataAccessManager.getInstance(appContext).getVideoEventById(
                                contentPath);
                        File contentFile = new File(AppPaths.getCurrentMovieDir(appContext) + contentPath);
                        if (event != null && contentFile.exists()) {
                            retList.add(new VideoEntry(isInternal, contentPath));
                        }
                    } else {
                        // External entries store an absolute path, so only the file itself is
                        // checked.
                        File contentFile = new File(contentPath);
                        if (contentFile.exists()) {
                            retList.add(new VideoEntry(isInternal, contentPath));
                        }
                    }
                    
                    // Limit to the last 6 played videos
                    if (retList.size() == 6) {
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return retList;
        }
        return retList;
    }

    public int count() {
        return videoItems.size();
    }
    
    /**
     * Returns a video at index.
     * 
     * @param index the index of the video.
     * @return VideoEntry 
     */
    public VideoEntry get(int index) {
        // Out-of-range indexes return null instead of throwing; a negative index still reaches
        // List.get and throws.
        if (videoItems == null || videoItems.size() <= index) {
            return null;
        }

        return videoItems.get(index);
    }

    /**
     * Inner class, so it can use the outer context to make internal paths relative.
     */
    public class VideoEntry {
        /** Is the video internal at the default location. */
        private boolean internal;
        /** Path to the file. */
        private String path;
        
        public VideoEntry(IVideoEvent event) {
            internal = event.hasEventData();
            path = event.getPath();
            // An event that has event data counts as internal; its path drops the movie dir prefix
            // so it matches what loadVideos rebuilds, e.g. movieDir + "a.mp4" becomes "a.mp4".
            if (internal) { // Internal file, keep the path relative to the movie dir.
                path = path.replace(AppPaths.getCurrentMovieDir(appContext), "");
            }
        }
        
        public VideoEntry(boolean internal, String path) {
            this.internal = internal;
            this.path = path;
        }
        
        public boolean isInternal() {
            return internal;
        }

        public String getPath() {
            return path;
        }
        
        @Override
        public boolean equals(Object o) {
            if (o == null || !(o instanceof VideoEntry)) {
                return false;
            }
            VideoEntry v = (VideoEntry) o;
            // Two entries are equal only when both the flag and the path match, so the same file
            // stored relative and absolute counts as two entries.
            return internal == v.isInternal() && path.equals(v.getPath()) ? true : false;
        }
        
        @Override
        public int hashCode() {
            // Kept consistent with equals: built from the same two fields.
            return (internal ? 1 : 0) * 31 + (path != null ? path.hashCode() : 0);
        }
    }
    
    /**
     * Add a video to the list of recently played ones.
     * 
     * @param videoEvent the video event.
     */
    public void add(IVideoEvent videoEvent) {
        VideoEntry v = new VideoEntry(videoEvent);
        
        // Remove previous reference to same file.
        for (int i = 0; i < videoItems.size(); i++) {
            if (videoItems.get(i).equals(v)) {
                videoItems.remove(i);
            }
        }
        
        // Only keep 6 entries. Insert new item on the top (index 0).
        if (videoItems.size() == 6) {
            videoItems.remove(5);
        }
        videoItems.add(0, v);
    }
    
    /**
     * Save the list of recently played videos to the preferences.
     */
    public void save() {
        // Writes {"videos":[{"isInternal":..., "contentPath":...}]}, the shape loadVideos reads
        // back.
        JSONObject json = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < videoItems.size(); i++) {
            JSONObject jsonItem = null;
            VideoEntry video = videoItems.get(i);
            try {
                jsonItem = new JSONObject();
                jsonItem.put("isInternal", video.isInternal());
                jsonItem.put("contentPath", video.getPath());
                jsonArray.put(jsonItem);
              } catch (JSONException e) {
                  e.printStackTrace();
              }
        }
        try {
            json.put("videos", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        AppPreferences.putStringPref(appContext, 
                AppPreferences.PreferenceKey.RecentlyPlayedVideoList, json.toString());
    }
}

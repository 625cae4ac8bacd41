/*
 * Lists the device's mp4 videos from the media store as rows of thumbnails for the selector
 * inherited from VideoSelectFragment. loadVideos runs on a new thread. queryVideos asks the
 * external video content for path, type and date taken, newest first. readVideoRows turns the rows
 * into entries, skipping files the app already has video events for, and the entries are packed
 * spanCount per row into videos. After each finished row, and after the footer, the thread sends
 * message 0 with the item count through uiHandler; when nothing is found it sends message 1 with a
 * string resource instead.
 */
package com.draratro.smarttennissensor.app.fragment;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.data.IVideoEvent;
import com.draratro.smarttennissensor.data.TimelineItem;
import com.draratro.smarttennissensor.dataaccess.DataAccessManager;
import com.draratro.smarttennissensor.util.AppLogger;
import com.draratro.smarttennissensor.util.AppPaths;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 端末内の動画セレクタ.
 */
public class ExternalVideoSelectFragment extends VideoSelectFragment {

    @Override
    public SourceType getSourceType() {
        return SourceType.External;
    }

    @Override
    public String getScreenName() {
        return "com.draratro.smarttennissensor.app.fragment.ExternalVideoSelectFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        return view;
    }

    /**
     * Reads every row into entries and closes the cursor in both branches. An empty cursor gives
     * null rather than an empty list.
     */
    private List<VideoEntry> readVideoRows(Cursor cursor) {
        String moviePath = AppPaths.getCurrentMovieDir(getActivity());
        DataAccessManager dm = DataAccessManager.getInstance(getActivity());
        List<VideoEntry> count = new ArrayList<VideoEntry>();

        if (cursor.moveToFirst()) {

            // Columns are looked up by name; queryVideos requests DATA, DATE_TAKEN and MIME_TYPE.
            int colmumData = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            int colmumTaken = cursor.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN);
            int mime = cursor.getColumnIndex(MediaStore.Video.Media.MIME_TYPE);

            do {
                String path = cursor.getString(colmumData);
                String mtype = cursor.getString(mime);
                AppLogger.logDebug("media", "mime = " + mtype);
                AppLogger.logDebug("media", "path = " + path);

                AppLogger.logDebug("media", "videoTakenIndex = " + cursor.getLong(colmumTaken));

                File file = new File(path);
                String videoName = file.getName();

                boolean ignoreThismovie = false;

                // A file is skipped when its path with the file name removed equals the app's
                // current movie directory and DataAccessManager has a video event whose id is that
                // file name.
                if (moviePath.equals(path.replace(videoName, "")) && dm.getVideoEventById(videoName) != null) {
                    ignoreThismovie = true;
                }

                // Only paths ending in .mp4 or .MP4 are kept; other casings such as .Mp4 are not.
                if (!ignoreThismovie && (cursor.getString(colmumData).endsWith(".mp4") || cursor.getString(colmumData).endsWith(".MP4"))) {
                    count.add(new VideoEntry(cursor.getLong(colmumTaken), path));
                }

            } while (cursor.moveToNext());
            AppLogger.logDebug("ExternalVideoSelectFragment", "[getVideoInfoFromCursor] count = " + count);
            cursor.close();

        } else {
            cursor.close();
            return null;
        }
        return count;
    }

    private List<VideoEntry> queryVideos() {
        ContentResolver resolver = getActivity().getContentResolver();
        // Sorting by DATE_TAKEN descending puts the newest video first, and the entries keep that
        // order.
        String[] columns = new String[]{
                MediaStore.MediaColumns.TITLE,
                MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.DATA,
                MediaStore.Video.Media.DATE_TAKEN
        };
        // Cursor取得
        Cursor cursor = resolver.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                columns,
                null,
                null,
                MediaStore.Video.Media.DATE_TAKEN + " DESC");
        if (cursor != null) {
            return readVideoRows(cursor);
        }
        // A null cursor from the resolver is reported as null, the same as an empty result.
        return null;
    }

    @Override
    protected void loadVideos() {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                // videos is cleared and filled on this worker thread; the UI learns of changes
                // only through uiHandler messages.
                videos.clear();
                int spanIndex = 0;

                TimelineItem item = null;
                List<VideoEntry> entries = queryVideos();

                if (entries != null && entries.size() > 0) {
                    // 動画タイトル
                    TimelineItem titleItem = new TimelineItem(R.string.video_comparison_device_video, VideoSelectorAdapter.ViewType.TopTitle);

                    // The title row goes first, and spanIndex counts it.
                    videos.add(titleItem);
                    ++spanIndex;

                    int count = 0;
                    for (VideoEntry entry: entries) {
                        // The offset picks each entry's column. With spanCount 3 and 7 entries,
                        // the offsets run 0,1,2,0,1,2,0, so rows are closed at counts 3, 6 and 7,
                        // and the last row holds one entry.
                        int spanOffset = (count % spanCount);
                        count++;

                        if (spanOffset == 0) {
                            item = new TimelineItem(VideoSelectorAdapter.ViewType.Thumbnail, spanCount);
                        }

                        if (item != null) {
                            IVideoEvent title = null;
                            // Each thumbnail is added by its path alone, with no video event and
                            // -1.
                            item.addEntry(title, -1, entry.path);
                        }

                        //行のエントリを全て追加したらvideosに追加.
                        if (spanOffset == (spanCount - 1) || count == entries.size()) {
                            videos.add(item);
                            spanIndex++;

                            // Message 0 carries the number of items in videos so far, including
                            // the title.
                            uiHandler.obtainMessage(0, spanIndex).sendToTarget();
                        }
                    }
                }

                if (!videos.isEmpty()) {
                    // A footer ends a non-empty list. videos is empty only when no entry was
                    // found, and then message 1 carries the device video string resource instead.
                    videos.add(new TimelineItem(VideoSelectorAdapter.ViewType.Footer));
                    spanIndex++;
                    uiHandler.obtainMessage(0, spanIndex).sendToTarget();
                } else {
                    uiHandler.obtainMessage(1, R.string.video_comparison_device_video).sendToTarget();
                }
            }
        })).start();
    }

    /**
     * Pairs a video's DATE_TAKEN value with its file path.
     */
    private class VideoEntry {
        public long takenTime;
        public String path;

        public VideoEntry(long takenTime, String path) {
            this.takenTime = takenTime;
            this.path = path;
        }
    }
}

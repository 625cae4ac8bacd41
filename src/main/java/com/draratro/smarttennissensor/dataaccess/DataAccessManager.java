/*
 * Reads and writes the stored player data: the profile, sensors and rackets, shots, day metadata,
 * tags, and video and motion-shot events with their files on disk. One shared instance, created by
 * getInstance from the first non-null context, holds that context and a Handler on its main
 * looper. Most methods read the current account key from AppPreferences and pass it to the
 * AriakeDatabaseHelper singleton. Writes are wrapped in beginTransaction, commitTransaction and
 * endTransaction. Day, month, year and total summaries come from CacheManager, which
 * saveShotDataList, restoreUserData and refreshShotData fill with shots. After many writes,
 * notifyListeners posts an int type code to the registered DataChangedCallback objects on the main
 * thread.
 */
package com.draratro.smarttennissensor.dataaccess;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Handler;

import com.draratro.smarttennissensor.app.AppPreferences;
import com.draratro.smarttennissensor.app.AppPreferences.PreferenceKey;
import com.draratro.smarttennissensor.app.ProgressActivity;
import com.draratro.smarttennissensor.app.signinprocess.SignInInfo;
import com.draratro.smarttennissensor.data.DailyStats;
import com.draratro.smarttennissensor.data.DailySummary;
import com.draratro.smarttennissensor.data.DayMeta;
import com.draratro.smarttennissensor.data.LocalizedText;
import com.draratro.smarttennissensor.data.MatchInfo;
import com.draratro.smarttennissensor.data.Marker;
import com.draratro.smarttennissensor.data.MediaItem;
import com.draratro.smarttennissensor.data.MotionShotEvent;
import com.draratro.smarttennissensor.data.PlayerProfile;
import com.draratro.smarttennissensor.data.ProfileEntry;
import com.draratro.smarttennissensor.data.RacketModel;
import com.draratro.smarttennissensor.data.RacketSeries;
import com.draratro.smarttennissensor.data.ShotData;
import com.draratro.smarttennissensor.data.Summary;
import com.draratro.smarttennissensor.data.Tag;
import com.draratro.smarttennissensor.data.VideoEvent;
import com.draratro.smarttennissensor.server.ServerAccessManager;
import com.draratro.smarttennissensor.server.api.MakerList;
import com.draratro.smarttennissensor.server.api.Racket;
import com.draratro.smarttennissensor.server.exception.ServerAccessException;
import com.draratro.smarttennissensor.server.sync.SyncState;
import com.draratro.smarttennissensor.util.AppLogger;
import com.draratro.smarttennissensor.util.AppPaths;
import com.draratro.smarttennissensor.util.CoppaUtil;
import com.draratro.smarttennissensor.util.CoppaUtil.CoppaState;
import com.draratro.smarttennissensor.util.MediaScanUtil;
import com.draratro.smarttennissensor.util.SecureUtil;
import com.draratro.smarttennissensor.util.SecureUtilHolder;
import com.draratro.smarttennissensor.util.UserDataMigrator;

import java.io.File;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventListener;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArraySet;

/**
* Manager class for data access, for both the database and the file system.
**/
public final class DataAccessManager {

    private static final String TAG = "DataAccessManager";

    /**
     * Set once by getInstance and never cleared, so every later caller shares this object and its
     * handler, context and listener lists.
     */
    private static DataAccessManager instance = null;

    /**
     * Read only by restoreDatabase, where it gates the copy of the database files. It is a mutable
     * static, so nothing in this class changes it at run time.
     */
    private static boolean MAKE_DATAFILE = true;

    /**
     * The context given to the first getInstance call. It serves every preference, database, path
     * and media-scanner call made here, including calls that take their own context parameter for
     * some paths.
     */
    private Context context = null;

    /**
     * Guarded by its own monitor rather than by the instance lock. Registering or removing a
     * callback therefore does not wait for a synchronized database call to finish. Duplicates are
     * kept, so a callback added twice is called twice per notification.
     */
    private List<DataChangedCallback> dataListeners = new ArrayList<DataChangedCallback>();
    /**
     * Bound to the main looper of the stored context. notifyListeners and deleteDayData post their
     * work here, so that work runs later on the main thread and never on the calling thread.
     */
    private Handler handler = null;

    /**
     * Definition of the listener interface for the data change information.
     */
    public interface DataListener extends EventListener {
    }

    /**
     * Holds DataListener registrations made through addListener and removeListener. The
     * copy-on-write set ignores a second add of the same listener and lets iteration run while
     * other threads add or remove.
     */
    private CopyOnWriteArraySet<DataListener> changeListeners = new CopyOnWriteArraySet<DataListener>();

    /**
     * Listener instance.
     */
    public interface DataChangedCallback {
        /**
         * Receives the type code passed to notifyListeners. The codes posted in this class are 0
         * for a profile save, 1 for a sensor model change, 2 for saved shots, 3 for the racket
         * list, 4 for the shoes list, 5 for day metadata or a deleted day, 6 for a saved video or
         * motion-shot event, 7 for a deleted event, and 8 for sign-in or restored user data.
         */
        void onDataChanged(int utid);
    }

    /**
     * Only the first call with a non-null context creates the instance. Contexts passed later are
     * ignored. A call with null before any instance exists returns null, so early callers must
     * pass a context.
     */
    public static synchronized DataAccessManager getInstance(Context context) {
        if (context != null && instance == null) {
            instance = new DataAccessManager(context);
        }
        return instance;
    }

    /**
     * Converts racket markers to profile entries.
     */
    public static List<ProfileEntry> toProfileEntries(List<Marker> list) {
        // Builds one entry per marker, in list order, from the marker category's model id, an
        // empty label and the marker timestamp. This is the shape replaceProfileList stores back.
        // An empty list gives an empty result, and a null list throws NullPointerException in the
        // loop.
        ArrayList<ProfileEntry> entries = new ArrayList<ProfileEntry>();
        for (Marker h : list) {
            entries.add(new ProfileEntry(h.getCategory().getModelId(), "", h.getTimestamp()));
        }
        return entries;
    }

    private DataAccessManager(Context context) {
        this.context = context;
        // Created before the migration below so the handler exists even if the migration throws
        // partway.
        handler = new Handler(this.context.getMainLooper());

        // migration
        String previousVersion = AppPreferences.getStringPref(context, PreferenceKey.PreferencesVideoFileManageVersion, null);
        String accountKey = AppPreferences.getStringPref(context, PreferenceKey.AccountKey, null);

        // A missing version preference marks the first run of this file scheme. Every stored video
        // event of the current account, which may be null here, is written to its JSON file. Both
        // the video and the motion-shot version preferences are then set to 1.0.0, so the block
        // runs only once. Motion-shot events are not written in this step.
        if (previousVersion == null) {
            AriakeDatabaseHelper db = AriakeDatabaseHelper.getInstance(context);
            List<VideoEvent> list = db.getAllVideoEvents(accountKey);
            for (VideoEvent e : list) {
                e.saveToFile(context);
            }
            AppPreferences.putStringPref(context, PreferenceKey.PreferencesVideoFileManageVersion, "1.0.0");
            AppPreferences.putStringPref(context, PreferenceKey.PreferencesMotionShotFileManageVersion, "1.0.0");
        }
    }

    // API: all

    /**
     * Returns User information.
     *
     * @return User information.
     */
    public synchronized PlayerProfile getProfile() {
        // Looks up the current account's user through the account-specific SecureUtil from
        // SecureUtilHolder, the same key saveProfile and getProfilePhotoPath use.
        return getProfileByKey(SecureUtilHolder.getForAccount(context));
    }

    /**
     * Saves User information.
     */
    public synchronized void saveProfile(final PlayerProfile profile) {
        // Upserts the profile: a matching user row under the account key is updated, otherwise a
        // row is inserted. Notification type 0 is posted only after endTransaction, and only if
        // nothing threw.
        AriakeDatabaseHelper db = AriakeDatabaseHelper.getInstance(context);
        db.beginTransaction();
        try {
            String accountKey = AppPreferences.getStringPref(context, PreferenceKey.AccountKey, null);
            PlayerProfile src = db.findUser(accountKey, SecureUtilHolder.getForAccount(context));
            if (src != null) {
                db.updateUser(accountKey, profile);
            } else {
                db.insertUser(accountKey, profile);
            }
            db.commitTransaction();
        } finally {
            db.endTransaction();
        }
        notifyListeners(0);
    }

    /**
     * Returns Racket list.
     *
     * @return Racket list.
     */
    public synchronized List<Marker> getSensorModels() {
        // Returns the account's racket markers. getSensorDetail uses this list to check a sensor's
        // model id, and replaceProfileList replaces it.
        AriakeDatabaseHelper db = AriakeDatabaseHelper.getInstance(context);
        String accountKey = AppPreferences.getStringPref(context, PreferenceKey.AccountKey, null);
        return db.getRackets(accountKey);
    }

    /**
     * Looks up a master racket by id. A null id is logged and gives null without touching the
     * database.
     */
    public synchronized RacketModel getTagById(String rid) {
        if (rid == null) {
            AppLogger.logError(TAG, "invalid param.");
            return null;
        } else {
            AriakeDatabaseHelper db = AriakeDatabaseHelper.getInstance(context);
            RacketModel tag = db.findMasterRacket(rid);
            return tag;
        }
    }

    /**
     * Returns Racket group list by Manufacturer.
     * 
     * @return Racket group list by Manufacturer.
     */
    public synchronized List<RacketSeries> getTagsFor(LocalizedText manufacturer) {
        // Returns the racket series for one manufacturer from the master racket data. A null
        // manufacturer is logged and gives null.
        if (manufacturer == null) {
            AppLogger.logError(TAG, "invalid param.");
            return null;
        } else {
            AriakeDatabaseHelper db = AriakeDatabaseHelper.getInstance(context);
            List<RacketSeries> series = db.getRacketSeries(manufacturer);
            return series;
        }
    }

    /**
     * Returns Racket list by Series.
     * 
     * @param seriesId Racket group name by Manufacturer.
     * @return Racket list by Series.
     */
    public synchronized List<RacketModel> getTagsByName(String seriesId) {
        // Returns master racket models of one series id. A null id is logged and gives null.
        if (seriesId == null) {
            AppLogger.logError(TAG, "invalid param.");
            return null;
        } else {
            AriakeDatabaseHelper db = AriakeDatabaseHelper.getInstance(context);
            List<RacketModel> tags = db.getMasterRacketsBySeries(seriesId);
            return tags;
        }
    }

    /**
     * Get shot data by specific period.
     * 
     * @param start Start timestamp of the period.
     * @param end End timestamp of the period.
     * @return shot data by specific period.
     */
    public synchronized List<ShotData> getShotData(long start, long end) {
        AriakeDatabaseHelper db = AriakeDatabaseHelper.getInstance(context);
        String accountKey = AppPreferences.getStringPref(context, PreferenceKey.AccountKey, null);
        // Passes null where getShotDataList passes the device name. Both methods share the helper
        // call and its false flag.
        List<ShotData> data = db.getShotDataList(accountKey, start, end, null, false);
        return data;
    }

    /**
     * Get shot data of a device by specific period.
     *
     * @param deviceName Device name.
     * @param start Start timestamp of the period.
     * @param end End timestamp of the period.
     * @return shot data by specific period.
     */
    public synchronized List<ShotData> getShotDataList(String deviceName, long start, long end) {
        AriakeDatabaseHelper db = AriakeDatabaseHelper.getInstance(context);
        String accountKey = AppPreferences.getStringPref(context, PreferenceKey.AccountKey, null);
        List<ShotData> data = db.getShotDataList(accountKey, start, end, deviceName, false);
        return data;
    }

    /**
     * Get shot data by specific period.
     *
     * @param deviceName Device name.
     * @param start Start timestamp of the period.
     * @param end End timestamp of the period.
     * @return shot data by specific period.
     */
    public synchronized List<ShotData> getShotDataByDevice(String deviceName, long start, long end) {
        AriakeDatabaseHelper db = AriakeDatabaseHelper.getInstance(context);
        String accountKey = AppPreferences.getStringPref(context, PreferenceKey.AccountKey, null);
        // Unlike getShotDataList, this goes through queryShotData and adds a trailing true
        // argument. The two device queries can therefore return different rows for the same input.
        List<ShotData> data = db.queryShotData(accountKey, start, end, deviceName, false, true);
        return data;
    }

    /**
     * Get Stats data by specific filter string.
     * 
     * @param stats Daily summary data list.
     * @param type The type of shot data (serve, forehand, backhand).
     * @param pUdid The filter string like sensor name or ID.
     * @param syncDateNewerOnly The paramete for calling database.
     * @param excludeDeleted The paramete for calling database.
     * @return Stats data by specific filter string.
     */
    public synchronized List<DailyStats> getFilteredRecords(List<DailyStats> stats, ProgressActivity.ProgressShotType type, String pUdid,
            boolean syncDateNewerOnly, boolean excludeDeleted) {
        AriakeDatabaseHelper db = AriakeDatabaseHelper.getInstance(context);
        String accountKey = AppPreferences.getStringPref(context, PreferenceKey.AccountKey, null);

        // Passes the caller's stats list and both flags straight to getShotStatistics. The
        // returned list comes from the helper and is not checked here.
        List<DailyStats> res = db.getShotStatistics(accountKey, stats, type, pUdid, syncDateNewerOnly, excludeDeleted);
        return res;
    }

    // API:Chart

    /**
     * Get the number of shot data.
     * 
     * @param key Filter key.
     * @return number of shot data.
     */
    public synchronized int getCountByKey(String key) {
        AriakeDatabaseHelper db = AriakeDatabaseHelper.getInstance(context);
        String accountKey = AppPreferences.getStringPref(context, PreferenceKey.AccountKey, null);
        // Counts shot rows through countShotDataByRacket, so the key is used as a racket filter
        // under the current account.
        int result = db.countShotDataByRacket(accountKey, key);
        return result;
    }

    /**
     * Get the Daily summary data which sorted by time order.
     * 
     * @param sortAscending The values shows sort order.
     * @return Daily summary data which sorted by time order.
     */
    public synchronized List<DailySummary> getAllRecords(boolean sortAscending) {
        // Served from CacheManager, not the database. The result reflects only shots fed to the
        // cache, such as through saveShotDataList, restoreUserData or refreshShotData.
        List<DailySummary> items = CacheManager.getInstance(context).listDaysSorted(sortAscending);
        return items;
    }

    /**
     * Get the daily summary of the specified day.
     *
     * @param year Year information.
     * @param month Month information.
     * @param day Day information.
     * @return daily summary of the specified day.
     */
    public synchronized DailySummary getDailySummary(int year, int month, int day) {
        // Built by CacheManager.makeDay from cached shots, not read from the database.
        return CacheManager.getInstance(context).makeDay(year, month, day);
    }

    /**
     * Get the specified day based statistics value.
     * 
     * @param dailySummary Daily summary data object.
     * @return specified day based statistics value.
     */
    public synchronized long getDayPlayTime(DailySummary dailySummary) {
        // Computed by CacheManager from the given summary; no database query is made.
        return CacheManager.getInstance(context).getDayPlayTime(dailySummary);
    }

    /**
     * Get the specified day based statistics value.
     * 
     * @param type The type of shot data (serve, foe hand, back hand).
     * @param hitBall The value indicates hit the ball or not.
     * @param strMax The value of statistics field which will be used.
     * @return specified day based statistics value.
     */
    public synchronized double getAccumulatedValue(String type, String hitBall, String strMax) {
        AriakeDatabaseHelper db = AriakeDatabaseHelper.getInstance(context);
        String accountKey = AppPreferences.getStringPref(context, PreferenceKey.AccountKey, null);
        // The value is the helper's queryMaxHitballSpeed result for the type, hit flag and field
        // name, so it is a maximum, not a sum.
        double value = db.queryMaxHitballSpeed(accountKey, type, hitBall, strMax);
        return value;
    }

    // API:DATA MANAGER

    /**
     * Get sync version from DB.
     * 
     * @return sync version from DB.
     */
    public synchronized int getSyncVersion() {
        AriakeDatabaseHelper db = AriakeDatabaseHelper.getInstance(context);
        String accountKey = AppPreferences.getStringPref(context, PreferenceKey.AccountKey, null);
        // Returns the helper's maximum shot count per day for the account; no separate version
        // value is read.
        int version = db.getMaxShotCountPerDay(accountKey);
        return version;
    }

    // API:MOVIE PLAYER & STORAGE MANAGER

    /**
     * Get the dates which have events.
     * 
     * @return dates which have events.
     */
    public synchronized List<Calendar> getDates() {
        AriakeDatabaseHelper db = AriakeDatabaseHelper.getInstance(context);
        String accountKey = AppPreferences.getStringPref(context, PreferenceKey.AccountKey, null);
        // Lists the calendar dates on which the account has events, passing false to the helper.
        List<Calendar> dates = db.getEventDates(accountKey, false);
        return dates;
    }

    /**
     * Get video data by the path of the video file.
     * 
     * @return video data by the path of the video file.
     */
    public synchronized VideoEvent getVideoEventById(String id) {
        String accountKey = AppPreferences.getStringPref(context, PreferenceKey.AccountKey, null);
        // With no account key stored, returns null without a query. The id is matched against the
        // event's file path, not a numeric row id.
        if (accountKey != null) {
            AriakeDatabaseHelper db = AriakeDatabaseHelper.getInstance(context);
            VideoEvent info = db.findVideoEventByFilePath(accountKey, id);
            return info;
        } else {
            return null;
        }
    }

    /**
     * Get video data by specified date range.
     * 
     * @param start Start timestamp of the period.
     * @param end End timestamp of the period.
     * @return video data by specified date range.
     */
    public synchronized List<VideoEvent> getVideoEvents(long start, long end) {
        AriakeDatabaseHelper db = AriakeDatabaseHelper.getInstance(context);
        String accountKey = AppPreferences.getStringPref(context, PreferenceKey.AccountKey, null);
        List<VideoEvent> video = db.getVideoEvents(accountKey, start, end, false);
        return video;
    }

    /**
     * Save the movie data.
     * 
     * @param video Video data object which will be inserted.
     * @return the saved video data.
     */
    public synchronized VideoEvent saveVideoEvent(VideoEvent video) {
        // Rejects null with InvalidParameterException. Inserts the event, stores the new row id on
        // it and writes its JSON file, all inside one transaction. If saveToFile throws, commit
        // and notification are skipped. The movie file is handed to the media scanner after the
        // transaction ends.
        long id = -1;
        if (video == null) {
            AppLogger.logError(TAG, "invalid param. event is null.");
            throw new InvalidParameterException();
        }

        AriakeDatabaseHelper db = AriakeDatabaseHelper.getInstance(context);
        String accountKey = AppPreferences.getStringPref(context, PreferenceKey.AccountKey, null);

        // Any COPPA state other than Confirmed sets kind 0 on the event before insert. The comment
        // in the log ties this to keeping the event out of uploads.
        if (CoppaUtil.checkCoppaTarget(context) != CoppaState.Confirmed) {
            AppLogger.logDebug(TAG, "Exclude events from uploaded");
            video.setKind(0);
        }

        db.beginTransaction();
        try {
            id = db.insertVideoEvent(accountKey, video);
            video.setId(id);
            video.saveToFile(context);
            db.commitTransaction();
            // Posted inside the try but after commit, so callbacks run on the main thread only
            // after a successful commit.
            notifyListeners(6);
        } finally {
            db.endTransaction();
        }

        String[] files = new String[1];
        // Directory and file path are joined by plain string concatenation, so the separator must
        // come from one of the two values.
        files[0] = AppPaths.getCurrentMovieDir(context) + video.getFilePath();
        String[] mimeTypes = new String[files.length];
        // A null MIME type lets MediaScannerConnection infer the type from the file extension. The
        // null callback means no completion is reported.
        mimeTypes[0] = null;
        MediaScannerConnection.scanFile(context, files, mimeTypes, null);
        return video;
    }

    /**
     * Not synchronized on the instance, so registering does not block behind database work in
     * another synchronized method.
     */
    public void addDataChangedCallback(DataChangedCallback listener) {
        synchronized (dataListeners) {
            dataListeners.add(listener);
        }
    }

    /**
     * Removes the first matching registration only. A callback added twice still receives one call
     * per notification after one removal.
     */
    public void removeDataChangedCallback(DataChangedCallback listener) {
        synchronized (dataListeners) {
            dataListeners.remove(listener);
        }
    }

    /**
     * Synchronized on the instance, unlike addDataChangedCallback, so it waits for any running
     * database method.
     */
    public synchronized void addListener(DataListener l) {
        changeListeners.add(l);
    }

    public synchronized void removeListener(DataListener l) {
        changeListeners.remove(l);
    }

    /**
     * Notify the registered callbacks on the main thread.
     */
    private void notifyListeners(final int type) {
        // Notification is posted and runs later, after this call returns. A copy of the callback
        // list is iterated, so a callback may add or remove callbacks for this manager.
        handler.post(new Runnable() {

            @Override
            public void run() {
                synchronized (dataListeners) {
                    Iterator<DataChangedCallback> iterator = new ArrayList<DataChangedCallback>(dataListeners).iterator();
                    while (iterator.hasNext()) {
                        DataChangedCallback listener = iterator.next();
                        // Called while holding the dataListeners monitor on the main thread. A
                        // callback that blocks delays other threads trying to add or remove
                        // callbacks.
                        listener.onDataChanged(type);
                    }
                }
            }
        });
    }

    /**
     * Get the manufacturer list.
     * 
     * @return manufacturer list.
     */
    public synchronized List<LocalizedText> getDataSummaries() {
        AriakeDatabaseHelper db = AriakeDatabaseHelper.getInstance(context);
        // Returns the manufacturer names from the master racket data; the result is not tied to an
        // account.
        List<LocalizedText> series = db.getManufacturers();
        return series;
    }

    /**
     * Check exist day meta by specified date.
     * 
     * @param year Year information.
     * @param month Month information.
     * @param day Day information.
     * @return DayMeta value object. (in success)
     * @return null (in failure)
     */
    public synchronized DayMeta getDayMeta(int year, int month, int day) {
        String accountKey = AppPreferences.getStringPref(context, PreferenceKey.AccountKey, null);
        AriakeDatabaseHelper db = AriakeDatabaseHelper.getInstance(context);
        // Returns null when the account has no row for that date. saveDayMeta relies on this to
        // decide between insert and update.
        DayMeta dayMeta = db.findDayMeta(accountKey, year, month, day);

        return dayMeta;
    }

    /**
     * Find day meta by specified date.
     *
     * @param year Year information.
     * @param month Month information.
     * @param day Day information.
     * @return DayMeta value object, or null.
     */
    public synchronized DayMeta getDayMetaByDate(int year, int month, int day) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.clear();
        cal.set(year, month, day);
        String accountKey = AppPreferences.getStringPref(context, PreferenceKey.AccountKey, null);
        // Looks up the same year, month and day as getDayMeta, through the same helper query.
        return AriakeDatabaseHelper.getInstance(context).findDayMeta(accountKey, year, month, day);
    }

    /**
     * Delete one day data from DB and file cache.
     * 
     * @param year Year information.
     * @param month Month information.
     * @param day Day information.
     */
    public synchronized void deleteDayData(final int year, final int month, final int day) {
        // Returns at once. The deletion runs later on the main thread and takes the instance lock
        // there, so callers cannot rely on the data being gone when this returns.
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (DataAccessManager.this) {
                    // prepare target range
                    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    cal.clear();
                    // Calendar months are zero-based, so month 0 is January. Clearing first zeroes
                    // the time fields, giving midnight UTC.
                    cal.set(year, month, day);
                    long start = cal.getTimeInMillis();
                    cal.add(Calendar.DATE, 1);
                    // The range covers one whole UTC day. With start at midnight, end is start +
                    // 86,400,000 − 1, so start + 86,399,999 ms, and the next midnight is excluded.
                    long end = cal.getTimeInMillis() - 1L;

                    AriakeDatabaseHelper db = AriakeDatabaseHelper.getInstance(context);
                    String accountKey = AppPreferences.getStringPref(context, PreferenceKey.AccountKey, null);

                    // list all target files, including paths which may not exist
                    List<File> files = new ArrayList<File>();
                    // A day can have shots or events but no DayMeta.
                    DayMeta dayMeta = db.findDayMetaByTime(accountKey, start);
                    if (dayMeta != null && dayMeta.getPhotoPath() != null && !DayMeta.isEmptyPath(dayMeta.getPhotoPath())) {
                        files.add(new File(dayMeta.getPhotoPath()));
                    }
                    // File paths are gathered from the rows before the rows are deleted, because
                    // the rows are the only source of those paths.
                    List<VideoEvent> events = db.getVideoEvents(accountKey, start, end, false);
                    for (VideoEvent e : events) {
                        files.add(new File(e.getJsonPath(context)));
                        files.add(new File(AppPaths.getCurrentMovieDir(context), e.getFilePath()));
                        files.add(new File(AppPaths.getCurrentThumbDir(context), e.getThumbPath()));
                    }
                    List<MotionShotEvent> motionShotEvents = db.getMotionShotEvents(accountKey, start, end, false);
                    for (MotionShotEvent e : motionShotEvents) {
                        files.add(new File(e.getJsonPath(context)));
                        files.add(new File(AppPaths.getCurrentMotionShotDir(context), e.getFilePath()));
                    }

                    // db
                    if (dayMeta != null) {
                        // The DayMeta row is reset and kept rather than deleted: comment, weather
                        // and condition are cleared, and the surface is set to Hard.
                        dayMeta.setComment(null);

                        // reset the photo to a random court surface resource
                        int counts = DayMeta.CourtSurfaceInfo.countPresets();
                        int resources = DayMeta.CourtSurfaceInfo.getPresetSlotCount();
                        Random random = new Random();
                        // Picks a value from resources to resources + counts − 1. For example
                        // counts 4 and resources 2 give 2, 3, 4 or 5, stored as the photo path
                        // prefixed with Resource::. Random.nextInt needs counts above zero.
                        int ran = random.nextInt(counts) + resources;
                        String resourcePath = "Resource::" + Integer.toString(ran);
                        dayMeta.setPhotoPath(resourcePath);
                        dayMeta.setCourtSurface(DayMeta.CourtSurface.Hard);
                        dayMeta.setWeather((DayMeta.Weather) null);
                        dayMeta.setCondition((DayMeta.Condition2) null);
                    }
                    db.beginTransaction();
                    try {
                        // DayMeta
                        if (dayMeta != null) {
                            // Updated with the true flag, unlike saveDayMeta and
                            // saveDayMetaRecord, which use updateDayMetaWithoutFlags.
                            db.updateDayMeta(accountKey, dayMeta, true);
                        }
                        // ShotData
                        db.deleteShotData(accountKey, start, end);
                        // Tag
                        db.deleteTags(accountKey, start, end);
                        // Movie (VideoEvent)
                        for (VideoEvent e : events) {
                            db.deleteVideoEvent(accountKey, e);
                        }
                        // Motion Shot (MotionShotEvent)
                        for (MotionShotEvent e : motionShotEvents) {
                            db.deleteMotionShotEvent(accountKey, e);
                        }
                        db.commitTransaction();
                        // files
                        CacheManager.getInstance(context).removeDay(year, month, day);

                        for (File f : files) {
                            // Only existing regular files are deleted. Missing paths and
                            // directories are logged as errors. The delete result is not checked
                            // before the media scanner is told of the removal.
                            if (f.isFile()) {
                                f.delete();
                                MediaScanUtil.scanDelete(context, f.getPath());
                            } else {
                                AppLogger.logError(TAG, "delete failed. path:" + f.getAbsolutePath());
                            }
                        }
                        // notify
                        notifyListeners(5);
                    } finally {
                        db.endTransaction();
                    }
                }
            }
        });
    }

    /**
     * Delete all data from DB, file cache and preference.
     */
    public synchronized void clearAllData() {
        AppLogger.logDebug(TAG, "[clearAllData] called.");

        // Only the database is deleted here. Preferences, cached summaries and media files are not
        // touched in this method.
        AriakeDatabaseHelper.deleteDatabase(context);
    }

    /**
     * Reset the sync state of all data.
     * 
     * @return always true.
     */
    public synchronized boolean clearSyncState() {
        AppLogger.logDebug(TAG, "[clearSyncState] called.");
        // Resets sync bookkeeping in one transaction: shot, day-metadata and tag sync states are
        // cleared, the profile USNs are set to 0, the profile property is marked dirty, and
        // repository USNs, the upload id and the shot sync date are zeroed.
        AriakeDatabaseHelper db = AriakeDatabaseHelper.getInstance(context);
        String accountKey = AppPreferences.getStringPref(context, PreferenceKey.AccountKey, null);

        db.beginTransaction();
        try {
            db.clearShotDataSyncState(accountKey);
            db.clearDayMetaSyncState(accountKey);
            db.clearTagSyncState(accountKey);
            db.updateProfilePropLastUsn(accountKey, 0L);
            db.updateProfilePropDirtyFlg(accountKey, true);
            db.updateProfilePhotoLastUsn(accountKey, 0L);
            // getProfilePhotoPath is synchronized too; the call re-enters the lock already held.
            // The photo is marked DIRTY_UPDATE in both the database and the preferences only when
            // a path is stored.
            if (getProfilePhotoPath() != null) {
                db.updateProfilePhotoFileSyncStatus(accountKey, SyncState.DIRTY_UPDATE.name());
                AppPreferences.putStringPref(context, PreferenceKey.ProfilePhotoFileSyncStatus, SyncState.DIRTY_UPDATE.name());
            }
            db.updateFileRepositoryUsn(accountKey, 0L);
            db.updateSessionRepositoryUsn(accountKey, 0L);
            db.updatePropertyRepositoryUsn(accountKey, 0L);
            db.updateSdbRepositoryUsn(accountKey, 0L);
            db.updateSdbLastUploadId(accountKey, null);
            db.updateShotDataSyncDate(accountKey, 0L);
            db.commitTransaction();
        } finally {
            db.endTransaction();
        }

        // Returns true whenever the transaction code does not throw.
        return true;
    }

    // API:Progress Activity

    /**
     * get sensor information by specified sensor ID.
     *
     * @param id sensor ID.
     * @return Sensor information.
     */
    public synchronized MatchInfo getSensorById(String id) {
        String accountKey = AppPreferences.getStringPref(context, PreferenceKey.AccountKey, null);
        AriakeDatabaseHelper db = AriakeDatabaseHelper.getInstance(context);
        // Finds the account's sensor by the string id; null handling of the id is left to the
        // helper.
        MatchInfo sensor = db.findSensor(accountKey, id);
        return sensor;
    }

    /**
     * get the latest racket model.
     * 
     * @return latest racket model.
     */
    public synchronized RacketModel getLatestTag() {
        String accountKey = AppPreferences.getStringPref(context, PreferenceKey.AccountKey, null);
        AriakeDatabaseHelper db = AriakeDatabaseHelper.getInstance(context);
        // Returns the helper's last connected racket for the account, typed as a RacketModel.
        RacketModel sensor = db.getLastConnectedRacket(accountKey);
        return sensor;
    }

    /**
     * Get detail information about the sensor device.
     * 
     * @param sensor Sensor device information.
     * @return detail information about the sensor device.
     */
    public synchronized RacketModel getSensorDetail(MatchInfo sensor) {
        // A null sensor or one with id -1 is logged and gives null. The sensor's notes hold the
        // model id.
        if (sensor == null || sensor.getId() == -1) {
            AppLogger.logError(TAG, "invalid param.");
            return null;
        }

        String modelId = sensor.getNotes();
        RacketModel item = null;
        if (modelId != null) {
            // The master model is returned only when one of the account's markers has that model
            // id. For example notes "M1" with markers ["M1","M2"] looks up M1, while notes "M3"
            // gives null.
            List<Marker> list = getSensorModels();

            boolean found = false;
            for (Marker h : list) {
                // Calls equals on the marker's model id, so a marker with a null model id throws
                // here.
                if (h.getCategory().getModelId().equals(modelId)) {
                    found = true;
                    break;
                }
            }
            if (found) {
                AriakeDatabaseHelper db = AriakeDatabaseHelper.getInstance(context);
                item = db.getMasterRacket(modelId);
            }
        } else {
            AppLogger.logDebug(TAG, "model id not setting.");
        }
        return item;
    }

    /**
     * Save sensor information to the DB.
     * 
     * @param info Sensor device information.
     * @return Sensor device information.
     */
    public synchronized MatchInfo saveSensorData(MatchInfo info) {
        if (info == null) {
            AppLogger.logError(TAG, "invalid param. sensor is null.");
            return null;
        }
        AriakeDatabaseHelper db = AriakeDatabaseHelper.getInstance(context);
        String accountKey = AppPreferences.getStringPref(context, PreferenceKey.AccountKey, null);

        db.beginTransaction();
        try {
            // Always inserts a new row, even for a sensor that already has an id; the new row id
            // replaces it on the object.
            long id = db.insertSensor(accountKey, info);
            info.setId(id);
            db.commitTransaction();

        } finally {
            db.endTransaction();
        }
        return info;
    }

    /**
     * get all sensor information from DB.
     *
     * @return All sensor information from DB.
     */
    public synchronized List<MatchInfo> getSensors() {
        AriakeDatabaseHelper db = AriakeDatabaseHelper.getInstance(context);
        String accountKey = AppPreferences.getStringPref(context, PreferenceKey.AccountKey, null);
        List<MatchInfo> sensors = db.getSensors(accountKey);
        return sensors;
    }

    public synchronized void updateSensorModel(MatchInfo sensor, String model) {
        if (sensor == null || sensor.getId() == -1) {
            AppLogger.logError(TAG, "invalid param.");
            return;
        }

        // The old notes are kept so the in-memory sensor can be put back if the database write
        // throws. The object then matches the stored row again.
        String beforeModel = sensor.getNotes();
        sensor.setNotes(model);
        AriakeDatabaseHelper db = AriakeDatabaseHelper.getInstance(context);
        String accountKey = AppPreferences.getStringPref(context, PreferenceKey.AccountKey, null);
        db.beginTransaction();
        try {
            db.updateSensor(accountKey, sensor);
            db.commitTransaction();
        } catch (Throwable e) {
            // revert transient object
            db.endTransaction();
            sensor.setNotes(beforeModel);
            throw e;
        }
        try {
            // Type 1 tells callbacks that a sensor's model changed; the post runs on the main
            // thread later.
            notifyListeners(1);
        } finally {
            db.endTransaction();
            // Leaves the sensor object carrying the new model id after a successful update.
            sensor.setNotes(model);
        }
    }

    /**
     * update sensor information.
     * 
     * @param info sensor information.
     */
    public synchronized void updateSensor(MatchInfo info) {
        // Same validation as updateSensorModel, but no notification is posted after the update.
        if (info == null || info.getId() == -1) {
            AppLogger.logError(TAG, "invalid param.");
            return;
        }

        AriakeDatabaseHelper db = AriakeDatabaseHelper.getInstance(context);
        String accountKey = AppPreferences.getStringPref(context, PreferenceKey.AccountKey, null);
        db.beginTransaction();
        try {
            db.updateSensor(accountKey, info);
            db.commitTransaction();
        } finally {
            db.endTransaction();
        }
    }

    // API: STORAGE MANAGER

    /**
     * get all video events.
     * 
     * @return all video events.
     */
    public synchronized List<VideoEvent> getAllVideoEvents() {
        AriakeDatabaseHelper db = AriakeDatabaseHelper.getInstance(context);
        String accountKey = AppPreferences.getStringPref(context, PreferenceKey.AccountKey, null);
        // Returns the account's video events, with no date range applied.
        List<VideoEvent> events = db.getAllVideoEvents(accountKey);
        return events;
    }

    /**
     * clean orphan video file (video file does not to exist in the DB.)
     */
    public void cleanOrphanVideoFiles() {
        // Not synchronized as a whole. Only the database read takes the lock, so the directory
        // scan runs without blocking other calls. Each re-insert goes through saveVideoEvent,
        // which takes the lock itself.
        AriakeDatabaseHelper db = AriakeDatabaseHelper.getInstance(context);

        // find existing files
        String accountKey = AppPreferences.getStringPref(context, PreferenceKey.AccountKey, null);
        List<VideoEvent> events;
        synchronized (DataAccessManager.this) {
            events = db.getAllVideoEvents(accountKey);
        }
        Set<String> fileNames = new HashSet<String>(events.size());
        for (VideoEvent e : events) {
            File jsonFile = new File(e.getJsonPath(context));
            // Only the file name is kept, so a meta file is matched to a row by name alone,
            // whatever its directory.
            fileNames.add(jsonFile.getName());
        }

        // find orphans = list of video events that do not exist as DB events
        File directory = new File(AppPaths.getCurrentMetaDir(context));
        if (!directory.exists() || !directory.isDirectory()) {
            return; // ignore directory
        }
        // File.list returns null on an I/O error or when the path is not a directory, and the scan
        // stops quietly then.
        String[] files = directory.list();
        if (files == null) {
            return; // ignore directory
        }

        // search orphans
        for (String metaFile : files) {
            if (!fileNames.contains(metaFile)) {
                // A meta file with no matching row is read back. A null result from loadFromFile
                // is skipped. Otherwise a new row is inserted and the JSON is written again under
                // the new id.
                VideoEvent video = VideoEvent.loadFromFile(directory + "/" + metaFile);
                if (video != null) {
                    saveVideoEvent(video); // will create new video event with same file content
                }
            }
        }
    }

    /**
     * save motion shot event to the DB.
     * @param event MotionShotEvent information.
     * @return MotionShotEvent information.
     */
    public synchronized MotionShotEvent saveMotionShotEvent(MotionShotEvent event) {
        // Same steps as saveVideoEvent: reject null, force kind 0 unless COPPA is Confirmed,
        // insert with id and JSON file in one transaction, post type 6, then scan the motion-shot
        // file.
        long id = -1;
        if (event == null) {
            AppLogger.logError(TAG, "invalid param. event is null.");
            throw new InvalidParameterException();
        }

        AriakeDatabaseHelper db = AriakeDatabaseHelper.getInstance(context);
        String accountKey = AppPreferences.getStringPref(context, PreferenceKey.AccountKey, null);

        if (CoppaUtil.checkCoppaTarget(context) != CoppaState.Confirmed) {
            AppLogger.logDebug(TAG, "Exclude events from uploaded");
            event.setKind(0);
        }

        db.beginTransaction();
        try {
            id = db.insertMotionShotEvent(accountKey, event);
            event.setId(id);
            event.saveToFile(context);
            db.commitTransaction();
            notifyListeners(6);
        } finally {
            db.endTransaction();
        }

        String[] files = new String[1];
        files[0] = AppPaths.getCurrentMotionShotDir(context) + event.getFilePath();
        String[] mimeTypes = new String[files.length];
        mimeTypes[0] = null;
        MediaScannerConnection.scanFile(context, files, mimeTypes, null);

        return event;
    }

    /**
     * get motion shot event information from the DB.
     *
     * @param start start time.
     * @param end end time.
     * @return MotionShotEvent information from the DB.
     */
    public synchronized List<MotionShotEvent> getMotionShotEvents(long start, long end) {
        AriakeDatabaseHelper db = AriakeDatabaseHelper.getInstance(context);
        String accountKey = AppPreferences.getStringPref(context, PreferenceKey.AccountKey, null);
        // Queries by the start and end bounds with the same false flag that getVideoEvents passes.
        List<MotionShotEvent> video = db.getMotionShotEvents(accountKey, start, end, false);
        return video;
    }

    /**
     * delete motion shot event form the DB.
     * @param event MotionShotEvent information.
     * @param context Application context.
     */
    public synchronized void deleteMotionShotEvent(MotionShotEvent event, Context context) {
        // An event without a row id (-1) or a null event throws InvalidParameterException before
        // any work.
        if (event == null || event.getId() == -1) {
            throw new InvalidParameterException();
        }
        
        AriakeDatabaseHelper db = AriakeDatabaseHelper.getInstance(this.context);
        String accountKey = AppPreferences.getStringPref(this.context, PreferenceKey.AccountKey, null);
        db.beginTransaction();
        try {
            db.deleteMotionShotEvent(accountKey, event);
            db.commitTransaction();
            // Type 7 is posted before the files are removed, but it runs later on the main thread,
            // usually after this method returns.
            notifyListeners(7);
            File f = null;

            // delete file
            f = new File(event.getJsonPath(context));
            if (f.exists()) {
                f.delete();
            }
            
            // The media file is reported to the scanner after deletion; the JSON file is not.
            f = new File(AppPaths.getCurrentMotionShotDir(this.context), event.getFilePath());
            if (f.exists()) {
                f.delete();
                MediaScanUtil.scanDelete(this.context, f.getPath());
            }
        } finally {
            db.endTransaction();
        }
    }
    
    /**
     * delete video event form the DB.
     * @param info Video Event information.
     * @param context Application context.
     */
    public synchronized void deleteVideoEvent(VideoEvent info, Context context) {
        // Mirrors deleteMotionShotEvent and also deletes the thumbnail. Row removal is committed
        // first, then the JSON, movie and thumbnail files are deleted if they exist.
        if (info == null || info.getId() == -1) {
            throw new InvalidParameterException();
        }
        AriakeDatabaseHelper db = AriakeDatabaseHelper.getInstance(this.context);
        String accountKey = AppPreferences.getStringPref(this.context, PreferenceKey.AccountKey, null);
        db.beginTransaction();
        try {
            db.deleteVideoEvent(accountKey, info);
            db.commitTransaction();
            notifyListeners(7);
            File f = null;

            // delete file
            f = new File(info.getJsonPath(context));
            if (f.exists()) {
                f.delete();
            }
            f = new File(AppPaths.getCurrentMovieDir(this.context), info.getFilePath());
            if (f.exists()) {
                f.delete();
                MediaScanUtil.scanDelete(this.context, f.getPath());
            }
            f = new File(AppPaths.getCurrentThumbDir(this.context), info.getThumbPath());
            if (f.exists()) {
                f.delete();
                MediaScanUtil.scanDelete(this.context, f.getPath());
            }
        } finally {
            db.endTransaction();
        }
    }

    /**
     * clean orphan motion shot file (file does not exist in the db.)
     */
    public void cleanOrphanMotionShotFiles() {
        // Same approach as cleanOrphanVideoFiles, using the motion-shot meta directory and
        // saveMotionShotEvent to re-insert unmatched files.
        AriakeDatabaseHelper db = AriakeDatabaseHelper.getInstance(context);

        // find existing files
        String accountKey = AppPreferences.getStringPref(context, PreferenceKey.AccountKey, null);
        List<MotionShotEvent> events;
        synchronized (DataAccessManager.this) {
            events = db.getAllMotionShotEvents(accountKey);
        }
        Set<String> fileNames = new HashSet<String>(events.size());
        for (MotionShotEvent e : events) {
            File jsonFile = new File(e.getJsonPath(context));
            fileNames.add(jsonFile.getName());
        }

        // find orphans = list of motion shot events that do not exist as DB events
        File directory = new File(AppPaths.getCurrentMotionShotMetaDir(context));
        if (!directory.exists() || !directory.isDirectory()) {
            return; // ignore directory
        }
        String[] files = directory.list();
        if (files == null) {
            return; // ignore directory
        }

        // search orphans
        for (String metaFile : files) {
            if (!fileNames.contains(metaFile)) {
                MotionShotEvent motionShotEvent = MotionShotEvent.loadFromFile(directory + "/" + metaFile);
                if (motionShotEvent != null) {
                    saveMotionShotEvent(motionShotEvent); // will create new motion shot event with same file content
                }
            }
        }
    }

    /**
     * update user's data.
     * 
     * @param info Profile information.
     * @param list Racket list.
     * @param options MediaItem list.
     */
    public synchronized void onUpdateData(PlayerProfile info, List<ProfileEntry> list, List<MediaItem> options) {
        // The order is shoes list, racket list, then profile. replaceOptionList and
        // replaceProfileList already post types 4 and 3, so callbacks receive each of those types
        // from both places.
        boolean isDirtyPhotoFile = false;
        if (options != null) {
            replaceOptionList(options);
            notifyListeners(4);
        }
        if (list != null) {
            replaceProfileList(list);
            notifyListeners(3);
        }

        if (info != null) {

            // Both fields are set to the current time. The millisecond value from a Calendar does
            // not depend on its time zone, so the UTC zone does not shift the id.
            info.setLastUpdated(System.currentTimeMillis());
            {
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                long t = cal.getTimeInMillis();
                info.setId(t);
            }
            // file
            if (info.getPhoneNumber() != null) {
                PlayerProfile pro = getInstance(context).getProfile();
                if (pro == null || pro.getPhoneNumber() == null
                        || !info.getPhoneNumber().equals(getInstance(context).getProfile().getPhoneNumber())) {
                    AppLogger.logDebug(TAG, "Profile photo set Dirty Mark.");
                    isDirtyPhotoFile = true;
                }
            }
            // Read before saveProfile so the old country code can be compared with the new one.
            PlayerProfile pro = getProfile();
            
            saveProfile(info);

            CoppaUtil.checkCoppaTarget(context);

            // compare between before and after
            boolean isSendManufacturers = (pro == null || info.getCountryCode().compareTo(pro.getCountryCode()) != 0);
            
            if (isSendManufacturers) {
                AppLogger.logDebug(TAG, "onUpdateData getServerInformation.");
                // Server notification state is reset before the refresh: date 0, id -1 and no
                // unread notification.
                AppPreferences.putLongPref(context, PreferenceKey.PreferencesLastServerNotifyDate, 0L);
                AppPreferences.putIntPref(context, PreferenceKey.PreferencesLastServerNotifyID, -1);
                AppPreferences.putBooleanPref(context, PreferenceKey.PreferencesHasUnreadNotification, false);
                // updateServerInfo runs on a new background thread. ServerAccessException is
                // swallowed, so a failed refresh leaves no trace here.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ServerAccessManager sam = ServerAccessManager.getInstance(context);
                        try {
                            sam.updateServerInfo();
                        } catch (ServerAccessException e) {

                        }
                    }
                }).start();
            }
            
            notifyListeners(0);
        }

        // Runs even when info is null, so a shoes-only or racket-only update still sets the
        // profile property dirty flag when COPPA is Confirmed.
        if (CoppaUtil.checkCoppaTarget(context) == CoppaState.Confirmed) {
            // property:cloud
            AppPreferences.putBooleanPref(context, PreferenceKey.ProfilePropDirtyFlg, true);

            // property:file
            if (isDirtyPhotoFile) {
                // Photo
                setProfilePhotoStatus(SyncState.DIRTY_UPDATE);
            }
        } else {
            AppLogger.logDebug(TAG, "Exclude the profile data from uploaded");
        }
    }

    /**
     * Get all player information.
     * 
     * @return Profile data.
     */
    public synchronized ArrayList<PlayerProfile> getProfiles() {
        AriakeDatabaseHelper db = AriakeDatabaseHelper.getInstance(context);
        // Returns every user row in the database, not only the current account's.
        ArrayList<PlayerProfile> list = db.getAllUsers();
        return list;
    }

    /**
     * Get MediaItem list from the DB.
     * 
     * @return Shoes name list.
     */
    public synchronized List<MediaItem> getOptions() {
        AriakeDatabaseHelper db = AriakeDatabaseHelper.getInstance(context);
        String accountKey = AppPreferences.getStringPref(context, PreferenceKey.AccountKey, null);
        // The media item list is stored through the helper's shoes table.
        List<MediaItem> list = db.getShoes(accountKey);
        return list;
    }

    /**
     * replace shoes list.
     * 
     * @param list Shoes media list.
     */
    public synchronized void replaceOptionList(List<MediaItem> list) {
        AriakeDatabaseHelper db = AriakeDatabaseHelper.getInstance(context);
        String accountKey = AppPreferences.getStringPref(context, PreferenceKey.AccountKey, null);
        // The old list is read before the transaction. Every old row is then deleted and the new
        // list inserted, so the stored list ends up equal to the argument.
        List<MediaItem> oldList = db.getShoes(accountKey);

        db.beginTransaction();
        try {
            for (MediaItem info : oldList) {
                db.deleteShoes(accountKey, info);
            }
            for (MediaItem item : list) {
                // Copies only duration, name and path into a fresh item; other fields of the
                // caller's items are not stored.
                MediaItem info = new MediaItem();
                info.setDuration(item.getDuration());
                info.setName(item.getName());
                info.setPath(item.getPath());
                db.insertShoes(accountKey, info);
            }
            db.commitTransaction();
            notifyListeners(4);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * insert racket list to the DB.
     * 
     * @param list Racket list.
     */
    public synchronized void replaceProfileList(List<ProfileEntry> list) {
        AriakeDatabaseHelper db = AriakeDatabaseHelper.getInstance(context);
        String accountKey = AppPreferences.getStringPref(context, PreferenceKey.AccountKey, null);
        // Replaces the whole racket list: all stored markers are deleted and each entry is
        // inserted with its id, timestamp and label.
        List<Marker> oldList = db.getRackets(accountKey);

        db.beginTransaction();
        try {
            for (Marker info : oldList) {
                db.deleteRacket(accountKey, info);
            }
            for (ProfileEntry info : list) {
                db.insertRacket(accountKey, info.id, info.timestamp, info.label);
            }
            db.commitTransaction();
            notifyListeners(3);
        } finally {
            db.endTransaction();
        }
    }

    // API: ProfileDataFragment & getProfile extends
    /**
     * Get User information by SecureUtil object.
     * 
     * @param mKey SecureUtil object.
     * @return Profile information.
     */
    public synchronized PlayerProfile getProfileByKey(SecureUtil mKey) {
        AriakeDatabaseHelper db = AriakeDatabaseHelper.getInstance(context);
        String accountKey = AppPreferences.getStringPref(context, PreferenceKey.AccountKey, null);
        // Uses the caller's SecureUtil instead of the account's, unlike getProfile.
        PlayerProfile info = db.findUser(accountKey, mKey);
        return info;
    }

    /**
     * get profile photo path.
     * 
     * @return profile photo path.
     */
    public synchronized String getProfilePhotoPath() {
        String accountKey = AppPreferences.getStringPref(context, PreferenceKey.AccountKey, null);
        PlayerProfile profile = AriakeDatabaseHelper.getInstance(context).findUser(accountKey, SecureUtilHolder.getForAccount(context));
        // Returns the profile's phone number field, which this class uses as the photo path, or
        // null with no profile.
        if (profile != null) {
            return profile.getPhoneNumber();
        }
        return null;
    }

    /**
     * Not synchronized itself; getProfile takes the lock. True only for an existing profile whose
     * isComplete returns true.
     */
    public boolean isProfileReady() {
        PlayerProfile profile = getProfile();
        return profile != null && profile.isComplete();
    }

    // API: ServerSyncManager

    /**
     * Replace the master racket list.
     * 
     * @param sync Information of the maker list.
     */
    public synchronized void saveMasterRacketList(MakerList sync) {
        AriakeDatabaseHelper db = AriakeDatabaseHelper.getInstance(context);
        db.beginTransaction();
        try {
            // Every master racket row is replaced. The list version preference is written only
            // after commit succeeds, so a failed save keeps the old version value. A null rackets
            // list throws in the loop.
            db.deleteAllMasterRackets();
            for (Racket c : sync.rackets) {
                db.insertMasterRacket(c);
            }
            db.commitTransaction();
            AppPreferences.putStringPref(context, PreferenceKey.PreferencesMasterRacketListVersionFor3G, sync.name);
        } finally {
            db.endTransaction();
        }
    }

    // API: DayFragment

    /**
     * Update day meta map.
     * 
     * @param year Year information.
     * @param month Month information.
     * @param day Day information.
     * @param photoPath Photo data path.
     */
    public synchronized void saveDayMeta(final int year, final int month, final int day, String photoPath) {
        // A null photo path throws InvalidParameterException. An empty-path marker, as tested by
        // DayMeta.isEmptyPath, is accepted.
        if (photoPath == null) {
            AppLogger.logError(TAG, "invalid param.");
            throw new InvalidParameterException();
        }

        // query
        DayMeta dayMeta = getDayMeta(year, month, day);
        // A missing row gets a new DayMeta dated at midnight UTC of that day. Its id stays -1,
        // which later selects insert.
        if (dayMeta == null) {
            // non exists
            dayMeta = new DayMeta();
            Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            utc.clear();
            utc.set(year, month, day);
            dayMeta.setDate(utc.getTimeInMillis());
        }

        // update DB data
        if (CoppaUtil.checkCoppaTarget(context) == CoppaState.Confirmed) {
            // property:cloud
            if (DayMeta.isEmptyPath(photoPath) && !DayMeta.isEmptyPath(dayMeta.getPhotoPath()) && dayMeta.getIdleTime() != 0L) {
                // delete case : meta exists and usn exists
                dayMeta.setPhotoSyncStatus(SyncState.DIRTY_DELETE);
            } else if (!DayMeta.isEmptyPath(photoPath)) {
                // modify case
                dayMeta.setPhotoSyncStatus(SyncState.DIRTY_UPDATE);
            }
            dayMeta.setPhotoDirty(true);
        } else {
            AppLogger.logDebug(TAG, "Exclude DayMeta from uploaded");
        }

        // property:file
        dayMeta.setPhotoPath(photoPath);

        AriakeDatabaseHelper db = AriakeDatabaseHelper.getInstance(context);
        String accountKey = AppPreferences.getStringPref(context, PreferenceKey.AccountKey, null);
        db.beginTransaction();
        try {
            // An id of -1 marks a row not yet stored.
            if (dayMeta.getId() == -1) {
                // insert db
                db.insertDayMeta(accountKey, dayMeta);
            } else {
                // update db
                db.updateDayMetaWithoutFlags(accountKey, dayMeta);
            }
            db.commitTransaction();
            notifyListeners(5);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Writes the given id as the session repository USN. With no account key stored, nothing is
     * written.
     */
    public synchronized void clearDayMeta(long id) {
        String accountKey = AppPreferences.getStringPref(context, PreferenceKey.AccountKey, null);
        if (accountKey != null) {
            try {
                AriakeDatabaseHelper.getInstance(context).beginTransaction();
                AriakeDatabaseHelper.getInstance(context).updateSessionRepositoryUsn(accountKey, id);
                AriakeDatabaseHelper.getInstance(context).commitTransaction();
            } finally {
                AriakeDatabaseHelper.getInstance(context).endTransaction();
            }
        }
    }

    /**
     * The user id serves both as the encryption key source for SecureUtilHolder.replace and as the
     * account key for the database rows below.
     */
    public synchronized void onSignIn(SignInInfo item, PlayerProfile info) {
        
        String accountKeyOld = item.getUserId();
        SecureUtil util = SecureUtilHolder.replace("2.0.0", item.getUserId());
        // Stores the version of the new SecureUtil so later runs know which encryption version
        // encrypted the profile.
        AppPreferences.putStringPref(context, PreferenceKey.PreferencesProfileEncryptionVersion, util.getVersion());

        // before deleting preference, keep guest id for merging data
        String mGuestAccountKeyOld = null;
        if (item.getSignInType() == SignInInfo.SignInType.PromotionToUser) {
            mGuestAccountKeyOld = AppPreferences.getStringPref(context, PreferenceKey.GuestIdHash, null);
        }
        // Preferences written in this block are not part of the database transaction, so they stay
        // even if commit is never reached.
        try {
            AriakeDatabaseHelper db = AriakeDatabaseHelper.getInstance(context);
            db.beginTransaction();
            // put the value from SignInInfo to preference and DB
            AppPreferences.saveSignInInfo(context, item, mGuestAccountKeyOld);
            db.insertSignInInfo(item, mGuestAccountKeyOld);

            if (info != null) {
                boolean countryChange = true;
                // countryChange is false only when the given profile has no photo path stored in
                // its phone number field.
                if (info.getPhoneNumber() == null) {
                    countryChange = false;
                }

                if (item.getSignInType() == SignInInfo.SignInType.PromotionToUser) {
                    // has GuestInfo ?
                    if (db.hasServerSyncInfo(accountKeyOld)) {
                        db.deleteServerSyncInfo(mGuestAccountKeyOld);
                    } else {
                        db.updateServerSyncUserHashId(mGuestAccountKeyOld, accountKeyOld);
                    }
                    // The guest user row is removed. The signed-in profile is inserted only if the
                    // user has no profile under a SecureUtil made from the user id.
                    db.deleteUser(mGuestAccountKeyOld);
                    {
                        // has User info ?
                        PlayerProfile existingProfile = db.findUser(accountKeyOld, SecureUtilHolder.createInstance(item.getUserId()));
                        if (existingProfile == null) {
                            db.insertUser(accountKeyOld, info);
                        }
                    }
                    // migrate all instance guestId -> userId
                    db.migrateUserHashId(mGuestAccountKeyOld, accountKeyOld);
                } else {
                    // A normal sign-in creates sync info and inserts the profile directly.
                    db.createServerSyncInfo(accountKeyOld, countryChange);
                    db.insertUser(accountKeyOld, info);
                }
            } else {
                // With no profile given, sync info is created with the flag false and no user row
                // is written.
                db.createServerSyncInfo(accountKeyOld, false);
            }

            AppPreferences.putBooleanPref(context, PreferenceKey.IsSignIn, true);
            db.commitTransaction();
        } finally {
            AriakeDatabaseHelper.getInstance(context).endTransaction();
        }
        // Type 8 is posted after the transaction ends; callbacks see the new account state.
        notifyListeners(8);
    }

    public synchronized boolean migrateUserData() {
        AriakeDatabaseHelper db = AriakeDatabaseHelper.getInstance(context);
        String accountKey = AppPreferences.getStringPref(context, PreferenceKey.AccountKey, null);

        db.beginTransaction();
        try {
            // Runs migrateDayMetaPhotoPath for the account in its own transaction, before the
            // profile photo step.
            db.migrateDayMetaPhotoPath(accountKey);
            db.commitTransaction();
        } finally {
            db.endTransaction();
        }

        final String photoPath = getProfilePhotoPath();
        if (photoPath != null) {
            // Keeps only the text after the last slash, for example "dir/sub/photo.jpg" becomes
            // "photo.jpg". A path with no slash is left as it is.
            int index = photoPath.lastIndexOf("/");
            if (index != -1) {
                String migratedPath = photoPath.substring(index + 1); // remove directory path
                AppLogger.logDebug(TAG, "[migratePhotoPath] profile : " + photoPath + " -> " + migratedPath);
                updatePhotoPath(migratedPath);
            }
        }
        // Returns true whenever no exception is thrown.
        return true;
    }

    /**
     * Update status of photo file.
     * @param status status of photo file.
     */
    public synchronized void setProfilePhotoStatus(SyncState status) {
        AppLogger.logDebug(TAG, "setPhotoFileStatus. status:" + status);

        // save
        AppPreferences.putStringPref(context, PreferenceKey.ProfilePhotoFileSyncStatus, status.name());
    }
    
    public synchronized void setBackgroundPhotoStatus(SyncState status) {
        AppLogger.logDebug(TAG, "[setProfileBackgroundPhotoStatus] " + status);

        // property:file
        AppPreferences.putStringPref(context, PreferenceKey.ProfileBackgroundPhotoFileSyncStatus, status.name());
    }

    public synchronized int getDayShotCount(DailySummary summary) {
        // Counted from the CacheManager, not from the database.
        return CacheManager.getInstance(context).getDayShotCount(summary);
    }

    // API : FirmwareUpdateService
    /**
     * Copy the database files under the given folder, if enabled.
     * @param path Base folder path.
     */
    public synchronized void restoreDatabase(String path) {
        if (MAKE_DATAFILE) {
            try {
                AppLogger.logDebug(TAG, path + "Database/");
                // Calls the helper's backupDatabase with the folder plus Database/. The path is
                // joined by concatenation, so "base/" gives "base/Database/" while "base" gives
                // "baseDatabase/". An IOException is printed and swallowed.
                AriakeDatabaseHelper.getInstance(context).backupDatabase(path + "Database/");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized List<ShotData> getUnuploadedShotData() {
        AriakeDatabaseHelper db = AriakeDatabaseHelper.getInstance(context);
        String accountKey = AppPreferences.getStringPref(context, PreferenceKey.AccountKey, null);
        // Filters the account's shots by the helper's UNUPLOAD status.
        List<ShotData> datas = db.getShotDataByUploadStatus(accountKey, AriakeDatabaseHelper.UploadStatus.UNUPLOAD);
        return datas;
    }

    public synchronized void backupDatabase(String path) {
        AppLogger.logDebug(TAG, "putDataFile " + path);
        try {
            // Calls the helper's restoreDatabase with the same Database/ folder form; IOException
            // is printed and swallowed.
            AriakeDatabaseHelper.getInstance(context).restoreDatabase(path + "Database/");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Not synchronized. The migrator runs for the user id hash in both lower and upper case using
     * Locale.UK, and for the guest hash exactly as stored; a hash with no preference is skipped.
     */
    public void startMigration2() {
        UserDataMigrator mig = new UserDataMigrator(context);
        AppLogger.logDebug(TAG, "called startMigration().");

        String userIdHash = AppPreferences.getStringPref(context, PreferenceKey.Migration_UserId_Hash, null);
        if (userIdHash != null) {
            mig.migrate2(userIdHash.toLowerCase(Locale.UK));
            mig.migrate2(userIdHash.toUpperCase(Locale.UK));
        }
        String guestIdHash = AppPreferences.getStringPref(context, PreferenceKey.Migration_GuestId_Hash, null);
        if (guestIdHash != null) {
            mig.migrate2(guestIdHash);
        }

    }

    /**
     * Writes the stored sign-in info and promotion flag to the preferences, then rebuilds the
     * summary cache from every shot of that user id and posts type 8.
     */
    public synchronized void restoreUserData(String userId) {
        SignInInfo item = AriakeDatabaseHelper.getInstance(context).getSignInInfo(userId);
        boolean flag = AriakeDatabaseHelper.getInstance(context).isUserPromotionChecked(userId);
        String hashId = AriakeDatabaseHelper.getInstance(context).getMigrationGuestHashId(userId);
        AppPreferences.saveSignInInfo(context, item, hashId);
        AppPreferences.putBooleanPref(context, PreferenceKey.UserPromotionCheckFlag, flag);

        List<ShotData> sds = AriakeDatabaseHelper.getInstance(context).getAllShotData(userId);
        CacheManager.resetCache(context);
        CacheManager.getInstance(context).addShots(sds);

        notifyListeners(8);
    }

    public synchronized void deleteUserData(String userId) {
        try {
            AriakeDatabaseHelper.getInstance(context).beginTransaction();
            // The user's folder is deleted inside the database transaction, but file deletion is
            // not undone if commit fails; the cache is reset either way.
            AriakeDatabaseHelper.getInstance(context).deleteAllUserData(userId);
            AppPaths.deleteRecursively(AppPaths.getUserDir(context, userId));
            CacheManager.resetCache(context);

            AriakeDatabaseHelper.getInstance(context).commitTransaction();
        } finally {
            AriakeDatabaseHelper.getInstance(context).endTransaction();
        }
    }

    /**
     * Null or empty input is logged and ignored. isDirty must be non-null when COPPA is Confirmed,
     * since its booleanValue is read later.
     */
    public synchronized void saveShotDataList(List<ShotData> data, Boolean isDirty) {
        if (data == null || data.isEmpty()) {
            AppLogger.logError(TAG, "invalid param. data is null.");
            return;
        }
        AriakeDatabaseHelper db = AriakeDatabaseHelper.getInstance(context);
        String accountKey = AppPreferences.getStringPref(context, PreferenceKey.AccountKey, null);
        Boolean entityDirty = isDirty;

        // exclude from upload unless COPPA state is confirmed
        if (CoppaUtil.checkCoppaTarget(context) != CoppaState.Confirmed) {
            AppLogger.logDebug(TAG, "Exclude shot data from uploaded");
            // Any COPPA state other than Confirmed forces the dirty flag true for shots at or
            // after the threshold.
            entityDirty = true;
        }
        // Shots whose impact id is below this threshold are always stored with the flag true,
        // whatever isDirty is.
        final long coppaThresholdMillis = CoppaUtil.getCoppaThresholdMillis(context);

        // Sort data
        Collections.sort(data, new Comparator<ShotData>() {
            private int compareShots(ShotData lha, ShotData rhs) {
                int comp_id = Long.valueOf(lha.getImpactId()).compareTo(Long.valueOf(rhs.getImpactId()));
                if (comp_id == 0) {
                    // udid check
                    return lha.getUdid().compareTo(rhs.getUdid());
                }
                return comp_id;
            }

            @Override
            public int compare(ShotData lha, ShotData rhs) {
                return compareShots(lha, rhs);
            }
        });
        final long shotDataMinimumUtc = data.get(0).getImpactId();
        final long ShotDataMaximummUtc = data.get(data.size() - 1).getImpactId();

        // The input is reversed to descending order. Among input duplicates, the first one met in
        // this order is kept.
        Collections.reverse(data);

        // The binary search below needs this stored list sorted by the same impact-id-then-udid
        // order; a null list skips deduplication entirely.
        List<ShotData> list = db.getShotDataList(accountKey, shotDataMinimumUtc, ShotDataMaximummUtc, null, false);
        List<ShotData> updateList = null;
        if (list != null) {
            updateList = new ArrayList<ShotData>();

            // remove duplicate index
            List<ShotData> deleteTarget = new ArrayList<ShotData>(); // remove target list (partial)
            Set<String> addRequired = new HashSet<String>(); // check if item added or not
            for (ShotData rsd : data) {
                // The key joins impact id and udid as text, for example impact 1000 and udid "A1"
                // give "1000A1". A key seen before marks an input duplicate, which is dropped.
                if (!addRequired.add(String.valueOf(rsd.getImpactId()) + rsd.getUdid())) {
                    AppLogger.logDebug(TAG, "remove shot time:" + rsd.getImpactId());
                    // second time, not add
                    deleteTarget.add(rsd);
                } else {
                    // first time

                    // find items already stored
                    int index = Collections.binarySearch(list, rsd, new Comparator<ShotData>() {
                        private int compareShots(ShotData lha, ShotData rhs) {
                            int comp_id = Long.valueOf(lha.getImpactId()).compareTo(Long.valueOf(rhs.getImpactId()));
                            if (comp_id == 0) {
                                // udid check
                                return lha.getUdid().compareTo(rhs.getUdid());
                            }
                            return comp_id;
                        }

                        @Override
                        public int compare(ShotData lha, ShotData rhs) {
                            return compareShots(lha, rhs);
                        }
                    });

                    // A match means the shot is already stored. A higher new index updates the row
                    // and keeps its stored timestamp. An equal or lower one is dropped: stored 3
                    // with new 5 updates, while stored 5 with new 5 is dropped.
                    if (index >= 0) {
                        ShotData osd = list.get(index);
                        if (osd.getIndex() < rsd.getIndex()) {
                            // new value is bigger -> update call
                            rsd.setTimestamp(osd.getTimestamp());

                            AppLogger.logDebug(TAG, "update shot time:" + rsd.getImpactId());
                            updateList.add(rsd);
                        } else {
                            // new value is smaller -> remove from list target
                            AppLogger.logDebug(TAG, "remove shot time:" + rsd.getImpactId());
                            deleteTarget.add(rsd);
                        }
                    }
                }

            }

            // remove partial
            data.removeAll(deleteTarget);
            data.removeAll(updateList);
        }

        // db transaction start
        db.beginTransaction();
        try {
            for (ShotData sd : data) {
                // A shot on a day with no DayMeta creates one dated at the impact time. It is
                // flagged FIXED and given a random Resource:: photo, chosen as in deleteDayData.
                if (db.findDayMetaByTime(accountKey, sd.getImpactId()) == null) {
                    DayMeta dailyMeta = new DayMeta();
                    dailyMeta.setDate(sd.getImpactId());
                    dailyMeta.setFlag(DayMeta.DayMetaFlag.FIXED);
                    int counts = DayMeta.CourtSurfaceInfo.countPresets();
                    int resources = DayMeta.CourtSurfaceInfo.getPresetSlotCount();
                    Random random = new Random();
                    int ran = random.nextInt(counts) + resources;
                    String resourceCourtSurface = "Resource::" + Integer.toString(ran);
                    dailyMeta.setPhotoPath(resourceCourtSurface);
                    db.insertDayMeta(accountKey, dailyMeta);
                }

                if (sd.getImpactId() < coppaThresholdMillis) {
                    db.insertShotData(accountKey, sd, true);
                } else {
                    db.insertShotData(accountKey, sd, entityDirty.booleanValue());
                }
            }

            // Updated rows pass false as the third argument and the same threshold rule for the
            // dirty flag as inserts.
            if (updateList != null) {
                // update duplicate data
                for (ShotData rsd : updateList) {
                    if (rsd.getImpactId() < coppaThresholdMillis) {
                        db.updateShotData(accountKey, rsd, false, true);
                    } else {
                        db.updateShotData(accountKey, rsd, false, entityDirty.booleanValue());
                    }
                }
            }
            db.commitTransaction();
            // Only inserted shots reach the cache; updated rows are not added again. Type 2 is
            // posted after the commit.
            CacheManager.getInstance(context).addShots(data);
            notifyListeners(2);

        } finally {
            // transaction end
            db.endTransaction();
        }
    }

    public synchronized void refreshShotData() {
        String accountKey = AppPreferences.getStringPref(context, PreferenceKey.AccountKey, null);
        if (accountKey == null) {
            return;
        }
        AriakeDatabaseHelper db = AriakeDatabaseHelper.getInstance(context);
        // Rebuilds the cache from the database only when the cached total shot count differs from
        // the stored count. Equal counts with different content keep the current cache.
        long shotCount = db.countShotData(accountKey);
        if (CacheManager.getInstance(context).getTotalSummary().getShotCount() != shotCount) {
            CacheManager.resetCache(context);
            List<ShotData> sds = AriakeDatabaseHelper.getInstance(context).getAllShotData(accountKey);
            CacheManager.getInstance(context).addShots(sds);
        }
    }

    public synchronized List<Tag> getTags(long start, long end) {
        String accountKey = AppPreferences.getStringPref(context, PreferenceKey.AccountKey, null);
        AriakeDatabaseHelper db = AriakeDatabaseHelper.getInstance(context);
        // Returns the account's tags within the start and end bounds.
        List<Tag> tag = db.getTags(accountKey, start, end);
        return tag;
    }


    public synchronized Tag saveTag(Tag info, boolean isDirty) {
        AriakeDatabaseHelper db = AriakeDatabaseHelper.getInstance(context);
        String accountKey = AppPreferences.getStringPref(context, PreferenceKey.AccountKey, null);
        boolean entityDirty = isDirty;

        if (CoppaUtil.checkCoppaTarget(context) != CoppaState.Confirmed) {
            AppLogger.logDebug(TAG, "Exclude DayMeta(Tag) from uploaded");
            entityDirty = true;
        }

        db.beginTransaction();
        try {
            // The row id returned by insertTag is stored as the tag's timestamp. No notification
            // is posted.
            long id = db.insertTag(accountKey, info, entityDirty);
            info.setTimestamp(id);
            db.commitTransaction();
        } finally {
            db.endTransaction();
        }
        return info;
    }

    public synchronized Summary getTotalSummary() {
        // Cache-backed; reflects only the shots CacheManager has been given.
        return CacheManager.getInstance(context).getTotalSummary();
    }

    public synchronized void clearSummaryCache() {
        // Resets the cache without reloading it; summaries stay empty until shots are added again,
        // for example through refreshShotData.
        CacheManager.resetCache(context);
    }

    public synchronized Summary getSummary(int year) {
        CacheManager cm = CacheManager.getInstance(context);
        // Year totals come from CacheManager, not from a database query.
        Summary result = cm.getYearSummary(year);
        return result;
    }
    
    public synchronized Summary getSummaryRange(int year, int month) {
        // Month totals come from CacheManager for the given year and month.
        Summary result = CacheManager.getInstance(context).getMonthSummary(year, month);
        return result;
    }
    
    /**
     * Whether data updated
     */
    public synchronized boolean hasDirtyData() {
        AriakeDatabaseHelper db = AriakeDatabaseHelper.getInstance(context);
        String accountKey = AppPreferences.getStringPref(context, PreferenceKey.AccountKey, null);

        boolean isDirty = false;
        String source = null;

        // sync:property(dirty) -> true
        if (AppPreferences.getBooleanPref(context, PreferenceKey.ProfilePropDirtyFlg, false)) {
            isDirty = true;
            source = "profile";
        } else if (db.hasUnuploadedTags(accountKey)) {
            isDirty = true;
            source = "DayMeta(Tag)";
        } else if (db.findDayMetaByUsn(accountKey, 0L) != null) {
            isDirty = true;
            source = "DayMeta";
        } else if (db.findUnsyncedDayMeta(accountKey) != null) {
            isDirty = true;
            source = "DayMeta(Photo or Comment)";
        } else if (db.hasPendingShotData(accountKey)) {
            isDirty = true;
            source = "ShotData";
        }

        if (isDirty) {
            AppLogger.logDebug(TAG, "dirty source:" + source + ".");
        }
        return isDirty;
    }

    public synchronized void saveDayMetaRecord(DayMeta dayMeta) {
        AriakeDatabaseHelper db = AriakeDatabaseHelper.getInstance(context);
        String accountKey = AppPreferences.getStringPref(context, PreferenceKey.AccountKey, null);

        // if coppa, all data registered as fixed
        if (CoppaUtil.checkCoppaTarget(context) != CoppaState.Confirmed) {
            dayMeta.setFlag(DayMeta.DayMetaFlag.FIXED);
            AppLogger.logDebug(TAG, "Exclude DayMeta from uploaded");
        }
        db.beginTransaction();
        try {
            if (dayMeta.getId() == -1) {
                db.insertDayMeta(accountKey, dayMeta);
            } else {
                db.updateDayMetaWithoutFlags(accountKey, dayMeta);
            }
            db.commitTransaction();
            notifyListeners(5);
        } finally {
            db.endTransaction();
        }
    }

    public long getNextDayTimestamp(int year, int month, int day) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.clear();
        cal.set(year, month, day);
        List<Long> days = CacheManager.getInstance(context).listDayMillis();
        // binarySearch needs the cached day list in ascending order. With days [d0, d1, d2], a
        // query for d1 gives index 1 and returns d2. A query for d2, the last entry, or a day not
        // in the list returns -1.
        int index = Collections.binarySearch(days, cal.getTimeInMillis());
        if (index < 0 || index >= (days.size() - 1)) {
            return -1; // invalid index, not found or last
        }
        return days.get(index + 1);
    }

    public long getPreviousDayTimestamp(int year, int month, int day) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.clear();
        cal.set(year, month, day);
        List<Long> days = CacheManager.getInstance(context).listDayMillis();
        int index = Collections.binarySearch(days, cal.getTimeInMillis());
        // Index 0 means the first day, and a negative index means not found, so both return -1.
        // With days [d0, d1, d2], a query for d1 returns d0.
        if (index <= 0) {
            return -1; // invalid index, not found or first
        }
        return days.get(index - 1);
    }

    /**
     * Sets the racket model of the marker to the sensor.
     * 
     * @param s Sensor information.
     * @param h Racket marker.
     */
    public synchronized void updateSensorWithModel(MatchInfo s, Marker h) {
        // Only the marker is checked here. The sensor is checked in updateSensorModel, which this
        // synchronized method re-enters.
        if (h == null || h.getId() == -1) {
            AppLogger.logError(TAG, "invalid param.");
            return;
        }
        updateSensorModel(s, h.getCategory().getModelId());
    }

    public synchronized void updatePhotoPath(String filePath) {
        // clearFile is only checked for null below; the full filePath is what gets stored.
        String clearFile = new File(filePath).getName();
        File ofile = null;
        AriakeDatabaseHelper db = AriakeDatabaseHelper.getInstance(context);
        String accountKey = AppPreferences.getStringPref(context, PreferenceKey.AccountKey, null);
        PlayerProfile pr = db.findUser(accountKey, SecureUtilHolder.getForAccount(context));
        String photoName = null;
        if (pr != null) {
            if (pr.getPhoneNumber() != null) {
                // The stored path is read from the profile's phone number field and compared whole
                // with the new path, so an unchanged path writes nothing.
                ofile = new File(pr.getPhoneNumber());
                photoName = ofile.getPath();
            }
        }
        // A path that differs from the stored path is saved. A profile that does not exist causes a
        // NullPointerException here.
        if ((clearFile != null) && (!filePath.equals(photoName))) {
            pr.setPhoneNumber(filePath);
            db.beginTransaction();
            try {
                db.updateUser(accountKey, pr);
                db.commitTransaction();
            } finally {
                db.endTransaction();
            }
        }
    }
}

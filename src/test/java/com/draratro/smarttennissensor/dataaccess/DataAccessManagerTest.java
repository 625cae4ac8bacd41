/*
 * Exercises DataAccessManager over a real SQLite database under Robolectric. It covers saving
 * synced shots with duplicates dropped, reading them by range, day and month, saving and deleting
 * day notes and video events, deleting a day, and keeping videos across a guest-to-user sign-in.
 * setUp clears three singletons by reflection so each test starts with fresh managers, sets the
 * account key before the manager is created, and registers a content provider for the media
 * authority. Ranges run from day, midnight UTC, to day + 86399999, the last millisecond of that
 * day.
 */
package com.draratro.smarttennissensor.dataaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.draratro.smarttennissensor.app.AppPreferences;
import com.draratro.smarttennissensor.app.signinprocess.SignInInfo;
import com.draratro.smarttennissensor.data.DayMeta;
import com.draratro.smarttennissensor.data.PlayerProfile;
import com.draratro.smarttennissensor.data.ShotData;
import com.draratro.smarttennissensor.data.VideoEvent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataAccessManagerTest {
    private Context context;
    private DataAccessManager dam;
    private long day;   // 2024-03-05 00:00 UTC

    @Before
    public void setUp() throws Exception {
        // Each manager is cached in a private static instance field; without clearing them a test
        // would get the previous test's objects.
        for (Class<?> c : new Class<?>[]{DataAccessManager.class, AriakeDatabaseHelper.class, CacheManager.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        CacheManager.resetCache(RuntimeEnvironment.getApplication());
        context = RuntimeEnvironment.getApplication();
        // Rows are kept per account, so the key is set before the manager is created and anything
        // is saved.
        AppPreferences.putStringPref(context, AppPreferences.PreferenceKey.AccountKey, "user-hash");
        dam = DataAccessManager.getInstance(context);
        // the media store that MediaScanUtil.scanDelete updates
        Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() zeroes the time-of-day fields, so the value is exactly midnight UTC; Calendar
        // counts month 2 from zero.
        utc.clear();
        utc.set(2024, 2, 5);
        day = utc.getTimeInMillis();
    }

    /**
     * The impact id is the shot's time; every other text field is fixed, so the shots differ only
     * in time, udid and index.
     */
    private static ShotData shot(long time, String udid, int index) {
        ShotData s = new ShotData();
        s.setImpactId(time);
        s.setUdid(udid);
        s.setIndex(index);
        s.setRacketModel("R1");
        s.setRacketSerial("1");
        s.setSensorType("T");
        s.setSensorModel("M");
        s.setSensorSerial("S");
        s.setEngineVersion("1.0");
        return s;
    }

    /** Sync job: shots saved once (duplicates dropped), then read back by range, day and month. */
    @Test
    public void savesShotsAndReadsThemByRangeDayAndMonth() {
        // t is 10 hours after midnight. Shots at t, t+30 s and t+90 s are distinct; the fourth
        // repeats the first exactly and is dropped, leaving three.
        long t = day + 10 * 3600000L;
        dam.saveShotDataList(new ArrayList<ShotData>(Arrays.asList(
                shot(t, "A", 1), shot(t + 30000, "A", 1), shot(t + 90000, "A", 1), shot(t, "A", 1))), false);
        // a second sync of a stored shot is not added again
        dam.saveShotDataList(new ArrayList<ShotData>(Arrays.asList(shot(t + 90000, "A", 1))), false);

        List<ShotData> range = dam.getShotData(day, day + 86399999L);
        assertEquals(3, range.size());
        // The first result is the shot at t, the earliest one saved.
        assertEquals(t, range.get(0).getImpactId());
        assertEquals(3, dam.getDailySummary(2024, 2, 5).getShotCount(context));
        // t and t+30 s fall in the same minute and t+90 s in the next, so two minutes hold shots.
        assertEquals(2, dam.getDailySummary(2024, 2, 5).getPlayTime(context));   // minutes with shots
        // The month total counts the same three shots, as all of them lie on the test day.
        assertEquals(3, dam.getSummaryRange(2024, 2).getShotCount());
        // The day meta made for the shot day has a resource key as its photo rather than a file
        // path.
        assertTrue(DayMeta.isResourceKey(dam.getDayMeta(2024, 2, 5).getPhotoPath()));
    }

    /** Day notes and a video event are saved, read back and deleted. */
    @Test
    public void savesAndDeletesDayNotesAndVideoEvent() {
        // One hour after midnight, inside the day range read below.
        long t = day + 3600000L;
        dam.saveShotDataList(new ArrayList<ShotData>(Arrays.asList(shot(t, "A", 1))), false);
        DayMeta meta = dam.getDayMeta(2024, 2, 5);
        meta.setComment("good day");
        dam.saveDayMetaRecord(meta);
        assertEquals("good day", dam.getDayMeta(2024, 2, 5).getComment());

        VideoEvent video = new VideoEvent();
        video.setStartTime(t);
        video.setEndTime(t + 5000);
        video.setLabel("A");
        video.setFilePath("clip.mp4");
        video.setDuration(5000);
        video.setVideoWidth(1280);
        video.setVideoHeight(720);
        video.setThumbPath("clip.jpg");
        dam.saveVideoEvent(video);
        List<VideoEvent> videos = dam.getVideoEvents(day, day + 86399999L);
        assertEquals(1, videos.size());
        assertEquals(5000, videos.get(0).getDuration());
        assertEquals("clip.mp4", videos.get(0).getFilePath());
        // Saving a video event also writes a JSON file at getJsonPath, read back here with the
        // same duration.
        assertEquals(5000, VideoEvent.loadFromFile(video.getJsonPath(context)).getDuration());

        dam.deleteVideoEvent(videos.get(0), context);
        assertEquals(0, dam.getVideoEvents(day, day + 86399999L).size());

        dam.deleteDayData(2024, 2, 5);
        // The day deletion completes through work posted to the main looper, so the looper is
        // idled before checking.
        shadowOf(Looper.getMainLooper()).idle();
        // After the deletion the day's meta comes back without the comment.
        assertNull(dam.getDayMeta(2024, 2, 5).getComment());
        assertEquals(0, dam.getShotData(day, day + 86399999L).size());
    }

    /** Saves a one-second video event of the test day. */
    private void saveVideoOfTheDay() {
        VideoEvent video = new VideoEvent();
        // Starts 1 s and ends 2 s after midnight, inside the day range the tests query.
        video.setStartTime(day + 1000);
        video.setEndTime(day + 2000);
        video.setLabel("A");
        video.setFilePath("clip.mp4");
        video.setThumbPath("clip.jpg");
        dam.saveVideoEvent(video);
    }

    /** Deleting a day that has events but no DayMeta removes them instead of failing. */
    @Test
    public void deletesDayWithoutDayMeta() {
        saveVideoOfTheDay();

        // No shots were saved, so the day has a video event but no DayMeta row.
        dam.deleteDayData(2024, 2, 5);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, dam.getVideoEvents(day, day + 86399999L).size());
    }

    /** Promoting a guest to a user keeps the guest's videos. */
    @Test
    public void guestPromotionKeepsVideos() {
        // The account key and the guest id hash are both guest-hash, so the video saved next
        // belongs to the guest.
        AppPreferences.putStringPref(context, AppPreferences.PreferenceKey.AccountKey, "guest-hash");
        AppPreferences.putStringPref(context, AppPreferences.PreferenceKey.GuestIdHash, "guest-hash");
        saveVideoOfTheDay();

        PlayerProfile profile = new PlayerProfile();
        profile.setLastName("Player");
        profile.setAreaCode("JP");
        // Promotion signs the guest in as user-hash, carrying the guest's data over.
        dam.onSignIn(SignInInfo.createSen(SignInInfo.SignInType.PromotionToUser, "user-hash", "player", "1"), profile);
        // The account key is switched so that getVideoEvents reads as the new user; finding the
        // one video shows it moved with the promotion.
        AppPreferences.putStringPref(context, AppPreferences.PreferenceKey.AccountKey, "user-hash");
        assertEquals(1, dam.getVideoEvents(day, day + 86399999L).size());
    }

    /**
     * Minimal provider registered under the media authority in setUp: query, insert and getType
     * return null, delete and update report zero rows.
     */
    public static class MediaStoreProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }
}

/*
 * Keeps the app's local data in one SQLite database, Ariake.db, at schema version 7, reached
 * through a single shared helper instance. Read methods open a readable connection on each call.
 * Write methods work on the connection held in the database field, which beginTransaction opens,
 * commitTransaction marks successful, and endTransaction ends and closes. Shots, tags, events, day
 * notes, sensors, rackets and shoes are stored per user hash, profile fields in Users are stored
 * as strings encrypted by SecureUtil, and ServerSyncInfo and SignInInfo hold per-account sync
 * counters and sign-in details. onUpgrade moves older layouts forward step by step and, at version
 * 7, copies account data out of app preferences into the new tables.
 */
package com.draratro.smarttennissensor.dataaccess;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.AppPreferences;
import com.draratro.smarttennissensor.app.ProgressActivity;
import com.draratro.smarttennissensor.app.signinprocess.SignInInfo;
import com.draratro.smarttennissensor.data.DailyStats;
import com.draratro.smarttennissensor.data.DayMeta;
import com.draratro.smarttennissensor.data.LocalizedText;
import com.draratro.smarttennissensor.data.MatchInfo;
import com.draratro.smarttennissensor.data.Marker;
import com.draratro.smarttennissensor.data.MediaItem;
import com.draratro.smarttennissensor.data.MotionShotEvent;
import com.draratro.smarttennissensor.data.PlayerProfile;
import com.draratro.smarttennissensor.data.RacketModel;
import com.draratro.smarttennissensor.data.RacketSeries;
import com.draratro.smarttennissensor.data.ShotData;
import com.draratro.smarttennissensor.data.Tag;
import com.draratro.smarttennissensor.data.TimedRecord;
import com.draratro.smarttennissensor.data.VideoEvent;
import com.draratro.smarttennissensor.data.VideoFile;
import com.draratro.smarttennissensor.server.AccountHelper;
import com.draratro.smarttennissensor.server.api.Racket;
import com.draratro.smarttennissensor.server.sync.SyncState;
import com.draratro.smarttennissensor.util.AppLogger;
import com.draratro.smarttennissensor.util.AppPaths;
import com.draratro.smarttennissensor.util.SecureUtil;
import com.draratro.smarttennissensor.util.SecureUtilHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * One SQLiteOpenHelper for the whole process, plus the connection that write calls use. Read
 * methods call getReadableDatabase themselves and can run at any time. Write methods expect a
 * transaction opened by beginTransaction on this instance and throw IllegalStateException while
 * the database field is null. beginTransaction, commitTransaction, endTransaction and the two
 * DayMeta maintenance methods are synchronized on the instance, but the other writes are not, so
 * nothing here serialises writes made to one transaction from different threads.
 */
final class AriakeDatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = "DatabaseManager";
    /**
     * The same name is used by SQLiteOpenHelper to open the file, by backupDatabase and
     * restoreDatabase to locate it through Context.getDatabasePath, and by deleteDatabase to
     * remove it.
     */
    private static final String DATABASE_NAME = "Ariake.db";
    /**
     * Created lazily by getInstance. deleteDatabase closes it and sets it back to null, so the
     * next getInstance builds a fresh helper against a new file.
     */
    private static AriakeDatabaseHelper instance = null;
    /**
     * Application context, used for preferences, string resources, database and picture paths, and
     * passed to every SecureUtil encrypt and decrypt call.
     */
    private Context context = null;
    // Writable database held between beginTransaction() and endTransaction()
    private SQLiteDatabase database = null;

    /**
     * Upload states written to ShotData.upload_flg as their code numbers.
     * getShotDataByUploadStatus and hasPendingShotData compare the column against these codes, and
     * clearShotDataSyncState resets rows to UNUPLOAD.
     */
    enum UploadStatus {
        UPLOADED(1),
        UPLOADING(2),
        UNUPLOAD(0);

        /**
         * The number stored in the column. UNUPLOAD is 0, which insertShotData writes for a false
         * upload flag and clearShotDataSyncState writes for every row. A true flag in
         * insertShotData or updateShotData writes 1, the UPLOADED code.
         */
        int code;

        UploadStatus(int c) {
            this.code = c;
        }
    }

    /**
     * Version 7 is handed to SQLiteOpenHelper. On the first connection, the helper calls onCreate
     * when no database file exists, or onUpgrade with the stored version when the file is older.
     */
    private AriakeDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, 7);
        this.context = context;
    }

    /**
     * Synchronized so that two threads cannot both see a null instance and build two helpers. The
     * application context is stored instead of the caller's, so the long-lived singleton holds no
     * reference to a shorter-lived activity or service context.
     */
    static synchronized AriakeDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new AriakeDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Closes the shared helper before removing the file, so no connection from the old instance
     * stays open on it. The next getInstance then creates a new helper, and onCreate builds every
     * table again on first use.
     */
    static synchronized void deleteDatabase(Context ctx) {
        if (instance != null) {
            instance.close();
            instance = null;
        }
        ctx.getApplicationContext().deleteDatabase(DATABASE_NAME);
    }

    /**
     * Builds the version 7 schema directly, so a fresh install never runs onUpgrade. VideoEvents,
     * ServeAnalysisEvents and MotionShotEvents use the Events row id as their own _id, backed by a
     * foreign key, so the Events row must be inserted first and deleted last. A change to any
     * CREATE statement here needs a matching step in onUpgrade and a higher version number;
     * otherwise upgraded installs end up with a different layout from new ones.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        AppLogger.logDebug(TAG, "onCreate start");
        db.execSQL("CREATE TABLE Users (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,hashId TEXT NOT NULL,nick_name TEXT NOT NULL,photo_path TEXT,gender TEXT NOT NULL,birth_year TEXT NOT NULL,birth_month TEXT NOT NULL,birth_day TEXT NOT NULL,Height TEXT NOT NULL,weight TEXT NOT NULL,dominant_hand TEXT NOT NULL,area_of_residence_code TEXT NOT NULL,latest_version INTEGER NOT NULL,last_modified INTEGER NOT NULL);");
        db.execSQL("CREATE TABLE Sensors (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,udid TEXT NOT NULL,model_name TEXT NOT NULL,mac_address TEXT NOT NULL,user_hashId TEXT NOT NULL,last_connected_time INTEGER NOT NULL,racket_id TEXT,regist_date INTEGER NOT NULL);");
        db.execSQL("CREATE TABLE MasterRackets (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,racket_id TEXT NOT NULL UNIQUE,racket_name TEXT NOT NULL,manufacturer_id TEXT NOT NULL,manufacturer_name TEXT NOT NULL,icon_url TEXT,grip_size TEXT,series_name TEXT,product_name TEXT NOT NULL,label1 TEXT NOT NULL,label2 TEXT NOT NULL,priority INTEGER);");
        db.execSQL("CREATE TABLE Rackets (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,user_hashId TEXT,model_id TEXT NOT NULL,memo TEXT,regist_date INTEGER NOT NULL);");
        db.execSQL("CREATE TABLE Shoes (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,user_hashId TEXT,name TEXT NOT NULL,memo TEXT,regist_date INTEGER NOT NULL);");
        db.execSQL("CREATE TABLE DayMetas (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,user_hashId TEXT,c_year INTEGER NOT NULL,c_month INTEGER NOT NULL,c_day INTEGER NOT NULL,photo_path TEXT,memo TEXT,upload_status INTEGER NOT NULL,usn_meta INTEGER NOT NULL,usn_photo INTEGER NOT NULL,meta_sync_state TEXT NOT NULL,photo_sync_state TEXT NOT NULL,delete_flg INTEGER NOT NULL,sdb_del_req INTEGER NOT NULL,latest_version INTEGER NOT NULL,surface TEXT NOT NULL,weather TEXT,condition TEXT);");
        db.execSQL("CREATE TABLE VideoFiles (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,user_hashId TEXT,duration INTEGER NOT NULL,file_path TEXT NOT NULL,height INTEGER NOT NULL,width INTEGER NOT NULL);");
        db.execSQL("CREATE TABLE Events (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,user_hashId TEXT NOT NULL,c_year INTEGER NOT NULL,c_month INTEGER NOT NULL,c_day INTEGER NOT NULL,c_kind INTEGER NOT NULL,start_time INTEGER NOT NULL,end_time INTEGER NOT NULL,sensor_udid TEXT NOT NULL,upload_status INTEGER NOT NULL,delete_flg INTEGER NOT NULL);");
        db.execSQL("CREATE TABLE VideoEvents (_id INTEGER NOT NULL UNIQUE,user_hashId TEXT NOT NULL,thumbnail_path TEXT,video_file_id INTEGER,delay_offset INTEGER,FOREIGN KEY(_id) REFERENCES Events(_id));");
        db.execSQL("CREATE TABLE ServeAnalysisEvents (_id INTEGER NOT NULL UNIQUE,user_hashId TEXT NOT NULL,thumbnail_path TEXT,video_file_id INTEGER,serve_speed INTEGER,delay_offset INTEGER,analysisdata_path TEXT NOT NULL,FOREIGN KEY(_id) REFERENCES Events(_id));");
        db.execSQL("CREATE TABLE MotionShotEvents (_id INTEGER NOT NULL UNIQUE,user_hashId TEXT NOT NULL,content_path TEXT NOT NULL,FOREIGN KEY(_id) REFERENCES Events(_id));");
        db.execSQL("CREATE TABLE Tags (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,user_hashId TEXT NOT NULL,time INTEGER NOT NULL,upload_flg INTEGER NOT NULL);");
        db.execSQL("CREATE TABLE ShotData (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,user_hashId TEXT NOT NULL,time INTEGER NOT NULL,c_year INTEGER NOT NULL,c_month INTEGER NOT NULL,c_day INTEGER NOT NULL,per_min INTEGER NOT NULL,swing_type INTEGER NOT NULL,racket_id INTEGER NOT NULL,sensor_udid TEXT NOT NULL,racket_model_data_ver TEXT NOT NULL,sensor_model TEXT NOT NULL,sensor_region TEXT NOT NULL,sensor_firmware_ver TEXT NOT NULL,engine_ver TEXT NOT NULL,impact_position INTEGER NOT NULL,impact_position_prob REAL NOT NULL,impact_energy REAL NOT NULL,hitball_speed REAL NOT NULL,hitball_spin REAL NOT NULL,swing_speed REAL NOT NULL,swing_type_prob REAL NOT NULL,data_accuracy INTEGER NOT NULL,delete_flg INTEGER NOT NULL,upload_flg INTEGER NOT NULL);");
        // The first index serves per-day grouping and date lookups ordered by time. The second
        // serves the time-range filters combined with the delete flag, as used by queryShotData
        // and the range deletes.
        db.execSQL("CREATE INDEX ShotDataIndex ON ShotData(c_year,c_month,c_day,time);");
        db.execSQL("CREATE INDEX ShotDataIndex_time_and_delete_flg ON ShotData(time,delete_flg);");
        db.execSQL("CREATE TABLE SignInInfo (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,user_hashId TEXT NOT NULL,userSerial TEXT,accountType TEXT,migration_user_hashId TEXT,userPromotionCheckFlag INTEGER,migration_guest_hashId TEXT);");
        db.execSQL("CREATE TABLE ServerSyncInfo (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,user_hashId TEXT NOT NULL,PropertyRepositoryLastUSN INTEGER,FileRepositoryLastUSN INTEGER,SessionRepositoryLastUSN INTEGER,SDBRepositoryLastUSN INTEGER,ProfilePropLastUSN INTEGER,ProfilePropDirtyFlg INTEGER,ProfilePhotoLastUSN INTEGER,ProfilePhotoFileSyncStatus INTEGER,SdbLastUploadId TEXT,PreferencesShotDataLastSyncDate INTEGER);");
        AppLogger.logDebug(TAG, "onCreate end");
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (!db.isReadOnly()) {
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    /**
     * Runs every schema step whose version is above oldVersion, in ascending order: a database at
     * version 3 runs the steps for 4, 5, 6 and 7. SQLiteOpenHelper runs this inside its own
     * transaction and records the new version only if the method returns normally, so an exception
     * leaves the file at the old version to retry on the next open. newVersion is not consulted.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        AppLogger.logDebug(TAG, "onUpgrade start");
        // Version 2 added three required MasterRackets columns; the empty-string default lets rows
        // that already exist satisfy NOT NULL.
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE MasterRackets ADD COLUMN product_name TEXT NOT NULL default '';");
            db.execSQL("ALTER TABLE MasterRackets ADD COLUMN label1 TEXT NOT NULL default '';");
            db.execSQL("ALTER TABLE MasterRackets ADD COLUMN label2 TEXT NOT NULL default '';");
        }
        // This MotionShotEvents layout has no user_hashId column; the version 7 step below adds
        // it.
        if (oldVersion < 3) {
            db.execSQL("CREATE TABLE MotionShotEvents (_id INTEGER NOT NULL UNIQUE,content_path TEXT NOT NULL,FOREIGN KEY(_id) REFERENCES Events(_id));");
        }
        // Version 4 replaces the DayMetas upload_status bit field with separate metadata and photo
        // sync states, two USN counters and the sdb_del_req flag. Rows with upload_status 0 are
        // not touched and keep the column defaults: FIXED states and zero counters.
        if (oldVersion < 4) {
            db.execSQL("ALTER TABLE DayMetas ADD usn_meta INTEGER NOT NULL default 0;");
            db.execSQL("ALTER TABLE DayMetas ADD usn_photo INTEGER NOT NULL default 0;");
            db.execSQL("ALTER TABLE DayMetas ADD meta_sync_state TEXT NOT NULL default " + DayMeta.DayMetaFlag.FIXED.name() + ";");
            db.execSQL("ALTER TABLE DayMetas ADD photo_sync_state TEXT NOT NULL default " + SyncState.FIXED.name() + ";");
            db.execSQL("ALTER TABLE DayMetas ADD sdb_del_req INTEGER NOT NULL default 0;");
            // Only rows with some pending upload bit are selected. The cursor walks them while the
            // one prepared UPDATE is rebound and executed for each id.
            Cursor dmCursor = db.rawQuery("SELECT _id,upload_status,photo_path FROM DayMetas WHERE upload_status != 0;", null);
            SQLiteStatement updStmt = db.compileStatement("UPDATE DayMetas SET meta_sync_state=?,photo_sync_state=?,sdb_del_req=? WHERE _id=?;");
            while (dmCursor.moveToNext()) {
                int u_sta = dmCursor.getInt(dmCursor.getColumnIndex("upload_status"));
                long id = dmCursor.getLong(dmCursor.getColumnIndex("_id"));
                // u_sta & ~0 equals u_sta, so this branch takes rows whose upload_status is
                // exactly -1. Both the metadata state and the photo state become DIRTY_DELETE, and
                // sdb_del_req is set to 1.
                if ((u_sta & ~0) == -1) {
                    updStmt.bindString(1, DayMeta.DayMetaFlag.DIRTY_DELETE.name());
                    updStmt.bindString(2, SyncState.DIRTY_DELETE.name());
                    updStmt.bindLong(3, 1L);
                    updStmt.bindLong(4, id);
                    AppLogger.logDebug(TAG, "update meta & photo. id:" + id + " num:" + updStmt.executeUpdateDelete());
                } else {
                    DayMeta.DayMetaFlag mflag = DayMeta.DayMetaFlag.FIXED;
                    SyncState pflag = SyncState.FIXED;
                    // Bit 16 of upload_status marks a changed photo. The photo state becomes
                    // DIRTY_UPDATE only when photo_path holds a real path; a NULL path or a
                    // resource key leaves it FIXED. Example: upload_status 16 with a file name
                    // gives DIRTY_UPDATE_PHOTO for the metadata and DIRTY_UPDATE for the photo.
                    if ((u_sta & 16) == 16) {
                        mflag = DayMeta.DayMetaFlag.DIRTY_UPDATE_PHOTO;
                        String photoPath = dmCursor.getString(dmCursor.getColumnIndex("photo_path"));
                        if (photoPath != null && !DayMeta.isResourceKey(photoPath)) {
                            pflag = SyncState.DIRTY_UPDATE;
                        }
                    }
                    // Bit 1 marks a changed comment and combines with the photo bit. upload_status
                    // 17 has both bits set and yields DIRTY_UPDATE_COMMENT_AND_PHOTO.
                    // upload_status 1 alone yields DIRTY_UPDATE_COMMENT with a FIXED photo state.
                    if ((u_sta & 1) == 1) {
                        if (DayMeta.DayMetaFlag.DIRTY_UPDATE_PHOTO.equals(mflag)) {
                            mflag = DayMeta.DayMetaFlag.DIRTY_UPDATE_COMMENT_AND_PHOTO;
                        } else {
                            mflag = DayMeta.DayMetaFlag.DIRTY_UPDATE_COMMENT;
                        }
                    }
                    updStmt.bindString(1, mflag.name());
                    updStmt.bindString(2, pflag.name());
                    updStmt.bindLong(3, 0L);
                    updStmt.bindLong(4, id);
                    AppLogger.logDebug(TAG, "update meta & photo. id:" + id + " num:" + updStmt.executeUpdateDelete());
                }
            }
            dmCursor.close();
        }
        // Version 5 adds surface, weather and condition columns. Existing rows get the Hard
        // surface name as their default, and NULL weather and condition.
        if (oldVersion < 5) {
            db.execSQL("ALTER TABLE DayMetas ADD surface TEXT NOT NULL default " + DayMeta.CourtSurface.Hard.name() + ";");
            db.execSQL("ALTER TABLE DayMetas ADD weather TEXT;");
            db.execSQL("ALTER TABLE DayMetas ADD condition TEXT;");
        }
        // Version 6 adds a nullable priority column, which getMasterRacketsBySeries sorts on.
        if (oldVersion < 6) {
            db.execSQL("ALTER TABLE MasterRackets ADD COLUMN priority INTEGER;");
        }
        // Version 7 makes the data per account. It creates Users, SignInInfo and ServerSyncInfo
        // and fills them from app preferences. It then adds user_hashId to every older table and
        // stamps all existing rows with the stored account hash. The preferences must still hold
        // their values when this runs, because they are the only source for these rows.
        if (oldVersion < 7) {
            db.execSQL("CREATE TABLE Users (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,hashId TEXT NOT NULL,nick_name TEXT NOT NULL,photo_path TEXT,gender TEXT NOT NULL,birth_year TEXT NOT NULL,birth_month TEXT NOT NULL,birth_day TEXT NOT NULL,Height TEXT NOT NULL,weight TEXT NOT NULL,dominant_hand TEXT NOT NULL,area_of_residence_code TEXT NOT NULL,latest_version INTEGER NOT NULL,last_modified INTEGER NOT NULL);");
            // The account hash drives the Users row, the ServerSyncInfo row and the stamping of
            // existing rows at the end. When it is null, none of these are written, and the new
            // user_hashId columns stay NULL.
            String userHashId = AppPreferences.getStringPref(this.context, AppPreferences.PreferenceKey.AccountKey, null);
            // Decrypts the profile saved in preferences with the account's SecureUtil.
            // readUserFromPreferences always returns a profile, falling back to default values
            // when the helper is null or the encryption version does not match.
            PlayerProfile user = readUserFromPreferences(SecureUtilHolder.getForAccount(this.context));
            boolean isSetupUncompleted = AppPreferences.getBooleanPref(this.context, AppPreferences.PreferenceKey.SetupUncompletedFlag, false);
            // A Users row is written only when an account hash exists and setup was completed;
            // otherwise Users stays empty after the upgrade.
            if (userHashId != null && user != null && !isSetupUncompleted) {
                insertUserWithDatabase(db, userHashId, user);
            }
            // SignInInfo is keyed by PreferencesUserId, not by the account hash read above, and is
            // written only when that id exists. Absent optional strings become NULL, and the
            // promotion flag defaults to false.
            db.execSQL("CREATE TABLE SignInInfo (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,user_hashId TEXT NOT NULL,userSerial TEXT,accountType TEXT,migration_user_hashId TEXT,userPromotionCheckFlag INTEGER,migration_guest_hashId TEXT);");
            String userId = AppPreferences.getStringPref(this.context, AppPreferences.PreferenceKey.PreferencesUserId, null);
            String userSerial = AppPreferences.getStringPref(this.context, AppPreferences.PreferenceKey.UserSerial, null);
            String accountType = AppPreferences.getStringPref(this.context, AppPreferences.PreferenceKey.AccountType, null);
            String migrationUserHashId = AppPreferences.getStringPref(this.context, AppPreferences.PreferenceKey.Migration_UserId_Hash, null);
            boolean userPromotionCheckFlag = AppPreferences.getBooleanPref(this.context, AppPreferences.PreferenceKey.UserPromotionCheckFlag, false);
            String migrationGuestHashId = AppPreferences.getStringPref(this.context, AppPreferences.PreferenceKey.Migration_GuestId_Hash, null);
            if (userId != null) {
                insertSignInInfoWithDatabase(db, userId, userSerial, accountType, migrationUserHashId, userPromotionCheckFlag, migrationGuestHashId);
            }
            // When a preference is absent, each counter defaults to 0, the dirty flag to false,
            // and the two strings to null, which matches a sync state that has not started.
            db.execSQL("CREATE TABLE ServerSyncInfo (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,user_hashId TEXT NOT NULL,PropertyRepositoryLastUSN INTEGER,FileRepositoryLastUSN INTEGER,SessionRepositoryLastUSN INTEGER,SDBRepositoryLastUSN INTEGER,ProfilePropLastUSN INTEGER,ProfilePropDirtyFlg INTEGER,ProfilePhotoLastUSN INTEGER,ProfilePhotoFileSyncStatus INTEGER,SdbLastUploadId TEXT,PreferencesShotDataLastSyncDate INTEGER);");
            long propertyRepositoryLastUSN = AppPreferences.getLongPref(this.context, AppPreferences.PreferenceKey.PropertyRepositoryLastUSN, 0L);
            long fileRepositoryLastUSN = AppPreferences.getLongPref(this.context, AppPreferences.PreferenceKey.FileRepositoryLastUSN, 0L);
            long sessionRepositoryLastUSN = AppPreferences.getLongPref(this.context, AppPreferences.PreferenceKey.SessionRepositoryLastUSN, 0L);
            long sdbRepositoryLastUSN = AppPreferences.getLongPref(this.context, AppPreferences.PreferenceKey.SdbRepositoryLastUSN, 0L);
            long profilePropLastUSN = AppPreferences.getLongPref(this.context, AppPreferences.PreferenceKey.ProfilePropLastUSN, 0L);
            boolean profilePropDirtyFlg = AppPreferences.getBooleanPref(this.context, AppPreferences.PreferenceKey.ProfilePropDirtyFlg, false);
            long profilePhotoLastUSN = AppPreferences.getLongPref(this.context, AppPreferences.PreferenceKey.ProfilePhotoLastUSN, 0L);
            String profilePhotoFileSyncStatus = AppPreferences.getStringPref(this.context, AppPreferences.PreferenceKey.ProfilePhotoFileSyncStatus, null);
            String sDBLastUploadId = AppPreferences.getStringPref(this.context, AppPreferences.PreferenceKey.SdbLastUploadId, null);
            long preferencesShotDataLastSyncDate = AppPreferences.getLongPref(this.context, AppPreferences.PreferenceKey.PreferencesShotDataLastSyncDate, 0L);
            // The row is stored under the account hash. The preference values copied here are left
            // in place.
            if (userHashId != null) {
                insertServerSyncInfo(db, userHashId, propertyRepositoryLastUSN, fileRepositoryLastUSN, sessionRepositoryLastUSN, sdbRepositoryLastUSN, profilePropLastUSN, profilePropDirtyFlg, profilePhotoLastUSN, profilePhotoFileSyncStatus, sDBLastUploadId, preferencesShotDataLastSyncDate);
            }
            // Added as nullable columns, because SQLite cannot add a NOT NULL column without a
            // default value. The updates below fill them when an account hash is known.
            db.execSQL("ALTER TABLE Sensors ADD COLUMN user_hashId TEXT;");
            db.execSQL("ALTER TABLE Rackets ADD COLUMN user_hashId TEXT;");
            db.execSQL("ALTER TABLE Shoes ADD COLUMN user_hashId TEXT;");
            db.execSQL("ALTER TABLE DayMEtas ADD COLUMN user_hashId TEXT;");
            db.execSQL("ALTER TABLE VideoFiles ADD COLUMN user_hashId TEXT;");
            db.execSQL("ALTER TABLE Events ADD COLUMN user_hashId TEXT;");
            db.execSQL("ALTER TABLE VideoEvents ADD COLUMN user_hashId TEXT;");
            db.execSQL("ALTER TABLE ServeAnalysisEvents ADD COLUMN user_hashId TEXT;");
            db.execSQL("ALTER TABLE MotionShotEvents ADD COLUMN user_hashId TEXT;");
            db.execSQL("ALTER TABLE Tags ADD COLUMN user_hashId TEXT;");
            db.execSQL("ALTER TABLE ShotData ADD COLUMN user_hashId TEXT;");
            // Each UPDATE has no WHERE clause, so every existing row in each table is assigned the
            // one stored account hash, and data recorded before this step belongs to that account
            // afterwards.
            if (userHashId != null) {
                Object[] hashIdArg = {userHashId};
                db.execSQL("UPDATE Sensors SET user_hashId=?;", hashIdArg);
                db.execSQL("UPDATE Rackets SET user_hashId=?;", hashIdArg);
                db.execSQL("UPDATE Shoes SET user_hashId=?;", hashIdArg);
                db.execSQL("UPDATE DayMEtas SET user_hashId=?;", hashIdArg);
                db.execSQL("UPDATE VideoFiles SET user_hashId=?;", hashIdArg);
                db.execSQL("UPDATE Events SET user_hashId=?;", hashIdArg);
                db.execSQL("UPDATE VideoEvents SET user_hashId=?;", hashIdArg);
                db.execSQL("UPDATE ServeAnalysisEvents SET user_hashId=?;", hashIdArg);
                db.execSQL("UPDATE MotionShotEvents SET user_hashId=?;", hashIdArg);
                db.execSQL("UPDATE Tags SET user_hashId=?;", hashIdArg);
                db.execSQL("UPDATE ShotData SET user_hashId=?;", hashIdArg);
            }
        }
        AppLogger.logDebug(TAG, "onUpgrade end");
    }

    /**
     * Returns the highest hitball_speed among the user's non-deleted shots with swing_type 8,
     * either for one calendar day or over all time. Returns 0.0 for a null user. The month must
     * follow the stored zero-based numbering used by insertShotData.
     */
    public double queryMaxHitballSpeed(String userId, String year, String month, String day) {
        double result = 0.0d;
        if (userId != null) {
            // isUseTime true means no date filter. Giving year and month but a null day still
            // searches all days.
            boolean isUseTime = year == null || month == null || day == null;
            SQLiteDatabase db = getReadableDatabase();
            String[] selectionArgs = {userId};
            StringBuilder sb = new StringBuilder();
            // The swing type is written into the SQL text as a fixed number, so this figure covers
            // that one swing type only.
            sb.append("SELECT ").append("MAX(hitball_speed) ").append("FROM ShotData ").append("WHERE ").append("ShotData.user_hashId =? AND ").append("ShotData.delete_flg=0 AND ").append("ShotData.swing_type = " + String.valueOf(8));
            if (!isUseTime) {
                sb.append(" AND ").append("ShotData.c_year = ? AND ").append("ShotData.c_month = ? AND ").append("ShotData.c_day = ?");
                // The argument array grows to four entries to match the three extra placeholders.
                selectionArgs = new String[]{userId, year, month, day};
            }
            sb.append(";");
            AppLogger.logDebug(TAG, "sql: " + sb.toString());
            Cursor localCursor = db.rawQuery(sb.toString(), selectionArgs);
            if (localCursor != null) {
                AppLogger.logDebug(TAG, "cursorCount()" + localCursor.getCount());
                // MAX always produces exactly one row, and the loop keeps its value. With no
                // matching shot that value is SQL NULL, and what getDouble returns for NULL is
                // left to the Cursor implementation.
                while (localCursor.moveToNext()) {
                    result = localCursor.getDouble(0);
                }
                localCursor.close();
            }
        }
        return result;
    }

    /**
     * Appends the count, maximum, minimum and average of one ShotData column, for the swing type
     * of shotType, to dstList and returns that same list. With isUseTime true, one entry covers
     * all of the user's non-deleted shots. With false, shots are grouped by day, newest first, and
     * each entry carries its year, month and day. A null user returns a new empty list and leaves
     * dstList untouched.
     */
    public List<DailyStats> getShotStatistics(String userId, List<DailyStats> dstList, ProgressActivity.ProgressShotType shotType, String columnName, boolean isUseTime, boolean enableSpin) {
        if (userId == null) {
            return new ArrayList<>();
        }
        SQLiteDatabase db = getReadableDatabase();
        String[] selectionArgs = {userId};
        StringBuilder sb = new StringBuilder();
        // columnName is concatenated into the SQL text, so it must be a real ShotData column name
        // such as hitball_speed or hitball_spin.
        sb.append("SELECT ").append("COUNT(*), ").append("MAX(" + columnName + "), ").append("MIN(" + columnName + "), ").append("AVG(" + columnName + ") ");
        // The date columns follow the four aggregates, which is why the per-day constructor reads
        // them at indexes 4, 5 and 6.
        if (!isUseTime) {
            sb.append(", ShotData.c_year, ").append("ShotData.c_month, ").append("ShotData.c_day ");
        }
        // The swing key is concatenated as a number rather than bound as an argument.
        sb.append("FROM ShotData ").append("WHERE ").append("ShotData.user_hashId=? AND ").append("ShotData.delete_flg=0 AND ").append("(ShotData.swing_type = " + shotType.getSwingKey() + ") ");
        if (!isUseTime) {
            sb.append("GROUP BY ").append("ShotData.c_year, ").append("ShotData.c_month, ").append("ShotData.c_day ").append("ORDER BY ").append("ShotData.c_year DESC, ").append("ShotData.c_month DESC, ").append("ShotData.c_day DESC");
        }
        sb.append(";");
        AppLogger.logDebug(TAG, "sql: " + sb.toString());
        Cursor localCursor = db.rawQuery(sb.toString(), selectionArgs);
        if (localCursor != null) {
            AppLogger.logDebug(TAG, "cursorCount : " + localCursor.getCount());
            // Tells DailyStats whether the figures are spin values; enableSpin is passed through
            // unchanged.
            boolean isSpinColumn = "hitball_spin".equals(columnName);
            while (localCursor.moveToNext()) {
                long shotCount = localCursor.getLong(0);
                // Without GROUP BY, the aggregate returns one row even when no shot matches, so
                // the all-time branch always adds exactly one entry, with a count of 0 in that
                // case.
                DailyStats ds = isUseTime ? new DailyStats(shotCount, isSpinColumn, enableSpin) : new DailyStats(shotCount, localCursor.getInt(4), localCursor.getInt(5), localCursor.getInt(6), isSpinColumn, enableSpin);
                ds.setMax(localCursor.getDouble(1));
                ds.setMin(localCursor.getDouble(2));
                ds.setAverage(localCursor.getDouble(3));
                dstList.add(ds);
            }
            localCursor.close();
        }
        return dstList;
    }

    /**
     * Opens the writable connection and starts the transaction that every write method uses. Only
     * one can be open per helper: a second call before endTransaction throws. The expected order
     * is beginTransaction, the writes, commitTransaction once they have all succeeded, and
     * endTransaction in every case.
     */
    synchronized void beginTransaction() {
        if (this.database != null) {
            throw new IllegalStateException("Transaction has already begun.");
        }
        // This can be the first connection opened, in which case onCreate or onUpgrade runs here
        // before the transaction starts.
        this.database = getWritableDatabase();
        this.database.beginTransaction();
        AppLogger.logDebug(TAG, "BEGIN TRANSACTION ***");
    }

    /**
     * Copies the database file byte for byte into dirName. dirName must end with a separator
     * because the file name is appended directly: a dirName of backup/ produces backup/Ariake.db.
     * Returns quietly when there is no database file or the directory cannot be created, and
     * replaces an earlier copy.
     */
    void backupDatabase(String dirName) throws IOException {
        File sourceFile = this.context.getDatabasePath(DATABASE_NAME);
        if (!sourceFile.isFile()) {
            AppLogger.logDebug(TAG, "Database file is not exists");
            return;
        }
        File targetDir = new File(dirName);
        // The result of mkdirs is ignored; the isDirectory check afterwards covers both a newly
        // made and an already existing directory.
        targetDir.mkdirs();
        if (!targetDir.isDirectory()) {
            return;
        }
        File targetFile = new File(dirName + DATABASE_NAME);
        if (targetFile.isFile()) {
            targetFile.delete();
        }
        // Copies in 1024-byte chunks until read returns -1 at end of file. A short final read
        // writes only its len bytes.
        byte[] bytes = new byte[1024];
        FileOutputStream fos = null;
        FileInputStream fis = null;
        try {
            fos = new FileOutputStream(targetFile);
            fis = new FileInputStream(sourceFile);
            while (true) {
                int len = fis.read(bytes);
                if (len == -1) {
                    break;
                }
                fos.write(bytes, 0, len);
            }
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Overwrites the live database file with dirName/Ariake.db. A separator is inserted here, so a
     * dirName of backup reads backup/Ariake.db. When that source file does not exist, the current
     * database is left as it is.
     */
    void restoreDatabase(String dirName) throws IOException {
        File sourceFile = new File(dirName + "/" + DATABASE_NAME);
        AppLogger.logDebug(TAG, "putDataFile:" + sourceFile.getPath());
        if (!sourceFile.isFile()) {
            AppLogger.logDebug(TAG, "file is not exists");
            return;
        }
        File targetFile = this.context.getDatabasePath(DATABASE_NAME);
        byte[] bytes = new byte[1024];
        FileOutputStream fos = null;
        FileInputStream fis = null;
        try {
            // FileOutputStream truncates the database file before any byte is copied, so a copy
            // that fails midway leaves a partial file in place.
            fos = new FileOutputStream(targetFile);
            fis = new FileInputStream(sourceFile);
            while (true) {
                int len = fis.read(bytes);
                if (len == -1) {
                    break;
                }
                fos.write(bytes, 0, len);
            }
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Only marks the transaction successful; nothing is committed until endTransaction runs. Any
     * write made after this call is committed along with the rest, and an exception thrown by such
     * a write does not undo the mark, so this call belongs after the last write.
     */
    synchronized void commitTransaction() {
        if (this.database == null) {
            throw new IllegalStateException("Transaction does not begin.");
        }
        this.database.setTransactionSuccessful();
        AppLogger.logDebug(TAG, "COMMIT ***");
    }

    /**
     * Saves a DayMeta with delete_flg and sdb_del_req both set to 0.
     */
    void updateDayMetaWithoutFlags(String userId, DayMeta dayMeta) {
        updateDayMeta(userId, dayMeta, false);
    }

    /**
     * Rewrites every stored field of one DayMetas row, matched by both id and user, so a row
     * belonging to another hash is never changed. isUpdateFlg sets delete_flg and sdb_del_req
     * together: both 1 or both 0. A null user does nothing, and a call outside a transaction
     * throws.
     */
    void updateDayMeta(String userId, DayMeta dayMeta, boolean isUpdateFlg) {
        if (this.database == null) {
            throw new IllegalStateException();
        } else if (userId != null) {
            SQLiteStatement updDmStmt = this.database.compileStatement("UPDATE DayMetas SET photo_path=?,memo=?,latest_version=?,usn_meta=?,usn_photo=?,meta_sync_state=?,photo_sync_state=?,surface=?,weather=?,condition=?,delete_flg=?,sdb_del_req=? WHERE _id=? AND user_hashId=?;");
            // Photo paths are stored as file names only. A null path stays NULL, a resource key is
            // stored as given, and any other path loses its directory, so dir/pic.jpg is stored as
            // pic.jpg. readDayMeta adds the current picture directory back when loading.
            String photo_path = dayMeta.getPhotoPath();
            if (photo_path == null) {
                updDmStmt.bindNull(1);
            } else if (DayMeta.isResourceKey(photo_path)) {
                updDmStmt.bindString(1, dayMeta.getPhotoPath());
            } else {
                File photoFile = new File(photo_path);
                updDmStmt.bindString(1, photoFile.getName());
            }
            String memo = dayMeta.getComment();
            if (memo != null) {
                updDmStmt.bindString(2, memo);
            } else {
                updDmStmt.bindNull(2);
            }
            // The DayMeta duration, active time and idle time fields carry latest_version,
            // usn_meta and usn_photo, the same mapping readDayMeta uses when loading.
            updDmStmt.bindLong(3, dayMeta.getDuration());
            updDmStmt.bindLong(4, dayMeta.getActiveTime());
            updDmStmt.bindLong(5, dayMeta.getIdleTime());
            // Enum constants are stored by name, and readDayMeta turns them back with valueOf, so
            // renaming a constant makes existing rows unreadable.
            updDmStmt.bindString(6, dayMeta.getFlag().name());
            updDmStmt.bindString(7, dayMeta.getPhotoSyncStatus().name());
            updDmStmt.bindString(8, dayMeta.getCourtSurface().name());
            // Weather and condition are optional and bound as NULL when absent, because bindString
            // does not accept null.
            if (dayMeta.getWeather() != null) {
                updDmStmt.bindString(9, dayMeta.getWeather().name());
            } else {
                updDmStmt.bindNull(9);
            }
            if (dayMeta.getCondition() != null) {
                updDmStmt.bindString(10, dayMeta.getCondition().name());
            } else {
                updDmStmt.bindNull(10);
            }
            // true sets both delete_flg and sdb_del_req to 1, the same pair the version 4 upgrade
            // gives rows whose upload_status was -1.
            if (isUpdateFlg) {
                updDmStmt.bindLong(11, 1L);
                updDmStmt.bindLong(12, 1L);
            } else {
                updDmStmt.bindLong(11, 0L);
                updDmStmt.bindLong(12, 0L);
            }
            updDmStmt.bindLong(13, dayMeta.getId());
            updDmStmt.bindString(14, userId);
            // The number of affected rows, 0 when id and user do not match, is only logged.
            int ret = updDmStmt.executeUpdateDelete();
            AppLogger.logDebug(TAG, "upate meta cnt:" + ret);
        }
    }

    /**
     * Looks up the Users row for one hash and decrypts it with the given SecureUtil. Rows arrive
     * newest last_modified first and each one replaces the previous result, so if one hash has
     * several rows, the row with the oldest last_modified is returned. A null id or no matching
     * row gives null.
     */
    PlayerProfile findUser(String id, SecureUtil secureUtil) {
        PlayerProfile profile = null;
        if (id != null) {
            SQLiteDatabase db = getReadableDatabase();
            // Aliases such as Users_hashId are the names readUser looks up, so the query must keep
            // them; the same aliasing scheme is used by every query in this class.
            Cursor cursor = db.rawQuery("SELECT Users._id AS Users_id,Users.hashId AS Users_hashId,Users.nick_name AS Users_nick_name,Users.photo_path AS Users_photo_path,Users.gender AS Users_gender,Users.birth_year AS Users_birth_year,Users.birth_month AS Users_birth_month,Users.birth_day AS Users_birth_day,Users.height AS Users_height,Users.Weight AS Users_weight,Users.dominant_hand AS Users_dominant_hand,Users.area_of_residence_code AS Users_area_of_residence_code,Users.latest_version AS Users_latest_version,Users.last_modified AS Users_last_modified FROM Users WHERE Users.hashId = ? ORDER BY Users.last_modified DESC;", new String[]{id});
            while (cursor.moveToNext()) {
                profile = readUser(cursor, secureUtil);
            }
            cursor.close();
        }
        return profile;
    }

    /**
     * Loads every Users row, newest modification first, and decrypts each with a SecureUtil built
     * from that row's own hash, so no caller-supplied helper is needed.
     */
    ArrayList<PlayerProfile> getAllUsers() {
        ArrayList<PlayerProfile> users;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT Users._id AS Users_id,Users.hashId AS Users_hashId,Users.nick_name AS Users_nick_name,Users.photo_path AS Users_photo_path,Users.gender AS Users_gender,Users.birth_year AS Users_birth_year,Users.birth_month AS Users_birth_month,Users.birth_day AS Users_birth_day,Users.height AS Users_height,Users.Weight AS Users_weight,Users.dominant_hand AS Users_dominant_hand,Users.area_of_residence_code AS Users_area_of_residence_code,Users.latest_version AS Users_latest_version,Users.last_modified AS Users_last_modified FROM Users ORDER BY Users.last_modified DESC;", null);
        int count = cursor.getCount();
        if (count == 0) {
            users = new ArrayList<>();
        } else {
            users = new ArrayList<>(count);
            while (cursor.moveToNext()) {
                String hashId = cursor.getString(cursor.getColumnIndex("Users_hashId"));
                SecureUtil secureUtil = SecureUtilHolder.createInstance(hashId);
                PlayerProfile profile = readUser(cursor, secureUtil);
                users.add(profile);
            }
        }
        cursor.close();
        return users;
    }

    /**
     * Returns motion shot events, stored with kind 3 by insertMotionShotEvent, whose start time
     * lies inclusively between startTime and endTime. isDisp true selects rows with delete_flg 1,
     * false selects rows with 0. The LEFT JOIN keeps an Events row that has no MotionShotEvents
     * row, and readMotionShotEvent returns null for it, so the list can contain null entries.
     */
    ArrayList<MotionShotEvent> getMotionShotEvents(String userId, long startTime, long endTime, boolean isDisp) {
        ArrayList<MotionShotEvent> data;
        if (userId == null) {
            return new ArrayList<>();
        }
        SQLiteDatabase db = getReadableDatabase();
        // Ordering is by calendar day, newest first; events on the same day come back in no
        // particular order.
        Cursor cursor = db.rawQuery("SELECT Events._id AS Events_id,Events.user_hashId AS Events_user_hashId,Events.c_year AS Events_c_year,Events.c_month AS Events_c_month,Events.c_day AS Events_c_day,Events.c_kind AS Events_c_kind,Events.start_time AS Events_start_time,Events.end_time AS Events_end_time,Events.sensor_udid AS Events_sensor_udid,Events.delete_flg AS Events_delete_flg,Events.upload_status AS Events_upload_status,MotionShotEvents._id AS MotionShotEvents_id,MotionShotEvents.user_hashId AS MotionShotEvents_user_hashId,MotionShotEvents.content_path AS MotionShotEvents_content_path FROM Events  LEFT JOIN MotionShotEvents ON MotionShotEvents._id = Events._id WHERE Events.user_hashId=? AND Events.delete_flg = ? AND c_kind = 3 AND Events.start_time BETWEEN ? AND ? ORDER BY Events.c_year DESC,Events.c_month DESC,Events.c_day DESC;", new String[]{userId, isDisp ? String.valueOf(1) : String.valueOf(0), String.valueOf(startTime), String.valueOf(endTime)});
        int count = cursor.getCount();
        if (0 == count) {
            data = new ArrayList<>();
        } else {
            data = new ArrayList<>(count);
            while (cursor.moveToNext()) {
                MotionShotEvent ms = readMotionShotEvent(cursor);
                data.add(ms);
            }
        }
        cursor.close();
        return data;
    }

    /**
     * Returns video events, stored with kind 1 by insertVideoEvent, whose start time lies
     * inclusively between startTime and endTime, together with their video file. isDisp chooses
     * delete_flg 1 or 0. As with motion shots, an Events row without a VideoEvents row yields a
     * null entry.
     */
    ArrayList<VideoEvent> getVideoEvents(String userId, long startTime, long endTime, boolean isDisp) {
        ArrayList<VideoEvent> data;
        if (userId == null) {
            return new ArrayList<>();
        }
        SQLiteDatabase db = getReadableDatabase();
        // VideoFiles is aliased VideoRecFiles and the thumbnail column is aliased
        // VideoEvents_tuumbnail_path; readVideoEvent looks up these exact spellings.
        Cursor cursor = db.rawQuery("SELECT Events._id AS Events_id,Events.user_hashId AS Events_user_hashId,Events.c_year AS Events_c_year,Events.c_month AS Events_c_month,Events.c_day AS Events_c_day,Events.c_kind AS Events_c_kind,Events.start_time AS Events_start_time,Events.end_time AS Events_end_time,Events.sensor_udid AS Events_sensor_udid,Events.delete_flg AS Events_delete_flg,Events.upload_status AS Events_upload_status,VideoEvents._id AS VideoEvents_id,VideoEvents.user_hashId AS VideoEvents_user_hashId,VideoEvents.delay_offset AS VideoEvents_delay_offset,VideoEvents.thumbnail_path AS VideoEvents_tuumbnail_path,VideoEvents.video_file_id AS VideoEvents_video_file_id,VideoRecFiles._id AS VideoRecFiles_id,VideoRecFiles.duration AS VideoRecFiles_duration,VideoRecFiles.file_path AS VideoRecFiles_file_path,VideoRecFiles.height AS VideoRecFiles_height,VideoRecFiles.width AS VideoRecFiles_width FROM Events  LEFT JOIN VideoEvents ON VideoEvents._id = Events._id  LEFT JOIN VideoFiles AS VideoRecFiles ON VideoEvents.video_file_id = VideoRecFiles._id WHERE Events.user_hashId=? AND Events.delete_flg = ? AND c_kind = 1 AND Events.start_time BETWEEN ? AND ? ORDER BY Events.c_year DESC,Events.c_month DESC,Events.c_day DESC;", new String[]{userId, isDisp ? String.valueOf(1) : String.valueOf(0), String.valueOf(startTime), String.valueOf(endTime)});
        int count = cursor.getCount();
        if (0 == count) {
            data = new ArrayList<>();
        } else {
            data = new ArrayList<>(count);
            while (cursor.moveToNext()) {
                VideoEvent ve = readVideoEvent(cursor);
                data.add(ve);
            }
        }
        cursor.close();
        return data;
    }

    /**
     * Every non-deleted shot of the user, in ascending time order; a null user gives an empty
     * list.
     */
    List<ShotData> getAllShotData(String userId) {
        List<ShotData> data;
        if (userId == null) {
            return new ArrayList<>();
        }
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT ShotData._id AS ShotData_id,ShotData.user_hashId AS ShotData_user_hashId,ShotData.time AS ShotData_time,ShotData.c_year AS ShotData_c_year,ShotData.c_month AS ShotData_c_month,ShotData.c_day AS ShotData_c_day,ShotData.per_min AS ShotData_per_min,ShotData.racket_id AS ShotData_racket_id,ShotData.racket_model_data_ver AS ShotData_racket_model_data_ver,ShotData.sensor_udid AS ShotData_sensor_udid,ShotData.sensor_model AS ShotData_sensor_model,ShotData.sensor_region AS ShotData_sensor_region,ShotData.sensor_firmware_ver AS ShotData_sensor_firmware_ver,ShotData.engine_ver AS ShotData_engine_ver,ShotData.impact_position AS ShotData_impact_position,ShotData.impact_position_prob AS ShotData_impact_position_prob,ShotData.impact_energy AS ShotData_impact_energy,ShotData.hitball_speed AS ShotData_hitball_speed,ShotData.hitball_spin AS ShotData_hitball_spin,ShotData.swing_speed AS ShotData_swing_speed,ShotData.swing_type AS ShotData_swing_type,ShotData.swing_type_prob AS ShotData_swing_type_prob,ShotData.data_accuracy AS ShotData_data_accuracy,ShotData.delete_flg AS ShotData_delete_flg,ShotData.upload_flg AS ShotData_upload_flg FROM ShotData WHERE user_hashId=? AND delete_flg = 0 ORDER BY time ASC;", new String[]{userId});
        int count = cursor.getCount();
        if (0 == count) {
            data = new ArrayList<>();
        } else {
            data = new ArrayList<>(count);
            while (cursor.moveToNext()) {
                ShotData sd = readShotData(cursor);
                data.add(sd);
            }
        }
        cursor.close();
        return data;
    }

    /**
     * Full shot rows in a time range, optionally from one sensor; queryShotData does the work with
     * aggregation off.
     */
    ArrayList<ShotData> getShotDataList(String userId, long startTime, long endTime, String udid, boolean isDisp) {
        return queryShotData(userId, startTime, endTime, udid, isDisp, false);
    }

    /**
     * Non-deleted shots whose upload_flg equals the given status code, oldest first. The code is
     * concatenated as a number, so UPLOADING adds upload_flg=2 to the query.
     */
    List<ShotData> getShotDataByUploadStatus(String userId, UploadStatus flg) {
        List<ShotData> data;
        AppLogger.logDebug(TAG, "getShotDataOfUploadFlg() upload statud:" + flg);
        if (userId == null) {
            return new ArrayList<>();
        }
        SQLiteDatabase db = getReadableDatabase();
        String[] param = {userId};
        Cursor cursor = db.rawQuery("SELECT ShotData._id AS ShotData_id,ShotData.user_hashId AS ShotData_user_hashId,ShotData.time AS ShotData_time,ShotData.c_year AS ShotData_c_year,ShotData.c_month AS ShotData_c_month,ShotData.c_day AS ShotData_c_day,ShotData.per_min AS ShotData_per_min,ShotData.racket_id AS ShotData_racket_id,ShotData.racket_model_data_ver AS ShotData_racket_model_data_ver,ShotData.sensor_udid AS ShotData_sensor_udid,ShotData.sensor_model AS ShotData_sensor_model,ShotData.sensor_region AS ShotData_sensor_region,ShotData.sensor_firmware_ver AS ShotData_sensor_firmware_ver,ShotData.engine_ver AS ShotData_engine_ver,ShotData.impact_position AS ShotData_impact_position,ShotData.impact_position_prob AS ShotData_impact_position_prob,ShotData.impact_energy AS ShotData_impact_energy,ShotData.hitball_speed AS ShotData_hitball_speed,ShotData.hitball_spin AS ShotData_hitball_spin,ShotData.swing_speed AS ShotData_swing_speed,ShotData.swing_type AS ShotData_swing_type,ShotData.swing_type_prob AS ShotData_swing_type_prob,ShotData.data_accuracy AS ShotData_data_accuracy,ShotData.delete_flg AS ShotData_delete_flg,ShotData.upload_flg AS ShotData_upload_flg FROM ShotData WHERE user_hashId=? AND ShotData.delete_flg=0 AND ShotData.upload_flg=" + flg.code + " ORDER BY time ASC;", param);
        int count = cursor.getCount();
        if (0 == count) {
            data = new ArrayList<>();
        } else {
            data = new ArrayList<>(count);
            while (cursor.moveToNext()) {
                ShotData sd = readShotData(cursor);
                data.add(sd);
            }
        }
        cursor.close();
        return data;
    }

    /**
     * The user's Shoes rows, newest registration first. Each memo comes back through MediaItem's
     * path and each registration time through its duration, mirroring insertShoes.
     */
    List<MediaItem> getShoes(String userId) {
        List<MediaItem> data;
        if (userId == null) {
            return new ArrayList<>();
        }
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT Shoes._id AS Shoes_id,Shoes.user_hashId AS Shoes_user_hashId,Shoes.name AS Shoes_name,Shoes.memo AS Shoes_memo,Shoes.regist_date AS Shoes_regist_date FROM Shoes WHERE user_hashId=? ORDER BY Shoes.regist_date DESC;", new String[]{userId});
        int count = cursor.getCount();
        if (count == 0) {
            data = new ArrayList<>();
        } else {
            data = new ArrayList<>(count);
            while (cursor.moveToNext()) {
                MediaItem shoes = readShoes(cursor);
                data.add(shoes);
            }
        }
        cursor.close();
        return data;
    }

    /**
     * Returns the most recently registered Sensors row with this udid for the user, or null when
     * there is none. The udid is bound as a query argument without a null check, so it must not be
     * null.
     */
    MatchInfo findSensor(String userId, String udid) {
        MatchInfo sensor = null;
        if (userId != null) {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT Sensors._id AS Sensors_id,Sensors.udid AS Sensors_udid,Sensors.model_name AS Sensors_model_name,Sensors.mac_address AS Sensors_mac_address,Sensors.user_hashId AS Sensors_user_hashId,Sensors.last_connected_time AS Sensors_last_connected_time,Sensors.racket_id AS Sensors_racket_id, Sensors.regist_date AS Sensors_regist_date FROM Sensors WHERE Sensors.udid = ? AND Sensors.user_hashId = ? ORDER BY Sensors.regist_date DESC;", new String[]{udid, userId});
            int count = cursor.getCount();
            if (count >= 1) {
                cursor.moveToFirst();
                sensor = readSensor(cursor);
            } else if (count == 0) {
                AppLogger.logDebug(TAG, "Sensor not found. udid:" + udid);
            }
            cursor.close();
            AppLogger.logDebug("DBMgr_Perform", Thread.currentThread().getStackTrace()[1].getMethodName() + "-E");
        }
        return sensor;
    }

    /**
     * All sensors of the user, newest registration first, each mapped by readSensor.
     */
    List<MatchInfo> getSensors(String userId) {
        List<MatchInfo> data;
        if (userId == null) {
            return new ArrayList<>();
        }
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT Sensors._id AS Sensors_id,Sensors.udid AS Sensors_udid,Sensors.model_name AS Sensors_model_name,Sensors.mac_address AS Sensors_mac_address,Sensors.user_hashId AS Sensors_user_hashId,Sensors.last_connected_time AS Sensors_last_connected_time,Sensors.racket_id AS Sensors_racket_id, Sensors.regist_date AS Sensors_regist_date FROM Sensors WHERE Sensors.user_hashId = ?ORDER BY Sensors.regist_date DESC;", new String[]{userId});
        int count = cursor.getCount();
        if (0 == count) {
            data = new ArrayList<>();
        } else {
            data = new ArrayList<>(count);
            while (cursor.moveToNext()) {
                MatchInfo info = readSensor(cursor);
                data.add(info);
            }
        }
        cursor.close();
        return data;
    }

    /**
     * The user's rackets joined with their MasterRackets model, newest registration first. The
     * INNER JOIN leaves out any racket whose model_id has no MasterRackets row, so after
     * deleteAllMasterRackets a racket is missing from this list until its model id is inserted
     * again.
     */
    ArrayList<Marker> getRackets(String userId) {
        ArrayList<Marker> data;
        if (userId == null) {
            return new ArrayList<>();
        }
        SQLiteDatabase db = getReadableDatabase();
        String[] param = {userId};
        Cursor cursor = db.rawQuery("SELECT MasterRackets._id AS MasterRackets_id,MasterRackets.racket_id AS MasterRackets_racket_id,MasterRackets.racket_name AS MasterRackets_racket_name,MasterRackets.manufacturer_id AS MasterRackets_manufacturer_id,MasterRackets.manufacturer_name AS MasterRackets_manufacturer_name,MasterRackets.icon_url AS MasterRackets_icon_url,MasterRackets.grip_size AS MasterRackets_grip_size,MasterRackets.series_name AS MasterRackets_series_name,MasterRackets.product_name AS MasterRackets_product_name,MasterRackets.label1 AS MasterRackets_label1,MasterRackets.label2 AS MasterRackets_label2,MasterRackets.priority AS MasterRackets_priority,Rackets._id AS Rackets_id,Rackets.user_hashId AS Rackets_user_hashId,Rackets.model_id AS Rackets_model_id,Rackets.memo AS Rackets_memo,Rackets.regist_date AS Rackets_regist_date FROM Rackets  INNER JOIN MasterRackets ON MasterRackets.racket_id = Rackets.model_id  WHERE Rackets.user_hashId = ?ORDER BY Rackets.regist_date DESC;", param);
        int count = cursor.getCount();
        if (0 == count) {
            data = new ArrayList<>();
        } else {
            data = new ArrayList<>(count);
            while (cursor.moveToNext()) {
                Marker marker = readRacket(cursor);
                data.add(marker);
            }
        }
        cursor.close();
        return data;
    }

    /**
     * Inserts a Sensors row from a MatchInfo whose general-purpose fields carry the sensor data:
     * title is the udid, subtitle the model name, summary the MAC address, start time the last
     * connection, end time the registration date, and notes the racket id. Returns the new row id,
     * or -1 for a null user. readSensor uses the same mapping in reverse.
     */
    long insertSensor(String userId, MatchInfo sensor) {
        if (this.database == null) {
            throw new IllegalStateException();
        }
        if (userId == null) {
            return -1L;
        }
        SQLiteStatement insSenStmt = this.database.compileStatement("INSERT INTO Sensors(udid,model_name,mac_address,last_connected_time,regist_date,racket_id,user_hashId) VALUES(?,?,?,?,?,?,?);");
        insSenStmt.bindString(1, sensor.getTitle());
        insSenStmt.bindString(2, sensor.getSubtitle());
        insSenStmt.bindString(3, sensor.getSummary());
        insSenStmt.bindLong(4, sensor.getStartTime());
        insSenStmt.bindLong(5, sensor.getEndTime());
        String racketId = sensor.getNotes();
        // racket_id is the only nullable column here, so an absent racket is bound as NULL. The
        // other strings go through bindString and must not be null.
        if (racketId != null) {
            insSenStmt.bindString(6, racketId);
        } else {
            insSenStmt.bindNull(6);
        }
        insSenStmt.bindString(7, userId);
        long id = insSenStmt.executeInsert();
        AppLogger.logDebug(TAG, "insert sensor success. id:" + id);
        return id;
    }

    /**
     * Rewrites the profile columns of the Users row with this hash, encrypting each value with a
     * SecureUtil made from the hash, the same way insertUser does, so readUser can decrypt them.
     * latest_version comes from the profile id and last_modified from its last-updated time. When
     * no row matches, nothing changes and the zero count is only logged.
     */
    void updateUser(String userHashId, PlayerProfile user) {
        if (this.database == null) {
            throw new IllegalStateException();
        }
        SecureUtil secureUtil = SecureUtilHolder.createInstance(userHashId);
        SQLiteStatement updUStmt = this.database.compileStatement("UPDATE Users SET nick_name = ?,photo_path = ? ,gender = ?,birth_year = ?,birth_month = ?,birth_day = ?,height = ?,Weight = ?,dominant_hand = ?,area_of_residence_code = ?,latest_version = ?,last_modified = ? WHERE hashId = ?;");
        String encryptedNickName = secureUtil.encryptString(this.context, user.getLastName());
        updUStmt.bindString(1, encryptedNickName);
        // The profile photo travels in the phone number field. Only its file name is stored, and
        // readUser prefixes the current profile picture directory when loading.
        String photoPath = user.getPhoneNumber();
        if (photoPath == null) {
            updUStmt.bindNull(2);
        } else {
            File photoFile = new File(photoPath);
            updUStmt.bindString(2, photoFile.getName());
        }
        // Gender and dominant hand are stored as encrypted codes, so GenderType.fromCode and
        // HandPreference.fromCode must accept every code written here.
        String encryptedGender = secureUtil.encryptInt(this.context, user.getGender().getCode());
        updUStmt.bindString(3, encryptedGender);
        String encryptedBirthYear = secureUtil.encryptInt(this.context, user.getBirthYear());
        updUStmt.bindString(4, encryptedBirthYear);
        String encryptedBirthMonth = secureUtil.encryptInt(this.context, user.getBirthMonth());
        updUStmt.bindString(5, encryptedBirthMonth);
        String encryptedBirthDay = secureUtil.encryptInt(this.context, user.getBirthDay());
        updUStmt.bindString(6, encryptedBirthDay);
        String encryptedHeight = secureUtil.encryptFloat(this.context, user.getHeight());
        updUStmt.bindString(7, encryptedHeight);
        String encryptedWeight = secureUtil.encryptFloat(this.context, user.getWeight());
        updUStmt.bindString(8, encryptedWeight);
        String encryptedDominantHand = secureUtil.encryptInt(this.context, user.getDominantHand().getCode());
        updUStmt.bindString(9, encryptedDominantHand);
        String encrytedAreaCode = secureUtil.encryptString(this.context, user.getAreaCode());
        updUStmt.bindString(10, encrytedAreaCode);
        updUStmt.bindLong(11, user.getId());
        updUStmt.bindLong(12, user.getLastUpdated());
        updUStmt.bindString(13, userHashId);
        long id = updUStmt.executeUpdateDelete();
        AppLogger.logDebug(TAG, "update users success. id:" + id);
    }

    /**
     * Stores the flag as 1 or 0 in the user's ServerSyncInfo row. This setter and the ones after
     * it change nothing when the user has no row yet, because only createServerSyncInfo or the
     * version 7 upgrade creates one; the affected count is only logged.
     */
    void updateProfilePropDirtyFlg(String userId, boolean dirtyFlg) {
        if (this.database == null) {
            throw new IllegalStateException();
        }
        SQLiteStatement updServerSyncInfoStmt = this.database.compileStatement("UPDATE ServerSyncInfo SET ProfilePropDirtyFlg = ? WHERE user_hashId = ?;");
        updServerSyncInfoStmt.bindLong(1, dirtyFlg ? 1L : 0L);
        updServerSyncInfoStmt.bindString(2, userId);
        long id = updServerSyncInfoStmt.executeUpdateDelete();
        AppLogger.logDebug(TAG, "update ServerSyncInfo success. id:" + id);
    }

    /**
     * Writes the profile photo USN exactly as given; the old value is not compared, so a smaller
     * number moves the counter back.
     */
    void updateProfilePhotoLastUsn(String userId, long profilePhotoLastUSN) {
        if (this.database == null) {
            throw new IllegalStateException();
        }
        SQLiteStatement updServerSyncInfoStmt = this.database.compileStatement("UPDATE ServerSyncInfo SET ProfilePhotoLastUSN = ? WHERE user_hashId = ?;");
        updServerSyncInfoStmt.bindLong(1, profilePhotoLastUSN);
        updServerSyncInfoStmt.bindString(2, userId);
        long id = updServerSyncInfoStmt.executeUpdateDelete();
        AppLogger.logDebug(TAG, "update ServerSyncInfo success. id:" + id);
    }

    /**
     * The status string goes through bindString and must not be null here, although
     * insertServerSyncInfo accepts null for the same column.
     */
    void updateProfilePhotoFileSyncStatus(String userId, String profilePhotoFileSyncStatus) {
        if (this.database == null) {
            throw new IllegalStateException();
        }
        SQLiteStatement updServerSyncInfoStmt = this.database.compileStatement("UPDATE ServerSyncInfo SET ProfilePhotoFileSyncStatus = ? WHERE user_hashId = ?;");
        updServerSyncInfoStmt.bindString(1, profilePhotoFileSyncStatus);
        updServerSyncInfoStmt.bindString(2, userId);
        long id = updServerSyncInfoStmt.executeUpdateDelete();
        AppLogger.logDebug(TAG, "update ServerSyncInfo success. id:" + id);
    }

    /**
     * Writes the profile property USN as given, with no comparison against the stored value.
     */
    void updateProfilePropLastUsn(String userId, long profilePropLastUSN) {
        if (this.database == null) {
            throw new IllegalStateException();
        }
        SQLiteStatement updServerSyncInfoStmt = this.database.compileStatement("UPDATE ServerSyncInfo SET ProfilePropLastUSN = ? WHERE user_hashId = ?;");
        updServerSyncInfoStmt.bindLong(1, profilePropLastUSN);
        updServerSyncInfoStmt.bindString(2, userId);
        long id = updServerSyncInfoStmt.executeUpdateDelete();
        AppLogger.logDebug(TAG, "update ServerSyncInfo success. id:" + id);
    }

    /**
     * Replaces the property repository USN for the user's ServerSyncInfo row.
     */
    void updatePropertyRepositoryUsn(String userId, long newUsn) {
        if (this.database == null) {
            throw new IllegalStateException();
        }
        SQLiteStatement updServerSyncInfoStmt = this.database.compileStatement("UPDATE ServerSyncInfo SET PropertyRepositoryLastUSN = ? WHERE user_hashId = ?;");
        updServerSyncInfoStmt.bindLong(1, newUsn);
        updServerSyncInfoStmt.bindString(2, userId);
        long id = updServerSyncInfoStmt.executeUpdateDelete();
        AppLogger.logDebug(TAG, "update ServerSyncInfo success. id:" + id);
    }

    /**
     * Replaces the file repository USN; like the other USN setters, it neither checks nor orders
     * values.
     */
    void updateFileRepositoryUsn(String userId, long newUsn) {
        if (this.database == null) {
            throw new IllegalStateException();
        }
        SQLiteStatement updServerSyncInfoStmt = this.database.compileStatement("UPDATE ServerSyncInfo SET FileRepositoryLastUSN = ? WHERE user_hashId = ?;");
        updServerSyncInfoStmt.bindLong(1, newUsn);
        updServerSyncInfoStmt.bindString(2, userId);
        long id = updServerSyncInfoStmt.executeUpdateDelete();
        AppLogger.logDebug(TAG, "update ServerSyncInfo success. id:" + id);
    }

    /**
     * Replaces the session repository USN for the user.
     */
    void updateSessionRepositoryUsn(String userId, long newUsn) {
        if (this.database == null) {
            throw new IllegalStateException();
        }
        SQLiteStatement updServerSyncInfoStmt = this.database.compileStatement("UPDATE ServerSyncInfo SET SessionRepositoryLastUSN = ? WHERE user_hashId = ?;");
        updServerSyncInfoStmt.bindLong(1, newUsn);
        updServerSyncInfoStmt.bindString(2, userId);
        long id = updServerSyncInfoStmt.executeUpdateDelete();
        AppLogger.logDebug(TAG, "update ServerSyncInfo success. id:" + id);
    }

    /**
     * Replaces the SDB repository USN for the user.
     */
    void updateSdbRepositoryUsn(String userId, long newUsn) {
        if (this.database == null) {
            throw new IllegalStateException();
        }
        SQLiteStatement updServerSyncInfoStmt = this.database.compileStatement("UPDATE ServerSyncInfo SET SDBRepositoryLastUSN = ? WHERE user_hashId = ?;");
        updServerSyncInfoStmt.bindLong(1, newUsn);
        updServerSyncInfoStmt.bindString(2, userId);
        long id = updServerSyncInfoStmt.executeUpdateDelete();
        AppLogger.logDebug(TAG, "update ServerSyncInfo success. id:" + id);
    }

    /**
     * Stores the last shot-data sync time as a plain long. The column keeps the name of the
     * preference that the version 7 upgrade copied it from.
     */
    void updateShotDataSyncDate(String userId, long date) {
        if (this.database == null) {
            throw new IllegalStateException();
        }
        SQLiteStatement updServerSyncInfoStmt = this.database.compileStatement("UPDATE ServerSyncInfo SET PreferencesShotDataLastSyncDate = ? WHERE user_hashId = ?;");
        updServerSyncInfoStmt.bindLong(1, date);
        updServerSyncInfoStmt.bindString(2, userId);
        long id = updServerSyncInfoStmt.executeUpdateDelete();
        AppLogger.logDebug(TAG, "update ServerSyncInfo success. id:" + id);
    }

    /**
     * A null upload id clears the column through bindNull.
     */
    void updateSdbLastUploadId(String userId, String newUploadId) {
        if (this.database == null) {
            throw new IllegalStateException();
        }
        SQLiteStatement updServerSyncInfoStmt = this.database.compileStatement("UPDATE ServerSyncInfo SET SdbLastUploadId = ? WHERE user_hashId = ?;");
        if (newUploadId != null) {
            updServerSyncInfoStmt.bindString(1, newUploadId);
        } else {
            updServerSyncInfoStmt.bindNull(1);
        }
        updServerSyncInfoStmt.bindString(2, userId);
        long id = updServerSyncInfoStmt.executeUpdateDelete();
        AppLogger.logDebug(TAG, "update ServerSyncInfo success. id:" + id);
    }

    /**
     * Moves the ServerSyncInfo row to a new hash. migrateUserHashId moves the data tables but not
     * this one, so both calls are needed when an account's hash changes.
     */
    void updateServerSyncUserHashId(String userId, String newUserHashId) {
        if (this.database == null) {
            throw new IllegalStateException();
        }
        SQLiteStatement updServerSyncInfoStmt = this.database.compileStatement("UPDATE ServerSyncInfo SET user_hashId = ? WHERE user_hashId = ?;");
        updServerSyncInfoStmt.bindString(1, newUserHashId);
        updServerSyncInfoStmt.bindString(2, userId);
        long id = updServerSyncInfoStmt.executeUpdateDelete();
        AppLogger.logDebug(TAG, "update ServerSyncInfo success. id:" + id);
    }

    /**
     * Rewrites the analysis fields of one ShotData row, plus its delete and upload flags. The row
     * is found by the record's timestamp, which readShotData fills from _id, and by user.
     * uploadFlg true writes 1, the UPLOADED code, and false writes 0, UNUPLOAD. The time, date,
     * sensor, per_min and swing_type_prob columns are left unchanged.
     */
    void updateShotData(String userId, ShotData record, boolean deleteFlg, boolean uploadFlg) {
        if (this.database == null) {
            throw new IllegalStateException("invalid state.");
        } else if (userId != null) {
            SQLiteStatement updShotDaStmt = this.database.compileStatement("UPDATE ShotData SET racket_id=?,racket_model_data_ver=?,engine_ver=?,impact_position=?,impact_position_prob=?,impact_energy=?,hitball_speed=?,hitball_spin=?,swing_speed=?,swing_type=?,data_accuracy=?,delete_flg=?,upload_flg=? WHERE _id=? AND user_hashId=?;");
            // The field mapping matches insertShotData: racket model to racket_id, racket serial
            // to racket_model_data_ver, and index to data_accuracy.
            updShotDaStmt.bindString(1, record.getRacketModel());
            updShotDaStmt.bindString(2, record.getRacketSerial());
            updShotDaStmt.bindString(3, record.getEngineVersion());
            updShotDaStmt.bindLong(4, record.getImpactPoint());
            updShotDaStmt.bindDouble(5, record.getImpactProbability());
            updShotDaStmt.bindDouble(6, record.getImpactEnergy());
            updShotDaStmt.bindDouble(7, record.getHitballSpeed());
            updShotDaStmt.bindDouble(8, record.getSpin());
            updShotDaStmt.bindDouble(9, record.getSwingSpeed());
            updShotDaStmt.bindLong(10, record.getSwingId());
            updShotDaStmt.bindLong(11, record.getIndex());
            if (deleteFlg) {
                updShotDaStmt.bindLong(12, 1L);
            } else {
                updShotDaStmt.bindLong(12, 0L);
            }
            if (uploadFlg) {
                updShotDaStmt.bindLong(13, 1L);
            } else {
                updShotDaStmt.bindLong(13, 0L);
            }
            updShotDaStmt.bindLong(14, record.getTimestamp());
            updShotDaStmt.bindString(15, userId);
            updShotDaStmt.execute();
        }
    }

    /**
     * Removes the VideoFiles row, then the VideoEvents row, then the Events row. The Events delete
     * must come after its child, because foreign keys are enforced and VideoEvents._id references
     * Events. Only database rows are removed; no file on disk is deleted by this method.
     */
    void deleteVideoEvent(String userId, VideoEvent event) {
        if (this.database == null) {
            throw new IllegalStateException();
        }
        if (userId != null) {
            deleteVideoFile(userId, event);
            SQLiteStatement delVeStmt = this.database.compileStatement("DELETE FROM VideoEvents WHERE _id=? AND user_hashId=?;");
            delVeStmt.bindLong(1, event.getId());
            delVeStmt.bindString(2, userId);
            delVeStmt.execute();
            deleteEvent(userId, event);
        }
    }

    /**
     * Deletes the MotionShotEvents child before its Events row, for the same foreign-key reason.
     * No VideoFiles row is involved for this kind of event.
     */
    void deleteMotionShotEvent(String userId, MotionShotEvent ms) {
        if (this.database == null) {
            throw new IllegalStateException();
        }
        if (userId != null) {
            SQLiteStatement delMsStmt = this.database.compileStatement("DELETE FROM MotionShotEvents WHERE _id=? AND user_hashId=?;");
            delMsStmt.bindLong(1, ms.getId());
            delMsStmt.bindString(2, userId);
            delMsStmt.execute();
            deleteEvent(userId, ms);
        }
    }

    /**
     * Deletes one Shoes row by id, restricted to the rows of this user.
     */
    void deleteShoes(String userId, MediaItem shoes) {
        if (this.database == null) {
            throw new IllegalStateException();
        }
        if (userId == null) {
            // A null user is logged and nothing is deleted.
            AppLogger.logError(TAG, "UserHashID is null.");
            return;
        }
        SQLiteStatement delShoesStmt = this.database.compileStatement("DELETE FROM Shoes WHERE _id=? AND user_hashId=?;");
        delShoesStmt.bindLong(1, shoes.getId());
        delShoesStmt.bindString(2, userId);
        delShoesStmt.execute();
    }

    /**
     * Updates only the last connection time and the racket of a stored sensor, matched by id and
     * user. The udid, model, MAC address and registration date stay as inserted. userId goes to
     * bindString unchecked, so it must not be null.
     */
    void updateSensor(String userId, MatchInfo sensor) {
        if (this.database == null) {
            throw new IllegalStateException();
        }
        SQLiteStatement updSenStmt = this.database.compileStatement("UPDATE Sensors SET last_connected_time=?,racket_id=? WHERE _id=? AND user_hashId=?;");
        updSenStmt.bindLong(1, sensor.getStartTime());
        String racketId = sensor.getNotes();
        if (racketId != null) {
            updSenStmt.bindString(2, racketId);
        } else {
            updSenStmt.bindNull(2);
        }
        updSenStmt.bindLong(3, sensor.getId());
        updSenStmt.bindString(4, userId);
        updSenStmt.execute();
    }

    /**
     * Deletes the user's Rackets row by id; the catalogue model in MasterRackets stays. userId
     * must not be null, because it goes straight to bindString.
     */
    void deleteRacket(String userId, Marker marker) {
        if (this.database == null) {
            throw new IllegalStateException();
        }
        SQLiteStatement delRettStmt = this.database.compileStatement("DELETE FROM Rackets WHERE _id=? AND user_hashId=?;");
        delRettStmt.bindLong(1, marker.getId());
        delRettStmt.bindString(2, userId);
        delRettStmt.execute();
    }

    /**
     * Inserts a Users row with the hash in clear text and every profile field encrypted by a
     * SecureUtil made from that hash. Nothing enforces one row per hashId, so two calls for the
     * same hash leave two rows, and findUser then chooses between them by last_modified.
     */
    void insertUser(String hashId, PlayerProfile user) {
        if (this.database == null) {
            throw new IllegalStateException();
        }
        SecureUtil secureUtil = SecureUtilHolder.createInstance(hashId);
        SQLiteStatement insUStmt = this.database.compileStatement("INSERT INTO Users( hashId,nick_name,photo_path,gender,birth_year,birth_month,birth_day,height,Weight,dominant_hand,area_of_residence_code,latest_version,last_modified) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?);");
        insUStmt.bindString(1, hashId);
        String encryptedNickName = secureUtil.encryptString(this.context, user.getLastName());
        insUStmt.bindString(2, encryptedNickName);
        String photoPath = user.getPhoneNumber();
        if (photoPath == null) {
            insUStmt.bindNull(3);
        } else {
            File photoFile = new File(photoPath);
            insUStmt.bindString(3, photoFile.getName());
        }
        String encryptedGender = secureUtil.encryptInt(this.context, user.getGender().getCode());
        insUStmt.bindString(4, encryptedGender);
        String encryptedBirthYear = secureUtil.encryptInt(this.context, user.getBirthYear());
        insUStmt.bindString(5, encryptedBirthYear);
        String encryptedBirthMonth = secureUtil.encryptInt(this.context, user.getBirthMonth());
        insUStmt.bindString(6, encryptedBirthMonth);
        String encryptedBirthDay = secureUtil.encryptInt(this.context, user.getBirthDay());
        insUStmt.bindString(7, encryptedBirthDay);
        String encryptedHeight = secureUtil.encryptFloat(this.context, user.getHeight());
        insUStmt.bindString(8, encryptedHeight);
        String encryptedWeight = secureUtil.encryptFloat(this.context, user.getWeight());
        insUStmt.bindString(9, encryptedWeight);
        String encryptedDominantHand = secureUtil.encryptInt(this.context, user.getDominantHand().getCode());
        insUStmt.bindString(10, encryptedDominantHand);
        String encrytedAreaCode = secureUtil.encryptString(this.context, user.getAreaCode());
        insUStmt.bindString(11, encrytedAreaCode);
        insUStmt.bindLong(12, user.getId());
        insUStmt.bindLong(13, user.getLastUpdated());
        long id = insUStmt.executeInsert();
        AppLogger.logDebug(TAG, "insert users success. id:" + id);
    }

    /**
     * Removes only the Users row; deleteAllUserData clears the data tables as well.
     */
    void deleteUser(String userHashId) {
        if (this.database == null) {
            throw new IllegalStateException();
        }
        SQLiteStatement delUsrStmt = this.database.compileStatement("DELETE FROM Users WHERE hashId = ?;");
        delUsrStmt.bindString(1, userHashId);
        long cnt = delUsrStmt.executeUpdateDelete();
        AppLogger.logDebug(TAG, "delete users success. id:" + cnt);
    }

    /**
     * Stores the tag's id value in the time column, with an upload flag of 1 or 0, and returns the
     * new row id. A null user inserts nothing and returns 0, a value no AUTOINCREMENT row id
     * takes, since those start at 1.
     */
    long insertTag(String userId, Tag tag, boolean isUpload) {
        long ret = 0L;
        if (this.database == null) {
            throw new IllegalStateException();
        }
        if (userId != null) {
            SQLiteStatement insTeStmt = this.database.compileStatement("INSERT INTO Tags(time,upload_flg,user_hashId) VALUES(?,?,?);");
            insTeStmt.bindLong(1, tag.getTagId());
            if (isUpload) {
                insTeStmt.bindLong(2, 1L);
            } else {
                insTeStmt.bindLong(2, 0L);
            }
            insTeStmt.bindString(3, userId);
            ret = insTeStmt.executeInsert();
            AppLogger.logDebug(TAG, "insert TagEvent ret:" + ret);
        }
        return ret;
    }

    /**
     * Deletes the user's tags whose time lies in the closed range. BETWEEN includes both ends, so
     * with startTime 1000 and endTime 2000, tags at exactly 1000 and 2000 are removed too.
     */
    void deleteTags(String userId, long startTime, long endTime) {
        if (this.database == null) {
            throw new IllegalStateException("invalid state.");
        }
        if (userId != null) {
            SQLiteStatement delTrStmt = this.database.compileStatement("DELETE FROM Tags WHERE user_hashId=? AND time BETWEEN ? AND ?;");
            delTrStmt.bindString(1, userId);
            delTrStmt.bindLong(2, startTime);
            delTrStmt.bindLong(3, endTime);
            delTrStmt.execute();
        }
    }

    /**
     * Physically deletes the user's shots in the closed time range instead of setting delete_flg.
     * Delete and upload flags play no part in which rows go.
     */
    void deleteShotData(String userId, long startTime, long endTime) {
        if (this.database == null) {
            throw new IllegalStateException("invalid state.");
        }
        if (userId != null) {
            SQLiteStatement delSdStmt = this.database.compileStatement("DELETE FROM ShotData WHERE user_hashId=? AND time BETWEEN ? AND ?;");
            delSdStmt.bindString(1, userId);
            delSdStmt.bindLong(2, startTime);
            delSdStmt.bindLong(3, endTime);
            delSdStmt.execute();
        }
    }

    /**
     * Ends the transaction, committing it if commitTransaction ran and rolling it back otherwise,
     * then closes the connection and clears the field so beginTransaction can be called again.
     * Skipping this call leaves the field set, and the next beginTransaction then throws.
     */
    synchronized void endTransaction() {
        if (this.database == null) {
            throw new IllegalStateException("Transaction does not begin.");
        }
        AppLogger.logDebug(TAG, "END TRANSACTION ***");
        this.database.endTransaction();
        // Closing releases the helper's connection; the next getReadableDatabase or
        // getWritableDatabase call opens it again.
        this.database.close();
        this.database = null;
    }

    /**
     * Empties the racket catalogue so that insertMasterRacket can refill it without violating the
     * UNIQUE racket_id constraint. Rackets rows keep their model_id and reappear in getRackets
     * once that model id is inserted again.
     */
    void deleteAllMasterRackets() {
        if (this.database == null) {
            throw new IllegalStateException();
        }
        SQLiteStatement delMasRaStmt = this.database.compileStatement("DELETE FROM MasterRackets;");
        long cnt = delMasRaStmt.executeUpdateDelete();
        AppLogger.logDebug(TAG, "all delete MasterRackets success. count:" + cnt);
    }

    /**
     * Adds one catalogue entry. icon_url is always the empty string, and the deprecated fields
     * fill racket_name, grip_size and product_name. A racket_id already present violates the
     * UNIQUE constraint and makes executeInsert throw, so a reload clears the table first. Every
     * field goes through bindString and must not be null.
     */
    void insertMasterRacket(Racket racket) {
        if (this.database == null) {
            throw new IllegalStateException();
        }
        SQLiteStatement insMasRaStmt = this.database.compileStatement("INSERT INTO MasterRackets(racket_id,racket_name,manufacturer_id,manufacturer_name,icon_url,grip_size,series_name,product_name,label1,label2,priority) VALUES(?,?,?,?,?,?,?,?,?,?,?);");
        insMasRaStmt.bindString(1, racket.racketId);
        insMasRaStmt.bindString(2, racket.deprecated1);
        insMasRaStmt.bindString(3, racket.makerId);
        insMasRaStmt.bindString(4, racket.makerName);
        insMasRaStmt.bindString(5, "");
        insMasRaStmt.bindString(6, racket.deprecated2);
        insMasRaStmt.bindString(7, racket.seriesName);
        insMasRaStmt.bindString(8, racket.deprecated3);
        insMasRaStmt.bindString(9, racket.label1);
        insMasRaStmt.bindString(10, racket.label2);
        // priority arrives as text. The column's INTEGER affinity makes SQLite store numeric text
        // such as 10 as the integer 10, which getMasterRacketsBySeries then sorts numerically.
        insMasRaStmt.bindString(11, racket.priority);
        AppLogger.logDebug(TAG, "racket id:" + racket.racketId);
        long id = insMasRaStmt.executeInsert();
        AppLogger.logDebug(TAG, "insert MasterRackets success. id:" + id);
    }

    /**
     * One LocalizedText per distinct manufacturer id, ordered by that id. Each is built from an
     * arbitrary row of its group, since only the id and name are read. Returns null, not an empty
     * list, when the catalogue is empty.
     */
    List<LocalizedText> getManufacturers() {
        List<LocalizedText> data;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT MasterRackets._id AS MasterRackets_id,MasterRackets.racket_id AS MasterRackets_racket_id,MasterRackets.racket_name AS MasterRackets_racket_name,MasterRackets.manufacturer_id AS MasterRackets_manufacturer_id,MasterRackets.manufacturer_name AS MasterRackets_manufacturer_name,MasterRackets.icon_url AS MasterRackets_icon_url,MasterRackets.grip_size AS MasterRackets_grip_size,MasterRackets.series_name AS MasterRackets_series_name,MasterRackets.product_name AS MasterRackets_product_name,MasterRackets.label1 AS MasterRackets_label1,MasterRackets.label2 AS MasterRackets_label2,MasterRackets.priority AS MasterRackets_priority FROM MasterRackets GROUP BY MasterRackets.manufacturer_id ORDER BY MasterRackets.manufacturer_id ASC;", null);
        int count = cursor.getCount();
        if (0 == count) {
            data = null;
        } else {
            data = new ArrayList<>(count);
            while (cursor.moveToNext()) {
                LocalizedText text = readManufacturer(cursor);
                data.add(text);
            }
        }
        cursor.close();
        return data;
    }

    /**
     * Series names of one manufacturer with the number of catalogue entries in each, in
     * alphabetical order. Returns an empty list when the manufacturer has no entries. Rows with a
     * NULL series name form one group with a null name.
     */
    List<RacketSeries> getRacketSeries(LocalizedText manufacturer) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT MasterRackets.series_name AS MasterRackets_series_name, COUNT(*) AS series_count FROM MasterRackets WHERE MasterRackets.manufacturer_id = ? GROUP BY MasterRackets.series_name ORDER BY MasterRackets.series_name ASC;", new String[]{manufacturer.getKey()});
        int count = cursor.getCount();
        List<RacketSeries> data = new ArrayList<>();
        if (0 != count) {
            while (cursor.moveToNext()) {
                String rs = cursor.getString(cursor.getColumnIndex("MasterRackets_series_name"));
                int sc = cursor.getInt(cursor.getColumnIndex("series_count"));
                RacketSeries series = new RacketSeries(rs, sc);
                data.add(series);
            }
        }
        cursor.close();
        return data;
    }

    /**
     * All catalogue models with this series name, across manufacturers, highest priority first and
     * then by the two labels. Returns null when nothing matches. SQLite treats NULL as the
     * smallest value, so entries without a priority come after all numbered ones in this
     * descending order.
     */
    List<RacketModel> getMasterRacketsBySeries(String racketSeries) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT MasterRackets._id AS MasterRackets_id,MasterRackets.racket_id AS MasterRackets_racket_id,MasterRackets.racket_name AS MasterRackets_racket_name,MasterRackets.manufacturer_id AS MasterRackets_manufacturer_id,MasterRackets.manufacturer_name AS MasterRackets_manufacturer_name,MasterRackets.icon_url AS MasterRackets_icon_url,MasterRackets.grip_size AS MasterRackets_grip_size,MasterRackets.series_name AS MasterRackets_series_name,MasterRackets.product_name AS MasterRackets_product_name,MasterRackets.label1 AS MasterRackets_label1,MasterRackets.label2 AS MasterRackets_label2,MasterRackets.priority AS MasterRackets_priority FROM MasterRackets WHERE MasterRackets.series_name = ? ORDER BY MasterRackets.priority DESC, MasterRackets.label1 ASC, MasterRackets.label2 ASC;", new String[]{racketSeries});
        int count = cursor.getCount();
        List<RacketModel> data = null;
        if (0 != count) {
            data = new ArrayList<>(count);
            while (cursor.moveToNext()) {
                RacketModel model = readMasterRacket(cursor);
                data.add(model);
            }
        }
        cursor.close();
        return data;
    }

    /**
     * The distinct days that have video events (kind 1), as UTC calendars at midnight, newest
     * first. isDisp chooses rows with delete_flg 1 or 0. A null user gives an empty list.
     */
    List<Calendar> getEventDates(String userId, boolean isDisp) {
        List<Calendar> data;
        if (userId == null) {
            return new ArrayList<>();
        }
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT Events._id AS Events_id,Events.user_hashId AS Events_user_hashId,Events.c_year AS Events_c_year,Events.c_month AS Events_c_month,Events.c_day AS Events_c_day,Events.c_kind AS Events_c_kind,Events.start_time AS Events_start_time,Events.end_time AS Events_end_time,Events.sensor_udid AS Events_sensor_udid,Events.delete_flg AS Events_delete_flg,Events.upload_status AS Events_upload_status,VideoEvents._id AS VideoEvents_id,VideoEvents.user_hashId AS VideoEvents_user_hashId,VideoEvents.delay_offset AS VideoEvents_delay_offset,VideoEvents.thumbnail_path AS VideoEvents_tuumbnail_path,VideoEvents.video_file_id AS VideoEvents_video_file_id,VideoRecFiles._id AS VideoRecFiles_id,VideoRecFiles.duration AS VideoRecFiles_duration,VideoRecFiles.file_path AS VideoRecFiles_file_path,VideoRecFiles.height AS VideoRecFiles_height,VideoRecFiles.width AS VideoRecFiles_width FROM Events  LEFT JOIN VideoEvents ON VideoEvents._id = Events._id  LEFT JOIN VideoFiles AS VideoRecFiles ON VideoEvents.video_file_id = VideoRecFiles._id WHERE Events.user_hashId=? AND Events.delete_flg = ? AND c_kind = 1 GROUP BY Events.c_year,Events.c_month,Events.c_day ORDER BY Events.c_year DESC,Events.c_month DESC,Events.c_day DESC;", new String[]{userId, isDisp ? String.valueOf(1) : String.valueOf(0)});
        data = new ArrayList<>();
        while (cursor.moveToNext()) {
            int year = cursor.getInt(cursor.getColumnIndex("Events_c_year"));
            int month = cursor.getInt(cursor.getColumnIndex("Events_c_month"));
            int day = cursor.getInt(cursor.getColumnIndex("Events_c_day"));
            // clear() resets the time fields, so each calendar is midnight UTC of its day. The
            // stored month needs no adjustment, because insertEvent stored Calendar's own
            // zero-based month.
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendar.clear();
            calendar.set(year, month, day);
            data.add(calendar);
        }
        cursor.close();
        return data;
    }

    /**
     * Splits the timestamp into UTC year, zero-based month and day using Calendar fields 1, 2 and
     * 5 (YEAR, MONTH, DAY_OF_MONTH), the same split insertDayMeta stores, and looks that day up. A
     * time just after midnight UTC belongs to that UTC day even where local time is still the
     * previous day.
     */
    DayMeta findDayMetaByTime(String userId, long timestamp) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(timestamp);
        return findDayMeta(userId, calendar.get(1), calendar.get(2), calendar.get(5));
    }

    /**
     * Returns the user's DayMeta for one day, or null for a null user or when no row exists. month
     * is zero-based. If several rows share the day, the last one the cursor returns is kept.
     */
    DayMeta findDayMeta(String userId, int year, int month, int date) {
        DayMeta dayMeta = null;
        if (userId != null) {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT DayMetas._id AS DayMetas_id,DayMetas.user_hashId AS DayMetas_user_hashId,DayMetas.c_year AS DayMetas_c_year,DayMetas.c_month AS DayMetas_c_month,DayMetas.c_day AS DayMetas_c_day,DayMetas.photo_path AS DayMetas_photo_path,DayMetas.memo AS DayMetas_memo,DayMetas.usn_meta AS DayMetas_usn_meta,DayMetas.usn_photo AS DayMetas_usn_photo,DayMetas.meta_sync_state AS DayMetas_meta_sync_state,DayMetas.photo_sync_state AS DayMetas_photo_sync_state,DayMetas.surface AS DayMetas_surface,DayMetas.weather AS DayMetas_weather,DayMetas.condition AS DayMetas_condition,DayMetas.latest_version AS DayMetas_latest_version,DayMetas.sdb_del_req As DayMetas_sdb_del_req FROM DayMetas WHERE c_year = ? AND c_month = ? AND c_day = ? AND user_hashId = ?  ORDER BY DayMetas.c_year DESC,DayMetas.c_month DESC,DayMetas.c_day DESC;", new String[]{String.valueOf(year), String.valueOf(month), String.valueOf(date), userId});
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    dayMeta = readDayMeta(cursor);
                }
                cursor.close();
            }
        }
        return dayMeta;
    }

    /**
     * Finds the user's DayMeta whose usn_meta equals usn, taking the newest day when several
     * match. The number is concatenated into the SQL. A null user is logged and gives null.
     */
    DayMeta findDayMetaByUsn(String userId, long usn) {
        DayMeta dayMeta = null;
        if (userId == null) {
            AppLogger.logError(TAG, "UserHashId is null.");
        } else {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT DayMetas._id AS DayMetas_id,DayMetas.user_hashId AS DayMetas_user_hashId,DayMetas.c_year AS DayMetas_c_year,DayMetas.c_month AS DayMetas_c_month,DayMetas.c_day AS DayMetas_c_day,DayMetas.photo_path AS DayMetas_photo_path,DayMetas.memo AS DayMetas_memo,DayMetas.usn_meta AS DayMetas_usn_meta,DayMetas.usn_photo AS DayMetas_usn_photo,DayMetas.meta_sync_state AS DayMetas_meta_sync_state,DayMetas.photo_sync_state AS DayMetas_photo_sync_state,DayMetas.surface AS DayMetas_surface,DayMetas.weather AS DayMetas_weather,DayMetas.condition AS DayMetas_condition,DayMetas.latest_version AS DayMetas_latest_version,DayMetas.sdb_del_req As DayMetas_sdb_del_req FROM DayMetas WHERE usn_meta=" + usn + " AND user_hashId=? ORDER BY DayMetas.c_year DESC,DayMetas.c_month DESC,DayMetas.c_day DESC LIMIT 1;", new String[]{userId});
            while (cursor.moveToNext()) {
                dayMeta = readDayMeta(cursor);
            }
            cursor.close();
        }
        return dayMeta;
    }

    /**
     * Returns one DayMeta whose meta_sync_state is any of the four dirty states, newest day first,
     * or null when none is dirty. Only meta_sync_state is tested, so a row whose photo state alone
     * is dirty is not found here.
     */
    DayMeta findUnsyncedDayMeta(String userHashId) {
        DayMeta dayMeta = null;
        if (userHashId != null) {
            SQLiteDatabase db = getReadableDatabase();
            String cmd = "SELECT DayMetas._id AS DayMetas_id,DayMetas.user_hashId AS DayMetas_user_hashId,DayMetas.c_year AS DayMetas_c_year,DayMetas.c_month AS DayMetas_c_month,DayMetas.c_day AS DayMetas_c_day,DayMetas.photo_path AS DayMetas_photo_path,DayMetas.memo AS DayMetas_memo,DayMetas.usn_meta AS DayMetas_usn_meta,DayMetas.usn_photo AS DayMetas_usn_photo,DayMetas.meta_sync_state AS DayMetas_meta_sync_state,DayMetas.photo_sync_state AS DayMetas_photo_sync_state,DayMetas.surface AS DayMetas_surface,DayMetas.weather AS DayMetas_weather,DayMetas.condition AS DayMetas_condition,DayMetas.latest_version AS DayMetas_latest_version,DayMetas.sdb_del_req As DayMetas_sdb_del_req FROM DayMetas WHERE ( meta_sync_state='" + DayMeta.DayMetaFlag.DIRTY_DELETE.name() + "' OR meta_sync_state='" + DayMeta.DayMetaFlag.DIRTY_UPDATE_PHOTO.name() + "' OR meta_sync_state='" + DayMeta.DayMetaFlag.DIRTY_UPDATE_COMMENT.name() + "' OR meta_sync_state='" + DayMeta.DayMetaFlag.DIRTY_UPDATE_COMMENT_AND_PHOTO.name() + "') AND user_hashId=? ORDER BY DayMetas.c_year DESC,DayMetas.c_month DESC,DayMetas.c_day DESC LIMIT 1;";
            Cursor cursor = db.rawQuery(cmd, new String[]{userHashId});
            if (cursor.moveToNext()) {
                dayMeta = readDayMeta(cursor);
            }
            cursor.close();
        }
        return dayMeta;
    }

    /**
     * Counts the user's non-deleted shots per calendar day and returns the largest count. With 120
     * shots on one day and 80 on another, the first row holds 120. Returns 0 for a null user or
     * when there are no shots.
     */
    int getMaxShotCountPerDay(String userId) {
        if (userId == null) {
            return 0;
        }
        SQLiteDatabase db = getReadableDatabase();
        int count = 0;
        String[] param = {userId};
        // ORDER BY ShotCount DESC puts the busiest day first, so only the first row is read.
        Cursor cursor = db.rawQuery("SELECT Count(*) As ShotCount FROM ShotData WHERE ShotData.user_hashId=? AND ShotData.delete_flg=0 GROUP BY c_year,c_month,c_day ORDER BY ShotCount DESC;", param);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }

    /**
     * COUNT returns exactly one row, so moveToLast lands on it. The result is true when at least
     * one of the user's tags has upload_flg 0; a null user gives false.
     */
    boolean hasUnuploadedTags(String userId) {
        if (userId == null) {
            return false;
        }
        SQLiteDatabase db = getReadableDatabase();
        String[] param = {userId};
        boolean hasTag = false;
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM Tags WHERE Tags.user_hashId=? AND Tags.upload_flg=0 ORDER BY Tags.time;", param);
        cursor.moveToLast();
        if (0 < cursor.getLong(0)) {
            hasTag = true;
        }
        cursor.close();
        return hasTag;
    }

    /**
     * Sets upload_flg back to 0 for every tag of the user, so hasUnuploadedTags reports true as
     * long as the user has any tag.
     */
    void clearTagSyncState(String userId) {
        AppLogger.logDebug(TAG, "[clearTagSyncState] called.");
        if (this.database == null) {
            throw new IllegalStateException();
        } else if (userId != null) {
            SQLiteStatement statement = this.database.compileStatement("UPDATE Tags SET upload_flg=? WHERE user_hashId=?;");
            statement.bindLong(1, 0L);
            statement.bindString(2, userId);
            long cnt = statement.executeUpdateDelete();
            AppLogger.logDebug(TAG, "[clearTagSyncState] cnt = " + cnt);
        }
    }

    /**
     * Inserts a DayMetas row for the UTC day of the DayMeta's date. delete_flg, upload_status and
     * sdb_del_req are fixed at 0 in the SQL, which leaves fourteen placeholders, so the bind
     * numbers below skip those columns. Returns the row id, or 0 for a null user.
     */
    long insertDayMeta(String userId, DayMeta dm) {
        if (this.database == null) {
            throw new IllegalStateException();
        }
        if (userId == null) {
            return 0L;
        }
        // The day is split in UTC, so findDayMetaByTime must use the same zone to find this row
        // again.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(dm.getDate());
        SQLiteStatement insertDmStmt = this.database.compileStatement("INSERT INTO DayMetas(c_year,c_month,c_day,photo_path,memo,delete_flg,latest_version,upload_status,usn_meta,usn_photo,meta_sync_state,photo_sync_state,sdb_del_req,surface,weather,condition,user_hashId) VALUES(?,?,?,?,?,0,?,0,?,?,?,?,0,?,?,?,?);");
        insertDmStmt.bindLong(1, calendar.get(1));
        insertDmStmt.bindLong(2, calendar.get(2));
        insertDmStmt.bindLong(3, calendar.get(5));
        // Same path rule as updateDayMeta: NULL stays NULL, a resource key is kept as given, and
        // any other path is reduced to its bare file name.
        String photo_path = dm.getPhotoPath();
        if (photo_path == null) {
            insertDmStmt.bindNull(4);
        } else if (DayMeta.isResourceKey(photo_path)) {
            insertDmStmt.bindString(4, photo_path);
        } else {
            File photoFile = new File(photo_path);
            insertDmStmt.bindString(4, photoFile.getName());
        }
        String memo = dm.getComment();
        if (memo == null) {
            insertDmStmt.bindNull(5);
        } else {
            insertDmStmt.bindString(5, dm.getComment());
        }
        // Duration, active time and idle time are stored in latest_version, usn_meta and
        // usn_photo.
        insertDmStmt.bindLong(6, dm.getDuration());
        insertDmStmt.bindLong(7, dm.getActiveTime());
        insertDmStmt.bindLong(8, dm.getIdleTime());
        insertDmStmt.bindString(9, dm.getFlag().name());
        insertDmStmt.bindString(10, dm.getPhotoSyncStatus().name());
        insertDmStmt.bindString(11, dm.getCourtSurface().name());
        if (dm.getWeather() != null) {
            insertDmStmt.bindString(12, dm.getWeather().name());
        } else {
            insertDmStmt.bindNull(12);
        }
        if (dm.getCondition() != null) {
            insertDmStmt.bindString(13, dm.getCondition().name());
        } else {
            insertDmStmt.bindNull(13);
        }
        insertDmStmt.bindString(14, userId);
        long id = insertDmStmt.executeInsert();
        AppLogger.logDebug(TAG, "insert dayMeta success. id:" + id);
        return id;
    }

    /**
     * Stores the name, the registration time taken from the duration field, and a memo taken from
     * the path field. A null user is logged and returns 0 without inserting.
     */
    long insertShoes(String userId, MediaItem shoes) {
        if (this.database == null) {
            throw new IllegalStateException();
        }
        if (userId == null) {
            AppLogger.logError(TAG, "userHashID is null");
            return 0L;
        }
        SQLiteStatement insShosStm = this.database.compileStatement("INSERT INTO Shoes(name,regist_date,memo,user_hashId) VALUES(?,?,?,?);");
        insShosStm.bindString(1, shoes.getName());
        insShosStm.bindLong(2, shoes.getDuration());
        String shoesPath = shoes.getPath();
        if (shoesPath == null) {
            insShosStm.bindNull(3);
        } else {
            insShosStm.bindString(3, shoesPath);
        }
        insShosStm.bindString(4, userId);
        long id = insShosStm.executeInsert();
        AppLogger.logDebug(TAG, "insert shoes success. id:" + id);
        return id;
    }

    /**
     * Adds a racket owned by the user for a catalogue model id. Nothing checks that the model
     * exists, but getRackets lists the racket only while MasterRackets holds that id. userId and
     * modelId must not be null, because both go to bindString.
     */
    long insertRacket(String userId, String modelId, long time, String memo) {
        if (this.database == null) {
            throw new IllegalStateException();
        }
        SQLiteStatement insertRecStmt = this.database.compileStatement("INSERT INTO Rackets(user_hashId,model_id,regist_date,memo) VALUES(?,?,?,?);");
        insertRecStmt.bindString(1, userId);
        insertRecStmt.bindString(2, modelId);
        insertRecStmt.bindLong(3, time);
        if (memo == null) {
            insertRecStmt.bindNull(4);
        } else {
            insertRecStmt.bindString(4, memo);
        }
        long id = insertRecStmt.executeInsert();
        AppLogger.logDebug(TAG, "insert racket success. id:" + id);
        return id;
    }

    /**
     * Finds the racket id of the user's sensor with the latest connection time and loads its
     * catalogue model. SQLite fills a bare column next to MAX from the row that holds the maximum,
     * which is what ties racket_id to that sensor. Any exception thrown along the way is caught,
     * and the method returns the model as it stood at that point, null unless getMasterRacket had
     * already returned.
     */
    RacketModel getLastConnectedRacket(String userId) {
        RacketModel model = null;
        if (userId != null) {
            String[] selectionArgs = {userId};
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = null;
            try {
                cursor = db.rawQuery("select racket_id,MAX(last_connected_time) from Sensors WHERE user_hashId=?;", selectionArgs);
                cursor.moveToFirst();
                model = getMasterRacket(cursor.getString(0));
            } catch (Exception e) {
                return model;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (db != null) {
                    db.close();
                }
            }
        }
        return model;
    }

    /**
     * Builds a PlayerProfile from one Users row, decrypting each stored string with secureUtil.
     * The hash goes into the first name, the photo path into the phone number and the nickname
     * into the last name, the inverse of insertUser. A NULL column keeps its default: birth year
     * 1994, weight 60, height 165, male, right hand, the area code at index 13 of the code list
     * resource, and 0 for birth month and day.
     */
    private PlayerProfile readUser(Cursor cursor, SecureUtil secureUtil) {
        int birthDay = 0;
        int birthYear = 1994;
        float weight = 60.0f;
        float height = 165.0f;
        PlayerProfile.GenderType gender = PlayerProfile.GenderType.MALE;
        PlayerProfile.HandPreference dominant = PlayerProfile.HandPreference.RIGHT_HAND;
        String[] codeArr = this.context.getResources().getStringArray(R.array.jp_code_list);
        String areaCode = codeArr[13];
        String hashId;
        int birthMonth;
        String nickName;
        String photoPath;
        // Without a SecureUtil nothing is decrypted. The profile carries the defaults and a null
        // hash, name and photo, but still gets latest_version and last_modified from the row.
        if (secureUtil == null) {
            AppLogger.logError(TAG, "illegal param..");
            hashId = null;
            birthDay = 0;
            birthMonth = 0;
            nickName = null;
            photoPath = null;
        } else {
            hashId = cursor.getString(cursor.getColumnIndex("Users_hashId"));
            String photoName = cursor.getString(cursor.getColumnIndex("Users_photo_path"));
            // Only a file name is stored, so the current profile picture directory is prefixed
            // here.
            photoPath = photoName != null ? AppPaths.getCurrentProfilePictureDir(this.context) + photoName : null;
            String encryptedNickName = cursor.getString(cursor.getColumnIndex("Users_nick_name"));
            nickName = encryptedNickName != null ? secureUtil.decryptString(this.context, encryptedNickName) : null;
            String genderStr = cursor.getString(cursor.getColumnIndex("Users_gender"));
            if (genderStr != null) {
                gender = PlayerProfile.GenderType.fromCode(secureUtil.decryptInt(this.context, genderStr));
            }
            String birthYearStr = cursor.getString(cursor.getColumnIndex("Users_birth_year"));
            if (birthYearStr != null) {
                birthYear = secureUtil.decryptInt(this.context, birthYearStr);
            }
            String birthMonthStr = cursor.getString(cursor.getColumnIndex("Users_birth_month"));
            birthMonth = birthMonthStr != null ? secureUtil.decryptInt(this.context, birthMonthStr) : 0;
            String birthDayStr = cursor.getString(cursor.getColumnIndex("Users_birth_day"));
            if (birthDayStr != null) {
                birthDay = secureUtil.decryptInt(this.context, birthDayStr);
            }
            String weightStr = cursor.getString(cursor.getColumnIndex("Users_weight"));
            if (weightStr != null) {
                weight = secureUtil.decryptFloat(this.context, weightStr);
            }
            String heightStr = cursor.getString(cursor.getColumnIndex("Users_height"));
            if (heightStr != null) {
                height = secureUtil.decryptFloat(this.context, heightStr);
            }
            String dominantCode = cursor.getString(cursor.getColumnIndex("Users_dominant_hand"));
            if (dominantCode != null) {
                dominant = PlayerProfile.HandPreference.fromCode(secureUtil.decryptInt(this.context, dominantCode));
            }
            String areaCodeStr = cursor.getString(cursor.getColumnIndex("Users_area_of_residence_code"));
            if (areaCodeStr != null) {
                areaCode = secureUtil.decryptString(this.context, areaCodeStr);
            }
        }
        PlayerProfile user = new PlayerProfile();
        user.setFirstName(hashId);
        user.setPhoneNumber(photoPath);
        user.setEmailAddress(null);
        user.setLastName(nickName);
        user.setBirthDate(birthYear, birthMonth, birthDay);
        user.setHeight(height);
        user.setWeight(weight);
        user.setGender(gender);
        user.setDominantHand(dominant);
        user.setAreaCode(areaCode);
        user.setId(cursor.getLong(cursor.getColumnIndex("Users_latest_version")));
        user.setLastUpdated(cursor.getLong(cursor.getColumnIndex("Users_last_modified")));
        return user;
    }

    /**
     * Rebuilds a profile from the values kept in app preferences, for the version 7 upgrade,
     * decrypting with secureUtil. The defaults match readUser. When no encryption version was
     * saved, version 1.0.0 is assumed, and any mismatch with secureUtil's version keeps every
     * default. In this profile the profile picture goes into the phone number field and the
     * background picture into the email field.
     */
    private PlayerProfile readUserFromPreferences(SecureUtil secureUtil) {
        String currentSecureUtilVersion = AppPreferences.getStringPref(this.context, AppPreferences.PreferenceKey.PreferencesProfileEncryptionVersion, null);
        if (currentSecureUtilVersion == null && secureUtil != null) {
            currentSecureUtilVersion = "1.0.0";
        }
        PlayerProfile user = new PlayerProfile();
        String firstName = null;
        String photoPath = null;
        String lastName = null;
        int year = 1994;
        int month = 0;
        int date = 0;
        float weight = 60.0f;
        float height = 165.0f;
        PlayerProfile.GenderType gender = PlayerProfile.GenderType.MALE;
        PlayerProfile.HandPreference hand = PlayerProfile.HandPreference.RIGHT_HAND;
        String[] codeArr = this.context.getResources().getStringArray(R.array.jp_code_list);
        String areaCode = codeArr[13];
        // The null test on secureUtil comes first. Whenever secureUtil is non-null, the version
        // was set to at least 1.0.0 above, so equals is never called on null.
        if (secureUtil == null) {
            AppLogger.logError(TAG, "illegal param..");
        } else if (!currentSecureUtilVersion.equals(secureUtil.getVersion())) {
            AppLogger.logError(TAG, "Profile Encrypt Version failed.");
        } else {
            String photoName2 = AppPreferences.getStringPref(this.context, AppPreferences.PreferenceKey.PreferencesPhotoPath, null);
            if (photoName2 != null) {
                firstName = AppPaths.getCurrentProfilePictureDir(this.context) + photoName2;
            }
            String bgPhotoName = AppPreferences.getStringPref(this.context, AppPreferences.PreferenceKey.PreferencesBackgroundPhotoPath, null);
            if (bgPhotoName != null) {
                photoPath = AppPaths.getCurrentProfileBgPictureDir(this.context) + bgPhotoName;
            }
            String nickName = AppPreferences.getStringPref(this.context, AppPreferences.PreferenceKey.PreferencesNickName, null);
            if (nickName != null) {
                lastName = secureUtil.decryptString(this.context, nickName);
            }
            String gender2 = AppPreferences.getStringPref(this.context, AppPreferences.PreferenceKey.PreferencesGender, null);
            if (gender2 != null) {
                gender = PlayerProfile.GenderType.fromCode(secureUtil.decryptInt(this.context, gender2));
            }
            String yearStr = AppPreferences.getStringPref(this.context, AppPreferences.PreferenceKey.PreferencesBirthYear, null);
            if (yearStr != null) {
                year = secureUtil.decryptInt(this.context, yearStr);
            }
            String monthStr = AppPreferences.getStringPref(this.context, AppPreferences.PreferenceKey.PreferencesBirthMonth, null);
            if (monthStr != null) {
                month = secureUtil.decryptInt(this.context, monthStr);
            }
            String dateStr = AppPreferences.getStringPref(this.context, AppPreferences.PreferenceKey.PreferencesBirthDay, null);
            if (dateStr != null) {
                date = secureUtil.decryptInt(this.context, dateStr);
            }
            String weightStr = AppPreferences.getStringPref(this.context, AppPreferences.PreferenceKey.PreferencesWeightOfFloat, null);
            if (weightStr != null) {
                weight = secureUtil.decryptFloat(this.context, weightStr);
            } else {
                // Older preferences stored the weight as an int; convert it to the float entry
                String weightStrOld = AppPreferences.getStringPref(this.context, AppPreferences.PreferenceKey.PreferencesWeight, null);
                if (weightStrOld != null) {
                    // Example: a stored int 70 is decrypted as 70, re-encrypted as the float 70.0
                    // and written under the float key, so the next read takes the float branch.
                    weight = secureUtil.decryptInt(this.context, weightStrOld);
                    String encryptedWeight = secureUtil.encryptFloat(this.context, weight);
                    AppPreferences.putStringPref(this.context, AppPreferences.PreferenceKey.PreferencesWeightOfFloat, encryptedWeight);
                }
            }
            String heightStr = AppPreferences.getStringPref(this.context, AppPreferences.PreferenceKey.PreferencesHeightOfFloat, null);
            if (heightStr != null) {
                height = secureUtil.decryptFloat(this.context, heightStr);
            } else {
                // Height follows the same path: an old int entry is decrypted, re-encrypted as a
                // float under the float key, and used as the height.
                String heightStrOld = AppPreferences.getStringPref(this.context, AppPreferences.PreferenceKey.PreferencesHegiht, null);
                if (heightStrOld != null) {
                    height = secureUtil.decryptInt(this.context, heightStrOld);
                    String encryptedHeight = secureUtil.encryptFloat(this.context, height);
                    AppPreferences.putStringPref(this.context, AppPreferences.PreferenceKey.PreferencesHeightOfFloat, encryptedHeight);
                }
            }
            String handCode = AppPreferences.getStringPref(this.context, AppPreferences.PreferenceKey.PreferencesDominantArms, null);
            if (handCode != null) {
                hand = PlayerProfile.HandPreference.fromCode(secureUtil.decryptInt(this.context, handCode));
            }
            String codeStr = AppPreferences.getStringPref(this.context, AppPreferences.PreferenceKey.PreferencesAreaOfResidenceCode, null);
            if (codeStr != null) {
                areaCode = secureUtil.decryptString(this.context, codeStr);
            }
        }
        user.setPhoneNumber(firstName);
        user.setEmailAddress(photoPath);
        user.setLastName(lastName);
        user.setBirthDate(year, month, date);
        user.setHeight(height);
        user.setWeight(weight);
        user.setGender(gender);
        user.setDominantHand(hand);
        user.setAreaCode(areaCode);
        // latest_version and last_modified come unencrypted from long preferences and default to
        // 0.
        user.setId(AppPreferences.getLongPref(this.context, AppPreferences.PreferenceKey.PreferencesLatestVersion, 0L));
        user.setLastUpdated(AppPreferences.getLongPref(this.context, AppPreferences.PreferenceKey.PreferencesLastModified, 0L));
        return user;
    }

    /**
     * Maps a Sensors row back into MatchInfo using the same field layout as insertSensor. notes
     * stays unset when racket_id is NULL.
     */
    private MatchInfo readSensor(Cursor cursor) {
        MatchInfo sensorEvent = new MatchInfo();
        sensorEvent.setId(cursor.getLong(cursor.getColumnIndex("Sensors_id")));
        sensorEvent.setTitle(cursor.getString(cursor.getColumnIndex("Sensors_udid")));
        sensorEvent.setSubtitle(cursor.getString(cursor.getColumnIndex("Sensors_model_name")));
        sensorEvent.setSummary(cursor.getString(cursor.getColumnIndex("Sensors_mac_address")));
        sensorEvent.setStartTime(cursor.getLong(cursor.getColumnIndex("Sensors_last_connected_time")));
        sensorEvent.setEndTime(cursor.getLong(cursor.getColumnIndex("Sensors_regist_date")));
        if (!cursor.isNull(cursor.getColumnIndex("Sensors_racket_id"))) {
            sensorEvent.setNotes(cursor.getString(cursor.getColumnIndex("Sensors_racket_id")));
        }
        return sensorEvent;
    }

    /**
     * Returns null when the row has no Rackets id. Otherwise it returns a Marker holding the
     * racket's id, its registration time, its memo as the label, and the joined catalogue model as
     * the category.
     */
    private Marker readRacket(Cursor cursor) {
        Marker marker = null;
        if (cursor.isNull(cursor.getColumnIndex("Rackets_id"))) {
            AppLogger.logDebug(TAG, "racket not found");
        } else {
            marker = new Marker();
            marker.setId(cursor.getLong(cursor.getColumnIndex("Rackets_id")));
            marker.setTimestamp(cursor.getLong(cursor.getColumnIndex("Rackets_regist_date")));
            marker.setLabel(cursor.getString(cursor.getColumnIndex("Rackets_memo")));
            marker.setCategory(readMasterRacket(cursor));
        }
        return marker;
    }

    /**
     * Builds a RacketModel, including the manufacturer, from the MasterRackets_ aliases of the
     * current row. The priority column is read but not passed on, so models carry no priority.
     */
    private RacketModel readMasterRacket(Cursor cursor) {
        LocalizedText manufacturer = readManufacturer(cursor);
        String racketId = cursor.getString(cursor.getColumnIndex("MasterRackets_racket_id"));
        String racketName = cursor.getString(cursor.getColumnIndex("MasterRackets_racket_name"));
        String iconUrl = cursor.getString(cursor.getColumnIndex("MasterRackets_icon_url"));
        String gripSize = cursor.getString(cursor.getColumnIndex("MasterRackets_grip_size"));
        String seriesName = cursor.getString(cursor.getColumnIndex("MasterRackets_series_name"));
        String productName = cursor.getString(cursor.getColumnIndex("MasterRackets_product_name"));
        String label1 = cursor.getString(cursor.getColumnIndex("MasterRackets_label1"));
        String label2 = cursor.getString(cursor.getColumnIndex("MasterRackets_label2"));
        cursor.getString(cursor.getColumnIndex("MasterRackets_priority"));
        return new RacketModel(racketId, racketName, iconUrl, gripSize, seriesName, productName, label1, label2, manufacturer);
    }

    /**
     * Pairs the manufacturer id, as key, with the manufacturer name, as value; getRacketSeries
     * queries by that key.
     */
    private LocalizedText readManufacturer(Cursor cursor) {
        String key = cursor.getString(cursor.getColumnIndex("MasterRackets_manufacturer_id"));
        String value = cursor.getString(cursor.getColumnIndex("MasterRackets_manufacturer_name"));
        return new LocalizedText(key, value);
    }

    /**
     * Returns null for a row without a Shoes id; otherwise maps memo into path and regist_date
     * into duration.
     */
    private MediaItem readShoes(Cursor cursor) {
        MediaItem shoes = null;
        if (cursor.isNull(cursor.getColumnIndex("Shoes_id"))) {
            AppLogger.logDebug(TAG, "Shoes not found");
        } else {
            shoes = new MediaItem();
            shoes.setId(cursor.getLong(cursor.getColumnIndex("Shoes_id")));
            shoes.setName(cursor.getString(cursor.getColumnIndex("Shoes_name")));
            shoes.setPath(cursor.getString(cursor.getColumnIndex("Shoes_memo")));
            shoes.setDuration(cursor.getLong(cursor.getColumnIndex("Shoes_regist_date")));
        }
        return shoes;
    }

    /**
     * The user's tags in the closed time range, oldest first. Each gets a running number through
     * setType starting at 1, so three tags become 1, 2 and 3 in time order. These numbers depend
     * on the range requested, not on anything stored.
     */
    ArrayList<Tag> getTags(String userId, long startTime, long endTime) {
        ArrayList<Tag> data;
        if (userId == null) {
            return new ArrayList<>();
        }
        SQLiteDatabase db = getReadableDatabase();
        String[] param = new String[]{userId, String.valueOf(startTime), String.valueOf(endTime)};
        Cursor cursor = db.rawQuery("SELECT Tags._id AS Tags_id,Tags.user_hashId AS Tags_user_hashId,Tags.time AS Tags_time,Tags.upload_flg FROM Tags WHERE Tags.user_hashId=? AND Tags.time BETWEEN ? AND ? ORDER BY Tags.time;", param);
        int count = cursor.getCount();
        data = new ArrayList<>(count);
        int index = 1;
        while (cursor.moveToNext()) {
            Tag tag = readTag(cursor);
            tag.setType(index);
            index++;
            data.add(tag);
        }
        cursor.close();
        return data;
    }

    /**
     * The row id goes into the timestamp field and the time column into the tag id, the reverse
     * direction of insertTag, which wrote the tag id into time.
     */
    private Tag readTag(Cursor cursor) {
        Tag tag = null;
        if (cursor.isNull(cursor.getColumnIndex("Tags_id"))) {
            AppLogger.logDebug(TAG, "Tag not found");
        } else {
            tag = new Tag();
            tag.setTimestamp(cursor.getLong(cursor.getColumnIndex("Tags_id")));
            tag.setTagId(cursor.getLong(cursor.getColumnIndex("Tags_time")));
        }
        return tag;
    }

    /**
     * Queries the user's shots in a closed time range, optionally from one sensor only, taking
     * rows with delete_flg 1 when isDisp is true and 0 otherwise. With isAggregate, only the
     * distinct swing types in that range come back, each as a ShotData holding just the swing id.
     * Otherwise full rows come back ordered by time.
     */
    ArrayList<ShotData> queryShotData(String userId, long startTime, long endTime, String udid, boolean isDisp, boolean isAggregate) {
        String condition;
        ArrayList<ShotData> data;
        if (userId == null) {
            return new ArrayList<>();
        }
        SQLiteDatabase db = getReadableDatabase();
        String fields = (!isAggregate ? "ShotData._id AS ShotData_id,ShotData.user_hashId AS ShotData_user_hashId,ShotData.time AS ShotData_time,ShotData.c_year AS ShotData_c_year,ShotData.c_month AS ShotData_c_month,ShotData.c_day AS ShotData_c_day,ShotData.per_min AS ShotData_per_min,ShotData.racket_id AS ShotData_racket_id,ShotData.racket_model_data_ver AS ShotData_racket_model_data_ver,ShotData.sensor_udid AS ShotData_sensor_udid,ShotData.sensor_model AS ShotData_sensor_model,ShotData.sensor_region AS ShotData_sensor_region,ShotData.sensor_firmware_ver AS ShotData_sensor_firmware_ver,ShotData.engine_ver AS ShotData_engine_ver,ShotData.impact_position AS ShotData_impact_position,ShotData.impact_position_prob AS ShotData_impact_position_prob,ShotData.impact_energy AS ShotData_impact_energy,ShotData.hitball_speed AS ShotData_hitball_speed,ShotData.hitball_spin AS ShotData_hitball_spin,ShotData.swing_speed AS ShotData_swing_speed,ShotData.swing_type AS ShotData_swing_type,ShotData.swing_type_prob AS ShotData_swing_type_prob,ShotData.data_accuracy AS ShotData_data_accuracy,ShotData.delete_flg AS ShotData_delete_flg,ShotData.upload_flg AS ShotData_upload_flg" : "DISTINCT ShotData.swing_type AS ShotData_swing_type");
        String[] param;
        // The argument array has four slots, or five when a udid is given. The udid fills the last
        // slot, matching the sensor_udid placeholder at the end of the WHERE clause.
        if (udid == null) {
            param = new String[4];
            condition = "SELECT " + fields + " FROM ShotData WHERE user_hashId=? AND time BETWEEN ? AND ? AND delete_flg = ? ORDER BY time ASC;";
        } else {
            param = new String[5];
            param[4] = udid;
            condition = "SELECT " + fields + " FROM ShotData WHERE user_hashId=? AND time BETWEEN ? AND ? AND delete_flg = ? AND sensor_udid = ? ORDER BY time ASC;";
        }
        param[0] = userId;
        param[1] = String.valueOf(startTime);
        param[2] = String.valueOf(endTime);
        // Numbers are passed as strings. Because time and delete_flg have INTEGER affinity, SQLite
        // converts the bound text and compares numerically.
        param[3] = isDisp ? String.valueOf(1) : String.valueOf(0);
        Cursor cursor = db.rawQuery(condition, param);
        int count = cursor.getCount();
        if (0 == count) {
            data = new ArrayList<>();
        } else {
            data = new ArrayList<>(count);
            if (isAggregate) {
                while (cursor.moveToNext()) {
                    ShotData sd = readShotDataSwingType(cursor);
                    data.add(sd);
                }
            } else {
                while (cursor.moveToNext()) {
                    ShotData sd2 = readShotData(cursor);
                    data.add(sd2);
                }
            }
        }
        cursor.close();
        return data;
    }

    /**
     * Fills only the swing id; every other field keeps ShotData's default value.
     */
    private ShotData readShotDataSwingType(Cursor cursor) {
        ShotData shotData = new ShotData();
        shotData.setSwingId(cursor.getInt(cursor.getColumnIndex("ShotData_swing_type")));
        return shotData;
    }

    /**
     * Maps a full ShotData row from the ShotData_ aliases. The row id goes into the timestamp
     * field and the shot time into the impact id; updateShotData uses that timestamp to find the
     * row again. delete_flg, upload_flg, the date columns and per_min are selected but not read.
     */
    private ShotData readShotData(Cursor cursor) {
        ShotData shotData = new ShotData();
        shotData.setTimestamp(cursor.getLong(cursor.getColumnIndex("ShotData_id")));
        shotData.setImpactId(cursor.getLong(cursor.getColumnIndex("ShotData_time")));
        shotData.setRacketModel(cursor.getString(cursor.getColumnIndex("ShotData_racket_id")));
        shotData.setRacketSerial(cursor.getString(cursor.getColumnIndex("ShotData_racket_model_data_ver")));
        shotData.setUdid(cursor.getString(cursor.getColumnIndex("ShotData_sensor_udid")));
        shotData.setSensorType(cursor.getString(cursor.getColumnIndex("ShotData_sensor_model")));
        shotData.setSensorModel(cursor.getString(cursor.getColumnIndex("ShotData_sensor_region")));
        shotData.setSensorSerial(cursor.getString(cursor.getColumnIndex("ShotData_sensor_firmware_ver")));
        shotData.setEngineVersion(cursor.getString(cursor.getColumnIndex("ShotData_engine_ver")));
        shotData.setImpactPoint(cursor.getInt(cursor.getColumnIndex("ShotData_impact_position")));
        shotData.setImpactProbability(cursor.getFloat(cursor.getColumnIndex("ShotData_impact_position_prob")));
        shotData.setImpactEnergy(cursor.getDouble(cursor.getColumnIndex("ShotData_impact_energy")));
        shotData.setHitballSpeed(cursor.getDouble(cursor.getColumnIndex("ShotData_hitball_speed")));
        shotData.setSpin(cursor.getDouble(cursor.getColumnIndex("ShotData_hitball_spin")));
        shotData.setSwingSpeed(cursor.getDouble(cursor.getColumnIndex("ShotData_swing_speed")));
        shotData.setSwingId(cursor.getInt(cursor.getColumnIndex("ShotData_swing_type")));
        shotData.setSwingProbability(cursor.getFloat(cursor.getColumnIndex("ShotData_swing_type_prob")));
        shotData.setIndex(cursor.getInt(cursor.getColumnIndex("ShotData_data_accuracy")));
        return shotData;
    }

    /**
     * Inserts one shot for the user and returns its row id, or 0 for a null user. The shot time
     * comes from the record's impact id, and its UTC year, zero-based month and day fill the date
     * columns. delete_flg is fixed at 0 in the SQL.
     */
    long insertShotData(String userId, ShotData record, boolean isUpload) {
        long ret = 0;
        if (this.database == null) {
            throw new IllegalStateException("invalid state.");
        }
        if (userId != null) {
            long time = record.getImpactId();
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendar.setTimeInMillis(time);
            SQLiteStatement insSdStmt = this.database.compileStatement("INSERT INTO ShotData(time,c_year,c_month,c_day,per_min,racket_id,racket_model_data_ver,sensor_udid,sensor_model,sensor_region,sensor_firmware_ver,engine_ver,impact_position,impact_position_prob,impact_energy,hitball_speed,hitball_spin,swing_speed,swing_type,swing_type_prob,data_accuracy,delete_flg,upload_flg,user_hashId) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,0,?,?);");
            insSdStmt.bindLong(1, time);
            insSdStmt.bindLong(2, calendar.get(1));
            insSdStmt.bindLong(3, calendar.get(2));
            insSdStmt.bindLong(4, calendar.get(5));
            // per_min is the whole number of minutes since the epoch: a time of 125000 ms gives 2.
            insSdStmt.bindLong(5, time / 60000);
            insSdStmt.bindString(6, record.getRacketModel());
            insSdStmt.bindString(7, record.getRacketSerial());
            insSdStmt.bindString(8, record.getUdid());
            insSdStmt.bindString(9, record.getSensorType());
            insSdStmt.bindString(10, record.getSensorModel());
            insSdStmt.bindString(11, record.getSensorSerial());
            insSdStmt.bindString(12, record.getEngineVersion());
            insSdStmt.bindLong(13, record.getImpactPoint());
            insSdStmt.bindDouble(14, record.getImpactProbability());
            insSdStmt.bindDouble(15, record.getImpactEnergy());
            insSdStmt.bindDouble(16, record.getHitballSpeed());
            insSdStmt.bindDouble(17, record.getSpin());
            insSdStmt.bindDouble(18, record.getSwingSpeed());
            insSdStmt.bindLong(19, record.getSwingId());
            insSdStmt.bindDouble(20, record.getSwingProbability());
            insSdStmt.bindLong(21, record.getIndex());
            // isUpload true stores 1, the UPLOADED code; false stores 0, UNUPLOAD.
            if (isUpload) {
                insSdStmt.bindLong(22, 1L);
            } else {
                insSdStmt.bindLong(22, 0L);
            }
            insSdStmt.bindString(23, userId);
            ret = insSdStmt.executeInsert();
            AppLogger.logDebug(TAG, "insert ShotData success. id:" + ret);
        }
        return ret;
    }

    /**
     * Inserts the Events row first, with kind 1, because the VideoEvents row reuses its id and the
     * foreign key requires it to exist. Next comes a VideoFiles row when the event has a file
     * path, and finally the VideoEvents row linking both. Returns the event id, or 0 for a null
     * user.
     */
    long insertVideoEvent(String userId, VideoEvent event) {
        if (this.database == null) {
            throw new IllegalStateException();
        }
        long eventId = 0;
        if (userId != null) {
            eventId = insertEvent(userId, event, 1);
            long videoFileId = -1;
            if (event.getFilePath() != null) {
                videoFileId = insertVideoFile(userId, event);
            }
            SQLiteStatement insVeStmt = this.database.compileStatement("INSERT INTO VideoEvents(_id,thumbnail_path,video_file_id,delay_offset,user_hashId) VALUES(?,?,?,?,?);");
            insVeStmt.bindLong(1, eventId);
            if (event.getThumbPath() != null) {
                insVeStmt.bindString(2, event.getThumbPath());
            } else {
                insVeStmt.bindNull(2);
            }
            // -1 means no VideoFiles row was inserted. It is stored as NULL, so the LEFT JOIN in
            // the readers finds no file for this event.
            if (videoFileId == -1) {
                insVeStmt.bindNull(3);
            } else {
                insVeStmt.bindLong(3, videoFileId);
            }
            insVeStmt.bindLong(4, event.getDelayOffset());
            insVeStmt.bindString(5, userId);
            long ret = insVeStmt.executeInsert();
            AppLogger.logDebug(TAG, "insert VideoEvents success. id:" + ret);
        }
        return eventId;
    }

    /**
     * Inserts the Events row with kind 3, then the MotionShotEvents row with the same id and the
     * content path. The file path must not be null, because it goes to bindString.
     */
    long insertMotionShotEvent(String userId, MotionShotEvent ms) {
        if (this.database == null) {
            throw new IllegalStateException();
        }
        long eventId = 0;
        if (userId != null) {
            eventId = insertEvent(userId, ms, 3);
            SQLiteStatement insMsStmt = this.database.compileStatement("INSERT INTO MotionShotEvents(_id,content_path,user_hashId) VALUES(?,?,?);");
            insMsStmt.bindLong(1, eventId);
            insMsStmt.bindString(2, ms.getFilePath());
            insMsStmt.bindString(3, userId);
            long ret = insMsStmt.executeInsert();
            AppLogger.logDebug(TAG, "insert MotionShotEvents success. id:" + ret);
        }
        return eventId;
    }

    /**
     * Every non-deleted video event of the user with its file, newest day first. Unlike
     * getVideoEvents, there is no time range and no choice of delete_flg.
     */
    ArrayList<VideoEvent> getAllVideoEvents(String userId) {
        ArrayList<VideoEvent> data;
        if (userId == null) {
            return new ArrayList<>();
        }
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT Events._id AS Events_id,Events.user_hashId AS Events_user_hashId,Events.c_year AS Events_c_year,Events.c_month AS Events_c_month,Events.c_day AS Events_c_day,Events.c_kind AS Events_c_kind,Events.start_time AS Events_start_time,Events.end_time AS Events_end_time,Events.sensor_udid AS Events_sensor_udid,Events.delete_flg AS Events_delete_flg,Events.upload_status AS Events_upload_status,VideoEvents._id AS VideoEvents_id,VideoEvents.user_hashId AS VideoEvents_user_hashId,VideoEvents.delay_offset AS VideoEvents_delay_offset,VideoEvents.thumbnail_path AS VideoEvents_tuumbnail_path,VideoEvents.video_file_id AS VideoEvents_video_file_id,VideoRecFiles._id AS VideoRecFiles_id,VideoRecFiles.duration AS VideoRecFiles_duration,VideoRecFiles.file_path AS VideoRecFiles_file_path,VideoRecFiles.height AS VideoRecFiles_height,VideoRecFiles.width AS VideoRecFiles_width FROM Events  LEFT JOIN VideoEvents ON VideoEvents._id = Events._id  LEFT JOIN VideoFiles AS VideoRecFiles ON VideoEvents.video_file_id = VideoRecFiles._id WHERE Events.user_hashId=? AND Events.delete_flg = 0 AND c_kind = 1 ORDER BY Events.c_year DESC,Events.c_month DESC,Events.c_day DESC;", new String[]{userId});
        int count = cursor.getCount();
        if (0 == count) {
            data = new ArrayList<>();
        } else {
            data = new ArrayList<>(count);
            while (cursor.moveToNext()) {
                VideoEvent ve = readVideoEvent(cursor);
                data.add(ve);
            }
        }
        cursor.close();
        return data;
    }

    /**
     * Every non-deleted motion shot event of the user, newest day first. Null entries appear for
     * Events rows of kind 3 that have no MotionShotEvents row.
     */
    ArrayList<MotionShotEvent> getAllMotionShotEvents(String userId) {
        ArrayList<MotionShotEvent> data;
        if (userId == null) {
            return new ArrayList<>();
        }
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT Events._id AS Events_id,Events.user_hashId AS Events_user_hashId,Events.c_year AS Events_c_year,Events.c_month AS Events_c_month,Events.c_day AS Events_c_day,Events.c_kind AS Events_c_kind,Events.start_time AS Events_start_time,Events.end_time AS Events_end_time,Events.sensor_udid AS Events_sensor_udid,Events.delete_flg AS Events_delete_flg,Events.upload_status AS Events_upload_status,MotionShotEvents._id AS MotionShotEvents_id,MotionShotEvents.user_hashId AS MotionShotEvents_user_hashId,MotionShotEvents.content_path AS MotionShotEvents_content_path FROM Events  LEFT JOIN MotionShotEvents ON MotionShotEvents._id = Events._id WHERE Events.user_hashId=? AND Events.delete_flg = 0 AND c_kind = 3 ORDER BY Events.c_year DESC,Events.c_month DESC,Events.c_day DESC;", new String[]{userId});
        int count = cursor.getCount();
        if (0 == count) {
            data = new ArrayList<>();
        } else {
            data = new ArrayList<>(count);
            while (cursor.moveToNext()) {
                MotionShotEvent ms = readMotionShotEvent(cursor);
                data.add(ms);
            }
        }
        cursor.close();
        return data;
    }

    /**
     * Number of the user's non-deleted shots, or 0 for a null user. COUNT yields one row, which
     * the loop reads.
     */
    long countShotData(String userId) {
        long count = 0;
        if (userId != null) {
            SQLiteDatabase db = getReadableDatabase();
            String[] ParamArr = {userId};
            Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM ShotData WHERE user_hashId=? AND delete_flg = 0 ORDER BY time ASC;", ParamArr);
            cursor.getCount();
            while (cursor.moveToNext()) {
                count = cursor.getLong(0);
            }
            cursor.close();
        }
        return count;
    }

    /**
     * True when the user has at least one non-deleted shot whose upload_flg is UNUPLOAD or
     * UPLOADING; LIMIT 1 stops at the first. readShotData always returns an object, so any row
     * found gives true.
     */
    boolean hasPendingShotData(String userHashId) {
        boolean has = false;
        if (userHashId != null) {
            SQLiteDatabase db = getReadableDatabase();
            String[] ParamArr = {userHashId};
            Cursor cursor = db.rawQuery("SELECT ShotData._id AS ShotData_id,ShotData.user_hashId AS ShotData_user_hashId,ShotData.time AS ShotData_time,ShotData.c_year AS ShotData_c_year,ShotData.c_month AS ShotData_c_month,ShotData.c_day AS ShotData_c_day,ShotData.per_min AS ShotData_per_min,ShotData.racket_id AS ShotData_racket_id,ShotData.racket_model_data_ver AS ShotData_racket_model_data_ver,ShotData.sensor_udid AS ShotData_sensor_udid,ShotData.sensor_model AS ShotData_sensor_model,ShotData.sensor_region AS ShotData_sensor_region,ShotData.sensor_firmware_ver AS ShotData_sensor_firmware_ver,ShotData.engine_ver AS ShotData_engine_ver,ShotData.impact_position AS ShotData_impact_position,ShotData.impact_position_prob AS ShotData_impact_position_prob,ShotData.impact_energy AS ShotData_impact_energy,ShotData.hitball_speed AS ShotData_hitball_speed,ShotData.hitball_spin AS ShotData_hitball_spin,ShotData.swing_speed AS ShotData_swing_speed,ShotData.swing_type AS ShotData_swing_type,ShotData.swing_type_prob AS ShotData_swing_type_prob,ShotData.data_accuracy AS ShotData_data_accuracy,ShotData.delete_flg AS ShotData_delete_flg,ShotData.upload_flg AS ShotData_upload_flg FROM ShotData WHERE ShotData.user_hashId=? AND (ShotData.delete_flg=0) AND (ShotData.upload_flg=" + UploadStatus.UNUPLOAD.code + " OR ShotData.upload_flg=" + UploadStatus.UPLOADING.code + " ) ORDER BY time ASC LIMIT 1;", ParamArr);
            has = false;
            while (cursor.moveToNext()) {
                has = readShotData(cursor) != null;
            }
            cursor.close();
        }
        return has;
    }

    /**
     * The user hash of each child table is rewritten within the caller's transaction. Users,
     * SignInInfo and ServerSyncInfo are not touched here.
     */
    public void migrateUserHashId(String fromUserId, String toUserId) {
        // The transaction field is used with no null check, so this must run between
        // beginTransaction and endTransaction, or it fails with a NullPointerException.
        SQLiteStatement updSenStmt = this.database.compileStatement("UPDATE Sensors SET user_hashId=? WHERE user_hashId=?;");
        updSenStmt.bindString(1, toUserId);
        updSenStmt.bindString(2, fromUserId);
        long count = updSenStmt.executeUpdateDelete();
        AppLogger.logDebug(TAG, "migrate Sensors count:" + count);
        SQLiteStatement updRacStmt = this.database.compileStatement("UPDATE Rackets SET user_hashId=? WHERE user_hashId=?;");
        updRacStmt.bindString(1, toUserId);
        updRacStmt.bindString(2, fromUserId);
        long count2 = updRacStmt.executeUpdateDelete();
        AppLogger.logDebug(TAG, "migrate Rackets count:" + count2);
        SQLiteStatement updShoStmt = this.database.compileStatement("UPDATE Shoes SET user_hashId=? WHERE user_hashId=?;");
        updShoStmt.bindString(1, toUserId);
        updShoStmt.bindString(2, fromUserId);
        long count3 = updShoStmt.executeUpdateDelete();
        AppLogger.logDebug(TAG, "migrate Shoes count:" + count3);
        SQLiteStatement updDrmStmt = this.database.compileStatement("UPDATE DayMetas SET user_hashId=? WHERE user_hashId=?;");
        updDrmStmt.bindString(1, toUserId);
        updDrmStmt.bindString(2, fromUserId);
        long count4 = updDrmStmt.executeUpdateDelete();
        AppLogger.logDebug(TAG, "migrate DayMetas count:" + count4);
        SQLiteStatement updVfStmt = this.database.compileStatement("UPDATE VideoFiles SET user_hashId=? WHERE user_hashId=?;");
        updVfStmt.bindString(1, toUserId);
        updVfStmt.bindString(2, fromUserId);
        long count5 = updVfStmt.executeUpdateDelete();
        AppLogger.logDebug(TAG, "migrate VideoFiles count:" + count5);
        // Events can be moved before its child tables, because the foreign key is on _id, not on
        // user_hashId, so changing the hash does not touch the constraint.
        SQLiteStatement updEvStmt = this.database.compileStatement("UPDATE Events SET user_hashId=? WHERE user_hashId=?;");
        updEvStmt.bindString(1, toUserId);
        updEvStmt.bindString(2, fromUserId);
        AppLogger.logDebug(TAG, "migrate Events count:" + updEvStmt.executeUpdateDelete());
        SQLiteStatement updVeStmt = this.database.compileStatement("UPDATE VideoEvents SET user_hashId=? WHERE user_hashId=?;");
        updVeStmt.bindString(1, toUserId);
        updVeStmt.bindString(2, fromUserId);
        AppLogger.logDebug(TAG, "migrate VideoEvents count:" + updVeStmt.executeUpdateDelete());
        SQLiteStatement updSaeStmt = this.database.compileStatement("UPDATE ServeAnalysisEvents SET user_hashId=? WHERE user_hashId=?;");
        updSaeStmt.bindString(1, toUserId);
        updSaeStmt.bindString(2, fromUserId);
        long count6 = updSaeStmt.executeUpdateDelete();
        AppLogger.logDebug(TAG, "migrate ServeAnalysisEvents count:" + count6);
        SQLiteStatement updMseStmt = this.database.compileStatement("UPDATE MotionShotEvents SET user_hashId=? WHERE user_hashId=?;");
        updMseStmt.bindString(1, toUserId);
        updMseStmt.bindString(2, fromUserId);
        long count7 = updMseStmt.executeUpdateDelete();
        AppLogger.logDebug(TAG, "migrate MotionShotEvents count:" + count7);
        SQLiteStatement updTmStmt = this.database.compileStatement("UPDATE Tags SET user_hashId=? WHERE user_hashId=?;");
        updTmStmt.bindString(1, toUserId);
        updTmStmt.bindString(2, fromUserId);
        long count8 = updTmStmt.executeUpdateDelete();
        AppLogger.logDebug(TAG, "migrate Tags count:" + count8);
        SQLiteStatement updSdStmt = this.database.compileStatement("UPDATE ShotData SET user_hashId=? WHERE user_hashId=?;");
        updSdStmt.bindString(1, toUserId);
        updSdStmt.bindString(2, fromUserId);
        long count9 = updSdStmt.executeUpdateDelete();
        AppLogger.logDebug(TAG, "migrate ShotData count:" + count9);
    }

    /**
     * Returns null when the row has no DayMetas id. Otherwise it rebuilds the DayMeta, with the
     * date set to UTC midnight of the stored day. An unknown metadata or photo state string makes
     * valueOf throw IllegalArgumentException; surface, weather and condition go through fromLabel
     * and fromName instead.
     */
    private DayMeta readDayMeta(Cursor cursor) {
        DayMeta dayMeta = null;
        if (cursor.isNull(cursor.getColumnIndex("DayMetas_id"))) {
            AppLogger.logDebug(TAG, "DayMeta not found");
        } else {
            dayMeta = new DayMeta();
            int year = cursor.getInt(cursor.getColumnIndex("DayMetas_c_year"));
            int month = cursor.getInt(cursor.getColumnIndex("DayMetas_c_month"));
            int day = cursor.getInt(cursor.getColumnIndex("DayMetas_c_day"));
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendar.clear();
            calendar.set(year, month, day);
            dayMeta.setDate(calendar.getTimeInMillis());
            dayMeta.setId(cursor.getLong(cursor.getColumnIndex("DayMetas_id")));
            String photo_path = cursor.getString(cursor.getColumnIndexOrThrow("DayMetas_photo_path"));
            // Stored file names become full paths under the current picture directory again. Empty
            // strings and resource keys are kept unchanged.
            if (photo_path != null && !photo_path.isEmpty() && !DayMeta.isResourceKey(photo_path)) {
                photo_path = AppPaths.getCurrentPictureDir(this.context) + photo_path;
            }
            dayMeta.setPhotoPath(photo_path);
            dayMeta.setComment(cursor.getString(cursor.getColumnIndex("DayMetas_memo")));
            dayMeta.setDuration(cursor.getLong(cursor.getColumnIndex("DayMetas_latest_version")));
            dayMeta.setActiveTime(cursor.getLong(cursor.getColumnIndex("DayMetas_usn_meta")));
            dayMeta.setFlag(DayMeta.DayMetaFlag.valueOf(cursor.getString(cursor.getColumnIndex("DayMetas_meta_sync_state"))));
            dayMeta.setIdleTime(cursor.getLong(cursor.getColumnIndex("DayMetas_usn_photo")));
            dayMeta.setPhotoSyncStatus(SyncState.valueOf(cursor.getString(cursor.getColumnIndex("DayMetas_photo_sync_state"))));
            dayMeta.setCourtSurface(DayMeta.CourtSurface.fromLabel(cursor.getString(cursor.getColumnIndex("DayMetas_surface"))));
            dayMeta.setWeather(DayMeta.Weather.fromLabel(cursor.getString(cursor.getColumnIndex("DayMetas_weather"))));
            dayMeta.setCondition(DayMeta.Condition2.fromName(cursor.getString(cursor.getColumnIndex("DayMetas_condition"))));
        }
        return dayMeta;
    }

    /**
     * Returns the first non-deleted video event of the user whose joined file has exactly this
     * path, or null. The WHERE clause uses the result alias VideoRecFiles_file_path, which SQLite
     * resolves to the joined column. Both arguments are bound as strings and must not be null.
     */
    VideoEvent findVideoEventByFilePath(String userHashId, String fPath) {
        SQLiteDatabase db = getReadableDatabase();
        VideoEvent event = null;
        Cursor cursor = db.rawQuery("SELECT Events._id AS Events_id,Events.user_hashId AS Events_user_hashId,Events.c_year AS Events_c_year,Events.c_month AS Events_c_month,Events.c_day AS Events_c_day,Events.c_kind AS Events_c_kind,Events.start_time AS Events_start_time,Events.end_time AS Events_end_time,Events.sensor_udid AS Events_sensor_udid,Events.delete_flg AS Events_delete_flg,Events.upload_status AS Events_upload_status,VideoEvents._id AS VideoEvents_id,VideoEvents.user_hashId AS VideoEvents_user_hashId,VideoEvents.delay_offset AS VideoEvents_delay_offset,VideoEvents.thumbnail_path AS VideoEvents_tuumbnail_path,VideoEvents.video_file_id AS VideoEvents_video_file_id,VideoRecFiles._id AS VideoRecFiles_id,VideoRecFiles.duration AS VideoRecFiles_duration,VideoRecFiles.file_path AS VideoRecFiles_file_path,VideoRecFiles.height AS VideoRecFiles_height,VideoRecFiles.width AS VideoRecFiles_width FROM Events  LEFT JOIN VideoEvents ON VideoEvents._id = Events._id  LEFT JOIN VideoFiles AS VideoRecFiles ON VideoEvents.video_file_id = VideoRecFiles._id WHERE Events.user_hashId=? AND Events.delete_flg = 0 AND c_kind = 1 AND  VideoRecFiles_file_path = ? ORDER BY Events.c_year DESC,Events.c_month DESC,Events.c_day DESC;", new String[]{userHashId, fPath});
        cursor.getCount();
        if (cursor.moveToNext()) {
            event = readVideoEvent(cursor);
        }
        cursor.close();
        return event;
    }

    /**
     * Returns null when the LEFT JOIN found no VideoEvents row. Otherwise it fills the base event
     * fields, the thumbnail and the delay. The file id, path, duration and size are set only when
     * a VideoFiles row was joined; without one they keep their defaults.
     */
    private VideoEvent readVideoEvent(Cursor cursor) {
        VideoEvent videoEvent = null;
        if (cursor.isNull(cursor.getColumnIndex("VideoEvents_id"))) {
            AppLogger.logDebug(TAG, "VideoEvent not found");
        } else {
            videoEvent = new VideoEvent();
            readEvent(cursor, videoEvent);
            videoEvent.setThumbPath(cursor.getString(cursor.getColumnIndex("VideoEvents_tuumbnail_path")));
            videoEvent.setDelayOffset(cursor.getInt(cursor.getColumnIndex("VideoEvents_delay_offset")));
            if (!cursor.isNull(cursor.getColumnIndex("VideoRecFiles_id"))) {
                videoEvent.setVideoFileId(cursor.getLong(cursor.getColumnIndex("VideoRecFiles_id")));
                videoEvent.setFilePath(cursor.getString(cursor.getColumnIndex("VideoRecFiles_file_path")));
                videoEvent.setDuration(cursor.getLong(cursor.getColumnIndex("VideoRecFiles_duration")));
                videoEvent.setVideoHeight(cursor.getInt(cursor.getColumnIndex("VideoRecFiles_height")));
                videoEvent.setVideoWidth(cursor.getInt(cursor.getColumnIndex("VideoRecFiles_width")));
            }
        }
        return videoEvent;
    }

    /**
     * Returns null when no MotionShotEvents row was joined; otherwise the base event fields plus
     * the content path.
     */
    private MotionShotEvent readMotionShotEvent(Cursor cursor) {
        MotionShotEvent motionShotEvent = null;
        if (cursor.isNull(cursor.getColumnIndex("MotionShotEvents_id"))) {
            AppLogger.logDebug(TAG, "VideoEvent not found");
        } else {
            motionShotEvent = new MotionShotEvent();
            readEvent(cursor, motionShotEvent);
            motionShotEvent.setFilePath(cursor.getString(cursor.getColumnIndex("MotionShotEvents_content_path")));
        }
        return motionShotEvent;
    }

    /**
     * Writes the shared Events row and returns its id, or 0 for a null user. The UTC date of the
     * start time fills c_year, c_month and c_day, so events group by UTC day. label2 becomes
     * sensor_udid, or the empty string when absent because the column is NOT NULL. The record's
     * kind becomes upload_status, and readEvent reads both back into label and kind. There is no
     * transaction check here; both callers perform one first.
     */
    private long insertEvent(String userId, TimedRecord te, int c_kind) {
        long id;
        if (userId == null) {
            id = 0;
        } else {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendar.setTimeInMillis(te.getStartTime());
            SQLiteStatement insVeStmt = this.database.compileStatement("INSERT INTO Events(c_year,c_month,c_day,c_kind,start_time,end_time,sensor_udid,upload_status,delete_flg,user_hashId) VALUES(?,?,?,?,?,?,?,?,0,?);");
            insVeStmt.bindLong(1, calendar.get(1));
            insVeStmt.bindLong(2, calendar.get(2));
            insVeStmt.bindLong(3, calendar.get(5));
            insVeStmt.bindLong(4, c_kind);
            insVeStmt.bindLong(5, te.getStartTime());
            insVeStmt.bindLong(6, te.getEndTime());
            if (te.getLabel2() != null) {
                insVeStmt.bindString(7, te.getLabel2());
            } else {
                insVeStmt.bindString(7, "");
            }
            insVeStmt.bindLong(8, te.getKind());
            insVeStmt.bindString(9, userId);
            id = insVeStmt.executeInsert();
            AppLogger.logDebug(TAG, "insert event success. id:" + id);
        }
        return id;
    }

    /**
     * Copies the id, the times, the sensor udid as label and upload_status as kind into the record
     * when an Events id is present. Otherwise the record is left unchanged and only a debug line
     * is logged.
     */
    private void readEvent(Cursor cursor, TimedRecord event) {
        if (!cursor.isNull(cursor.getColumnIndex("Events_id"))) {
            event.setId(cursor.getLong(cursor.getColumnIndex("Events_id")));
            event.setStartTime(cursor.getLong(cursor.getColumnIndex("Events_start_time")));
            event.setEndTime(cursor.getLong(cursor.getColumnIndex("Events_end_time")));
            event.setLabel(cursor.getString(cursor.getColumnIndex("Events_sensor_udid")));
            event.setKind(cursor.getInt(cursor.getColumnIndex("Events_upload_status")));
            return;
        }
        AppLogger.logDebug(TAG, "Event not found");
    }

    /**
     * Inserts a VideoFiles row for the event's file and returns its id. Returns -1 when there is
     * no path and 0 when there is no user; insertVideoEvent treats -1 as no file.
     */
    private long insertVideoFile(String userId, VideoFile videoFile) {
        if (videoFile.getFilePath() == null) {
            AppLogger.logError(TAG, "Content Path is null.");
            return -1;
        } else if (userId == null) {
            return 0;
        } else {
            SQLiteStatement insVfStmt = this.database.compileStatement("INSERT INTO VideoFiles(duration,file_path,height,width,user_hashId) VALUES(?,?,?,?,?);");
            insVfStmt.bindLong(1, videoFile.getDuration());
            insVfStmt.bindString(2, videoFile.getFilePath());
            insVfStmt.bindLong(3, videoFile.getVideoHeight());
            insVfStmt.bindLong(4, videoFile.getVideoWidth());
            insVfStmt.bindString(5, userId);
            long ret = insVfStmt.executeInsert();
            AppLogger.logDebug(TAG, "insert VideoFiles success. id:" + ret);
            return ret;
        }
    }

    /**
     * Deletes the base Events row. Both callers remove the child row first, so the foreign key
     * check passes.
     */
    private void deleteEvent(String userId, TimedRecord te) {
        if (userId != null) {
            SQLiteStatement delRaStmt = this.database.compileStatement("DELETE FROM Events WHERE _id=? AND user_hashId=?;");
            delRaStmt.bindLong(1, te.getId());
            delRaStmt.bindString(2, userId);
            delRaStmt.execute();
        }
    }

    /**
     * A video file id of -1 means no file row was recorded, and only an error is logged. Otherwise
     * the user's VideoFiles row with that id is deleted.
     */
    private void deleteVideoFile(String userId, VideoFile ve) {
        if (ve.getVideoFileId() == -1) {
            AppLogger.logError(TAG, "DB unregisted.");
        } else if (userId != null) {
            SQLiteStatement delVfStmt = this.database.compileStatement("DELETE FROM VideoFiles WHERE _id=? AND user_hashId=?;");
            delVfStmt.bindLong(1, ve.getVideoFileId());
            delVfStmt.bindString(2, userId);
            delVfStmt.execute();
        }
    }

    /**
     * Inserts one ServerSyncInfo row on the connection passed in, which lets onUpgrade use its own
     * database and createServerSyncInfo use the transaction field. Nothing prevents a second row
     * for the same user; the single-column setters would then update every row of that user.
     */
    private void insertServerSyncInfo(SQLiteDatabase db, String userHashId, long propertyRepositoryLastUSN, long fileRepositoryLastUSN, long sessionRepositoryLastUSN, long sdbRepositoryLastUSN, long profilePropLastUSN, boolean profilePropDirtyFlg, long profilePhotoLastUSN, String profilePhotoFileSyncStatus, String sdbLastUploadId, long shotDataLastSyncDate) {
        SQLiteStatement insSyncStmt = db.compileStatement("INSERT INTO ServerSyncInfo ( user_hashId,PropertyRepositoryLastUSN,FileRepositoryLastUSN,SessionRepositoryLastUSN,SDBRepositoryLastUSN,ProfilePropLastUSN,ProfilePropDirtyFlg,ProfilePhotoLastUSN,ProfilePhotoFileSyncStatus,SdbLastUploadId,PreferencesShotDataLastSyncDate) VALUES(?,?,?,?,?,?,?,?,?,?,?);");
        insSyncStmt.bindString(1, userHashId);
        insSyncStmt.bindLong(2, propertyRepositoryLastUSN);
        insSyncStmt.bindLong(3, fileRepositoryLastUSN);
        insSyncStmt.bindLong(4, sessionRepositoryLastUSN);
        insSyncStmt.bindLong(5, sdbRepositoryLastUSN);
        insSyncStmt.bindLong(6, profilePropLastUSN);
        insSyncStmt.bindLong(7, profilePropDirtyFlg ? 1L : 0L);
        insSyncStmt.bindLong(8, profilePhotoLastUSN);
        if (profilePhotoFileSyncStatus != null) {
            insSyncStmt.bindString(9, profilePhotoFileSyncStatus);
        } else {
            insSyncStmt.bindNull(9);
        }
        if (sdbLastUploadId != null) {
            insSyncStmt.bindString(10, sdbLastUploadId);
        } else {
            insSyncStmt.bindNull(10);
        }
        insSyncStmt.bindLong(11, shotDataLastSyncDate);
        AppLogger.logDebug(TAG, "insert ServerSyncInfo success. id:" + insSyncStmt.executeInsert());
    }

    // Runs insertUser() against the database being upgraded
    private void insertUserWithDatabase(SQLiteDatabase db, String hashId, PlayerProfile user) {
        // Borrowing the field lets insertUser's transaction check pass with the connection
        // onUpgrade received; the field is set back to null immediately afterwards.
        this.database = db;
        insertUser(hashId, user);
        this.database = null;
    }

    private void insertSignInInfoWithDatabase(SQLiteDatabase db, String userHashId, String userSerial, String accountType, String migrationUserHashId, boolean userPromotionCheckFlag, String migrationGuestHashId) {
        // Borrows the database field in the same way, so insertSignInInfoRow's check passes during
        // the upgrade.
        this.database = db;
        insertSignInInfoRow(userHashId, userSerial, accountType, migrationUserHashId, userPromotionCheckFlag, migrationGuestHashId);
        this.database = null;
    }

    /**
     * Inserts one SignInInfo row. Each optional string becomes NULL when absent, because
     * bindString rejects null. The promotion flag is stored as 1 or 0, and isUserPromotionChecked
     * compares it with 1.
     */
    private void insertSignInInfoRow(String userHashId, String userSerial, String accountType, String migrationUserHashId, boolean userPromotionCheckFlag, String migrationGuestHashId) {
        if (this.database == null) {
            throw new IllegalStateException();
        }
        SQLiteStatement insSignInStmt = this.database.compileStatement("INSERT INTO SignInInfo( user_hashId,userSerial,accountType,migration_user_hashId,userPromotionCheckFlag,migration_guest_hashId) VALUES(?,?,?,?,?,?);");
        insSignInStmt.bindString(1, userHashId);
        if (userSerial != null) {
            insSignInStmt.bindString(2, userSerial);
        } else {
            insSignInStmt.bindNull(2);
        }
        if (accountType != null) {
            insSignInStmt.bindString(3, accountType);
        } else {
            insSignInStmt.bindNull(3);
        }
        if (migrationUserHashId != null) {
            insSignInStmt.bindString(4, migrationUserHashId);
        } else {
            insSignInStmt.bindNull(4);
        }
        insSignInStmt.bindLong(5, userPromotionCheckFlag ? 1L : 0L);
        if (migrationGuestHashId != null) {
            insSignInStmt.bindString(6, migrationGuestHashId);
        } else {
            insSignInStmt.bindNull(6);
        }
        AppLogger.logDebug(TAG, "insert SignInInfo success. id:" + insSignInStmt.executeInsert());
    }

    /**
     * Fills a SignInInfo row from a sign-in result, inside the current transaction. When an
     * account name is present, its MD5 hex string is stored as migration_user_hashId. The account
     * type enum is stored by name, so getSignInInfo can map it back with valueOf.
     */
    void insertSignInInfo(SignInInfo info, String migrationGuestHashId) {
        String userHashId = info.getUserId();
        String userSerial = info.getUserSerial();
        String accountType = info.getAccountType() != null ? info.getAccountType().name() : null;
        String migrationUserHashId;
        if (info.getAccountName() != null) {
            migrationUserHashId = null;
            try {
                migrationUserHashId = AppPaths.md5Hex(info.getAccountName());
            } catch (NoSuchAlgorithmException e) {
                // the migration id is stored as null when it cannot be hashed
            }
        } else {
            migrationUserHashId = null;
        }
        insertSignInInfoRow(userHashId, userSerial, accountType, migrationUserHashId, Boolean.valueOf(info.isPromotion()), migrationGuestHashId);
    }

    /**
     * Creates a fresh ServerSyncInfo row with every USN and the sync date at 0, no last upload id,
     * the profile properties marked dirty, and the photo state DIRTY_UPDATE or FIXED depending on
     * isPhotoDirty. It passes the transaction field without checking it, so it must run between
     * beginTransaction and endTransaction.
     */
    void createServerSyncInfo(String userHashId, boolean isPhotoDirty) {
        String photoSyncStatus = isPhotoDirty ? SyncState.DIRTY_UPDATE.name() : SyncState.FIXED.name();
        insertServerSyncInfo(this.database, userHashId, 0L, 0L, 0L, 0L, 0L, true, 0L, photoSyncStatus, null, 0L);
    }

    /**
     * Removes every ServerSyncInfo row of the user; the number removed is only logged.
     */
    void deleteServerSyncInfo(String userHashId) {
        if (this.database == null) {
            throw new IllegalStateException();
        }
        SQLiteStatement delSyncStmt = this.database.compileStatement("DELETE FROM ServerSyncInfo WHERE user_hashId = ?;");
        delSyncStmt.bindString(1, userHashId);
        long cnt = delSyncStmt.executeUpdateDelete();
        AppLogger.logDebug(TAG, "delete ServerSyncInfo success. id:" + cnt);
    }

    /**
     * Deletes everything stored for one hash, from Users through ShotData to SignInInfo and
     * ServerSyncInfo. The three event child tables are cleared before Events, because foreign keys
     * are enforced on writable connections, and deleting Events earlier would fail while children
     * remain. MasterRackets holds no user rows and is kept.
     */
    void deleteAllUserData(String userHashId) {
        if (this.database == null) {
            throw new IllegalStateException();
        }
        SQLiteStatement delUsrStmt = this.database.compileStatement("DELETE FROM Users WHERE hashId = ?;");
        delUsrStmt.bindString(1, userHashId);
        AppLogger.logDebug(TAG, "delete users success. id:" + (long) delUsrStmt.executeUpdateDelete());
        SQLiteStatement delSenStmt = this.database.compileStatement("DELETE FROM Sensors WHERE user_hashId = ?;");
        delSenStmt.bindString(1, userHashId);
        AppLogger.logDebug(TAG, "delete Sensors success. id:" + (long) delSenStmt.executeUpdateDelete());
        SQLiteStatement delRacStmt = this.database.compileStatement("DELETE FROM Rackets WHERE user_hashId = ?;");
        delRacStmt.bindString(1, userHashId);
        AppLogger.logDebug(TAG, "delete Rackets success. id:" + (long) delRacStmt.executeUpdateDelete());
        SQLiteStatement delShoStmt = this.database.compileStatement("DELETE FROM Shoes WHERE user_hashId = ?;");
        delShoStmt.bindString(1, userHashId);
        AppLogger.logDebug(TAG, "delete Shoes success. id:" + (long) delShoStmt.executeUpdateDelete());
        SQLiteStatement delDmStmt = this.database.compileStatement("DELETE FROM DayMetas WHERE user_hashId = ?;");
        delDmStmt.bindString(1, userHashId);
        AppLogger.logDebug(TAG, "delete DayMetas success. id:" + (long) delDmStmt.executeUpdateDelete());
        SQLiteStatement delVfStmt = this.database.compileStatement("DELETE FROM VideoFiles WHERE user_hashId = ?;");
        delVfStmt.bindString(1, userHashId);
        AppLogger.logDebug(TAG, "delete VideoFiles success. id:" + (long) delVfStmt.executeUpdateDelete());
        SQLiteStatement delVeStmt = this.database.compileStatement("DELETE FROM VideoEvents WHERE user_hashId = ?;");
        delVeStmt.bindString(1, userHashId);
        AppLogger.logDebug(TAG, "delete VideoEvents success. id:" + (long) delVeStmt.executeUpdateDelete());
        SQLiteStatement delSaeStmt = this.database.compileStatement("DELETE FROM ServeAnalysisEvents WHERE user_hashId = ?;");
        delSaeStmt.bindString(1, userHashId);
        AppLogger.logDebug(TAG, "delete ServeAnalysisEvents success. id:" + (long) delSaeStmt.executeUpdateDelete());
        SQLiteStatement delMseStmt = this.database.compileStatement("DELETE FROM MotionShotEvents WHERE user_hashId = ?;");
        delMseStmt.bindString(1, userHashId);
        AppLogger.logDebug(TAG, "delete MotionShotEvents success. id:" + (long) delMseStmt.executeUpdateDelete());
        SQLiteStatement delEvStmt = this.database.compileStatement("DELETE FROM Events WHERE user_hashId = ?;");
        delEvStmt.bindString(1, userHashId);
        AppLogger.logDebug(TAG, "delete Events success. id:" + (long) delEvStmt.executeUpdateDelete());
        SQLiteStatement delTagStmt = this.database.compileStatement("DELETE FROM Tags WHERE user_hashId = ?;");
        delTagStmt.bindString(1, userHashId);
        AppLogger.logDebug(TAG, "delete Tags success. id:" + (long) delTagStmt.executeUpdateDelete());
        SQLiteStatement delSdStmt = this.database.compileStatement("DELETE FROM ShotData WHERE user_hashId = ?;");
        delSdStmt.bindString(1, userHashId);
        AppLogger.logDebug(TAG, "delete ShotData success. id:" + (long) delSdStmt.executeUpdateDelete());
        SQLiteStatement delSignInStmt = this.database.compileStatement("DELETE FROM SignInInfo WHERE user_hashId = ?;");
        delSignInStmt.bindString(1, userHashId);
        AppLogger.logDebug(TAG, "delete SignInInfo success. id:" + (long) delSignInStmt.executeUpdateDelete());
        SQLiteStatement delSyncStmt = this.database.compileStatement("DELETE FROM ServerSyncInfo WHERE user_hashId = ?;");
        delSyncStmt.bindString(1, userHashId);
        AppLogger.logDebug(TAG, "delete ServerSyncInfo success. id:" + (long) delSyncStmt.executeUpdateDelete());
    }

    /**
     * Counts the user's non-deleted shots recorded with this racket id by loading the matching
     * rows and taking the cursor's row count. Returns 0 for a null user.
     */
    int countShotDataByRacket(String userHashId, String racketId) {
        if (userHashId == null) {
            return 0;
        }
        Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM ShotData WHERE delete_flg = 0 AND racket_id = ? AND user_hashId=?;", new String[]{racketId, userHashId});
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Returns the catalogue model with this racket id, or null. LIMIT 1 together with the UNIQUE
     * racket_id means at most one row is read.
     */
    RacketModel findMasterRacket(String racketId) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT MasterRackets._id AS MasterRackets_id,MasterRackets.racket_id AS MasterRackets_racket_id,MasterRackets.racket_name AS MasterRackets_racket_name,MasterRackets.manufacturer_id AS MasterRackets_manufacturer_id,MasterRackets.manufacturer_name AS MasterRackets_manufacturer_name,MasterRackets.icon_url AS MasterRackets_icon_url,MasterRackets.grip_size AS MasterRackets_grip_size,MasterRackets.series_name AS MasterRackets_series_name,MasterRackets.product_name AS MasterRackets_product_name,MasterRackets.label1 AS MasterRackets_label1,MasterRackets.label2 AS MasterRackets_label2,MasterRackets.priority AS MasterRackets_priority FROM MasterRackets WHERE MasterRackets.racket_id = ? ORDER BY MasterRackets.racket_id ASC LIMIT 1;", new String[]{racketId});
        int count = cursor.getCount();
        RacketModel model = null;
        if (count != 0) {
            while (cursor.moveToNext()) {
                model = readMasterRacket(cursor);
            }
        }
        cursor.close();
        return model;
    }

    /**
     * The same lookup without LIMIT, keeping the last row read. Because racket_id is UNIQUE, the
     * result is the single match or null. racketId must not be null, because it is bound as a
     * query argument.
     */
    RacketModel getMasterRacket(String racketId) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT MasterRackets._id AS MasterRackets_id,MasterRackets.racket_id AS MasterRackets_racket_id,MasterRackets.racket_name AS MasterRackets_racket_name,MasterRackets.manufacturer_id AS MasterRackets_manufacturer_id,MasterRackets.manufacturer_name AS MasterRackets_manufacturer_name,MasterRackets.icon_url AS MasterRackets_icon_url,MasterRackets.grip_size AS MasterRackets_grip_size,MasterRackets.series_name AS MasterRackets_series_name,MasterRackets.product_name AS MasterRackets_product_name,MasterRackets.label1 AS MasterRackets_label1,MasterRackets.label2 AS MasterRackets_label2,MasterRackets.priority AS MasterRackets_priority FROM MasterRackets WHERE MasterRackets.racket_id = ?;", new String[]{racketId});
        RacketModel model = null;
        while (cursor.moveToNext()) {
            model = readMasterRacket(cursor);
        }
        cursor.close();
        return model;
    }

    /**
     * Makes every DayMeta of the user pending upload again. Both USNs are set to 0, and a FIXED
     * metadata state becomes DIRTY_UPDATE_COMMENT_AND_PHOTO. A FIXED photo state becomes
     * DIRTY_UPDATE only for rows with a stored file name. Rows already in a dirty state keep that
     * state.
     */
    synchronized void clearDayMetaSyncState(String userHashId) {
        AppLogger.logDebug(TAG, "[clearDayMetaSyncState] called.");
        if (this.database == null) {
            throw new IllegalStateException();
        }
        if (userHashId != null) {
            SQLiteStatement usnStmt = this.database.compileStatement("UPDATE DayMetas SET usn_meta=?,usn_photo=? WHERE user_hashId=?;");
            usnStmt.bindLong(1, 0L);
            usnStmt.bindLong(2, 0L);
            usnStmt.bindString(3, userHashId);
            AppLogger.logDebug(TAG, "[clearDayMetaSyncState] usnCnt=" + usnStmt.executeUpdateDelete());
            SQLiteStatement metaStmt = this.database.compileStatement("UPDATE DayMetas SET meta_sync_state=? WHERE meta_sync_state=? AND user_hashId=?;");
            metaStmt.bindString(1, DayMeta.DayMetaFlag.DIRTY_UPDATE_COMMENT_AND_PHOTO.name());
            metaStmt.bindString(2, DayMeta.DayMetaFlag.FIXED.name());
            metaStmt.bindString(3, userHashId);
            AppLogger.logDebug(TAG, "[clearDayMetaSyncState] metaCnt=" + metaStmt.executeUpdateDelete());
            // NULL paths and paths starting with Resource:: are excluded, so only rows with a
            // stored picture file get a dirty photo state.
            SQLiteStatement photoStmt = this.database.compileStatement("UPDATE DayMetas SET photo_sync_state=? WHERE photo_sync_state=? AND user_hashId=? AND photo_path IS NOT NULL AND photo_path NOT LIKE 'Resource::%';");
            photoStmt.bindString(1, SyncState.DIRTY_UPDATE.name());
            photoStmt.bindString(2, SyncState.FIXED.name());
            photoStmt.bindString(3, userHashId);
            AppLogger.logDebug(TAG, "[clearDayMetaSyncState] photoCnt=" + photoStmt.executeUpdateDelete());
        }
    }

    // Reduces stored day photo paths to their file names
    synchronized void migrateDayMetaPhotoPath(String userHashId) {
        // Needs an open transaction. All ids and paths are read into a map and the cursor is
        // closed before any update runs, so no write happens while the query cursor is still open.
        AppLogger.logDebug(TAG, "[migrateDayMetaPhotoPath] called.");
        if (this.database == null) {
            throw new IllegalStateException();
        }
        if (userHashId != null) {
            String[] param = {userHashId};
            Cursor cursor = this.database.rawQuery("SELECT DayMetas._id AS DayMetas_id,DayMetas.photo_path AS DayMetas_photo_path FROM DayMetas WHERE photo_path IS NOT NULL AND user_hashId=? AND photo_path NOT LIKE 'Resource::%';", param);
            Map<String, String> fileNames = new HashMap<>();
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String id = String.valueOf(cursor.getInt(0));
                    String path = cursor.getString(1);
                    // Only the part after the last slash is kept, so dir/sub/pic.jpg becomes
                    // pic.jpg. A path with no slash is left as it is.
                    int lastIndexOf = path.lastIndexOf("/");
                    if (lastIndexOf != -1) {
                        lastIndexOf++;
                        fileNames.put(id, path.substring(lastIndexOf));
                    }
                }
                cursor.close();
            }
            int cnt = 0;
            // cnt counts the UPDATE statements issued, not the rows changed; the id comes back
            // from its string key through Long.valueOf.
            for (Map.Entry<String, String> entry : fileNames.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                SQLiteStatement updStmt = this.database.compileStatement("UPDATE DayMetas SET photo_path=? WHERE _id = ? AND user_hashId=?;");
                updStmt.bindString(1, value);
                updStmt.bindLong(2, Long.valueOf(key));
                updStmt.bindString(3, userHashId);
                updStmt.executeUpdateDelete();
                cnt++;
            }
            AppLogger.logDebug(TAG, "[migrateDayMetaPhotoPath] cnt=" + cnt);
        }
    }

    /**
     * Resets upload_flg to UNUPLOAD for every ShotData row of the user, deleted rows included. It
     * uses the transaction field without a check, so it must run inside a transaction.
     */
    void clearShotDataSyncState(String userHashId) {
        AppLogger.logDebug(TAG, "[clearShotDateSyncState] called.");
        if (userHashId != null) {
            SQLiteStatement statement = this.database.compileStatement("UPDATE ShotData SET upload_flg=? WHERE user_hashId=?;");
            statement.bindLong(1, UploadStatus.UNUPLOAD.code);
            statement.bindString(2, userHashId);
            AppLogger.logDebug(TAG, "[clearShotDateSyncState] cnt=" + statement.executeUpdateDelete());
        }
    }

    /**
     * Rebuilds a SignInInfo from the user's rows. A SEN account type gives a SEN record with the
     * stored migration hash and serial, Guest gives a guest record, and a NULL or any other type
     * leaves the result null. With several rows, the last SEN or Guest row read wins. An account
     * type name that is not in the enum makes valueOf throw.
     */
    SignInInfo getSignInInfo(String userHashId) {
        SignInInfo info = null;
        if (userHashId != null) {
            Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM SignInInfo WHERE user_hashId = ?;", new String[]{userHashId});
            info = null;
            while (cursor.moveToNext()) {
                String userSerial = cursor.getString(cursor.getColumnIndex("userSerial"));
                String accountTypeName = cursor.getString(cursor.getColumnIndex("accountType"));
                AccountHelper.AccountType accountType;
                if (accountTypeName != null) {
                    accountType = AccountHelper.AccountType.valueOf(accountTypeName);
                } else {
                    accountType = null;
                }
                String migrationUserHashId = cursor.getString(cursor.getColumnIndex("migration_user_hashId"));
                if (accountType != null) {
                    if (accountType == AccountHelper.AccountType.SEN) {
                        info = SignInInfo.createSen(SignInInfo.SignInType.NormalSignIn, userHashId, migrationUserHashId, userSerial);
                        // continue only skips the Guest test for a SEN row.
                        continue;
                    }
                    if (accountType == AccountHelper.AccountType.Guest) {
                        info = SignInInfo.createGuest(SignInInfo.SignInType.NormalSignIn, userHashId);
                    }
                }
            }
            cursor.close();
        }
        return info;
    }

    /**
     * True when any SignInInfo row of the user has userPromotionCheckFlag equal to 1; a null user
     * gives false.
     */
    boolean isUserPromotionChecked(String userHashId) {
        boolean checked = false;
        if (userHashId != null) {
            Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM SignInInfo WHERE user_hashId = ?;", new String[]{userHashId});
            while (cursor.moveToNext()) {
                if (cursor.getLong(cursor.getColumnIndex("userPromotionCheckFlag")) == 1L) {
                    checked = true;
                }
            }
            cursor.close();
        }
        return checked;
    }

    /**
     * Returns the guest hash stored for the user, taken from the last row if there are several;
     * null for a null user, when there is no row, or when the column is NULL.
     */
    String getMigrationGuestHashId(String userHashId) {
        String guestHashId = null;
        if (userHashId != null) {
            Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM SignInInfo WHERE user_hashId = ?;", new String[]{userHashId});
            while (cursor.moveToNext()) {
                guestHashId = cursor.getString(cursor.getColumnIndex("migration_guest_hashId"));
            }
            cursor.close();
        }
        return guestHashId;
    }

    /**
     * Three-way answer: null when no user hash is given, true when one or more ServerSyncInfo rows
     * exist, and false when none do. Callers must handle null before unboxing.
     */
    Boolean hasServerSyncInfo(String userHashId) {
        Boolean exists;
        if (userHashId == null) {
            exists = null;
        } else {
            Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM ServerSyncInfo WHERE user_hashId = ?;", new String[]{userHashId});
            boolean found = cursor.getCount() > 0;
            cursor.close();
            exists = found;
        }
        return exists;
    }
}

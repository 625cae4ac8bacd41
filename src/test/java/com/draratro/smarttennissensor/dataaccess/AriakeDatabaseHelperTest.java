/*
 * Builds a schema-version-6 Ariake.db by hand, with the old account data held only in
 * AppPreferences, and checks that AriakeDatabaseHelper's upgrade to version 7 moves that data into
 * the database. The preferences are written before the helper first opens the database, because
 * the upgrade runs on that first open and reads them then. Afterwards the test reads the new user
 * column of ShotData, the sync table, the sign-in info and the decrypted profile.
 */
package com.draratro.smarttennissensor.dataaccess;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.draratro.smarttennissensor.app.AppPreferences;
import com.draratro.smarttennissensor.app.AppPreferences.PreferenceKey;
import com.draratro.smarttennissensor.util.SecureUtilHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AriakeDatabaseHelperTest {

    /** A version-6 database gets the v7 tables, per-user rows and the profile from the preferences. */
    @Test
    public void upgradesVersion6Database() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Removes any database left by an earlier run so that the hand-made version-6 file is the
        // one the helper opens.
        AriakeDatabaseHelper.deleteDatabase(context);
        AppPreferences.putStringPref(context, PreferenceKey.AccountKey, "user-hash");
        AppPreferences.putStringPref(context, PreferenceKey.PreferencesUserId, "user-hash");
        AppPreferences.putStringPref(context, PreferenceKey.AccountType, "SEN");
        AppPreferences.putLongPref(context, PreferenceKey.PropertyRepositoryLastUSN, 42L);
        AppPreferences.putStringPref(context, PreferenceKey.PreferencesProfileEncryptionVersion, "2.0.0");
        // Encrypted with the instance for the current account, user-hash; findUser later decrypts
        // it with an instance created from that same hash.
        AppPreferences.putStringPref(context, PreferenceKey.PreferencesNickName,
                SecureUtilHolder.getForAccount(context).encryptString(context, "Kei"));

        // the version-6 tables that the v7 step alters
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("Ariake.db"), null);
        for (String table : new String[]{"Sensors", "Rackets", "Shoes", "DayMetas", "VideoFiles", "Events",
                "VideoEvents", "ServeAnalysisEvents", "MotionShotEvents", "Tags"}) {
            old.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY);");
        }
        // ShotData gets one row so the test can see the upgrade fill user_hashId on rows that
        // already exist.
        old.execSQL("CREATE TABLE ShotData (_id INTEGER PRIMARY KEY, time INTEGER NOT NULL);");
        old.execSQL("INSERT INTO ShotData(time) VALUES(1000);");
        // Version 6 on a closed file makes the helper's first open run the upgrade from 6 to 7
        // instead of creating the schema.
        old.setVersion(6);
        old.close();

        AriakeDatabaseHelper helper = AriakeDatabaseHelper.getInstance(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        assertEquals(7, db.getVersion());
        Cursor c = db.rawQuery("SELECT user_hashId FROM ShotData;", null);
        c.moveToFirst();
        assertEquals("user-hash", c.getString(0));
        c.close();
        c = db.rawQuery("SELECT PropertyRepositoryLastUSN FROM ServerSyncInfo WHERE user_hashId=?;", new String[]{"user-hash"});
        c.moveToFirst();
        assertEquals(42L, c.getLong(0));
        c.close();
        // The account type SEN written to the preferences comes back through the sign-in info.
        assertEquals("SEN", helper.getSignInInfo("user-hash").getAccountType().name());
        // The nickname preference becomes the user's last name once decrypted.
        assertEquals("Kei", helper.findUser("user-hash", SecureUtilHolder.createInstance("user-hash")).getLastName());
    }
}

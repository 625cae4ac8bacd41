/*
 * Checks that CacheManager's startup records cache version 2 in the preferences, both on a fresh
 * install and after rebuilding an older cache. The private static instance is cleared by
 * reflection before each getInstance, so the startup work runs again within the same test.
 */
package com.draratro.smarttennissensor.dataaccess;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.draratro.smarttennissensor.app.AppPreferences;
import com.draratro.smarttennissensor.app.AppPreferences.PreferenceKey;
import com.draratro.smarttennissensor.util.AppPaths;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest {

    /** The cache version is recorded on a fresh install and after a rebuild, so the next start does not rebuild. */
    @Test
    public void recordsCacheVersion() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Field f = CacheManager.class.getDeclaredField("instance");
        f.setAccessible(true);

        f.set(null, null);
        CacheManager.getInstance(context);
        // Read with default 1, so the assertion passes only if 2 was actually written.
        assertEquals(2, AppPreferences.getIntPref(context, PreferenceKey.PreferencesCacheManagerVersion, 1));

        AppPreferences.putIntPref(context, PreferenceKey.PreferencesCacheManagerVersion, 1);
        // Version set back to 1 with a day directory present, so the next start rebuilds; it must
        // still record 2 when done.
        new File(AppPaths.getDayDir(context), "2024_02_05").mkdirs();
        f.set(null, null);
        CacheManager.getInstance(context);
        assertEquals(2, AppPreferences.getIntPref(context, PreferenceKey.PreferencesCacheManagerVersion, 1));
    }
}

/*
 * Starts the app over preferences planted the way an older install left them, then checks the
 * stored values the app's own startup left behind.
 */
package com.draratro.smarttennissensor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.draratro.smarttennissensor.athlete.ShadowAthlete;
import com.draratro.smarttennissensor.data.Country;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Starting the app over data of an old version migrates the stored settings. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AriakeApplicationTest.OldVersionApplication.class, shadows = ShadowAthlete.class)
public class AriakeApplicationTest {

    /** The app as installed over version code 13, which kept the units as "0"/"1" codes. */
    public static class OldVersionApplication extends ServiceBoundApplication {
        @Override
        public void onCreate() {
            // Written before super.onCreate(), so the app's startup sees version 13 and migrates;
            // written after it, the migration would already have run.
            AppPreferences.putIntPref(this, AppPreferences.PreferenceKey.PreferencesVersionCode, 13);
            AppPreferences.putStringPref(this, AppPreferences.PreferenceKey.PreferencesUnitOfSpeed, "0");
            // The single metric code "1" is expected to become both the height unit and the weight
            // unit.
            AppPreferences.putStringPref(this, AppPreferences.PreferenceKey.PreferencesUnitOfMetric, "1");
            super.onCreate();
        }
    }

    @Test
    public void migratesPreferencesOfAnOldVersion() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The old codes are replaced by enum names under the same speed key and under separate
        // height and weight keys.
        assertEquals(Country.SpeedUnit.KPH.name(), AppPreferences.getStringPref(context,
                AppPreferences.PreferenceKey.PreferencesUnitOfSpeed, null));
        assertEquals(Country.DistanceUnit.YARD.name(), AppPreferences.getStringPref(context,
                AppPreferences.PreferenceKey.PreferencesUnitOfHeight, null));
        assertEquals(Country.WeightUnit.PUND.name(), AppPreferences.getStringPref(context,
                AppPreferences.PreferenceKey.PreferencesUnitOfWeight, null));
        // the guest id of version 21 is made
        assertNotNull(AppPreferences.getStringPref(context, AppPreferences.PreferenceKey.GuestIdHash, null));
        // After migration, the stored version code equals the installed one.
        int current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        assertEquals(current, AppPreferences.getIntPref(context,
                AppPreferences.PreferenceKey.PreferencesVersionCode, -1));
    }
}

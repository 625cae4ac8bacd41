/*
 * Runs with the athlete shadow, the service connected and singletons reset, then builds the
 * settings screens one after another. The speed unit screen shows a choice dialog when it starts;
 * picking its second item stores MPH and finishes that screen. The About screen is only built. The
 * version screen must show a dialog once the looper has idled.
 */
package com.draratro.smarttennissensor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.draratro.smarttennissensor.athlete.ShadowAthlete;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The speed unit chosen from the app settings is stored; About and the app version open. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ServiceBoundApplication.class, shadows = ShadowAthlete.class)
public class SettingsTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        ((ServiceBoundApplication) context).connect();
        // Clears state that singletons keep across tests before the preferences below are written
        // and read.
        AppTestUtil.resetSingletons();
        AppPreferences.putStringPref(context, AppPreferences.PreferenceKey.AccountKey, "user-hash");
    }

    @Test
    public void storesSpeedUnitAndOpensAbout() {
        // The settings screen is only built, to check that it starts.
        Robolectric.buildActivity(AppSettingsActivity.class).setup();
        SettingsSpeedUnitActivity unit = Robolectric.buildActivity(SettingsSpeedUnitActivity.class).setup().get();
        // The unit dialog is shown from posted work, so the main looper is idled before the latest
        // dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ShadowDialog.getLatestDialog());
        // Calls the choice callback directly with index 1 instead of clicking a row; the first
        // argument is passed as 0.
        unit.onChoiceSelected(0, 1);   // the dialog's second item
        assertEquals("MPH", AppPreferences.getStringPref(context, AppPreferences.PreferenceKey.PreferencesUnitOfSpeed, null));
        // Choosing a unit both stores it and finishes the screen.
        assertTrue(unit.isFinishing());

        Robolectric.buildActivity(AboutActivity.class).setup();
        AppVersionActivity version = Robolectric.buildActivity(AppVersionActivity.class).setup().get();
        // Idling lets the version screen show its dialog, which then becomes the latest one.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}

/*
 * Checks that the developer tool's CSV export writes the saved shots to a file. Two shots are
 * saved on one day, and then the export button is clicked. The export finishes off the click, so
 * the test polls the current data directory for a .csv file. Between polls it drains the main
 * looper and sleeps, for about five seconds at most. The file is then read as Shift-JIS, and its
 * last line must carry the later shot's time.
 */
package com.draratro.smarttennissensor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.settings.developertools.DeveloperToolActivity;
import com.draratro.smarttennissensor.data.ShotData;
import com.draratro.smarttennissensor.dataaccess.DataAccessManager;
import com.draratro.smarttennissensor.util.AppPaths;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The developer tool exports the saved shots, of a racket unknown to the master list too, as a CSV file. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ServiceBoundApplication.class)
public class DeveloperToolActivityTest {

    @Test
    public void exportsSavedShotsToCsv() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ((ServiceBoundApplication) context).connect();
        DayOverViewActivityTest.resetSingletons();
        AppPreferences.putStringPref(context, AppPreferences.PreferenceKey.AccountKey, "user-hash");
        DayOverViewActivityTest.saveProfile(context);
        List<ShotData> shots = new ArrayList<ShotData>();
        DayOverViewActivityTest.addShots(shots, 2024, 2, 5, 2);
        DataAccessManager.getInstance(context).saveShotDataList(shots, false);
        // Lets the posted save work run before the tool reads the shots.
        DayOverViewActivityTest.idle();

        DeveloperToolActivity activity = Robolectric.buildActivity(DeveloperToolActivity.class).setup().get();
        activity.findViewById(R.id.developer_tool_export_csv).performClick();
        File dir = new File(AppPaths.getCurrentDataDir(context));
        File[] csv = null;
        // At most 500 rounds of 10 ms; the loop stops as soon as one .csv file is listed, and if
        // none appears the length check below fails.
        for (int i = 0; i < 500 && (csv == null || csv.length == 0); i++) {
            DayOverViewActivityTest.idle();
            Thread.sleep(10);
            csv = dir.listFiles((d, name) -> name.endsWith(".csv"));
        }
        assertEquals(1, csv.length);
        // The file is decoded as Shift-JIS; a different charset could garble any non-ASCII text in
        // it.
        List<String> lines = Files.readAllLines(csv[0].toPath(), Charset.forName("Shift-JIS"));
        // Needs at least three lines for two shots, for example a header and one row for each
        // shot; on failure the message shows every line read.
        assertTrue(lines.toString(), lines.size() >= 3);
        // The last row must be the later shot, stamped half a minute after 10:00 on the saved day.
        assertTrue(lines.get(lines.size() - 1), lines.get(lines.size() - 1).contains("2024-03-05 10:00:30"));
    }
}

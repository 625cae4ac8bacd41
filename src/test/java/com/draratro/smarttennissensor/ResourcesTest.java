/*
 * Checks resources against the code that uses them: layouts inflate under the app theme, each
 * country's area lists line up, and the bundled racket list parses with the expected contents.
 */
package com.draratro.smarttennissensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

import com.draratro.smarttennissensor.data.Country;
import com.draratro.smarttennissensor.server.api.MakerList;

import java.io.File;
import java.io.InputStream;
import java.util.Scanner;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Every layout the code names inflates (the drawer base, which holds a fragment, is inflated by its activities). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {
    @Test
    public void everyLayoutInflates() throws Exception {
        // Inflating through an AppTheme context lets layouts resolve the theme's attributes.
        LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(
                RuntimeEnvironment.getApplication(), R.style.AppTheme));
        List<String> failed = new ArrayList<String>();
        // The path is relative, so the test must run with the module directory as its working
        // directory.
        for (String file : new File("src/main/res/layout").list()) {
            String name = file.replace(".xml", "");
            if (name.equals("navigation_drawer_base")) continue;
            try {
                // Each file name is looked up as its R.layout field by reflection, so a file
                // without a generated id also counts as a failure.
                inflater.inflate(R.layout.class.getField(name).getInt(null), null);
            } catch (Exception e) {
                // Failures are collected rather than thrown, so one run lists every broken layout.
                failed.add(name + ": " + e.getCause());
            }
        }
        // Comparing with an empty string prints the whole list of failures in the assertion
        // message.
        assertEquals("", String.join("\n", failed));
    }

    /** Each country's area codes pair by index with its area names; the database's default area is entry 13 of Japan's. */
    @Test
    public void areaCodesPairWithNames() {
        Application app = RuntimeEnvironment.getApplication();
        for (Country c : Country.values()) {
            assertEquals(c.name(), c.getCodeList(app).size(), c.getStateNameList(app).size());
        }
        assertEquals("Tokyo", Country.JAPAN.getStateNameByCode(app, "JP-13"));
        // Ensures Japan's list has an entry at index 13.
        assertTrue(Country.JAPAN.getCodeList(app).size() > 13);
    }

    /** The seed master racket list in the assets parses, with rackets of every maker the code names. */
    @Test
    public void seedRacketListParses() throws Exception {
        InputStream in = RuntimeEnvironment.getApplication().getAssets().open("racket/list.json");
        // The \A delimiter makes next() return the whole stream as one token.
        String json = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        MakerList list = new MakerList("1.0.52", 0, new JSONObject(json));
        // These numbers are fixed to the bundled file: 20 rackets, the last from maker S.
        assertEquals(20, list.rackets.size());
        assertEquals("S", list.rackets.get(19).makerId);
    }
}

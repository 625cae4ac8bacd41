/*
 * Tests ReportSender against a backend that writes each log it receives as a JSON file in a
 * temporary folder, so the assertions read what arrived rather than what was sent. setUp() follows
 * a fixed order: point webservice.actionlog.dir at the folder, initialize EnclaveSystem, create
 * and init the client, register the application, sign in, and only then build the sender. Each
 * test checks the return code first and the files second.
 */
package com.draratro.csx.enclave.client.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.draratro.csx.enclave.EnclaveSystem;
import com.draratro.csx.enclave.client.EnclaveClient;
import com.draratro.csx.enclave.client.IEnclaveWrapper;
import com.draratro.csx.enclave.client.report.item.ReportItem;
import com.draratro.csx.enclave.client.user.authentication.IUserAuthenticationNg;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Usage reports go through ReportSender to the service stand-in (stubs/webservice, account player1). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReportSenderTest {

    /**
     * A fresh folder per test keeps the logs of one test from being counted in another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File logDir;
    private ReportSender sender;

    @Before
    public void setUp() throws Exception {
        logDir = tmp.newFolder("actionlog");
        // A JVM-wide system property, so tearDown() clears it to keep it out of later test
        // classes.
        System.setProperty("webservice.actionlog.dir", logDir.getPath());
        JSONObject config = new JSONObject();
        config.put("STORAGE_PATH", tmp.newFolder("storage").getPath());
        // Every setup step must return 0; any other value stops the test before a report is sent.
        assertEquals(0, EnclaveSystem.initialize(config, RuntimeEnvironment.getApplication()));
        IEnclaveWrapper wrapper = EnclaveClient.create("ariake");
        assertEquals(0, wrapper.init(config, null));
        assertEquals(0, wrapper.registerApplication());
        // Signs in as account player1, whose name appears in the device and id values asserted
        // later.
        assertEquals(0, wrapper.getApi(IUserAuthenticationNg.class)
                .signIn(100, "sen", "account=player1", new JSONObject[1]));
        sender = new ReportSender(wrapper);
    }

    @After
    public void tearDown() {
        System.clearProperty("webservice.actionlog.dir");
    }

    private static ReportItem item(String id, String value) {
        ReportItem item = new ReportItem();
        item.setId(id);
        item.setValue(value);
        return item;
    }

    private List<JSONObject> arrived() throws Exception {
        List<JSONObject> logs = new ArrayList<JSONObject>();
        // One log per file, read in whatever order listFiles() gives, which is not sorted.
        for (File f : logDir.listFiles()) {
            logs.add(new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)));
        }
        return logs;
    }

    @Test
    public void sendLaunch_arrivesWithAccountAndHeader() throws Exception {
        assertEquals(0, sender.sendLaunch());

        List<JSONObject> logs = arrived();
        assertEquals(1, logs.size());
        JSONObject log = logs.get(0);
        assertEquals(43, log.getInt("actionTypeId"));
        // These fields come from the signed-in account and service, not from anything passed to
        // sendLaunch().
        assertEquals("serial-player1-0001", log.getJSONObject("serviceInfo").getString("deviceId"));
        assertEquals("CSXGUID", log.getString("idType"));
        assertEquals("ngid-player1-0001", log.getString("idValue"));
        assertEquals("ARIAKE", log.getString("serviceId"));
        assertEquals("1.1", log.getString("serviceVersion"));
        // A sign and four digits, such as +0900 or -0500, so the check passes in any time zone.
        assertTrue(log.getString("timeZoneOffset").matches("[+-]\\d{4}"));
    }

    @Test
    public void sendReportList_arrivesAsReportEntries() throws Exception {
        // The null entry is skipped instead of failing the call, so three list entries yield two
        // contents entries.
        assertEquals(0, sender.sendReportList(Arrays.asList(item("id", "SaveProfile"), null, item("results", "OK"))));

        List<JSONObject> logs = arrived();
        assertEquals(1, logs.size());
        assertEquals(1009, logs.get(0).getInt("actionTypeId"));
        org.json.JSONArray contents = logs.get(0).getJSONArray("contents");
        assertEquals(2, contents.length());
        assertEquals(1008, contents.getJSONObject(0).getInt("typeId"));
        assertEquals("SaveProfile", contents.getJSONObject(0).getJSONObject("info").getString("value"));
        assertEquals("results", contents.getJSONObject(1).getJSONObject("info").getString("id"));
    }

    /** An item that breaks IdValue's constraints (value over 128 chars, id missing) stops the whole log. */
    @Test
    public void sendReportList_invalidItem_isRejectedAndNothingArrives() throws Exception {
        // 129 characters is one more than IdValue's 128-character limit.
        char[] longValue = new char[129];
        Arrays.fill(longValue, 'x');
        assertEquals(201392389, sender.sendReportList(Arrays.asList(item("id", "ok"), item("id", new String(longValue)))));
        assertEquals(201392389, sender.sendReportList(Arrays.asList(item(null, "OK"))));
        // An empty list fails with the same code, so a log needs at least one item.
        assertEquals(201392389, sender.sendReportList(new ArrayList<ReportItem>()));
        // No file after three rejected calls shows nothing is sent in part, not even the valid
        // first item of the first list.
        assertEquals(0, arrived().size());
    }
}

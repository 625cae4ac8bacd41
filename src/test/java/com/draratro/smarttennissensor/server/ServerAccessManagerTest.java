/*
 * Runs ServerAccessManager's sign-in, profile read, racket-list download, notice download and
 * sign-out against web service files found through the webservice.dir system property. setUp
 * writes those files into a fresh temporary folder and clears the manager's singleton, so each run
 * starts with no session. The test clears the singleton again midway, to show that a new instance
 * can still read the signed-in user's data. The calls run in order after the sign-in, and the
 * notices are read only after a profile is saved and the EULA is agreed.
 */
package com.draratro.smarttennissensor.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.draratro.smarttennissensor.app.signinprocess.SignInInfo;
import com.draratro.smarttennissensor.app.signinprocess.SignInProcessFactory;
import com.draratro.smarttennissensor.data.PlayerProfile;
import com.draratro.smarttennissensor.dataaccess.DataAccessManager;
import com.draratro.smarttennissensor.server.api.Distribution;
import com.draratro.smarttennissensor.server.api.MakerList;
import com.draratro.smarttennissensor.server.exception.ServerAccessException;
import com.draratro.smarttennissensor.util.AppPaths;
import com.draratro.smarttennissensor.util.EulaUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The server jobs through ServerAccessManager against the web-service stand-in (stubs/), whose
 * data this test writes to a folder of its own ("webservice.dir").
 */
@RunWith(RobolectricTestRunner.class)
public class ServerAccessManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File root;

    @Before
    public void setUp() throws Exception {
        // The folder is new for each test, and the TemporaryFolder rule removes it afterwards.
        root = tmp.newFolder("webservice");
        // Points the web service at this folder before the singleton is cleared and created again.
        System.setProperty("webservice.dir", root.getPath());
        write("signin.html", "<html></html>");
        // Alice's account holds the ngid whose MD5 becomes the user id, and the serial file holds
        // the gid and user serial that are read after sign-in.
        write("accounts/alice/account.json", "{\"ngid\":\"ngid-alice\",\"serial\":\"serial-alice\"}");
        write("accounts/alice/user/serial.json", "{\"gid\":\"gid-alice\",\"user_serial\":\"0001\"}");
        // The birth date 1990-04-02 is what getSenProfile2 returns later, with April as month 3.
        write("accounts/alice/user/sen/profile.json", "{\"country_code\":\"US\",\"date_of_birth\":\"1990-04-02\"}");
        // One maker, Y, with one racket, R1; the meta file's version 1.0.60 becomes the list's
        // name.
        write("distribution/ariake/master_racket_list/list.json", "{\"ariake\":{\"makerList\":{\"Y\":{\"racketList\":["
                + "{\"racketId\":\"R1\",\"makerId\":\"Y\",\"makerName\":\"Maker\",\"seriesName\":\"S\","
                + "\"label1\":\"a\",\"label2\":\"b\",\"priority\":\"1\"}]}}}}");
        write("distribution/ariake/master_racket_list/list.json.meta.json", "{\"version\":\"1.0.60\"}");
        // Two notices under USA: id 7 has an English summary, while id 8 has an empty summary and
        // is dropped. The meta version is 2.0.0.
        write("distribution/ariake/information/USA/information.json",
                "[{\"id\":\"7\",\"category\":\"information\",\"summary\":{\"en\":\"Hello\"},\"date\":1000},"
                        + "{\"id\":\"8\",\"summary\":{},\"date\":2000}]");
        write("distribution/ariake/information/USA/information.json.meta.json", "{\"version\":\"2.0.0\"}");
        // Clears any manager left by an earlier test, so this one starts from the files just
        // written.
        newProcess();
    }

    @Test
    public void signInReadDownloadAndSignOut() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        ServerAccessManager manager = ServerAccessManager.getInstance(context);

        // SignInActivity: load the sign-in page, then hand the redirect's query to signIn.
        assertNotNull(manager.getSignInUrl("com.draratro.smarttennissensor://websso"));
        SignInInfo info = manager.signIn("account=alice");
        assertEquals(SignInInfo.SignInType.NormalSignIn, info.getSignInType());
        // The user id is the MD5 hex of the account's ngid, not the ngid itself.
        assertEquals(AppPaths.md5Hex("ngid-alice"), info.getUserId());
        assertEquals("0001", info.getUserSerial());
        // The signed-in state is checked only after the sign-in process built from info has run.
        SignInProcessFactory.create(context, info).execute();
        assertTrue(manager.isSignedIn());
        assertEquals("gid-alice", manager.getUserSerial().getGid());

        // After a process restart the SEN profile read must set up the enclave itself.
        newProcess();
        manager = ServerAccessManager.getInstance(context);
        BirthDate birthDate = manager.getSenProfile2();
        assertEquals(1990, birthDate.getYear());
        // The month is zero-based: the file's 04 comes back as 3, and day 02 comes back as 2.
        assertEquals(3, birthDate.getMonth());
        assertEquals(2, birthDate.getDay());

        MakerList rackets = manager.updateMasterRacketList2();
        // name carries the meta version, 1.0.60, not a racket name.
        assertEquals("1.0.60", rackets.name);
        assertEquals("R1", rackets.rackets.get(0).racketId);

        PlayerProfile profile = new PlayerProfile();
        profile.setLastName("Alice");
        // The saved profile's area code, US-CA, goes with the notices under information/USA that
        // updateServerInfo returns.
        profile.setAreaCode("US-CA");
        profile.setBirthDate(birthDate.getYear(), birthDate.getMonth(), birthDate.getDay());
        DataAccessManager.getInstance(context).saveProfile(profile);
        EulaUtil.setAgreed(context);
        List<Distribution> notices = manager.updateServerInfo();
        assertEquals("a notice with no English summary is dropped", 1, notices.size());
        assertEquals("7", notices.get(0).id);
        // A second call against the same 2.0.0 files returns null rather than an empty list.
        assertNull("nothing newer", manager.updateServerInfo());

        // After signOutAndReset, getUserSerial must throw ServerAccessException, so the session is
        // gone at the service as well as locally.
        manager.signOutAndReset();
        assertFalse(manager.isSignedIn());
        try {
            manager.getUserSerial();
            fail("signed out at the service too");
        } catch (ServerAccessException expected) {
        }
    }

    /** Forgets the singleton, as a new process would. */
    private static void newProcess() throws Exception {
        // Reflection sets the private static instance field to null, so the next getInstance
        // builds a new manager.
        Field field = ServerAccessManager.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
    }

    private void write(String path, String text) throws IOException {
        File file = new File(root, path);
        // Parent folders are created first, because the paths nest several levels deep.
        file.getParentFile().mkdirs();
        FileOutputStream os = new FileOutputStream(file);
        try {
            // The text is written as UTF-8, and the stream is closed in finally even if the write
            // fails.
            os.write(text.getBytes("UTF-8"));
        } finally {
            os.close();
        }
    }
}

/*
 * Checks that shot data written into an MP4 by PmhMeta.concatShotDataToMp4 comes back unchanged
 * through SessionFileParser and ShotConverter. The test writes a minimal two-box file, embeds one
 * shot with a player profile, parses the file and compares each field.
 */
package com.draratro.smarttennissensor.util;

import static org.junit.Assert.assertEquals;

import com.draratro.smarttennissensor.convert.ShotConverter;
import com.draratro.smarttennissensor.data.PlayerProfile;
import com.draratro.smarttennissensor.data.ShotData;
import com.draratro.smarttennissensor.data2.Session;
import com.draratro.smarttennissensor.data2.SessionFileParser;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PmhMetaTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Shots embedded into a recorded MP4 are read back by the import parser. */
    @Test
    public void embeddedShotsAreReadBack() throws Exception {
        File file = folder.newFile("clip.mp4");
        // A 32-byte file of two 16-byte boxes: ftyp, holding brand isom and a zero minor version,
        // then an mdat with eight zero bytes of payload.
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        out.writeInt(16);
        out.writeBytes("ftypisom");
        out.writeInt(0);
        out.writeInt(16);
        out.writeBytes("mdat");
        out.write(new byte[8]);
        out.close();

        ShotData shot = new ShotData();
        shot.setImpactId(1700000000123L);
        shot.setSwingId(3);
        shot.setImpactPoint(12);
        shot.setHitballSpeed(101.5);
        shot.setSpin(2.5);
        shot.setSwingSpeed(88.25);
        PlayerProfile profile = new PlayerProfile();
        profile.setDominantHand(PlayerProfile.HandPreference.RIGHT_HAND);
        // The second argument is what the parsed header later reports as its duration.
        PmhMeta.concatShotDataToMp4(file.getPath(), 1700000000000L, new ArrayList<ShotData>(Arrays.asList(shot)), profile);

        SessionFileParser parser = new SessionFileParser();
        // The test takes a return of 0 as a successful parse.
        assertEquals(0, parser.parseFile(file));
        Session session = parser.readSession();
        assertEquals(1700000000000L, session.getHeader().getDuration());
        List<ShotData> shots = ShotConverter.toShotDataList(session.getShotList().getShots());
        assertEquals(1, shots.size());
        assertEquals(1700000000123L, shots.get(0).getImpactId());
        assertEquals(3, shots.get(0).getSwingId());
        assertEquals(12, shots.get(0).getImpactPoint());
        // Delta 0 is used because 101.5, 2.5 and 88.25 are exact in binary, so any rounding on the
        // way would fail.
        assertEquals(101.5, shots.get(0).getHitballSpeed(), 0);
        assertEquals(2.5, shots.get(0).getSpin(), 0);
        assertEquals(88.25, shots.get(0).getSwingSpeed(), 0);
        // The right-hand code is read back from the raw shot's score, not from the converted
        // ShotData.
        assertEquals(PlayerProfile.HandPreference.RIGHT_HAND.getCode(), session.getShotList().getShots().get(0).getScore());
    }
}

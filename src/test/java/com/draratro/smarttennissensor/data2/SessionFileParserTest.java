/*
 * Checks that SessionFileParser stops at an MP4 box whose size field is 0, which under the MP4 box
 * format means the box runs to the end of the file.
 */
package com.draratro.smarttennissensor.data2;

import static org.junit.Assert.assertEquals;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

public class SessionFileParserTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * A scan that never moved past a zero-size box would loop; the timeout turns that into a
     * failure after ten seconds.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(10);

    /** A last box of size 0 runs to the end of the file: parsing ends with "no session box". */
    @Test
    public void boxOfSizeZeroEndsTheScan() throws Exception {
        File file = folder.newFile("clip.mp4");
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        // Bytes 0-15 are a 16-byte ftyp box (size, type, brand, zero minor version); bytes 16-23
        // start an mdat box with size 0, followed by 32 payload bytes.
        out.writeInt(16);
        out.writeBytes("ftypisom");
        out.writeInt(0);
        out.writeInt(0);
        out.writeBytes("mdat");
        out.write(new byte[32]);
        out.close();

        assertEquals(1, new SessionFileParser().parseFile(file));
    }
}

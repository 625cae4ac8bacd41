// Stand-in for the native library mp4concat_jni (the natives of util/PmhMeta): appends the session
// box (uuid B48EB17E-6497-11E4-B3B5-001BDC03DCC2 holding a cthd header box and an sdat shot box)
// to the MP4 file, in the layout that data2/SessionFileParser reads.
package com.draratro.smarttennissensor.stub;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.draratro.smarttennissensor.util.PmhMeta", isInAndroidSdk = false)
public class ShadowPmhMeta {

    private static final byte[] UUID_VALUE = new byte[]{(byte) 0xB4, (byte) 0x8E, (byte) 0xB1,
            (byte) 0x7E, (byte) 0x64, (byte) 0x97, (byte) 0x11, (byte) 0xE4,
            (byte) 0xB3, (byte) 0xB5, (byte) 0x00, (byte) 0x1B, (byte) 0xDC,
            (byte) 0x03, (byte) 0xDC, (byte) 0xC2};

    private static String path;
    private static long startTime;
    private static long numShots;
    private static StringBuilder shots;

    @Implementation
    protected static int nativeInit(String path, int pathLen, long startTime, long numShots) {
        ShadowPmhMeta.path = path.substring(0, pathLen);
        ShadowPmhMeta.startTime = startTime;
        ShadowPmhMeta.numShots = numShots;
        shots = new StringBuilder();
        return 0;
    }

    /** metaStr holds one shot as "<A>..</A>\n<B>..</B>\n..." lines. */
    @Implementation
    protected static int nativeSetShotData1Shot(String metaStr, int len, long shotId) {
        if (shots == null) {
            return -1;
        }
        shots.append("<sd>").append(metaStr, 0, len).append("</sd>\n");
        return 0;
    }

    @Implementation
    protected static int nativeFinalize() {
        if (shots == null) {
            return -1;
        }
        try {
            // cthd: "SSSS", shot count, "TENN", version 0x10, start time
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream h = new DataOutputStream(header);
            h.writeBytes("SSSS");
            h.writeInt((int) numShots);
            h.writeBytes("TENN");
            h.writeByte(0x10);
            h.writeLong(startTime);

            // sdat: checksum byte (sum of payload bytes mod 256), then the XML payload
            byte[] payload = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<shots>\n" + shots + "</shots>\n")
                    .getBytes(StandardCharsets.UTF_8);
            int sum = 0;
            for (byte b : payload) {
                sum += b;
            }

            ByteArrayOutputStream box = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(box);
            int cthdSize = 8 + header.size();
            int sdatSize = 8 + 1 + payload.length;
            out.writeInt(8 + UUID_VALUE.length + cthdSize + sdatSize);
            out.writeBytes("uuid");
            out.write(UUID_VALUE);
            out.writeInt(cthdSize);
            out.writeBytes("cthd");
            header.writeTo(out);
            out.writeInt(sdatSize);
            out.writeBytes("sdat");
            out.writeByte((byte) (sum % 256));
            out.write(payload);

            FileOutputStream file = new FileOutputStream(path, true);
            try {
                box.writeTo(file);
            } finally {
                file.close();
            }
            return 0;
        } catch (IOException e) {
            return -1;
        } finally {
            shots = null;
        }
    }
}

/*
 * Stand-in for the native method of com.draratro.smarttennissensor.view.util.Heartmap
 * (library HEARTMAP_jni): colours the grey density map through the colour table.
 */
package com.draratro.smarttennissensor.stub;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.draratro.smarttennissensor.view.util.Heartmap", isInAndroidSdk = false)
public class ShadowHeartmap {

    /**
     * The density is the alpha of each input pixel (0..255). It picks the table colour, and the
     * output keeps it as alpha, so empty pixels stay transparent and the edges fade out.
     */
    @Implementation
    protected void nativeColorize(int[] bufIn, int[] bufOut, int length, int[] colorTable) {
        for (int i = 0; i < length; i++) {
            int density = (bufIn[i] >>> 24) & 0xFF;
            bufOut[i] = density == 0 ? 0 : (density << 24) | (colorTable[density] & 0x00FFFFFF);
        }
    }
}

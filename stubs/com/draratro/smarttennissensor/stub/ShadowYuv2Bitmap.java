/*
 * Stand-in for the native method of com.draratro.smarttennissensor.camera.Yuv2Bitmap
 * (library YUV2ARGB_jni): converts a YV12 frame to ARGB pixels.
 */
package com.draratro.smarttennissensor.stub;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.draratro.smarttennissensor.camera.Yuv2Bitmap", isInAndroidSdk = false)
public class ShadowYuv2Bitmap {

    /**
     * YV12 is a full Y plane followed by the V and then the U plane at half size each way; the Y
     * stride is the width rounded up to 16 and the chroma stride half of it rounded up to 16.
     * Colours use the BT.601 video-range formulas.
     */
    @Implementation
    protected static void nativeDecodeYV12ArgbIntArray(int[] argb, byte[] yv12, int width, int height) {
        int yStride = (width + 15) / 16 * 16;
        int cStride = (yStride / 2 + 15) / 16 * 16;
        int vStart = yStride * height;
        int uStart = vStart + cStride * (height / 2);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int c = (row / 2) * cStride + col / 2;
                int y = Math.max((yv12[row * yStride + col] & 0xFF) - 16, 0);
                int v = (yv12[vStart + c] & 0xFF) - 128;
                int u = (yv12[uStart + c] & 0xFF) - 128;
                int r = clamp((298 * y + 409 * v + 128) >> 8);
                int g = clamp((298 * y - 100 * u - 208 * v + 128) >> 8);
                int b = clamp((298 * y + 516 * u + 128) >> 8);
                argb[row * width + col] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}

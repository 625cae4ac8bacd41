/*
 * Turns a YV12 camera frame into an ARGB_8888 Bitmap: a native routine fills an int array of
 * width*height pixels, which is then copied into a newly created bitmap.
 */
package com.draratro.smarttennissensor.camera;

import android.graphics.Bitmap;

public class Yuv2Bitmap {

    static {
        System.loadLibrary("YUV2ARGB_jni");
    }

    private static native void nativeDecodeYV12ArgbIntArray(int[] argb,
                                                            byte[] yv12, int width, int height);

    /**
     * Returns null instead of a bitmap when the native call or setPixels throws an Exception; a
     * 1280x720 frame needs a 921,600-element pixel array.
     */
    public Bitmap toBitmap(byte[] data, int width, int height) {

        // フレームデータをBitmapに変換する
        Bitmap dst = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        int pixcels = width * height;

        // JNIでの変換を行い、Bitmapに渡してあげればおわり
        try {
            int[] rgb = new int[pixcels];
            nativeDecodeYV12ArgbIntArray(rgb, data, width, height);
            dst.setPixels(rgb, 0, width, 0, 0, width, height);
        } catch (Exception e) {
            dst = null;
        }
        return dst;
    }
}

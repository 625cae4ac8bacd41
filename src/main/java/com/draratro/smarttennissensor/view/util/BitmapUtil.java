/*
 * Decodes drawable resources and image files into bitmaps sized to a requested box, either scaled
 * to fit or scaled and center-cropped to fill it. Each decode first reads only the image bounds
 * and picks a subsampling factor from them. It then decodes and rescales the result with a matrix,
 * and on OutOfMemoryError it requests garbage collection and retries that step once. The cropping
 * methods compute an oversized target with the source aspect ratio, delegate to the scaled
 * decoders, and cut out the centered region of the requested size.
 */
package com.draratro.smarttennissensor.view.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.draratro.smarttennissensor.util.AppLogger;

/**
 *
 * Loads the Bitmap with the target size when possible.</br>
 *
 */
public class BitmapUtil {

    private final static String TAG = "BitmapUtil";

    Context context;

    /**
     * Fixed sizes in density-independent pixels; the constructor converts them into largeSizePx
     * and smallSizePx.
     */
    private final int largeSizeDp = 82;
    private final int smallSizeDp = 10;

    /**
     * DPをPXに変換ヘルパー。
     */
    private DisplayHelper displayHelper;

    private int largeSizePx;
    private int smallSizePx;

    /**
     * Converts both dp sizes once with the display density, truncating: at density 1.5, 82 dp
     * gives 123 px and 10 dp gives 15 px.
     */
    public BitmapUtil(Context context) {
        this.context = context;
        displayHelper = new DisplayHelper(this.context);
        this.largeSizePx = displayHelper.dpToPx(largeSizeDp);
        this.smallSizePx = displayHelper.dpToPx(smallSizeDp);
    }

    /*
     * load scaled bitmap

     * @param resId resource id
     * @param reqWidth target width
     * @param reqHeight target height
     * @return Bitmap
     */
    public Bitmap decodeResourceScaled(int resId, int reqWidth, int reqHeight) {
        // Delegates with ARGB_8888, the four-bytes-per-pixel format.
        return decodeResourceScaled(resId, reqWidth, reqHeight, Bitmap.Config.ARGB_8888);
    }

    /**
     * Fits the image inside the request when the source is at least as large as the request on one
     * axis, and scales it up to cover the request otherwise. reqWidth and reqHeight must be
     * non-zero because they divide the source size.
     */
    public Bitmap decodeResourceScaled(int resId, int reqWidth, int reqHeight, Bitmap.Config config) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // The first pass fills only outWidth and outHeight; no pixels are allocated and the
        // returned bitmap is null.
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(this.context.getResources(), resId, opt);
        // Integer division gives the subsampling factor, which the decoder rounds down to a power
        // of two; values of 1 or less mean no subsampling. For an 800x600 resource and a 200x200
        // request it is max(4, 3) = 4, so the decode is 200x150.
        opt.inSampleSize = Math.max(opt.outWidth / reqWidth, opt.outHeight / reqHeight);
        opt.inJustDecodeBounds = false;
        opt.inPreferredConfig = config;

        Bitmap orgBitmap;
        // On OutOfMemoryError the collector is requested and the decode is retried once. A second
        // failure propagates, and the log line runs only after the retry has succeeded.
        try {
            orgBitmap = BitmapFactory.decodeResource(this.context.getResources(), resId, opt);
        } catch (OutOfMemoryError e) {
            System.gc();
            orgBitmap = BitmapFactory.decodeResource(this.context.getResources(), resId, opt);
            AppLogger.logDebug(TAG, "[OOM] load");
        }

        // A resource that cannot be decoded yields null here, and the caller receives that null.
        if (orgBitmap == null) {
            return null;
        }
        int w0 = orgBitmap.getWidth();
        int h0 = orgBitmap.getHeight();
        float scale;
        // inSampleSize is 0 only when the source is smaller than the request on both axes; max
        // then enlarges the image until both sides cover the request, so 100x50 into 200x200 gives
        // max(2, 4) = 4 and a 400x200 result. Otherwise min fits the image inside the box, so the
        // 200x150 decode above gets min(1, 1.33) = 1 and stays unchanged.
        if ( opt.inSampleSize > 0 ) {
            scale = Math.min((float)reqWidth / w0, (float)reqHeight / h0);
        } else {
            scale = Math.max((float)reqWidth / w0, (float)reqHeight / h0);
        }
        Matrix matrixScale = new Matrix();
        matrixScale.postScale(scale, scale);
        Bitmap resizeBitmap;
        try {
            // Filtered scaling of the whole decoded image, retried once after a collection on
            // OutOfMemoryError, as the decode is.
            resizeBitmap = Bitmap.createBitmap(orgBitmap, 0, 0, w0, h0, matrixScale, true);
        } catch (OutOfMemoryError e) {
            System.gc();
            resizeBitmap = Bitmap.createBitmap(orgBitmap, 0, 0, w0, h0, matrixScale, true);
            AppLogger.logDebug(TAG, "[OOM] load");
        }
        return resizeBitmap;
    }

    /*
     * load scaled bitmap from filepath

     * @param path file path
     * @param reqWidth target width
     * @param reqHeight target height
     * @return Bitmap
     */
    public Bitmap decodeFileScaled(String path, int reqWidth, int reqHeight, Bitmap.Config config) {

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opt);

        // The zero check guards the divisions below; it runs after the bounds pass, so a zero
        // request still costs a header read.
        if (reqWidth == 0 || reqHeight == 0) {
            return null;
        }
        opt.inSampleSize = Math.max(opt.outWidth / reqWidth, opt.outHeight / reqHeight);
        opt.inJustDecodeBounds = false;
        opt.inPreferredConfig = config;

        Bitmap orgBitmap;
        // Same single retry after a collection as in the resource decoder.
        try {
            orgBitmap = BitmapFactory.decodeFile(path, opt);
        } catch (OutOfMemoryError e) {
            System.gc();
            orgBitmap = BitmapFactory.decodeFile(path, opt);
            AppLogger.logDebug(TAG, "[OOM] load");
        }

        if (orgBitmap == null) {
            return null;
        }
        int w0 = orgBitmap.getWidth();
        int h0 = orgBitmap.getHeight();
        // Always the fitting scale, unlike the resource variant. A 100x50 file with a 200x200
        // request is decoded at full size and gets min(2, 4) = 2, giving 200x100, which stays
        // inside the box.
        float scale = Math.min((float) reqWidth / w0, (float) reqHeight / h0);
        Matrix matrixScale = new Matrix();
        matrixScale.postScale(scale, scale);
        Bitmap resizeBitmap;
        try {
            resizeBitmap = Bitmap.createBitmap(orgBitmap, 0, 0, w0, h0, matrixScale, true);
        } catch (OutOfMemoryError e) {
            System.gc();
            resizeBitmap = Bitmap.createBitmap(orgBitmap, 0, 0, w0, h0, matrixScale, true);
            AppLogger.logDebug(TAG, "[OOM] load");
        }
        return resizeBitmap;
    }

    /*
     * read image size from resource id
     *
     * @param resId resource id
     * @return ImageSize
     */
    public ImageSize readResourceSize(int resId) {
    	// A bounds-only decode, so no pixel memory is used; the MIME type is stored with the
    	// dimensions.
    	BitmapFactory.Options opt = new BitmapFactory.Options();
    	opt.inJustDecodeBounds = true;
    	BitmapFactory.decodeResource(this.context.getResources(), resId, opt);

        return new ImageSize(opt.outWidth, opt.outHeight, opt.outMimeType);
    }

    /*
     * read image size from filepath
     *
     * @path file path
     * @return ImageSize
     */
    public ImageSize readFileSize(String path) {
    	BitmapFactory.Options opt = new BitmapFactory.Options();
    	opt.inJustDecodeBounds = true;
    	BitmapFactory.decodeFile(path, opt);

        return new ImageSize(opt.outWidth, opt.outHeight, opt.outMimeType);
    }

    /*
     * load cropped bitmap
     *
     * @param resId resource id
     * @param reqWidth target width
     * @param reqHeight target height
     * @return Bitmap
     */
    public Bitmap decodeResourceCropped(int resId, int reqWidth, int reqHeight, Bitmap.Config config) {
        // Zero requests return null before any decoding.
        if (reqWidth == 0 || reqHeight == 0) {
            return null;
        }

        ImageSize imgSize = readResourceSize(resId);
        int origWidth = imgSize.getWidth();
        int origHeight = imgSize.getHeight();
        // Zero dimensions mean the bounds pass gave no size, so nothing is decoded.
        if (origWidth == 0 || origHeight == 0) {
            return null;
        }
        float origAspect = (float)origWidth / origHeight;
        float reqAspect = (float)reqWidth / reqHeight;
        // The 1% margin keeps the scaled result from truncating to a pixel below the request
        // before the crop.
        float magn = 1.01f;
        int w, h, x, y;
        // Keeps the source aspect while covering the request: the axis where the request is
        // relatively larger is set to the request, and the other follows from the source ratio. A
        // 400x200 resource (aspect 2) with a 100x100 request takes the else branch with h = 101
        // and w = 202; decodeResourceScaled returns 202x101 and the crop starts at x = 51, y = 0.
        if (reqAspect > origAspect) {
            w = (int) (reqWidth * magn);
            h = (int) (reqWidth / origAspect * magn);
        } else {
            h = (int) (reqHeight * magn);
            w = (int) (reqHeight * origAspect * magn);
        }
        Bitmap resizeBitmap = decodeResourceScaled(resId, w, h, config);
        if (resizeBitmap == null) {
            return null;
        }
        // Offsets use the decoded size; the crop shrinks to the whole image on an axis that came
        // out smaller than the request.
        x = Math.max((resizeBitmap.getWidth() - reqWidth) / 2, 0);
        y = Math.max((resizeBitmap.getHeight() - reqHeight) / 2, 0);
        Bitmap s = Bitmap.createBitmap(resizeBitmap, x, y, Math.min(reqWidth, resizeBitmap.getWidth()), Math.min(reqHeight, resizeBitmap.getHeight()));
        return s;
    }

    /*
     * load cropped bitmap from filepath
     *
     * @param path file path
     * @param reqWidth target width
     * @param reqHeight target height
     * @return Bitmap
     */
    public Bitmap decodeFileCropped(String path, int reqWidth, int reqHeight, Bitmap.Config config) {
        if (reqWidth == 0 || reqHeight == 0) {
            return null;
        }

        ImageSize imgSize = readFileSize(path);
        int origWidth = imgSize.getWidth();
        int origHeight = imgSize.getHeight();

        // magn is the long side over the short side, so the target keeps the source ratio with its
        // short side set to a requested length. The width drives a landscape source and the height
        // drives any other. A 400x200 file with a 100x80 request gives magn = 2 and a 200x100
        // target.
        float magn = (float) (Math.max(origWidth, origHeight)) / Math.min(origWidth, origHeight);
        int w, h;
        if (origWidth > origHeight) {
            w = (int) (reqWidth * magn);
            h = reqWidth;
        } else {
            w = reqHeight;
            h = (int) (reqHeight * magn);
        }
        // A target that truncated to zero returns null before decoding.
        if (w == 0 || h == 0) {
            return null;
        }

        Bitmap resizeBitmap = decodeFileScaled(path, w, h, config);
        if (resizeBitmap == null) {
            return null;
        }
        int origW = resizeBitmap.getWidth();
        int origH = resizeBitmap.getHeight();
        // Centered crop origin: the 200x100 decode above with a 100x80 request gives x = 50, y =
        // 10.
        int x = (origW - reqWidth) / 2;
        int y = (origH - reqHeight) / 2;
        // On an axis where the decoded image is shorter than the request, the origin is negative.
        // The crop then takes that whole axis from 0, so the result can be smaller than requested.
        if ((y + reqHeight) > origH) {
            y = 0;
            reqHeight = origH;
        }
        if ((x + reqWidth) > origW) {
        	x = 0;
            reqWidth = origW;
        }
        Bitmap s = Bitmap.createBitmap(resizeBitmap, x, y, reqWidth, reqHeight);

        return s;
    }

    /*
     * load cropped bitmap from filepath without margin

     * @param path file path
     * @param reqWidth target width
     * @param reqHeight target height
     * @return Bitmap
     */
    public Bitmap decodeFileCoverCropped(String path, int reqWidth, int reqHeight, Bitmap.Config config) {
        // Same cover-and-center-crop steps as decodeResourceCropped, but it reads the image from a
        // file path instead of a resource.
        if (reqWidth == 0 || reqHeight == 0) {
            return null;
        }

        ImageSize imgSize = readFileSize(path);
        int origWidth = imgSize.getWidth();
        int origHeight = imgSize.getHeight();
        if (origWidth == 0 || origHeight == 0) {
            return null;
        }
        float origAspect = (float)origWidth / origHeight;
        float reqAspect = (float)reqWidth / reqHeight;
        float magn = 1.01f;
        int w, h, x, y;
        if (reqAspect > origAspect) {
            w = (int) (reqWidth * magn);
            h = (int) (reqWidth / origAspect * magn);
        } else {
            h = (int) (reqHeight * magn);
            w = (int) (reqHeight * origAspect * magn);
        }
        Bitmap resizeBitmap = decodeFileScaled(path, w, h, config);
        if (resizeBitmap == null) {
            return null;
        }

        // Offsets use the decoded size; the crop shrinks to the whole image on an axis that came
        // out smaller than the request.
        x = Math.max((resizeBitmap.getWidth() - reqWidth) / 2, 0);
        y = Math.max((resizeBitmap.getHeight() - reqHeight) / 2, 0);
        Bitmap s = Bitmap.createBitmap(resizeBitmap, x, y, Math.min(reqWidth, resizeBitmap.getWidth()), Math.min(reqHeight, resizeBitmap.getHeight()));
        return s;
    }


    /**
     * ImageSize companion class
     *
     */
    public class ImageSize{
        private int width;
        private int height;
        private String mimeType;

        protected ImageSize(int width, int height, String mimeType) {
            this.width = width;
            this.height = height;
            this.mimeType = mimeType;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }
}

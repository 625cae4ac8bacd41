/*
 * Records video and shows a camera preview with the legacy android.hardware.Camera API and
 * MediaRecorder, reporting each step to the inherited listener. Calls are expected in the order
 * openCamera, startPreview, startRecording, stopRecording, with release at the end. Each step
 * moves the shared state through CameraOpenWait, StartPreview, Preview, StartRecord and Recording,
 * and a failure sets Uninitialized and reports a CameraErrorType. Values set in one step feed the
 * later ones: the preview width and height stored by startPreview become the recording resolution,
 * and the factor from setMaxZoomScale turns zoom levels into camera zoom indexes. Smooth zoom and
 * single-frame Bitmap capture finish in camera callbacks rather than in the calling method.
 */
package com.draratro.smarttennissensor.camera2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;

import com.draratro.smarttennissensor.util.AppLogger;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Registers itself as the MediaRecorder error listener in startRecording and as the smooth-zoom
 * listener in startPreview, so both callbacks arrive in this object.
 */
final class CamcorderV1Recorder extends CameraController implements Camera.OnZoomChangeListener, MediaRecorder.OnErrorListener {

    /**
     * Set by openCamera; null before that, after release, and after a failed open or failed
     * preview start.
     */
    private Camera camera;
    /**
     * Created in startRecording and set back to null by stopRecording and release.
     */
    private MediaRecorder mediaRecorder;
    /**
     * Camera index from LegacyCameraInfo, used for Camera.open, Camera.getCameraInfo and
     * CamcorderProfile.get.
     */
    private int cameraId2;
    /**
     * Frame buffer allocated in startPreview, handed to the camera by requestBitmapCapture and
     * read by the converter thread.
     */
    private byte[] previewBuffer;
    /**
     * Target level held during a smooth zoom until onZoomChange copies it into zoomLevel.
     */
    private int pendingZoom;

    CamcorderV1Recorder(Context context) {
        super(context);
    }

    /**
     * Combines a display rotation index (1 to 3 map to 90, 180 and 270 degrees; anything else
     * counts as 0) with the sensor orientation. Front cameras are mirrored, so the sum is negated:
     * sensor 270 at rotation 0 gives (360 - 270) % 360 = 90. Back cameras subtract: sensor 90 at
     * rotation 1 gives (90 - 90 + 360) % 360 = 0.
     */
    private int computeDisplayOrientation(int rotation) {
        int degrees = 0;

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(this.cameraId2, info);

        switch (rotation) {
            case 1: degrees = 90; break;
            case 2: degrees = 180; break;
            case 3: degrees = 270; break;
        }

        if (this.cameraInfo.getFacing() == CameraInfo.Facing.Front) {
            return (360 - (degrees + info.orientation) % 360) % 360;
        } else {
            return (info.orientation - degrees + 360) % 360;
        }
    }

    /**
     * Reads previewWidth and previewHeight, so startPreview must store the requested size before
     * calling this.
     */
    private Camera.Size getPreviewSize() {
        Camera.Size ret = null;
        float targetAspect = (float) this.previewWidth / this.previewHeight;
        AppLogger.logDebug("CamcorderV1", "[getPreviewSize] targetAspect=" + targetAspect);

        // まず優先サイズがアスペクト比的にもサイズ的にも合う場合はこれを使う
        Camera.Size preferredPreviewSize = this.camera.getParameters().getPreferredPreviewSizeForVideo();
        // The preferred size wins only when both dimensions match exactly; one with the right
        // aspect but another size falls through to the list search.
        if (preferredPreviewSize != null && preferredPreviewSize.width == this.previewWidth && preferredPreviewSize.height == this.previewHeight) {
            ret = preferredPreviewSize;
            AppLogger.logDebug("CamcorderV1", "[getPreviewSize] preferredPreviewSize:width=" + ret.width + ", height=" + ret.height);
        } else {
            LegacyCameraInfo legacyCameraInfo = (LegacyCameraInfo) this.cameraInfo;
            List<Camera.Size> sizeList = legacyCameraInfo.getSupportedSizes();

            // 大きすぎず、アスペクト比も目的の比に近い場合は最大のものを選ぶ
            for (Camera.Size size : sizeList) {
                float aspect = (float) size.width / size.height;
                AppLogger.logDebug("CamcorderV1", "[getPreviewSize] size:width=" + size.width + ", height=" + size.height + ", aspect=" + aspect);

                // For a 1280x720 request, 1920x1080 is skipped for having more pixels, 960x720
                // fails the aspect test (1.333 against 1.778), and 1280x720 is chosen as the
                // largest match.
                if (this.previewWidth * this.previewHeight < size.width * size.height) {
                    continue;
                }

                boolean sizeValid = Math.abs(aspect - targetAspect) < 0.001f;
                if (sizeValid && (ret == null || ret.width * ret.height < size.width * size.height)) {
                    ret = size;
                }
            }

            // それも無ければ一番大きいものを選ぶ
            if (ret == null) {
                // This fallback ignores both the pixel limit and the aspect, so the result may be
                // larger than requested.
                for (Camera.Size size : sizeList) {
                    if (ret == null || ret.width * ret.height < size.width * size.height) {
                        ret = size;
                    }
                }
            }
        }

        AppLogger.logDebug("CamcorderV1", "[getPreviewSize] ret:width=" + ret.width + ", height=" + ret.height);
        return ret;
    }

    @Override
    public void stopRecording() {
        // End time is taken before stop, so the reported start is the stop moment minus the file's
        // duration: end 10,000 ms with a 4,000 ms movie gives start 6,000.
        long end = System.currentTimeMillis();
        boolean errorNotified = false;

        try {
            this.mediaRecorder.stop();
            this.mediaRecorder.setOnInfoListener(null);
            this.mediaRecorder.setOnErrorListener(null);
            this.mediaRecorder.reset();
            this.mediaRecorder.release();
            this.mediaRecorder = null;

            long movieDuration = getMovieDuration(this.outputPath);
            long start = end - movieDuration;

            setState(CameraState.Preview);
            if (this.listener != null) {
                this.listener.onStopRecord(this.outputPath, start, movieDuration, this.previewWidth, this.previewHeight);
            }
        } catch (RuntimeException e) {
            AppLogger.logError("CamcorderV1", "[stopRec] failed MediaRecorder stop.");
            setState(CameraState.Uninitialized);
            if (this.listener != null) {
                this.listener.onCamcorderError(CameraErrorType.FailedStopRec);
                errorNotified = true;
            }
        } finally {
            // Still non-null only when the try failed before the field was cleared, so the
            // recorder gets one more release attempt.
            if (this.mediaRecorder != null) {
                try {
                    this.mediaRecorder.release();
                } catch (RuntimeException e) {
                    AppLogger.logError("CamcorderV1", "[stopRec] failed MediaRecorder release.");
                    setState(CameraState.Uninitialized);
                    if (this.listener != null && !errorNotified) {
                        this.listener.onCamcorderError(CameraErrorType.FailedStopRec);
                    }
                }
            }

            this.mediaRecorder = null;
        }
    }

    /**
     * Caps the zoom range at 9 levels and stores in zoom the camera steps per level. A camera
     * maximum of 30 gives maxZoom 9 and zoom 3.33; a maximum of 5 gives 5 levels of one step each;
     * 0 disables zoom.
     */
    protected void setMaxZoomScale(float cameraMaxZoom) {
        if (cameraMaxZoom != 0.0f) {
            this.maxZoom = (int) (cameraMaxZoom < 9.0f ? cameraMaxZoom : 9);
            zoom = cameraMaxZoom / this.maxZoom;
        } else {
            this.maxZoom = 0;
            zoom = 0.0f;
        }
    }

    @Override
    public void startPreview(SurfaceTexture surfaceTexture, int width, int height, int rotation) {
        AppLogger.logDebug("CamcorderV1", "[startPreview] called. width:" + width + ", height:" + height);

        // A running preview is stopped first so the new parameters can be applied.
        if (this.state == CameraState.Preview) {
            this.camera.stopPreview();
        }

        // These fields must be set before getPreviewSize, which reads them.
        this.surfaceTexture = surfaceTexture;
        this.previewWidth = width;
        this.previewHeight = height;

        Camera.Parameters parameters = this.camera.getParameters();
        Camera.Size previewSize = getPreviewSize();
        if (previewSize != null) {
            boolean hasError = false;

            LegacyCameraInfo legacyCameraInfo = (LegacyCameraInfo) this.cameraInfo;
            // プレビュー画像のサイズ指定
            parameters.setPreviewSize(previewSize.width, previewSize.height);

            // yuvフォーマットの指定
            parameters.setPreviewFormat(ImageFormat.YV12);
            // シーンの指定があれば適用
            if (parameters.getSceneMode() != null) {
                // getSceneMode returns null on cameras without scene modes, so the stored mode is
                // applied only where scenes exist.
                parameters.setSceneMode(legacyCameraInfo.getSceneMode());
            }

            // フォーカスの指定があれば適用
            String focusMode = legacyCameraInfo.getFocusMode();
            if (focusMode != null) {
                parameters.setFocusMode(focusMode);
            }

            // 色味の指定
            parameters.setWhiteBalance(legacyCameraInfo.getWhiteBalance());

            if (this.cameraInfo.isZoomSupported()) {
                // Reapplies the current level with the current factor, e.g. factor 3.33 and level
                // 4 give floor(13.33) = 13.
                parameters.setZoom((int) Math.floor(zoom * this.zoomLevel));
            }

            // ここまでの指定をセット
            this.camera.setParameters(parameters);

            if (this.cameraInfo.isZoomSupported()) {
                // Recomputes the factor from the opened camera's own maximum, replacing the value
                // taken from CameraInfo in openCamera.
                setMaxZoomScale((float) this.camera.getParameters().getMaxZoom());
            }

            // プレビューフレーム用バッファを生成
            int size = previewSize.width * previewSize.height * ImageFormat.getBitsPerPixel(ImageFormat.YV12);
            // Sized as the pixel count times the format's bits-per-pixel value;
            // requestBitmapCapture hands this buffer to the camera.
            this.previewBuffer = new byte[size];

            // カメラの向き設定
            this.camera.setDisplayOrientation(computeDisplayOrientation(rotation));

            // The listener is registered only when both zoom and smooth zoom are supported;
            // applyZoom then leaves the zoomLevel update to onZoomChange.
            if (legacyCameraInfo.isZoomSupported() && legacyCameraInfo.isSmoothZoomSupported()) {
                this.camera.setZoomChangeListener(this);
            }

            // プレビューテクスチャを適用してプレビュー開始
            this.surfaceTexture.setDefaultBufferSize(width, height);
            // The texture uses the requested width and height, not the chosen previewSize;
            // hasError keeps the success branch below from running after the teardown.
            try {
                this.camera.setPreviewTexture(this.surfaceTexture);
                this.camera.startPreview();
            } catch (IOException e) {
                AppLogger.logError("CamcorderV1", "[startPreview] failed.");
                hasError = true;
                // On failure the camera is released and the field is cleared. State
                // Uninitialized marks it as unusable.
                this.camera.stopPreview();
                this.camera.release();
                this.camera = null;
                setState(CameraState.Uninitialized);
                if (this.listener != null) {
                    this.listener.onCamcorderError(CameraErrorType.FailedStartPreview);
                }
            }

            // プレビュー表示が問題なく開始できた
            if (!hasError) {
                setState(CameraState.Preview);

                if (this.listener != null) {
                    this.listener.onPreviewStarted();
                }
            }

        } else { // プレビューサイズが取れない場合はカメラエラー
            // The camera stays open here, but the state becomes Uninitialized and CameraError is
            // reported.
            setState(CameraState.Uninitialized);
            if (this.listener != null) {
                this.listener.onCamcorderError(CameraErrorType.CameraError);
            }
        }
    }

    @Override
    public void openCamera(CameraInfo cameraInfo) {
        AppLogger.logDebug("CamcorderV1", "[setUp] called.");

        // Becomes StartPreview on a successful open or Uninitialized on failure.
        setState(CameraState.CameraOpenWait);

        // カメラのインデックスを保持
        this.cameraInfo = cameraInfo;
        if (this.cameraInfo.isZoomSupported()) {
            // The zoom range is first taken from CameraInfo, before the device is opened.
            setMaxZoomScale((float) this.cameraInfo.getMaxZoom());
        }
        LegacyCameraInfo legacyCameraInfo = (LegacyCameraInfo) this.cameraInfo;
        this.cameraId2 = legacyCameraInfo.getIndex();

        try {
            // Camera.open throws RuntimeException when the camera is in use or unavailable,
            // handled as CameraError.
            this.camera = Camera.open(this.cameraId2);
        } catch (RuntimeException e) {
            AppLogger.logDebug("CamcorderV1", "[setUp] failed open camera...");
            this.camera = null;
            setState(CameraState.Uninitialized);
            if (this.listener != null) {
                this.listener.onCamcorderError(CameraErrorType.CameraError);
            }
        }

        // onCameraOpened is sent only after a successful open; startPreview is expected next.
        if (this.camera != null) {
            setState(CameraState.StartPreview);
            if (this.listener != null) {
                this.listener.onCameraOpened();
            }
        }
    }

    @Override
    public void startRecording(String filePath, int rotation, float bitRateFactor, int prefWidth, float aspectRatio) {
        AppLogger.logDebug("CamcorderV1", "[startRec] called. filePath:" + filePath + ", displayOrientation:" + rotation);

        // StartRecord covers the setup; Recording is set only after start succeeds.
        setState(CameraState.StartRecord);

        this.outputPath = filePath;
        File parentDir = new File(this.outputPath).getParentFile();
        // Missing parent directories are created so the recorder can write the output file.
        parentDir.mkdirs();

        this.mediaRecorder = new MediaRecorder();
        // The camera must be unlocked before MediaRecorder.setCamera so the recorder can use it.
        this.camera.unlock();
        this.mediaRecorder.setCamera(this.camera);
        // Same orientation math as the preview, so the file plays upright for the current
        // rotation.
        this.mediaRecorder.setOrientationHint(computeDisplayOrientation(rotation));
        // Both sources must be set before setProfile, which applies the profile's output format
        // and encoders.
        this.mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        this.mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

        // QUALITY_HIGHについては複数の設定値を参照してエンコード設定を調整する
        CamcorderProfile profile = CamcorderProfile.get(this.cameraId2, CamcorderProfile.QUALITY_HIGH);
        AppLogger.logDebug("CamcorderV1", "videoBitRate(QUALITY_HIGH):" + profile.videoBitRate);
        // 基本的にプレビューサイズと解像度は同一にする
        profile.videoFrameWidth = this.previewWidth;
        profile.videoFrameHeight = this.previewHeight;

        // 「1フレームあたりに必要なビット数」(ピクセル数*bpp) * 30fps とする
        int videoBitRate = (int) (this.previewHeight * this.previewWidth * bitRateFactor * 30.0f);
        AppLogger.logDebug("CamcorderV1", "videoBitRate(target):" + videoBitRate);
        // With 1280x720 and factor 0.25 this is 1280*720*0.25*30 = 6,912,000 bits per second,
        // replacing the QUALITY_HIGH rate.
        profile.videoBitRate = videoBitRate;

        this.mediaRecorder.setProfile(profile);
        this.mediaRecorder.setVideoEncodingBitRate(videoBitRate);
        this.mediaRecorder.setOutputFile(this.outputPath);
        // Asynchronous recorder errors arrive in onError, which sets Uninitialized and reports
        // OtherError.
        this.mediaRecorder.setOnErrorListener(this);

        try {
            this.mediaRecorder.prepare();

            try {
                // prepare後、startまで少し待つ
                Thread.sleep(300);
            } catch (InterruptedException e) {
                // An interrupt only shortens the wait; start still follows.
                AppLogger.logError("CamcorderV1", "[startRec] catch InterruptedException.");
            }
            // An IOException from prepare() or a RuntimeException from start() is reported as
            // FailedRec.
            this.mediaRecorder.start();
            setState(CameraState.Recording);
            if (this.listener != null) {
                this.listener.onStartRecord();
            }
        } catch (IOException | RuntimeException e) {
            AppLogger.logError("CamcorderV1", "[startRec] failed.");
            setState(CameraState.Uninitialized);
            if (this.listener != null) {
                this.listener.onCamcorderError(CameraErrorType.FailedRec);
            }
        }
    }

    @Override
    public void release() {
        AppLogger.logDebug("CamcorderV1", "[release] called.");
        // Set first, so requestBitmapCapture refuses new captures from here on.
        setState(CameraState.Uninitialized);

        if (this.camera != null) {
            // Clearing the frame callback stops a pending Bitmap capture before the camera is
            // released.
            this.camera.setPreviewCallbackWithBuffer(null);
            this.surfaceTexture = null;
            this.camera.stopPreview();
            this.camera.release();

            this.camera = null;
        }
        // A recorder left over from an unfinished recording is released too.
        if (this.mediaRecorder != null) {
            this.mediaRecorder.release();
            this.mediaRecorder = null;
        }
        this.previewBuffer = null;
    }

    @Override
    protected void applyZoom(int level) {
        // Turns a level into a camera zoom index with the factor from setMaxZoomScale, e.g. level
        // 2 with factor 3.33 gives 6.
        int zoomScale = (int) Math.floor(zoom * level);
        AppLogger.logDebug("CamcorderV1", "[zoomTo] called. zoomScale:" + zoomScale);

        // isSmoothZoomSupportedならスムースにズームしてonZoomChangeへの通知待ち
        LegacyCameraInfo cameraInfo = (LegacyCameraInfo) this.cameraInfo;
        // With smooth zoom, the level is only recorded as pending; onZoomChange later updates
        // zoomLevel and notifies.
        if (cameraInfo.isSmoothZoomSupported()) {
            this.pendingZoom = level;
            this.camera.startSmoothZoom(zoomScale);
        } else {
            Camera.Parameters parameters = this.camera.getParameters();
            parameters.setZoom(zoomScale);
            this.camera.setParameters(parameters);

            // ズームレベル値を変更して保存
            this.zoomLevel = level;
            this.listener.onZoomChanged(this.zoomLevel, this.maxZoom);
        }
    }

    @Override
    public void requestBitmapCapture() {

        // This runs only while in Preview. It captures one preview frame as a Bitmap.
        if (this.camera != null && this.listener != null && this.state == CameraState.Preview) {
            // プレビューフレームを1枚取得してBitmapとして通知する
            this.camera.addCallbackBuffer(this.previewBuffer);
            // The camera fills previewBuffer, registered just above; the preview size is read on
            // the callback thread before the work moves to another thread.
            this.camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {

                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    AppLogger.logDebug("CamcorderV1", "[onPreviewFrame] called.");
                    Camera.Parameters parameters = camera.getParameters();
                    final int width = parameters.getPreviewSize().width;
                    final int height = parameters.getPreviewSize().height;
                    // Conversion runs on a new thread so the camera callback returns quickly; the
                    // check covers release having cleared previewBuffer.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (yuvConverter != null && previewBuffer != null) {
                                Bitmap bitmap = yuvConverter.toBitmap(previewBuffer, width, height);
                                Bitmap bitmap2 = Bitmap.createScaledBitmap(bitmap, width, height, false);
                                if (listener != null) {
                                    listener.onBitmapCaptured(bitmap2);
                                    // After delivery the unscaled bitmap is recycled and the frame
                                    // callback removed, ending this capture.
                                    bitmap.recycle();
                                    if (CamcorderV1Recorder.this.camera != null)
                                        CamcorderV1Recorder.this.camera.setPreviewCallbackWithBuffer(null);
                                }
                            }
                        }
                    }).start();
                }
            });
        }
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        // Logs the recorder's what and extra codes, then treats the recording as failed.
        AppLogger.logError("CamcorderV1", "[onError] what:" + what + ", extra:" + extra);
        setState(CameraState.Uninitialized);
        if (this.listener != null) {
            this.listener.onCamcorderError(CameraErrorType.OtherError);
        }
    }

    @Override
    public void onZoomChange(int zoomValue, boolean stopped, Camera camera) {
        AppLogger.logDebug("CamcorderV1", "[onZoomChange] called.");
        // ズームレベル値を変更
        this.zoomLevel = this.pendingZoom;
        if (this.listener != null) {
            this.listener.onZoomChanged(this.zoomLevel, this.maxZoom);
        }
    }
}

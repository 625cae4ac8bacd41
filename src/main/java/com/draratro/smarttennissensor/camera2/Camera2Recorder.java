/*
 * Drives one Camera2 device through preview and MP4 recording, reporting progress and failures to
 * the inherited listener and tracking progress in the inherited state. Calls follow an order:
 * openCamera, then startPreview once the listener hears onCameraOpened, then startRecording and
 * stopRecording, and finally release. Preview and recording each get their own capture session and
 * request builder. Starting a recording closes the preview session and builds a record session
 * that feeds the display surface and a MovieRecorder input surface. Session callbacks run on a
 * private HandlerThread, so fields such as state, captureSession and stopPending are touched from
 * that thread as well as from callers.
 */
package com.draratro.smarttennissensor.camera2;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.MediaActionSound;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import com.draratro.smarttennissensor.encoder.MovieRecorder;
import com.draratro.smarttennissensor.util.AppLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
final class Camera2Recorder extends CameraController {
    private static final String TAG = "CamcorderV2";

    /**
     * Handler on backgroundThread; session creation, repeating requests and their callbacks are
     * all posted here.
     */
    private Handler backgroundHandler;
    private HandlerThread backgroundThread;
    private CameraManager cameraManager;
    private CameraDevice cameraDevice;
    /**
     * Builder for whichever session is current: preview template after startPreview, record
     * template after startRecording. applyZoom rebuilds the repeating request from it, so it has
     * to match captureSession.
     */
    private CaptureRequest.Builder requestBuilder;
    private CameraCaptureSession captureSession;

    /**
     * Second preview target, supplied through setSurfaceTexture; only the preview session feeds
     * it, and the record session leaves it out.
     */
    private SurfaceTexture previewTexture;
    private MediaActionSound shutterSound;
    private MovieRecorder movieRecorder;
    /**
     * Wraps the texture given to startPreview; it is rebuilt over the same texture when recording
     * starts.
     */
    private Surface displaySurface;
    private Surface previewSurface;
    /**
     * Encoder input surface, held only between a successful prepare and onFinished, onError or a
     * failed session creation.
     */
    private Surface recorderSurface;
    /**
     * Set when stopRecording arrives in StartRecord, before the encoder has reported onStarted.
     * onStarted then reissues the stop, and the record session's onConfigured does not start the
     * session while it is set.
     */
    private boolean stopPending = false;

    /**
     * Starts the background thread before anything can post to backgroundHandler. Preloads both
     * shutter sounds so that play() in startRecording and onFinished does not wait on loading.
     */
    Camera2Recorder(Context context) {
        super(context);
        initBackgroundThread();

        this.shutterSound = new MediaActionSound();
        this.shutterSound.load(MediaActionSound.START_VIDEO_RECORDING);
        this.shutterSound.load(MediaActionSound.STOP_VIDEO_RECORDING);
    }

    /**
     * Returns a crop rect centred on the active array and shrunk by zoomScale on each axis.
     * Example: a 4000x3000 array at zoomScale 2 gives half extents 2000 and 1500, so dx 1000 and
     * dy 750 and a rect of (1000, 750, 3000, 2250). zoomScale 1 gives (0, 0, 4000, 3000), the
     * whole array.
     */
    private Rect getCropRegion(float zoomScale) throws CameraAccessException {
        Camera2Info cameraInfo;
        cameraInfo = (Camera2Info)this.cameraInfo;
        String id = cameraInfo.getCameraId();
        // Characteristics are read again on every call; cameraInfo has to be a Camera2Info or the
        // cast above throws ClassCastException.
        CameraCharacteristics camera = cameraManager.getCameraCharacteristics(id);
        Rect sensorRect = camera.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        AppLogger.logDebug(TAG, "sensor:" + sensorRect.toString());

        float halfWidth = (float)sensorRect.width() * .5f;
        float halfHeight = (float)sensorRect.height() * .5f;
        int centerX = (sensorRect.width() / 2);
        int centerY = (sensorRect.height() / 2);

        // Math.ceil rounds the half extents up, so a fractional quotient never makes the crop
        // smaller than the scaled size.
        int dx = (int) Math.ceil(halfWidth / zoomScale);
        int dy = (int) Math.ceil(halfHeight / zoomScale);
        Rect ret = new Rect(centerX - dx, centerY - dy, centerX + dx, centerY + dy);
        AppLogger.logDebug(TAG, "ret:" + ret.toString());

        return ret;
    }

    /**
     * Session creation is asynchronous: this returns at once, and the preview goes live only in
     * onConfigured. That callback stores the session, applies the zoom crop and 3A modes, and
     * starts the repeating request before moving to Preview and notifying the listener.
     */
    private void startSession(List<Surface> targetSurface) throws CameraAccessException {
        this.cameraDevice.createCaptureSession(targetSurface, new CameraCaptureSession.StateCallback() {
            @Override
            public void onConfigureFailed(CameraCaptureSession session) {
                AppLogger.logError(TAG, "[CameraCaptureSession.StateCallback#onConfigureFailed] called.");
                // Failure to configure leaves no session, so the state drops to Uninitialized
                // instead of staying in StartPreview.
                setState(CameraState.Uninitialized);
                if (listener != null){
                    listener.onCamcorderError(CameraErrorType.FailedStartPreview);
                }
            }

            @Override
            public void onConfigured(CameraCaptureSession session) {
                // Stored first so that applyZoom and stopRecording can reach the live session.
                captureSession = session;
                // Reapplies the level already chosen, so a new session keeps the current zoom;
                // zoom is the per-level step derived in openCamera.
                float zoomScale = 1 + (zoom * zoomLevel);
                try {
                    Rect size = getCropRegion(zoomScale);
                    requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, size);
                    requestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
                    requestBuilder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, CaptureRequest.CONTROL_CAPTURE_INTENT_PREVIEW);
                    requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                    requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                    requestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);
                    // No capture callback is given; frames flow to both targets until the session
                    // is stopped or closed.
                    captureSession.setRepeatingRequest(requestBuilder.build(), null, backgroundHandler);

                    setState(CameraState.Preview);
                    if (listener != null) {
                        listener.onPreviewStarted();
                    }

                } catch (CameraAccessException e) {
                    AppLogger.logError(TAG, "[CameraCaptureSession.StateCallback#onConfigured] failed setRepeatingRequest");

                    setState(CameraState.Uninitialized);
                    if (listener != null){
                        listener.onCamcorderError(CameraErrorType.FailedStartPreview);
                    }
                }
            }
        }, backgroundHandler);
    }

    // Recording orientation as a fraction of a full turn, from display rotation and sensor orientation.
    private float getRotationFraction(int rotation) {
        Camera2Info cameraInfo = (Camera2Info) this.cameraInfo;
        int camSensorOri = cameraInfo.getSensorOrientation();
        int sensorDegree = 0;
        // A rotation code outside the four constants keeps sensorDegree at 0.
        switch (rotation) {
            case Surface.ROTATION_0:
                sensorDegree = 0;
                break;
            case Surface.ROTATION_90:
                sensorDegree = 90;
                break;
            case Surface.ROTATION_180:
                sensorDegree = 180;
                break;
            case Surface.ROTATION_270:
                sensorDegree = 270;
                break;
        }

        // Example, front camera with sensor 270 at ROTATION_0: (0 + 270) % 360 = 270, then 360 -
        // 270 = 90, giving 0.25.
        if(this.cameraInfo.getFacing() == CameraInfo.Facing.Front) {
            sensorDegree = (sensorDegree + camSensorOri) % 360;
            // A front sum of 0 becomes 360 here; the shared modulo below brings it back to 0.
            sensorDegree = 360 - sensorDegree;
        } else {
            // Adding 360 keeps the back-camera difference non-negative before the modulo. For
            // example, sensor 90 with ROTATION_90 gives 360, which becomes 0, and sensor 90 with
            // ROTATION_270 gives 180.
            sensorDegree = camSensorOri - sensorDegree + 360;
        }
        sensorDegree = sensorDegree % 360;

        return sensorDegree / 360.f;
    }

    /**
     * Creates the looper thread behind backgroundHandler; release ends it with quitSafely.
     */
    private void initBackgroundThread() {
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    /**
     * Only stores the texture; startPreview wraps previewTexture in a Surface, so this call has to
     * come first.
     */
    @Override
    public void setSurfaceTexture(SurfaceTexture texture) {
        this.previewTexture = texture;
    }

    /**
     * Requires cameraDevice from onOpened and a prior setSurfaceTexture. Builds a preview-template
     * request aimed at the given texture and previewTexture, then hands the same two surfaces to
     * startSession. width and height are kept as previewWidth and previewHeight and later become
     * the video size.
     */
    @Override
    public void startPreview(SurfaceTexture surfaceTexture, int width, int height, int rotation) {
        AppLogger.logDebug(TAG, "[startPreview] called.");
        setState(CameraState.StartPreview);

        this.surfaceTexture = surfaceTexture;
        this.previewWidth = width;
        this.previewHeight = height;

        // Sets the size of the buffers the camera writes into the display texture to width x
        // height.
        this.surfaceTexture.setDefaultBufferSize(width, height);
        try {
            List<Surface> targetSurface = new ArrayList<>();

            requestBuilder = this.cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

            displaySurface = new Surface(this.surfaceTexture);
            requestBuilder.addTarget(displaySurface);
            targetSurface.add(this.displaySurface);

            previewSurface = new Surface(this.previewTexture);
            requestBuilder.addTarget(previewSurface);
            targetSurface.add(previewSurface);

            startSession(targetSurface);

        } catch (CameraAccessException e) {
            AppLogger.logError(TAG, "[startPreview] failed start preview");

            setState(CameraState.Uninitialized);
            if(this.listener != null){
                this.listener.onCamcorderError(CameraErrorType.FailedStartPreview);
            }
        }
    }

    /**
     * Acts only in Recording or StartRecord; other states are ignored. It moves to EndRecord and
     * stops feeding the session. The session then goes idle, its onReady stops the encoder, and
     * the encoder's onFinished completes the stop.
     */
    @Override
    public void stopRecording() {
        AppLogger.logDebug(TAG, "[stopRec] called. mState=" + this.state.name());
        if(this.state == CameraState.Recording || this.state == CameraState.StartRecord) {
            this.stopPending = (this.state == CameraState.StartRecord);
            this.setState(CameraState.EndRecord);
            if(captureSession != null){
                try {
                    // Below Android O the repeating request is stopped and captures already in
                    // flight finish; from O onwards, abortCaptures discards pending and in-flight
                    // captures as fast as it can.
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        captureSession.stopRepeating();
                    } else {
                        captureSession.abortCaptures();
                    }
                } catch (CameraAccessException e) {
                    AppLogger.logError(TAG, "[stopRec] failed stopRepeating");
                    this.setState(CameraState.Uninitialized);
                    if(this.listener != null) {
                        this.listener.onCamcorderError(CameraErrorType.FailedStopRec);
                    }
                }
            }
        }
    }

    /**
     * Records info, derives the zoom step and asks CameraManager to open the device. Completion
     * arrives later in onOpened, which stores cameraDevice, moves to CameraOpened and calls
     * onCameraOpened. info has to be a Camera2Info for the cast below.
     */
    @Override
    public void openCamera(CameraInfo info) {
        this.setState(CameraState.CameraOpenWait);
        this.cameraInfo = info;

        // zoom is the scale gained per level, so that level 9 reaches maxZoom: with maxZoom 4,
        // zoom is 3 / 9 ≈ 0.333, and level 9 gives 1 + 3 = 4.
        if (this.cameraInfo.isZoomSupported()) {
            this.zoom = (this.cameraInfo.getMaxZoom() - 1) / (2 * 5 - 1);
        }

        this.cameraManager = (CameraManager)this.context.getSystemService(Context.CAMERA_SERVICE);

        CameraDevice.StateCallback deviceStateCallback = new CameraDevice.StateCallback() {
            @Override
            public void onOpened(CameraDevice camera) {
                cameraDevice = camera;
                setState(CameraState.CameraOpened);
                if (listener != null){
                    listener.onCameraOpened();
                }
            }

            @Override
            public void onDisconnected(CameraDevice camera) {

            }

            @Override
            public void onError(CameraDevice camera, int error) {
                AppLogger.logError(TAG, "[CameraDevice.StateCallback#onError] called. error:" + error);
                // The device is closed and the state reset whether or not a listener is attached.
                camera.close();
                cameraDevice = null;
                setState(CameraState.Uninitialized);
                if(listener != null) {
                    listener.onCamcorderError(CameraErrorType.CameraError);
                }
            }
        };

        Camera2Info camera2Info = (Camera2Info) this.cameraInfo;
        String id = camera2Info.getCameraId();
        try {
            // With a null handler the device callbacks arrive on the calling thread's Looper
            // rather than on backgroundHandler, so the caller's thread needs a Looper.
            cameraManager.openCamera(id, deviceStateCallback, null);
        } catch (CameraAccessException e) {
            AppLogger.logError(TAG, "[CameraDevice.StateCallback#onError] CameraAccessException");
            if(listener != null) {
                setState(CameraState.Uninitialized);
                listener.onCamcorderError(CameraErrorType.CameraError);
            }
        }
    }

    /**
     * Switches from preview to recording. It closes the preview session, builds a record-template
     * request aimed at the display surface and the encoder input, and prepares a MovieRecorder
     * from the preview size and the given encoder settings. It then creates a session whose
     * onConfigured starts the encoder. Success is signalled by the recorder listener's onStarted,
     * not by this method returning.
     */
    @Override
    public void startRecording(String outputPath, int rotation, float bitsPerPixel, int iFrameInterval, float gopCycle) {
        // Set first so that a stopRecording arriving before the encoder starts is recognised as
        // early and recorded in stopPending.
        this.setState(CameraState.StartRecord);

        this.shutterSound.play(MediaActionSound.START_VIDEO_RECORDING);

        this.outputPath = outputPath;

        // A session's surfaces are fixed when it is created, so the preview session is closed and
        // a new one built that includes the encoder surface.
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }

        try {
            if (requestBuilder != null) {
                // The old builder is detached from its surfaces before the record-template builder
                // replaces it.
                requestBuilder.removeTarget(displaySurface);
                requestBuilder.removeTarget(previewSurface);
            }

            this.requestBuilder = this.cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
        } catch (CameraAccessException e) {
            AppLogger.logError(TAG, "[startRec] failed CameraDevice#createCaptureRequest");

            this.setState(CameraState.Uninitialized);
            if(this.listener != null) {
                this.listener.onCamcorderError(CameraErrorType.CameraError);
                return;
            }
        }

        List<Surface> targetSurface = new ArrayList<>();

        // A new Surface over the same display texture; previewSurface is not added, so
        // previewTexture gets no frames while recording.
        displaySurface = new Surface(this.surfaceTexture);
        targetSurface.add(this.displaySurface);
        requestBuilder.addTarget(this.displaySurface);


        this.movieRecorder = new MovieRecorder();

        MovieRecorder.RecordConfig recordConfig = new MovieRecorder.RecordConfig();
        recordConfig.container       = MovieRecorder.ContainerFormat.MP4;
        recordConfig.outputPath      = outputPath;
        // The video track reads from the encoder surface and the audio track from the camcorder input.
        recordConfig.videoSource     = MovieRecorder.InputSource.VIDEO_SURFACE;
        recordConfig.audioSource     = MovieRecorder.InputSource.AUDIO_CAMCORDER;
        recordConfig.audioCodec      = MovieRecorder.AudioCodec.AAC;
        // Audio is fixed at 44.1 kHz stereo AAC; only the video settings come from the caller and
        // the preview size.
        recordConfig.sampleRate      = 44100;
        recordConfig.channelCount    = 2;
        recordConfig.videoCodec      = MovieRecorder.VideoCodec.AVC_H264;
        recordConfig.videoWidth      = this.previewWidth;
        recordConfig.videoHeight     = this.previewHeight;
        recordConfig.gopCycle        = gopCycle;
        recordConfig.bitsPerPixel    = bitsPerPixel;
        recordConfig.iFrameInterval  = iFrameInterval;
        // For example, a back camera with sensor 90 at ROTATION_0 gives 0.25.
        recordConfig.orientation     = getRotationFraction(rotation);

        // The listener is attached only after prepare succeeds; when prepare fails with a listener
        // set, the method reports FailedRec and returns.
        if(this.movieRecorder.prepare(recordConfig)){
            this.movieRecorder.setListener(new MovieRecorder.RecorderListener() {
                @Override
                public void onStarted() {
                    AppLogger.logDebug(TAG, "[onStartRecord] called.");
                    // The encoder is running, so the state becomes Recording. If a stop came in
                    // meanwhile, the flag is cleared and stopRecording runs again, this time
                    // finding Recording and taking the normal path.
                    setState(CameraState.Recording);
                    if (listener != null) {
                        listener.onStartRecord();
                    }

                    if(stopPending){
                        stopPending = false;
                        stopRecording();
                    }
                }

                @Override
                public void onFinished(long recordStartTimeMillSec) {
                    AppLogger.logDebug(TAG, "[onStopRecord] called. recordStartTimeMillSec:" + recordStartTimeMillSec);
                    setState(CameraState.CameraOpened);

                    shutterSound.play(MediaActionSound.STOP_VIDEO_RECORDING);

                    if (listener != null) {
                        long movieDuration = getMovieDuration(Camera2Recorder.this.outputPath);
                        listener.onStopRecord(Camera2Recorder.this.outputPath, recordStartTimeMillSec, movieDuration, previewWidth, previewHeight);
                    }

                    if( movieRecorder != null ){
                        movieRecorder.release();
                        movieRecorder = null;
                    }

                    if (captureSession != null) {
                        captureSession.close();
                        captureSession = null;
                    }

                    if (requestBuilder != null) {
                        requestBuilder.removeTarget(recorderSurface);
                        requestBuilder = null;
                    }

                    if (recorderSurface != null) {
                        recorderSurface.release();
                        recorderSurface = null;
                    }
                }

                @Override
                public void onError(MovieRecorder.ErrorType msg) {
                    AppLogger.logDebug(TAG, "[onRecordError] called Error:" + msg.name());

                    setState(CameraState.Uninitialized);

                    if( movieRecorder != null ){
                        movieRecorder.release();
                        movieRecorder = null;
                    }

                    if (captureSession != null) {
                        captureSession.close();
                        captureSession = null;
                    }

                    if (requestBuilder != null) {
                        requestBuilder.removeTarget(recorderSurface);
                        requestBuilder = null;
                    }

                    if (recorderSurface != null) {
                        recorderSurface.release();
                        recorderSurface = null;
                    }

                    // After a failed muxer stop the output file is deleted if it exists; if the
                    // delete fails, that is only logged.
                    if(msg == MovieRecorder.ErrorType.MuxerStopFailed && Camera2Recorder.this.outputPath != null) {
                        File file = new File(Camera2Recorder.this.outputPath);
                        if(file.exists()){
                            AppLogger.logInfo(TAG, "delete file :" + Camera2Recorder.this.outputPath);
                            if(!file.delete()) {
                                AppLogger.logInfo(TAG, "failed delete file :" + Camera2Recorder.this.outputPath);
                            }
                        }
                    }

                    if (listener != null) {
                        listener.onCamcorderError(CameraErrorType.FailedRec);
                    }
                }
            });
        } else {
            if (this.listener != null) {
                AppLogger.logError(TAG, "[startRec] MovieRecorder.setup");

                this.setState(CameraState.Uninitialized);
                this.listener.onCamcorderError(CameraErrorType.FailedRec);
                return;
            }
        }

        // The encoder's input surface exists only after prepare, so it joins the target list and
        // the request here.
        recorderSurface = this.movieRecorder.getInputSurface();
        targetSurface.add(recorderSurface);
        requestBuilder.addTarget(recorderSurface);

        try {
            this.cameraDevice.createCaptureSession(targetSurface, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    AppLogger.logError(TAG, "[CameraCaptureSession.StateCallback#onConfigured] failed setRepeatingRequest.");

                    setState(CameraState.Uninitialized);
                    if ( listener != null ){
                        listener.onCamcorderError(CameraErrorType.CameraError);
                    }
                }

                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // If stopRecording has already moved to EndRecord, or a stop is pending, the
                    // new session is neither stored nor given a repeating request.
                    if(state == CameraState.StartRecord && !stopPending) {
                        captureSession = session;
                        requestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
                        requestBuilder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, CaptureRequest.CONTROL_CAPTURE_INTENT_VIDEO_RECORD);
                        requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                        requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                        requestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);

                        // Same zoom reapplication as the preview session, so recording keeps the
                        // current crop.
                        float zoomScale = 1 + (zoom * zoomLevel);
                        try {
                            Rect size = getCropRegion(zoomScale);
                            requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, size);
                            // The repeating request is issued before the encoder is started.
                            captureSession.setRepeatingRequest(requestBuilder.build(), null, backgroundHandler);

                            if(state == CameraState.StartRecord) {
                                if (!movieRecorder.start()) {
                                    // A start failure during a pending stop reports no error.
                                    if(!stopPending) {
                                        setState(CameraState.Uninitialized);
                                        if (listener != null) {
                                            listener.onCamcorderError(CameraErrorType.FailedStartRec);
                                        }
                                    }
                                }
                            }
                        } catch (CameraAccessException e) {
                            AppLogger.logError(TAG, "[CameraCaptureSession.StateCallback#onConfigured] failed setRepeatingRequest.");
                            setState(CameraState.Uninitialized);
                            if ( listener != null ){
                                listener.onCamcorderError(CameraErrorType.CameraError);
                            }
                        }
                    }
                }

                @Override
                public void onReady(CameraCaptureSession session) {
                    super.onReady(session);

                    AppLogger.logDebug(TAG, "[onReady] called");
                    // onReady fires whenever the session goes idle; only in EndRecord, after
                    // stopRecording has drained captures, is the recorder stopped, which later
                    // triggers onFinished.
                    if ( state == CameraState.EndRecord ) {
                        movieRecorder.stop();
                    }
                }
            }, this.backgroundHandler);
        } catch (CameraAccessException e) {
            // Undoes what was prepared: the recorder is released, and its input surface is
            // detached from the builder and released.
            AppLogger.logError(TAG, "[startRec] failed CameraDevice#createCaptureSession");
            setState(CameraState.Uninitialized);
            if (movieRecorder != null) {
                movieRecorder.release();
                movieRecorder = null;
            }
            if (recorderSurface != null) {
                requestBuilder.removeTarget(recorderSurface);
                recorderSurface.release();
                recorderSurface = null;
            }
            if (listener != null) {
                listener.onCamcorderError(CameraErrorType.CameraError);
            }
        }
    }

    /**
     * Tears down in order: encoder, request targets, session, device, sounds, then the background
     * thread. The thread and sounds are created only in the constructor, so a released instance
     * must not be used again.
     */
    @Override
    public void release() {
        AppLogger.logDebug(TAG, "[release] called. mState = " + this.state.name());

        this.setState(CameraState.Uninitialized);

        if (movieRecorder != null) {
            movieRecorder.release();
            movieRecorder = null;
        }
        if (requestBuilder != null) {
            requestBuilder.removeTarget(this.displaySurface);
            requestBuilder.removeTarget(this.previewSurface);
            requestBuilder = null;
        }
        if(this.displaySurface !=null){
            this.displaySurface = null;
        }
        if(this.previewSurface !=null) {
            this.previewSurface = null;
        }
        // The session is closed before the device that owns it.
        if(this.captureSession !=null){
            this.captureSession.close();
            this.captureSession = null;
        }
        if(this.cameraDevice !=null){
            this.cameraDevice.close();
            this.cameraDevice = null;
        }
        if(this.shutterSound !=null){
            this.shutterSound.release();
            this.shutterSound = null;
        }

        if(backgroundThread != null) {
            // quitSafely lets messages already due on backgroundHandler run before the looper
            // stops.
            backgroundThread.quitSafely();
            backgroundThread = null;
        }
    }

    /**
     * Turns a level into a scale using the step from openCamera; for example, level 3 with zoom
     * 0.333 gives 2.0. It sets the crop on the current builder and reissues the repeating request,
     * so a live session and builder are required. With a listener attached, the level is stored
     * and reported with 9 as the top level.
     */
    @Override
    protected void applyZoom(int zoomLevel) {
        float zoomScale = 1 + (this.zoom * zoomLevel);

        AppLogger.logDebug(TAG, "[zoomTo] called. zoomScale:" + zoomScale);
        try {
            Rect size = getCropRegion(zoomScale);
            requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, size);
            CaptureRequest request = requestBuilder.build();
            captureSession.setRepeatingRequest(request, null, backgroundHandler);
            if(this.listener != null) {
                this.zoomLevel = zoomLevel;
                this.listener.onZoomChanged(zoomLevel, 9);
            }
        } catch (CameraAccessException e) {
            AppLogger.logError(TAG, "[zoomTo] failed zoom.");

            setState(CameraState.Uninitialized);
            if(this.listener != null) {
                this.listener.onCamcorderError(CameraErrorType.FailedZoom);
            }
        }
    }

    /**
     * The Camera2 path captures nothing; it answers at once with a null bitmap, and listener has
     * to be set.
     */
    @Override
    public void requestBitmapCapture() {
        this.listener.onBitmapCaptured((Bitmap) null);
    }
}

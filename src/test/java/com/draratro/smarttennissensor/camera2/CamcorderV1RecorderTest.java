/*
 * Exercises the Camera1 CameraController under Robolectric's shadow camera, in the order a caller
 * uses it: set a listener, open a camera, start a preview, then record or capture. setUp registers
 * one back-facing camera and a high-quality camcorder profile. The listener turns every callback
 * except preview-started into an entry in events, so each test can compare the whole sequence as
 * one string. Frame capture is awaited on a latch because the bitmap arrives through the listener
 * rather than as a return value.
 */
package com.draratro.smarttennissensor.camera2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

/** Recording through the Camera1 recorder under Robolectric's camera, as VideoRecFragment drives it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CamcorderV1RecorderTest {
    /**
     * Callbacks in arrival order; onPreviewStarted adds nothing, so it never appears in the
     * expected string.
     */
    private final List<String> events = new ArrayList<String>();
    /**
     * Counted down by the first captured bitmap; a single count is enough for the one capture
     * test.
     */
    private final CountDownLatch captured = new CountDownLatch(1);
    private Bitmap frame;
    private CameraController recorder;

    @Before
    public void setUp() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        // Camera id 0, back-facing with orientation 90, is the only camera registered, and it is
        // the one opened below.
        ShadowCamera.addCameraInfo(0, back);
        // The QUALITY_HIGH profile for camera 0 includes a 640x480 frame size, the same size the
        // preview below uses and the stop event reports.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
                ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_HIGH, 2, 2, 2,
                        30, 640, 480, 2, 128000, 44100, 1));

        CameraProvider provider = CameraProvider.createLegacy(RuntimeEnvironment.getApplication());
        recorder = provider.createController(RuntimeEnvironment.getApplication());
        recorder.setListener(new CameraController.CameraListener() {
            @Override
            public void onCameraOpened() {
                events.add("opened");
            }

            @Override
            public void onBitmapCaptured(Bitmap bitmap) {
                frame = bitmap;
                captured.countDown();
            }

            @Override
            public void onZoomChanged(int zoom, int maxZoom) {
                events.add("zoom " + zoom);
            }

            @Override
            public void onStopRecord(String file, long start, long duration, int width, int height) {
                events.add("stop " + new File(file).getName() + " " + duration + " " + width + "x" + height);
            }

            @Override
            public void onStartRecord() {
                events.add("start");
            }

            @Override
            public void onPreviewStarted() {
            }

            @Override
            public void onCamcorderError(CameraController.CameraErrorType errorType) {
                events.add("error " + errorType);
            }
        });
        recorder.openCamera(provider.getCameras().get(0));
        // The preview is started before each test, so both tests begin in the Preview state.
        recorder.startPreview(new SurfaceTexture(0), 640, 480, 0);
    }

    @Test
    public void recordsAndReportsFileAndDuration() {
        // The stop event keeps only the file name rec.mp4 from this path.
        String path = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Movie/rec.mp4").getPath();
        // The stop event's duration must match this registered 2500, not the few milliseconds the
        // test itself takes.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2500");
        assertEquals(CameraController.CameraState.Preview, recorder.getState());

        // Recording switches the state to Recording at once, and stopping returns it to Preview.
        recorder.startRecording(path, 0, 0.3f, 1, 15.0f);
        assertEquals(CameraController.CameraState.Recording, recorder.getState());
        recorder.stopRecording();

        assertEquals(CameraController.CameraState.Preview, recorder.getState());
        // Only these three callbacks fire; no zoom change and no camcorder error is expected.
        assertEquals("[opened, start, stop rec.mp4 2500 640x480]", events.toString());
        recorder.release();
        // release takes the controller back to Uninitialized.
        assertEquals(CameraController.CameraState.Uninitialized, recorder.getState());
    }

    @Test
    public void capturesOnePreviewFrame() throws Exception {
        recorder.requestBitmapCapture();
        // The controller's private camera field is read by reflection to reach its shadow.
        Camera camera = ReflectionHelpers.getField(recorder, "camera");
        byte[] buffer = shadowOf(camera).getAddedCallbackBuffers().get(0);
        // Feeding the first registered callback buffer back to the preview callback acts as one
        // preview frame.
        shadowOf(camera).invokePreviewCallback(buffer);

        // The wait is bounded at 5 seconds, so a missing callback fails the test instead of
        // hanging it.
        assertTrue(captured.await(5, TimeUnit.SECONDS));
        assertNotNull(frame);
        // The bitmap has the 640x480 preview size, and capturing leaves the state at Preview.
        assertEquals(640, frame.getWidth());
        assertEquals(480, frame.getHeight());
        assertEquals(CameraController.CameraState.Preview, recorder.getState());
    }
}

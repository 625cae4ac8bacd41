/*
 * Runs VideoRecActivity on Robolectric's Camera1 shadow, with a registered sensor connected
 * through ShadowAthlete. setUp stores an account and a profile, connects the sensor, and registers
 * a back camera with its camcorder profiles. openPreview builds the screen, hands both preview
 * TextureViews a surface, and waits until the record button is enabled. One test writes the
 * recorder's file itself and feeds a shot, then checks the saved VideoEvent and the session box.
 * The other asks for a preview image over the Wearable data layer and checks the PNG that comes
 * back.
 */
package com.draratro.smarttennissensor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.videorec.HisiliconChecker;
import com.draratro.smarttennissensor.app.videorec.VideoRecFragment;
import com.draratro.smarttennissensor.athlete.ShadowAthlete;
import com.draratro.smarttennissensor.data.VideoEvent;
import com.draratro.smarttennissensor.data2.SessionFileParser;
import com.draratro.smarttennissensor.dataaccess.DataAccessManager;
import com.draratro.smarttennissensor.service.IAriakeService;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

/** A recording in VideoRecActivity with a live shot; the video event and its session box are saved. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)   // real PNG pictures for the watch
@Config(application = ServiceBoundApplication.class,
        shadows = {ShadowAthlete.class, VideoRecActivityTest.ShadowHisiliconChecker.class})
public class VideoRecActivityTest {

    /** The board of a device the app records on through Camera1 (Robolectric's camera). */
    @Implements(HisiliconChecker.class)
    public static class ShadowHisiliconChecker {
        /**
         * Every system property lookup through HisiliconChecker returns this board name, whatever
         * name is asked for.
         */
        @Implementation
        protected static String getSystemProperty(String name) {
            return "hi3650";
        }
    }

    private Context context;
    private IAriakeService service;
    private ActivityController<VideoRecActivity> screen;

    @Before
    public void setUp() throws Exception {
        AppTestUtil.resetSingletons();
        context = RuntimeEnvironment.getApplication();
        AppPreferences.putStringPref(context, AppPreferences.PreferenceKey.AccountKey, "user1");
        DayOverViewActivityTest.saveProfile(context);
        service = AppTestUtil.connectRegisteredSensor(context);
        assertEquals(2, service.getState());

        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        // Both qualities get the same 640×480 profile for camera 0, so a profile lookup at either
        // quality succeeds; the saved event's width and height are checked against 640×480.
        for (int quality : new int[] {CamcorderProfile.QUALITY_HIGH, CamcorderProfile.QUALITY_480P}) {
            ShadowCamcorderProfile.addProfile(0, quality, ShadowCamcorderProfile.createProfile(0, quality,
                    2, 2, 2, 30, 640, 480, 2, 128000, 44100, 1));
        }
    }

    // Polls up to 1000 rounds, each advancing the main looper by 100 ms of fake time, letting
    // ShadowAthlete run pending work and sleeping 10 ms of real time. The final assert fails the
    // test if the condition never came true, after about 10 s real and 100 s looper time.
    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1000 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            ShadowAthlete.idle();
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    @After
    public void tearDown() {
        screen.pause().stop().destroy();
    }

    /** Android makes the preview surfaces once the views are laid out; here they are handed over. */
    private static void surfaceReady(TextureView view) {
        // Texture name 0 is enough here; the listener is called by hand because no layout pass
        // makes the surface available, with the same 640×480 size as the camera profile.
        view.setSurfaceTexture(new SurfaceTexture(0));
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(view.getSurfaceTexture(), 640, 480);
    }

    /** Starts the screen as the app does and lets the camera preview start. */
    private VideoRecFragment openPreview() throws Exception {
        screen = Robolectric.buildActivity(VideoRecActivity.class).setup();
        VideoRecActivity activity = screen.get();
        shadowOf(Looper.getMainLooper()).idle();
        VideoRecFragment fragment = (VideoRecFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("com.draratro.smarttennissensor.app.livemodevideo.VideoRec");
        // Children 0 and 1 of the container are the two preview views, and the record button turns
        // on only after both have a surface.
        ViewGroup container = (ViewGroup) fragment.getView().findViewById(R.id.videorec_camera_view_container);
        surfaceReady((TextureView) container.getChildAt(0));
        surfaceReady((TextureView) container.getChildAt(1));
        final View rec = fragment.getView().findViewById(R.id.video_rec_rec_button);
        await(() -> rec.isEnabled());
        return fragment;
    }

    /**
     * Record, a shot while recording, stop: the recording and live-shot screens show, the video
     * event is saved with its file, length, size and thumbnail, and the MP4 carries the session box.
     */
    @Test
    public void recordsWithALiveShotAndSavesTheVideoEvent() throws Exception {
        VideoRecFragment fragment = openPreview();
        View rec = fragment.getView().findViewById(R.id.video_rec_rec_button);
        rec.performClick();
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.video_rec_rec_time_text).getVisibility());
        // what MediaRecorder writes: a 4 s MP4
        String path = ReflectionHelpers.getField(ReflectionHelpers.getField(fragment, "camcorder"), "outputPath");
        // The output path comes from the fragment's camcorder by reflection. The file written
        // there is a 16-byte ftyp box (size 16, brand isom, minor version 0) followed by a 16-byte
        // mdat box with 8 zero bytes of payload, 32 bytes in all. The session box is later
        // appended to this file and parsed back.
        DataOutputStream out = new DataOutputStream(new FileOutputStream(path));
        out.writeInt(16);
        out.writeBytes("ftypisom");
        out.writeInt(0);
        out.writeInt(16);
        out.writeBytes("mdat");
        out.write(new byte[8]);
        out.close();
        // Robolectric's retriever knows nothing of the file, so a 4000 ms duration and a 64×48
        // frame at 3,000,000 µs are registered by path; the 4000 asserted below comes from here.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        ShadowMediaMetadataRetriever.addFrame(path, 3000 * 1000L, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));

        // The samples are 20 rows of 6 floats: column 2 is 1 except 20 at row 15, and column 5
        // falls by 100 per row, from 0 to -1900.
        float[] samples = new float[20 * 6];
        for (int i = 0; i < 20; i++) {
            samples[i * 6 + 2] = i == 15 ? 20f : 1f;   // impact at row 15
            samples[i * 6 + 5] = -100f * i;
        }
        ShadowAthlete.swing(new ShadowAthlete.Shot(System.currentTimeMillis(), 100, samples));
        final TextView counter = (TextView) fragment.getView().findViewById(R.id.vireo_rec_shot_counter);
        await(() -> counter.getText().toString().equals("1"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));   // the button is held for 3 s
        rec.performClick();
        final View thumb = fragment.getView().findViewById(R.id.video_rec_play_back_thumb);
        await(() -> thumb.getVisibility() == View.VISIBLE);
        List<VideoEvent> saved = DataAccessManager.getInstance(context).getVideoEvents(0, Long.MAX_VALUE);
        assertEquals(1, saved.size());
        VideoEvent video = saved.get(0);
        String name = new File(path).getName();
        // Only the file name is stored, not the full path, and the thumbnail shares that name with
        // .jpg in place of .mp4.
        assertEquals(name, video.getFilePath());
        assertEquals(name.replace(".mp4", ".jpg"), video.getThumbPath());
        // label2 holds the connected sensor's id, the same id the status dialog shows in
        // SensorStatusBarActivityTest.
        assertEquals("SNS0001A2B3C4", video.getLabel2());
        assertEquals(4000, video.getDuration());
        assertEquals(4000, video.getEndTime() - video.getStartTime());
        assertEquals(640, video.getVideoWidth());
        assertEquals(480, video.getVideoHeight());

        SessionFileParser parser = new SessionFileParser();
        // The test expects 0 from parseFile on the written MP4. The header's getDuration value is
        // compared with the event's start time, and the shot list must hold the one live shot.
        assertEquals(0, parser.parseFile(new File(path)));
        assertEquals(video.getStartTime(), parser.readSession().getHeader().getDuration());
        assertEquals(1, parser.readSession().getShotList().getShots().size());
    }

    /** The watch asks for a preview image: one Camera1 preview frame (YV12) reaches it as a picture. */
    @Test
    public void watchGetsThePreviewFrame() throws Exception {
        VideoRecFragment fragment = openPreview();
        // This client plays the watch: its data listener collects the KEY_PREVIEW_IMAGE asset from
        // every changed data item, and the request goes to the first connected node with no
        // payload.
        GoogleApiClient watch = new GoogleApiClient.Builder(context).addApi(Wearable.API).build();
        watch.connect();
        final List<Asset> received = new ArrayList<Asset>();
        Wearable.DataApi.addListener(watch, events -> {
            for (DataEvent event : events) {
                received.add(DataMapItem.fromDataItem(event.getDataItem()).getDataMap().getAsset("KEY_PREVIEW_IMAGE"));
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        Wearable.NodeApi.getConnectedNodes(watch).setResultCallback(nodes -> {
            Wearable.MessageApi.sendMessage(watch, nodes.getNodes().get(0).getId(), "/SEND_REQ_PREVIEW_IMAGE", null);
        });
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(fragment, "camcorder"), "camera");
        // The camera, taken from the camcorder by reflection, gets a callback buffer once the
        // fragment wants frames; filling it must wait for that buffer.
        await(() -> !shadowOf(camera).getAddedCallbackBuffers().isEmpty());

        // the camera fills the buffer with a frame in the format asked for: Y 120, V 200, U 100
        // (YV12: the Y plane, then the V and the U plane)
        assertEquals(ImageFormat.YV12, camera.getParameters().getPreviewFormat());
        byte[] frame = shadowOf(camera).getAddedCallbackBuffers().get(0);
        // At 640×480, YV12 has no row padding (640 and 320 are multiples of 16). So the Y plane is
        // bytes 0 to 307200, V is 307200 to 384000 and U is 384000 to 460800, 1.5 bytes per pixel.
        Arrays.fill(frame, 0, 640 * 480, (byte) 120);
        Arrays.fill(frame, 640 * 480, 640 * 480 * 5 / 4, (byte) 200);
        Arrays.fill(frame, 640 * 480 * 5 / 4, 640 * 480 * 3 / 2, (byte) 100);
        shadowOf(camera).invokePreviewCallback(frame);
        await(() -> !received.isEmpty());
        byte[] png = received.get(0).getData();
        Bitmap picture = BitmapFactory.decodeByteArray(png, 0, png.length);
        // Every pixel has the same Y, U and V, so the picture is one colour and the centre pixel
        // stands for all of it: opaque, with red EC, green 4A and blue 41.
        assertEquals(0xFFEC4A41, picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2));
    }
}

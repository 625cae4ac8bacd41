/*
 * Opens PlayBackActivity on a video whose tracks, duration and size are registered with
 * Robolectric's shadows. The file itself holds only an ftyp box plus the session box that PmhMeta
 * appends. The test checks that the fragment reads the session's start time and shot count from
 * the file. It then drives the player by hand: the surface callback builds it, it waits paused,
 * the play button starts it, and a second press pauses it without releasing it.
 */
package com.draratro.smarttennissensor.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.TextureView;
import android.widget.TextView;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.PlayBackActivity;
import com.draratro.smarttennissensor.data.IVideoEvent;
import com.draratro.smarttennissensor.data.PlayerProfile;
import com.draratro.smarttennissensor.data.ShotData;
import com.draratro.smarttennissensor.util.PmhMeta;
import com.media.sync.PlaybackControllerTest;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** A video from another app that carries a recorded session opens in PlayBackActivity and plays. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaybackControllerTest.ShadowTimedExtractor.class)
public class PlaybackFragmentTest {
    /**
     * Session start in epoch milliseconds; the fragment's start time must come back as exactly
     * this value, and the one shot's impact id lies 1000 ms after it.
     */
    private static final long START = 1500000000000L;

    @Test
    public void importedSessionVideoShowsItsShotsAndPlays() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "rally.mp4");
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        // A lone 16-byte ftyp box (size 16, brand isom, minor version 0x200); the session box is
        // appended after it.
        out.writeInt(16);
        out.writeBytes("ftypisom");
        out.writeInt(0x200);
        out.close();
        String path = file.getPath();
        // A 2 s clip (512-byte samples of 16 ms, as PlaybackControllerTest's extractor reads them).
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 320, 240);
        video.setLong(MediaFormat.KEY_DURATION, 2000000);
        MediaFormat audio = MediaFormat.createAudioFormat("audio/raw", 8000, 2);
        audio.setLong(MediaFormat.KEY_DURATION, 2000000);
        // Each track holds 125 samples of 512 bytes (64000 bytes), which at 16 ms a sample is 2000
        // ms. This matches KEY_DURATION's 2,000,000 µs and the retriever's 2000.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), video, new byte[512 * 125]);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), audio, new byte[512 * 125]);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        // The session box a recording appends: one forehand 1 s in.
        ShotData shot = new ShotData();
        shot.setImpactId(START + 1000);
        PlayerProfile profile = new PlayerProfile();
        profile.setDominantHand(PlayerProfile.HandPreference.RIGHT_HAND);
        // The test treats a return of 0 as the session box having been appended to the file.
        assertEquals(0, PmhMeta.concatShotDataToMp4(path, START, Collections.singletonList(shot), profile));

        // The IVideoEvent is built from the path alone, so the start time and shot count asserted
        // below can only come from the file.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayBackActivity.class)
                .putExtra("video", new IVideoEvent(path));
        PlayBackActivity activity = Robolectric.buildActivity(PlayBackActivity.class, intent).setup().get();
        PlaybackFragment fragment = (PlaybackFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.ariake_activity_content);

        // The session's start time and shots come from the file.
        assertEquals(START, fragment.videoEvent.getStartTime());
        assertEquals("1", ((TextView) activity.findViewById(R.id.playback_detail_shot_text)).getText().toString());

        // The surface arrives: the player is built, gets ready and waits paused at the start.
        TextureView view = (TextureView) activity.findViewById(R.id.playback_video_view);
        // No layout pass runs here, so the listener is called by hand with the clip's 320×240
        // size.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        await(fragment, BasePlayerFragment.PlayerState.PAUSE);
        // fragment.duration is the clip's 2 s in milliseconds.
        assertEquals(2000, fragment.duration);

        activity.findViewById(R.id.playback_video_ctrl_play).performClick();
        await(fragment, BasePlayerFragment.PlayerState.PLAYING);

        // Pause (after the button's 200 ms lock) stops the player where it is; it is not released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        activity.findViewById(R.id.playback_video_ctrl_play).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The paused state is checked as neither PLAYING nor STOP with the player still non-null,
        // without naming the exact state a pause leads to.
        assertTrue(fragment.player != null && fragment.playerState != BasePlayerFragment.PlayerState.PLAYING
                && fragment.playerState != BasePlayerFragment.PlayerState.STOP);
    }

    private static void await(PlaybackFragment fragment, BasePlayerFragment.PlayerState state)
            throws InterruptedException {
        // Polls for up to 5 s of real time, idling the main looper and sleeping 5 ms so the
        // player's threads can advance; the assert then reports the state reached if the deadline
        // passed.
        long deadline = System.currentTimeMillis() + 5000;
        while (fragment.playerState != state && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals(state, fragment.playerState);
    }
}

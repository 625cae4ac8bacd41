/*
 * Drives PlaybackController with Robolectric over a 2 s clip that exists only in the shadowed
 * extractor. ShadowTimedExtractor gives MediaExtractor sample times and seeking. setUp builds a
 * queue of a video MediaSource and an AudioPlayer on the same path. The listener turns callbacks
 * into event strings and progress values. Tests call the player, then wait with await or
 * awaitVideo; both run the main looper between polls, so work posted there gets done. Each test
 * starts from the state setUp leaves, after the seek to 0, and tearDown releases the player.
 */
package com.media.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.SurfaceTexture;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.Surface;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Plays a 2 s clip (a video and an audio track) through PlaybackController as the fragments do. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = PlaybackControllerTest.ShadowTimedExtractor.class)
public class PlaybackControllerTest {
    /** Robolectric's codecs take 512-byte samples; each one lasts 16 ms here. */
    private static final int SAMPLE = 512;
    /**
     * 125 samples of 512 bytes at 16 ms each make the 2 000 000 µs duration that both tracks
     * declare.
     */
    private static final long SAMPLE_US = 16000;

    /** Adds sample times and seeking to Robolectric's extractor. */
    @Implements(MediaExtractor.class)
    public static class ShadowTimedExtractor extends ShadowMediaExtractor {
        /**
         * These read ShadowMediaExtractor's private fields by name, so the shadow depends on
         * Robolectric keeping those names; positions are byte offsets, one per track.
         */
        private int[] positions() {
            return ReflectionHelpers.getField(this, "trackSampleReadPositions");
        }

        private int track() {
            return ReflectionHelpers.<Integer>getField(this, "selectedTrackIndex");
        }

        @Implementation
        protected long getSampleTime() {
            int pos = positions()[track()];
            // The sample index times 16 ms while the offset is inside the 64 000-byte track, so
            // offset 1024 gives 32 000 µs; past the end this gives -1, as MediaExtractor does at
            // the end of the stream.
            return pos < SAMPLE * 125 ? pos / SAMPLE * SAMPLE_US : -1;
        }

        @Implementation
        protected boolean advance() {
            positions()[track()] += SAMPLE;
            // Stays true while the new offset is inside the track, so starting from 0 the 125th
            // advance reports the end.
            return positions()[track()] < SAMPLE * 125;
        }

        @Implementation
        protected void seekTo(long timeUs, int mode) {
            // mode is not read, and every seek lands on the start of the sample holding timeUs,
            // rounding down: 1 200 000 µs gives sample 75 at offset 38 400, and 600 000 µs gives
            // sample 37, read back as 592 000 µs.
            positions()[track()] = (int) (timeUs / SAMPLE_US) * SAMPLE;
        }
    }

    /**
     * await removes these one at a time and drops any event it is not waiting for.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * Both stay at -1 until the first onProgress of their kind; they are atomic so that the test
     * thread sees what the listener set.
     */
    private final AtomicLong clockMs = new AtomicLong(-1);
    private final AtomicLong videoMs = new AtomicLong(-1);

    private MediaSource source;
    private PlaybackController player;

    /** Builds the player as the fragments do; it gets ready and waits paused at 0. */
    @Before
    public void setUp() throws Exception {
        String path = "/sdcard/clip.mp4";
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 320, 240);
        video.setLong(MediaFormat.KEY_DURATION, 2000000);
        MediaFormat audio = MediaFormat.createAudioFormat("audio/raw", 8000, 2);
        audio.setLong(MediaFormat.KEY_DURATION, 2000000);
        // Both tracks are registered for one path, so the extractor sees the video as track 0 and
        // the audio as track 1, each 125 samples long.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), video, new byte[SAMPLE * 125]);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), audio, new byte[SAMPLE * 125]);

        PlaybackQueue queue = new PlaybackQueue();
        source = new MediaSource(path, new Surface(new SurfaceTexture(0)));
        source.setTrackIndex(0);
        queue.addPrimaryClip(queue.new Clip(source));
        queue.addSecondaryClip(queue.new Clip(new AudioPlayer(path)));
        player = new PlaybackController(queue, new PlaybackController.PlaybackListener() {
            // Kind 2 goes to clockMs and every other kind to videoMs; the tests compare both
            // against the same millisecond values.
            @Override public void onProgress(long time, int kind) {
                (kind == 2 ? clockMs : videoMs).set(time);
            }
            @Override public void onSeek() { events.add("seeked"); }
            // onEnd is recorded as "ready", the event setUp waits for before its first seek.
            @Override public void onEnd() { events.add("ready"); }
            @Override public void onStop() { events.add("stopped"); }
            @Override public void onPlay() { events.add("playing"); }
            @Override public void onPause() { events.add("paused"); }
        });
        // Expects 2000 for the 2 000 000 µs KEY_DURATION set on both tracks.
        assertEquals(2000, player.getDurationUs());

        // Set before the wait for "ready"; the seek to 0 that follows puts both targets at the
        // start before any test runs.
        player.setAutoStart(false);
        await("ready");
        player.doSeek(0, PlaybackController.SeekTarget.BOTH);
        await("seeked");
    }

    @After
    public void tearDown() {
        // JUnit runs this after failed tests too, so a failing test still releases its player.
        player.release();
    }

    @Test
    public void playSeekPauseAndPosition() throws Exception {
        player.resume();
        awaitVideo(300);

        player.pause();
        await("paused");
        // While the player is paused, 100 ms of wall time and a run of the looper must leave the
        // clock at the value read right after "paused".
        long pausedMs = clockMs.get();
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(pausedMs, clockMs.get());

        player.seekTo(1200, PlaybackController.SeekTarget.BOTH);
        await("seeked");
        // 1200 ms is exactly 75 samples, so the shadow's seek lands on it and the clock, the video
        // position and the source time all read 1200 (1 200 000 µs).
        assertEquals(1200, clockMs.get());
        assertEquals(1200, videoMs.get());
        assertEquals(1200000, source.getCurrentTimeUs());
    }

    /** The play button sends a seek, then resume(); the seek starts first and the resume must not be lost. */
    @Test
    public void resumeDuringSeekPlaysAfterIt() throws Exception {
        player.seekTo(600, PlaybackController.SeekTarget.BOTH);
        player.resume();
        // The seek is under way (PAUSESEEKING) before the main looper runs the queued resume.
        long deadline = System.currentTimeMillis() + 5000;
        // This loop never runs the main looper, so the queued resume is still pending when the
        // seek is seen; nothing is asserted here, and after 5 s the test simply goes on.
        while (source.getSeekTimeUs() != 600000 && System.currentTimeMillis() < deadline) {
            Thread.sleep(1);
        }
        await("seeked");
        // Reaching 900 ms, past the 600 ms seek, shows that the resume given during the seek was
        // kept.
        awaitVideo(900);
    }

    private void awaitVideo(long ms) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        // Each pass runs the main looper's queued work and then sleeps 5 ms, for up to 5 s; the
        // assertion message shows the last video position.
        while (videoMs.get() < ms && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue("video plays: " + videoMs.get(), videoMs.get() >= ms);
    }

    /**
     * Runs the main looper, then waits up to 5 ms for an event, until the wanted event arrives or
     * 5 s pass. Events polled on the way are discarded, so an event consumed by an earlier await
     * cannot be awaited again.
     */
    private void await(String event) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            String e = events.poll(5, TimeUnit.MILLISECONDS);
            if (event.equals(e)) {
                return;
            }
        }
        // The message lists only the events still queued, not the ones already discarded.
        throw new AssertionError("no " + event + ", got " + events);
    }
}

/*
 * Decodes the chosen video track on one background thread while callers on other threads steer it
 * through volatile flags and pauseLock. The constructor opens the extractor and decoder at once,
 * so the setters work before start(). start() launches the loop, which feeds samples in, renders
 * output frames paced by speed, and parks on pauseLock whenever holding is set after a frame.
 * seekTo() and play() wake that wait. release() clears running and joins the thread, and the
 * thread itself frees the codec and posts the stop event to the Handler.
 */
package com.media.sync;

import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Message;
import android.view.Surface;

import com.a.logging.Logger2;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Plays the first video track of a file onto a Surface on its own thread. MediaExtractor feeds a
 * MediaCodec decoder that renders each frame at its presentation time, scaled by speed. It is
 * driven like AudioPlayer, but play() and pause() keep their plain meaning: pause() holds at the
 * next frame, and start, loop and seek also end held. Ready, pause, seek and stop events reach the
 * MovieCallback through a Handler.
 */
public class MediaSource {

    /**
     * onReady fires on the first hold after start or after a loop wraps, onSeek on the hold after
     * a later seek, onPause on other holds, and onStop once when the thread ends.
     */
    public interface MovieCallback {
        void onReady();
        void onSeek();
        void onStop();
        void onPause();
    }

    private static final String tag = MediaSource.class.getSimpleName();

    /**
     * Stays null until start(), and release() uses that to choose between freeing resources itself
     * and asking the thread to do it.
     */
    private Thread playbackThread;
    /**
     * Only release() clears it, and it does so under pauseLock; the loop checks it on every pass
     * and inside the hold wait.
     */
    private volatile boolean running;
    /**
     * Written by callers and by the decode thread after each seek; volatile so the loop sees
     * pause() without a lock.
     */
    private volatile boolean holding;
    /**
     * seekTo() sets the flag and seekTarget together under pauseLock, and the loop reads the
     * target and clears the flag under the same lock.
     */
    private volatile boolean seekPending;
    private volatile long seekTarget;

    private MediaExtractor extractor;
    private MediaCodec decoder;
    private final String sourcePath;
    private final Surface surface;

    private MovieCallback movieCallback;
    private final MovieHandler eventHandler;
    private MovieOptions options;

    /**
     * Only stored for the caller; openSource() never reads it to choose a track.
     */
    private int trackIndex;
    private long durationUs;
    private boolean looping;
    /**
     * loopStart defaults to 0, and loopEnd becomes the track duration once a track opens; together
     * they bound seeks and mark where input stops.
     */
    private long loopStart;
    private long loopEnd = Long.MAX_VALUE;
    /**
     * Divides the gap between frames when pacing, so 2.0 halves the wait.
     */
    private volatile float speed = 1.0f;
    private volatile long currentTimeUs;
    private volatile long seekTimeUs;
    /**
     * Guards the seek hand-off and the hold wait; play(), seekTo() and release() notify on it.
     */
    private final Object pauseLock = new Object();

    public MediaSource(String path, Surface surface) {
        sourcePath = path;
        this.surface = surface;
        eventHandler = new MovieHandler();
        openSource();
    }

    /**
     * Only the first track whose mime starts with "video/" is used. An IOException is only printed
     * and leaves decoder null, as in AudioPlayer.
     */
    private void openSource() {
        extractor = new MediaExtractor();
        try {
            extractor.setDataSource(sourcePath);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                // Tracks are scanned in order and the loop breaks at the first video one, so audio
                // and later video tracks are never selected.
                if (mime.startsWith("video/")) {
                    // KEY_DURATION is in microseconds, the same unit as sample times, loop bounds
                    // and seek targets.
                    durationUs = format.getLong(MediaFormat.KEY_DURATION);
                    loopEnd = durationUs;

                    extractor.selectTrack(i);

                    decoder = MediaCodec.createDecoderByType(mime);
                    // Because the decoder is given the surface, output buffers are shown by
                    // releasing them with render set to true.
                    decoder.configure(format, surface, null, 0);
                    decoder.start();
                    break;
                }
            }
        } catch (IOException e) {
            // decoder may stay null here, and the thread's first check then turns that into an
            // immediate stop event.
            e.printStackTrace();
        }
    }

    /**
     * Nulling each field after release makes a second call do nothing.
     */
    private void releaseResources() {
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
        if (decoder != null) {
            decoder.stop();
            decoder.release();
            decoder = null;
        }
    }

    public void setTrackIndex(int index) {
        trackIndex = index;
    }

    /** The controller's slot for this source: 0 is the first movie, 1 the second. */
    public int getTrackIndex() {
        return trackIndex;
    }

    public long getDurationUs() {
        return durationUs;
    }

    /** Presentation time of the last rendered frame. */
    public long getCurrentTimeUs() {
        return currentTimeUs;
    }

    /** Target of the last seek, after clamping. */
    public long getSeekTimeUs() {
        return seekTimeUs;
    }

    public void setOptions(MovieOptions options) {
        this.options = options;
    }

    public void setMovieCallback(MovieCallback callback) {
        movieCallback = callback;
    }

    public void setLooping(boolean loop) {
        looping = loop;
    }

    /**
     * Ranges are ignored unless start < end and end does not exceed the duration.
     */
    public void setLoopRange(long start, long end) {
        // Example: with a 10000000 us track, (2000000, 12000000) is dropped because the end is
        // past the duration, and (5000000, 5000000) because start is not below end; with no video
        // track the duration is 0, so every range is dropped.
        if (start < end && end <= durationUs) {
            loopStart = start;
            loopEnd = end;
        }
    }

    public void setSpeed(float speed) {
        Logger2.debug(tag, "setSpeed(): " + speed);
        this.speed = speed;
    }

    /**
     * The target is clamped to [loopStart, loopEnd - 100000] as in AudioPlayer. A held thread is
     * woken to seek, and holds again on the first frame at or after the target.
     */
    public void seekTo(long us) {
        // Example: with loopStart 0 and loopEnd 10000000, a target of 9950000 becomes 9900000 and
        // -5 becomes 0.
        if (us < loopStart) {
            us = loopStart;
        } else if (us >= loopEnd - 100000) {
            us = loopEnd - 100000;
        }
        synchronized (pauseLock) {
            seekTarget = us;
            // The flag alone makes a running loop seek; the notify only matters while the thread
            // waits in a hold.
            seekPending = true;
            pauseLock.notify();
        }
    }

    public void play() {
        synchronized (pauseLock) {
            holding = false;
            pauseLock.notify();
        }
    }

    public void pause() {
        // No notify is needed, because the loop reads holding after each rendered frame and waits
        // there.
        holding = true;
    }

    /**
     * Starts the decode thread. Without autoStart it holds on the first frame and reports ready. A
     * nonzero loopStart queues an initial seek there.
     */
    public void start(boolean autoStart) {
        // running must be true before the thread starts, or the loop would exit at once.
        running = true;
        // With autoStart there is no first hold, so onReady is not sent until a seek or loop wrap
        // causes one.
        holding = !autoStart;

        // loopStart is nonzero only if setLoopRange() ran before this, so only such a range
        // produces the initial seek.
        if (loopStart > 0) {
            seekPending = true;
            seekTarget = loopStart;
        }

        playbackThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Checked on the thread, so a failed open still ends with the same stop event as a
                // normal finish.
                if (decoder == null) {
                    releaseResources();
                    if (movieCallback != null) {
                        eventHandler.sendMessage(eventHandler.obtainMessage(EVENT_STOP, movieCallback));
                    }
                    return;
                }
                // Fetched once and indexed by the values dequeueInputBuffer() returns.
                ByteBuffer[] buffers = decoder.getInputBuffers();
                BufferInfo info = new BufferInfo();
                boolean inputEos = false;
                // Frames before skipUntilUs are decoded but not rendered, so a seek shows the first
                // frame at or after its target.
                long skipUntilUs = 0;
                // Chooses the event the next hold reports: READY first, then PAUSE, or SEEK after
                // a seek once READY has been sent.
                int holdEvent = EVENT_READY;
                // lastPtsUs and lastNs anchor pacing: each frame is due at lastNs plus its
                // presentation-time gap divided by speed.
                long lastPtsUs = 0;
                long lastNs = System.nanoTime();

                while (running) {
                    // Handled at the top of the pass, before more input, so no sample from the old
                    // position is queued after the flush.
                    if (seekPending) {
                        Logger2.debug(tag, "SeekTo : " + seekTarget);
                        synchronized (pauseLock) {
                            // Taking the target and clearing the flag in one locked block means a
                            // seekTo() either is read now or sets the flag again for the next
                            // pass.
                            skipUntilUs = seekTarget;
                            seekPending = false;
                        }
                        // SEEK_TO_PREVIOUS_SYNC starts at the key frame at or before the target,
                        // because later frames need it to decode; the skip check below hides the
                        // frames in between.
                        extractor.seekTo(skipUntilUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                        // flush() drops queued samples and frames of the old position and clears
                        // the codec's end-of-stream state, which is why inputEos is reset too.
                        decoder.flush();
                        inputEos = false;
                        seekTimeUs = skipUntilUs;
                        // A seek before the first hold keeps READY, so a start() with a loopStart
                        // reports ready rather than seek.
                        if (holdEvent != EVENT_READY) {
                            holdEvent = EVENT_SEEK;
                        }
                        // Every seek ends held: the target frame is rendered and the thread then
                        // waits for play().
                        holding = true;
                    }

                    if (!inputEos) {
                        // The 10000 us timeouts keep the loop turning, so seek and running are
                        // checked about every 10 ms even when the codec is busy.
                        int inputIndex = decoder.dequeueInputBuffer(10000);
                        if (inputIndex >= 0) {
                            int size = extractor.readSampleData(buffers[inputIndex], 0);
                            long presentationTimeUs = extractor.getSampleTime();
                            // The end of data or of the loop range ends the input.
                            if (size <= 0 || presentationTimeUs >= loopEnd) {
                                decoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                inputEos = true;
                            } else {
                                decoder.queueInputBuffer(inputIndex, 0, size, presentationTimeUs, 0);
                                // advance() runs only after a sample is queued, so when no input
                                // buffer is free the same sample is tried on the next pass.
                                extractor.advance();
                            }
                        }
                    }

                    int outputIndex = decoder.dequeueOutputBuffer(info, 10000);
                    // Negative results such as timeouts or format and buffer changes all just
                    // start a new pass.
                    if (outputIndex < 0) {
                        continue;
                    }
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        decoder.releaseOutputBuffer(outputIndex, false);
                        // Without looping, the loop exits, and the thread then releases the codec
                        // and reports stop.
                        if (!looping) {
                            break;
                        }
                        // Looping goes back to loopStart and holds there, reporting ready.
                        seekPending = true;
                        seekTarget = loopStart;
                        holdEvent = EVENT_READY;
                        continue;
                    }
                    // Example: seeking to 3000000 from a key frame at 2000000 decodes but drops
                    // every frame from 2000000 up to just below 3000000.
                    if (info.presentationTimeUs < skipUntilUs) {
                        decoder.releaseOutputBuffer(outputIndex, false);
                        continue;
                    }

                    // A held thread renders at once, so the frame a seek lands on appears without
                    // delay.
                    if (!holding) {
                        // Wait until the frame is due at the current speed.
                        long dueNs = lastNs + (long) ((info.presentationTimeUs - lastPtsUs) * 1000 / speed);
                        long waitNs = dueNs - System.nanoTime();
                        if (waitNs > 0) {
                            try {
                                // Splits nanoseconds into milliseconds plus a remainder below one
                                // million, the form Thread.sleep(long, int) takes.
                                Thread.sleep(waitNs / 1000000, (int) (waitNs % 1000000));
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    decoder.releaseOutputBuffer(outputIndex, true);
                    // What getCurrentTimeUs() returns; it changes only once a frame has actually
                    // been rendered.
                    currentTimeUs = info.presentationTimeUs;
                    lastPtsUs = currentTimeUs;
                    lastNs = System.nanoTime();

                    synchronized (pauseLock) {
                        // A pending seek skips the hold so the next pass can act on it; the hold
                        // then happens on the target frame.
                        if (holding && !seekPending) {
                            if (movieCallback != null) {
                                // Posted before waiting, so the callback describes the frame now
                                // on screen.
                                eventHandler.sendMessage(eventHandler.obtainMessage(holdEvent, movieCallback));
                            }
                            // After any hold, the next plain hold reports pause unless a seek or a
                            // loop wrap changes it.
                            holdEvent = EVENT_PAUSE;
                            // Looping guards against spurious wakeups; the wait ends on play(),
                            // release() or seekTo().
                            while (holding && running && !seekPending) {
                                try {
                                    pauseLock.wait();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Resets the pacing clock so the time spent held does not count as
                            // lateness, which would otherwise show the next frames all at once.
                            lastNs = System.nanoTime();
                        }
                    }
                }

                // Reached on release() or at end of stream without looping; the thread frees the
                // codec here itself.
                releaseResources();

                if (movieCallback != null) {
                    eventHandler.sendMessage(eventHandler.obtainMessage(EVENT_STOP, movieCallback));
                }
            }
        });
        playbackThread.start();
    }

    /**
     * If no thread was started, this releases immediately. Otherwise it stops and joins the thread,
     * which releases and reports stop.
     */
    public void release() {
        // Before start() no thread uses the codec, so it is freed here, and no stop event is sent.
        if (playbackThread == null) {
            releaseResources();
        } else {
            synchronized (pauseLock) {
                // Set under the lock so the thread cannot check running and start waiting between
                // this write and the notify.
                running = false;
                pauseLock.notify();
            }
            try {
                // join() returns once the thread has released the codec and posted EVENT_STOP;
                // onStop itself still runs later on the Handler's Looper.
                playbackThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            playbackThread = null;
        }
    }

    /**
     * These are the what values of the Handler messages, and msg.obj carries the callback that was
     * set when the message was posted.
     */
    private static final int EVENT_STOP = 0;
    private static final int EVENT_PAUSE = 1;
    private static final int EVENT_SEEK = 2;
    private static final int EVENT_READY = 3;

    /**
     * Delivers callbacks on the Looper of the thread that constructed the source.
     */
    private static class MovieHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // The callback comes from the message rather than the field, so events already posted
            // still reach the callback that was set when they were sent.
            MovieCallback callback = (MovieCallback) msg.obj;
            switch (msg.what) {
                case EVENT_STOP:
                    callback.onStop();
                    break;
                case EVENT_PAUSE:
                    callback.onPause();
                    break;
                case EVENT_SEEK:
                    callback.onSeek();
                    break;
                case EVENT_READY:
                    callback.onReady();
                    break;
                default:
                    throw new RuntimeException("Unknown msg " + msg.what);
            }
        }
    }
}

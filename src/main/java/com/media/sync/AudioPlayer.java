/*
 * Plays the audio track of a media file on a background thread. A MediaExtractor feeds compressed
 * samples into a MediaCodec decoder, and the decoded 16-bit PCM is written to a streaming
 * AudioTrack, which is rebuilt whenever the decoder reports a new output format. Other threads
 * steer the loop through the volatile fields running, playing, seekPending, seekTarget and speed,
 * which the thread polls on each pass, and through notifies on pauseLock. The constructor opens
 * the source before start(boolean) launches the thread, and stop() clears running, wakes the
 * thread and joins it. Stop, pause, seek and end events reach the PlayerListener through a
 * Handler, while progress goes straight to the ProgressListener on the playback thread.
 */
package com.media.sync;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Message;

import com.a.logging.Logger2;

import java.io.IOException;
import java.nio.ByteBuffer;

public class AudioPlayer {

    /**
     * STOP is only the starting value. The playback thread moves state through SEEKING, PAUSE and
     * PLAYING, and seekTo reads it to ignore requests while a seek is under way.
     */
    public enum PlayerState {
        STOP,
        PLAYING,
        PAUSE,
        SEEKING
    }

    /**
     * All four callbacks run from PlayerHandler on the Looper of the thread that built the player,
     * not on the playback thread.
     */
    public interface PlayerListener {
        void onStop();
        void onPause();
        void onSeek();
        void onEnd();
    }

    private static final String tag = AudioPlayer.class.getSimpleName();

    /**
     * Set by start() and cleared by stop() after the join. While it is null, stop() only releases
     * the codec resources.
     */
    private Thread playbackThread;
    /**
     * Loop condition of the playback thread; only stop() clears it.
     */
    private volatile boolean running;
    private volatile PlayerState state = PlayerState.STOP;
    /**
     * Written by start(), pause(), resume() and by the playback thread after each seek. The thread
     * reads it before each PCM write to choose between writing and blocking on pauseLock.
     */
    private volatile boolean playing;

    /**
     * These are used by the playback thread once it starts. releaseResources nulls all three, and
     * openSource recreates the extractor and decoder, but the AudioTrack is only recreated when
     * the output format changes.
     */
    private MediaExtractor extractor;
    private MediaCodec decoder;
    private AudioTrack audioTrack;

    private PlayerListener playerListener;
    private PlayerHandler eventHandler;

    /**
     * When true, reaching loopEnd or running out of samples reopens the source and seeks back to
     * loopStart instead of ending the thread.
     */
    private boolean looping;

    /**
     * openSource fills these from the track format. channelCount and sampleRate are then
     * overwritten by the decoder's output format.
     */
    private int channelCount;
    private int sampleRate;
    /**
     * Stays 0 when no audio track is found, in which case setLoopRange rejects any range with a
     * positive end.
     */
    private long durationUs;
    private String sourcePath;

    /**
     * Receives each dequeued output buffer's presentation time in microseconds, called directly on
     * the playback thread.
     */
    public interface ProgressListener {
        void onProgress(long playTime);
    }

    private ProgressListener progressListener;

    /**
     * Opens path at once, with no progress or player listener.
     */
    public AudioPlayer(String path) {
        this(path, null, null);
    }

    /**
     * The media is opened and the decoder started here, so an unreadable path leaves extractor and
     * decoder unset and the playback thread then only reports STOP. playing starts true until start()
     * sets it.
     */
    public AudioPlayer(String path, ProgressListener progress, PlayerListener listener) {
        sourcePath = path;
        seekPending = false;
        durationUs = 0;
        seekTarget = 0;
        speed = 1.0f;
        pendingEos = false;
        audioTrack = null;
        speedLock = new Object();
        pauseLock = new Object();
        loopStart = 0;
        // Long.MAX_VALUE means no loop end until openSource caps it at the track duration.
        loopEnd = Long.MAX_VALUE;
        playbackPosition = 0;

        progressListener = progress;
        playerListener = listener;
        // Handler() with no arguments binds to the calling thread's Looper, so the player must be
        // constructed on a thread that has one.
        eventHandler = new PlayerHandler();

        looping = false;
        playing = true;

        openSource(sourcePath);
    }

    /**
     * Only the first track whose mime contains "audio/" is used. loopEnd is capped at that track's
     * duration, so a loop range set earlier survives a reopen. An IOException is only printed
     * and leaves decoder null.
     */
    private void openSource(String path) {
        // A new extractor is made on each open; reopenSource releases the old one first.
        extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);

            final int numTracks = extractor.getTrackCount();
            for (int i = 0; i < numTracks; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                // The duration is read only from the audio track's format.

                if (mime.contains("audio/")) {
                    channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    durationUs = format.getLong(MediaFormat.KEY_DURATION);
                    loopEnd = Math.min(loopEnd, durationUs);

                    // After selection, readSampleData, getSampleTime and advance work only on this
                    // track.
                    extractor.selectTrack(i);

                    // The decoder is configured with no surface, so decoded PCM lands in output
                    // buffers that the playback thread copies by hand.
                    decoder = MediaCodec.createDecoderByType(mime);
                    decoder.configure(format, null, null, 0);
                    decoder.start();

                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases the track, the extractor and then the decoder, nulling each one, so a second call
     * does nothing. The playback thread calls it on exit, and stop() calls it when no thread was
     * started.
     */
    private void releaseResources() {
        if (audioTrack != null) {
            audioTrack.flush();
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
        }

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

    /**
     * Used when looping. A fresh extractor and decoder replace the old ones, so the caller must
     * reload its input buffer array and drop the old output buffer array.
     */
    private void reopenSource() {
        releaseResources();
        openSource(sourcePath);
    }

    /**
     * Microseconds. The playback thread sets it to the sample time a seek lands on, then to each
     * decoded buffer's presentation time.
     */
    private volatile long playbackPosition;

    public long getPlaybackPosition() {
        return playbackPosition;
    }

    /**
     * Guards the audioTrack reference between setSpeed on a caller thread and the playback thread
     * that replaces the track.
     */
    private Object speedLock;

    private volatile float speed;

    /**
     * The rate is sampleRate times speed, truncated; 44100 Hz at 1.5 gives 66150. Any speed other
     * than exactly 1.0 mutes both channels, and 1.0 restores full volume. A speed set before the
     * track exists is applied when the track is built.
     */
    public void setSpeed(float speed) {
        Logger2.debug(tag, "setSpeed(): " + speed);
        synchronized (speedLock) {
            if (!Float.valueOf(this.speed).equals(speed)) {
                this.speed = speed;
                if (audioTrack != null) {
                    audioTrack.setPlaybackRate((int) (sampleRate * this.speed));

                    if (!Float.valueOf(speed).equals(1.0f)) {
                        audioTrack.setStereoVolume(0.0f, 0.0f);
                    } else {
                        audioTrack.setStereoVolume(1.0f, 1.0f);
                    }
                }
            }
        }
    }

    /**
     * Set by seekTo, by start and by the loop restarts. The playback thread consumes the request
     * at the top of its loop.
     */
    private volatile boolean seekPending;
    private volatile long seekTarget;

    /**
     * Requests are dropped while state is SEEKING. The target is clamped to the range from
     * loopStart to loopEnd - 100000: with loopEnd 5,000,000, a request for 4,950,000 becomes
     * 4,900,000, and one below loopStart becomes loopStart. In PAUSE, pause() notifies pauseLock
     * if playing is still true, waking the thread so it handles the seek.
     */
    public void seekTo(long us) {
        if (state != PlayerState.SEEKING) {
            if (us < loopStart) {
                seekTarget = loopStart;
            } else if (us >= loopEnd - 100000) {
                seekTarget = loopEnd - 100000;
            } else {
                seekTarget = us;
            }
            seekPending = true;
            if (state == PlayerState.PAUSE) {
                pause();
            }
        }
    }

    /**
     * Monitor that the playback thread waits on; pause() and stop() notify it.
     */
    private Object pauseLock;
    /**
     * Microsecond bounds compared against the extractor's sample times.
     */
    private long loopStart;
    private long loopEnd;

    /**
     * Ranges are ignored unless start < end and end does not exceed the duration. A later reopen
     * of the source keeps the range.
     */
    public void setLoopRange(long start, long end) {
        if (start < end && end <= durationUs) {
            loopStart = start;
            loopEnd = end;
        }
    }

    public void setPlayerListener(PlayerListener listener) {
        playerListener = listener;
    }

    /**
     * The playback thread sets this when it finds playing false before a write, and loop restarts
     * clear it. It decides whether a pause posts onSeek or onPause (when set) or onEnd (when
     * clear).
     */
    private boolean pendingEos;

    /**
     * The pause argument seeds playing. A loop range with a positive start queues a seek to
     * loopStart, so decoding begins inside the range. Each call creates and starts a new thread
     * and stores it in playbackThread.
     */
    public void start(boolean pause) {
        running = true;
        playing = !pause;

        if (loopStart > 0) {
            seekPending = true;
            seekTarget = loopStart;
        }

        playbackThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // With no decoder, because the open failed or no audio track was found, the thread
                // releases what exists and reports stop at once.
                if (decoder == null) {
                    releaseResources();
                    if (playerListener != null) {
                        eventHandler.sendMessage(eventHandler.obtainMessage(EVENT_STOP, playerListener));
                    }
                    return;
                }
                // Input buffers are fetched now. Output buffers are fetched only once the decoder
                // reports a buffer or format change.
                ByteBuffer[] buffers = decoder.getInputBuffers();
                ByteBuffer[] outBuffers = null;
                BufferInfo info = new BufferInfo();

                // False until a write to the current AudioTrack drains its chunk or returns 0, at
                // which point play() starts the track. It is reset whenever the track or the
                // source is replaced.
                boolean firstWrite = false;
                // Wall-clock milliseconds at the last resume, used only in the loop timing logs.
                long playTime = 0;
                long initialSeekTarget = seekTarget;

                int count;
                // Reused copy buffer for PCM, grown only when a larger output buffer arrives.
                byte[] chunk = null;

                boolean eos = false;
                while (running) {
                    if (seekPending) {

                        Logger2.debug(tag,"SeekTo : " + seekTarget);

                        state = PlayerState.SEEKING;
                        // SEEK_TO_PREVIOUS_SYNC lands on a sync sample at or before the target,
                        // and the advance loop then steps to the first sample at or after it. For
                        // target 2,000,000 with a sync sample at 1,900,000, it advances until the
                        // sample time is at least 2,000,000.
                        extractor.seekTo(seekTarget, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

                        long actualST = extractor.getSampleTime();

                        while (actualST < seekTarget) {
                            extractor.advance();

                            actualST = extractor.getSampleTime();
                        }

                        // The flush drops any input and output the decoder still holds from the
                        // old position.
                        decoder.flush();

                        seekPending = false;
                        // A completed seek always leaves the player playing.
                        playing = true;

                        playbackPosition = actualST;
                    }

                    // Waits up to one second for a free input buffer.
                    int inputBufferIndex = decoder.dequeueInputBuffer(1000000);

                    if (inputBufferIndex >= 0) {
                        ByteBuffer inputBuffer = buffers[inputBufferIndex];
                        int bufferSize = extractor.readSampleData(inputBuffer, 0);

                        // A size of zero or less means the extractor has no more samples for the
                        // track.
                        if (bufferSize <= 0) {
                            Logger2.debug("playAudio", "may be EOS");
                            // Looping restarts from a freshly opened source. Every per-source
                            // local is reset, and the seek to loopStart runs at the top of the
                            // next pass.
                            if (looping) {
                                long elapsed = System.currentTimeMillis() - playTime;
                                Logger2.debug(tag, "playTime: " + elapsed);
                                seekPending = true;
                                seekTarget = loopStart;
                                pendingEos = false;
                                state = PlayerState.SEEKING;
                                reopenSource();
                                buffers = decoder.getInputBuffers();
                                outBuffers = null;
                                info = new BufferInfo();
                                firstWrite = false;
                                playTime = 0;
                                chunk = null;
                                eos = false;
                                continue;
                            } else {
                                // Without looping, the thread leaves the loop and goes on to
                                // release everything.
                                break;
                            }
                        } else {
                            long presentationTimeUs = extractor.getSampleTime();

                                // A sample at or past loopEnd either restarts the loop or is
                                // queued with the end-of-stream flag, after which the extractor is
                                // not advanced.
                                if (presentationTimeUs >= loopEnd) {
                                    if (looping) {
                                        long elapsed = System.currentTimeMillis() - playTime;
                                        Logger2.debug(tag, "playTime: " + elapsed);
                                        seekPending = true;
                                        seekTarget = loopStart;
                                        pendingEos = false;
                                        reopenSource();
                                        buffers = decoder.getInputBuffers();
                                        outBuffers = null;
                                        info = new BufferInfo();
                                        firstWrite = false;
                                        playTime = 0;
                                        chunk = null;
                                        eos = false;
                                        continue;
                                    } else {
                                        eos = true;
                                    }
                                }
                            decoder.queueInputBuffer(inputBufferIndex, 0, bufferSize, presentationTimeUs,
                                    eos ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);

                            if (!eos) {
                                extractor.advance();
                            }
                        }
                    } else {
                        // With no input buffer inside the timeout, the thread sleeps 16 ms and
                        // still polls for output below.
                        Logger2.debug("playAudio", "fail to get inputbuffer");
                        try {
                            Thread.sleep(16);
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                    }

                    // Output is polled with a 1 ms timeout, once per pass, so at most one decoded
                    // buffer is handled per input attempt.
                    int outputBufferIndex = decoder.dequeueOutputBuffer(info, 1000);
                    if (outputBufferIndex >= 0) {
                        final ByteBuffer buffer = outBuffers[outputBufferIndex];
                        /* This ByteBuffer is the decoded PCM data. You can do something with it here. */
                        if (chunk == null || chunk.length < info.size) {
                            chunk = new byte[info.size];
                        }
                        // Copying info.size bytes from info.offset takes exactly the valid PCM
                        // region of the buffer.
                        buffer.position(info.offset);

                        buffer.get(chunk, 0, info.size); /* Read the buffer all at once */
                        playbackPosition = info.presentationTimeUs;

                        synchronized (speedLock) {
                            count = info.size;
                        }

                            // Empty buffers, such as a bare end-of-stream marker, skip both the
                            // pause handling and the write.
                            if (count > 0) {
                                if (!playing) {
                                    pendingEos = true;
                                }

                                synchronized (pauseLock) {
                                    try {
                                        // Block here until resumed, stopped or a seek is requested
                                        if (playing) {
                                            // The track is paused only after it has started, that
                                            // is, after a completed first write.
                                            if (audioTrack != null && firstWrite) {
                                                audioTrack.pause();
                                            }
                                            // The event depends on pendingEos and state: a seek in
                                            // progress gives onSeek, otherwise onPause, and
                                            // without pendingEos it gives onEnd. state becomes
                                            // PAUSE only when a listener is set.
                                            if (playerListener != null) {
                                                if (pendingEos) {
                                                    if (state == PlayerState.SEEKING) {
                                                        eventHandler.sendMessage(eventHandler.obtainMessage(EVENT_SEEK, playerListener));
                                                    } else {
                                                        eventHandler.sendMessage(eventHandler.obtainMessage(EVENT_PAUSE, playerListener));
                                                    }
                                                } else {
                                                    eventHandler.sendMessage(eventHandler.obtainMessage(EVENT_END, playerListener));
                                                }
                                                state = PlayerState.PAUSE;
                                            }
                                            // running is checked before and after the wait, so
                                            // stop()'s notify ends the thread instead of letting
                                            // it write more audio.
                                            if (!running) {
                                                break;
                                            }

                                            pauseLock.wait();

                                            if (!running) {
                                                break;
                                            }

                                            // A seek requested during the wait sends control back
                                            // to the loop top, where the seek is handled before
                                            // anything is written.
                                            if (seekPending) {
                                                continue;
                                            }

                                            playTime = System.currentTimeMillis();

                                            state = PlayerState.PLAYING;

                                            if (audioTrack != null && firstWrite) {
                                                audioTrack.play();
                                            }
                                        }
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // write may take fewer bytes than asked, so the offset moves by
                                // the amount written until count reaches 0. A 4096-byte chunk
                                // written as 3000 bytes and then 1096 ends after two calls.
                                int count1 = 0;
                                int written1;
                                do {
                                    written1 = audioTrack.write(chunk, count1, count);
                                    count1 += written1;
                                    count -= written1;
                                    if (!firstWrite) {
                                        if (count == 0 || written1 == 0) {
                                            firstWrite = true;
                                            audioTrack.play();
                                        }
                                    }
                                } while(count != 0); /* keep writing if still some audio data left */
                            }

                        // Reported for every dequeued output buffer, including empty ones, on the
                        // playback thread.
                        if (progressListener != null) {
                            progressListener.onProgress(info.presentationTimeUs);
                        }

                        // The buffer goes back to the codec before the end-of-stream check. With
                        // looping on, end of stream does not end the thread.
                        decoder.releaseOutputBuffer(outputBufferIndex, false);
                        if (!looping && (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            break;
                        }
                        buffer.clear();

                    } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        // The output array must be fetched again after this notice, or the indexes
                        // would point into buffers the codec no longer uses.
                        outBuffers = decoder.getOutputBuffers();
                    } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        outBuffers = decoder.getOutputBuffers();
                        MediaFormat outFormat = decoder.getOutputFormat();
                        final int sampleRate = outFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                        final int channelCount = outFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                        final int channelConfig;
                        // Only mono and stereo output are handled; any other channel count throws
                        // on the playback thread.
                        if (channelCount == 1) {
                            channelConfig = AudioFormat.CHANNEL_OUT_MONO;
                        } else if (channelCount == 2) {
                            channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
                        } else {
                            throw new RuntimeException("Unrecognized channel number.");
                        }
                        final int minBuf = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
                        // Twice the minimum size for this rate and layout: a minimum of 14,144
                        // bytes gives 28,288.
                        final int bufferSize = 2 * minBuf;

                        // Held while the track is swapped, so setSpeed never sets rate or volume
                        // on a track being torn down.
                        synchronized (speedLock) {
                            if (audioTrack != null) {
                                audioTrack.stop();
                                audioTrack.release();
                                audioTrack = null;
                            }

                            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                                    channelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);

                            // The new track starts playing after its first completed write.
                            firstWrite = false;

                            audioTrack.flush();


                            // The decoder's output format overrides the values read from the
                            // container.
                            AudioPlayer.this.channelCount = channelCount;
                            AudioPlayer.this.sampleRate = sampleRate;

                            // Set fit speed.
                            if (audioTrack != null) {
                                // The new track's rate and mute state follow the current speed.
                                audioTrack.setPlaybackRate((int) (AudioPlayer.this.sampleRate * speed));

                                if (!Float.valueOf(speed).equals(1.0f)) {
                                    audioTrack.setStereoVolume(0.0f, 0.0f);
                                } else {
                                    audioTrack.setStereoVolume(1.0f, 1.0f);
                                }
                            }
                        }
                    }
                }

                // Reached when stop() clears running, when samples run out or end of stream
                // arrives without looping, or when the thread leaves its pause wait. Resources are
                // released on this thread.
                releaseResources();

                if (playerListener != null) {
                    eventHandler.sendMessage(eventHandler.obtainMessage(EVENT_STOP, playerListener));
                }
            }
        });
        playbackThread.start();
    }

    /**
     * With no thread, resources are released directly. Otherwise running is cleared, the thread is
     * notified when playing is true, and the caller blocks until the thread ends. An interrupt
     * during the join is printed, and playbackThread is still cleared.
     */
    public void stop() {
        if (playbackThread == null) {
            releaseResources();
        } else {
            running = false;
            try {
                if (playing) {
                    synchronized (pauseLock) {
                        pauseLock.notify();
                    }
                }
                playbackThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            playbackThread = null;
        }
    }

    public void setLooping(boolean loop) {
        looping = loop;
    }

    /**
     * Acts only while playing: it clears the flag and wakes the thread if it is waiting on
     * pauseLock.
     */
    public void pause() {
        if (playing) {
            playing = false;
            synchronized (pauseLock) {
                pauseLock.notify();
            }
        }
    }

    /**
     * Only sets playing back to true; it does not notify pauseLock.
     */
    public void resume() {
        if (!playing) {
            playing = true;
        }
    }

    /**
     * Values come from the last opened format or the decoder's output format.
     */
    public int getChannelCount() {
        return channelCount;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public long getDurationUs() {
        return durationUs;
    }

    /**
     * Message codes decoded by PlayerHandler; the listener to call travels in msg.obj.
     */
    private static final int EVENT_STOP = 0;
    private static final int EVENT_PAUSE = 1;
    private static final int EVENT_SEEK = 2;
    private static final int EVENT_END = 3;

    /**
     * Static, so it keeps no reference to the player. Each message carries its own listener, and
     * an unknown code throws on the handler's thread.
     */
    private static class PlayerHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            int msgType = msg.what;
            PlayerListener listener = (PlayerListener) msg.obj;
            switch (msgType) {
                case EVENT_STOP:
                    listener.onStop();
                    break;
                case EVENT_PAUSE:
                    listener.onPause();
                    break;
                case EVENT_SEEK:
                    listener.onSeek();
                    break;
                case EVENT_END:
                    listener.onEnd();
                    break;
                default:
                    throw new RuntimeException("Unknown msg " + msgType);
            }
        }
    }
}

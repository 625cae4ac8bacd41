/*
 * Records an MP4 movie from a video encoder fed through its input Surface and an AAC encoder fed
 * by AudioCapture, writing both into a MediaMuxer. prepare() moves IDLE to READY, start() moves to
 * RECORDING, and the muxer starts only after both encoders report an output format. stop() enters
 * FINALIZE_RECORDING and signals end of stream. When both encoders reach output EOS, the muxer is
 * stopped, the listener is notified through the handler, and release() returns to IDLE. Audio
 * timestamps are rebased onto the video timeline and cut at the last video time seen at stop.
 */
package com.draratro.smarttennissensor.encoder;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Surface;

import com.draratro.smarttennissensor.util.AppLogger;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
public final class MovieRecorder {
    private static final String TAG = MovieRecorder.class.getSimpleName();

    public enum ContainerFormat { MP4 }
    public enum VideoCodec { AVC_H264 }
    public enum AudioCodec { AAC }
    public enum InputSource { VIDEO_SURFACE, AUDIO_CAMCORDER }
    /**
     * Each value is posted to the listener: encoder errors come from that encoder's
     * onEncoderError, StartRecordFailed when creating the muxer throws, and MuxerStopFailed when
     * stopping it throws.
     */
    public enum ErrorType { VideoEncoderError, AudioEncoderError , StartRecordFailed, MuxerStopFailed }

    public static class RecordConfig {
        // movie file params.
        public ContainerFormat container;
        public String outputPath;

        // video params.
        public InputSource videoSource;
        public VideoCodec videoCodec;
        public int videoWidth;
        public int videoHeight;
        /**
         * gopCycle, bitsPerPixel and iFrameInterval are applied to the video builder only when
         * positive; otherwise that builder call is skipped.
         */
        public float gopCycle = 0;
        public float bitsPerPixel = 0;
        /**
         * A fraction of a full turn: startMuxer multiplies it by 360, so 0.25 gives a 90 degree
         * orientation hint.
         */
        public float orientation = 0;
        public int iFrameInterval = 0;

        // audio params.
        public InputSource audioSource;
        public AudioCodec audioCodec;
        public int sampleRate;
        public int channelCount;  // 1: monaural 2: stereo


        /**
         * A stereo request that getMinBufferSize rejects for 16-bit capture is downgraded to mono
         * in place, so the caller's config object changes.
         */
        boolean isValid() {
            if (container == null || outputPath == null)
                return false;
            if (audioSource == null || videoSource == null)
                return false;

            if (audioCodec == null || sampleRate <= 0 || channelCount <= 0)
                return false;

            // check supported audio recording.
            if (channelCount == 2) {
                int ret = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
                if (ret == AudioRecord.ERROR_BAD_VALUE) {
                    channelCount = 1;
                }
            }

            if (videoCodec == null || videoWidth <= 0 || videoHeight <= 0)
                return false;

            return true;
        }

        @Override
        public String toString() {
            // Every enum field must be set, since name() is called on each; prepare() logs this
            // string before validating.
            return "Movie type:" + container.name() + " file path:" + outputPath +
                    "\n  Input source audio:" + audioSource.name() + " video:" + videoSource.name() +
                    "\n  Audio type:" + audioCodec.name() + "  sampling rate:" + sampleRate + " channels num:" + channelCount +
                    "\n Video type:" + videoCodec.name() + "  video size width:" + videoWidth + " height:" + videoHeight + "  GOPCycle:" + gopCycle + " bitPerPixel:" + bitsPerPixel + "  orientation:" + orientation + "  IFrameCycleInGOP:" + iFrameInterval;
        }
    }


    public interface RecorderListener {
        void onStarted();
        /**
         * startTimeInMillis is the wall-clock time estimated for the first video frame.
         */
        void onFinished(long startTimeInMillis);
        void onError(ErrorType errType);
    }

    private enum RecorderState {
        IDLE,
        READY,
        RECORDING,
        FINALIZE_RECORDING
    }

    /**
     * Read by encoder callbacks on their handler threads and written by the public methods on the
     * caller's thread.
     */
    private RecorderState state = RecorderState.IDLE;
    private RecordConfig config;
    private VideoEncoder videoEncoder;
    private AacEncoder audioEncoder;
    private AudioCapture audioCapture;
    private Surface surface;
    private MediaFormat audioFormat = null;
    /**
     * Track indexes stay -1 until startMuxer adds the tracks.
     */
    private int audioTrackIndex = -1;
    private MediaFormat videoFormat = null;
    private int videoTrackIndex = -1;
    /**
     * Wall-clock estimate for the first video frame, reported through onFinished.
     */
    private long startTimeMs;
    /**
     * Zero means no video frame has been written yet; the audio path waits until it is set.
     */
    private long firstVideoTimeMs;
    private long lastVideoTimeMs;
    /**
     * Last video time recorded at stop(); audio samples at or after it are dropped. Zero means no
     * cutoff.
     */
    private long stopAtMs;
    private long videoEndMs;
    private long audioStartMs;
    /**
     * elapsedRealtime when the first video frame was written; it anchors audio onto the video
     * timeline.
     */
    private long videoBaseRealtimeMs;
    private long lastAudioTimeMs;
    private long audioEndMs;
    private MediaMuxer muxer;
    private RecorderListener listener;
    /**
     * Created in setListener on that thread's looper, so every listener callback runs there.
     */
    private Handler handler; // listener通知用handler

    /**
     * Builds the video encoder with an optional frame rate, I-frame interval and bitrate factor,
     * and wires its output into the muxer. Returns false if the builder yields null.
     */
    private boolean setupVideoEncoder(RecordConfig config) {
        boolean ret = true;
        VideoEncoder.Builder builder = new VideoEncoder.Builder(config.videoWidth, config.videoHeight);
        if (config.gopCycle > 0){
            builder.setFrameRate(config.gopCycle);
        }
        if(config.iFrameInterval > 0){
            builder.setIFrameInterval(config.iFrameInterval);
        }
        if(config.bitsPerPixel > 0){
            builder.setBitrateFactor(config.bitsPerPixel);
        }
        videoEncoder = builder.build();
        if (videoEncoder != null) {
            videoEncoder.setListener(new MediaEncoder.EncoderListener() {
                @Override
                public void onOutputBuffer(MediaEncoder encoder, ByteBuffer buffer, MediaCodec.BufferInfo info) {
                    // Output outside RECORDING and FINALIZE_RECORDING is dropped.
                    if (state != RecorderState.RECORDING && state != RecorderState.FINALIZE_RECORDING) {
                        return;
                    }
                    synchronized (MovieRecorder.this) {
                        // Also drops buffers before the muxer exists and any with a time of 0 or
                        // less.
                        if (muxer != null && buffer != null && info.presentationTimeUs > 0) {
                            if(firstVideoTimeMs == 0){
                                // Tries each clock in turn. The first one whose current value in
                                // microseconds exceeds the timestamp is taken as its source, and
                                // the frame's age on that clock is subtracted from wall time. For
                                // example, a frame 40 ms old gives currentTimeMillis minus 40.
                                if (info.presentationTimeUs < System.nanoTime() / 1000) {  // System.nanoTime (microsec)
                                    startTimeMs = System.currentTimeMillis() - (System.nanoTime() / 1000 - info.presentationTimeUs) / 1000;
                                } else if (info.presentationTimeUs < SystemClock.uptimeMillis() * 1000) { // uptimeMillis (microsec)
                                    startTimeMs = System.currentTimeMillis() - (SystemClock.uptimeMillis() - info.presentationTimeUs / 1000);
                                } else if (info.presentationTimeUs < SystemClock.elapsedRealtime() * 1000) { // elapsedRealtime (microsec)
                                    startTimeMs = System.currentTimeMillis() - (SystemClock.elapsedRealtime() - info.presentationTimeUs / 1000);
                                } else {
                                    startTimeMs = info.presentationTimeUs /1000; // unknown clock
                                }
                                firstVideoTimeMs = info.presentationTimeUs /1000;
                                // Pairs the first frame's time with elapsedRealtime so audio can
                                // later be mapped onto the video timeline.
                                videoBaseRealtimeMs = SystemClock.elapsedRealtime();
                            }
                            lastVideoTimeMs = info.presentationTimeUs /1000;
                            // Runs under the recorder lock, so it cannot interleave with audio
                            // writes or with stopMuxer clearing the muxer.
                            muxer.writeSampleData(videoTrackIndex, buffer, info);
                        }
                    }
                }

                @Override
                public void onEndOfStream(MediaEncoder encoder) {
                    // Both encoders' EOS handlers call stopMuxer; only the call that finds both at
                    // output EOS stops the muxer.
                    videoEndMs = lastVideoTimeMs;
                    stopMuxer();
                }

                @Override
                public void onFormatChanged(MediaEncoder encoder, MediaFormat format) {
                    // The encoder that reports its format second starts the muxer; isReadyForMuxer
                    // returns false once the muxer exists.
                    videoFormat = format;
                    if (isReadyForMuxer()) {
                        startMuxerAndNotify();
                    }
                }

                @Override
                public void onEncoderError(MediaEncoder encoder) {
                    if(listener != null) {
                        // Posted so the listener runs on the thread that set it; handler is set
                        // whenever listener is, since setListener assigns both.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(ErrorType.VideoEncoderError);
                            }
                        });
                    }
                }
            });
        } else {
            AppLogger.logError(TAG, "video encoder setup failed.");
            ret = false;
        }
        return ret;
    }

    private boolean setupVideoInput(RecordConfig config) {
        boolean ret = false;

        if (videoEncoder != null)
            surface = videoEncoder.getInputSurface();
        if (surface != null)
            ret = true;
        if (!ret) {
            AppLogger.logError(TAG, "video input source setup failed.");
        }
        return ret;
    }

    /**
     * Builds the AAC encoder, sends its output into the muxer on the video timeline, and feeds it
     * from AudioCapture.
     */
    private boolean setupAudioEncoder(RecordConfig config) {
        boolean ret;

        AacEncoder.FormatBuilder builder = new AacEncoder.FormatBuilder(config.sampleRate, config.channelCount);
        audioEncoder = builder.build();

        if (audioEncoder != null) {
            ret = true;
            audioEncoder.setListener(new MediaEncoder.EncoderListener() {
                @Override
                public void onOutputBuffer(MediaEncoder encoder, ByteBuffer buffer, MediaCodec.BufferInfo info) {
                    if (state != RecorderState.RECORDING && state != RecorderState.FINALIZE_RECORDING) {
                        return;
                    }

                    // audio timestamps are aligned to the video timeline
                    if(audioStartMs == 0){
                        // Audio is held back until the first video frame has fixed the base.
                        if(firstVideoTimeMs == 0){
                            return;
                        }
                        // The two elapsedRealtime reads cancel out apart from the time between
                        // them, leaving firstVideoTimeMs - videoBaseRealtimeMs +
                        // presentationTimeUs / 1000. This works because the input provider stamps
                        // audio with elapsedRealtimeNanos. For example, first video at 5000 ms
                        // with realtime 100000 and audio at 100200000 us gives 5200.
                        audioStartMs = firstVideoTimeMs + (SystemClock.elapsedRealtime() - videoBaseRealtimeMs) - (SystemClock.elapsedRealtime() - info.presentationTimeUs /1000);
                    }
                    long calcTs = firstVideoTimeMs + (SystemClock.elapsedRealtime() - videoBaseRealtimeMs) - (SystemClock.elapsedRealtime() - info.presentationTimeUs /1000);

                    // Samples from stopAtMs onward are dropped so the audio does not run past the
                    // last video frame seen at stop.
                    if(stopAtMs==0 || (calcTs < stopAtMs)) {
                        // Rewrites the timestamp in place so the muxer writes it on the video
                        // timeline.
                        info.presentationTimeUs = calcTs * 1000;
                        lastAudioTimeMs = calcTs;

                        synchronized (MovieRecorder.this) {
                            if (muxer != null && buffer != null) {
                                muxer.writeSampleData(audioTrackIndex, buffer, info);
                            }
                        }
                    }
                }

                @Override
                public void onEndOfStream(MediaEncoder encoder) {
                    audioEndMs = lastAudioTimeMs;
                    stopMuxer();
                }

                @Override
                public void onFormatChanged(MediaEncoder encoder, MediaFormat format) {
                    audioFormat = format;
                    if (isReadyForMuxer()) {
                        startMuxerAndNotify();
                    }
                }

                @Override
                public void onEncoderError(MediaEncoder encoder) {
                    if(listener != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(ErrorType.AudioEncoderError);
                            }
                        });
                    }
                }
            });
            audioEncoder.setInputProvider(new MediaEncoder.InputProvider() {
                @Override
                public MediaCodec.BufferInfo provideInput(ByteBuffer buffer) {
                    MediaCodec.BufferInfo bufInfo = new MediaCodec.BufferInfo();

                    // Spins until a read returns bytes. If recording leaves RECORDING or the
                    // capture is gone, it leaves with a zero-size BufferInfo, which the encoder
                    // queues as an empty buffer.
                    while (true) {
                        if (state != RecorderState.RECORDING)
                            break;
                        // Copied to a local because stop() nulls the field from another thread.
                        AudioCapture capture = audioCapture;
                        if (capture == null)
                            break;
                        int n = capture.read(buffer);
                        if (n > 0) {
                            // Back-dates the chunk to its first sample. For example, 1764 mono
                            // bytes at 44100 Hz move it 20000 us earlier than now.
                            long usec = SystemClock.elapsedRealtimeNanos() / 1000 - capture.byteCountToUs(n);
                            bufInfo.set(0, n, usec, MediaCodec.BUFFER_FLAG_KEY_FRAME);
                            break;
                        }
                    }
                    return bufInfo;
                }
            });
        } else {
            AppLogger.logError(TAG, "audio encoder setup failed.");
            ret = false;
        }
        return ret;
    }

    private boolean setupAudioInput(RecordConfig config) {
        audioCapture = new AudioCapture(config.sampleRate, config.channelCount);
        boolean ret = audioCapture != null ? true : false;
        if (!ret) {
            AppLogger.logError(TAG, "audio input source setup failed.");
        }
        return ret;
    }

    /**
     * Creates the MP4 muxer under the recorder lock and adds the audio track, then the video
     * track, before starting it. An IOException is posted to the listener as StartRecordFailed.
     */
    private boolean startMuxer() {
        try {
            synchronized (MovieRecorder.this) {
                muxer = new MediaMuxer(config.outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                muxer.setOrientationHint((int) (config.orientation * 360));
                audioTrackIndex = muxer.addTrack(audioFormat);
                videoTrackIndex = muxer.addTrack(videoFormat);
                muxer.start();
            }
        } catch (IOException e) {
            AppLogger.logError(TAG, "MediaMuxer create failed. " + e.getMessage());
            if(listener!= null){
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(ErrorType.StartRecordFailed);
                    }
                });
            }
        }
        return true;
    }

    private boolean isReadyForMuxer() {
        if (muxer == null && audioFormat != null && videoFormat != null)
            return true;
        else
            return false;
    }

    private void startMuxerAndNotify() {
        AppLogger.logDebug(TAG, "Muxer start.");
        startMuxer();
        // onStarted is posted only if recording is still in progress when the second format
        // arrives.
        if (listener != null && state == RecorderState.RECORDING){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onStarted();
                }
            });
        }
    }

    /**
     * Acts only in FINALIZE_RECORDING with both encoders at output EOS, so the first EOS handler
     * to arrive leaves the muxer running.
     */
    private void stopMuxer() {
        synchronized (MovieRecorder.this) {
            if (state == RecorderState.FINALIZE_RECORDING) {
                if ((audioEncoder != null && audioEncoder.isOutputEos()) && (videoEncoder != null && videoEncoder.isOutputEos())) {
                    AppLogger.logDebug(TAG, "muxer stop");
                    AppLogger.logDebug(TAG, "video between " + firstVideoTimeMs + " and " + videoEndMs);
                    AppLogger.logDebug(TAG, "audio between " + audioStartMs + " and " + audioEndMs);
                    boolean isSuccess = true;
                    synchronized (MovieRecorder.this) {
                        // With no muxer, this returns before any listener callback and before the
                        // scheduled release.
                        if (muxer == null) {
                            return;
                        }
                        try{
                            muxer.stop();
                            muxer.release();
                        }catch(IllegalStateException e){
                            AppLogger.logError(TAG, "[exitRecording] Failed to stop the muxer.");
                            isSuccess = false;
                        }
                        muxer = null;
                    }
                    if(listener != null) {
                        if(isSuccess) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onFinished(startTimeMs);
                                }
                            });
                        } else {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onError(ErrorType.MuxerStopFailed);
                                }
                            });
                        }
                    }
                    // new Handler() binds to the current thread's looper, here an encoder's
                    // handler thread, so release() runs after this callback returns rather than
                    // inside the encoder callback it tears down.
                    Handler tmpHandler = new Handler();
                    tmpHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            release();
                        }
                    });
                }
            }
        }
    }

    public MovieRecorder() {}

    public Surface getInputSurface() {
        return surface;
    }

    /**
     * Must be called on a thread with a Looper, since new Handler() binds to it; all listener
     * callbacks are posted there.
     */
    public void setListener(RecorderListener l) {
        listener = l;
        handler = new Handler();
    }

    /**
     * Works only from IDLE and refuses an existing output file. On any other failure, everything
     * built so far is released.
     */
    public boolean prepare(RecordConfig config) {
        boolean ret = false;

        AppLogger.logInfo(TAG, "setup config:" + config.toString());
        if (state != RecorderState.IDLE) {
            AppLogger.logError(TAG, "invalid state. state:" + state.name());
        } else if (config.isValid()) {
            File f = new File(config.outputPath);
            if (f.exists()) {
                AppLogger.logError(TAG, "file exists. path:" + config.outputPath);
                return false;
            }
            f.getParentFile().mkdirs();

            this.config = config;

            // Clears formats and track indexes so isReadyForMuxer waits for fresh formats from
            // this run's encoders.
            audioFormat = null;
            audioTrackIndex = -1;
            videoFormat = null;
            videoTrackIndex = -1;

            ret = true;
            // Each step runs only if the previous one succeeded; the video input needs the
            // encoder's Surface.
            if (ret)
                ret = setupVideoEncoder(config);
            if (ret)
                ret = setupVideoInput(config);
            if (ret)
                ret = setupAudioEncoder(config);
            if (ret)
                ret = setupAudioInput(config);
        } else {
            AppLogger.logError(TAG, "config validation error.");
        }

        if (ret) {
            state = RecorderState.READY;
        } else {
            AppLogger.logError(TAG, "setup failed.");
            release();
        }
        return ret;
    }

    /**
     * Frees each resource only if present and then nulls it, so a second call finds nothing to
     * free and just sets IDLE.
     */
    public synchronized void release() {
        AppLogger.logDebug(TAG, "release start.");
        if (surface != null) {
            surface.release();
            surface = null;
        }
        if (videoEncoder != null) {
            AppLogger.logDebug(TAG, "call mVideoEncoder#release");
            videoEncoder.release();
            AppLogger.logDebug(TAG, "end mVideoEncoder#release");
            videoEncoder = null;
        }
        if (audioEncoder != null) {
            AppLogger.logDebug(TAG, "call mAudioEncoder#release");
            audioEncoder.release();
            AppLogger.logDebug(TAG, "end mAudioEncoder#release");
            audioEncoder = null;
        }
        if (audioCapture != null) {
            audioCapture.stop();
            audioCapture = null;
        }
        if (muxer != null) {
            try {
                muxer.release();
            } catch (java.lang.IllegalStateException e) {
                AppLogger.logError(TAG, "[release] Failed to stop the muxer.");
            }
            muxer = null;
        }
        state = RecorderState.IDLE;
        AppLogger.logDebug(TAG, "release end.");
    }

    public boolean start() {
        boolean ret = false;

        if (state != RecorderState.READY) {
            AppLogger.logError("invalid state. state:" + state.name());
            return false;
        }
        // Zero in each of these fields means not yet seen, which the encoder callbacks rely on.
        startTimeMs = 0;
        firstVideoTimeMs = 0;
        lastVideoTimeMs = 0;
        stopAtMs = 0;
        videoEndMs = 0;
        audioStartMs = 0;
        videoBaseRealtimeMs = 0;
        lastAudioTimeMs = 0;
        audioEndMs = 0;
        // Set before the encoders start so their first output and the audio provider are not
        // rejected.
        state = RecorderState.RECORDING;
        ret = videoEncoder.start();
        if (ret)
            ret = audioEncoder.start();
        if (ret)
            ret = audioCapture.start();
        // A failed start releases everything and returns to IDLE, so prepare() is needed again.
        if (!ret){
            AppLogger.logError(TAG, "start record failed.");
            release();
            state = RecorderState.IDLE;
        }
        return ret;
    }

    public void stop() {
        if (state != RecorderState.RECORDING) {
            AppLogger.logError(TAG, "invalid state. state:" + state.name());
            return;
        }
        // Leaving RECORDING first ends the audio provider's read loop and stops onStarted from
        // being posted.
        state = RecorderState.FINALIZE_RECORDING;
        audioEncoder.stop();
        // Fixed after the audio EOS request, so audio still in the codec is cut at the last video
        // frame written by this point.
        stopAtMs = lastVideoTimeMs;
        videoEncoder.stop();
        audioCapture.stop();
        audioCapture = null;
        state = RecorderState.FINALIZE_RECORDING;
    }

    @Override
    protected void finalize() throws Throwable {
        this.release();
        super.finalize();
    }
}

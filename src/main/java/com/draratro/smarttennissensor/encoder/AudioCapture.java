/*
 * Wraps an AudioRecord that captures 16-bit PCM from the camcorder source. start() creates and
 * starts the recorder, read() pulls bytes into the caller's buffer, and stop() releases it and
 * clears the field. start, read and stop are synchronized, so a read on an encoder thread cannot
 * overlap a stop from another thread. byteCountToUs converts a byte count into the playing time it
 * represents.
 */
package com.draratro.smarttennissensor.encoder;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;

import com.draratro.smarttennissensor.util.AppLogger;

import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
final class AudioCapture {
    private static final String TAG = AudioCapture.class.getSimpleName();

    private int sampleRate = 44100;
    private int channels = 1;
    private int bufferSize;
    private static int bufferMultiplier = 2;

    private AudioRecord recorder;

    AudioCapture(int sampleRate, int numOfChannels) {
        this.sampleRate = sampleRate;
        this.channels = numOfChannels;
    }

    /**
     * Unsupported channel counts are logged and fall back to mono.
     */
    private int toChannelConfig(int sampleNum) {
        switch (sampleNum) {
            case 1:
                return AudioFormat.CHANNEL_IN_MONO;
            case 2:
                return AudioFormat.CHANNEL_IN_STEREO;
            default:
                AppLogger.logError("invalid case:" + sampleNum);
                break;
        }
        return AudioFormat.CHANNEL_IN_MONO;
    }

    synchronized int read(ByteBuffer buffer) {
        if (recorder != null)
            return recorder.read(buffer, buffer.remaining() > bufferSize ? bufferSize : buffer.remaining());

        return 0;
    }

    public long byteCountToUs(int byteNum) {
        // Bytes divided by channels and by 2 bytes per sample give frames. For example, 1764 bytes
        // mono at 44100 Hz is 882 frames, which is 0.02 s or 20000 us.
        return Double.valueOf((byteNum / (double) channels) / (double) 2 / (double) sampleRate * 1000.0d * 1000.0d).longValue();
    }

    synchronized boolean start() {
        if (recorder != null) {
            AppLogger.logError(TAG, "already started.");
            return false;
        }
        bufferSize = AudioRecord.getMinBufferSize(sampleRate, toChannelConfig(channels), AudioFormat.ENCODING_PCM_16BIT);
        // The recorder's internal buffer is twice the minimum size, while each read requests at
        // most one minimum size.
        recorder = new AudioRecord(MediaRecorder.AudioSource.CAMCORDER, sampleRate, toChannelConfig(channels), AudioFormat.ENCODING_PCM_16BIT, bufferSize * bufferMultiplier);
        recorder.startRecording();
        return true;
    }

    synchronized void stop() {
        if (recorder == null) {
            AppLogger.logError(TAG, "illegal state. not started.");
            return;
        }
        recorder.stop();
        recorder.release();
        recorder = null;
    }
}

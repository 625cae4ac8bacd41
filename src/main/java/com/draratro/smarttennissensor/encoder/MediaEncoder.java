/*
 * Base for asynchronous MediaCodec encoders. prepare() starts a HandlerThread, creates and
 * configures the codec on it so the codec callbacks arrive there, and blocks the caller until that
 * setup reports back. After start(), the codec pulls input through the InputProvider and pushes
 * encoded buffers, format changes, end of stream and fatal errors to the EncoderListener. stop()
 * only raises an input end-of-stream flag: the next input slot carries the EOS flag, and when EOS
 * reaches the output the codec stops itself. release() tears down the codec and the thread.
 */
package com.draratro.smarttennissensor.encoder;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.draratro.smarttennissensor.util.AppLogger;

import java.io.IOException;
import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
abstract class MediaEncoder extends MediaCodec.Callback {
    /**
     * Taken from the runtime class, so each subclass logs under its own name.
     */
    private final String TAG = getClass().getSimpleName();

    private HandlerThread handlerThread;
    protected Handler handler;

    protected EncoderListener listener;
    protected MediaCodec codec;
    protected MediaFormat format;
    /**
     * Set by signalEndOfStream and checked in onInputBufferAvailable when the next input slot
     * arrives; start() clears it.
     */
    private boolean inputEos;
    /**
     * Set once the encoded EOS buffer is seen; MovieRecorder polls it through isOutputEos to
     * decide when both tracks are finished.
     */
    protected boolean outputEos;
    protected InputProvider inputProvider;
    /**
     * Presentation time of the last buffer passed to the listener; later buffers with an equal or
     * earlier time are dropped.
     */
    protected long lastTimestampUs = 0;

    interface EncoderListener {

        void onOutputBuffer(MediaEncoder encoder, ByteBuffer buffer, MediaCodec.BufferInfo info);

        void onEndOfStream(MediaEncoder encoder);

        void onFormatChanged(MediaEncoder encoder, MediaFormat format);

        void onEncoderError(MediaEncoder encoder);
    }

    interface InputProvider {
        /**
         * Fills the buffer and returns its offset, size, timestamp and flags. A null result makes
         * the encoder queue an empty buffer.
         */
        MediaCodec.BufferInfo provideInput(ByteBuffer buffer);
    }

    MediaEncoder(MediaFormat format) {
        this.format = format;
    }

    void setListener(EncoderListener listener) {
        this.listener = listener;
    }

    void setInputProvider(InputProvider provider) {
        inputProvider = provider;
    }

    /**
     * Returns true once the setup task has notified, even if codec creation failed, in which case
     * a later start() finds no codec and returns false. Returns false if a codec already exists,
     * the format is null, or the wait is interrupted.
     */
    protected boolean prepare() {
        boolean ret = false;

        synchronized (this) {
            AppLogger.logInfo(TAG, "setup");
            if (codec != null) {
                AppLogger.logError(TAG, "already created media codec.");
                return false;
            }
            if (format == null) {
                AppLogger.logError(TAG, "illegal state. media format is null.");
                return false;
            }

            handlerThread = new HandlerThread(getClass().getSimpleName());
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
            // Runs on the handler thread so the codec and its callbacks belong to that looper.
            // Every failure is logged and, if a listener is set, reported to it.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    MediaCodecList list = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
                    String name = list.findEncoderForFormat(format);

                    if (name != null) {
                        AppLogger.logDebug(TAG, "encoder type:" + name);
                        try {
                            codec = MediaCodec.createByCodecName(name);
                            codec.setCallback(MediaEncoder.this);
                            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                            AppLogger.logDebug(TAG, "encoder setup done. type:" + codec.getName());
                        } catch (MediaCodec.CodecException e) {
                            AppLogger.logError(TAG, "media codec crate failed. encoder:" + name + " exception:" + e.getMessage());
                            if (listener != null)
                                listener.onEncoderError(MediaEncoder.this);
                        } catch (IOException e) {
                            AppLogger.logError(TAG, "media codec crate failed. encoder:" + name + " exception:" + e.getMessage());
                            if (listener != null)
                                listener.onEncoderError(MediaEncoder.this);
                        }
                    } else {
                        AppLogger.logError(TAG, "encoder codec not found. MediaFormat:" + format);
                        if (listener != null)
                            listener.onEncoderError(MediaEncoder.this);
                    }
                    // The caller holds this monitor from before the post until wait() releases it,
                    // so this notify cannot run before the wait begins.
                    synchronized (MediaEncoder.this) {
                        MediaEncoder.this.notify();
                    }
                }
            });
            // wait until the codec setup on the handler thread has finished
            synchronized (MediaEncoder.this) {
                try {
                    wait();
                    ret = true;
                } catch (InterruptedException e) {
                }
            }
        }
        return ret;
    }

    synchronized boolean start() {
        boolean ret = false;

        AppLogger.logInfo(TAG, "start");
        if (codec == null) {
            AppLogger.logError(TAG, "illegal state. MediaCodec no prepare.");
            return false;
        }
        // Resets per-stream state before codec.start so this run's callbacks see no leftover EOS
        // flags or timestamp.
        inputEos = false;
        outputEos = false;
        lastTimestampUs = 0;
        codec.start();
        AppLogger.logInfo(TAG, "start end");
        ret = true;
        return ret;
    }

    void stop() {
        AppLogger.logInfo(TAG, "stop");
        if (codec == null) {
            AppLogger.logError(TAG, "illegal state. MediaCodec no prepare.");
            return;
        }
        // The codec is not stopped here; it stops itself once the EOS buffer comes out in
        // onOutputBufferAvailable.
        signalEndOfStream();
    }

    protected void signalEndOfStream() {
        AppLogger.logDebug(TAG, "sendEOS");
        inputEos = true;
    }

    boolean isOutputEos() {
        return outputEos;
    }

    protected synchronized void release() {
        AppLogger.logDebug(TAG, "release start.");
        if (codec != null) {
            // A failing stop is logged, and release still runs in the finally block.
            try {
                codec.stop();
            } catch (java.lang.IllegalStateException e) {
                AppLogger.logError(TAG, "[release] failed codec stop (IllegalStateException)");
            } finally {
                try {
                    codec.release();
                } catch (java.lang.IllegalStateException e) {
                    AppLogger.logError(TAG, "[release] failed codec release (IllegalStateException)");
                }
            }
            codec = null;
        }

        if (handler != null) {
            // Drops any pending setup task before the thread is asked to quit.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (handlerThread != null) {
            handlerThread.quitSafely();
            handlerThread = null;
        }
        AppLogger.logDebug(TAG, "release end.");
    }

    @Override
    public void onError(MediaCodec codec, MediaCodec.CodecException e) {
        // Recoverable errors restart the codec with the configured format; transient errors are
        // ignored and retried by the codec itself.
        if (e.isRecoverable()) {
            {
                this.codec.stop();
                this.codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                this.codec.start();
            }
        } else if (!e.isTransient()) {
            if (listener != null)
                listener.onEncoderError(this);
        }
    }

    @Override
    public void onInputBufferAvailable(MediaCodec codec, int index) {
        // Called on the handler thread whenever the codec frees an input slot. The buffer is
        // cleared so the provider writes from position 0.
        ByteBuffer buffer = codec.getInputBuffer(index);
        buffer.clear();
        if (inputEos) {
            // The EOS buffer is empty and stamped with the current System.nanoTime in
            // microseconds.
            long ts = System.nanoTime() / 1000;
            codec.queueInputBuffer(index, 0, 0, ts, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            return;
        } else if (inputProvider != null) {
            // The provider may block; MovieRecorder's provider loops until audio bytes arrive or
            // recording leaves the RECORDING state.
            MediaCodec.BufferInfo info = inputProvider.provideInput(buffer);
            if (info != null)
                codec.queueInputBuffer(index, info.offset, info.size, info.presentationTimeUs, info.flags);
            else
                codec.queueInputBuffer(index, 0, 0, 0, 0);
            return;
        }
    }

    @Override
    public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
        // Ignores callbacks after release() has nulled the codec, and everything after the output
        // EOS.
        if (this.codec == null)
            return;
        if (outputEos) {
            return;
        }
        try {
            if (index >= 0) {
                ByteBuffer buffer = codec.getOutputBuffer(index);
                // Only strictly increasing timestamps are forwarded. For example, a buffer stamped
                // 0 right after start is skipped, because lastTimestampUs starts at 0 and 0 < 0 is
                // false.
                if (listener != null && lastTimestampUs < info.presentationTimeUs) {
                    lastTimestampUs = info.presentationTimeUs;
                    listener.onOutputBuffer(this, buffer, info);
                } else {
                    AppLogger.logInfo(TAG, "[onOutputBufferAvailable] skip. timestamp:" + info.presentationTimeUs + " mPrevTimestampUs:" + lastTimestampUs);
                }
                if (this.codec == null) {
                    AppLogger.logError(TAG, "[onOutputBufferAvailable] skip mCodec.releaseOutputBuffer (mCodec==null)");
                    throw new IllegalStateException();
                }
                // Each output buffer goes back to the codec whether or not it was forwarded.
                this.codec.releaseOutputBuffer(index, false);
            }
            // The EOS flag can arrive on a buffer that was also forwarded; the codec is stopped
            // before the listener is told.
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                outputEos = true;
                if (this.codec == null) {
                    AppLogger.logError(TAG, "[onOutputBufferAvailable] skip mCodec.stop (mCodec==null)");
                    throw new IllegalStateException();
                }
                this.codec.stop();
                if (listener != null)
                    listener.onEndOfStream(this);
            }

        } catch (IllegalStateException e) {
            AppLogger.logError(TAG, "[onOutputBufferAvailable] mCodec:IllegalState");
            return;
        }
    }

    @Override
    public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
        AppLogger.logDebug(TAG, "onOutputFormatChanged format:" + format);
        // The configured format is kept for a recoverable-error restart, since the output format
        // lacks encoder keys such as the bitrate.

        if (listener != null)
            listener.onFormatChanged(this, format);
    }
}

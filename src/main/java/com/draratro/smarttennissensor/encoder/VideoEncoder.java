/*
 * Wraps a MediaCodec H.264 encoder that takes frames from an input Surface rather than from byte
 * buffers. The Builder turns size, frame rate, key-frame interval and a bitrate factor into a
 * MediaFormat, and the constructor prepares the codec and creates the Surface right away. Ending a
 * stream posts signalEndOfInputStream to the handler and schedules a forced stop two seconds
 * later. onOutputBufferAvailable cancels that stop once outputEos is true.
 */
package com.draratro.smarttennissensor.encoder;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import com.draratro.smarttennissensor.util.AppLogger;

/**
 * エンコーダクラス
 */
@TargetApi(value = Build.VERSION_CODES.LOLLIPOP_MR1)
final
class VideoEncoder extends MediaEncoder {

    // ログ用タグ
    private static final String TAG = VideoEncoder.class.getSimpleName();

    // 入力画像バッファのサーフェス
    private Surface inputSurface;

    /**
     * Fallback stop. If the codec has not yet reported end of stream, it marks the stream ended,
     * stops the codec and notifies the listener; with a null codec it only sets the flag.
     */
    private Runnable stop = new Runnable() {
        @Override
        public void run() {
            if (!outputEos) {
                AppLogger.logDebug(TAG, "Force encode stop");
                outputEos = true;
                if (null != codec) {
                    codec.stop();

                    if (null != listener) {
                        listener.onEndOfStream(VideoEncoder.this);
                    }
                }
            }
        }
    };

    /**
     * コンストラクタ
     */
    VideoEncoder(MediaFormat format) {
        super(format);
        // The result of prepare is ignored, so a failed preparation leaves inputSurface null and
        // getInputSurface returns null.
        prepare(); // エンコーダの準備を行う
    }

    @Override
    protected boolean prepare() {
        // コーデックの準備は親クラスへ
        boolean isPrepared = super.prepare();

        // 成功したら入力サーフェスを生成
        if (isPrepared) {
            inputSurface = codec.createInputSurface();
        }

        return isPrepared;
    }

    @Override
    protected void signalEndOfStream() {
        AppLogger.logDebug(TAG, "sendEOS");
        if (null != handler) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Surfaceを入力バッファとして使っている場合は、直接入力サーフェスに対してEOSを通知
                    if (null != codec) {
                        codec.signalEndOfInputStream();
                    }
                }
            });
            // The delay is 2000 ms; if no end-of-stream output has arrived by then, the stop
            // runnable ends the stream itself.
            handler.postDelayed(stop, 2000);
        }
    }

    /**
     * 入力サーフェス取得
     * @return 入力サーフェス
     */
    Surface getInputSurface() {
        AppLogger.logDebug(TAG, "getInputSurface");
        return inputSurface;
    }

    @Override
    public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
        super.onOutputBufferAvailable(codec, index, info);

        if (outputEos) {
            AppLogger.logDebug(TAG, "onOutputBufferAvailable End of stream.");
        }

        // The callback is removed only once outputEos is set, which keeps the forced stop pending
        // while normal output is still flowing.
        if (outputEos && null != handler) {
            handler.removeCallbacks(stop);
        }
    }

    static class Builder {
        int width;
        int height;
        /**
         * Key-frame interval in seconds, as MediaFormat.KEY_I_FRAME_INTERVAL expects.
         */
        int iFrameInterval = 1;
        float frameRate = 10;
        float bitrateFactor = 0.175f;

        Builder(int width, int height) {
            this.width = width;
            this.height = height;
        }

        Builder setFrameRate(float frameRate) {
            this.frameRate = frameRate;
            return this;
        }

        Builder setIFrameInterval(int iFrameInterval) {
            this.iFrameInterval = iFrameInterval;
            return this;
        }

        VideoEncoder build() {
            // H.264フォーマット指定
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);   // サーフェスを使う
            format.setFloat(MediaFormat.KEY_FRAME_RATE, frameRate);          // フレームレート
            // The bitrate uses a fixed 29.97 instead of frameRate, so setFrameRate does not change
            // it. For example, 1280x720 with the default factor 0.175 gives about 4,833,561 bits
            // per second.
            format.setInteger(MediaFormat.KEY_BIT_RATE,
                    (int)(height * width * 29.97f * bitrateFactor));    // ビットレート
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval); // IFRAME間隔

            return new VideoEncoder(format);
        }

        Builder setBitrateFactor(float bitrateFactor) {
            this.bitrateFactor = bitrateFactor;
            return this;
        }
    }
}

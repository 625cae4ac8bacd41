/*
 * Builds an AAC audio encoder from a sample rate and channel count. The nested builder assembles
 * the MediaFormat, and the private constructor passes it to the base class and prepares the codec
 * immediately. The codec is therefore created and configured during construction, before a
 * listener can be set, so setup errors at that point are only logged.
 */
package com.draratro.smarttennissensor.encoder;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.MediaFormat;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
final class AacEncoder extends MediaEncoder {
    private static final String TAG = AacEncoder.class.getSimpleName();

    private AacEncoder(MediaFormat format) {
        super(format);
        prepare();
    }

    static class FormatBuilder {
        int sampleRate = 0;
        int channelCount = 0;

        FormatBuilder(int sampleRate, int channelCount) {
            this.sampleRate = sampleRate;
            this.channelCount = channelCount;        // 1:MONO 2:STEREO
        }

        AacEncoder build() {
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channelCount);

            if (channelCount == 1)
                format.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_MONO);
            else
                format.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_STEREO);

            // For example, 44100 Hz stereo gives 44100 * 2 * 2 = 176400.
            int bitrate = sampleRate * channelCount * 2; // sample rate * channel count (MONO or STEREO) * 2
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            return new AacEncoder(format);
        }
    }
}

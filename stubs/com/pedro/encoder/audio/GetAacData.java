/*
 * Stand-in for com.pedro.encoder.audio.GetAacData of the pedro encoder library (not served by Maven
 * Central): what the AAC encoder hands on.
 */
package com.pedro.encoder.audio;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

public interface GetAacData {

    /** One raw AAC frame (no ADTS header). */
    void getAacData(ByteBuffer aacBuffer, MediaCodec.BufferInfo info);

    void onAudioFormat(MediaFormat mediaFormat);
}

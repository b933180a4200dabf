/*
 * Stand-in for com.pedro.encoder.video.GetVideoData of the pedro encoder library (not served by
 * Maven Central): what the H.264 encoder hands on.
 */
package com.pedro.encoder.video;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

public interface GetVideoData {

    /** The H.264 parameter sets, once the codec has made them. */
    void onSpsPps(ByteBuffer sps, ByteBuffer pps);

    /** The H.265 parameter sets; an H.264 encoder does not call it. */
    void onSpsPpsVps(ByteBuffer sps, ByteBuffer pps, ByteBuffer vps);

    /** One encoded access unit. */
    void getVideoData(ByteBuffer h264Buffer, MediaCodec.BufferInfo info);

    void onVideoFormat(MediaFormat mediaFormat);
}

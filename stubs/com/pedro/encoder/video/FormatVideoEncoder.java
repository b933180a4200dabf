/*
 * Stand-in for com.pedro.encoder.video.FormatVideoEncoder of the pedro encoder library (not served
 * by Maven Central): how frames reach the H.264 encoder.
 */
package com.pedro.encoder.video;

import android.media.MediaCodecInfo;

/**
 * SURFACE: the encoder draws from its input surface (Camera2 through the GL view). YUV420SEMIPLANAR:
 * NV21 frames are handed in (Camera1 preview frames) and converted to the codec's NV12.
 */
public enum FormatVideoEncoder {
    SURFACE(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface),
    YUV420SEMIPLANAR(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);

    private final int colorFormat;

    FormatVideoEncoder(int colorFormat) {
        this.colorFormat = colorFormat;
    }

    /** The MediaCodec colour format of this input kind. */
    public int getColorFormat() {
        return colorFormat;
    }
}

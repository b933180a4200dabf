/*
 * Contract for a live streamer: configure it, prepare it, then start and stop a stream to a URL,
 * with camera input given as frames or through a surface.
 */
package com.syrovik.androidsdk.livestreaming;

import android.view.Surface;

import androidx.annotation.NonNull;

public interface ILiveStreamer {
    void configure(@NonNull LiveStreamer.Config config);

    void postCamera1Frame(byte[] frameData);
    Surface getInputSurface();

    boolean prepare();
    void startStream(@NonNull String url);
    void stopStream();

    boolean isStreaming();
}

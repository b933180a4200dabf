package com.syrovik.androidsdk.callbacks;

/**
 * Live stream events; errors come through {@link IErrorCallback#error(Throwable)}.
 */
public interface ILiveStreamingCallback extends IErrorCallback {

    /**
     * Tells that the live stream started.
     */
    void streamingStarted();

    /**
     * Tells that the live stream stopped.
     */
    void streamingStopped();
}

package com.syrovik.androidsdk.xamarin.delegates;

/**
 * Upload event hook of the video service, for hosts that take plain delegates instead of callbacks.
 */
public interface IVideoFileDelegate {
    /**
     * Called with the name of the file the event concerns.
     */
    void update(String fileName);
}

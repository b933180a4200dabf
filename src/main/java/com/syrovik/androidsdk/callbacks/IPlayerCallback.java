package com.syrovik.androidsdk.callbacks;

/**
 * A player needs permission and load or cancel notices in addition to its playback events.
 */
public interface IPlayerCallback extends ICommonCallback, IPermissionsCallback {
    /**
     * Tells that player finished playing video.
     */
    void ended();

    /**
     * Tells that player paused.
     */
    void paused();

    /**
     * Tells that player playing now.
     */
    void playing();

    /**
     * Tells that player ready to play video.
     */
    void readyToPlay();

    /**
     * Tells that player seeks video.
     *
     * @param position new position of playback
     */
    void seek(long position);
}

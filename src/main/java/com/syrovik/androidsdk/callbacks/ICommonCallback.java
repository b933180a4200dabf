package com.syrovik.androidsdk.callbacks;

/**
 * A base for player, recorder and file selector callbacks. It adds cancel and load notices to
 * error reporting.
 */
public interface ICommonCallback extends IErrorCallback {
    /**
     * Tells that user canceled request.
     */
    void canceledByUser();

    /**
     * Tells that SyrovikAndroidSDK successfully loaded
     */
    void loaded();
}

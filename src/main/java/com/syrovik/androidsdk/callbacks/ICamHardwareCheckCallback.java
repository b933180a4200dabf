package com.syrovik.androidsdk.callbacks;

/**
 * Reports whether the device has a camera. RecorderCallback implements both outcomes as no-ops.
 */
public interface ICamHardwareCheckCallback {
    /**
     * Tells the device has camera module
     */
    void hasCamera();

    /**
     * Tells the device has no camera module
     */
    void noCamera();
}

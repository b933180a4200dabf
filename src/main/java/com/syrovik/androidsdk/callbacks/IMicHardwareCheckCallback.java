package com.syrovik.androidsdk.callbacks;

/**
 * Both methods fire only after every microphone check has finished. Which one is called tells the
 * result.
 */
public interface IMicHardwareCheckCallback {
    /**
     * tells that there are no checks remained running and based on them SDK can
     * decide whether or not it has microphone connected to the device.
     */
    void hasMicrophone();

    /**
     * tells that there are no checks remained running and based on them SDK can
     * decide whether or not it has microphone connected to the device.
     */
    void noMicrophone();
}

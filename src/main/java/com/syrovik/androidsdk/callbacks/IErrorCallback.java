package com.syrovik.androidsdk.callbacks;

import androidx.annotation.NonNull;

/**
 * The root callback, shared by the common, permission and uploading callbacks.
 */
public interface IErrorCallback {

    /**
     * Tells that error occurred.
     */
    void error(@NonNull Throwable throwable);
}

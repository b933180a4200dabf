/*
 * Every IUploadingCallback method has an empty body, so callers can override only the upload
 * stages they need.
 */
package com.syrovik.androidsdk.callbacks;

import androidx.annotation.NonNull;

public class UploadingCallback implements IUploadingCallback {

    @Override
    public void error(@NonNull Throwable throwable) {
    }

    @Override
    public void processed(@NonNull String token) {
    }

    @Override
    public void processing(@NonNull String token) {
    }

    /**
     * The third parameter is named type here and uploadType in the interface. Overriding matches
     * on parameter types, so the different name has no effect.
     */
    @Override
    public void uploadProgress(@NonNull String token, @NonNull String type, long handledBytes, long amountOfDataSize) {
    }

    @Override
    public void uploaded(@NonNull String token, @NonNull String type) {
    }

    @Override
    public void uploadingStarted(@NonNull String token) {
    }

    @Override
    public void verified(@NonNull String token) {
    }
}

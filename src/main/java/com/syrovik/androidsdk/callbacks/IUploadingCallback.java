package com.syrovik.androidsdk.callbacks;

import androidx.annotation.NonNull;

/**
 * Does not extend ICommonCallback, so uploads have no loaded or canceled notice, only error.
 */
public interface IUploadingCallback extends IErrorCallback {

    /**
     * Tells that file is processed on server side.
     *
     * @param token file embedding token
     */
    void processed(@NonNull String token);

    /**
     * Tells that file is processing on server side.
     *
     * @param token file embedding token
     */
    void processing(@NonNull String token);

    /**
     * Returns progress of uploading file.
     *
     * @param token            file embedding token
     * @param uploadType       type of file upload request
     * @param handledBytes     bytes handled by SDK
     * @param amountOfDataSize amount of bytes need to handle
     */
    void uploadProgress(@NonNull String token, @NonNull String uploadType, long handledBytes, long amountOfDataSize);

    /**
     * Tells that file uploaded.
     *
     * @param token file embedding token
     */
    void uploaded(@NonNull String token, @NonNull String type);

    /**
     * Tells that uploading file started
     *
     * @param token file embedding token
     */
    void uploadingStarted(@NonNull String token);

    /**
     * Tells that file is verified on server side.
     *
     * @param token file embedding token
     */
    void verified(@NonNull String token);
}

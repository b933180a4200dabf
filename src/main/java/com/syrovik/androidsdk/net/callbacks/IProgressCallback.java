package com.syrovik.androidsdk.net.callbacks;

import androidx.annotation.NonNull;

import com.syrovik.androidsdk.net.models.common.MediaRequest;

import java.io.File;

import okhttp3.Callback;

/**
 * Upload callback that adds progress reporting to OkHttp's Callback. Progress is given as raw byte
 * counts, so any percentage has to be worked out by the caller, for example 512 of 2048 bytes is
 * 25%.
 */
public interface IProgressCallback extends Callback {
    /**
     * Callback, with basic progress information, progress in percent needs to be calculated inside
     * of implementing class, comparing totalWritten and total.
     *
     * @param totalWritten - bytes uploaded
     * @param total        - full file size
     * @deprecated
     */
    @Deprecated
    void onProgressUpdate(long totalWritten, long total);

    /**
     * Reports upload progress for a media request.
     *
     * @param mediaRequest - the media request being uploaded
     * @param token        - token of the media
     * @param file         - file of the recorded media
     * @param totalWritten - bytes uploaded so far
     * @param total        - full file size
     */
    void onProgressUpdate(@NonNull MediaRequest mediaRequest, @NonNull String token,
                          @NonNull File file, long totalWritten, long total);

    /**
     * @param token        - token of the media
     * @param file         - file of the recorded media
     * @param totalWritten - bytes uploaded so far
     * @param total        - full file size
     */
    void onProgressUpdate(@NonNull String token, @NonNull File file, long totalWritten, long total);
}

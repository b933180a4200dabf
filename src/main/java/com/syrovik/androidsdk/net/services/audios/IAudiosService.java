/*
 * Callback-style contract for audio media. Each request method returns the OkHttp Call, so the
 * caller can cancel it, and reports its outcome through the given Callback. The three update
 * overloads take a full AudioDetails, an id with a new title, or an id with a map of fields.
 * source and getAudioUrl return a Callable instead, so nothing runs until the caller invokes it.
 */
package com.syrovik.androidsdk.net.services.audios;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syrovik.androidsdk.net.models.audios.AudioDetails;

import java.io.File;
import java.util.Map;
import java.util.concurrent.Callable;

import okhttp3.Call;
import okhttp3.Callback;

public interface IAudiosService {

    Call create(@NonNull File media, @Nullable Map<String, String> data, @NonNull Callback callback);

    Call index(@Nullable Map<String, String> data, @NonNull Callback callback);

    Call get(@NonNull String mediaId, @NonNull Callback callback);

    Call update(@NonNull AudioDetails audioDetails, @NonNull Callback callback);

    Call update(@NonNull String mediaId, @NonNull String title, @NonNull Callback callback);

    Call update(@NonNull String mediaId, @Nullable Map<String, String> data, @NonNull Callback callback);

    Call destroy(@NonNull String mediaId, @NonNull Callback callback);

    Callable<String> source(@NonNull String mediaId );

    Callable<String> getAudioUrl(@NonNull String mediaId);

}

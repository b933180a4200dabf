/*
 * Declares the callback-style video operations: each network method takes an OkHttp Callback and
 * returns the Call for that request, so the caller can cancel it. getImageUrl and getVideoUrl
 * instead return a Callable that builds the URL only when it is invoked. create and update each
 * come in several forms: form fields, a file to upload, a whole VideoModel or a raw JSON string.
 */
package com.syrovik.androidsdk.net.services.videos;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syrovik.androidsdk.net.models.videos.VideoModel;

import java.io.File;
import java.util.Map;
import java.util.concurrent.Callable;

import okhttp3.Call;
import okhttp3.Callback;

public interface IVideosService {
    @NonNull
    Call create(@Nullable Map<String, String> keyValue, @NonNull Callback callback);

    @NonNull
    Call destroy(@NonNull String videoToken, @NonNull Callback callback);

    @NonNull
    Call get(@NonNull String videoToken, @NonNull Callback callback);

    @NonNull
    Callable<String> getImageUrl(@NonNull String videoToken);

    @NonNull
    Callable<String> getVideoUrl(@NonNull String videoToken);

    @NonNull
    Call index(@Nullable Map<String, String> keyValues, @NonNull Callback callback);

    @NonNull
    Call update(@NonNull String videoToken, @NonNull Map<String, String> keyValues, @NonNull Callback callback);

    @NonNull
    Call create(@NonNull File file, @Nullable Map<String, String> keyValues, @NonNull Callback callback);

    @NonNull
    Call update(@NonNull VideoModel videoModel, @NonNull Callback callback);

    @NonNull
    Call update(@NonNull String videoToken, @NonNull String json, @NonNull Callback callback);
}

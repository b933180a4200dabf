/*
 * Declares the same video operations as RxJava sources that yield the response as a String rather
 * than a parsed model, with destroy as a Completable that finishes without a value.
 * createReadyForStreaming is the one operation the callback interface lacks; its implementation
 * maps it onto an ordinary create with an extra field.
 */
package com.syrovik.androidsdk.net.services.videos;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syrovik.androidsdk.net.models.videos.VideoModel;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.io.File;
import java.util.Map;

public interface IVideosServiceRawRx {
    @NonNull
    Single<String> update(@NonNull VideoModel videoModel);

    @NonNull
    Single<String> create(@Nullable Map<String, String> payload);

    @NonNull
    Single<String> createReadyForStreaming(@Nullable Map<String, String> payload);

    @NonNull
    Completable destroy(@NonNull String videoToken);

    @NonNull
    Single<String> get(@NonNull String videoToken);

    @NonNull
    Single<String> getImageUrl(@NonNull String videoToken);

    @NonNull
    Single<String> getVideoUrl(@NonNull String videoToken);

    @NonNull
    Single<String> index(@Nullable Map<String, String> keyValues);

    @NonNull
    Single<String> update(@NonNull String videoToken, @NonNull Map<String, String> keyValues);

    @NonNull
    Single<String> update(@NonNull String videoToken, @NonNull String json);

    @NonNull
    Single<String> create(@NonNull File file, @Nullable Map<String, String> keyValue);
}

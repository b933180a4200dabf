/*
 * Reactive form of the stream calls for callers that want decoded results. Both create overloads
 * yield a StreamModel, attachVideo and attachImage emit Long values, and bind and destroy signal
 * only completion or error.
 */
package com.syrovik.androidsdk.net.services.streams;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syrovik.androidsdk.net.models.videos.StreamModel;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.io.File;
import java.util.Map;

public interface IStreamsServiceRx {

    Single<StreamModel> create(
            @NonNull String videoToken,
            @NonNull File file, @Nullable Map<String, String> options);

    /**
     * No file is sent here; content can be added afterwards with the attach methods, which take
     * the stream token.
     */
    Single<StreamModel> create(
            @NonNull String videoToken);

    Observable<Long> attachVideo(
            @NonNull String videoToken,
            @NonNull String streamToken,
            @NonNull File file);

    Observable<Long> attachImage(
            @NonNull String videoToken,
            @NonNull String streamToken,
            @NonNull File file);

    Completable bind(
            @NonNull String videoToken,
            @NonNull String streamToken);

    Completable destroy(
            @NonNull String videoToken,
            @NonNull String streamToken);

}

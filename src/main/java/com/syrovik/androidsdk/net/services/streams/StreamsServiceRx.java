/*
 * Adapts an IStreamsService to RxJava with decoded models. Nothing is sent until subscription, and
 * then the lambda calls the service once per subscriber while a callback from the callbacks
 * package feeds the emitter. Both create variants decode to StreamModel through the shared Gson,
 * uploads report Long values through ObservableProgressRequestCallback, and bind and destroy map
 * to Completable.
 */
package com.syrovik.androidsdk.net.services.streams;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.syrovik.androidsdk.net.callbacks.CompletableRequestCallback;
import com.syrovik.androidsdk.net.callbacks.ObservableProgressRequestCallback;
import com.syrovik.androidsdk.net.callbacks.SingleRequestCallback;
import com.syrovik.androidsdk.net.models.videos.StreamModel;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.io.File;
import java.util.Map;

public class StreamsServiceRx implements IStreamsServiceRx {

    private IStreamsService service;

    /**
     * Handed to every Single and Completable callback; the upload Observables do not use it.
     */
    private Gson gson;

    public StreamsServiceRx(@NonNull IStreamsService service, @NonNull Gson gson) {
        this.service = service;
        this.gson = gson;
    }

    @Override
    public Single<StreamModel> create(@NonNull String videoToken, @NonNull File file, @Nullable Map<String, String> options) {
        // Options are passed through untouched. With StreamsService as the service, this goes
        // through the multipart create, which also records the upload analytics event on success.
        return Single.create(emitter -> service.create(videoToken, file, options, new SingleRequestCallback(emitter, gson, StreamModel.class)));
    }

    @Override
    public Single<StreamModel> create(@NonNull String videoToken) {
        return Single.create(emitter -> service.create(videoToken, new SingleRequestCallback(emitter, gson, StreamModel.class)));
    }

    @Override
    public Observable<Long> attachVideo(@NonNull String videoToken, @NonNull String streamToken, @NonNull File file) {
        return Observable.create(emitter -> service.attachVideo(videoToken, streamToken, file, new ObservableProgressRequestCallback(emitter)));
    }

    @Override
    public Observable<Long> attachImage(@NonNull String videoToken, @NonNull String streamToken, @NonNull File file) {
        return Observable.create(emitter -> service.attachImage(videoToken, streamToken, file, new ObservableProgressRequestCallback(emitter)));
    }

    @Override
    public Completable bind(@NonNull String videoToken, @NonNull String streamToken) {
        return Completable.create(emitter -> service.bind(videoToken, streamToken, new CompletableRequestCallback(emitter, gson)));
    }

    @Override
    public Completable destroy(@NonNull String videoToken, @NonNull String streamToken) {
        // Signals only completion or failure; any response body is left to
        // CompletableRequestCallback.
        return Completable.create(emitter -> service.destroy(videoToken, streamToken, new CompletableRequestCallback(emitter, gson)));
    }


}

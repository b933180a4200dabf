/*
 * Mirrors the parsed Rx adapter, but asks SingleRequestCallback for String.class, so callers do
 * their own parsing of the response text. Requests still go out only on subscription, one per
 * subscriber. destroy stays a Completable because it yields no value. The URL methods wrap the
 * service's Callables with fromCallable.
 */
package com.syrovik.androidsdk.net.services.audios;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.syrovik.androidsdk.net.callbacks.CompletableRequestCallback;
import com.syrovik.androidsdk.net.callbacks.SingleRequestCallback;
import com.syrovik.androidsdk.net.models.audios.AudioDetails;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.io.File;
import java.util.Map;

/**
 * Adapts the callback audio service to RxJava with the answers as Strings; create emits the
 * confirm answer once the upload has finished.
 */
public class AudiosServiceRawRx implements IAudiosServiceRawRx {
    private final IAudiosService service;
    private final Gson gson;

    public AudiosServiceRawRx(@NonNull IAudiosService service, @NonNull Gson gson) {
        this.service = service;
        this.gson = gson;
    }

    @Override
    public Single<String> create(@NonNull File media, @Nullable Map<String, String> data) {
        // A Single, so at most one value reaches the subscriber, unlike the Observable create of
        // the parsed adapter.
        return Single.create(emitter -> service.create(media, data, new SingleRequestCallback<>(emitter, gson, String.class)));
    }

    @Override
    public Single<String> index(@Nullable Map<String, String> data) {
        return Single.create(emitter -> service.index(data, new SingleRequestCallback<>(emitter, gson, String.class)));
    }

    @Override
    public Single<String> get(@NonNull String mediaId) {
        return Single.create(emitter -> service.get(mediaId, new SingleRequestCallback<>(emitter, gson, String.class)));
    }

    @Override
    public Single<String> update(@NonNull String mediaId, @NonNull String title) {
        // Goes to the service's title overload, which in AudiosService sends a single title field.
        return Single.create(emitter -> service.update(mediaId, title, new SingleRequestCallback<>(emitter, gson, String.class)));
    }

    @Override
    public Single<String> update(@NonNull AudioDetails media) {
        // In AudiosService, the audio token inside media picks the target and the whole object is
        // passed along.
        return Single.create(emitter -> service.update(media, new SingleRequestCallback<>(emitter, gson, String.class)));
    }

    @Override
    public Completable destroy(@NonNull String audioId) {
        // There is no String variant here: CompletableRequestCallback only reports success or
        // failure.
        return Completable.create(emitter -> service.destroy(audioId, new CompletableRequestCallback(emitter, gson)));
    }

    @Override
    public Single<String> source(@NonNull String audioId) {
        // fromCallable defers the service's Callable until subscription and turns any exception it
        // throws into onError.
        return Single.fromCallable(service.source(audioId));
    }

    @Override
    public Single<String> getAudioUrl(@NonNull String audioId) {
        return Single.fromCallable(service.getAudioUrl(audioId));
    }
}

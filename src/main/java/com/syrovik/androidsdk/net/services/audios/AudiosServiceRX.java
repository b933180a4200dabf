/*
 * Each method wraps one call of IAudiosService in an RxJava source whose create lambda fires the
 * request and hands over a callback bound to that subscription's emitter.
 * ObservableMediaRequestCallback feeds uploads, SingleRequestCallback gets the shared Gson and the
 * target class or type, and CompletableRequestCallback only completes or fails. The two URL
 * methods instead wrap the service's Callables with fromCallable.
 */
package com.syrovik.androidsdk.net.services.audios;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.syrovik.androidsdk.net.callbacks.CompletableRequestCallback;
import com.syrovik.androidsdk.net.callbacks.ObservableMediaRequestCallback;
import com.syrovik.androidsdk.net.callbacks.SingleRequestCallback;
import com.syrovik.androidsdk.net.models.ContentModel;
import com.syrovik.androidsdk.net.models.audios.AudioDetails;
import com.syrovik.androidsdk.net.models.common.MediaRequest;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Adapts the callback audio service to RxJava with parsed models; each subscription sends its own
 * request.
 */
public class AudiosServiceRX implements IAudiosServiceRX {
    /**
     * The callback service that performs every HTTP call; this class adds no requests of its own.
     */
    private final IAudiosService service;
    /**
     * The one Gson shared by every callback for turning response bodies into models.
     */
    private final Gson gson;

    public AudiosServiceRX(@NonNull IAudiosService service, @NonNull Gson gson) {
        this.service = service;
        this.gson = gson;
    }

    @Override
    public Observable<MediaRequest> create(@NonNull File media, @Nullable Map<String, String> data) {
        // An Observable, so the callback may emit more than one MediaRequest during the upload
        // before it ends.
        return Observable.create(emitter -> service.create(media, data, new ObservableMediaRequestCallback(emitter)));
    }

    @Override
    public Single<List<ContentModel>> index(@Nullable Map<String, String> data) {
        // The list type comes from AudiosListTypeToken, because a plain Class cannot carry the
        // element type of List<ContentModel> under erasure.
        return Single.create(emitter -> service.index(data,
                new SingleRequestCallback<List<ContentModel>>(emitter, gson, new AudiosListTypeToken().getType())));
    }

    @Override
    public Single<AudioDetails> get(@NonNull String audioId) {
        return Single.create(emitter -> service.get(audioId, new SingleRequestCallback<>(emitter, gson, AudioDetails.class)));
    }

    @Override
    public Single<AudioDetails> update(@NonNull AudioDetails details) {
        return Single.create(emitter -> service.update(details, new SingleRequestCallback<>(emitter, gson, AudioDetails.class)));
    }

    @Override
    public Completable destroy(@NonNull String audioId) {
        return Completable.create(emitter -> service.destroy(audioId, new CompletableRequestCallback(emitter, gson)));
    }

    @Override
    public Single<String> source(@NonNull String audioId) {
        // fromCallable runs the service's Callable only on subscription, on the subscriber's
        // scheduler, and turns an exception it throws into onError.
        return Single.fromCallable(service.source(audioId));
    }

    @Override
    public Single<String> getAudioUrl(@NonNull String audioId) {
        // The same as source, through the audio-specific alias.
        return Single.fromCallable(service.getAudioUrl(audioId));
    }
}

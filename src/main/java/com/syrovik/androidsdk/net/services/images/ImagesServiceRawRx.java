/*
 * Mirrors the audio String adapter for images: SingleRequestCallback is asked for String.class, so
 * callers parse the response text themselves. Each request is fired inside an Rx create lambda, so
 * nothing is sent until subscription, and each subscriber sends its own. destroy stays a
 * Completable because it yields no value. The URL methods wrap the service's Callables with
 * fromCallable.
 */
package com.syrovik.androidsdk.net.services.images;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.syrovik.androidsdk.net.callbacks.CompletableRequestCallback;
import com.syrovik.androidsdk.net.callbacks.SingleRequestCallback;
import com.syrovik.androidsdk.net.models.images.ImageDetails;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.io.File;
import java.util.Map;

/**
 * Adapts the callback image service to RxJava with the answers as Strings; create emits the
 * confirm answer once the upload has finished.
 */
public class ImagesServiceRawRx implements IImagesServiceRawRx {
    private final IImagesService service;
    private final Gson gson;

    public ImagesServiceRawRx(@NonNull IImagesService service, @NonNull Gson gson) {
        this.service = service;
        this.gson = gson;
    }

    @Override
    public Single<String> create(@NonNull File media, @Nullable Map<String, String> data) {
        // A Single, so at most one value reaches the subscriber, whatever the upload reports along
        // the way.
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
    public Single<String> update(@NonNull String mediaId, @NonNull String description) {
        // Goes to the service's description overload, which in ImagesService sends a single
        // description field.
        return Single.create(emitter -> service.update(mediaId, description, new SingleRequestCallback<>(emitter, gson, String.class)));
    }

    @Override
    public Single<String> update(@NonNull ImageDetails media) {
        // In ImagesService, the image token inside media picks the target and the whole object is
        // passed along.
        return Single.create(emitter -> service.update(media, new SingleRequestCallback<>(emitter, gson, String.class)));
    }

    @Override
    public Completable destroy(@NonNull String imageId) {
        // There is no String variant here: CompletableRequestCallback only reports success or
        // failure.
        return Completable.create(emitter -> service.destroy(imageId, new CompletableRequestCallback(emitter, gson)));
    }

    @Override
    public Single<String> source(@NonNull String imageId) {
        // fromCallable defers the service's Callable until subscription and turns any exception it
        // throws into onError.
        return Single.fromCallable(service.source(imageId));
    }

    @Override
    public Single<String> getImageUrl(@NonNull String imageId) {
        return Single.fromCallable(service.getImageUrl(imageId));
    }
}

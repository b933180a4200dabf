/*
 * Adapts the callback-based IImagesService into RxJava types. On subscription, each request method
 * starts the call with a callback that drives the emitter and registers the Call's cancel as the
 * emitter's cancellable, so disposing aborts the request. index is parsed into a list through a
 * reflective Type, get and update into ImageDetails, and destroy completes with no value. source
 * and getImageUrl just wrap the service's Callables.
 */
package com.syrovik.androidsdk.net.services.images;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.syrovik.androidsdk.net.callbacks.CompletableRequestCallback;
import com.syrovik.androidsdk.net.callbacks.ObservableMediaRequestCallback;
import com.syrovik.androidsdk.net.callbacks.SingleRequestCallback;
import com.syrovik.androidsdk.net.models.ContentModel;
import com.syrovik.androidsdk.net.models.common.MediaRequest;
import com.syrovik.androidsdk.net.models.images.ImageDetails;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.io.File;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

public class ImageServiceRx implements IImageServiceRx {

    private IImagesService service;
    private Gson gson;

    public ImageServiceRx(@NonNull final IImagesService service,
                          @NonNull final Gson gson) {
        this.service = service;
        this.gson = gson;
    }

    @Override
    public Observable<MediaRequest> create(@NonNull File media, @Nullable Map<String, String> data) {
        // The callback drives the emitter. The Observable type lets it emit more than one
        // MediaRequest. Disposing cancels the request in flight, as in every method here.
        return Observable.create(emitter -> {
            emitter.setCancellable(service.create(media, data, new ObservableMediaRequestCallback(emitter))::cancel);
        });
    }

    @Override
    public Single<List<ContentModel>> index(@Nullable Map<String, String> data) {
        // Single.create runs this lambda once per subscription, so each subscriber gets a fresh
        // callback and Call, and resubscribing repeats the request.
        return Single.create(emitter -> {
            // Type erasure means no Class object can describe List of ContentModel, so the token's
            // Type tells Gson the element type.
            Type type = new ImageListTypeToken().getType();
            emitter.setCancellable(service.index(data, new SingleRequestCallback<List<ContentModel>>(emitter, gson, type))::cancel);
        });
    }

    @Override
    public Single<ImageDetails> get(@NonNull String imageId){
        // A plain Class is enough here because ImageDetails is not generic.
        return Single.create(emitter -> emitter.setCancellable(service.get(imageId, new SingleRequestCallback<ImageDetails>(emitter, gson, ImageDetails.class))::cancel));
    }

    @Override
    public Single<ImageDetails> update(@NonNull ImageDetails details) {
        // Only the full-details overload is exposed here. The id-with-description and map
        // overloads of IImagesService have no reactive counterpart in this class.
        return Single.create(emitter -> emitter.setCancellable(service.update(details, new SingleRequestCallback<ImageDetails>(emitter, gson, ImageDetails.class))::cancel));
    }

    @Override
    public Completable destroy(@NonNull String imageId){
        return Completable.create(emitter -> {
            emitter.setCancellable(service.destroy(imageId, new CompletableRequestCallback(emitter, gson))::cancel);
        });
    }

    @Override
    public Single<String> source(@NonNull String imageId) {
        // service.source is called right away, when the Single is built, but the Callable it
        // returns runs only on subscription, once for each subscriber.
        return Single.fromCallable(service.source(imageId));
    }

    @Override
    public Single<String> getImageUrl(@NonNull String imageId) {
        // Same pattern as source: the Callable is obtained eagerly and invoked lazily for each
        // subscriber.
        return Single.fromCallable(service.getImageUrl(imageId));
    }

}

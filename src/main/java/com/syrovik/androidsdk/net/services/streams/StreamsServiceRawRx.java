/*
 * Adapts an IStreamsService to RxJava. Each method returns a lazy Single, Observable or
 * Completable whose subscribe step starts the matching callback call, and a callback class from
 * the callbacks package turns the outcome into emitter signals. The create lambdas run once per
 * subscription, so subscribing twice sends the request twice.
 */
package com.syrovik.androidsdk.net.services.streams;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.syrovik.androidsdk.net.callbacks.CompletableRequestCallback;
import com.syrovik.androidsdk.net.callbacks.ObservableProgressRequestCallback;
import com.syrovik.androidsdk.net.callbacks.SingleRequestCallback;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.io.File;

public class StreamsServiceRawRx implements IStreamsServiceRawRx {

    private IStreamsService service;

    private Gson gson;

    public StreamsServiceRawRx(@NonNull IStreamsService service, @NonNull Gson gson) {
        this.service = service;
        this.gson = gson;
    }

    @Override
    public Single<String> create(@NonNull String videoToken) {
        // SingleRequestCallback is given String.class as the type to produce, unlike
        // StreamsServiceRx, which asks for StreamModel.
        return Single.create(emitter -> service.create(videoToken, new SingleRequestCallback(emitter, gson, String.class)));
    }

    @Override
    public Observable<Long> attachVideo(@NonNull String videoToken, @NonNull String streamToken, @NonNull File file) {
        // The Call returned by the service is not kept; ObservableProgressRequestCallback alone
        // drives the emitter.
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
}

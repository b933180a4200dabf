/*
 * Wraps the callback-based analytics service in RxJava: postEvents returns a Completable whose
 * subscription sends the events and then completes or errors through CompletableRequestCallback.
 */
package com.syrovik.androidsdk.net.services.analitics;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.syrovik.androidsdk.net.callbacks.CompletableRequestCallback;
import com.syrovik.androidsdk.net.models.analitics.AnalyticsEventsListModel;

import io.reactivex.Completable;

/**
 * Completable adapter over {@link IAnalyticsService}; each subscription posts once.
 */
public class AnalyticsServiceRx implements IAnalyticsServiceRx {

    private final IAnalyticsService service;
    /**
     * Handed to each CompletableRequestCallback together with its emitter.
     */
    private final Gson gson;

    public AnalyticsServiceRx(@NonNull IAnalyticsService service, @NonNull Gson gson) {
        this.service = service;
        this.gson = gson;
    }

    @Override
    public Completable postEvents(@NonNull AnalyticsEventsListModel events) {
        // Completable.create defers the request until subscribe, so a result nobody subscribes to
        // sends nothing.
        return Completable.create(emitter -> service.postEvents(events, new CompletableRequestCallback(emitter, gson)));
    }
}

/*
 * Adapts the callback crash upload into a Completable. Subscribing enqueues the request, and
 * CompletableRequestCallback signals the emitter when the response arrives.
 */
package com.syrovik.androidsdk.net.services.crashtracking;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.syrovik.androidsdk.net.callbacks.CompletableRequestCallback;
import com.syrovik.androidsdk.net.models.crashtracking.CrashInfo;

import io.reactivex.Completable;

public class CrashTrackingServiceRx implements ICrashTrackingServiceRx {

    private ICrashTrackingService service;
    private Gson gson;

    public CrashTrackingServiceRx(@NonNull final ICrashTrackingService service,
                                  @NonNull final Gson gson) {
        this.service = service;
        this.gson = gson;
    }

    @Override
    public Completable postCrashInfo(@NonNull CrashInfo crashInfo) {
        // No cancellable is set on the emitter, so disposing the Completable leaves the enqueued
        // Call running.
        return Completable.create(emitter -> service.postCrashInfo(crashInfo, new CompletableRequestCallback(emitter, gson)));
    }
}

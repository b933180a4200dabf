/*
 * Completes a Completable when a request succeeds and errors it otherwise, ignoring the body. The
 * boolean.class model type is never parsed, because processSuccessfulResponse always claims the
 * response.
 */
package com.syrovik.androidsdk.net.callbacks;

import androidx.annotation.NonNull;

import com.google.gson.Gson;

import io.reactivex.CompletableEmitter;

import okhttp3.Response;
import okhttp3.internal.Util;

public class CompletableRequestCallback extends BaseRxRequestCallback {

    private CompletableEmitter completableEmitter;

    public CompletableRequestCallback(CompletableEmitter completableEmitter, Gson gson) {
        super(gson, boolean.class);
        this.completableEmitter = completableEmitter;
    }

    @Override
    protected void onError(Throwable e) {
        completableEmitter.tryOnError(e);
    }

    @Override
    protected void onNext(Object model) {
        // This is reached only if a subclass lets parsing run; success normally completes in
        // processSuccessfulResponse.
        completableEmitter.onComplete();
    }

    @Override
    protected boolean processSuccessfulResponse(@NonNull Response response) {
        // Returning true bypasses parseModel and the response close in the base class, so the
        // unread body is closed here.
        Util.closeQuietly(response);
        completableEmitter.onComplete();
        return true;
    }
}

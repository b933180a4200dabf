/*
 * Resolves a Single with the model that BaseRxRequestCallback parses, or errors it on any failure
 * the base class reports.
 */
package com.syrovik.androidsdk.net.callbacks;

import com.google.gson.Gson;

import io.reactivex.SingleEmitter;

import java.lang.reflect.Type;

public class SingleRequestCallback<T> extends BaseRxRequestCallback<T> {

    private SingleEmitter<T> singleEmitter;

    public SingleRequestCallback(SingleEmitter<T> singleEmitter, Gson gson, Type jsonClass) {
        super(gson, jsonClass);
        this.singleEmitter = singleEmitter;
    }

    @Override
    protected void onError(Throwable e) {
        // tryOnError ignores the error if the Single has already succeeded or been disposed.
        singleEmitter.tryOnError(e);
    }

    @Override
    protected void onNext(T model) {
        singleEmitter.onSuccess(model);
    }
}

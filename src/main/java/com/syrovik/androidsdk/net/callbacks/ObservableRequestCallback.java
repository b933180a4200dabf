/*
 * Feeds the model that BaseRxRequestCallback parses into an ObservableEmitter. onNext does not
 * complete the stream, so a subscriber sees one item and no completion from this class.
 */
package com.syrovik.androidsdk.net.callbacks;

import com.google.gson.Gson;

import io.reactivex.ObservableEmitter;

import java.lang.reflect.Type;

public class ObservableRequestCallback<T> extends BaseRxRequestCallback<T> {

    private ObservableEmitter<T> observableEmitter;

    public ObservableRequestCallback(ObservableEmitter<T> observableEmitter, Gson gson, Type jsonClass) {
        super(gson, jsonClass);
        this.observableEmitter = observableEmitter;
    }

    @Override
    protected void onError(Throwable e) {
        // tryOnError drops the error once the stream has ended or been disposed.
        observableEmitter.tryOnError(e);
    }

    @Override
    protected void onNext(T model) {
        observableEmitter.onNext(model);
    }
}

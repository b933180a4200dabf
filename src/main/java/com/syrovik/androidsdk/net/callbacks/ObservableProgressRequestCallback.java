/*
 * Turns an upload's progress callbacks into an Observable of bytes written. Each progress update
 * emits the running byte count, and a successful response completes the stream on the main thread.
 * Transport failures and non-2xx replies end the stream with an error. The superclass methods it
 * calls are empty, so the three emitter helpers do all the work.
 */
package com.syrovik.androidsdk.net.callbacks;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.syrovik.androidsdk.net.exceptions.ResponseException;

import io.reactivex.ObservableEmitter;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public class ObservableProgressRequestCallback extends ProgressCallback {
    private ObservableEmitter<Long> progressEmitter;

    public ObservableProgressRequestCallback(ObservableEmitter<Long> progressEmitter) {
        this.progressEmitter = progressEmitter;
    }

    @Override
    public void onFailure(@NonNull Call call, @NonNull IOException e) {
        super.onFailure(call, e);
        onError(e);
    }

    @Override
    public void onProgressUpdate(@NonNull String token, @NonNull File file, long totalWritten, long total) {
        super.onProgressUpdate(token, file, totalWritten, total);
        // Emits the cumulative byte count, not a percentage; a subscriber derives the percentage
        // as totalWritten * 100 / total, so 250 of 1000 bytes gives 25.
        onNext(totalWritten);
    }

    @Override
    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
        super.onResponse(call, response);
        if (response.isSuccessful()) {
            // Progress comes through the main looper (ProgressRequestBody), so completion goes the
            // same way to follow the last progress update instead of overtaking it.
            new Handler(Looper.getMainLooper()).post(this::onComplete);
        } else {
            // Routed through onFailure so that errors take one path, ending in tryOnError.
            onFailure(call, new ResponseException(response.code(), response.message()));
        }
    }

    protected void onError(Throwable e) {
        progressEmitter.tryOnError(e);
    }

    protected void onComplete() {
        progressEmitter.onComplete();
    }

    protected void onNext(Long progressInBytes) {
        progressEmitter.onNext(progressInBytes);
    }
}

/*
 * Turns an upload's progress callbacks into an Observable of MediaRequest. Every progress update
 * re-emits the request being uploaded, and a successful response completes the stream on the main
 * thread. Transport failures and non-2xx replies end the stream with an error. The
 * ProgressCallback methods it calls through super have empty bodies, so all behaviour lives in the
 * three emitter helpers at the bottom.
 */
package com.syrovik.androidsdk.net.callbacks;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.syrovik.androidsdk.net.exceptions.ResponseException;
import com.syrovik.androidsdk.net.models.common.MediaRequest;

import io.reactivex.ObservableEmitter;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public class ObservableMediaRequestCallback extends ProgressCallback {
    private ObservableEmitter<MediaRequest> mediaEmitter;

    public ObservableMediaRequestCallback(ObservableEmitter<MediaRequest> mediaEmitter) {
        this.mediaEmitter = mediaEmitter;
    }

    @Override
    public void onFailure(@NonNull Call call, @NonNull IOException e) {
        super.onFailure(call, e);
        onError(e);
    }

    @Override
    public void onProgressUpdate(@NonNull MediaRequest mediaRequest, @NonNull String token,
                                 @NonNull File file, long totalWritten, long total) {
        // Forwards to the token-only overload, which ProgressCallback leaves empty; the same
        // request object is emitted once per update.
        super.onProgressUpdate(token, file, totalWritten, total);
        onNext(mediaRequest);
    }

    @Override
    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
        super.onResponse(call, response);
        if (response.isSuccessful()) {
            // Progress comes through the main looper (ProgressRequestBody), so completion goes the
            // same way to follow the last progress update instead of overtaking it.
            new Handler(Looper.getMainLooper()).post(this::onComplete);
        } else {
            // Routed through onFailure so that errors take one path, ending in tryOnError, which
            // drops the error if the stream has already terminated.
            onFailure(call, new ResponseException(response.code(), response.message()));
        }
    }

    protected void onError(Throwable e) {
        mediaEmitter.tryOnError(e);
    }

    protected void onComplete() {
        mediaEmitter.onComplete();
    }

    protected void onNext(MediaRequest mediaRequest) {
        mediaEmitter.onNext(mediaRequest);
    }
}

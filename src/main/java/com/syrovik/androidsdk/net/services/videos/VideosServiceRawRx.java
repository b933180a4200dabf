/*
 * Adapts an IVideosService to the raw RxJava interface: each request method wraps the matching
 * callback call in Single.create or Completable.create. The emitter is handed to a
 * SingleRequestCallback built with String.class, or to a CompletableRequestCallback, which
 * delivers the result. Because the service call sits inside subscribe, nothing is sent until
 * subscription, and each new subscription sends the request again. The URL getters instead wrap
 * the service's Callable with Single.fromCallable.
 */
package com.syrovik.androidsdk.net.services.videos;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.syrovik.androidsdk.net.callbacks.CompletableRequestCallback;
import com.syrovik.androidsdk.net.callbacks.SingleRequestCallback;
import com.syrovik.androidsdk.net.models.videos.VideoModel;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class VideosServiceRawRx implements IVideosServiceRawRx {
    /**
     * All network work goes through this service; besides it, the wrapper holds only the Gson
     * passed to each callback.
     */
    private IVideosService videosService;
    private Gson gson;

    public VideosServiceRawRx(@NonNull IVideosService videosService,
                     @NonNull Gson gson) {
        this.videosService = videosService;
        this.gson = gson;
    }

    @NonNull
    @Override
    public Single<String> create(@Nullable final Map<String, String> payload) {
        // Payload is passed through unchanged; VideosService copies it and adds its own fields
        // when the request is built at subscription.
        return Single.create(new SingleOnSubscribe<String>() {

            @Override
            public void subscribe(SingleEmitter<String> emitter) throws Exception {
                videosService.create(payload,
                        new SingleRequestCallback<>(emitter, gson, String.class));
            }
        });
    }

    @NonNull
    @Override
    public Single<String> update(@NonNull VideoModel videoModel) {
        return Single.create(new SingleOnSubscribe<String>() {

            @Override
            public void subscribe(SingleEmitter<String> emitter) throws Exception {
                videosService.update(videoModel,
                        new SingleRequestCallback<>(emitter, gson, String.class));
            }
        });
    }

    @NonNull
    @Override
    public Single<String> createReadyForStreaming(@Nullable final Map<String, String> payload) {
        // The body map is built once, when this method is called, so a subscription never sees
        // later changes to payload. Payload entries are added after flash_recording, so a caller's
        // flash_recording wins; for example, {"title":"x"} yields flash_recording=true and
        // title=x.
        final Map<String, String> bodyParams = new HashMap<>();
        bodyParams.put("flash_recording", String.valueOf(true));

        if (payload != null) {
            bodyParams.putAll(payload);
        }

        // The request goes through the ordinary create, so with VideosService the device_info and
        // create_stream fields are added as well.
        return Single.create(new SingleOnSubscribe<String>() {

            @Override
            public void subscribe(SingleEmitter<String> emitter) throws Exception {
                videosService.create(bodyParams,
                        new SingleRequestCallback<>(emitter, gson, String.class));
            }
        });
    }

    @NonNull
    @Override
    public Completable destroy(@NonNull final String videoToken) {
        // destroy yields no value, so a CompletableRequestCallback, which takes no result type,
        // reports the outcome.
        return Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(CompletableEmitter emitter) throws Exception {
                videosService.destroy(videoToken,
                        new CompletableRequestCallback(emitter, gson));
            }
        });
    }

    @NonNull
    @Override
    public Single<String> get(@NonNull final String videoToken) {
        return Single.create(new SingleOnSubscribe<String>() {
            @Override
            public void subscribe(SingleEmitter<String> emitter) throws Exception {
                videosService.get(videoToken,
                        new SingleRequestCallback<>(emitter, gson, String.class));
            }
        });
    }

    @NonNull
    @Override
    public Single<String> getImageUrl(@NonNull String videoToken) {
        // The service call only returns the Callable; fromCallable runs it on each subscription,
        // so with VideosService every subscriber gets a URL carrying the auth tokens current at
        // that moment.
        return Single.fromCallable(videosService.getImageUrl(videoToken));
    }

    @NonNull
    @Override
    public Single<String> getVideoUrl(@NonNull String videoToken) {
        return Single.fromCallable(videosService.getVideoUrl(videoToken));
    }

    @NonNull
    @Override
    public Single<String> index(@Nullable final Map<String, String> keyValues) {
        return Single.create(new SingleOnSubscribe<String>() {

            @Override
            public void subscribe(SingleEmitter<String> emitter) throws Exception {
                videosService.index(keyValues,
                        new SingleRequestCallback<>(emitter, gson, String.class));
            }
        });
    }

    @NonNull
    @Override
    public Single<String> update(@NonNull final String videoToken, @NonNull final Map<String, String> keyValues) {
        return Single.create(new SingleOnSubscribe<String>() {
            @Override
            public void subscribe(SingleEmitter<String> emitter) throws Exception {
                videosService.update(videoToken, keyValues,
                        new SingleRequestCallback<>(emitter, gson, String.class));
            }
        });
    }

    @NonNull
    @Override
    public Single<String> create(final @NonNull File file, final @Nullable Map<String, String> keyValue) {
        return Single.create(new SingleOnSubscribe<String>() {
            @Override
            public void subscribe(SingleEmitter<String> emitter) throws Exception {
                // This uses the file form of create, so the callback receives only the response to
                // the second request, the upload, or the failure of whichever step fails first.
                videosService.create(file, keyValue, new SingleRequestCallback<>(emitter, gson, String.class));
            }
        });
    }

    @NonNull
    @Override
    public Single<String> update(@NonNull final String videoToken, @NonNull final String json) {
        return Single.create(new SingleOnSubscribe<String>() {
            @Override
            public void subscribe(SingleEmitter<String> emitter) throws Exception {
                videosService.update(videoToken, json, new SingleRequestCallback<>(emitter, gson, String.class));
            }
        });
    }
}

/*
 * Turns each callback method of IVideosService into an RxJava type whose lambda fires the request
 * and hands over a callback bound to the emitter. File uploads stream MediaRequest values through
 * ObservableMediaRequestCallback. Model calls go through SingleRequestCallback with the shared
 * Gson and VideoModel or a list type, and destroy only completes or fails. The two URL getters
 * wrap the service's Callables. createReadyForStreaming reuses the payload-only create with a flag
 * merged into the body and reads the answer as VideoReadyForStreamingModel.
 */
package com.syrovik.androidsdk.net.services.videos;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syrovik.androidsdk.net.callbacks.CompletableRequestCallback;
import com.syrovik.androidsdk.net.callbacks.ObservableMediaRequestCallback;
import com.syrovik.androidsdk.net.callbacks.SingleRequestCallback;
import com.syrovik.androidsdk.net.models.ContentModel;
import com.syrovik.androidsdk.net.models.VideoReadyForStreamingModel;
import com.syrovik.androidsdk.net.models.common.MediaRequest;
import com.syrovik.androidsdk.net.models.videos.VideoModel;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapts the callback-based IVideosService to Rx with parsed models; each request is sent on
 * subscription, once per subscriber.
 */
public class VideosServiceRx implements IVideosServiceRx {
    /**
     * The callback service that performs every HTTP call; this class only adapts its results.
     */
    private final IVideosService videosService;
    /**
     * The Gson shared by every SingleRequestCallback created here.
     */
    private final Gson gson;

    public VideosServiceRx(@NonNull IVideosService videosService, @NonNull Gson gson) {
        this.videosService = videosService;
        this.gson = gson;
    }

    @NonNull
    @Override
    public Observable<MediaRequest> create(@NonNull File file, @Nullable Map<String, String> payload) {
        // An Observable, so the upload callback may emit several MediaRequest values before it
        // ends.
        return Observable.create(emitter -> videosService.create(file, payload, new ObservableMediaRequestCallback(emitter)));
    }

    @NonNull
    @Override
    public Single<VideoModel> create(@Nullable Map<String, String> payload) {
        // A create without a file: only the payload goes out, and the answer is read as a
        // VideoModel.
        return Single.create(emitter -> videosService.create(payload,
                new SingleRequestCallback<>(emitter, gson, VideoModel.class)));
    }

    @NonNull
    @Override
    public Single<ContentModel> update(@NonNull VideoModel videoModel) {
        // Parsed with VideoModel.class even though the Single is declared as ContentModel.
        return Single.create(emitter -> videosService.update(videoModel,
                new SingleRequestCallback<>(emitter, gson, VideoModel.class)));
    }

    /**
     * Same body as create, plus flash_recording=true unless the payload sets it.
     */
    @NonNull
    @Override
    public Single<VideoReadyForStreamingModel> createReadyForStreaming(@Nullable Map<String, String> payload) {
        // Built outside the lambda, once per call of this method, so every subscription to the
        // returned Single sends the same body.
        final Map<String, String> bodyParams = new HashMap<>();
        // The default goes in first so putAll can overwrite it. A payload {flash_recording=false,
        // title=a} ends as exactly that, while a null payload or {title=a} ends with
        // flash_recording=true.
        bodyParams.put("flash_recording", String.valueOf(true));
        if (payload != null) {
            bodyParams.putAll(payload);
        }
        // The same service create as the payload-only create above; only the body and the answer
        // class differ.
        return Single.create(emitter -> videosService.create(bodyParams,
                new SingleRequestCallback<>(emitter, gson, VideoReadyForStreamingModel.class)));
    }

    @NonNull
    @Override
    public Completable destroy(@NonNull String videoToken) {
        return Completable.create(emitter -> videosService.destroy(videoToken,
                new CompletableRequestCallback(emitter, gson)));
    }

    @NonNull
    @Override
    public Single<ContentModel> get(@NonNull String videoToken) {
        // The answer is read as a VideoModel, although the Single is declared as ContentModel.
        return Single.create(emitter -> videosService.get(videoToken,
                new SingleRequestCallback<>(emitter, gson, VideoModel.class)));
    }

    @NonNull
    @Override
    public Single<String> getImageUrl(@NonNull String videoToken) {
        // fromCallable calls the service's Callable on subscription and turns an exception it
        // throws into onError.
        return Single.fromCallable(videosService.getImageUrl(videoToken));
    }

    @NonNull
    @Override
    public Single<String> getVideoUrl(@NonNull String videoToken) {
        return Single.fromCallable(videosService.getVideoUrl(videoToken));
    }

    @NonNull
    @Override
    public Single<List<ContentModel>> index(@Nullable Map<String, String> keyValues) {
        // The anonymous TypeToken captures ArrayList<VideoModel> so Gson knows the element type;
        // it is built inside the lambda, so once per subscription.
        return Single.create(emitter -> videosService.index(keyValues,
                new SingleRequestCallback<>(emitter, gson, new TypeToken<ArrayList<VideoModel>>() {
                }.getType())));
    }

    @NonNull
    @Override
    public Single<VideoModel> update(@NonNull String videoToken, @NonNull Map<String, String> keyValues) {
        // Sends the given key/value pairs as changes to the video picked by videoToken.
        return Single.create(emitter -> videosService.update(videoToken, keyValues,
                new SingleRequestCallback<>(emitter, gson, VideoModel.class)));
    }
}

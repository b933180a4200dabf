/*
 * Declares the typed RxJava form of the video operations, where responses arrive as VideoModel,
 * ContentModel or VideoReadyForStreamingModel instead of strings. The file form of create is the
 * only method that returns an Observable. It emits MediaRequest, the type the upload path builds
 * from the created video and the bytes written so far. index yields a List and destroy a
 * Completable, and unlike the other two interfaces there is no JSON-string update.
 */
package com.syrovik.androidsdk.net.services.videos;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syrovik.androidsdk.net.models.ContentModel;
import com.syrovik.androidsdk.net.models.VideoReadyForStreamingModel;
import com.syrovik.androidsdk.net.models.common.MediaRequest;
import com.syrovik.androidsdk.net.models.videos.VideoModel;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.io.File;
import java.util.List;
import java.util.Map;

public interface IVideosServiceRx {
    @NonNull
    Observable<MediaRequest> create(@NonNull File file, @Nullable Map<String, String> payload);

    @NonNull
    Single<VideoModel> create(@Nullable Map<String, String> payload);

    @NonNull
    Single<ContentModel> update(@NonNull VideoModel videoModel);

    @NonNull
    Single<VideoReadyForStreamingModel> createReadyForStreaming(@Nullable Map<String, String> payload);

    @NonNull
    Completable destroy(@NonNull String videoToken);

    @NonNull
    Single<ContentModel> get(@NonNull String videoToken);

    @NonNull
    Single<String> getImageUrl(@NonNull String videoToken);

    @NonNull
    Single<String> getVideoUrl(@NonNull String videoToken);

    @NonNull
    Single<List<ContentModel>> index(@Nullable Map<String, String> keyValues);

    @NonNull
    Single<VideoModel> update(@NonNull String videoToken, @NonNull Map<String, String> keyValues);


}

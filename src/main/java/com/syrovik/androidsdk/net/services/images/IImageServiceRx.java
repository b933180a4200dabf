/*
 * Reactive contract for images that returns typed results. create is an Observable that can emit
 * several MediaRequest values, the reads and update are Single, and destroy is a Completable.
 * update accepts only a full ImageDetails.
 */
package com.syrovik.androidsdk.net.services.images;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syrovik.androidsdk.net.models.ContentModel;
import com.syrovik.androidsdk.net.models.common.MediaRequest;
import com.syrovik.androidsdk.net.models.images.ImageDetails;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.io.File;
import java.util.List;
import java.util.Map;

public interface IImageServiceRx {

    Observable<MediaRequest> create(@NonNull File media, @Nullable Map<String, String> data);

    Single<List<ContentModel>> index(@Nullable Map<String, String> data);

    Single<ImageDetails> get(@NonNull String imageId);

    Single<ImageDetails> update(@NonNull ImageDetails details);

    Completable destroy(@NonNull String imageId);

    Single<String> source(@NonNull String imageId);

    Single<String> getImageUrl(@NonNull String imageId);

}

/*
 * Reactive contract for images in which every call except destroy yields a plain String. update
 * takes either an id with a description or a full ImageDetails.
 */
package com.syrovik.androidsdk.net.services.images;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syrovik.androidsdk.net.models.images.ImageDetails;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.io.File;
import java.util.Map;

public interface IImagesServiceRawRx {

    Single<String> create(@NonNull File media, @Nullable Map<String, String> data);

    Single<String> index(@Nullable Map<String, String> data);

    Single<String> get(@NonNull String imageId);

    Single<String> update(@NonNull final String imageId, @NonNull final String description);

    Single<String> update(@NonNull ImageDetails details);

    Completable destroy(@NonNull String imageId);

    Single<String> source(@NonNull String imageId);

    Single<String> getImageUrl(@NonNull String imageId);

}

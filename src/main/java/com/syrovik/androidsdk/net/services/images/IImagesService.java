/*
 * Callback-style contract for images. Each request method returns the OkHttp Call for cancellation
 * and reports its outcome through the Callback. The three update overloads take full details, an
 * id with a description, or an id with a map of fields. source and getImageUrl return a Callable
 * that does nothing until it is invoked.
 */
package com.syrovik.androidsdk.net.services.images;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syrovik.androidsdk.net.models.images.ImageDetails;

import java.io.File;
import java.util.Map;
import java.util.concurrent.Callable;

import okhttp3.Call;
import okhttp3.Callback;

public interface IImagesService {

    Call create(@NonNull File media, @Nullable Map<String, String> data, @NonNull Callback callback);

    Call index(@Nullable Map<String, String> data, @NonNull Callback callback);

    Call get(@NonNull String imageId, @NonNull Callback callback);

    Call update(@NonNull ImageDetails imageDetails, @NonNull Callback callback);

    Call update(@NonNull String imageId, @NonNull String description, @NonNull Callback callback);

    Call update(@NonNull String imageId, @Nullable Map<String, String> data, @NonNull Callback callback);

    Call destroy(@NonNull String imageId, @NonNull Callback callback);

    Callable<String> source(@NonNull String imageId);

    Callable<String> getImageUrl(@NonNull String imageId);

}

/*
 * Plugs the image endpoints into the request flow of BaseMediaService, which does the sending. The
 * URL builders give the image collection, one image, its confirm step and its playback URL.
 * createdMedia turns the JSON answer of a create into a ContentModel. The remaining public methods
 * turn image-specific arguments into calls to the generic updateJson, map-based update and source,
 * which this class does not declare.
 */
package com.syrovik.androidsdk.net.services.images;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.syrovik.androidsdk.ISyrovik;
import com.syrovik.androidsdk.net.ZUrlHelper;
import com.syrovik.androidsdk.net.models.ContentModel;
import com.syrovik.androidsdk.net.models.images.ImageDetails;
import com.syrovik.androidsdk.net.models.images.ImageModel;
import com.syrovik.androidsdk.net.services.BaseMediaService;

import java.util.Collections;
import java.util.concurrent.Callable;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

/**
 * Image requests: create with upload and confirm, index, get, update, destroy and the playback URL.
 */
public class ImagesService extends BaseMediaService implements IImagesService {

    /**
     * Every argument goes up to the base class; appToken comes back as the inherited field that
     * each URL builder below reads.
     */
    public ImagesService(@NonNull Context context, @NonNull String appToken, @NonNull OkHttpClient client,
                         @NonNull Gson gson, @NonNull ISyrovik syrovik) {
        super(context, appToken, client, gson, syrovik);
    }

    @NonNull
    @Override
    protected HttpUrl.Builder collectionUrl() {
        return ZUrlHelper.prepareCreateImageUrl(appToken);
    }

    @NonNull
    @Override
    protected HttpUrl.Builder itemUrl(@NonNull String token) {
        return ZUrlHelper.prepareActionOnImageUrl(appToken, token);
    }

    @NonNull
    @Override
    protected HttpUrl.Builder confirmUrl(@NonNull String token) {
        return ZUrlHelper.prepareConfirmImageUrl(appToken, token);
    }

    @NonNull
    @Override
    protected HttpUrl.Builder playbackUrl(@NonNull String token) {
        // The third argument of the playback URL helper is always null here.
        return ZUrlHelper.preparePlaybackImageUrl(appToken, token, null);
    }

    @NonNull
    @Override
    protected ContentModel createdMedia(@NonNull String json) {
        // Parses the whole create answer as an ImageModel and hands back only the image object
        // inside it.
        return ImageModel.fromJson(json).getImage();
    }

    @Override
    public Call update(@NonNull ImageDetails imageDetails, @NonNull Callback callback) {
        // The token inside the details picks which image is updated, and the full details object
        // is passed along with it.
        return updateJson(imageDetails.getImage().getToken(), imageDetails, callback);
    }

    @Override
    public Call update(@NonNull String imageId, @NonNull String description, @NonNull Callback callback) {
        // Only the description is sent, as an immutable one-entry map under the key "description".
        return update(imageId, Collections.singletonMap("description", description), callback);
    }

    @Override
    public Callable<String> getImageUrl(@NonNull String imageId) {
        // Returns the same Callable as source(imageId) under the image-specific name, so the two
        // cannot differ.
        return source(imageId);
    }
}

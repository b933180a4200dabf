package com.syrovik.androidsdk.net.services.images;

import com.google.gson.reflect.TypeToken;
import com.syrovik.androidsdk.net.models.images.Image;

import java.util.ArrayList;

/**
 * Captures ArrayList<Image> as a concrete generic type that Gson can read despite erasure.
 */
class ImageListTypeToken extends TypeToken<ArrayList<Image>> {
    /**
     * The constructor is package-private, so only this package can create one.
     */
    ImageListTypeToken() {}
}

/*
 * Groups an image stream, an image and URL data that arrive together in one JSON object under the
 * keys image_stream, image and url_data.
 */
package com.syrovik.androidsdk.net.models.images;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.syrovik.androidsdk.net.models.BaseApiModel;
import com.syrovik.androidsdk.net.models.audios.UrlData;

public class ImageModel extends BaseApiModel {
    @SerializedName("image_stream") private ImageStream imageStream;
    @SerializedName("image") private Image image;
    @SerializedName("url_data") private UrlData urlData;

    /**
     * Parses the whole object, so each part is read from its own key, and any missing key leaves
     * that part null. This differs from ImageDetails.fromJson, which treats its input as a bare
     * image.
     */
    public static ImageModel fromJson(@NonNull String json) {
        return new Gson().fromJson(json, ImageModel.class);
    }

    public ImageStream getImageStream() {
        return imageStream;
    }

    public void setImageStream(ImageStream imageStream) {
        this.imageStream = imageStream;
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public UrlData getUrlData() {
        return urlData;
    }

    public void setUrlData(UrlData urlData) {
        this.urlData = urlData;
    }
}

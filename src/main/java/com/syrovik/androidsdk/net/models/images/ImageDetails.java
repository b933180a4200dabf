/*
 * Wraps one Image under the image key.
 */
package com.syrovik.androidsdk.net.models.images;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.syrovik.androidsdk.net.models.BaseApiModel;

public class ImageDetails extends BaseApiModel {
    @SerializedName("image") private Image image;

    public static ImageDetails fromJson(@NonNull String json) {
        // Reads the given JSON as the image object itself, not as an object with an image key, and
        // places the parsed Image into a new wrapper. An empty string leaves the image null.
        ImageDetails imageDetails = new ImageDetails();
        imageDetails.setImage(Image.fromJson(json));
        return imageDetails;
    }


    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }
}

/*
 * Gson model of one stream of a video, mapping the JSON "token" field.
 */
package com.syrovik.androidsdk.net.models.videos;

import com.google.gson.annotations.SerializedName;
import com.syrovik.androidsdk.net.models.BaseApiModel;

/**
 * One stream (file) of a video.
 */
public class StreamModel extends BaseApiModel {

    @SerializedName("token")
    private String token;

    public String getToken() {
        return token;
    }
}

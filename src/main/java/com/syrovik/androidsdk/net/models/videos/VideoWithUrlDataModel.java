package com.syrovik.androidsdk.net.models.videos;

import com.google.gson.annotations.SerializedName;
import com.syrovik.androidsdk.net.models.BaseApiModel;
import com.syrovik.androidsdk.net.models.audios.UrlData;

/**
 * The answer to a video create: the new video and where to upload its file.
 */
public class VideoWithUrlDataModel extends BaseApiModel {

    @SerializedName("video")
    private VideoModel video;
    /**
     * The same UrlData type the audio answers use; null when url_data is missing.
     */
    @SerializedName("url_data")
    private UrlData urlData;

    public VideoModel getVideo() {
        return video;
    }

    public UrlData getUrlData() {
        return urlData;
    }
}

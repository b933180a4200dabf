/*
 * Pairs a video with its stream for Gson, which maps the JSON keys video and stream onto the two
 * fields. The class has getters only, so its values come from the constructor or from Gson.
 */
package com.syrovik.androidsdk.net.models;

import com.google.gson.annotations.SerializedName;
import com.syrovik.androidsdk.net.models.videos.StreamModel;
import com.syrovik.androidsdk.net.models.videos.VideoModel;

public class VideoReadyForStreamingModel extends BaseApiModel{
    @SerializedName("video")
    private VideoModel videoModel;
    @SerializedName("stream")
    private StreamModel streamModel;
    public VideoReadyForStreamingModel(VideoModel videoModel, StreamModel streamModel) {
        this.videoModel = videoModel;
        this.streamModel = streamModel;
    }
    public StreamModel getStreamModel() {
        return streamModel;
    }

    public VideoModel getVideoModel() {
        return videoModel;
    }
}

/*
 * Carries the three identifying tokens of an analytics event: application, video and stream. All
 * three start null. With Gson's default settings a null field is left out of the JSON rather than
 * written as null, so unset tokens simply vanish from the tokens object.
 */
package com.syrovik.androidsdk.net.models.analitics;

import com.google.gson.annotations.SerializedName;
import com.syrovik.androidsdk.net.models.BaseApiModel;

public class TokensModel extends BaseApiModel {

    @SerializedName("application_token")
    private String applicationToken;
    @SerializedName("video_token")
    private String videoToken;
    @SerializedName("stream_token")
    private String streamToken;

    public String getApplicationToken() {
        return applicationToken;
    }

    public String getStreamToken() {
        return streamToken;
    }

    public String getVideoToken() {
        return videoToken;
    }

    public void setApplicationToken(String applicationToken) {
        this.applicationToken = applicationToken;
    }

    public void setStreamToken(String streamToken) {
        this.streamToken = streamToken;
    }

    public void setVideoToken(String videoToken) {
        this.videoToken = videoToken;
    }

    /**
     * Wraps each token in quotes, so an unset token prints as 'null' with the quotes around it.
     */
    @Override
    public String toString() {
        return "TokensModel{" +
                "applicationToken='" + applicationToken + '\'' +
                ", videoToken='" + videoToken + '\'' +
                ", streamToken='" + streamToken + '\'' +
                '}';
    }
}

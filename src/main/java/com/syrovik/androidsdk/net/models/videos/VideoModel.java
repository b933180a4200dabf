/*
 * Gson model of a video on the server, filled from its JSON fields and exposed through
 * ContentModel, the type that media records are handled through. getDate returns the submission
 * date, and the nested original stream carries the uploaded file's own token, apart from the
 * video's token.
 */
package com.syrovik.androidsdk.net.models.videos;

import com.google.gson.annotations.SerializedName;
import com.syrovik.androidsdk.net.models.BaseApiModel;
import com.syrovik.androidsdk.net.models.ContentModel;

/**
 * A video on the server; its original stream holds the uploaded file.
 */
public class VideoModel extends BaseApiModel implements ContentModel {

    @SerializedName("token")
    private String token;
    @SerializedName("state_string")
    private String stateString;
    @SerializedName("key")
    private String key;
    @SerializedName("title")
    private String title;
    @SerializedName("description")
    private String description;
    @SerializedName("submission_date")
    private long submissionDate;
    /**
     * The nested stream object, left null when the JSON omits it.
     */
    @SerializedName("original_stream")
    private StreamModel originalStream;

    @Override
    public long getDate() {
        return submissionDate;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getStateString() {
        return stateString;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getToken() {
        return token;
    }

    public StreamModel getOriginalStream() {
        return originalStream;
    }

    /**
     * Title, description, state and key can be edited locally through these setters; token, date
     * and original stream have no setter, so they stay as the server sent them.
     */
    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public void setStateString(String stateString) {
        this.stateString = stateString;
    }

    @Override
    public void setKey(String key) {
        this.key = key;
    }
}

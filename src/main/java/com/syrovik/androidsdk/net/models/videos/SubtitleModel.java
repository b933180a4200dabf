package com.syrovik.androidsdk.net.models.videos;

import com.google.gson.annotations.SerializedName;
import com.syrovik.androidsdk.net.models.BaseApiModel;

/**
 * A word shown from its start to its end time, both in ms of playback.
 */
public class SubtitleModel extends BaseApiModel {

    /**
     * Both times stay 0 when missing, so a word without times starts and ends at 0.
     */
    @SerializedName("start_time")
    private long startTime;
    @SerializedName("end_time")
    private long endTime;
    @SerializedName("word")
    private String word;

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getWord() {
        return word;
    }
}

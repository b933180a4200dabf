/*
 * Gson model of a video's subtitles: the JSON "items" array becomes a list of SubtitleModel words.
 */
package com.syrovik.androidsdk.net.models.videos;

import com.google.gson.annotations.SerializedName;
import com.syrovik.androidsdk.net.models.BaseApiModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The subtitles of a video, in playback order.
 */
public class SubtitlesModel extends BaseApiModel {

    /**
     * Starts as an empty list, so an answer without "items" yields an empty list.
     */
    @SerializedName("items")
    private List<SubtitleModel> itemModels = new ArrayList<>();

    public List<SubtitleModel> getItemModels() {
        return itemModels;
    }
}

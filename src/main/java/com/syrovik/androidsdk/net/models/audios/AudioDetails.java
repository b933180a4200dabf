/*
 * Wraps a single Audio under the audio key, so a response shaped as an object holding audio parses
 * in one fromJson call. getAudio is null when that key is absent.
 */
package com.syrovik.androidsdk.net.models.audios;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.syrovik.androidsdk.net.models.BaseApiModel;

public class AudioDetails extends BaseApiModel {

    @SerializedName("audio")
    private Audio audio;

    public static AudioDetails fromJson(@NonNull String json) {
        return new Gson().fromJson(json, AudioDetails.class);
    }

    public Audio getAudio() {
        return audio;
    }

    public void setAudio(Audio audio) {
        this.audio = audio;
    }

}

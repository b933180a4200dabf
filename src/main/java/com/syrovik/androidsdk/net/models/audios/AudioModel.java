/*
 * Parses a response that pairs an audio record with a stream and URL data, each under its own key.
 * fromJson builds a fresh Gson and fills all three nested objects through their own SerializedName
 * mappings. Any section missing from the JSON stays null, so callers check each getter before use.
 */
package com.syrovik.androidsdk.net.models.audios;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.syrovik.androidsdk.net.models.BaseApiModel;

public class AudioModel extends BaseApiModel {

    @SerializedName("audio")
    private Audio audio;
    @SerializedName("audio_stream")
    private AudioStream audioStream;
    @SerializedName("url_data")
    private UrlData urlData;

    public static AudioModel fromJson(@NonNull String json) {
        return new Gson().fromJson(json, AudioModel.class);
    }

    public Audio getAudio() {
        return audio;
    }

    public AudioStream getAudioStream() {
        return audioStream;
    }

    public UrlData getUrlData() {
        return urlData;
    }

    public void setAudio(Audio audio) {
        this.audio = audio;
    }

    public void setAudioStream(AudioStream audioStream) {
        this.audioStream = audioStream;
    }

    public void setUrlData(UrlData urlData) {
        this.urlData = urlData;
    }

}

/*
 * Plugs the audio endpoints into the request flow of BaseMediaService, which does the sending. The
 * URL builders give the audio collection, one audio, its confirm step and its playback URL.
 * createdMedia turns the JSON answer of a create into a ContentModel. The remaining public methods
 * turn audio-specific arguments into calls to the generic updateJson, map-based update and source,
 * which this class does not declare.
 */
package com.syrovik.androidsdk.net.services.audios;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.syrovik.androidsdk.ISyrovik;
import com.syrovik.androidsdk.net.ZUrlHelper;
import com.syrovik.androidsdk.net.models.ContentModel;
import com.syrovik.androidsdk.net.models.audios.AudioDetails;
import com.syrovik.androidsdk.net.models.audios.AudioModel;
import com.syrovik.androidsdk.net.services.BaseMediaService;

import java.util.Collections;
import java.util.concurrent.Callable;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

/**
 * Audio requests: create with upload and confirm, index, get, update, destroy and the playback URL.
 */
public class AudiosService extends BaseMediaService implements IAudiosService {

    /**
     * Every argument goes up to the base class; appToken comes back as the inherited field that
     * each URL builder below reads.
     */
    public AudiosService(@NonNull Context context, @NonNull String appToken, @NonNull OkHttpClient client,
                         @NonNull Gson gson, @NonNull ISyrovik syrovik) {
        super(context, appToken, client, gson, syrovik);
    }

    @NonNull
    @Override
    protected HttpUrl.Builder collectionUrl() {
        return ZUrlHelper.prepareCreateAudioUrl(appToken);
    }

    @NonNull
    @Override
    protected HttpUrl.Builder itemUrl(@NonNull String token) {
        return ZUrlHelper.prepareActionOnAudioUrl(appToken, token);
    }

    @NonNull
    @Override
    protected HttpUrl.Builder confirmUrl(@NonNull String token) {
        return ZUrlHelper.prepareConfirmAudioUrl(appToken, token);
    }

    @NonNull
    @Override
    protected HttpUrl.Builder playbackUrl(@NonNull String token) {
        // The third argument of the playback URL helper is always null here.
        return ZUrlHelper.preparePlaybackAudioUrl(appToken, token, null);
    }

    @NonNull
    @Override
    protected ContentModel createdMedia(@NonNull String json) {
        // Parses the whole create answer as an AudioModel and hands back only the audio object
        // inside it.
        return AudioModel.fromJson(json).getAudio();
    }

    @Override
    public Call update(@NonNull AudioDetails audioDetails, @NonNull Callback callback) {
        // The token inside the details picks which audio is updated, and the full details object
        // is passed along with it.
        return updateJson(audioDetails.getAudio().getToken(), audioDetails, callback);
    }

    @Override
    public Call update(@NonNull String mediaId, @NonNull String title, @NonNull Callback callback) {
        // Only the title is sent, as an immutable one-entry map under the key "title".
        return update(mediaId, Collections.singletonMap("title", title), callback);
    }

    @Override
    public Callable<String> getAudioUrl(@NonNull String mediaId) {
        // Returns the same Callable as source(mediaId) under the audio-specific name, so the two
        // cannot differ.
        return source(mediaId);
    }
}

/*
 * Gives the media services one request flow over OkHttp, where subclasses supply only the URLs for
 * their kind of media and the parsing of a create answer. Every request goes through enqueue, so
 * each public method returns its Call at once and the answer comes on an OkHttp background thread.
 * In a create, each step starts the next from inside the previous step's callback, and a failure
 * at any step goes to the caller's onFailure and ends the chain.
 */
package com.syrovik.androidsdk.net.services;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.syrovik.androidsdk.ISyrovik;
import com.syrovik.androidsdk.net.ProgressRequestBody;
import com.syrovik.androidsdk.net.ZUrlHelper;
import com.syrovik.androidsdk.net.callbacks.IProgressCallback;
import com.syrovik.androidsdk.net.callbacks.ProgressCallback;
import com.syrovik.androidsdk.net.exceptions.ResponseException;
import com.syrovik.androidsdk.net.models.ContentModel;
import com.syrovik.androidsdk.net.models.DeviceInfo;
import com.syrovik.androidsdk.net.models.common.MediaRequest;
import com.syrovik.androidsdk.utils.ValidationHelper;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The audio and image services' common requests. A create makes the media record, uploads the
 * file through the signed form the server answers with, then confirms the upload; the caller's
 * callback gets upload progress (when it is an {@link IProgressCallback}) and then the confirm
 * answer.
 */
public abstract class BaseMediaService extends BaseService {
    /**
     * source reads it to add the auth tokens to playback URLs.
     */
    protected final ISyrovik syrovik;

    protected BaseMediaService(@NonNull Context context, @NonNull String appToken, @NonNull OkHttpClient client,
                               @NonNull Gson gson, @NonNull ISyrovik syrovik) {
        super(context, appToken, client, gson);
        this.syrovik = syrovik;
    }

    /**
     * @return the URL that creates (POST) and lists (GET) this kind of media
     */
    @NonNull
    protected abstract HttpUrl.Builder collectionUrl();

    /**
     * URL for one media token; get, update, updateJson and destroy all target it.
     */
    @NonNull
    protected abstract HttpUrl.Builder itemUrl(@NonNull String token);

    /**
     * Posted to, with an empty form, once the file upload has had a 2xx answer.
     */
    @NonNull
    protected abstract HttpUrl.Builder confirmUrl(@NonNull String token);

    /**
     * Base of the URL that source returns, before the auth tokens are appended.
     */
    @NonNull
    protected abstract HttpUrl.Builder playbackUrl(@NonNull String token);

    /**
     * @return the media record of a create answer
     */
    @NonNull
    protected abstract ContentModel createdMedia(@NonNull String json);

    @NonNull
    public Call create(@NonNull File media, @Nullable Map<String, String> data, @NonNull Callback callback) {
        // The caller's map is copied so that adding device_info leaves it untouched; device_info
        // is put after the copy, so it replaces any caller value under that key.
        Map<String, String> fields = data != null ? new HashMap<>(data) : new HashMap<>();
        fields.put("device_info", gson.toJson(new DeviceInfo()));
        return post(collectionUrl(), fields, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                callback.onFailure(call, e);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                try {
                    // A non-2xx create answer ends the chain with a ResponseException carrying the
                    // status code and message.
                    if (!response.isSuccessful()) {
                        callback.onFailure(call, new ResponseException(response.code(), response.message()));
                        return;
                    }
                    // The body is read as text once, because both createdMedia and the url_data
                    // lookup need it.
                    String json = response.body().string();
                    upload(media, createdMedia(json), new JSONObject(json).getJSONObject("url_data"), callback);
                } catch (IOException e) {
                    callback.onFailure(call, e);
                } catch (JSONException | RuntimeException e) {
                    // A JSON answer without url_data, fields or url, or a runtime failure inside
                    // createdMedia or upload, reaches the caller as an IOException holding the
                    // cause's text.
                    callback.onFailure(call, new IOException(e.toString()));
                } finally {
                    // Runs on every path; the body is already held in json, and the upload has
                    // only been enqueued, not sent, by this point.
                    Util.closeQuietly(response);
                }
            }
        });
    }

    /**
     * Posts the signed form's fields in the server's order, then the file; on a 2xx answer
     * confirms the upload.
     */
    private void upload(@NonNull File file, @NonNull ContentModel media, @NonNull JSONObject urlData,
                        @NonNull Callback callback) throws JSONException {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        JSONObject fields = urlData.getJSONObject("fields");
        for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
            String key = keys.next();
            body.addFormDataPart(key, fields.getString(key));
        }
        // Progress is forwarded only when the caller's callback also implements IProgressCallback;
        // MediaRequest pairs the media record with the bytes written so far.
        ProgressCallback progress = new ProgressCallback() {
            @Override
            public void onProgressUpdate(@NonNull String token, @NonNull File file, long written, long total) {
                if (callback instanceof IProgressCallback) {
                    ((IProgressCallback) callback).onProgressUpdate(new MediaRequest(media, written), token, file, written, total);
                }
            }
        };
        // ProgressRequestBody gets the media token, the file and the progress callback; the part's
        // file name is the local file's name.
        body.addFormDataPart("file", file.getName(), new ProgressRequestBody(media.getToken(), file, progress));

        // The upload goes to the absolute URL from url_data, not to a URL built by the subclass.
        Request request = new Request.Builder().url(urlData.getString("url")).post(body.build()).build();
        enqueue(request, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                callback.onFailure(call, e);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                // The upload answer's body is not used, so the response is closed before
                // branching; isSuccessful only checks the status code already received.
                Util.closeQuietly(response);
                if (response.isSuccessful()) {
                    // The caller's own callback receives the confirm answer, so a success here is
                    // the end of the create.
                    post(confirmUrl(media.getToken()), null, callback);
                } else {
                    callback.onFailure(call, new ResponseException(response.code(), response.message()));
                }
            }
        });
    }

    @NonNull
    public Call index(@Nullable Map<String, String> data, @NonNull Callback callback) {
        // Filters go onto the collectionUrl builder as query parameters; each value is trimmed,
        // and a null value is sent as the text "null" by String.valueOf.
        HttpUrl.Builder url = collectionUrl();
        if (!ValidationHelper.isNullOrEmpty(data)) {
            for (String key : data.keySet()) {
                url.addQueryParameter(key, String.valueOf(data.get(key)).trim());
            }
        }
        return enqueue(new Request.Builder().url(url.build()).get().build(), callback);
    }

    @NonNull
    public Call get(@NonNull String token, @NonNull Callback callback) {
        return enqueue(new Request.Builder().url(itemUrl(token).build()).get().build(), callback);
    }

    @NonNull
    public Call update(@NonNull String token, @Nullable Map<String, String> data, @NonNull Callback callback) {
        // A trimmed form POST like create's, but without device_info.
        return post(itemUrl(token), data, callback);
    }

    /**
     * Posts the details as JSON.
     */
    @NonNull
    protected Call updateJson(@NonNull String token, @NonNull Object details, @NonNull Callback callback) {
        // Unlike update, the details object is serialized by Gson and sent as an application/json
        // body.
        Request request = new Request.Builder().url(itemUrl(token).build())
                .post(RequestBody.create(JSON, gson.toJson(details))).build();
        return enqueue(request, callback);
    }

    @NonNull
    public Call destroy(@NonNull String token, @NonNull Callback callback) {
        // A DELETE with no body to the item URL.
        return enqueue(new Request.Builder().url(itemUrl(token).build()).delete().build(), callback);
    }

    /**
     * @return the playback URL, signed when auth tokens are set; built (and the session fetched)
     * only when called
     */
    @NonNull
    public Callable<String> source(@NonNull String token) {
        // The caller picks the thread by where it calls the Callable, and each call builds the URL
        // and appends the tokens again.
        return () -> {
            HttpUrl.Builder url = playbackUrl(token);
            ZUrlHelper.appendAuthTokens(url, syrovik);
            return url.build().toString();
        };
    }

    @NonNull
    private Call post(@NonNull HttpUrl.Builder url, @Nullable Map<String, String> fields, @NonNull Callback callback) {
        // Shared form POST for create, update and the confirm: null or empty fields give an empty
        // form, and each value is trimmed, with a null value sent as "null".
        FormBody.Builder form = new FormBody.Builder();
        if (!ValidationHelper.isNullOrEmpty(fields)) {
            for (String key : fields.keySet()) {
                form.add(key, String.valueOf(fields.get(key)).trim());
            }
        }
        return enqueue(new Request.Builder().url(url.build()).post(form.build()).build(), callback);
    }
}

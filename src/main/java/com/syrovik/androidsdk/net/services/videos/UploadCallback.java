/*
 * Continues a file upload once its video record exists: VideosService.create(File, ...) sends the
 * create request with this as its callback. On success this reads the upload URL, the form fields
 * and the new video token from the response and hands them to uploadMultipart with an
 * UploadProgressCallback. Each failure before that hand-off, whether a transport error, a non-2xx
 * status or an unreadable body, reaches the service's uploadFailedDelegate when one is set, and
 * the caller's callback.
 */
package com.syrovik.androidsdk.net.services.videos;

import android.util.Pair;

import androidx.annotation.NonNull;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.syrovik.androidsdk.log.ZLog;
import com.syrovik.androidsdk.net.exceptions.ResponseException;
import com.syrovik.androidsdk.net.models.videos.VideoWithUrlDataModel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.internal.Util;

import org.json.JSONException;
import org.json.JSONObject;

class UploadCallback implements Callback {
    final VideosService service;
    final File file;
    final Callback callback;

    UploadCallback(VideosService service, File file, Callback callback) {
        this.service = service;
        this.file = file;
        this.callback = callback;
    }

    @Override
    public void onFailure(@NonNull Call call, @NonNull IOException e) {
        if (service.uploadFailedDelegate != null) {
            service.uploadFailedDelegate.update(file.getName(), e);
        }

        callback.onFailure(call, e);
    }

    @Override
    public void onResponse(@NonNull Call call, @NonNull Response response) {
        try {
            if (response.isSuccessful()) {

                String responseString = response.body().string();
                JSONObject json = new JSONObject(responseString);

                List<Pair<String, String>> flattenedParams = new ArrayList<>();
                // Fields come from url_data.fields and are kept as name/value pairs in the order
                // the iterator yields them; for {"key":"a","policy":"b"} the list is
                // [(key,a),(policy,b)], and each pair later becomes its own form part.
                JSONObject fieldsJson = json.getJSONObject("url_data").getJSONObject("fields");
                Iterator<String> fieldsKeys = fieldsJson.keys();

                while (fieldsKeys.hasNext()) {
                    String param = fieldsKeys.next();
                    flattenedParams.add(new Pair<>(param, (String) fieldsJson.get(param)));
                }

                // The string read above is reused because string() has already consumed the body;
                // Gson maps it onto VideoWithUrlDataModel to get the upload URL and the video
                // token.
                JsonParser parser = new JsonParser();
                JsonElement element = parser.parse(responseString);
                VideoWithUrlDataModel model = service.gson.fromJson(element, VideoWithUrlDataModel.class);
                String postUrl = model.getUrlData().getUrl();
                String videoToken = model.getVideo().getToken();

                // the file itself goes to the upload URL returned for the created video
                service.uploadMultipart(file, postUrl, flattenedParams, videoToken, new UploadProgressCallback(this, videoToken, model));
            } else {
                // A non-2xx create response goes through this class's own onFailure, so the
                // failure delegate and the caller hear of it just as they would for a transport
                // error.
                onFailure(call, new ResponseException(response.code(), response.message()));
            }
        } catch (IOException | JSONException e) {
            // On a parse or read error the delegate and the caller's callback are both told.
            ZLog.e(e.toString());

            if (service.uploadFailedDelegate != null) {
                service.uploadFailedDelegate.update(file.getName(), e);
            }
            callback.onFailure(call, e instanceof IOException ? (IOException) e : new IOException(e));
        } finally {
            // Only the create response is closed here; the upload runs as a separate call with its
            // own response.
            Util.closeQuietly(response);
        }
    }
}

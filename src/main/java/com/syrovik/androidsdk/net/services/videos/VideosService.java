/*
 * Implements the callback-style video API over OkHttp: each method builds a request against a URL
 * that ZUrlHelper makes from the app token, then hands it to the inherited enqueue with a
 * callback. Uploading a file takes two requests. create(File, ...) records the start and creates
 * the video with an UploadCallback; that callback then posts the file through uploadMultipart to
 * the URL named in the create response, and an UploadProgressCallback reports progress and the
 * result. The four public delegate fields are optional hooks, which the upload callbacks
 * null-check at each event.
 */
package com.syrovik.androidsdk.net.services.videos;

import android.content.Context;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.syrovik.androidsdk.ISyrovik;
import com.syrovik.androidsdk.net.ProgressRequestBody;
import com.syrovik.androidsdk.net.ZUrlHelper;
import com.syrovik.androidsdk.net.callbacks.ProgressCallback;
import com.syrovik.androidsdk.net.models.DeviceInfo;
import com.syrovik.androidsdk.net.models.ZRecordingModelConverter;
import com.syrovik.androidsdk.net.models.videos.VideoModel;
import com.syrovik.androidsdk.net.services.BaseService;
import com.syrovik.androidsdk.net.services.streams.StreamsService;
import com.syrovik.androidsdk.utils.ValidationHelper;
import com.syrovik.androidsdk.xamarin.delegates.IVideoFileDelegate;
import com.syrovik.androidsdk.xamarin.delegates.IVideoFileErrorDelegate;
import com.syrovik.androidsdk.xamarin.delegates.IVideoTokenFileDelegate;
import com.syrovik.androidsdk.xamarin.delegates.IVideoTokenFileProgressDelegate;

import java.io.File;
import java.util.HashMap;
import java.util.List;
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

public class VideosService extends BaseService implements IVideosService {
    /**
     * Supplies the analytics manager used when an upload starts, and the auth tokens appended to
     * download URLs.
     */
    protected ISyrovik syrovik;

    public VideosService(@NonNull Context context, @NonNull String appToken, @NonNull OkHttpClient okHttpClient, @NonNull Gson gson, @NonNull ISyrovik syrovik) {
        super(context, appToken, okHttpClient, gson);
        new StreamsService(context, appToken, okHttpClient, gson);

        this.syrovik = syrovik;
    }

    @NonNull
    @Override
    public Call create(@Nullable Map<String, String> keyValues, @NonNull Callback callback) {
        FormBody.Builder fBody = new FormBody.Builder();
        HttpUrl.Builder url = ZUrlHelper.prepareCreateVideoUrl(appToken);

        // A copy is filled, so the caller's map, which may be immutable, is left as it is.
        keyValues = keyValues == null ? new HashMap<>() : new HashMap<>(keyValues);

        // These puts override any same-named keys the caller gave.
        keyValues.put("device_info", gson.toJson(new DeviceInfo()));
        keyValues.put("create_stream", String.valueOf(true));

        // Each value is trimmed, and a null value is sent as the text "null" because
        // String.valueOf(Object) turns null into that; for example, {"title":" Clip "} is sent as
        // title=Clip plus device_info and create_stream=true.
        for (String key : keyValues.keySet()) {
            fBody.add(key, String.valueOf(keyValues.get(key)).trim());
        }

        Request.Builder builder = new Request.Builder()
                .url(url.build())
                .post(fBody.build());

        return enqueue(builder.build(), callback);
    }

    @NonNull
    @Override
    public Call destroy(@NonNull String videoToken, @NonNull final Callback callback) {
        // DELETE on the same per-video URL that get and update use.
        HttpUrl.Builder url = ZUrlHelper.prepareActionOnVideoUrl(appToken, videoToken);

        Request.Builder builder = new Request.Builder()
                .url(url.build())
                .delete();

        return enqueue(builder.build(), callback);
    }

    @NonNull
    @Override
    public Call get(@NonNull String videoToken, @NonNull Callback callback) {
        HttpUrl.Builder url = ZUrlHelper.prepareActionOnVideoUrl(appToken, videoToken);

        Request.Builder builder = new Request.Builder()
                .url(url.build())
                .get();

        return enqueue(builder.build(), callback);
    }

    @NonNull
    @Override
    public Callable<String> getImageUrl(@NonNull final String videoToken) {
        // The URL is built each time the Callable is called, not here, so the auth tokens appended
        // are the ones the ISyrovik object holds at that moment.
        return new Callable<String>() {
            @Override
            public String call() {
                HttpUrl.Builder url = ZUrlHelper.prepareDownloadImageUrl(appToken, videoToken);
                ZUrlHelper.appendAuthTokens(url, syrovik);

                return url.build().toString();
            }
        };
    }

    @NonNull
    @Override
    public Callable<String> getVideoUrl(@NonNull final String videoToken) {
        return new Callable<String>() {
            @Override
            public String call() {
                HttpUrl.Builder url = ZUrlHelper.prepareDownloadVideoUrl(appToken, videoToken);
                ZUrlHelper.appendAuthTokens(url, syrovik);

                return url.build().toString();
            }
        };
    }

    @NonNull
    @Override
    public Call index(@Nullable Map<String, String> keyValues, @NonNull Callback callback) {
        HttpUrl.Builder url = ZUrlHelper.prepareIndexVideosUrl(appToken);

        // Filters become query parameters, each value trimmed; when the helper finds no filters,
        // the bare index URL is requested.
        if (!ValidationHelper.isNullOrEmpty(keyValues)) {
            for (String key : keyValues.keySet()) {
                url.addQueryParameter(key, String.valueOf(keyValues.get(key)).trim());
            }
        }

        Request.Builder builder = new Request.Builder()
                .url(url.build())
                .get();

        return enqueue(builder.build(), callback);
    }

    /**
     * Optional upload hooks: started fires in create(File, ...) before any request, while failed,
     * progress and complete fire from UploadCallback and UploadProgressCallback. Each hook is
     * skipped when it is null.
     */
    public IVideoFileDelegate uploadStartedDelegate;
    public IVideoTokenFileDelegate uploadCompleteDelegate;
    public IVideoFileErrorDelegate uploadFailedDelegate;
    public IVideoTokenFileProgressDelegate uploadProgressChangedDelegate;

    public void setUploadCompleteDelegate(IVideoTokenFileDelegate uploadCompleteDelegate) {
        this.uploadCompleteDelegate = uploadCompleteDelegate;
    }

    public void setUploadFailedDelegate(IVideoFileErrorDelegate uploadFailedDelegate) {
        this.uploadFailedDelegate = uploadFailedDelegate;
    }

    public void setUploadProgressChangedDelegate(IVideoTokenFileProgressDelegate uploadProgressChangedDelegate) {
        this.uploadProgressChangedDelegate = uploadProgressChangedDelegate;
    }

    public void setUploadStartedDelegate(IVideoFileDelegate uploadStartedDelegate) {
        this.uploadStartedDelegate = uploadStartedDelegate;
    }

    @NonNull
    @Override
    public Call update(@NonNull String videoToken, @NonNull Map<String, String> keyValues, @NonNull Callback callback) {
        // Unlike create, no fields are added here, so an empty map posts an empty form.
        FormBody.Builder fBody = new FormBody.Builder();
        HttpUrl.Builder url = ZUrlHelper.prepareActionOnVideoUrl(appToken, videoToken);

        if (!ValidationHelper.isNullOrEmpty(keyValues)) {
            for (String key : keyValues.keySet()) {
                fBody.add(key, String.valueOf(keyValues.get(key)).trim());
            }
        }

        Request.Builder builder = new Request.Builder()
                .url(url.build())
                .post(fBody.build());

        return enqueue(builder.build(), callback);
    }

    @NonNull
    @Override
    public Call update(@NonNull VideoModel videoModel, @NonNull Callback callback) {
        HttpUrl.Builder url = ZUrlHelper.prepareActionOnVideoUrl(appToken, videoModel.getToken());

        // The whole model is converted by ZRecordingModelConverter and posted as JSON; the token
        // in the URL comes from the model itself.
        RequestBody fBody = RequestBody.create(JSON, ZRecordingModelConverter.toJson(videoModel));

        Request.Builder builder = new Request.Builder()
                .url(url.build())
                .post(fBody);

        return enqueue(builder.build(), callback);
    }

    @NonNull
    @Override
    public Call create(@NonNull final File file, @Nullable Map<String, String> keyValues, @NonNull Callback callback) {
        // The start is recorded and announced before the create request is sent, so a create that
        // then fails still counts as a started upload and also reaches the failed delegate.
        syrovik.analyticsManager().addUploadingStartEvent();

        if (uploadStartedDelegate != null) {
            uploadStartedDelegate.update(file.getName());
        }

        // Wrapping the caller's callback in UploadCallback makes this the first of two requests.
        // The caller's callback sees only the response to the second request, the file upload,
        // unless an earlier step fails.
        return create(keyValues, new UploadCallback(this, file, callback));
    }

    /**
     * Posts a multipart form to postUrl, an absolute URL taken from the create response rather
     * than one built from the app token.
     */
    final Call uploadMultipart(@NonNull final File file,
                         @NonNull String postUrl,
                         @Nullable List<Pair<String, String>> flattenedParams,
                         @NonNull final String videoToken,
                         @NonNull Callback callback) {
        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // Only a ProgressCallback gets byte-level progress through ProgressRequestBody; with any
        // other callback, ProgressRequestBody is given null.
        ProgressCallback progressCallback = callback instanceof ProgressCallback ? (ProgressCallback) callback : null;

        for (Pair<String, String> param : flattenedParams) {
            bodyBuilder.addFormDataPart(param.first, param.second);
        }

        // The file part is added after every field part, under the name file and with the file's
        // name.
        bodyBuilder.addFormDataPart("file", file.getName(), new ProgressRequestBody(videoToken, file, progressCallback));

        Request.Builder builder = new Request.Builder()
                .url(postUrl)
                .post(bodyBuilder.build());

        return enqueue(builder.build(), callback);
    }

    @NonNull
    @Override
    public Call update(@NonNull String videoToken, @NonNull String json, @NonNull Callback callback) {
        HttpUrl.Builder url = ZUrlHelper.prepareActionOnVideoUrl(appToken, videoToken);

        // The JSON string is posted as given; update(VideoModel, ...) builds the same kind of body
        // from a model.
        RequestBody fBody = RequestBody.create(JSON, json);

        Request.Builder builder = new Request.Builder()
                .url(url.build())
                .post(fBody);

        return enqueue(builder.build(), callback);
    }
}

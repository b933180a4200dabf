/*
 * Turns each stream operation into an OkHttp Request, passes it with a callback to the inherited
 * enqueue, and returns the resulting Call. URLs come from ZUrlHelper. The uploads (create with a
 * file, attachVideo and attachImage) post a multipart form whose "file" part is a
 * ProgressRequestBody. Create without a file and bind post an empty form, destroy sends DELETE,
 * and get, index and the two downloads send GET. For create-with-file and attachVideo the caller's
 * callback is wrapped, so a successful response also records an upload-end analytics event before
 * the caller sees it; the other methods pass the callback through unchanged.
 */
package com.syrovik.androidsdk.net.services.streams;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.syrovik.androidsdk.Syrovik;
import com.syrovik.androidsdk.net.ProgressRequestBody;
import com.syrovik.androidsdk.net.ZUrlHelper;
import com.syrovik.androidsdk.net.callbacks.ProgressCallback;
import com.syrovik.androidsdk.net.services.BaseService;
import com.syrovik.androidsdk.utils.ValidationHelper;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * OkHttp implementation. Each URL helper gets both this.appToken, the token the service was built
 * with, and the videoToken argument for the request.
 */
public class StreamsService extends BaseService implements IStreamsService {

    /**
     * Every URL builder below reads appToken back as this.appToken, while context is read only by
     * the analytics calls in the upload wrappers.
     */
    public StreamsService(@NonNull Context context, @NonNull String appToken,
                          @NonNull OkHttpClient client, @NonNull Gson gson) {
        super(context, appToken, client, gson);
    }

    @Override
    @NonNull
    public Call create(@NonNull String videoToken, @NonNull File file,
                       @Nullable Map<String, String> options, @NonNull Callback cb) {
        // The FORM type makes the body multipart/form-data, which lets a file part and plain text
        // fields travel in one POST.
        final MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        final HttpUrl.Builder urlBuilder = ZUrlHelper.prepareCreateStreamUrl(this.appToken, videoToken);

        // The caller's own callback is handed to the body only when it is a ProgressCallback;
        // otherwise the body receives null.
        ProgressCallback progressCallback = null;
        if (cb instanceof ProgressCallback) {
            progressCallback = (ProgressCallback) cb;
        }

        final RequestBody body = new ProgressRequestBody(videoToken, file, progressCallback);
        // The part is named "file" and carries only the local file name, e.g. /sdcard/clip.mp4 is
        // sent with filename clip.mp4.
        bodyBuilder.addFormDataPart("file", file.getName(), body);

        // Each option becomes an extra text part after the file part. String.valueOf turns a null
        // value into the text "null" and trim strips the edges, so {"title": " Trip "} is sent as
        // title=Trip.
        if (!ValidationHelper.isNullOrEmpty(options)) {
            for (String key : options.keySet()) {
                String value = String.valueOf(options.get(key)).trim();
                bodyBuilder.addFormDataPart(key, value);
            }
        }

        final Request request = new Request.Builder()
                .url(urlBuilder.build())
                .post(bodyBuilder.build())
                .build();
        // The request reports to this wrapper, not to cb itself, so the wrapper has to forward
        // every event or the caller would never hear back.
        return enqueue(request, new ProgressCallback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                cb.onFailure(call, e);
            }

            @Override
            public void onProgressUpdate(@NonNull String token, @NonNull File file,
                                         long current, long total) {
                // Any progress update the wrapper receives runs the base behaviour first and then
                // also reaches cb, if cb accepts progress.
                super.onProgressUpdate(token, file, current, total);
                if (cb instanceof ProgressCallback) {
                    ((ProgressCallback) cb).onProgressUpdate(token, file, current, total);
                }
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // isSuccessful is true only for codes 200 to 299. Error responses therefore skip
                // the analytics event but are still forwarded below.
                if (response.isSuccessful()) {
                    Syrovik.getInstance(StreamsService.this.context).analyticsManager()
                            .addUploadingEndEvent();
                }

                // The response is forwarded in every case, so the caller gets the response and its
                // body whether or not the analytics event fired.
                cb.onResponse(call, response);
            }
        });
    }

    @Override
    @NonNull
    public Call attachVideo(@NonNull String videoToken, @NonNull String streamToken, @NonNull File file,
                            @NonNull Callback cb) {
        final MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // Same multipart upload as create with a file, minus the option fields, aimed at the
        // video-attach URL that also names the stream.
        final HttpUrl.Builder urlBuilder = ZUrlHelper.prepareVideoAttachStreamUrl(this.appToken,
                videoToken, streamToken);

        ProgressCallback progressCallback = null;
        if (cb instanceof ProgressCallback) {
            progressCallback = (ProgressCallback) cb;
        }

        final RequestBody body = new ProgressRequestBody(videoToken, file, progressCallback);

        bodyBuilder.addFormDataPart("file", file.getName(), body);

        final Request request = new Request.Builder()
                .url(urlBuilder.build())
                .post(bodyBuilder.build())
                .build();
        // Wrapped the same way as in create, so a successful attach also counts as an upload end
        // for analytics.
        return enqueue(request, new ProgressCallback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                cb.onFailure(call, e);
            }

            @Override
            public void onProgressUpdate(@NonNull String token, @NonNull File file, long current, long total) {
                super.onProgressUpdate(token, file, current, total);
                if (cb instanceof ProgressCallback) {
                    ((ProgressCallback) cb).onProgressUpdate(token, file, current, total);
                }
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (response.isSuccessful()) {
                    Syrovik.getInstance(StreamsService.this.context).analyticsManager()
                            .addUploadingEndEvent();
                }

                cb.onResponse(call, response);
            }
        });
    }

    @Override
    @NonNull
    public Call attachImage(@NonNull String videoToken, @NonNull String streamToken, @NonNull File file,
                            @NonNull Callback cb) {
        final MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        final HttpUrl.Builder urlBuilder = ZUrlHelper.prepareImageAttachStreamUrl(this.appToken,
                videoToken, streamToken);

        ProgressCallback progressCallback = null;
        if (cb instanceof ProgressCallback) {
            progressCallback = (ProgressCallback) cb;
        }

        final RequestBody body = new ProgressRequestBody(videoToken, file, progressCallback);

        bodyBuilder.addFormDataPart("file", file.getName(), body);

        final Request request = new Request.Builder()
                .url(urlBuilder.build())
                .post(bodyBuilder.build())
                .build();
        // Unlike attachVideo, cb goes to enqueue unwrapped, so this method records no analytics
        // event and cb gets only what enqueue delivers.
        return enqueue(request, cb);
    }

    @Override
    @NonNull
    public Call create(@NonNull String videoToken, @NonNull Callback cb) {
        // OkHttp rejects a POST without a body, so an empty form is sent to the same create URL
        // that the file upload uses.
        final FormBody.Builder bodyBuilder = new FormBody.Builder();
        final HttpUrl.Builder urlBuilder = ZUrlHelper.prepareCreateStreamUrl(this.appToken,
                videoToken);
        final Request request = new Request.Builder()
                .url(urlBuilder.build())
                .post(bodyBuilder.build())
                .build();
        return enqueue(request, cb);
    }

    @Override
    @NonNull
    public Call bind(@NonNull String videoToken, @NonNull String streamToken, @NonNull Callback cb) {
        // bind is a thin alias for confirmVideo; both send the same request.
        return confirmVideo(videoToken, streamToken, cb);
    }

    @NonNull
    private Call confirmVideo(@NonNull String videoToken, @NonNull String streamToken,
                              @NonNull Callback cb) {
        final FormBody.Builder bodyBuilder = new FormBody.Builder();
        // Empty POST to the confirm URL built from both tokens; the reply goes straight to cb.
        final HttpUrl.Builder urlBuilder = ZUrlHelper.prepareConfirmVideoUrl(this.appToken,
                videoToken, streamToken);
        final Request request = new Request.Builder()
                .url(urlBuilder.build())
                .post(bodyBuilder.build())
                .build();
        return enqueue(request, cb);
    }

    @Override
    @NonNull
    public Call destroy(@NonNull String videoToken, @NonNull String streamToken, @NonNull Callback cb) {
        // get uses the same action URL, so only the HTTP method, DELETE here, tells the two apart.
        final HttpUrl.Builder urlBuilder = ZUrlHelper.prepareActionOnStreamUrl(this.appToken,
                videoToken, streamToken);
        final Request request = new Request.Builder()
                .url(urlBuilder.build())
                .delete()
                .build();
        return enqueue(request, cb);
    }

    @Override
    @NonNull
    public Call downloadImage(@NonNull String videoToken, @NonNull String streamToken, @NonNull Callback cb) {
        // Plain GET with no body or query. The response is handed to cb as is, so reading the
        // image bytes is left to the caller.
        HttpUrl imageDownloadHttpUrl = ZUrlHelper.prepareDownloadImageFromStreamUrl(this.appToken,
                videoToken, streamToken).build();

        final Request request = new Request.Builder()
                .url(imageDownloadHttpUrl)
                .get()
                .build();
        return enqueue(request, cb);
    }

    @Override
    @NonNull
    public Call downloadVideo(@NonNull String videoToken, @NonNull String streamToken, @NonNull Callback cb) {
        // Same pattern as downloadImage, but with the video download URL.
        HttpUrl downloadHttpUrl = ZUrlHelper.prepareDownloadVideoFromStreamUrl(this.appToken,
                videoToken, streamToken).build();

        final Request request = new Request.Builder()
                .url(downloadHttpUrl)
                .get()
                .build();
        return enqueue(request, cb);
    }

    @Override
    @NonNull
    public Call get(@NonNull String videoToken, @NonNull String streamToken, @NonNull Callback cb) {
        // GET on the same action URL that destroy sends DELETE to.
        final HttpUrl.Builder urlBuilder = ZUrlHelper.prepareActionOnStreamUrl(this.appToken,
                videoToken, streamToken);
        final Request request = new Request.Builder()
                .url(urlBuilder.build())
                .get()
                .build();
        return enqueue(request, cb);
    }

    @Override
    @NonNull
    public Call index(@NonNull String videoToken, @Nullable Map<String, String> options, @NonNull Callback cb) {
        final HttpUrl.Builder urlBuilder = ZUrlHelper.prepareIndexStreamUrl(this.appToken,
                videoToken);
        // Options become query parameters, which OkHttp percent-encodes. Values are converted and
        // trimmed as in create, so {"page": " 2 "} adds page=2 to the query.
        if (!ValidationHelper.isNullOrEmpty(options)) {
            for (String key : options.keySet()) {
                String value = String.valueOf(options.get(key)).trim();
                urlBuilder.addQueryParameter(key, value);
            }
        }
        final Request request = new Request.Builder()
                .url(urlBuilder.build())
                .get()
                .build();
        return enqueue(request, cb);
    }

}

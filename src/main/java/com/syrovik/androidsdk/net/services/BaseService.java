package com.syrovik.androidsdk.net.services;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.Gson;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Common state of the OkHttp services: the app token their URLs are built for, the client that
 * sends the requests and the Gson that reads and writes the bodies.
 */
public abstract class BaseService {
    /**
     * Content type of the JSON bodies the services post.
     */
    protected static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    protected Context context;
    protected String appToken;
    protected OkHttpClient client;
    public Gson gson;

    public BaseService(@NonNull Context context, @NonNull String appToken,
                       @NonNull OkHttpClient client, @NonNull Gson gson) {
        this.context = context;
        this.appToken = appToken;
        this.client = client;
        this.gson = gson;
    }

    /**
     * Sends the request asynchronously; the result arrives on the callback.
     */
    @NonNull
    protected Call enqueue(@NonNull Request request, @NonNull Callback callback) {
        // The Call is returned so the caller can cancel it; OkHttp runs the callback on its own
        // worker thread, not the main thread.
        Call call = client.newCall(request);
        call.enqueue(callback);
        return call;
    }
}

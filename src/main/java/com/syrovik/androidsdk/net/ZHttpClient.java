/*
 * Builds OkHttp clients with a context interceptor, header logging and one-hour timeouts, plus a
 * variant that runs one queued request at a time; calls it creates log their method and URL.
 */
package com.syrovik.androidsdk.net;

import android.content.Context;

import androidx.annotation.NonNull;

import com.syrovik.androidsdk.log.ZLog;

import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

public class ZHttpClient extends OkHttpClient {

    /**
     * Return pre-configured module OkHttp network client
     *
     * @param context Android context
     * @return OkHttp client
     */
    @NonNull
    public static OkHttpClient getDefaultClient(@NonNull Context context) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Application interceptors run in the order added, so the logger sees requests as changed
        // by ContextInterceptor.
        builder.addInterceptor(new ContextInterceptor(context));
        HttpLoggingInterceptor log = new HttpLoggingInterceptor();
        log.setLevel(HttpLoggingInterceptor.Level.HEADERS);
        builder.addInterceptor(log);

        // 1 * 60 * 60 * 1000 ms is 3,600,000 ms, one hour, applied alike to connect, read and
        // write.
        builder.connectTimeout(1 * 60 * 60 * 1000, TimeUnit.MILLISECONDS);
        builder.readTimeout(1 * 60 * 60 * 1000, TimeUnit.MILLISECONDS);
        builder.writeTimeout(1 * 60 * 60 * 1000, TimeUnit.MILLISECONDS);
        return builder.build();
    }

    /**
     * @param context Android context
     * @return OkHttp client with single executor queue
     */
    @NonNull
    public static OkHttpClient getQueuedClient(@NonNull Context context) {
        Dispatcher dispatcher = new Dispatcher();
        // The limit applies to calls started with enqueue; calls run with execute() are not queued
        // by the dispatcher.
        dispatcher.setMaxRequests(1);
        return getDefaultClient(context).newBuilder()
                .dispatcher(dispatcher)
                .build();
    }

    @Override
    public Call newCall(@NonNull Request request) {
        ZLog.d(request.method() + ":" + request.url());
        return super.newCall(request);
    }
}

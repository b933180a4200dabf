package com.syrovik.androidsdk.net;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Tells the server which app sends each request: adds the app's package name as the "appname"
 * query parameter.
 */
public class ContextInterceptor implements Interceptor {
    private final Context context;

    public ContextInterceptor(@NonNull Context context) {
        this.context = context;
    }

    @NonNull
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        // Starts from the request's own URL so its path and query stay, and the parameter is added
        // to them.
        HttpUrl.Builder url = chain.request().url().newBuilder();
        ZUrlHelper.appendPackageName(url, context.getPackageName());
        // Only the URL changes; method, headers and body are copied by newBuilder().
        return chain.proceed(chain.request().newBuilder().url(url.build()).build());
    }
}

/*
 * Sends analytics events to the server: postEvents serializes the whole events list with the
 * shared Gson and posts it as a JSON body to the analytics URL built for the app token.
 */
package com.syrovik.androidsdk.net.services.analitics;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.syrovik.androidsdk.net.ZUrlHelper;
import com.syrovik.androidsdk.net.models.analitics.AnalyticsEventsListModel;
import com.syrovik.androidsdk.net.services.BaseService;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Posts the events list as JSON to the analytics URL of the app token.
 */
public class AnalyticsService extends BaseService implements IAnalyticsService {

    public AnalyticsService(@NonNull Context context,
                            @NonNull String appToken,
                            @NonNull OkHttpClient client,
                            @NonNull Gson gson) {
        super(context, appToken, client, gson);
    }

    @Override
    public Call postEvents(@NonNull AnalyticsEventsListModel events, @NonNull Callback callback) {
        // The request is built on each call, so every postEvents is one POST, and its answer
        // arrives on the given callback.
        Request request = new Request.Builder()
                .url(ZUrlHelper.prepareAnalyticsUrl(appToken).build())
                .post(RequestBody.create(JSON, gson.toJson(events)))
                .build();
        return enqueue(request, callback);
    }
}

/*
 * Uploads one CrashInfo to the debugger URL built from the app token, sending it through the base
 * class's enqueue. The body is a single field, events=, whose value is a URL-encoded JSON array
 * holding that one report. It is sent with the JSON media type that comes from the base class.
 */
package com.syrovik.androidsdk.net.services.crashtracking;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.syrovik.androidsdk.net.ZUrlHelper;
import com.syrovik.androidsdk.net.models.crashtracking.CrashInfo;
import com.syrovik.androidsdk.net.services.BaseService;

import java.net.URLEncoder;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class CrashTrackingService extends BaseService implements ICrashTrackingService {

    public CrashTrackingService(@NonNull Context context,
                                @NonNull String appToken,
                                @NonNull OkHttpClient client,
                                @NonNull Gson gson) {
        super(context, appToken, client, gson);
    }

    @NonNull
    private String buildEventsBody(@NonNull CrashInfo crashInfo) {
        // The brackets wrap the one serialized report as an array, so {…} becomes [{…}] before it
        // is percent-encoded. The one-argument URLEncoder.encode uses the platform's default
        // charset.
        return "events=" + URLEncoder.encode("[" + gson.toJson(crashInfo) + "]");
    }

    @NonNull
    @Override
    public Call postCrashInfo(@NonNull CrashInfo crashInfo, @NonNull Callback callback) {
        Request request = new Request.Builder()
                .url(ZUrlHelper.prepareDebuggerUrl(appToken).build())
                .post(RequestBody.create(JSON, buildEventsBody(crashInfo)))
                .build();
        return enqueue(request, callback);
    }
}

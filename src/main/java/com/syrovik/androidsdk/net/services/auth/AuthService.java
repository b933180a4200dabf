/*
 * Requests a session from the session URL built from the app token. getSession does it
 * asynchronously through the base class's enqueue, and getSessionSync blocks on the caller's
 * thread. Both build the same request: a POST to that URL with an empty body.
 */
package com.syrovik.androidsdk.net.services.auth;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.syrovik.androidsdk.net.ZUrlHelper;
import com.syrovik.androidsdk.net.services.BaseService;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class AuthService extends BaseService implements IAuthService {

    public AuthService(@NonNull Context context,
                       @NonNull String appToken,
                       @NonNull OkHttpClient client,
                       @NonNull Gson gson) {
        super(context, appToken, client, gson);
    }

    @Override
    @NonNull
    public Call getSession(@NonNull Callback callback) {
        Request request = new Request.Builder()
                .url(ZUrlHelper.prepareSessionUrl(appToken).build())
                .post(RequestBody.create(null, new byte[0]))
                .build();

        return enqueue(request, callback);
    }

    @Override
    public Response getSessionSync() throws IOException {
        Request request = new Request.Builder()
                .url(ZUrlHelper.prepareSessionUrl(appToken).build())
                .post(RequestBody.create(null, new byte[0]))
                .build();

        // Blocks the calling thread and returns the Response with its body unread, so the caller
        // must read or close it.
        return client.newCall(request).execute();
    }
}

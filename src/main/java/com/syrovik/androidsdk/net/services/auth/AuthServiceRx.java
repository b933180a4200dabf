/*
 * Turns the blocking session call into a Single that emits the response body parsed by Gson into a
 * SessionModel.
 */
package com.syrovik.androidsdk.net.services.auth;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.syrovik.androidsdk.net.models.auth.SessionModel;

import io.reactivex.Single;

import okhttp3.Response;

public class AuthServiceRx implements IAuthServiceRx {

    private IAuthService service;
    private Gson gson;

    public AuthServiceRx(@NonNull final IAuthService service,
                         @NonNull final Gson gson) {
        this.service = service;
        this.gson = gson;
    }

    @Override
    @NonNull
    public Single<SessionModel> getSession() {
        // fromCallable defers the blocking request until subscription, and an IOException thrown
        // there reaches the subscriber as an error.
        return Single.fromCallable(() -> {
            Response response = service.getSessionSync();
            // string() reads the whole body into memory and closes it.
            return gson.fromJson(response.body().string(), SessionModel.class);
        });
    }
}

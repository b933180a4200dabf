/*
 * Session contract with an asynchronous call that reports to a Callback and a blocking call that
 * returns the Response or throws IOException.
 */
package com.syrovik.androidsdk.net.services.auth;

import androidx.annotation.NonNull;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public interface IAuthService {

    @NonNull
    Call getSession(@NonNull Callback callback);

    Response getSessionSync() throws IOException;

}

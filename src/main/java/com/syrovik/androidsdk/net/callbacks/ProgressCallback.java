/*
 * Gives every IProgressCallback and OkHttp Callback method an empty body, so subclasses override
 * only the events they need. Calls to super from the Observable callbacks therefore do nothing.
 */
package com.syrovik.androidsdk.net.callbacks;

import androidx.annotation.NonNull;

import com.syrovik.androidsdk.net.models.common.MediaRequest;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public class ProgressCallback implements IProgressCallback {



    @Override
    @Deprecated
    public void onProgressUpdate(long totalWritten, long total) {

    }

    @Override
    public void onProgressUpdate(@NonNull MediaRequest mediaRequest, @NonNull String token,
                                 @NonNull File file, long totalWritten, long total) {

    }

    @Override
    public void onProgressUpdate(@NonNull String token, @NonNull File file, long totalWritten, long total) {

    }

    @Override
    public void onFailure(@NonNull Call call, @NonNull IOException e) {

    }

    @Override
    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
    }
}

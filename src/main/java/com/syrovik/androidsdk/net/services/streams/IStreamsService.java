/*
 * Declares the callback-style stream operations. Each method builds one HTTP request about a
 * stream that belongs to a video, hands the outcome to the given OkHttp Callback and returns the
 * Call. One create overload uploads a file with optional form fields, and the other sends no file.
 * The Rx interfaces in this package wrap these calls.
 */
package com.syrovik.androidsdk.net.services.streams;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;

public interface IStreamsService {

    @NonNull
    Call create(@NonNull String videoToken, @NonNull File file, @Nullable Map<String, String> options,
                @NonNull Callback cb);

    @NonNull
    Call attachVideo(@NonNull String videoToken, @NonNull String streamToken, @NonNull File file,
                     @NonNull Callback cb);

    @NonNull
    Call attachImage(@NonNull String videoToken, @NonNull String streamToken, @NonNull File file,
                     @NonNull Callback cb);

    @NonNull
    Call create(@NonNull String videoToken, @NonNull Callback cb);

    @NonNull
    Call bind(@NonNull String videoToken, @NonNull String streamToken, @NonNull Callback cb);

    @NonNull
    Call destroy(@NonNull String videoToken, @NonNull String streamToken, @NonNull Callback cb);

    @NonNull
    Call downloadImage(@NonNull String videoToken, @NonNull String streamToken, @NonNull Callback cb);

    @NonNull
    Call downloadVideo(@NonNull String videoToken, @NonNull String streamToken, @NonNull Callback cb);

    @NonNull
    Call get(@NonNull String videoToken, @NonNull String streamToken, @NonNull Callback cb);

    /**
     * In StreamsService these options become URL query parameters, while in the file-upload create
     * they become form fields.
     */
    @NonNull
    Call index(@NonNull String videoToken, @Nullable Map<String, String> options, @NonNull Callback cb);

}

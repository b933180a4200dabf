/*
 * Callback contract for uploading one CrashInfo. The returned Call lets the caller cancel the
 * upload.
 */
package com.syrovik.androidsdk.net.services.crashtracking;

import androidx.annotation.NonNull;

import com.syrovik.androidsdk.net.models.crashtracking.CrashInfo;

import okhttp3.Call;
import okhttp3.Callback;

public interface ICrashTrackingService {

    @NonNull
    Call postCrashInfo(@NonNull CrashInfo crashInfo, @NonNull Callback callback);

}

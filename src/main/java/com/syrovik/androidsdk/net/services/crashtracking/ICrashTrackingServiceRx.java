/*
 * Reactive contract for uploading one CrashInfo as a Completable that carries no result value.
 */
package com.syrovik.androidsdk.net.services.crashtracking;

import androidx.annotation.NonNull;

import com.syrovik.androidsdk.net.models.crashtracking.CrashInfo;

import io.reactivex.Completable;

public interface ICrashTrackingServiceRx {

    Completable postCrashInfo(@NonNull CrashInfo crashInfo);

}

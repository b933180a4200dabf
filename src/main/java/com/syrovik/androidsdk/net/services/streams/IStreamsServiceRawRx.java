/*
 * Reactive form of a subset of the stream calls: create yields a String, the two attach methods
 * emit Long values through an Observable, and bind only completes or fails. It has no destroy,
 * get, index or download.
 */
package com.syrovik.androidsdk.net.services.streams;

import androidx.annotation.NonNull;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.io.File;

public interface IStreamsServiceRawRx {

    Single<String> create(
            @NonNull String videoToken);

    Observable<Long> attachVideo(
            @NonNull String videoToken,
            @NonNull String streamToken,
            @NonNull File file);

    Observable<Long> attachImage(
            @NonNull String videoToken,
            @NonNull String streamToken,
            @NonNull File file);

    Completable bind(
            @NonNull String videoToken,
            @NonNull String streamToken);

}

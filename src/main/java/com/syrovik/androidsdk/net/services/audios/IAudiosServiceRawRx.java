/*
 * Reactive contract for audio media in which every call except destroy yields a plain String, not
 * a parsed model. update can take either a media id with a new title or a full AudioDetails, and
 * destroy is a Completable.
 */
package com.syrovik.androidsdk.net.services.audios;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syrovik.androidsdk.net.models.audios.AudioDetails;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.io.File;
import java.util.Map;

public interface IAudiosServiceRawRx {

    Single<String> create(@NonNull File media, @Nullable Map<String, String> data);

    Single<String> index(@Nullable Map<String, String> data);

    Single<String> get(@NonNull String mediaId);

    Single<String> update(@NonNull final String mediaId, @NonNull final String title);

    Single<String> update(@NonNull final AudioDetails media);

    Completable destroy(@NonNull String audioId);

    Single<String> source(@NonNull String audioId);

    Single<String> getAudioUrl(@NonNull String audioId);

}

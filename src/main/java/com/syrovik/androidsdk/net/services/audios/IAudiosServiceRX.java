/*
 * Reactive contract for audio media that returns typed results. create is an Observable, so it can
 * emit more than one MediaRequest. The read and update calls are Single, and destroy is a
 * Completable with no value. Unlike the callback contract, update here takes only a full
 * AudioDetails.
 */
package com.syrovik.androidsdk.net.services.audios;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syrovik.androidsdk.net.models.ContentModel;
import com.syrovik.androidsdk.net.models.audios.AudioDetails;
import com.syrovik.androidsdk.net.models.common.MediaRequest;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.io.File;
import java.util.List;
import java.util.Map;

public interface IAudiosServiceRX {

    Observable<MediaRequest> create(@NonNull File media, @Nullable Map<String, String> data);

    Single<List<ContentModel>> index(@Nullable Map<String, String> data);

    Single<AudioDetails> get(@NonNull String audioId);

    Single<AudioDetails> update(@NonNull AudioDetails details);

    Completable destroy(@NonNull String audioId);

    Single<String> source(@NonNull String audioId);

    Single<String> getAudioUrl(@NonNull String audioId);

}

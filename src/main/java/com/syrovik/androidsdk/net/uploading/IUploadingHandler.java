package com.syrovik.androidsdk.net.uploading;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syrovik.androidsdk.db.impl.room.models.RecordingInfo;

import java.util.List;

/**
 * The background upload queue: uploads recordings now or stores them for the periodic sync, polls
 * the server until each is processed and tells its callbacks how far every recording got.
 */
public interface IUploadingHandler {

    /**
     * Events of the queue, in the order a recording meets them: uploadingStarted, uploadProgress,
     * uploaded, verified, processing, processed; error instead, onEmptyQueue once nothing is left.
     */
    interface Callback {
        void uploadingStarted(@NonNull RecordingInfo info);

        /**
         * uploaded counts toward total. For example, 512 of 2048 means a quarter is sent.
         */
        void uploadProgress(@NonNull RecordingInfo info, long uploaded, long total);

        void uploaded(@NonNull RecordingInfo info);

        void verified(@NonNull RecordingInfo info);

        void processing(@NonNull RecordingInfo info);

        void processed(@NonNull RecordingInfo info);

        void error(@NonNull RecordingInfo info, @NonNull Throwable error);

        void onEmptyQueue();
    }

    /**
     * A callback hears every recording's events until it is removed.
     */
    void addUploadingCallback(@NonNull Callback callback);

    void removeUploadingCallback(@NonNull Callback callback);

    /**
     * Stops the upload of the recording at this path, or takes it out of the queue.
     */
    void cancel(@NonNull String path, boolean removeFile);

    void cancel(@NonNull String path);

    /**
     * Stops the current upload.
     */
    void cancel(boolean removeFile);

    /**
     * Polls the server state of uploaded recordings.
     */
    void checkStatusNow(@NonNull List<RecordingInfo> infos);

    void checkStatusNow(@NonNull RecordingInfo info);

    @NonNull
    UploadingConfig getConfig();

    /**
     * @param config the settings, or null for the defaults
     */
    void setConfig(@Nullable UploadingConfig config);

    /**
     * Stores recordings for the periodic sync.
     */
    void schedule(@NonNull List<RecordingInfo> list);

    void schedule(@NonNull RecordingInfo info);

    /**
     * Uploads right away instead of waiting for the periodic sync.
     */
    void uploadNow(@NonNull RecordingInfo info);

    /**
     * SyncWorker calls this, and checkStatusNow, from the main looper.
     */
    void uploadNow(@NonNull List<RecordingInfo> list);
}

package com.syrovik.androidsdk.net.uploading.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.syrovik.androidsdk.Syrovik;
import com.syrovik.androidsdk.db.IRecordingInfoDao;
import com.syrovik.androidsdk.db.impl.room.models.RecordingInfo;
import com.syrovik.androidsdk.net.uploading.IUploadingHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * The periodic sync: hands the recordings stored by schedule back to the upload queue, the ones
 * not yet uploaded to be uploaded and the uploaded ones to have their state checked. The queue
 * stores again what it cannot send now.
 */
public class SyncWorker extends Worker {

    public SyncWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Syrovik syrovik = Syrovik.getInstance(getApplicationContext());
        IRecordingInfoDao dao = syrovik.getDatabase().recordingInfoDao();
        List<RecordingInfo> stored = dao.getAll();
        // With nothing stored, the worker ends without touching the queue.
        if (stored.isEmpty()) {
            return Result.success();
        }
        // The rows are deleted before the hand-off, because the queue stores again whatever it
        // cannot send now.
        dao.delete(stored);

        List<RecordingInfo> notUploaded = new ArrayList<>();
        List<RecordingInfo> uploaded = new ArrayList<>();
        // Uploaded recordings only need their state checked, so they are not sent again.
        for (RecordingInfo info : stored) {
            (info.isUploaded() ? uploaded : notUploaded).add(info);
        }
        // The queue runs on the main looper.
        new Handler(Looper.getMainLooper()).post(() -> {
            IUploadingHandler handler = syrovik.getUploadingHandler();
            handler.uploadNow(notUploaded);
            handler.checkStatusNow(uploaded);
        });
        // Reports success once the hand-off is posted. The uploads themselves finish later,
        // outside this worker.
        return Result.success();
    }
}

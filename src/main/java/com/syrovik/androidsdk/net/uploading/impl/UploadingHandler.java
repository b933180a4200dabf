/*
 * Runs a single, process-wide upload loop on the main looper. Recordings passed to uploadNow go
 * into an in-memory queue, and a message that reschedules itself every 3 seconds takes one at a
 * time and sends it to the video, audio or image service according to its file type. After a
 * successful upload, each recording moves to a status-check list that is polled until the server
 * reports a final state, and every step fans out to the registered callbacks. When there is no
 * network, or Wi-Fi-only is set without Wi-Fi, recordings are written through the dao instead, and
 * a unique periodic WorkManager job is enqueued at construction and on every setConfig.
 * getInstance is the only way to obtain the handler, and it re-injects the context, services and
 * dao on every call.
 */
package com.syrovik.androidsdk.net.uploading.impl;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.syrovik.androidsdk.AppForeground;
import com.syrovik.androidsdk.Syrovik;
import com.syrovik.androidsdk.callbacks.IErrorCallback;
import com.syrovik.androidsdk.callbacks.IUploadingCallback;
import com.syrovik.androidsdk.db.IDatabase;
import com.syrovik.androidsdk.db.IRecordingInfoDao;
import com.syrovik.androidsdk.db.impl.room.models.RecordingInfo;
import com.syrovik.androidsdk.log.ZLog;
import com.syrovik.androidsdk.net.models.ContentModel;
import com.syrovik.androidsdk.net.models.audios.AudioDetails;
import com.syrovik.androidsdk.net.models.common.MediaRequest;
import com.syrovik.androidsdk.net.models.images.ImageDetails;
import com.syrovik.androidsdk.net.models.videos.VideoModel;
import com.syrovik.androidsdk.net.services.audios.IAudiosServiceRX;
import com.syrovik.androidsdk.net.services.images.IImageServiceRx;
import com.syrovik.androidsdk.net.services.streams.IStreamsServiceRx;
import com.syrovik.androidsdk.net.services.videos.IVideosServiceRx;
import com.syrovik.androidsdk.net.uploading.IUploadingHandler;
import com.syrovik.androidsdk.net.uploading.UploadingConfig;
import com.syrovik.androidsdk.utils.FileUtils;
import com.syrovik.androidsdk.utils.NetUtils;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class UploadingHandler extends Handler implements IUploadingHandler, AppForeground.Listener {
    /**
     * Recordings waiting to be uploaded, in order; handleMessage takes them from the front one per
     * tick, and cancel may remove one by path before it starts.
     */
    @NonNull
    private List<RecordingInfo> queue = new ArrayList<>();

    /**
     * Recordings already uploaded whose server state is still being polled. checkStatuses empties
     * this list synchronously, and entries return only when a reply shows them still verified or
     * processing.
     */
    @NonNull
    private List<RecordingInfo> statusCheckQueue = new ArrayList<>();

    /**
     * One entry per status request in flight; the idle check in handleMessage treats a non-empty
     * list as outstanding work, so the loop keeps ticking until the replies are in.
     */
    @NonNull
    private List<Disposable> disposables = new ArrayList<>();

    // Copy-on-write: a callback may remove itself while being told, as UploadingService does on
    // onEmptyQueue.
    @NonNull
    private List<IUploadingHandler.Callback> callbacks = new CopyOnWriteArrayList<>();

    /**
     * Always an application context: both the constructor and setContext call
     * getApplicationContext.
     */
    @NonNull
    private Context context;

    /**
     * Never null: it starts as a default build, and setConfig substitutes a default for null.
     */
    @NonNull
    private UploadingConfig config = new UploadingConfig.Builder().build();

    /**
     * Assigned by getInstance right after construction, like the four services below, so none of
     * them may be used from the constructor.
     */
    @NonNull
    private IRecordingInfoDao dao;

    @NonNull
    private IVideosServiceRx videosService;

    @NonNull
    private IStreamsServiceRx streamsService;

    @NonNull
    private IAudiosServiceRX audiosService;

    @NonNull
    private IImageServiceRx imagesService;

    /**
     * Subscription of the upload in flight; null or disposed lets the next tick start another
     * recording, and cancel disposes it to stop the current upload.
     */
    private Disposable uploadDisposable;

    /**
     * Non-null exactly while the loop is active: startQueue creates it only when null, and the
     * idle branch of handleMessage unregisters and clears it, so only one loop is started at a
     * time.
     */
    private BroadcastReceiver receiver;

    /**
     * Reports foreground and background changes; the handler is added as a listener only while the
     * loop is active.
     */
    private AppForeground foregroundWatcher;

    /**
     * Set by uploadVideo to the recording being sent; the cancel overloads compare paths against
     * it to find the upload to dispose.
     */
    private RecordingInfo currentInfo;

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * handler to other threads.
     */
    private static volatile IUploadingHandler instance;

    /**
     * Bound to the main looper, so handleMessage and the queue work it drives run on the main
     * thread.
     */
    private UploadingHandler(@NonNull Context context) {
        super(Looper.getMainLooper());
        this.context = context.getApplicationContext();
        this.foregroundWatcher = new AppForeground(context.getApplicationContext());
        enqueueSyncWork();

        // Built-in listener that forwards events to the callback in the Syrovik uploading config.
        // The callback is looked up on every event, so one set after construction is still
        // reached.
        addUploadingCallback(new IUploadingHandler.Callback() {
            @Override
            public void error(@NonNull RecordingInfo info, @NonNull Throwable error) {
                IErrorCallback callback = Syrovik.getInstance(context).getUploadingConfig().getCallback();
                if (callback != null) {
                    callback.error(error);
                }
            }

            @Override
            public void processed(@NonNull RecordingInfo info) {
                IUploadingCallback callback = Syrovik.getInstance(context).getUploadingConfig().getCallback();
                if (callback != null) {
                    callback.processed(info.getToken());
                }
            }

            @Override
            public void processing(@NonNull RecordingInfo info) {
                IUploadingCallback callback = Syrovik.getInstance(context).getUploadingConfig().getCallback();
                if (callback != null) {
                    callback.processing(info.getToken());
                }
            }

            @Override
            public void uploadProgress(@NonNull RecordingInfo info, long written, long total) {
                IUploadingCallback callback = Syrovik.getInstance(context).getUploadingConfig().getCallback();
                if (callback != null) {
                    callback.uploadProgress(info.getToken(), info.getRecording().getAbsolutePath(), written, total);
                }
            }

            @Override
            public void uploaded(@NonNull RecordingInfo info) {
                IUploadingCallback callback = Syrovik.getInstance(context).getUploadingConfig().getCallback();
                if (callback != null) {
                    callback.uploaded(info.getToken(), info.getRecording().getAbsolutePath());
                }
            }

            @Override
            public void uploadingStarted(@NonNull RecordingInfo info) {
                String token = info.getToken();
                IUploadingCallback callback = Syrovik.getInstance(context).getUploadingConfig().getCallback();
                if (callback != null) {
                    callback.uploadingStarted(token);
                }
            }

            @Override
            public void verified(@NonNull RecordingInfo info) {
                IUploadingCallback callback = Syrovik.getInstance(context).getUploadingConfig().getCallback();
                if (callback != null) {
                    callback.verified(info.getToken());
                }
            }

            @Override
            public void onEmptyQueue() {
            }
        });
    }

    /**
     * Drains the given list, issuing one server request per recording with the service chosen by
     * file type. On the main thread, each reply is mapped to a state code, and then the recording
     * either fires callbacks and is re-added to statusCheckQueue, is marked processed, or is
     * reported as an error. When handleMessage passes statusCheckQueue itself, that list is empty
     * when this returns.
     */
    private void checkStatuses(@NonNull final List<RecordingInfo> list) {
        while (!list.isEmpty()) {
            // remove(0) empties the caller's list as it goes, which is what clears
            // statusCheckQueue each tick.
            RecordingInfo item = list.remove(0);
            Single<? extends ContentModel> getSingle;
            // file types: 4 - image, 2 - audio, otherwise video
            if (item.getFileType() == FileUtils.TYPE_IMAGE) {
                getSingle = imagesService.get(item.getToken()).map(ImageDetails::getImage);
            } else if (item.getFileType() == FileUtils.TYPE_AUDIO) {
                getSingle = audiosService.get(item.getToken()).map(AudioDetails::getAudio);
            } else {
                // The videos service already yields a ContentModel, while the image and audio
                // replies are unwrapped with map first.
                getSingle = videosService.get(item.getToken());
            }
            // Zipping with Single.just(item) pairs each server response with the recording it was
            // requested for. The answer is handled on the main looper, which owns the queues.
            disposables.add(Single.zip(getSingle, Single.just(item), (content, zippedInfo) -> {
                final ZipResult result = new ZipResult();
                result.info = zippedInfo;
                result.content = content;
                return result;
            }).observeOn(AndroidSchedulers.mainThread()).map(result -> {
                RecordingInfo info = result.info;
                // 0 - empty, 1 - verified, 2 - processing, 3 - failed, 4 - ready, -1 - unknown
                final int state;
                // State strings not matched here become -1, which the next switch ignores, so such
                // a recording leaves polling without any callback or error.
                switch (result.content.getStateString()) {
                    case ContentModel.STATUS_EMPTY: {
                        state = 0;
                        break;
                    }
                    case ContentModel.STATUS_VERIFIED: {
                        state = 1;
                        break;
                    }
                    case ContentModel.STATUS_PROCESSING: {
                        state = 2;
                        break;
                    }
                    case ContentModel.STATUS_FAILED: {
                        state = 3;
                        break;
                    }
                    case ContentModel.STATUS_READY: {
                        state = 4;
                        break;
                    }
                    default: {
                        state = -1;
                        break;
                    }
                }
                switch (state) {
                    case 1: {
                        // The isVerified guard makes verified fire only once per recording, even
                        // though this state can be seen on many polls.
                        if (!info.isVerified()) {
                            for (IUploadingHandler.Callback callback : callbacks) {
                                callback.verified(info);
                            }
                        }

                        info.setVerified(true);

                        // Re-adding keeps the recording polled on a later tick until it reaches
                        // ready or failed.
                        statusCheckQueue.add(item);
                        break;
                    }
                    case 2: {
                        if (!info.isVerified()) {
                            info.setVerified(true);
                            for (IUploadingHandler.Callback callback : callbacks) {
                                callback.verified(info);
                            }
                        }

                        // processing fires on every poll that sees this state, not only the first.
                        for (IUploadingHandler.Callback callback : callbacks) {
                            callback.processing(info);
                        }

                        statusCheckQueue.add(item);
                        break;
                    }
                    // Ready is final: the recording is not re-added, so its polling stops here.
                    case 4: {
                        for (IUploadingHandler.Callback callback : callbacks) {
                            callback.processed(info);
                        }
                        info.setProcessed(true);
                        break;
                    }
                    case 3: {
                        // handleError also removes the recording from statusCheckQueue, which it
                        // was already taken out of by the drain above.
                        info.setFailed(true);
                        IOException cause = new IOException("Token:" + info.getToken() + " Processing failed.");
                        handleError(info, cause);
                        break;
                    }
                    case 0:
                        handleError(info, new IOException("Uploaded video is empty"));
                        break;
                    default:
                        break;
                }
                return info;
            }).doFinally(() -> disposables.remove(0)).subscribe(o -> {

            }, e -> handleError(item, e)));
        }
    }

    /**
     * Dispatches by file type; for a type matching none of the three, nothing is started and the
     * recording, already removed from the queue, is dropped without a callback.
     */
    private void executeUploading(@NonNull RecordingInfo info) {
        // file types: 1 - video, 2 - audio, 4 - image
        if (info.getFileType() == FileUtils.TYPE_VIDEO) {
            uploadVideo(info);
        }

        if (info.getFileType() == FileUtils.TYPE_AUDIO) {
            uploadAudio(info);
        }

        if (info.getFileType() == FileUtils.TYPE_IMAGE) {
            uploadImage(info);
        }
    }

    /**
     * Streams upload emissions from the audio service with subscription on the io scheduler,
     * copying the server token into info from each one and reporting progress against the file
     * size. On completion, every callback gets uploaded, the recording is marked uploaded, and it
     * is handed to status checking.
     */
    private void uploadAudio(@NonNull RecordingInfo info) {
        // A one-element array lets the lambda flip the flag, so each callback gets uploadingStarted
        // only on the first progress emission.
        final boolean[] firstCallbackWasCalled = new boolean[]{false};
        // The total is read once before the upload; with a 5,000,000-byte file, a progress of
        // 2,500,000 reports half done.
        final long originalSize = info.getRecording().length();

        final Observable<?> upload = audiosService
                .create(info.getRecording(), info.getExtraArgs())
                .subscribeOn(Schedulers.io())
                .map(audioRequest -> {
                    // Each emission carries the media token, so info has its token as soon as the
                    // server assigns one, before the upload ends.
                    info.setToken(audioRequest.getMedia().getToken());

                    for (IUploadingHandler.Callback callback : callbacks) {
                        if (!firstCallbackWasCalled[0]) {
                            callback.uploadingStarted(info);
                        }

                        callback.uploadProgress(info, audioRequest.getProgress(), originalSize);
                    }
                    // The flag is set after the loop, so every callback in the first pass receives
                    // uploadingStarted before its first progress.
                    firstCallbackWasCalled[0] = true;

                    return audioRequest;
                });

        // Completable.fromObservable discards the emitted items and only passes on completion or
        // error.
        uploadDisposable = Completable.fromObservable(upload)
                .subscribe(() -> {
                    for (IUploadingHandler.Callback callback : callbacks) {
                        callback.uploaded(info);
                    }

                    info.setUploaded(true);

                    // Joining statusCheckQueue lets a later tick start polling the server state.
                    statusCheckQueue.add(info);
                }, e -> reportUploadFailure(info, e));
    }

    /**
     * Same flow as uploadAudio, but through the images service.
     */
    private void uploadImage(@NonNull RecordingInfo info) {
        final boolean[] firstCallbackWasCalled = new boolean[]{false};
        final long originalSize = info.getRecording().length();

        final Observable<?> upload = imagesService
                .create(info.getRecording(), info.getExtraArgs())
                .subscribeOn(Schedulers.io())
                .map(imageRequest -> {
                    info.setToken(imageRequest.getMedia().getToken());

                    for (IUploadingHandler.Callback callback : callbacks) {
                        if (!firstCallbackWasCalled[0]) {
                            callback.uploadingStarted(info);
                        }

                        callback.uploadProgress(info, imageRequest.getProgress(), originalSize);
                    }
                    firstCallbackWasCalled[0] = true;

                    return imageRequest;
                });

        uploadDisposable = Completable.fromObservable(upload)
                .subscribe(() -> {
                    for (IUploadingHandler.Callback callback : callbacks) {
                        callback.uploaded(info);
                    }

                    info.setUploaded(true);

                    statusCheckQueue.add(info);
                }, e -> reportUploadFailure(info, e));
    }

    /**
     * Uploads with create_stream set, then, after the last progress emission, optionally attaches
     * the cover shot and binds the video to its original stream. uploaded is reported only after
     * the bind completes, and any error along the chain goes to reportUploadFailure.
     */
    private void uploadVideo(@NonNull RecordingInfo info) {
        final Map<String, String> params = new HashMap<>();
        // This entry is put first, so a create_stream in the extra args overrides it through
        // putAll.
        params.put("create_stream", String.valueOf(true));

        if (info.getExtraArgs() != null) {
            params.putAll(info.getExtraArgs());
        }

        final boolean[] firstCallbackWasCalled = new boolean[]{false};
        // Default for last(): if the upload completes without emitting, last yields this object
        // and the check below turns it into an error.
        final MediaRequest empty = new MediaRequest(null, 0);
        currentInfo = info;
        uploadDisposable = videosService
                .create(info.getRecording(), params)
                .subscribeOn(Schedulers.io())
                .map(videoRequest -> {
                    info.setToken(videoRequest.getMedia().getToken());

                    for (IUploadingHandler.Callback callback : callbacks) {
                        if (!firstCallbackWasCalled[0]) {
                            callback.uploadingStarted(info);
                        }

                        // Unlike audio and image, the total here is the file length read again on
                        // each emission.
                        callback.uploadProgress(info, videoRequest.getProgress(), info.getRecording().length());
                    }
                    firstCallbackWasCalled[0] = true;

                    return videoRequest;
                })
                .last(empty)
                .flatMapCompletable(lastRequest -> {
                    if (lastRequest.equals(empty)) {
                        throw new Exception("Uploading didn't happen for some reason. See logs above.");
                    }
                    String token = lastRequest.getMedia().getToken();
                    // The media is cast to VideoModel for its original stream token, which both
                    // the cover attach and the bind need; a failing cast ends the chain in the
                    // error handler.
                    String streamToken = ((VideoModel) lastRequest.getMedia()).getOriginalStream().getToken();
                    // Starts as an already-completed step, so andThen goes straight to bind when
                    // there is no cover shot.
                    Completable coverAttach = Completable.complete();
                    if (info.getCoverShot() != null) {
                        coverAttach = Completable.fromObservable(streamsService.attachImage(token, streamToken, info.getCoverShot()));
                    }
                    return coverAttach.andThen(streamsService.bind(token, streamToken));
                })
                // The bind ends on a network thread; the end is handled on the main looper, which
                // owns statusCheckQueue.
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    for (IUploadingHandler.Callback callback : callbacks) {
                        callback.uploaded(info);
                    }

                    info.setUploaded(true);

                    statusCheckQueue.add(info);
                }, e -> reportUploadFailure(info, e));
    }

    /**
     * Notifies every callback and stops further polling for the recording; used for failed or
     * empty server states and for failed status requests.
     */
    private void handleError(@NonNull RecordingInfo info, @NonNull Throwable t) {
        for (IUploadingHandler.Callback callback : callbacks) {
            callback.error(info, t);
        }

        statusCheckQueue.remove(info);
    }

    /**
     * Logs and reports an upload failure; the recording is not put back in the queue or persisted
     * here.
     */
    private void reportUploadFailure(@NonNull RecordingInfo info, @NonNull Throwable e) {
        ZLog.e("Can't execute uploading. Cause:%s File:%s", e, info.getRecording().getAbsolutePath());
        for (IUploadingHandler.Callback callback : callbacks) {
            callback.error(info, e);
        }
    }

    /**
     * Double-checked singleton: the first call constructs the handler, and every call, first or
     * later, re-injects context, services and dao, so the latest arguments replace earlier ones.
     */
    public static IUploadingHandler getInstance(@NonNull Context context,
                                                @NonNull IDatabase database,
                                                @NonNull IVideosServiceRx videosService,
                                                @NonNull IStreamsServiceRx streamsService,
                                                @NonNull IAudiosServiceRX audiosService,
                                                @NonNull IImageServiceRx imagesService) {

        IUploadingHandler local = instance;

        if (local == null) {
            synchronized (IUploadingHandler.class) {
                local = instance;
                if (local == null) {
                    instance = local = new UploadingHandler(context);
                }
            }
        }

        // The cast holds because instance is only ever assigned an UploadingHandler, just above.
        final UploadingHandler handler = (UploadingHandler) local;

        handler.setContext(context);
        handler.setVideosService(videosService);
        handler.setAudiosService(audiosService);
        handler.setImagesService(imagesService);
        handler.setStreamsService(streamsService);
        handler.setDao(database.recordingInfoDao());

        return local;
    }

    /**
     * REPLACE under a fixed unique name keeps one periodic SyncWorker job and restarts its
     * schedule on each call; any exception from WorkManager is logged and otherwise ignored.
     */
    private void enqueueSyncWork() {
        try {
            // 15 minutes, the minimum interval WorkManager allows for periodic work.
            final PeriodicWorkRequest workRequest = new PeriodicWorkRequest.Builder(SyncWorker.class, PeriodicWorkRequest.MIN_PERIODIC_INTERVAL_MILLIS, TimeUnit.MILLISECONDS).build();

            WorkManager.getInstance(context).enqueueUniquePeriodicWork("syrovik_upload", ExistingPeriodicWorkPolicy.REPLACE, workRequest);
        } catch (Exception e) {
            ZLog.e(e, "Error during workManager initialization.");
        }
    }

    private boolean isUploadServiceRunning() {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service the system will report, and the match
        // is made by UploadingService's class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (UploadingService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void startQueue() {
        ZLog.d("startQueue");
        // When offline, or when Wi-Fi-only is set without Wi-Fi, both lists are persisted through
        // the dao instead of starting the loop. They leave memory, so the sync sends them once.
        if (!NetUtils.isNetworkConnected(context) || (config.getShouldUseWifiOnly() && !NetUtils.isWifiConnected(context))) {
            schedule(queue);
            schedule(statusCheckQueue);
            queue.clear();
            statusCheckQueue.clear();
            return;
        }

        // A non-null receiver means the loop is already running, so repeated uploadNow or
        // checkStatusNow calls only add to the lists, and the next tick picks them up.
        if (receiver == null) {
            ZLog.d("Receiver is null. Current object:%s", this);
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Each broadcast sends a tick, and handleMessage then keeps rescheduling
                    // itself.
                    sendEmptyMessage(0);
                }
            };

            context.registerReceiver(receiver, new IntentFilter(UploadingService.ACTION_SERVICE_STARTED));

            foregroundWatcher.addListener(this);

            // With foreground start configured, the loop ticks at once; otherwise UploadingService
            // is started and the first tick comes through the receiver registered above.
            if (config.getShouldStartAsForeground()) {
                sendEmptyMessage(0);
            } else {
                UploadingService.runForeground(context);
            }
        }
    }

    @Override
    public void addUploadingCallback(@NonNull IUploadingHandler.Callback callback) {
        ZLog.d("addUploadingCallback");
        callbacks.add(callback);
    }

    /**
     * Only the upload tracked by currentInfo, or a recording still waiting in queue, can be
     * cancelled; recordings in statusCheckQueue are left alone, and only the first queued match is
     * removed.
     */
    @Override
    public void cancel(@NonNull String path, boolean shouldRemoveFile) {
        if (currentInfo != null && currentInfo.getRecording().getAbsolutePath().equals(path)) {
            if (!uploadDisposable.isDisposed()) {
                uploadDisposable.dispose();
                // The file is deleted only when this call actually disposed a live upload, not
                // when it had already ended.
                if (shouldRemoveFile) {
                    currentInfo.getRecording().delete();
                }
            }
        } else {
            Iterator<RecordingInfo> iterator = queue.iterator();
            while (iterator.hasNext()) {
                RecordingInfo info = iterator.next();
                if (info.getRecording().getAbsolutePath().equals(path)) {
                    iterator.remove();
                    if (shouldRemoveFile) {
                        info.getRecording().delete();
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void cancel(@NonNull String path) {
        cancel(path, false);
    }

    @Override
    public void cancel(boolean shouldRemoveFile) {
        if (currentInfo != null) {
            cancel(currentInfo.getRecording().getPath(), shouldRemoveFile);
        }
    }

    /**
     * Empty input returns without starting anything; otherwise the recordings are polled from the
     * next tick, or persisted through the dao if the network check in startQueue fails.
     */
    @Override
    public void checkStatusNow(@NonNull List<RecordingInfo> infos) {
        if (infos.isEmpty()) return;

        statusCheckQueue.addAll(infos);
        startQueue();
    }

    @Override
    public void checkStatusNow(@NonNull RecordingInfo info) {
        checkStatusNow(Collections.singletonList(info));
    }

    @NonNull
    @Override
    public UploadingConfig getConfig() {
        return config;
    }

    /**
     * One tick: it re-arms itself, starts at most one upload when none is in flight, fires status
     * requests for everything in statusCheckQueue, and then shuts the loop down once idle.
     */
    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        // Re-armed before any work; the idle branch below cancels it again through
        // removeCallbacksAndMessages.
        sendEmptyMessageDelayed(0, 3000);

        if ((uploadDisposable == null || uploadDisposable.isDisposed()) && !queue.isEmpty()) {
            ZLog.d("UQ:%s.: Starting a new executeUploading from queue", Integer.toHexString(System.identityHashCode(this)));
            final RecordingInfo info = queue.remove(0);

            // The network is checked again for each recording because conditions may change
            // between ticks; a recording taken while offline is persisted through the dao and
            // leaves memory.
            if (!NetUtils.isNetworkConnected(context) || (config.getShouldUseWifiOnly() && !NetUtils.isWifiConnected(context))) {
                schedule(info);
                ZLog.d("UQ:%s.: No internet or waiting for wifi. Uploading scheduled.");
            } else {
                ZLog.d("UQ:%s.: Starting upload.");
                executeUploading(info);
            }
        }

        // A recording is polled again on the first tick after its previous reply re-added it, so
        // at most about 3 seconds pass between a reply and the next request.
        if (!statusCheckQueue.isEmpty()) {
            ZLog.d("UQ:%s.: Running status check", Integer.toHexString(System.identityHashCode(this)));
            checkStatuses(statusCheckQueue);
        }

        // Idle means nothing left to upload, no upload in flight and no status check outstanding.
        // Stop ticking, notify listeners and release the receiver.
        if ((uploadDisposable == null || uploadDisposable.isDisposed()) && disposables.isEmpty() && queue.isEmpty()) {
            ZLog.d("UQ:%s.: Queue is empty", Integer.toHexString(System.identityHashCode(this)));
            removeCallbacksAndMessages(null);

            for (IUploadingHandler.Callback callback : callbacks) {
                callback.onEmptyQueue();
            }

            // Unregistering and clearing receiver lets a later startQueue register again and
            // restart the loop.
            context.unregisterReceiver(receiver);
            foregroundWatcher.removeListener(this);
            receiver = null;
        }
    }

    @Override
    public void onBecameForeground() {

    }

    @Override
    public void onBecameBackground() {
        // Runs only while the loop is active, since the listener is added in startQueue and
        // removed when idle; it starts UploadingService unless that service is already running.
        if (!isUploadServiceRunning()) {
            UploadingService.runForeground(context);
        }
    }

    @Override
    public void removeUploadingCallback(@NonNull IUploadingHandler.Callback callback) {
        ZLog.d("removeUploadingCallback");
        callbacks.remove(callback);

    }

    @Override
    public void schedule(@NonNull List<RecordingInfo> list) {
        // Persists each recording in list order through the single-item overload.
        for (RecordingInfo info : list) {
            schedule(info);
        }
    }

    @Override
    public void schedule(@NonNull RecordingInfo info) {
        ZLog.d("schedule:%s", info.getRecording().getName());
        // The dao add is started with a bare subscribe(), so nothing here waits for or inspects
        // its result.
        dao.add(info).subscribe();
    }

    public void setAudiosService(@NonNull IAudiosServiceRX audiosService) {
        this.audiosService = audiosService;
    }

    @Override
    public void setConfig(@Nullable UploadingConfig config) {
        ZLog.d("setConfig");
        // Null falls back to a default build, and re-enqueueing the sync work with REPLACE
        // restarts its periodic schedule.
        this.config = config != null ? config : new UploadingConfig.Builder().build();
        enqueueSyncWork();
    }

    public void setContext(@NonNull Context context) {
        this.context = context.getApplicationContext();
    }

    public void setDao(@NonNull IRecordingInfoDao dao) {
        this.dao = dao;
    }

    public void setImagesService(@NonNull IImageServiceRx imagesService) {
        this.imagesService = imagesService;
    }

    public void setStreamsService(@NonNull IStreamsServiceRx streamsService) {
        this.streamsService = streamsService;
    }

    public void setVideosService(@NonNull IVideosServiceRx videosService) {
        this.videosService = videosService;
    }

    @Override
    public void uploadNow(@NonNull RecordingInfo info) {
        uploadNow(Collections.singletonList(info));
    }

    @Override
    public void uploadNow(@NonNull List<RecordingInfo> list) {
        // Empty input is ignored, so it cannot start the loop or the service; otherwise,
        // recordings are appended after any already waiting.
        if (list.isEmpty()) return;

        queue.addAll(list);
        startQueue();
    }

    /**
     * Holder pairing a recording with the server content fetched for it, built by the zip in
     * checkStatuses so the map step knows which recording a reply belongs to.
     */
    private static class ZipResult {
        RecordingInfo info;

        ContentModel content;
    }
}

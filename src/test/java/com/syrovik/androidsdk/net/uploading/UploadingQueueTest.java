/*
 * Drives the upload queue end to end under Robolectric. Each test sets the handler's config and
 * queues recordings, then moves the main looper forward in simulated 3-second steps until a named
 * event arrives, starting the service whenever the queue asks for it. Before each test a
 * WorkManager delegate is installed whose task executor runs inline and whose worker executor only
 * collects runnables, so the periodic sync worker runs only when a test starts those runnables.
 * Two listeners record outcomes: the added handler callback fills events, with consecutive repeats
 * collapsed, and the config callback fills told. After each test the handler's static instance is
 * cleared, so the next application builds its own queue.
 */
package com.syrovik.androidsdk.net.uploading;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.syrovik.androidsdk.ApiTestBase;
import com.syrovik.androidsdk.callbacks.UploadingCallback;
import com.syrovik.androidsdk.db.IRecordingInfoDao;
import com.syrovik.androidsdk.db.impl.room.models.RecordingInfo;
import com.syrovik.androidsdk.net.models.ContentModel;
import com.syrovik.androidsdk.net.uploading.impl.UploadingHandler;
import com.syrovik.androidsdk.net.uploading.impl.UploadingService;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The upload queue from the facade against the media-server stand-in: its service, its database
 * and its periodic WorkManager job (run on an executor the test drains).
 */
@RunWith(RobolectricTestRunner.class)
public class UploadingQueueTest extends ApiTestBase {
    private final Application app = RuntimeEnvironment.getApplication();
    /** What an added IUploadingHandler.Callback is told, repeats of one event kept once. */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /** What the config's IUploadingCallback is told. */
    private final List<String> told = new CopyOnWriteArrayList<>();
    /**
     * Worker bodies handed to WorkManager's executor are kept here unrun, so a test decides when,
     * and on which thread, the sync worker runs.
     */
    private final List<Runnable> workerRuns = new CopyOnWriteArrayList<>();
    private IUploadingHandler handler;
    /**
     * Built by deliver on the first start intent and reused for later intents; a test that needs a
     * fresh service destroys it and sets this back to null.
     */
    private ServiceController<UploadingService> service;
    /**
     * Incremented for every delivered intent, so each startCommand gets a distinct start id.
     */
    private int startId;

    @Before
    public void startQueue() {
        // Robolectric leaves this manifest's application processName unset: the process is named
        // so that WorkManager sees its main process and schedules work.
        Configuration config = new Configuration.Builder().setDefaultProcessName(app.getPackageName())
                .setExecutor(workerRuns::add).setTaskExecutor(Runnable::run).build();
        // The delegate becomes the instance that WorkManager.getInstance returns, built with the
        // test configuration; it is set before the handler is fetched, so work the queue schedules
        // later goes through it.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, config,
                new WorkManagerTaskExecutor(config.getTaskExecutor()), true));
        handler = syrovik.getUploadingHandler();
        // Each method records only its name; add drops a repeat of the last event, so the many
        // progress calls of one upload show up as one uploadProgress.
        handler.addUploadingCallback(new IUploadingHandler.Callback() {
            public void uploadingStarted(@NonNull RecordingInfo info) { add("uploadingStarted"); }
            public void uploadProgress(@NonNull RecordingInfo info, long uploaded, long total) { add("uploadProgress"); }
            public void uploaded(@NonNull RecordingInfo info) { add("uploaded"); }
            public void verified(@NonNull RecordingInfo info) { add("verified"); }
            public void processing(@NonNull RecordingInfo info) { add("processing"); }
            public void processed(@NonNull RecordingInfo info) { add("processed"); }
            public void error(@NonNull RecordingInfo info, @NonNull Throwable error) { add("error"); }
            public void onEmptyQueue() { add("onEmptyQueue"); }
        });
    }

    /** The queue is process-wide; each test's application gets its own. */
    @After
    public void dropQueue() throws Exception {
        // Reflection clears the static field, so the next test's handler is not this test's queue
        // with its callbacks and config.
        Field instance = UploadingHandler.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void uploadNowSendsVideoAndCoverThenTellsEveryCallbackAndNotifies() throws Exception {
        // With ToldCallback as the config callback, every stage reaches told as well as events.
        handler.setConfig(new UploadingConfig.Builder().callback(new ToldCallback()).build());
        File video = file("a.mp4", 5000);
        File cover = file("a.png", 300);
        HashMap<String, String> args = new HashMap<>();
        args.put("title", "Trip");
        RecordingInfo info = new RecordingInfo(video, cover, args, 1);

        syrovik.getUploadingHandler().uploadNow(info);
        // runQueue delivers the queue's start intent to the service and ticks until processed
        // arrives.
        runQueue("processed");
        // The service went foreground on the "syrovik" channel and tells the result.
        Notification result = notification("Recording a.mp4");
        assertEquals("Processed", result.extras.getString(Notification.EXTRA_TEXT));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Uploads", notifications.getNotificationChannel("syrovik").getName().toString());
        // A further run lets the queue find itself empty, after which the service must have
        // stopped itself.
        runQueue("onEmptyQueue");
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // The result stays shown when the service stops.
        notification("Recording a.mp4");

        // The exact order shows that each stage is reported once and in turn; uploadProgress
        // appears only once because add collapses repeats.
        assertEquals(Arrays.asList("uploadingStarted", "uploadProgress", "uploaded", "verified", "processing",
                "processed", "onEmptyQueue"), events);
        String token = info.getToken();
        String path = video.getAbsolutePath();
        // ToldCallback keeps only the final progress, so 5000 is the whole length of the 5000-byte
        // video; the type argument is the recording's absolute path.
        assertEquals(Arrays.asList("started " + token, "progress " + token + " " + path + " 5000",
                "uploaded " + token + " " + path, "verified " + token, "processing " + token, "processed " + token), told);
        // The server holds the received bytes under the token that the queue wrote into info.
        assertArrayEquals(Files.readAllBytes(video.toPath()), server.uploadedFile(token));
        assertEquals("READY", server.state(token));
        assertEquals("Trip", syrovik.apiRx().videos().get(token).blockingGet().getTitle());
        // The cover is checked through the image URL the API returns, byte for byte against a.png.
        try (InputStream in = new URL(syrovik.apiRx().videos().getImageUrl(token).blockingGet()).openStream()) {
            assertArrayEquals(Files.readAllBytes(cover.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void uploadNowSendsAudioAndImageByTheirFileTypes() throws Exception {
        handler.setConfig(new UploadingConfig.Builder().callback(new ToldCallback()).startAsForeground(true).build());
        File audio = file("b.aac", 3000);
        File image = file("c.png", 2000);
        // No cover and no arguments are given, so the file extension alone decides how each
        // recording is sent.
        RecordingInfo audioInfo = new RecordingInfo(audio, null, null, 2);
        RecordingInfo imageInfo = new RecordingInfo(image, null, null, 4);

        // A first recording of a type the queue does not send does not stop the rest.
        handler.uploadNow(Arrays.asList(new RecordingInfo(file("d.txt", 10), null, null, 3), audioInfo, imageInfo));
        runQueue("onEmptyQueue");

        // Both accepted recordings must arrive whole and reach READY; told is printed on failure
        // to show which stage is missing.
        for (RecordingInfo info : Arrays.asList(audioInfo, imageInfo)) {
            assertArrayEquals(Files.readAllBytes(info.getRecording().toPath()), server.uploadedFile(info.getToken()));
            assertEquals("READY", server.state(info.getToken()));
            assertTrue(told.toString(), told.contains("processed " + info.getToken()));
        }
    }

    @Test
    public void failedStateReachesErrorAndTheNotificationsRetryChecksAgain() throws Exception {
        handler.setConfig(new UploadingConfig.Builder().callback(new ToldCallback()).build());
        // An empty upload leaves a video that the server fails.
        File empty = file("empty.mp4", 0);
        // await lets the create call finish before index looks for the FAILED video.
        await(syrovik.apiRx().videos().create(empty, map("title", "empty")));
        List<ContentModel> failed = syrovik.apiRx().videos().index(map("state_string", "FAILED")).blockingGet();
        RecordingInfo info = new RecordingInfo(empty, null, null, 1);
        // The server's token and the uploaded flag make the queue treat the recording as already
        // sent, so checkStatusNow looks at its state on the server.
        info.setToken(failed.get(0).getToken());
        info.setUploaded(true);

        handler.checkStatusNow(info);
        runQueue("error");
        Notification error = notification("Uploading empty.mp4");
        // The error notification carries two actions, with Retry first and Try later second.
        assertEquals("Retry", error.actions[0].title.toString());
        assertEquals("Try later", error.actions[1].title.toString());
        runQueue("onEmptyQueue");
        assertEquals(Arrays.asList("error", "onEmptyQueue"), events);
        // told holds a single error message: the status check reported no started, progress or
        // other stage.
        assertEquals(1, told.size());
        assertTrue(told.get(0), told.get(0).contains("Processing failed"));

        // The retry action starts the service anew, which checks the uploaded recording again.
        service.destroy();
        service = null;
        events.clear();
        // The Retry PendingIntent's saved intent is delivered to the service directly, as tapping
        // Retry would deliver it.
        deliver(shadowOf(error.actions[0].actionIntent).getSavedIntent());
        runQueue("onEmptyQueue");
        // The same two events appear again, because the retried check finds the failed state a
        // second time.
        assertEquals(Arrays.asList("error", "onEmptyQueue"), events);

        // Another failed recording's retry action is its own.
        File other = file("void.mp4", 0);
        await(syrovik.apiRx().videos().create(other, map("title", "void")));
        RecordingInfo second = new RecordingInfo(other, null, null, 1);
        second.setToken(syrovik.apiRx().videos().index(map("title", "void")).blockingGet().get(0).getToken());
        second.setUploaded(true);
        service.destroy();
        service = null;
        events.clear();
        handler.checkStatusNow(second);
        runQueue("onEmptyQueue");
        Intent retry = shadowOf(notification("Uploading void.mp4").actions[0].actionIntent).getSavedIntent();
        // The Retry intent carries the RecordingInfo under ARG_DATA, and that must be the second
        // recording, not the first one's.
        assertEquals(other, ((RecordingInfo) retry.getSerializableExtra("ARG_DATA")).getRecording());
    }

    @Test
    public void theServiceShowsTheProgressOfEachRecording() throws Exception {
        // The service starts without a recording, so its progress listener can be driven directly.
        deliver(new Intent(app, UploadingService.class));
        // The handler's private callback list is read by reflection so every registered listener,
        // the service's included, can be called as the queue would.
        Field callbacks = UploadingHandler.class.getDeclaredField("callbacks");
        callbacks.setAccessible(true);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (String name : new String[]{"a.mp4", "b.mp4"}) {
            // The file need not exist and its name doubles as the token; only the progress values
            // matter.
            RecordingInfo info = new RecordingInfo(new File(name), null, null, 1);
            info.setToken(name);
            String shown = null;
            // Half of each file is sent; told again until the service listens.
            for (int i = 0; i < 100 && shown == null; i++, Thread.sleep(10)) {
                for (Object callback : (List<?>) callbacks.get(handler)) {
                    ((IUploadingHandler.Callback) callback).uploadProgress(info, 1, 2);
                }
                // Idling the main looper runs the work the listeners posted before the
                // notifications are read.
                shadowOf(Looper.getMainLooper()).idle();
                for (Notification n : shadowOf(manager).getAllNotifications()) {
                    if (("Uploading " + name).equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                        shown = n.extras.getString(Notification.EXTRA_TEXT);
                    }
                }
            }
            // Each recording has its own titled notification, so b.mp4's text cannot be read from
            // a.mp4's notification.
            assertEquals("50/100", shown);
        }
    }

    @Test
    public void wifiOnlyHoldsUploadsBackUntilTheSyncWorkerRunsOnWifi() throws Exception {
        handler.setConfig(new UploadingConfig.Builder().useWifiOnly(true).startAsForeground(true).build());
        File a = file("a.mp4", 3000);
        HashMap<String, String> args = new HashMap<>();
        args.put("title", "Later");
        File b = file("b.mp4", 4000);

        // On a mobile network the recording is stored, not sent; a scheduled one is stored too.
        handler.uploadNow(new RecordingInfo(a, null, null, 1));
        handler.schedule(new RecordingInfo(b, null, args, 1));
        // Storing happens off the test thread, so the test polls up to 200 times, 10 ms apart, for
        // both rows.
        for (int i = 0; i < 200 && stored().size() < 2; i++) {
            Thread.sleep(10);
        }
        // Three simulated seconds give the queue a tick in which it could start sending; the
        // asserts below require that nothing was sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(2, stored().size());
        assertTrue(events.isEmpty());
        assertTrue(syrovik.apiRx().videos().index(null).blockingGet().isEmpty());
        // Exactly one unique work named syrovik_upload exists for the held-back recordings.
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("syrovik_upload").get();
        assertEquals(1, work.size());

        // On wifi the periodic worker's run hands both to the queue, which sends each once.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network becomes a connected wifi network before the collected worker runs
        // start.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Runnables are collected only if WorkManager handed the due worker to the configured
        // executor.
        assertFalse("the worker is due", workerRuns.isEmpty());
        for (Runnable run : workerRuns) {
            // Each run gets its own thread and is joined before the next starts, so Room is not
            // used on the main thread and runs never overlap.
            Thread worker = new Thread(run);
            worker.start();
            worker.join();
        }
        runQueue("onEmptyQueue");

        // Both rows are gone and the server has exactly two videos, so neither recording was sent
        // twice.
        assertTrue(stored().isEmpty());
        List<ContentModel> videos = syrovik.apiRx().videos().index(null).blockingGet();
        assertEquals(2, videos.size());
        for (ContentModel video : videos) {
            // Only b was scheduled with a title, so the title tells the two uploads apart.
            boolean isB = "Later".equals(video.getTitle());
            assertArrayEquals(Files.readAllBytes((isB ? b : a).toPath()), server.uploadedFile(video.getToken()));
        }
    }

    @Test
    public void cancelTakesRecordingsOffTheQueueRemovingTheFileOnlyWhenAsked() throws Exception {
        handler.setConfig(new UploadingConfig.Builder().startAsForeground(true).build());
        File a = file("a.mp4", 3000);
        File b = file("b.mp4", 3000);
        File c = file("c.mp4", 3000);
        handler.uploadNow(Arrays.asList(new RecordingInfo(a, null, null, 1), new RecordingInfo(b, null, null, 1),
                new RecordingInfo(c, null, null, 1)));

        // cancel(path, true) takes b off the queue and deletes its file; cancel(path) takes c off
        // but keeps the file.
        handler.cancel(b.getPath(), true);
        handler.cancel(c.getPath());
        // The first tick starts a's upload; its progress and end wait for the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // cancel(true) then clears what is left, including a's started upload, and deletes a's
        // file.
        handler.cancel(true);
        runQueue("onEmptyQueue");

        // Only onEmptyQueue arrives, because a's progress and end were cancelled before the looper
        // delivered them.
        assertEquals(Arrays.asList("onEmptyQueue"), events);
        assertFalse(a.exists());
        assertFalse(b.exists());
        assertTrue(c.exists());
    }

    /** The stored recordings, read off the main thread as Room wants. */
    private List<RecordingInfo> stored() {
        IRecordingInfoDao dao = syrovik.getDatabase().recordingInfoDao();
        // Single.fromCallable on the io scheduler runs getAll on a worker thread, and blockingGet
        // waits for the list.
        return Single.fromCallable(dao::getAll).subscribeOn(Schedulers.io()).blockingGet();
    }

    private void add(String event) {
        // The queue tells its callbacks on the main looper, whose thread owns the queue's lists.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // A call from another thread is marked, so an order assertion fails with the reason
            // shown.
            event += " off the main looper";
        }
        // Only a repeat of the last event is skipped; the same event after a different one is
        // kept.
        if (events.isEmpty() || !events.get(events.size() - 1).equals(event)) {
            events.add(event);
        }
    }

    /** Keeps what the config's callback is told; of the progress only its end. */
    private class ToldCallback extends UploadingCallback {
        @Override public void error(@NonNull Throwable throwable) { told.add("error " + throwable.getMessage()); }
        @Override public void processed(@NonNull String token) { told.add("processed " + token); }
        @Override public void processing(@NonNull String token) { told.add("processing " + token); }
        @Override public void uploaded(@NonNull String token, @NonNull String type) { told.add("uploaded " + token + " " + type); }
        @Override public void uploadingStarted(@NonNull String token) { told.add("started " + token); }
        @Override public void verified(@NonNull String token) { told.add("verified " + token); }

        @Override
        public void uploadProgress(@NonNull String token, @NonNull String type, long handled, long total) {
            // Keeping only the report where handled reaches total makes told independent of how
            // many chunks the upload used.
            if (handled == total) {
                told.add("progress " + token + " " + type + " " + handled);
            }
        }
    }

    /**
     * Runs the queue's 3 s ticks until the event comes, starting the service when the queue asks
     * for it, as the system would.
     */
    private void runQueue(String event) throws InterruptedException {
        // Up to 500 rounds, each one queue tick of simulated time plus 10 ms of real time for
        // background threads; the loop ends early once the event is seen.
        for (int i = 0; i < 500 && !events.contains(event); i++) {
            // getNextStartedService removes the intent it returns, so each start request is
            // delivered once.
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null) {
                deliver(started);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            Thread.sleep(10);
        }
        assertTrue(event + " came: " + events, events.contains(event));
    }

    private void deliver(Intent intent) {
        // The controller is created with the first intent; later intents reach the same running
        // service, as repeated startService calls do.
        if (service == null) {
            service = Robolectric.buildService(UploadingService.class, intent).create();
        }
        service.withIntent(intent).startCommand(0, ++startId);
    }

    /** The notification of this title, once the service (told after the test's callback) posts it. */
    private Notification notification(String title) throws InterruptedException {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls up to 200 times, 10 ms apart, matching on EXTRA_TITLE, because the service may
        // post after the test has already seen the event.
        for (int i = 0; i < 200; i++, Thread.sleep(10)) {
            for (Notification n : shadowOf(manager).getAllNotifications()) {
                if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                    return n;
                }
            }
        }
        throw new AssertionError("no notification " + title);
    }
}

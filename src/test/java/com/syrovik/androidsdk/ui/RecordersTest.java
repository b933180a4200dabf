/*
 * Runs the audio and screen recorder screens through permission, recording, stop and upload. setUp
 * registers a RecorderCallback that appends each event as a string to events. It also registers an
 * uploading callback that appends each uploaded recording to uploads, and null when the queue
 * empties. Tests compare these lists with the expected order. recordAndSend fills the recorder's
 * output file, triggers the stop and advances the main looper until the null marker appears, then
 * checks the bytes on the server. dropQueue clears the static UploadingHandler instance after each
 * test.
 */
package com.syrovik.androidsdk.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.syrovik.androidsdk.ApiTestBase;
import com.syrovik.androidsdk.R;
import com.syrovik.androidsdk.callbacks.RecorderCallback;
import com.syrovik.androidsdk.db.impl.room.models.RecordingInfo;
import com.syrovik.androidsdk.net.uploading.IUploadingHandler;
import com.syrovik.androidsdk.net.uploading.UploadingConfig;
import com.syrovik.androidsdk.net.uploading.impl.UploadingHandler;
import com.syrovik.androidsdk.recorder.MicSoundLevel;
import com.syrovik.androidsdk.recorder.RecorderConfig;
import com.syrovik.androidsdk.recorder.ScreenCaptureService;
import com.syrovik.androidsdk.ui.activities.AudioRecorderActivity;
import com.syrovik.androidsdk.ui.activities.ScreenRecorderActivity;
import com.syrovik.androidsdk.ui.fragments.ScreenRecorderFragment;
import com.syrovik.androidsdk.utils.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The audio and screen recorders as an app opens them. Robolectric's MediaRecorder plays the
 * microphone and the encoder, its display manager the virtual display; the consent dialog is
 * answered here with a projection token, as the system answers it.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordersTest extends ApiTestBase {
    /**
     * Each callback appends one string in call order, so tests can assert the exact sequence.
     * Progress and health include their argument, for example "progress 1000" or "health BAD".
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Only these recorder reports are captured; onPictureTaken and error are left to
     * RecorderCallback's own versions.
     */
    private final RecorderCallback callback = new RecorderCallback() {
        @Override
        public void accessForbidden(@NonNull List<String> permissions) {
            events.add("forbidden " + permissions);
        }

        @Override
        public void loaded() {
            events.add("loaded");
        }

        @Override
        public void accessGranted() {
            events.add("granted");
        }

        @Override
        public void canceledByUser() {
            events.add("canceled");
        }

        @Override
        public void hasMicrophone() {
            events.add("mic");
        }

        @Override
        public void readyToRecord() {
            events.add("ready");
        }

        @Override
        public void recordingStarted() {
            events.add("started");
        }

        @Override
        public void recordingProgress(long currentPosition) {
            events.add("progress " + currentPosition);
        }

        @Override
        public void microphoneHealth(@NonNull MicSoundLevel level) {
            events.add("health " + level);
        }

        @Override
        public void recordingStopped(@NonNull String filePath) {
            events.add("stopped " + filePath);
        }
    };
    /** Recordings uploaded, then null when the queue is empty. */
    private final List<RecordingInfo> uploads = new CopyOnWriteArrayList<>();
    /**
     * JUnit makes a new test instance per test method, so this field holds that test's Robolectric
     * application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        new RecorderConfig.Builder(syrovik.getRecorderConfig()).callback(callback);
        // A declared microphone goes with the "mic" event that the audio test expects right after
        // "granted".
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        // the queue ticks at once, without its service
        syrovik.getUploadingHandler().setConfig(new UploadingConfig.Builder().startAsForeground(true).build());
        // uploaded and onEmptyQueue are the only callbacks that record anything. After one
        // recording the list is [info, null], which recordAndSend checks as size 2.
        syrovik.getUploadingHandler().addUploadingCallback(new IUploadingHandler.Callback() {
            public void uploadingStarted(@NonNull RecordingInfo info) { }
            public void uploadProgress(@NonNull RecordingInfo info, long uploaded, long total) { }
            public void uploaded(@NonNull RecordingInfo info) { uploads.add(info); }
            public void verified(@NonNull RecordingInfo info) { }
            public void processing(@NonNull RecordingInfo info) { }
            public void processed(@NonNull RecordingInfo info) { }
            public void error(@NonNull RecordingInfo info, @NonNull Throwable error) { }
            public void onEmptyQueue() { uploads.add(null); }
        });
    }

    /** The queue is process-wide; each test's application gets its own. */
    @After
    public void dropQueue() {
        ReflectionHelpers.setStaticField(UploadingHandler.class, "instance", null);
    }

    /**
     * Writes what the encoder would have into the recorder's file, stops, and runs the queue's ticks
     * until the recording reached the media-server stand-in and the queue is done with it (no work
     * of this test's application left for the next test).
     */
    private RecordingInfo recordAndSend(ShadowMediaRecorder recorder, Runnable stop) throws Exception {
        // Robolectric's recorder produces no data, so 4000 bytes from the test resource are copied
        // to the path MediaRecorder was given. This gives the upload real content to compare.
        byte[] recorded = Files.readAllBytes(file("recorded", 4000).toPath());
        Files.write(new File(recorder.getOutputPath()).toPath(), recorded);
        stop.run();
        // Up to 300 rounds, each advancing the main looper's clock by 3 s and sleeping 10 ms,
        // until the null marker from onEmptyQueue arrives.
        for (int i = 0; i < 300 && !uploads.contains(null); i++) {
            idle(3000);
            Thread.sleep(10);
        }
        // Exactly one uploaded recording plus the null marker. A missing or an extra upload fails
        // here.
        assertEquals(2, uploads.size());
        RecordingInfo sent = uploads.get(0);
        assertEquals(recorder.getOutputPath(), sent.getRecording().getPath());
        // The bytes the server stored under the recording's token must equal those written, so the
        // file went up unchanged.
        assertArrayEquals(recorded, server.uploadedFile(sent.getToken()));
        return sent;
    }

    private static void idle(long millis) {
        // idleFor advances the paused main looper's clock and runs tasks due within that span;
        // idle(0) runs only tasks that are already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static ShadowMediaRecorder recorderOf(FragmentActivity activity) {
        // Relies on the activity hosting its recorder fragment in android.R.id.content, and on
        // that fragment holding its MediaRecorder in a field named recorder.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        return shadowOf((MediaRecorder) ReflectionHelpers.getField(fragment, "recorder"));
    }

    @Test
    public void audioIsRecordedFromTheMicrophoneAndSent() throws Exception {
        // Granting RECORD_AUDIO beforehand means no permission request, so "granted" follows
        // "loaded" directly.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AudioRecorderActivity activity = Robolectric.setupActivity(AudioRecorderActivity.class);
        View startStop = activity.findViewById(R.id.v_start_stop);

        startStop.performClick();
        // Runs work the click posted, so the recorder is configured and recording before it is
        // inspected.
        idle(0);
        ShadowMediaRecorder recorder = recorderOf(activity);
        String path = recorder.getOutputPath();
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(MediaRecorder.AudioEncoder.AAC, recorder.getAudioEncoder());
        assertTrue(path.endsWith(".aac"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        // Two simulated seconds produce the two progress ticks, 1000 and 2000, each followed by a
        // health report in the expected list.
        idle(2000);
        assertEquals(FileUtils.TYPE_AUDIO, recordAndSend(recorder, startStop::performClick).getFileType());

        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        // Only the first 11 events are compared, so events after "stopped" do not matter. subList
        // throws if fewer than 11 arrived.
        assertEquals(Arrays.asList("loaded", "granted", "mic", "ready", "started", "health MODERATE",
                "progress 1000", "health BAD", "progress 2000", "health BAD", "stopped " + path), events.subList(0, 11));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void screenIsRecordedThroughAVirtualDisplayAndSent() throws Exception {
        // startScreenRecorder records an activity start on the application. That intent is taken
        // and used to build the activity, so the screen sees exactly what the SDK put in it.
        syrovik.startScreenRecorder(null);
        Intent started = shadowOf(app).getNextStartedActivity();
        ActivityController<ScreenRecorderActivity> controller = Robolectric.buildActivity(ScreenRecorderActivity.class, started).setup();
        ScreenRecorderActivity activity = controller.get();

        // the consent dialog answers with a projection token
        IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        List<String> projectionCalls = new ArrayList<>();
        Binder token = new Binder();
        // The proxy answers IMediaProjection calls by name and logs each one. asBinder returns the
        // token, applyVirtualDisplayFlags returns its flags unchanged, and isValid and
        // canProjectVideo return true. Other methods return -1 if they return int and null
        // otherwise. The log later shows that stop was called.
        token.attachInterface((IMediaProjection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IMediaProjection.class}, (proxy, method, args) -> {
                    projectionCalls.add(method.getName());
                    switch (method.getName()) {
                        case "asBinder": return token;
                        case "applyVirtualDisplayFlags": return args[0];
                        case "isValid": case "canProjectVideo": return true;
                        default: return method.getReturnType() == int.class ? -1 : null;
                    }
                }), IMediaProjection.Stub.DESCRIPTOR);
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        // Delivers RESULT_OK with the token in its extras to the request the activity made, as if
        // the user accepted.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, new Intent().putExtras(extras));
        idle(0);

        // from Android 10 the projection is taken once the mediaProjection service is in the foreground
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ScreenCaptureService.class.getName(), service.getComponent().getClassName());
        // create and startCommand run the service as the system would; the recorder checks below
        // pass only after this.
        Robolectric.buildService(ScreenCaptureService.class, service).create().startCommand(0, 1);
        idle(0);
        ShadowMediaRecorder recorder = recorderOf(activity);
        // A SURFACE source means the video comes from a surface that the virtual display draws
        // into.
        assertEquals(MediaRecorder.VideoSource.SURFACE, recorder.getVideoSource());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        String path = recorder.getOutputPath();
        idle(1000);

        // the notification's intent, forwarded by the activity, stops it
        Intent stop = new Intent(app, ScreenRecorderActivity.class).setAction(ScreenRecorderFragment.ACTION_STOP);
        // newIntent delivers the stop action to the running activity; it plays the role the second
        // click plays in the audio test.
        assertEquals(FileUtils.TYPE_VIDEO, recordAndSend(recorder, () -> controller.newIntent(stop)).getFileType());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        // Stopping the recording also stopped the projection.
        assertTrue(projectionCalls.contains("stop"));
        // The whole list is compared here. Unlike audio there are no mic or health events, and one
        // simulated second gives one progress tick.
        assertEquals(Arrays.asList("loaded", "granted", "ready", "started", "progress 1000", "stopped " + path), events);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedMicrophoneOrConsentIsToldToTheCallback() {
        AudioRecorderActivity audio = Robolectric.setupActivity(AudioRecorderActivity.class);
        PermissionsRequest request = shadowOf(audio).getLastRequestedPermission();
        // Calls Activity's hidden dispatchRequestPermissionsResult by reflection with the names
        // and results extras a real reply carries. This reports RECORD_AUDIO as denied for the
        // pending request code.
        ReflectionHelpers.callInstanceMethod(Activity.class, audio, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, request.requestCode),
                ClassParameter.from(Intent.class, new Intent()
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {PackageManager.PERMISSION_DENIED})));
        idle(0);
        assertEquals(Arrays.asList("loaded", "forbidden [" + Manifest.permission.RECORD_AUDIO + "]"), events);
        // After the denial the start button stays disabled, so recording cannot begin.
        assertFalse(audio.findViewById(R.id.v_start_stop).isEnabled());

        events.clear();
        ScreenRecorderActivity screen = Robolectric.setupActivity(ScreenRecorderActivity.class);
        IntentForResult consent = shadowOf(screen).getNextStartedActivityForResult();
        // A cancelled result with no data leads to "canceled", no capture service, and the screen
        // finishing.
        shadowOf(screen).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        idle(0);
        assertEquals(Arrays.asList("loaded", "granted", "canceled"), events);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(screen.isFinishing());
    }
}

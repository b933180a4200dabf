/*
 * Drives the camera recorder activity, opened through the SDK facade, under Robolectric with
 * shadow cameras and a local media server, and checks what the user sees and what gets uploaded.
 * setUp grants permissions, turns on camera features and installs a RecorderCallback that appends
 * each event as text to a shared list; the assertions compare that list. Most tests call
 * openRecorder() (a FULL-level camera with a ready surface) or open(), then click views, move the
 * main looper's clock forward and poll with waitFor() or uploaded() until background work
 * finishes. dropQueue clears the uploading handler singleton after each test, so every test starts
 * with an empty queue.
 */
package com.syrovik.androidsdk.ui;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.hardware.camera2.CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL;
import static android.hardware.camera2.CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.syrovik.androidsdk.ApiTestBase;
import com.syrovik.androidsdk.R;
import com.syrovik.androidsdk.callbacks.RecorderCallback;
import com.syrovik.androidsdk.net.models.ContentModel;
import com.syrovik.androidsdk.net.uploading.UploadingConfig;
import com.syrovik.androidsdk.net.uploading.impl.UploadingHandler;
import com.syrovik.androidsdk.recorder.MicSoundLevel;
import com.syrovik.androidsdk.recorder.RecorderConfig;
import com.syrovik.androidsdk.ui.activities.CameraRecorderActivity;
import com.syrovik.androidsdk.ui.dialogs.SelectCoverShotDialog;
import com.syrovik.androidsdk.ui.fragments.VideoPlayerFragment;
import com.syrovik.androidsdk.widgets.cameraview.CameraStackTest;
import com.syrovik.androidsdk.widgets.cameraview.CameraView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import io.reactivex.Single;

/**
 * The video recorder and photo capture screens opened from the facade, on Robolectric's camera
 * (Camera2 at level FULL for video, Camera1 for photos), uploading to the media-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraStackTest.DeviceHandsSessionsToTheMainLooper.class)
public class CameraRecorderTest extends ApiTestBase {
    /**
     * Bytes written into the recording file in place of the encoder's output; the upload checks
     * compare the server's copy with them.
     */
    private static final byte[] CLIP = "recorded frames".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A copy-on-write list, so callbacks arriving from other threads can append while the test
     * thread reads or copies it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private RecorderConfig.Builder config;
    private ActivityController<CameraRecorderActivity> screen;
    private FragmentActivity activity;
    private CameraView camera;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(CAMERA, RECORD_AUDIO);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        // Sets the uploading config before any screen opens, so the uploads these tests wait for
        // run with it.
        syrovik.getUploadingHandler().setConfig(new UploadingConfig.Builder().startAsForeground(true).build());
        // Starts from the facade's own recorder config with no start delay, so recording starts at
        // once unless a test sets a delay.
        config = new RecorderConfig.Builder(syrovik.getRecorderConfig()).startDelay(0).callback(new RecorderCallback() {
            public void countdown(int seconds) { events.add("countdown " + seconds); }
            public void recordingStarted() { events.add("started"); }
            public void recordingProgress(long position) { events.add("progress " + position); }
            public void recordingStopped(@NonNull String path) { events.add("stopped " + path); }
            public void microphoneHealth(@NonNull MicSoundLevel level) { events.add("mic " + level); }
            public void onPictureTaken(@NonNull String path) { events.add("picture " + path); }
            public void manuallySubmitted() { events.add("submitted"); }
            public void error(@NonNull Throwable throwable) { events.add("error " + throwable); }
        });
    }

    /** The queue is process-wide; each test's application gets its own. */
    @After
    public void dropQueue() {
        // Clears the static singleton by reflection, so the next test's facade creates a new
        // handler.
        ReflectionHelpers.setStaticField(UploadingHandler.class, "instance", null);
    }

    @Test
    public void videoIsRecordedAfterTheCountdownPlayedBackAndSentWithTheChosenCoverShot() throws Exception {
        // With a two-second delay the start button first runs a countdown; the recording is not
        // sent until the user presses Send.
        config.startDelay(2).shouldSendImmediately(false);
        openRecorder();
        click(R.id.v_switch_camera);
        assertEquals(CameraView.FACING_FRONT, camera.getFacing());
        assertTrue(camera.isCameraOpened());

        click(R.id.v_start_stop);
        // Right after the click only the countdown has been reported, and the camera is not
        // recording yet.
        assertEquals(Arrays.asList("countdown 2"), events);
        assertFalse(camera.isRecording());
        String path = startedRecording();
        // Two simulated seconds give progress events at 1000 and 2000 and a time label of "0:02".
        idle(2000);
        assertEquals("0:02", ((TextView) activity.findViewById(R.id.tv_time_status)).getText().toString());
        assertTrue(events.toString(), events.containsAll(Arrays.asList("started", "progress 1000", "progress 2000")));

        click(R.id.v_start_stop);
        assertFalse(camera.isRecording());
        assertTrue(events.contains("stopped " + path));
        click(R.id.v_play);
        Fragment player = activity.getSupportFragmentManager().findFragmentByTag(VideoPlayerFragment.TAG);
        assertTrue(player instanceof VideoPlayerFragment);
        // Closes the player, so that later clicks reach the recorder's views again.
        activity.getSupportFragmentManager().popBackStackImmediate();

        // Send offers the frames of the recording; the one tapped goes up as its cover.
        ShadowMediaMetadataRetriever.addFrame(app, Uri.fromFile(new File(path)), 0, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        click(R.id.v_send_and_close);
        assertTrue(events.contains("submitted"));
        // Send first opens the cover-shot chooser, so the activity is still open at this point.
        assertFalse(activity.isFinishing());
        // Recreating the activity checks that the chooser dialog survives in the recorder
        // fragment's child fragment manager.
        screen.recreate();
        activity = screen.get();
        SelectCoverShotDialog dialog = (SelectCoverShotDialog) recorder().getChildFragmentManager()
                .findFragmentByTag(SelectCoverShotDialog.TAG);
        RecyclerView thumbnails = dialog.requireView().findViewById(R.id.rv_thumbnails);
        waitFor(() -> thumbnails.getChildCount() > 0);
        thumbnails.getChildAt(0).performClick();

        assertTrue(activity.isFinishing());
        ContentModel video = uploaded(() -> syrovik.apiRx().videos().index(null));
        assertArrayEquals(CLIP, server.uploadedFile(video.getToken()));
        // The chosen frame is saved under the cache root as a file whose name starts with
        // "snapshot_"; exactly one is expected.
        File[] covers = config.build().getCacheConfig().getCacheRoot().listFiles((dir, name) -> name.startsWith("snapshot_"));
        assertEquals(1, covers.length);
        String coverUrl = syrovik.apiRx().videos().getImageUrl(video.getToken()).blockingGet();
        byte[] cover = null;
        // The cover shows up on the server some time after the video does, so this loop tries up
        // to 100 times: each pass moves the clock 1000 ms and treats an IOException as "not there
        // yet".
        for (int i = 0; i < 100 && cover == null; i++) {
            idle(1000);
            try (InputStream in = new URL(coverUrl).openStream()) {
                cover = in.readAllBytes();
            } catch (IOException notYet) {
                Thread.sleep(10);
            }
        }
        // The served cover must be byte-identical to the snapshot file in the cache.
        assertArrayEquals(Files.readAllBytes(covers[0].toPath()), cover);
    }

    @Test
    public void photoTakenWithTheChosenFlashIsUploadedAndTheScreenCloses() throws Exception {
        // Sets image-only mode on the built config before the screen opens; the LEGACY camera
        // added next is the one the photo screen uses.
        config.build().setImageOnlyMode(true);
        CameraStackTest.addCameras(INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        open();
        assertTrue(activity.findViewById(R.id.iv_preview) != null && camera.isCameraOpened());

        click(R.id.btn_flash_mode);
        // One press on the flash button sets the flash to FLASH_OFF.
        assertEquals(CameraView.FLASH_OFF, camera.getFlash());
        click(R.id.v_start_stop);
        waitFor(() -> !events.isEmpty());

        // Takes the file path from the only event, "picture <path>", by removing its prefix.
        String path = events.get(0).substring("picture ".length());
        assertEquals(Arrays.asList("picture " + path), events);
        // After a picture the screen closes with no send step and no cover step.
        assertTrue(activity.isFinishing());
        ContentModel image = uploaded(() -> syrovik.apiRx().images().index(null));
        assertArrayEquals(Files.readAllBytes(new File(path).toPath()), server.uploadedFile(image.getToken()));
    }

    @Test
    public void microphoneHealthIsReportedWhileRecordingOnly() throws Exception {
        openRecorder();
        click(R.id.v_start_stop);
        startedRecording();
        idle(1000);
        // Robolectric's recorder hears silence: moderate at first, bad from the next poll on.
        assertEquals(Arrays.asList("mic MODERATE", "mic BAD"), micEvents());

        click(R.id.v_start_stop);
        // Events are cleared only after the stop click, so the empty list checked next shows that
        // no polls happened during the following three seconds.
        events.clear();
        idle(3000);
        assertEquals(Arrays.asList(), micEvents());
    }

    @Test
    public void autoStartedRecordingStopsOnlyWhenTheUserConfirmsAndIsSentAsItIs() throws Exception {
        config.shouldAutoStartRecording(true).shouldConfirmStopRecording(true);
        openRecorder();
        String path = startedRecording();
        // With auto-start the start/stop button is hidden, so Send is the only way to end the
        // recording.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.v_start_stop).getVisibility());

        click(R.id.v_send_and_close);
        // The negative button keeps recording and submits nothing; confirmation() resets the
        // dialog shadow, so the second Send finds its own new dialog.
        confirmation().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertTrue(camera.isRecording());
        assertFalse(events.contains("submitted"));

        click(R.id.v_send_and_close);
        confirmation().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertFalse(camera.isRecording());
        assertTrue(events.containsAll(Arrays.asList("submitted", "stopped " + path)));
        assertTrue(activity.isFinishing());
        ContentModel video = uploaded(() -> syrovik.apiRx().videos().index(null));
        assertArrayEquals(CLIP, server.uploadedFile(video.getToken()));
    }

    @Test
    public void maxDurationEndsTheRecordingWhichIsSentAtOnceWithoutCoverShot() throws Exception {
        config.maxDuration(5000).shouldEnableCoverShot(false);
        openRecorder();
        click(R.id.v_start_stop);
        String path = startedRecording();
        MediaRecorder recorder = camera.getRecorder();
        // The configured maximum is passed on to the MediaRecorder itself.
        assertEquals(5000, shadowOf(recorder).getMaxDuration());

        // Fires the recorder's info listener by hand, as a device does when it reaches the maximum
        // duration.
        shadowOf(recorder).getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        idle(0);
        assertFalse(camera.isRecording());
        assertTrue(events.contains("stopped " + path));
        // Cover shots are disabled, so no chooser appears, and the screen closes and uploads right
        // away.
        assertNull(recorder().getChildFragmentManager().findFragmentByTag(SelectCoverShotDialog.TAG));
        assertTrue(activity.isFinishing());
        ContentModel video = uploaded(() -> syrovik.apiRx().videos().index(null));
        assertArrayEquals(CLIP, server.uploadedFile(video.getToken()));
    }

    @Test
    public void aStreamStoppedByTheUserLeavesTheNextOneRunningAndPausingEndsIt() throws Exception {
        config.isLiveStreaming(true).maxDuration(5000);
        openRecorder();
        click(R.id.v_start_stop);
        waitFor(camera::isStreaming);
        // Records when the first stream started, so the later wait can be measured from that
        // moment.
        long first = SystemClock.uptimeMillis();
        click(R.id.v_start_stop);
        assertFalse(camera.isStreaming());

        idle(2000);
        click(R.id.v_start_stop);
        waitFor(camera::isStreaming);
        // past the first stream's maximum duration, not the second's
        idle(first + 5000 - SystemClock.uptimeMillis());
        assertTrue(camera.isStreaming());
        // Pausing the activity ends the stream even though its time limit has not been reached.
        screen.pause();
        assertFalse(camera.isStreaming());
    }

    /** The video recorder on camera "0" of level FULL (and "1" at the front), its preview shown. */
    private void openRecorder() {
        CameraStackTest.addCameras(INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        open();
        CameraStackTest.surfaceReady(camera);
        assertTrue(camera.isCameraOpened());
    }

    /** Opens the screen as an app does, through the facade. */
    private void open() {
        syrovik.startCameraRecorder();
        // startCameraRecorder only records the start intent on the shadow application; the
        // activity is built from that intent, so it gets the facade's extras.
        screen = Robolectric.buildActivity(CameraRecorderActivity.class, shadowOf(app).getNextStartedActivity())
                .setup();
        activity = screen.get();
        // Runs the work posted during setup(), so the camera view can be found and has been
        // initialized.
        idle(0);
        camera = activity.findViewById(R.id.cv_camera);
    }

    /**
     * Waits for the recording that the screen starts once the cache is checked, and writes to its
     * file as the device's encoder would.
     *
     * @return the recording's path
     */
    private String startedRecording() throws Exception {
        waitFor(camera::isRecording);
        String path = shadowOf(camera.getRecorder()).getOutputPath();
        Files.write(new File(path).toPath(), CLIP);
        return path;
    }

    private Fragment recorder() {
        // Finds the recorder fragment in android.R.id.content, whose child fragment manager holds
        // the cover-shot dialog.
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private AlertDialog confirmation() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Clears the latest-dialog record, so the next call cannot return this dialog again after
        // it has been answered.
        ShadowDialog.reset();
        return dialog;
    }

    private List<String> micEvents() {
        // Filters a copy, so the shared list stays unchanged and appends from other threads do not
        // collide with removeIf.
        List<String> mic = new CopyOnWriteArrayList<>(events);
        mic.removeIf(event -> !event.startsWith("mic "));
        return mic;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Runs whatever the click posted, so the assertions after it see its effect.
        idle(0);
    }

    private static void idle(long millis) {
        // Moves Robolectric's main-looper clock forward by this many milliseconds and runs the
        // tasks that fall due; no real time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Idles the main looper until the condition holds, other threads working meanwhile. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 300 passes, each sleeping 10 ms of real time for other threads and then idling
        // 100 ms of simulated time, which is about 30 simulated seconds before the final assertion
        // fails.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Runs the upload queue until the one recording it was given has reached the stand-in. */
    private ContentModel uploaded(java.util.concurrent.Callable<Single<List<ContentModel>>> index) throws Exception {
        List<ContentModel> items = null;
        for (int i = 0; i < 300; i++) {
            idle(1000);
            items = index.call().blockingGet();
            // Succeeds only when the index lists exactly one item and the server holds a file for
            // its token; an index with no items or several items keeps polling.
            if (items.size() == 1 && server.uploadedFile(items.get(0).getToken()) != null) {
                return items.get(0);
            }
            Thread.sleep(10);
        }
        // After 300 one-second passes with no success, the last index result is put in the failure
        // message.
        throw new AssertionError("not uploaded: " + items);
    }
}

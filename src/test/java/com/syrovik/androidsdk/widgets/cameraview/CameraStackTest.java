/*
 * Exercises CameraView and the QR scanner on cameras registered with Robolectric's CameraManager
 * and ShadowCamera. Each test calls addCameras with a hardware level; the tests assert the view
 * uses Camera2 at FULL and Camera1Impl at LEGACY. It then builds the view in a blank activity,
 * listens through Events and starts it, and for Camera2 emits a surface change so the camera
 * opens. The custom shadow supplies a main-looper handler when capture sessions are created
 * without one, so their callbacks run when tests idle the main looper. The QR tests open
 * QrScannerActivity with a callback on the Syrovik config and feed it a generated NV21 preview
 * frame.
 */
package com.syrovik.androidsdk.widgets.cameraview;

import static android.hardware.camera2.CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL;
import static android.hardware.camera2.CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.Surface;
import android.view.SurfaceView;
import android.widget.SeekBar;

import androidx.annotation.NonNull;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.syrovik.androidsdk.R;
import com.syrovik.androidsdk.Syrovik;
import com.syrovik.androidsdk.callbacks.RecorderCallback;
import com.syrovik.androidsdk.qr.QrScannerCallback;
import com.syrovik.androidsdk.ui.activities.QrScannerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * CameraView and the QR scanner screen on Robolectric's camera: a back camera "0" (digital zoom up
 * to 4) and a front camera "1", for Camera2 and for Camera1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraStackTest.DeviceHandsSessionsToTheMainLooper.class)
public class CameraStackTest {

    /**
     * A null handler means "this thread's looper" on a device; Robolectric's session shadow needs
     * one given.
     */
    @Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
    public static class DeviceHandsSessionsToTheMainLooper extends ShadowCameraDeviceImpl {
        @Implementation
        @Override
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback,
                                            Handler handler) throws CameraAccessException {
            // A given handler is passed on unchanged. Only a null one is replaced, with a handler
            // on the main looper that the tests idle.
            super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.getMainLooper()));
        }
    }

    /** What CameraView reported. */
    static class Events extends RecorderCallback {
        /**
         * Each field keeps the latest report only, so stoppedPath is overwritten by every stop.
         * opened is counted by the camera callback that listen adds, not by a RecorderCallback
         * method.
         */
        int opened;
        int started;
        String stoppedPath;
        String picturePath;
        Throwable error;

        @Override
        public void recordingStarted() {
            started++;
        }

        @Override
        public void recordingStopped(@NonNull String path) {
            stoppedPath = path;
        }

        @Override
        public void onPictureTaken(@NonNull String path) {
            picturePath = path;
        }

        @Override
        public void error(@NonNull Throwable throwable) {
            error = throwable;
        }
    }

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void cameraViewOpensTheBackCameraAndRecords() {
        addCameras(INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        CameraView view = showCameraView();
        Events events = listen(view);

        // With Camera2 the open waits for the preview surface, so surfaceReady must follow before
        // the camera checks.
        assertTrue(view.start());
        surfaceReady(view);
        assertTrue(view.controller instanceof Camera2);
        assertTrue(view.isCameraOpened());
        // the surface turns with the screen: the open camera is kept
        shadowOf((SurfaceView) view.controller.getView()).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, 1920, 1080);
        ShadowLooper.idleMainLooper();
        // The count is still 1 after both surface changes, 1080 by 1920 then 1920 by 1080, so the
        // resize did not reopen the camera.
        assertEquals(1, events.opened);
        assertEquals("0", view.controller.cameraId);
        view.setFlash(CameraView.FLASH_TORCH);
        view.setAutoFocus(false);
        assertEquals(CameraView.FLASH_TORCH, view.getFlash());
        assertFalse(view.getAutoFocus());
        // Both registered cameras, "0" and "1", are counted.
        assertEquals(2, view.getNumberOfCameras());

        String path = new File(app.getCacheDir(), "clip.mp4").getPath();
        // 5000 ms becomes the recorder's max duration, checked below with getMaxDuration.
        view.startRecording(path, 5000);
        ShadowLooper.idleMainLooper();
        ShadowMediaRecorder recorder = shadowOf(view.getRecorder());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(path, recorder.getOutputPath());
        assertEquals(5000, recorder.getMaxDuration());
        assertEquals(android.media.MediaRecorder.VideoSource.SURFACE, recorder.getVideoSource());
        assertTrue(view.isRecording());
        assertEquals(1, events.started);

        view.stopRecording();
        ShadowLooper.idleMainLooper();
        // Stopping releases the recorder, not just stops it, and reports the same path that
        // startRecording was given.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertFalse(view.isRecording());
        assertEquals(path, events.stoppedPath);

        // reaching the max duration ends the recording as a stop does
        String second = new File(app.getCacheDir(), "clip2.mp4").getPath();
        view.startRecording(second, 5000);
        ShadowLooper.idleMainLooper();
        android.media.MediaRecorder running = view.getRecorder();
        // Calls the info listener the view set on the recorder, as MediaRecorder does when 5000 ms
        // are reached. The view must treat it like stopRecording: released, not recording, path
        // reported, no error.
        shadowOf(running).getInfoListener().onInfo(running, android.media.MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        ShadowLooper.idleMainLooper();
        assertFalse(view.isRecording());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(running).getState());
        assertEquals(second, events.stoppedPath);
        assertEquals(null, events.error);

        // recording again, then the camera stops: the recording is finished, the one wake lock let go
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        String third = new File(app.getCacheDir(), "clip3.mp4").getPath();
        view.startRecording(third, 5000);
        ShadowLooper.idleMainLooper();
        view.stop();
        ShadowLooper.idleMainLooper();
        assertEquals(third, events.stoppedPath);
        assertFalse(lock.isHeld());
    }

    @Test
    public void legacyDeviceFallsBackToCamera1() {
        addCameras(INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        CameraView view = showCameraView();
        Events events = listen(view);

        // At LEGACY, Camera1Impl is chosen before start(). The camera opens inside start() with no
        // surface step, so opened is already 1.
        assertTrue(view.controller instanceof Camera1Impl);
        assertTrue(view.start());
        // ShadowCamera records Camera1 id 0, the back camera that addCameras registered.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(1, events.opened);

        view.takePicture();
        ShadowLooper.idleMainLooper();
        // After idling, a picture path has been reported and a file exists at it.
        assertNotNull(events.picturePath);
        assertTrue(new File(events.picturePath).isFile());
    }

    @Test
    public void zoomStaysWithinTheCameraRange() {
        addCameras(INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        CameraView view = showCameraView();
        view.start();
        surfaceReady(view);

        // the range is known by the time the open is told, so pinch zoom is offered on the first open
        assertNotNull(ReflectionHelpers.getField(view, "scaleDetector"));
        // the seek bar counts from the minimum zoom, 1, so its steps are zoom 1 to 4
        assertEquals(3, ((SeekBar) view.findViewById(R.id.sb_zoom)).getMax());
        // Right after the click, with no looper idle, the zoom still reads the minimum, 1.
        view.findViewById(R.id.tv_zoom_more).performClick();
        assertEquals(1f, view.controller.getZoom(), 0f);
        // A target of 10 with zero duration is clamped to the maximum digital zoom of 4; the 0.2
        // target below is clamped up to 1.
        view.rampToZoomFactor(10f, 0);
        assertEquals(4f, view.controller.getZoom(), 0f);
        view.rampToZoomFactor(0.2f, 0);
        assertEquals(1f, view.controller.getZoom(), 0f);
        // A very large pinch span also stops at 4.
        view.controller.applyZoomSpan(100_000f);
        assertEquals(4f, view.controller.getZoom(), 0f);
    }

    @Test
    public void facingSwitchReopensTheCamera() {
        addCameras(INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        CameraView view = showCameraView();
        Events events = listen(view);
        view.start();
        surfaceReady(view);

        // The front camera "1" is opened and cameraOpened fires again, so opened goes from 1 to 2.
        view.setFacing(CameraView.FACING_FRONT);
        ShadowLooper.idleMainLooper();
        assertEquals("1", view.controller.cameraId);
        assertTrue(view.isCameraOpened());
        assertEquals(CameraView.FACING_FRONT, view.getFacing());
        assertEquals(2, events.opened);
    }

    @Test
    public void qrScreenReadsAPreviewFrameOnTheMainThreadAndCloses() throws Exception {
        List<String> decoded = new ArrayList<>();
        List<Boolean> onMainThread = new ArrayList<>();
        Activity activity = openScanner(new QrScannerCallback() {
            @Override
            public void onDecoded(@NonNull String result) {
                decoded.add(result);
                onMainThread.add(Looper.myLooper() == Looper.getMainLooper());
            }
        });

        CameraView view = activity.findViewById(R.id.cv_qr_scanner);
        // openScanner registers cameras at LEGACY, so the scanner's view uses Camera1Impl, which
        // keeps the android.hardware.Camera in its field camera.
        Camera camera = ReflectionHelpers.getField(view.controller, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The frame is sized to the current preview size, so its layout matches what the preview
        // callback normally delivers.
        shadowOf(camera).invokePreviewCallback(qrFrame("syrovik:qr-test", size.width, size.height));
        // Up to 250 rounds of a 20 ms sleep and a main-looper idle, about five seconds, give
        // background decoding time to post its result.
        for (int i = 0; i < 250 && decoded.isEmpty(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }

        assertEquals(Arrays.asList("syrovik:qr-test"), decoded);
        // One result, and it arrived on the main looper.
        assertEquals(Arrays.asList(true), onMainThread);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backOnTheQrScreenReportsCancel() {
        boolean[] canceled = {false};
        Activity activity = openScanner(new QrScannerCallback() {
            @Override
            public void canceledByUser() {
                canceled[0] = true;
            }
        });

        // Checked without idling, so the cancel must be reported during onBackPressed itself.
        activity.onBackPressed();
        assertTrue(canceled[0]);
        assertTrue(activity.isFinishing());
    }

    private Activity openScanner(QrScannerCallback callback) {
        // LEGACY selects Camera1, which the frame test reaches through the camera field.
        addCameras(INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        // The callback is set on the shared config before the activity is built.
        Syrovik.getInstance(app).getQrScannerConfig().setCallback(callback);
        Activity activity = Robolectric.buildActivity(QrScannerActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** An NV21 frame: the code drawn black on white in the middle, grey chroma. */
    private static byte[] qrFrame(String text, int width, int height) throws Exception {
        // The QR code is drawn as a 240 by 240 bit matrix, quiet zone included.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        // NV21 is width*height luma bytes followed by half as many interleaved chroma bytes: 640
        // by 480 gives 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        // Luma 255 makes the frame white, and chroma 128 carries no colour.
        Arrays.fill(frame, 0, width * height, (byte) 255);
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        // Centres the code: a width of 640 gives left = (640 - 240) / 2 = 200. A preview smaller
        // than 240 in either direction would make the offset negative.
        int left = (width - code.getWidth()) / 2;
        int top = (height - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    // Only luma is written, at row * width + column; set modules become black, 0.
                    frame[(top + y) * width + left + x] = 0;
                }
            }
        }
        return frame;
    }

    private CameraView showCameraView() {
        // A plain Activity hosts the view. The view is set as content and the looper idled so it
        // is attached before use.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CameraView view = new CameraView(activity);
        activity.setContentView(view);
        ShadowLooper.idleMainLooper();
        return view;
    }

    private static Events listen(CameraView view) {
        Events events = new Events();
        // One Events object gathers both the recorder callbacks and, through the CameraCallback
        // below, the count of camera opens.
        view.setRecorderCallback(events);
        view.setCameraCallback(new CameraView.CameraCallback() {
            @Override
            public void cameraOpened() {
                events.opened++;
            }
        });
        return events;
    }

    /** The display gives the preview its surface; the camera opens then. */
    public static void surfaceReady(CameraView view) {
        SurfaceView surfaceView = (SurfaceView) view.controller.getView();
        // The first surface is portrait, 1080 by 1920; the record test later turns it to 1920 by
        // 1080.
        shadowOf(surfaceView).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, 1080, 1920);
        ShadowLooper.idleMainLooper();
    }

    /** Camera "0" at the back and "1" at the front, for Camera2 at this level and for Camera1. */
    public static void addCameras(int level) {
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CAMERA_SERVICE);
        // Back sensor at 90 degrees and front at 270, both at the given hardware level.
        shadowOf(manager).addCamera("0", characteristics(CameraCharacteristics.LENS_FACING_BACK, level, 90));
        shadowOf(manager).addCamera("1", characteristics(CameraCharacteristics.LENS_FACING_FRONT, level, 270));
        // Camera1 ids 0 and 1 mirror Camera2 ids "0" and "1" with the same facing and orientation.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            info.orientation = id == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);
        }
    }

    private static CameraCharacteristics characteristics(int facing, int level, int orientation) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, level);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
        // A maximum digital zoom of 4 sets the upper bound that the zoom test asserts; the active
        // array is 4000 by 3000.
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        // Only continuous-picture autofocus is offered.
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES,
                new int[]{CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE});
        int surfaces = 0x22; // IMPLEMENTATION_DEFINED: SurfaceTexture, MediaRecorder
        int jpeg = 0x21;     // BLOB
        // Surface outputs at 1920 by 1080, 1280 by 720 and 640 by 480 for preview and recording,
        // and JPEG at two of those sizes.
        StreamConfiguration[] outputs = {
                new StreamConfiguration(surfaces, 1920, 1080, false),
                new StreamConfiguration(surfaces, 1280, 720, false),
                new StreamConfiguration(surfaces, 640, 480, false),
                new StreamConfiguration(jpeg, 1920, 1080, false),
                new StreamConfiguration(jpeg, 640, 480, false)};
        StreamConfigurationDuration[] none = {};
        // No minimum-frame or stall durations are listed, and the remaining format arguments are
        // null.
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(outputs,
                none, none, null, null, null, null, null, null, null, null, null, null, null, null, null, null, true));
        return characteristics;
    }
}

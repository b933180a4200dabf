/*
 * Drives a camera through the android.hardware.Camera API: start() picks a camera by facing,
 * gathers and filters its sizes, writes one Parameters object and starts the preview once the
 * preview surface is ready. Settings made while no camera is open stay in fields and are applied
 * on the next start(); with a camera open, each setter edits the cached parameters and pushes them
 * with setParameters. Every preview frame goes to the QR decoder and the stream encoder when those
 * are active. Recording runs through ZRecorder; stopping it leads to resumePreview, which relocks
 * the camera and reports the file.
 */
package com.syrovik.androidsdk.widgets.cameraview;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaRecorder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pedro.encoder.video.FormatVideoEncoder;
import com.syrovik.androidsdk.log.ZLog;
import com.syrovik.androidsdk.recorder.ZRecorder;

import java.io.IOException;
import java.util.List;
import java.util.Set;

/**
 * The android.hardware.Camera controller, for devices whose Camera2 support is LEGACY. Zoom here is
 * the camera's zoom index, from 0 to its max. Preview frames (NV21) go to the QR decoder when it is
 * enabled and to the stream's encoder while streaming.
 */
@SuppressWarnings("deprecation")
class Camera1Impl extends CameraViewImpl {

    private static final int INVALID_CAMERA_ID = -1;

    private Camera camera;
    /**
     * Cached copy edited by the setters; it is null until the first start() and is not cleared by
     * stop().
     */
    private Camera.Parameters parameters;
    /**
     * Filled by chooseCamera and read by the rotation math and getSensorOrientation.
     */
    private final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    private int cameraIndex = INVALID_CAMERA_ID;
    private int displayOrientation;
    private boolean showingPreview;

    Camera1Impl(@NonNull Callback callback, @NonNull CameraPreview preview) {
        super(callback, preview);
        // When the surface changes, an open camera restarts its preview. When the surface is
        // destroyed, the preview is stopped.
        preview.setCallback(new CameraPreview.PreviewCallback() {
            @Override
            public void onSurfaceChanged() {
                if (camera != null) {
                    startPreview();
                }
            }

            @Override
            public void onSurfaceDestroyed() {
                if (camera != null) {
                    camera.stopPreview();
                    showingPreview = false;
                }
            }
        });
    }

    /**
     * Opens the camera facing the wanted way (the first camera when none does); an open camera is
     * kept.
     *
     * @return false when there is no camera or it cannot be opened
     */
    @Override
    boolean start() {
        // An open camera is returned as is, so a new facing needs stop() first, as setFacing does.
        if (camera != null) {
            return true;
        }
        chooseCamera();
        if (cameraIndex == INVALID_CAMERA_ID) {
            return false;
        }
        try {
            camera = Camera.open(cameraIndex);
        } catch (RuntimeException e) {
            ZLog.e(e, "Cannot open camera %s", cameraIndex);
            camera = null;
            return false;
        }
        // The index as text keys this camera's descriptor in cameraProvider.
        cameraId = String.valueOf(cameraIndex);
        parameters = camera.getParameters();
        // collectSizes must run first. chooseSizes throws IllegalStateException, uncaught here,
        // when the filtering leaves no preview size.
        collectSizes();
        chooseSizes();
        // previewSize was set inside chooseSizes, through the override of setAspectRatio below.
        parameters.setPreviewSize(previewSize.getWidth(), previewSize.getHeight());
        parameters.setPictureSize(pictureSize.getWidth(), pictureSize.getHeight());
        parameters.setRotation(outputRotation());
        applyAutoFocus();
        // Reapplies the stored mode; one the camera lacks is left off the parameters.
        applyFlash(flashMode);
        camera.setParameters(parameters);
        camera.setDisplayOrientation(displayRotation());
        // Runs once for each preview frame; the frame size is read from previewSize at that
        // moment.
        camera.setPreviewCallback((data, cam) -> {
            if (isQrScannerEnabled()) {
                qrDecoder.decode(data, previewSize.getWidth(), previewSize.getHeight());
            }
            if (isStreaming()) {
                encoder.postCamera1Frame(data);
            }
        });
        // Zoom is taken from the camera's current index, not the value stored before opening.
        zoom = parameters.isZoomSupported() ? parameters.getZoom() : 0;
        cameraProvider.getCamera(cameraId).getCharacteristics().setMaxZoom(getMaxZoom());
        callback.onCameraOpened();
        // When the surface is not ready yet, onSurfaceChanged starts the preview later.
        if (preview.isReady()) {
            startPreview();
        }
        return true;
    }

    @Override
    void stop() {
        if (camera == null) {
            return;
        }
        // stopRecording ends in resumePreview, which relocks the camera and reports the video
        // before the release below.
        if (mediaRecorder != null) {
            stopRecording();
        }
        camera.stopPreview();
        // Clearing the frame callback stops frames from reaching the decoder or encoder after
        // release.
        camera.setPreviewCallback(null);
        camera.release();
        camera = null;
        showingPreview = false;
        callback.onCameraClosed();
    }

    private void chooseCamera() {
        // Reset first, so finding no camera leaves the invalid id for start() to test.
        cameraIndex = INVALID_CAMERA_ID;
        int count = Camera.getNumberOfCameras();
        int wanted = facing == CameraView.FACING_FRONT
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == wanted) {
                cameraIndex = i;
                return;
            }
        }
        // With no camera facing the wanted way, camera 0 is used and facing is rewritten to what
        // it really faces.
        if (count > 0) {
            cameraIndex = 0;
            Camera.getCameraInfo(0, cameraInfo);
            facing = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                    ? CameraView.FACING_FRONT : CameraView.FACING_BACK;
        }
    }

    /** Like Camera2: only ratios that also have picture and video sizes are offered. */
    private void collectSizes() {
        // All three maps are rebuilt on each open, since another camera can have other sizes.
        PreviewSizes.clear();
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            PreviewSizes.add(new Size(size.width, size.height));
        }
        PictureSizes.clear();
        for (Camera.Size size : parameters.getSupportedPictureSizes()) {
            PictureSizes.add(new Size(size.width, size.height));
        }
        VideoSizes.clear();
        // null means the camera records at its preview sizes
        List<Camera.Size> videoSizes = parameters.getSupportedVideoSizes();
        for (Camera.Size size : videoSizes != null ? videoSizes : parameters.getSupportedPreviewSizes()) {
            VideoSizes.add(new Size(size.width, size.height));
        }
        // A ratio stays only if picture and video sizes share it. With preview ratios 4:3, 16:9
        // and 11:9 and no 11:9 picture size, 11:9 is dropped.
        for (AspectRatio ratio : PreviewSizes.ratios()) {
            if (!PictureSizes.ratios().contains(ratio) || !VideoSizes.ratios().contains(ratio)) {
                PreviewSizes.remove(ratio);
            }
        }
    }

    @Override
    protected void setAspectRatio(@NonNull AspectRatio ratio) {
        super.setAspectRatio(ratio);
        // The last of the ratio's sorted sizes, the largest.
        previewSize = PreviewSizes.sizesFor(ratio).last();
    }

    private void startPreview() {
        SurfaceTexture texture = preview.getSurfaceTexture();
        try {
            camera.setPreviewTexture(texture);
        } catch (IOException e) {
            // On failure showingPreview stays false, so resumePreview or the next surface change
            // tries again.
            callback.onError(e);
            return;
        }
        camera.startPreview();
        showingPreview = true;
    }

    /** Turn of the preview on screen for the camera's mounting and the display's rotation. */
    private int displayRotation() {
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front camera's preview is mirrored, so its angle is turned the other way. Front
            // at 270 with the display at 90 gives (360 - 0) % 360 = 0; the back camera at 90 with
            // the display at 270 gives 180.
            return (360 - (cameraInfo.orientation + displayOrientation) % 360) % 360;
        }
        return (cameraInfo.orientation - displayOrientation + 360) % 360;
    }

    /** Turn of pictures and recordings so they stand upright. */
    private int outputRotation() {
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front at 270 with the display at 0 gives 270, unlike the mirrored preview angle.
            return (cameraInfo.orientation + displayOrientation) % 360;
        }
        return (cameraInfo.orientation - displayOrientation + 360) % 360;
    }

    @Override
    void setFacing(int facing) {
        if (this.facing == facing) {
            return;
        }
        super.setFacing(facing);
        // A closed camera just keeps the new facing for the next start().
        if (isCameraOpened()) {
            stop();
            start();
        }
    }

    @Override
    int getFacing() {
        return facing;
    }

    @Override
    void setAutoFocus(boolean autoFocus) {
        // Stored first; applyAutoFocus may set it back to false.
        this.autoFocus = autoFocus;
        if (camera != null) {
            applyAutoFocus();
            camera.setParameters(parameters);
        }
    }

    @Override
    boolean isAutoFocus() {
        return autoFocus;
    }

    /** Continuous focus where the camera has it; autoFocus falls back to false when it has none. */
    private void applyAutoFocus() {
        List<String> modes = parameters.getSupportedFocusModes();
        // Continuous picture focus is preferred, then auto. With neither, autoFocus becomes false
        // and fixed focus is set where the camera has it.
        if (autoFocus && modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else if (autoFocus && modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        } else {
            autoFocus = false;
            if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
            }
        }
    }

    @Override
    void setFlashMode(int flashMode) {
        // Without a camera the mode is stored unchecked and tested at the next start().
        if (camera == null) {
            this.flashMode = flashMode;
        } else if (applyFlash(flashMode)) {
            camera.setParameters(parameters);
        }
    }

    /** @return false, keeping the old mode, when the camera lacks this one */
    private boolean applyFlash(int flashMode) {
        // Indexed by the flash mode int: 0 off, 1 on, 2 torch, 3 auto, 4 red eye.
        String[] names = {Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_ON,
                Camera.Parameters.FLASH_MODE_TORCH, Camera.Parameters.FLASH_MODE_AUTO,
                Camera.Parameters.FLASH_MODE_RED_EYE};
        List<String> supported = parameters.getSupportedFlashModes();
        if (flashMode < 0 || flashMode >= names.length || supported == null
                || !supported.contains(names[flashMode])) {
            return false;
        }
        parameters.setFlashMode(names[flashMode]);
        this.flashMode = flashMode;
        return true;
    }

    @Override
    int getFlashMode() {
        return flashMode;
    }

    @Override
    void setDisplayOrientation(int displayOrientation) {
        this.displayOrientation = displayOrientation;
        preview.setDisplayOrientation(displayOrientation);
        // While a recorder exists, only the field and the preview view change. The camera takes
        // the new angle at the next call made without a recorder, or at start().
        if (camera != null && mediaRecorder == null) {
            parameters.setRotation(outputRotation());
            camera.setParameters(parameters);
            camera.setDisplayOrientation(displayRotation());
        }
    }

    @Override
    void takePicture(@NonNull String outputFile) {
        if (camera == null) {
            callback.onError(new IllegalStateException("Camera is not open"));
            return;
        }
        // The path is stored before the capture, so onPictureTaken can find it.
        super.takePicture(outputFile);
        camera.takePicture(null, null, (data, cam) -> {
            onPictureTaken(data);
            // the preview stops for the picture
            if (camera != null) {
                camera.startPreview();
            }
        });
    }

    @Override
    void startRecording(@NonNull String outputFile, int maxDurationMs) {
        // outputPath is kept even when no camera is open, and the call then returns without
        // reporting anything.
        super.startRecording(outputFile, maxDurationMs);
        if (camera == null) {
            return;
        }
        try {
            mediaRecorder = new ZRecorder.Builder()
                    .setCamera(camera)
                    .setVideoSize(videoSize)
                    .setVideoBitrate(getVideoBitrate())
                    .setAudioBitrate(audioBitrate)
                    .setAudioSampleRate(audioSampleRate)
                    .setMaxDurationMillis(maxDurationMs)
                    .setOutputPath(outputFile)
                    .setOrientationHint(outputRotation())
                    .setOnInfoListener((mr, what, extra) -> {
                        if (onInfoListener != null) {
                            onInfoListener.onInfo(mr, what, extra);
                        }
                        // Reaching the maximum duration stops and releases the recorder, and the
                        // path is reported through resumePreview.
                        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                            stopRecording();
                        }
                    })
                    .setOnErrorListener((mr, what, extra) -> {
                        if (onErrorListener != null) {
                            onErrorListener.onError(mr, what, extra);
                        }
                        // Recorder errors always reach callback.onError; the recorder is not
                        // stopped here.
                        callback.onError(new Exception("Media recorder error. What:" + what + " Extra:" + extra));
                    })
                    .build();
            mediaRecorder.start();
            recording = true;
            callback.onRecordingStarted();
        } catch (IOException | RuntimeException e) {
            // Nulling the recorder makes stop() skip stopRecording; lock() takes the camera back
            // for this app's use.
            mediaRecorder = null;
            camera.lock();
            callback.onError(new Exception("Failed to start recording. " + e, e));
        }
    }

    /** The recorder has let the camera go: take it back and report the recording. */
    @Override
    void resumePreview() {
        // onVideoRecorded fires even when the camera has been closed.
        if (camera != null) {
            camera.lock();
            if (!showingPreview && preview.isReady()) {
                startPreview();
            }
        }
        callback.onVideoRecorded(outputPath);
    }

    @Override
    void setZoom(float zoom) {
        // With no camera or no zoom support the value is stored unclamped.
        if (camera == null || !parameters.isZoomSupported()) {
            super.setZoom(zoom);
            return;
        }
        // Rounded and clamped to the index range: with a max of 30, 12.6 becomes 13, 45 becomes 30
        // and -2 becomes 0.
        int index = Math.max(0, Math.min(parameters.getMaxZoom(), Math.round(zoom)));
        parameters.setZoom(index);
        camera.setParameters(parameters);
        super.setZoom(index);
    }

    @Override
    float getMinZoom() {
        // Zero is the first zoom index, so a pinch as wide as the preview sweeps indexes 0 through
        // max.
        return 0f;
    }

    @Override
    public float getMaxZoom() {
        // Since stop() keeps parameters, this still reports the last opened camera's max.
        return parameters != null && parameters.isZoomSupported() ? parameters.getMaxZoom() : 0;
    }

    @Override
    public int getCameraCount() {
        return Camera.getNumberOfCameras();
    }

    @Override
    protected int getSensorOrientation() {
        // The chosen camera's mounting angle in degrees; prepareGlView passes it to the stream
        // encoder.
        return cameraInfo.orientation;
    }

    @Nullable
    @Override
    MediaRecorder getMediaRecorder() {
        return mediaRecorder;
    }

    @Override
    Set<AspectRatio> getSupportedAspectRatios() {
        // Only the ratios that survived collectSizes.
        return PreviewSizes.ratios();
    }

    @Override
    FormatVideoEncoder getVideoFormat() {
        // Semi-planar YUV 4:2:0, the layout of the NV21 frames posted in start().
        return FormatVideoEncoder.YUV420SEMIPLANAR;
    }

    @Override
    boolean isCameraOpened() {
        return camera != null;
    }
}

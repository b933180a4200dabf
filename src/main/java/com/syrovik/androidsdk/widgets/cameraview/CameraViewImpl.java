package com.syrovik.androidsdk.widgets.cameraview;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pedro.encoder.video.FormatVideoEncoder;
import com.syrovik.androidsdk.Syrovik;
import com.syrovik.androidsdk.callbacks.ILiveStreamingCallback;
import com.syrovik.androidsdk.livestreaming.ILiveStreamer;
import com.syrovik.androidsdk.livestreaming.LiveStreamer;
import com.syrovik.androidsdk.log.ZLog;
import com.syrovik.androidsdk.net.ZUrlHelper;
import com.syrovik.androidsdk.qr.IQrScanner;
import com.syrovik.androidsdk.qr.QrScanner;
import com.syrovik.androidsdk.qr.QrScannerCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

/**
 * What CameraView asks of a camera controller (Camera2 or Camera1Impl), and the settings, sizes,
 * picture saving, recording and zoom rules both share. CameraView's names for a few controller
 * calls (getAutoFocus, setFlash, getNumberOfCameras, getRecorder) lead to the controllers' own.
 */
abstract class CameraViewImpl {

    /** The events a controller reports. */
    interface Callback {
        void onCameraOpened();

        void onCameraClosed();

        void onRecordingStarted();

        /** A camera or recorder failure. */
        void onError(Exception e);

        /** The recording written to path has ended. */
        void onVideoRecorded(String path);
    }

    /**
     * Everything CameraView hears; the controller's onError and onVideoRecorded arrive as
     * onRecordingError and onRecordingStopped.
     */
    interface Callback2 extends Callback {
        void onPictureDataTaken(byte[] data);

        void onPictureTaken(@NonNull String path);

        void onRecordingStopped(@NonNull String path);

        void onStreamingStarted();

        void onStreamingStopped();

        void onRecordingError(Throwable error);

        /** Text of a code found in a preview frame; heard on the main thread. */
        void onDecoded(@NonNull String data);

        /**
         * Camera errors, not only recording errors, reach the listener as onRecordingError.
         */
        @Override
        default void onError(Exception e) {
            onRecordingError(e);
        }

        @Override
        default void onVideoRecorded(String path) {
            onRecordingStopped(path);
        }
    }

    /**
     * Frames per second the live stream encoder is configured with.
     */
    private static final int FRAME_RATE = 30;

    protected final Callback callback;
    protected final CameraPreview preview;
    /** Where the zoom range of each opened camera is kept for CameraView. */
    protected final Syrovik cameraProvider;
    /**
     * Used to move QR results from the scanner's thread to the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Filled by the controller from the open camera's sizes, grouped by ratio.
     */
    final SizeMap PreviewSizes = new SizeMap();
    final SizeMap PictureSizes = new SizeMap();
    final SizeMap VideoSizes = new SizeMap();

    String cameraId;
    int facing = CameraView.FACING_BACK;
    boolean autoFocus;
    int flashMode;
    float zoom;
    boolean recording;
    MediaRecorder mediaRecorder;
    String outputPath;
    Size videoSize;
    Size previewSize;
    Size pictureSize;
    final IQrScanner qrDecoder = new QrScanner();
    /** The live stream's encoder, made when a stream starts. */
    ILiveStreamer encoder;
    int audioBitrate;
    int audioSampleRate;
    MediaRecorder.OnInfoListener onInfoListener;
    MediaRecorder.OnErrorListener onErrorListener;

    /**
     * Replaced by chooseSizes once a camera opens.
     */
    private AspectRatio aspectRatio = SyrovikCameraUtils.DEFAULT_ASPECT_RATIO;
    /**
     * quality picks the video size and the bitrate when no resolution or bitrate is set.
     */
    private int quality = CameraView.QUALITY_HIGH;
    private int videoBitrate;
    private Size resolution;
    private boolean imageModeOnly;
    private boolean qrScannerEnabled;
    private String pendingPicturePath;

    CameraViewImpl(@NonNull Callback callback, @NonNull CameraPreview preview) {
        this.callback = callback;
        this.preview = preview;
        this.cameraProvider = Syrovik.getInstance(preview.getView().getContext());
        qrDecoder.setCallback(new QrScannerCallback() {
            @Override
            public void onDecoded(@NonNull String result) {
                // The scanner decodes on a computation thread; listeners hear it on the main thread.
                mainHandler.post(() -> {
                    Callback2 listener = extended();
                    if (listener != null) {
                        listener.onDecoded(result);
                    }
                });
            }
        });
    }

    abstract boolean start();

    abstract void stop();

    abstract boolean isCameraOpened();

    abstract void setAutoFocus(boolean autoFocus);

    abstract boolean isAutoFocus();

    abstract void setFlashMode(int flashMode);

    abstract int getFlashMode();

    abstract int getFacing();

    abstract void setDisplayOrientation(int displayOrientation);

    /** Rebuilds the preview after a recording and reports the recording's path. */
    abstract void resumePreview();

    public abstract float getMaxZoom();

    public abstract int getCameraCount();

    protected abstract int getSensorOrientation();

    @Nullable
    abstract MediaRecorder getMediaRecorder();

    abstract Set<AspectRatio> getSupportedAspectRatios();

    abstract FormatVideoEncoder getVideoFormat();

    View preview() {
        return preview.getView();
    }

    View getView() {
        return preview.getView();
    }

    boolean getAutoFocus() {
        return isAutoFocus();
    }

    void setFlash(int flash) {
        setFlashMode(flash);
    }

    int getFlash() {
        return getFlashMode();
    }

    int getNumberOfCameras() {
        return getCameraCount();
    }

    @Nullable
    MediaRecorder getRecorder() {
        return getMediaRecorder();
    }

    void setFacing(int facing) {
        this.facing = facing;
    }

    /** Never null: the default ratio until a camera has been opened. */
    @NonNull
    AspectRatio getAspectRatio() {
        return aspectRatio;
    }

    protected void setAspectRatio(@NonNull AspectRatio ratio) {
        aspectRatio = ratio;
    }

    /**
     * Picks the ratio (the resolution's, else the current one, else the one with the largest
     * sizes) among PreviewSizes, then the video size in it (nearest the resolution, else by quality:
     * largest, middle or smallest) and the largest picture size.
     */
    void chooseSizes() {
        // Nothing could be chosen without a preview size; a caller of start() receives this
        // exception.
        if (PreviewSizes.isEmpty()) {
            throw new IllegalStateException("The camera reports no usable preview size");
        }
        AspectRatio ratio = aspectRatio;
        // A portrait wish such as 9:16 is matched as 16:9.
        if (resolution != null && resolution.getAspectRatio() != null) {
            AspectRatio wanted = resolution.getAspectRatio();
            ratio = wanted.getX() < wanted.getY() ? wanted.inverse() : wanted;
        }
        // A ratio the camera cannot give falls back to the one with the largest size.
        if (!PreviewSizes.ratios().contains(ratio)) {
            ratio = largestRatio();
        }
        List<Size> videos = new ArrayList<>(VideoSizes.sizesFor(ratio));
        // No video size at this ratio: preview sizes are used as video sizes.
        if (videos.isEmpty()) {
            videos.addAll(PreviewSizes.sizesFor(ratio));
        }
        if (resolution != null) {
            // Matched on the long side. Example: a wish of 1280x720 looks for a long side near
            // 1280.
            videoSize = nearest(videos, Math.max(resolution.getWidth(), resolution.getHeight()));
        } else if (quality == CameraView.QUALITY_LOW) {
            // Sizes come from a SortedSet, so index 0 is the smallest.
            videoSize = videos.get(0);
        } else if (quality == CameraView.QUALITY_MEDIUM) {
            // Example: with 5 sizes, index 2 is used.
            videoSize = videos.get(videos.size() / 2);
        } else {
            videoSize = videos.get(videos.size() - 1);
        }
        // Set before the picture lookup; Camera1's override also picks previewSize here.
        setAspectRatio(ratio);
        SortedSet<Size> pictures = PictureSizes.sizesFor(ratio);
        // No picture size at this ratio: pictures use the video size.
        pictureSize = pictures.isEmpty() ? videoSize : pictures.last();
    }

    private AspectRatio largestRatio() {
        AspectRatio best = null;
        int bestArea = -1;
        for (AspectRatio ratio : PreviewSizes.ratios()) {
            Size largest = PreviewSizes.sizesFor(ratio).last();
            // Compared by each ratio's largest size; on equal areas the first ratio is kept.
            // Example: 4000x3000 at 4:3 beats 1920x1080 at 16:9.
            if (largest.getWidth() * largest.getHeight() > bestArea) {
                bestArea = largest.getWidth() * largest.getHeight();
                best = ratio;
            }
        }
        return best;
    }

    private static Size nearest(List<Size> sizes, int longSide) {
        // Starts from the largest size, which wins ties with it. Example: with 1280 and 1920, a
        // wish of 1500 gives 1280 (220 away rather than 420).
        Size best = sizes.get(sizes.size() - 1);
        for (Size size : sizes) {
            int distance = Math.abs(Math.max(size.getWidth(), size.getHeight()) - longSide);
            if (distance < Math.abs(Math.max(best.getWidth(), best.getHeight()) - longSide)) {
                best = size;
            }
        }
        return best;
    }

    boolean isQrScannerEnabled() {
        return qrScannerEnabled;
    }

    /** A still-picture output is set up in image mode. */
    boolean isPhotoEnabled() {
        return imageModeOnly;
    }

    /** Takes a picture into a new JPEG file in the app's cache folder. */
    void takePicture() {
        File file = new File(preview().getContext().getCacheDir(), "IMG_" + System.currentTimeMillis() + ".jpg");
        takePicture(file.getPath());
    }

    /** Remembers where the next picture goes; the controller then takes it. */
    void takePicture(@NonNull String outputFile) {
        // Only one path is kept; a second call before the JPEG arrives replaces the first.
        pendingPicturePath = outputFile;
    }

    /** Writes the JPEG to the path given to takePicture and reports its data, then its path. */
    void onPictureTaken(byte[] jpeg) {
        String path = pendingPicturePath;
        // Cleared so that a stray second JPEG is dropped, not written over this file.
        pendingPicturePath = null;
        if (path == null) {
            ZLog.e("A picture arrived that nobody asked for");
            return;
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(jpeg);
        } catch (IOException e) {
            // A failed write is reported as an error, and the listener gets neither data nor path.
            callback.onError(e);
            return;
        }
        Callback2 listener = extended();
        if (listener != null) {
            // Data is reported first, then the path.
            listener.onPictureDataTaken(jpeg);
            listener.onPictureTaken(path);
        }
    }

    void startRecording(@NonNull String outputFile, int maxDurationMs) {
        // The base only remembers the path; the controllers create the recorder.
        outputPath = outputFile;
    }

    /**
     * Stops and releases the recorder, if one is recording, and goes back to the preview, which
     * reports the recording's path.
     */
    void stopRecording() {
        if (mediaRecorder == null) {
            return;
        }
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            // stop() throws when the recorder got no frames; the file is then unusable
            ZLog.e(e, "MediaRecorder stopped without data");
        }
        // Reset before release; the recorder is used no more.
        mediaRecorder.reset();
        mediaRecorder.release();
        mediaRecorder = null;
        recording = false;
        // This reports outputPath to the listener.
        resumePreview();
    }

    boolean isRecording() {
        return recording;
    }

    boolean isStreaming() {
        return encoder != null && encoder.isStreaming();
    }

    /** Both controllers stream: Camera2 through its GL view's encoder surface, Camera1 by frames. */
    boolean isStreamingAvailable() {
        return true;
    }

    /**
     * Streams camera and microphone to the ingest of this video's stream
     * ({@link ZUrlHelper#prepareIngestUrl}): a new encoder is prepared for the current video size
     * and starts publishing. Its start, stop and errors reach the listener as streaming events.
     */
    void startStream(@NonNull String appToken, @NonNull String videoToken, @NonNull String streamToken) {
        String url = ZUrlHelper.prepareIngestUrl(appToken, videoToken, streamToken);
        // A new encoder replaces any earlier one on every start.
        encoder = new LiveStreamer(getVideoFormat(), new ILiveStreamingCallback() {
            @Override
            public void streamingStarted() {
                Callback2 listener = extended();
                if (listener != null) {
                    listener.onStreamingStarted();
                }
            }

            @Override
            public void streamingStopped() {
                Callback2 listener = extended();
                if (listener != null) {
                    listener.onStreamingStopped();
                }
            }

            @Override
            public void error(@NonNull Throwable throwable) {
                // Throwables that are not Exceptions are wrapped, because onError takes an
                // Exception.
                callback.onError(throwable instanceof Exception
                        ? (Exception) throwable : new Exception(throwable));
            }
        });
        // Publishing starts only after the encoder is configured and prepared.
        if (prepareGlView()) {
            encoder.startStream(url);
        } else {
            callback.onError(new IllegalStateException("The live stream's encoders could not be prepared"));
        }
    }

    /** Detaches what fed the encoder, then stops the stream, which tells the listener. */
    void stopStream() {
        if (encoder == null) {
            return;
        }
        // Sources are detached before the encoder stops, so nothing feeds a stopped encoder.
        onRecordingStopped();
        encoder.stopStream();
    }

    /** Configures and prepares the stream's encoder for the current video size and settings. */
    public boolean prepareGlView() {
        // Needs videoSize, which chooseSizes sets when a camera opens.
        encoder.configure(new LiveStreamer.Config(videoSize.getWidth(), videoSize.getHeight(),
                FRAME_RATE, getVideoBitrate(), getSensorOrientation(), false, audioBitrate,
                audioSampleRate, true, true));
        return encoder.prepare();
    }

    /** The stream's encoder has stopped; a controller detaches what fed it. */
    public void onRecordingStopped() {
    }

    /** Lets go of a controller's recording surface; the base holds none. */
    protected void releaseSurface() {
    }

    float getZoom() {
        return zoom;
    }

    /** A zoom factor of 1 shows the whole sensor. */
    float getMinZoom() {
        return 1f;
    }

    void setZoom(float zoom) {
        this.zoom = zoom;
    }

    /** Only stores the zoom: it runs when a camera opens, before any session can take it. */
    void applyZoom(float zoom) {
        this.zoom = zoom;
    }

    /**
     * Turns a pinch's change of span into zoom: a span change the preview's width wide moves across
     * the whole range. The result stays within [min, max].
     */
    void applyZoomSpan(float pxDelta) {
        int width = preview().getWidth();
        float min = getMinZoom();
        float max = getMaxZoom();
        // A width of 0 (before layout) or no zoom range leaves zoom unchanged.
        if (width == 0 || max <= min) {
            return;
        }
        // Example: width 1000, min 1, max 5 and a 250 px spread add 1.
        float target = zoom + pxDelta / width * (max - min);
        setZoom(Math.max(min, Math.min(max, target)));
    }

    /** The bitrate set, else one from the video size and quality (8, 4 or 2 bits a pixel). */
    int getVideoBitrate() {
        if (videoBitrate > 0) {
            return videoBitrate;
        }
        // Falls back to 1280x720 when no video size has been chosen.
        int pixels = videoSize != null ? videoSize.getWidth() * videoSize.getHeight() : 1280 * 720;
        if (quality == CameraView.QUALITY_LOW) {
            return pixels * 2;
        }
        // Example: 1920x1080 at high quality gives 2,073,600 × 8 = 16,588,800 bits per second.
        return quality == CameraView.QUALITY_MEDIUM ? pixels * 4 : pixels * 8;
    }

    void setVideoBitrate(int videoBitrate) {
        this.videoBitrate = videoBitrate;
    }

    void setAudioBitrate(int audioBitrate) {
        this.audioBitrate = audioBitrate;
    }

    void setAudioSampleRate(int audioSampleRate) {
        this.audioSampleRate = audioSampleRate;
    }

    void setImageModeOnly(boolean imageModeOnly) {
        this.imageModeOnly = imageModeOnly;
    }

    void setQuality(int quality) {
        this.quality = quality;
    }

    int getQuality() {
        return quality;
    }

    /** A wished video size; null leaves the choice to the quality. */
    void setResolution(@Nullable Size resolution) {
        this.resolution = resolution;
    }

    void setEnableQrScanner(boolean enable) {
        qrScannerEnabled = enable;
    }

    void setMrOnErrorListener(MediaRecorder.OnErrorListener onErrorListener) {
        this.onErrorListener = onErrorListener;
    }

    MediaRecorder.OnErrorListener getMrOnErrorListener() {
        return onErrorListener;
    }

    void setMrOnInfoListener(MediaRecorder.OnInfoListener onInfoListener) {
        this.onInfoListener = onInfoListener;
    }

    MediaRecorder.OnInfoListener getMrOnInfoListener() {
        return onInfoListener;
    }

    /** The callback as a Callback2, or null when it only hears the controller's own events. */
    @Nullable
    Callback2 extended() {
        // Listeners implementing only Callback miss picture, streaming and QR events.
        return callback instanceof Callback2 ? (Callback2) callback : null;
    }
}

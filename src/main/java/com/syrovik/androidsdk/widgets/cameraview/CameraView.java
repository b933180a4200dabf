/*
 * A camera view that hosts a preview and hands nearly every setting and action to a controller
 * chosen when it is built: Camera2 with a SurfaceViewPreview on Lollipop and newer unless
 * SyrovikCameraUtils reports a legacy device, otherwise Camera1Impl with a TextureViewPreview.
 * Controller events come back through one inner dispatcher, which passes them to the deprecated
 * Callback list and to single camera, recorder and QR callbacks. Zoom is driven three ways: a
 * pinch gesture, an overlay of buttons and a seek bar, and a timed ramp. All three write the zoom
 * factor to the controller, and seek bar progress counts from the minimum zoom. A screen wake lock
 * is held from startRecording until recording stops, the camera stops or the view detaches, and
 * onMeasure sizes the preview child to the camera's aspect ratio.
 */
package com.syrovik.androidsdk.widgets.cameraview;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.PowerManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.os.ParcelableCompat;
import androidx.core.os.ParcelableCompatCreatorCallbacks;
import androidx.core.view.ViewCompat;

import com.syrovik.androidsdk.R;
import com.syrovik.androidsdk.Syrovik;
import com.syrovik.androidsdk.callbacks.RecorderCallback;
import com.syrovik.androidsdk.log.ZLog;
import com.syrovik.androidsdk.qr.IQrScanner;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

/**
 * Layout host whose own behaviour is measurement, touch and zoom handling; camera settings live in
 * the controller.
 */
public class CameraView extends FrameLayout {

    /** The camera device faces the opposite direction as the device's screen. */
    public static final int FACING_BACK = 0;

    /** The camera device faces the same direction as the device's screen. */
    public static final int FACING_FRONT = 1;

    /** Direction the camera faces relative to device screen. */
    @IntDef({FACING_BACK, FACING_FRONT})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Facing {}

    /** Flash will not be fired. */
    public static final int FLASH_OFF = 0;

    /** Flash will always be fired during snapshot. */
    public static final int FLASH_ON = 1;

    /** Constant emission of light during preview, auto-focus and snapshot. */
    public static final int FLASH_TORCH = 2;

    /** Flash will be fired automatically when required. */
    public static final int FLASH_AUTO = 3;

    /** Flash will be fired in red-eye reduction mode. */
    public static final int FLASH_RED_EYE = 4;

    /** The mode for for the camera device's flash control */
    @IntDef({FLASH_OFF, FLASH_ON, FLASH_TORCH, FLASH_AUTO, FLASH_RED_EYE})
    public @interface Flash {}

    /**
     * Values of the Quality annotation, passed unchanged to the controller by setQuality.
     */
    public static final int QUALITY_HIGH = 0;
    public static final int QUALITY_MEDIUM = 1;
    public static final int QUALITY_LOW = 2;

    /** Recording quality to be used */
    @IntDef({QUALITY_HIGH, QUALITY_MEDIUM, QUALITY_LOW})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Quality {}

    /**
     * Not final: start() swaps in a Camera1Impl when the current controller fails to start, so
     * code should read this field each time rather than keep a copy.
     */
    CameraViewImpl controller;

    /**
     * One instance for the view's lifetime, and the replacement controller in start() gets the
     * same one, so registered callbacks survive a controller switch.
     */
    private final CallbackDispatcher callbackDispatcher;

    /**
     * Null in edit mode, so every use checks isInEditMode first.
     */
    private final OrientationHelper orientationHelper;

    /**
     * Read from the android:adjustViewBounds attribute and used only by onMeasure.
     */
    private boolean adjustViewBounds;

    // zoom gesture implementation
    private ScaleGestureDetector scaleDetector;
    /**
     * Zero means no span has been recorded yet for the current pinch; onScaleEnd resets it.
     */
    private float lastSpan = 0;
    /**
     * Progress is zoom minus minimum zoom, so progress 0 means minimum zoom.
     */
    private SeekBar zoomSeekBar;
    /**
     * Set while a zoom ramp is queued; a pinch cancels it and clears it.
     */
    private Handler zoomHandler;

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressWarnings("WrongConstant")
    public CameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The layout editor gets a bare FrameLayout: no controller is built, and both final
        // helpers are set to null to satisfy final assignment.
        if (isInEditMode()){
            callbackDispatcher = null;
            orientationHelper = null;
            return;
        }

        // Internal setup
        callbackDispatcher = new CallbackDispatcher();
        // Camera2 is used only where the API exists and the device is not flagged as legacy;
        // everything else falls back to Camera1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && ! SyrovikCameraUtils.isLegacyCamera2(context)) {
            controller = new Camera2(callbackDispatcher, createPreview(context, false), context);
        } else {
            controller = new Camera1Impl(callbackDispatcher, createPreview(context, true));
        }
        // Attributes
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CameraView, defStyleAttr,
                R.style.Widget_CameraView);
        // The setters below write straight to the controller, so it must exist before the
        // attributes are read. Defaults are back camera, autofocus on and auto flash.
        adjustViewBounds = a.getBoolean(R.styleable.CameraView_android_adjustViewBounds, false);
        setFacing(a.getInt(R.styleable.CameraView_facing, FACING_BACK));
        setAutoFocus(a.getBoolean(R.styleable.CameraView_autoFocus, true));
        setFlash(a.getInt(R.styleable.CameraView_flash, FLASH_AUTO));
        a.recycle();

        // Display orientation detector
        orientationHelper = new OrientationHelper(context) {
            // Called with each display rotation while the helper is enabled, which is between
            // onAttachedToWindow and onDetachedFromWindow.
            @Override
            public void onDisplayOrientationChanged(int displayOrientation) {
                controller.setDisplayOrientation(displayOrientation);
            }
        };

        // The zoom overlay is added as a child at construction, before any camera opens.
        setupZoomControls();

        // Zoom support is looked up per camera id, so the pinch detector is rebuilt on every
        // camera open, including after a facing change reopens the camera.
        addCallback(new Callback() {
            @Override
            public void onCameraOpened(@NonNull CameraView cameraView) {
                super.onCameraOpened(cameraView);
                setupZoomGesture();
            }
        });
    }

    /**
     * Camera1 asks for a TextureView-based preview and Camera2 gets a SurfaceView-based one.
     */
    @SuppressLint("NewApi")
    @NonNull
    private CameraPreview createPreview(Context context, boolean preferTextureView) {
        if (preferTextureView) {
            return new TextureViewPreview(context, this);
        }
        return new SurfaceViewPreview(context, this);
    }

    /**
     * initialize scaleDetector
     */
    private void setupZoomGesture() {
        // Cleared first so a camera without zoom leaves no detector, and onTouchEvent then ignores
        // pinches.
        scaleDetector = null;
        // Reads zoom support for the controller's current camera id from the Syrovik singleton.
        if (Syrovik.getInstance(getContext()).getCamera(controller.cameraId).getCharacteristics().isZoomEnabled()) {
            scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    // A pinch takes over from any running ramp by dropping its queued steps.
                    if (zoomHandler != null) {
                        zoomHandler.removeCallbacksAndMessages(null);
                        zoomHandler = null;
                    }

                    // The first scale event of a gesture only records the span; there is nothing
                    // yet to compare it to.
                    if (lastSpan == 0) {
                        lastSpan = detector.getCurrentSpan();
                    } else {
                        // Only the change since the last event is applied: spans of 300 then 340
                        // pixels pass 40 to applyZoomSpan.
                        float span = detector.getCurrentSpan() - lastSpan;
                        lastSpan = detector.getCurrentSpan();
                        controller.applyZoomSpan(span);
                        // Mirrors the resulting zoom onto the seek bar, truncated: zoom 3.5 with
                        // minimum 1 gives progress 2. Because this call is not from the user, the
                        // seek bar listener only fades the overlay and does not set zoom again.
                        zoomSeekBar.setProgress((int)(controller.getZoom() - controller.getMinZoom()));
                    }
                    // Deltas come from lastSpan and getCurrentSpan, so the detector's scale factor
                    // is never used.
                    return false;
                }

                @Override
                public void onScaleEnd(ScaleGestureDetector detector) {
                    lastSpan = 0;
                }
            });
        }
    }

    /**
     * Builds the overlay once: plus and minus buttons step the seek bar, the seek bar sets the
     * zoom, and the overlay fades in above minimum zoom and fades out at minimum.
     */
    private void setupZoomControls() {
        final View zoomControls = LayoutInflater.from(getContext())
                .inflate(R.layout.camera_view_zoom, this, false);
        // Inflating against this FrameLayout without attaching yields FrameLayout.LayoutParams,
        // which this cast relies on; the overlay sits at the end edge, vertically centred.
        LayoutParams layoutParams = (LayoutParams) zoomControls.getLayoutParams();
        layoutParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        zoomControls.setLayoutParams(layoutParams);

        zoomControls.findViewById(R.id.tv_zoom_more).setOnClickListener((View v) -> {
            // The step is a tenth of the maximum zoom, truncated to an int: a maximum of 30 gives
            // a step of 3.
            int increment = (int)(controller.getMaxZoom() / 10);
            // SeekBar clamps progress to its range, and the zoom is read back from the clamped
            // progress, so the zoom never passes the maximum set when the camera opened.
            zoomSeekBar.setProgress(zoomSeekBar.getProgress() + increment);
            controller.setZoom(zoomSeekBar.getProgress() + controller.getMinZoom());
        });

        zoomControls.findViewById(R.id.tv_zoom_less).setOnClickListener((View v) -> {
            int increment = (int)(controller.getMaxZoom() / 10);
            // Same step downwards; progress stops at 0, which is minimum zoom.
            zoomSeekBar.setProgress(zoomSeekBar.getProgress() - increment);
            controller.setZoom(zoomSeekBar.getProgress() + controller.getMinZoom());
        });

        // Assigned after the click listeners are built, which is fine because they read the field
        // only when clicked.
        zoomSeekBar = zoomControls.findViewById(R.id.sb_zoom);

        // Both animators fade the overlay's alpha over 500 ms, one up and one down.
        final ValueAnimator zoomShowAnimator = ValueAnimator.ofFloat(0f, 1f);
        zoomShowAnimator.setDuration(500);
        zoomShowAnimator.addUpdateListener(animation -> zoomControls.setAlpha((float) animation.getAnimatedValue()));

        final ValueAnimator zoomHideAnimator = ValueAnimator.ofFloat(1f, 0f);
        zoomHideAnimator.setDuration(500);
        zoomHideAnimator.addUpdateListener(animation -> zoomControls.setAlpha((float) animation.getAnimatedValue()));

        zoomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Converts progress back to a zoom factor: progress 2 with minimum 1 gives 3.
                final float zoomFactor = progress + controller.getMinZoom();
                // Only drags by the user set zoom here; pinch, buttons and ramps already set it
                // themselves.
                if (fromUser) {
                    controller.setZoom(zoomFactor);
                }
                // The alpha checks keep a fade from restarting when the overlay is already fully
                // shown or fully hidden.
                if (zoomFactor > controller.getMinZoom()) {
                    if (zoomControls.getAlpha() != 1f) {
                        zoomShowAnimator.start();
                    }
                } else {
                    if (zoomControls.getAlpha() != 0f) {
                        zoomHideAnimator.start();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // Hidden at first; it appears the first time zoom rises above the minimum.
        zoomControls.setAlpha(0f);
        addView(zoomControls);
    }

    /**
     * Held only during recording; it is null when no lock is held.
     */
    private PowerManager.WakeLock wakeLock;

    @SuppressLint("WakelockTimeout")
    private void acquireWakeLock() {
        String lockTag = getContext().getPackageName() + ":CameraView lock";
        PowerManager powerManager = ((PowerManager) getContext().getSystemService(Context.POWER_SERVICE));
        // One lock at a time: a second start keeps the lock already held.
        if (powerManager != null && wakeLock == null) {
            // FULL_WAKE_LOCK keeps the screen on, and it is acquired with no timeout (hence the
            // lint suppression), so it stays on until releaseWakeLock runs.
            wakeLock = powerManager
                    .newWakeLock(PowerManager.FULL_WAKE_LOCK, lockTag);
            wakeLock.acquire();
        }
    }

    private void releaseWakeLock() {
        // The null check lets stop, stopRecording and detach all call this without caring whether
        // a lock is held.
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isInEditMode()){
            // Orientation events are tracked only while the view is attached to a display.
            orientationHelper.enable(ViewCompat.getDisplay(this));
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (!isInEditMode()){
            orientationHelper.disable();
        }
        // Releasing here means a view removed mid-recording does not keep the screen on.
        releaseWakeLock();
        super.onDetachedFromWindow();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Custom Saved State
        final SavedState state = new SavedState(super.onSaveInstanceState());
        // Every value is read from the current controller, not from fields of this view.
        state.facing = getFacing();
        state.aspectRatio = getAspectRatio();
        state.autoFocus = getAutoFocus();
        state.flash = getFlash();
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // States that this class did not create are passed to FrameLayout unchanged.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        // Facing, autofocus and flash are written to whichever controller is current; in start()
        // that is the freshly built Camera1Impl.
        setFacing(ss.facing);
        setAutoFocus(ss.autoFocus);
        setFlash(ss.flash);
    }



    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector is null before the first camera opens and whenever the open camera has no
        // zoom.
        if (scaleDetector != null) {
            scaleDetector.onTouchEvent(event);
        }
        // Returning true for every event keeps later events of a gesture coming to this view, so a
        // pinch can continue.
        return true;
    }

    /**
     * Adds a callback
     * @deprecated use {@link CameraCallback}
     * @param callback Callback to add to the list
     */
    @Deprecated
    public void addCallback(@NonNull Callback callback) {
        callbackDispatcher.addCallback(callback);
    }

    /**
     * Removes a callback
     * @deprecated use {@link CameraCallback}
     * @param callback Callback to remove from the list
     */
    @Deprecated
    public void removeCallback(@NonNull Callback callback) {
        callbackDispatcher.removeCallback(callback);
    }

    public void startStream(@NonNull String appToken, @NonNull String videoToken, @NonNull String streamToken) {
        // Silently does nothing when a stream is already running or the controller reports
        // streaming as unavailable.
        if (! controller.isStreaming() && controller.isStreamingAvailable()) {
            controller.startStream(appToken, videoToken, streamToken);
        }
    }

    public void stopStream() {
        if (controller.isStreaming()) controller.stopStream();
    }

    public void takePicture() {
        controller.takePicture();
    }

    public boolean getAdjustViewBounds() {
        return adjustViewBounds;
    }

    public void setAdjustViewBounds(boolean adjustViewBounds) {
        // Layout is requested only when the flag actually changes.
        if (this.adjustViewBounds != adjustViewBounds) {
            this.adjustViewBounds = adjustViewBounds;
            requestLayout();
        }
    }

    /**
     * Starts the camera. If it can't be started, retries with the Camera1 implementation.
     */
    public boolean start() {
        // Only one fallback is tried; the result of the second start is returned even if it also
        // fails.
        boolean started = controller.start();
        if (!started) {
            // retry to start with Camera1
            Parcelable parcelable = onSaveInstanceState();
            Camera1Impl newController = new Camera1Impl(callbackDispatcher, createPreview(getContext(), true));
            newController.setFacing(getFacing());
            // Quality and the MediaRecorder listeners are not in SavedState, so they are copied by
            // hand.
            newController.setQuality(getQuality());
            newController.setMrOnErrorListener(controller.getMrOnErrorListener());
            newController.setMrOnInfoListener(controller.getMrOnInfoListener());
            controller = newController;
            // Pushes the saved facing, autofocus and flash into the new controller.
            onRestoreInstanceState(parcelable);
            started = controller.start();
        }
        return started;
    }

    /**
     * Stops the camera.
     */
    public void stop() {
        controller.stop();
        // Stopping the camera also ends any screen wake lock left from recording.
        releaseWakeLock();
    }

    public void startRecording(@NonNull String output, int duration) {
        controller.startRecording(output, duration);
        // Each call logs a record-start event through the Syrovik analytics manager and then takes
        // the wake lock.
        Syrovik.getInstance(getContext()).analyticsManager().addRecordStartEvent();
        acquireWakeLock();
    }

    public void stopRecording() {
        controller.stopRecording();
        Syrovik.getInstance(getContext()).analyticsManager().addRecordEndEvent();
        // Mirrors startRecording: logs the end event and drops the wake lock.
        releaseWakeLock();
    }

    /**
     * Check the camera state.
     * @return true if camera is opened
     */
    public boolean isCameraOpened() {
        return controller.isCameraOpened();
    }

    /**
     * @return the aspect ratio of the camera frame preview
     */
    @Nullable
    public AspectRatio getAspectRatio() {
        // Nullable per the annotation; onMeasure calls this and dereferences the result.
        return controller.getAspectRatio();
    }

    /** Set sound bitrate.
     * @param bitrate - sound bitrate in bps (bits per second)
     */
    public void setAudioBitrate(int bitrate) {
        controller.setAudioBitrate(bitrate);
    }

    /** Set audio sample rate.
     * @param sampleRate - sound sample rate
     */
    public void setAudioSampleRate(int sampleRate) {
        controller.setAudioSampleRate(sampleRate);
    }

    /** Set the flag of video supported modes.
     * @param isImage - if true the camera will be switched to PHOTO mode only.
     */
    public void setImageModeOnly(boolean isImage){
        controller.setImageModeOnly(isImage);
    }

    /**
     * @return should camera try to autofocus?
     */
    public boolean getAutoFocus() {
        return controller.getAutoFocus();
    }

    /**
     * Turns on and off AutoFocus usage
     * @param autoFocus camera will try to autofocus on the particular position
     */
    public void setAutoFocus(boolean autoFocus) {
        controller.setAutoFocus(autoFocus);
    }

    public boolean isRecording() {
        return controller.isRecording();
    }

    public boolean isStreaming() {
        return controller.isStreaming();
    }

    /**
     * Gets all the aspect ratios supported by the current camera.
     */
    public Set<AspectRatio> getSupportedAspectRatios() {
        return controller.getSupportedAspectRatios();
    }


    /**
     * Gets number of available cameras on the device.
     */
    public int getNumberOfCameras() {
        return controller.getNumberOfCameras();
    }


    /**
     * Setter for active camera
     * @param facing camera that will be used for possible camera controls
     */
    public void setFacing(@Facing int facing) {
        controller.setFacing(facing);
    }

    @Facing public int getFacing() {
        return controller.getFacing();
    }

    /**
     * Flash Setter
     * @param flash that is being set
     */
    public void setFlash(@Flash int flash) {
        controller.setFlash(flash);
    }

    /** Flash getter */
    @Flash
    public int getFlash() {
        return controller.getFlash();
    }

    /** Video quality getter */
    @Quality
    public int getQuality() {
        return controller.getQuality();
    }

    /** Camera Video bitrate */
    public void setVideoBitrate(int bitrate) {
        controller.setVideoBitrate(bitrate);
    }

    /** MediaRecorder onError listener setter */
    public void setMrOnErrorListener(MediaRecorder.OnErrorListener onErrorListener) {
        controller.setMrOnErrorListener(onErrorListener);
    }

    /** MediaRecorder onInfo listener setter */
    public void setMrOnInfoListener(MediaRecorder.OnInfoListener onInfoListener) {
        controller.setMrOnInfoListener(onInfoListener);
    }

    /** Video Quality setter */
    public void setQuality(@Quality int quality) {
        controller.setQuality(quality);
    }

    /** Resolution setter
     * @see CameraViewImpl#setResolution(Size)
     */
    public void setResolution(Size resolution) {
        controller.setResolution(resolution);
    }

    /** QR setter */
    public void setEnableQrScanner(boolean enableQr) {
        controller.setEnableQrScanner(enableQr);
    }

    @Nullable
    public MediaRecorder getRecorder() {
        return controller.getRecorder();
    }

    public void setCameraCallback(@Nullable CameraCallback cameraCallback) {
        callbackDispatcher.setCameraCallback(cameraCallback);
    }

    public void setQrScannerCallback(@Nullable IQrScanner.Callback qrCallback) {
        callbackDispatcher.setQrScannerCallback(qrCallback);
    }

    public void setRecorderCallback(@Nullable RecorderCallback recorderCallback) {
        callbackDispatcher.setRecorderCallback(recorderCallback);
    }

    /**
     * Receives every controller event and fans it out. Deprecated Callback instances are called
     * before the single camera or recorder callback, and some events reach only one kind of
     * listener.
     */
    private class CallbackDispatcher implements CameraViewImpl.Callback2 {

        /**
         * Kept in insertion order; ArrayList accepts duplicates, and removeCallback removes one
         * occurrence at a time.
         */
        private final ArrayList<Callback> callbacks = new ArrayList<>();

        /**
         * Set by onMeasure when adjustViewBounds is on but no camera is open; cleared on open so
         * the view is measured again with a real aspect ratio.
         */
        private boolean layoutPending;

        private CameraCallback cameraCallback;
        private IQrScanner.Callback qrScannerCallback;
        private RecorderCallback recorderCallback;

        CallbackDispatcher() {

        }

        @Override
        public void onCameraOpened() {
            // Requests the layout that onMeasure deferred while the camera was closed.
            if (layoutPending) {
                layoutPending = false;
                requestLayout();
            }
            // The view's own zoom-gesture callback is in this list, so the pinch detector is
            // rebuilt here.
            for (Callback c : callbacks) {
                c.onCameraOpened(CameraView.this);
            }
            if (cameraCallback != null) {
                cameraCallback.cameraOpened();
            }

            // The seek bar range is only known once a camera is open; it counts from minZoom.
            zoomSeekBar.setMax((int) (controller.getMaxZoom() - controller.getMinZoom()));
        }

        @Override
        public void onCameraClosed() {
            for (Callback c : callbacks) {
                c.onCameraClosed(CameraView.this);
            }

            if (cameraCallback != null) {
                cameraCallback.cameraClosed();
            }
        }

        /**
         * Raw picture bytes reach only the deprecated callbacks.
         */
        @Override
        public void onPictureDataTaken(byte[] data) {
            for (Callback c : callbacks) {
                c.onPictureTaken(CameraView.this, data);
            }
        }

        /**
         * The file path of a picture reaches only the recorder callback.
         */
        @Override
        public void onPictureTaken(@NonNull String path) {
            if (recorderCallback != null) {
                recorderCallback.onPictureTaken(path);
            }
        }

        /**
         * Recording events go to both the deprecated list and the recorder callback.
         */
        @Override
        public void onRecordingStarted() {
            for (Callback c : callbacks) {
                c.onRecodingStarted();
            }

            if (recorderCallback != null) {
                recorderCallback.recordingStarted();
            }
        }

        @Override
        public void onRecordingStopped(@NonNull String path) {
            for (Callback c : callbacks) {
                c.onRecodingStopped();
            }

            if (recorderCallback != null) {
                recorderCallback.recordingStopped(path);
            }
        }

        /**
         * Streaming events go only to the recorder callback.
         */
        @Override
        public void onStreamingStarted() {
            if (recorderCallback != null) {
                recorderCallback.streamingStarted();
            }
        }

        @Override
        public void onStreamingStopped() {
            if (recorderCallback != null) {
                recorderCallback.streamingStopped();
            }
        }

        @Override
        public void onRecordingError(Throwable error) {
            for (Callback c : callbacks) {
                c.onRecodingError(error);
            }

            if (recorderCallback != null) {
                recorderCallback.error(error);
            }
        }

        /**
         * Decoded QR text goes only to the QR callback, and is dropped when none is set.
         */
        @Override
        public void onDecoded(@NonNull String data) {
            if (qrScannerCallback != null) {
                qrScannerCallback.onDecoded(data);
            }
        }

        public void addCallback(Callback callback) {
            callbacks.add(callback);
        }

        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        /**
         * Called from onMeasure while the camera is still closed.
         */
        public void markLayoutPending() {
            layoutPending = true;
        }

        public void setCameraCallback(CameraCallback cameraCallback) {
            this.cameraCallback = cameraCallback;
        }

        public void setQrScannerCallback(IQrScanner.Callback qrScannerCallback) {
            this.qrScannerCallback = qrScannerCallback;
        }

        public void setRecorderCallback(RecorderCallback recorderCallback) {
            this.recorderCallback = recorderCallback;
        }
    }

    /**
     * Measures this view first, optionally fitting one side to the aspect ratio, then sizes the
     * preview child so it covers the view at the ratio. One side matches the view and the other
     * may overflow.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (isInEditMode()){
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // Handle android:adjustViewBounds
        if (adjustViewBounds) {
            // No aspect ratio is available until the camera opens, so the view measures normally
            // and asks to be measured again on open.
            if (!isCameraOpened()) {
                callbackDispatcher.markLayoutPending();
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            // Width is fixed and height is free: height is width times ratio.toFloat(). If
            // toFloat() is 1.5 and the width is 1000, the height is 1500, and an AT_MOST limit of
            // 1200 cuts it to 1200.
            if (widthMode == MeasureSpec.EXACTLY && heightMode != MeasureSpec.EXACTLY) {
                final AspectRatio ratio = getAspectRatio();
                int height = (int) (MeasureSpec.getSize(widthMeasureSpec) * ratio.toFloat());
                if (heightMode == MeasureSpec.AT_MOST) {
                    height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
                }
                super.onMeasure(widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            } else if (widthMode != MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
                final AspectRatio ratio = getAspectRatio();
                int width = (int) (MeasureSpec.getSize(heightMeasureSpec) * ratio.toFloat());
                if (widthMode == MeasureSpec.AT_MOST) {
                    width = Math.min(width, MeasureSpec.getSize(widthMeasureSpec));
                }
                super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        heightMeasureSpec);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        // Measure the preview view
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        AspectRatio ratio = getAspectRatio();

        // When the last display orientation is 0 or 180, the inverted ratio is used for the child.
        if (orientationHelper.getLastKnownDisplayOrientation() % 180 == 0) {
            ratio = ratio.inverse();
        }

        // For a 1080x1920 view with getX 3 and getY 4, width*4/3 is 1440, which is not above 1920,
        // so the else branch makes the child 1440x1920 and it overflows sideways. A square ratio
        // always takes this first branch, and integer division truncates.
        if (AspectRatio.RATIO_1_1.equals(ratio) || height < width * ratio.getY() / ratio.getX()) {
            controller.getView().measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(width * ratio.getY() / ratio.getX(),
                            MeasureSpec.EXACTLY));
        } else {
            controller.getView().measure(
                    MeasureSpec.makeMeasureSpec(height * ratio.getX() / ratio.getY(),
                            MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    /**
     * intervalTime is in seconds, as the 1000 factor below shows. The target is clamped to the
     * controller's zoom range, and intermediate values are applied every 10 ms.
     */
    public void rampToZoomFactor(float zoomFactor, int intervalTime) {
        // Pending steps of an earlier ramp are dropped even if this call is then rejected.
        if (zoomHandler != null) {
            zoomHandler.removeCallbacksAndMessages(null);
        }

        if (intervalTime < 0) {
            ZLog.e("Zoom time interval can't be lower then zero");
            return;
        }

        // Clamped target: a request of 20 with a maximum of 8 ramps to 8.
        if (zoomFactor > controller.getMaxZoom()) {
            zoomFactor = controller.getMaxZoom();
        } else if (zoomFactor < controller.getMinZoom()) {
            zoomFactor = controller.getMinZoom();
        }

        // A zero interval jumps straight to the target with no handler.
        if (intervalTime == 0) {
            controller.setZoom(zoomFactor);
        } else {
            final int tickTime = 10;

            // One second gives 1000 / 10 + 1 = 101 steps. Going from zoom 1 to 3, each step is 2 /
            // 101, and the queue holds 1, 1 + 2/101, up to 1 + 200/101, then exactly 3, which is
            // 102 values.
            int ticksQuantity = (1000 * intervalTime / tickTime) + 1;
            float tickValue = (zoomFactor - controller.getZoom()) / ticksQuantity;

            final Queue<Float> ticks = new LinkedList<>();
            for (int tick = 0; tick < ticksQuantity; tick++) {
                ticks.add(controller.getZoom() + (tickValue * tick));
            }
            ticks.add(zoomFactor);

            // The no-argument Handler binds to the calling thread's Looper, so this must be called
            // on a thread that has one, such as the main thread.
            zoomHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (ticks.isEmpty()) {
                        return;
                    }
                    controller.setZoom(ticks.poll());
                    // Keeps reposting until the queue is empty; the message that finds it empty
                    // ends the ramp.
                    zoomHandler.sendEmptyMessageDelayed(0, tickTime);
                }
            };
            zoomHandler.sendEmptyMessageDelayed(0, tickTime);
        }
    }

    /**
     * Replacement for the deprecated Callback: both hooks are empty by default, and only one
     * instance is held at a time through setCameraCallback.
     */
    public static abstract class CameraCallback {

        public void cameraOpened() {}
        public void cameraClosed() {}

    }

    /**
     * Registered through addCallback; any number may be held, and each is called in registration
     * order.
     */
    @Deprecated
    public static abstract class Callback {

        /**
         * Called when camera is opened.
         * @param cameraView The associated {@link CameraView}.
         */
        public void onCameraOpened(@NonNull CameraView cameraView) {}

        /**
         * Called when camera is closed.
         * @param cameraView The associated {@link CameraView}.
         */
        public void onCameraClosed(@NonNull CameraView cameraView) {}

        /**
         * Called when a picture is taken.
         * @param cameraView The associated {@link CameraView}.
         * @param data       Picture data.
         */
        public void onPictureTaken(@NonNull CameraView cameraView, byte[] data) {}

        /**
         * Called when the recording has been started
         */
        public void onRecodingStarted() {}

        /**
         * The recording has been stopped.
         */
        public void onRecodingStopped() {}

        /**
         * A error occurred in recording.
         * @param er Throwable error thrown in recording
         */
        public void onRecodingError(@NonNull Throwable er) {}
    }

    /**
     * Reads and writes facing, aspect ratio, autofocus and flash in one fixed order; both sides
     * must keep that order or the values shift.
     */
    protected static class SavedState extends BaseSavedState {

        @Facing
        int facing;

        AspectRatio aspectRatio;

        boolean autoFocus;

        @Flash
        int flash;

        /**
         * Autofocus is stored as one byte, and any non-zero byte reads as true.
         */
        @SuppressWarnings("WrongConstant")
        public SavedState(Parcel source, ClassLoader loader) {
            super(source);
            facing = source.readInt();
            aspectRatio = source.readParcelable(loader);
            autoFocus = source.readByte() != 0;
            flash = source.readInt();
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(facing);
            // Written with a class-loader-aware read on the other side; the loader comes from the
            // creator below.
            out.writeParcelable(aspectRatio, 0);
            out.writeByte((byte) (autoFocus ? 1 : 0));
            out.writeInt(flash);
        }

        /**
         * ParcelableCompat's creator passes a ClassLoader to the constructor, which AspectRatio
         * needs to be read back.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<SavedState>() {

            @Override
            public SavedState createFromParcel(Parcel in, ClassLoader loader) {
                return new SavedState(in, loader);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }

        });

    }

}

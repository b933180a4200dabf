/*
 * Captures either a single photo or video, chosen by a boolean argument that getLayoutId reads
 * into imageOnlyMode, so the permission list, rationale text and initViews only see image mode
 * after that method has run. Clicks on the start/stop button go through onClick to startRecording,
 * takePicture or stopCurrentCapture. The CameraView reports back through the callbacks registered
 * in initViews, and these drive the UI through readyToRecord, started, recordingStopped and reset.
 * A finished photo or video file goes to startUploading and the activity is finished. A live
 * stream instead gets a video token and a stream token from the server, and finishLiveStream later
 * binds those two tokens.
 */
package com.syrovik.androidsdk.ui.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.res.TypedArray;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.syrovik.androidsdk.R;
import com.syrovik.androidsdk.StopRecordingConfirmationDialogConfig;
import com.syrovik.androidsdk.Syrovik;
import com.syrovik.androidsdk.callbacks.RecorderCallback;
import com.syrovik.androidsdk.log.ZLog;
import com.syrovik.androidsdk.net.models.VideoReadyForStreamingModel;
import com.syrovik.androidsdk.recorder.CountDownHandler;
import com.syrovik.androidsdk.utils.FileUtils;
import com.syrovik.androidsdk.widgets.FlashLightButton;
import com.syrovik.androidsdk.widgets.ToggleImageView;
import com.syrovik.androidsdk.widgets.cameraview.CameraView;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;

public class CameraRecorderFragment extends BaseCameraRecorderFragment implements View.OnClickListener {

    /**
     * Stores the flag under the same key that getLayoutId reads, so image mode is fixed when the
     * fragment is created.
     */
    public static CameraRecorderFragment getInstance(@NonNull Boolean imageModeOnly) {
        CameraRecorderFragment cameraRecorderFragment = new CameraRecorderFragment();
        Bundle extras = new Bundle();
        extras.putBoolean("ARG_IMAGE_MODE_ONLY", imageModeOnly);
        cameraRecorderFragment.setArguments(extras);
        return cameraRecorderFragment;
    }

    /**
     * Set true in onPause and false in onResume; recordingStopped checks it so a recording that
     * ends while paused does not start an upload or finish the activity.
     */
    private boolean paused;
    @Nullable
    private CountDownHandler countDownHandler;
    private ImageView previewImage;
    private View preparingStreamProgress, recorderControls, recorderView;
    protected boolean imageOnlyMode;

    /**
     * Hides the controls if either the theme attribute or the config style asks for it; this
     * method never shows them again, so one source is enough. It must run after initViews has
     * found recorderControls.
     */
    protected void applyTheme() {
        if (getActivity() != null && getActivity().getTheme() != null) {
            // The TypedArray obtained here is recycled below once the single boolean has been
            // read.
            TypedArray themeAttr = getActivity().getTheme().obtainStyledAttributes(new int[] { R.attr.hideRecorderControls });
            if (themeAttr.getBoolean(0,false)) {
                recorderControls.setVisibility(View.INVISIBLE);
            }
            themeAttr.recycle();
        }

        if (config.getStyle() != null && config.getStyle().isHideControls()) {
            recorderControls.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected boolean confirmStopIfNeeded(@NonNull Action stopAction) {
        if (config.getShouldConfirmStopRecording()) {
            StopRecordingConfirmationDialogConfig dialogConfig = config.getStopRecordingConfirmationDialogConfig();
            stopRecordingConfirmationDialog = StopRecordingConfirmationDialogConfig.buildDialog(getContext(), dialogConfig, stopAction);
            stopRecordingConfirmationDialog.show();
            return true;
        }
        try {
            stopAction.run();
        } catch (Exception e) {
            ZLog.e(e.toString());
        }
        return false;
    }

    @Override
    protected int getLayoutId() {
        // Besides choosing the layout, this sets imageOnlyMode. Only true is ever written, so a
        // missing bundle or a false flag leaves the field at its default of false.
        Bundle bundle = getArguments();
        if (bundle != null && bundle.getBoolean("ARG_IMAGE_MODE_ONLY")) {
            imageOnlyMode = bundle.getBoolean("ARG_IMAGE_MODE_ONLY");
            return R.layout.fragment_camera_image_capture;
        }
        return R.layout.fragment_camera_recorder;
    }

    @Override
    protected String[] getNeededPermissionsList() {
        // The anonymous list always holds camera and storage, and adds audio only for video: two
        // permissions in image mode, three in video mode.
        return new ArrayList<String>() {{
            add(Manifest.permission.CAMERA);
            add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (!imageOnlyMode) {
                add(Manifest.permission.RECORD_AUDIO);
            }
        }}.toArray(new String[0]);
    }


    @Override
    protected int getRationaleMessageId() {
        return imageOnlyMode ? R.string.image_permission_rationale : R.string.camera_permission_rationale;
    }

    @Nullable
    @Override
    protected MediaRecorder getRecorder() {
        return cvCamera.getRecorder();
    }

    @Override
    protected void initViews() {
        super.initViews();
        preparingStreamProgress = root.findViewById(R.id.ll_preparing_stream_progress);
        previewImage = root.findViewById(R.id.iv_preview);

        tvTimeStatus = root.findViewById(R.id.tv_time_status);
        vStartStop = root.findViewById(R.id.v_start_stop);

        // With auto start, the manual start/stop button stays hidden; the camera switch is hidden
        // below for the same reason.
        if (shouldAutoStart) {
            vStartStop.setVisibility(View.INVISIBLE);
        }

        enableStartStopButton();

        if (imageOnlyMode) {
            FlashLightButton flashLightButton = root.findViewById(R.id.btn_flash_mode);
            flashLightButton.setOnStateChangeListener((button, flashMode) -> cvCamera.setFlash(flashMode));
        }

        vPlay = root.findViewById(R.id.v_play);
        if (vPlay != null) {
            vPlay.setOnClickListener(this);
        }
        vSendAndClose = root.findViewById(R.id.v_send_and_close);
        if (vSendAndClose != null) {
            vSendAndClose.setOnClickListener(this);
        }
        ToggleImageView switchCameraToggle = root.findViewById(R.id.v_switch_camera);
        vSwitchCamera = switchCameraToggle;
        if (switchCameraToggle != null) {
            // reset shows the switch again under the same two conditions, so these checks and that
            // one must stay in step.
            if (disableCameraSwitching || shouldAutoStart) {
                vSwitchCamera.setVisibility(View.INVISIBLE);
            } else {
                switchCameraToggle.setOnCheckedChangeListener((buttonView, isChecked) -> switchCamera());
            }
        }

        recorderView = root.findViewById(R.id.vg_recorder);
        recorderControls = root.findViewById(R.id.vg_recorder_controls);
        cvCamera = root.findViewById(R.id.cv_camera);
        // The mode, resolution, bitrates, sample rate, quality and facing are all pushed into the
        // view before its callbacks are set and before onPermissionsGranted starts the camera.
        if (imageOnlyMode) {
            cvCamera.setImageModeOnly(true);
        }
        cvCamera.setResolution(config.getResolution());
        cvCamera.setVideoBitrate(config.getVideoBitrate());
        cvCamera.setAudioBitrate(config.getAudioBitrate());
        cvCamera.setAudioSampleRate(config.getAudioSampleRate());
        cvCamera.setQuality(quality);
        cvCamera.setFacing(selectedCameraFacing);
        cvCamera.setCameraCallback(new CameraView.CameraCallback() {
            @Override
            public void cameraOpened() {
                super.cameraOpened();
                CameraRecorderFragment.this.readyToRecord();
            }
        });
        // Each recorder event is mapped to a fragment step. The stop path is ignored because
        // startRecording has already stored the target in recordedFile.
        cvCamera.setRecorderCallback(new RecorderCallback() {
            @Override
            public void error(@NonNull Throwable throwable) {
                super.error(throwable);
                CameraRecorderFragment.this.recordingError(throwable);
            }

            @Override
            public void onPictureTaken(@NonNull String path) {
                CameraRecorderFragment.this.handlePictureTaken(path);
            }

            @Override
            public void recordingStarted() {
                super.recordingStarted();
                CameraRecorderFragment.this.recordingStarted();
            }

            @Override
            public void recordingStopped(@NonNull String path) {
                super.recordingStopped(path);
                CameraRecorderFragment.this.recordingStopped();
            }

            @Override
            public void streamingStarted() {
                super.streamingStarted();
                CameraRecorderFragment.this.started();
            }

            // Resets the UI before telling the host callback, so the host sees the controls
            // already back in their idle state.
            @Override
            public void streamingStopped() {
                super.streamingStopped();
                CameraRecorderFragment.this.reset();
                if (getCallback() != null) {
                    getCallback().streamingStopped();
                }
            }
        });

        if (config.getShouldShowFaceOutline()) {
            ImageView ivFaceOutline = root.findViewById(R.id.iv_face_outline);
            ivFaceOutline.setImageResource(config.getFaceOutlineDrawable());
            ivFaceOutline.setVisibility(View.VISIBLE);
            ivFaceOutline.bringToFront();
        }

        applyTheme();
        analyticsManager.addEmbeddingRecorderLoadedEvent();
    }

    @Override
    protected boolean isRecording() {
        return cvCamera.isRecording();
    }

    @Override
    protected boolean isStreaming() {
        return cvCamera.isStreaming();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.v_start_stop) {
            if (imageOnlyMode) {
                cvCamera.takePicture();
            } else {
                if (!isRecording() && !isStreaming()) {
                    startRecording(startDelay);
                } else {
                    confirmStopIfNeeded(() -> {
                        // State is checked again because a dialog may run this action later, when
                        // the capture may already have ended.
                        if (isRecording() || isStreaming()) {
                            stopCurrentCapture();
                        }
                    });
                }
            }
        } else if (id == R.id.v_play) {
            showVideoPlayer();
        } else if (id == R.id.v_send_and_close) {
            confirmStopIfNeeded(this::submitManually);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (vStartStop != null && (isRecording() || isStreaming())) {
            disableStartStopButton();
            stopCurrentCapture();
            enableStartStopButton();
        }
        paused = true;
        cvCamera.stop();
    }

    @Override
    protected void onPermissionsGranted() {
        super.onPermissionsGranted();
        if (!imageOnlyMode) {
            if (hasMicrophone()) {
                if (getCallback() != null) {
                    getCallback().hasMicrophone();
                }
            } else {
                if (getCallback() != null) {
                    getCallback().noMicrophone();
                }
            }
        }
        if (hasCamera()) {
            if (getCallback() != null) {
                getCallback().hasCamera();
            }
            cvCamera.start();
        } else {
            if (getCallback() != null) {
                getCallback().noCamera();
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    protected void recordingStopped() {
        super.recordingStopped();
        uploadingStarted = false;
        if (vPlay != null) {
            vPlay.setVisibility(View.VISIBLE);
        }
        if (vSendAndClose != null) {
            vSendAndClose.setVisibility(View.VISIBLE);
        }
        if (!paused) {
            if (justSend) {
                startUploading(recordedFile, null, FileUtils.TYPE_VIDEO);
            } else {
                if (sendImmediately) {
                    if (showCoverShotSelectedPopup) {
                        showCoverShotSelectionDialog(recordedFile, true);
                    } else {
                        Syrovik.getInstance(getContext()).analyticsManager().addCoverSkipEvent();
                        startUploading(recordedFile, null, FileUtils.TYPE_VIDEO);
                        getActivity().finish();
                    }
                }
            }
        }
    }

    @Override
    protected void reset() {
        super.reset();
        if (stopRecordingConfirmationDialog != null) {
            stopRecordingConfirmationDialog.hide();
        }
        if (vSendAndClose != null) {
            vSendAndClose.setVisibility(View.INVISIBLE);
        }
        if (vPlay != null) {
            vPlay.setVisibility(View.INVISIBLE);
        }
        if (!disableCameraSwitching && !shouldAutoStart && vSwitchCamera != null) {
            vSwitchCamera.setVisibility(View.VISIBLE);
        }

        disableStartStopButton();
        updateStartStopIcon(false);
        enableStartStopButton();
    }

    @Override
    public void sendAndClose() {
        if (isRecording()) {
            justSend = true;
            stopRecording();
            activity.finish();
        } else if (isStreaming()) {
            finishLiveStream();
            activity.finish();
        } else {
            if (!uploadingStarted) {
                if (showCoverShotSelectedPopup) {
                    showCoverShotSelectionDialog(recordedFile, true);
                    reset();
                } else {
                    Syrovik.getInstance(getContext()).analyticsManager().addCoverSkipEvent();
                    startUploading(recordedFile, null, FileUtils.TYPE_VIDEO);
                    activity.finish();
                }
            }
        }
    }

    @Override
    public void startCameraPreview() {
        if (getActivity() == null) return;
        ZLog.d("startCameraPreview()");
        if (cvCamera != null) cvCamera.setVisibility(View.VISIBLE);
        if (recorderView != null) recorderView.setBackgroundColor(colorForStoppedCameraOverlayDefault);
    }


    @Override
    @SuppressLint("CheckResult")
    protected boolean startRecording() {
        if (super.startRecording()) {
            startCameraPreview();
            if (config.isLiveStreaming()) {
                startLiveStream();
            } else {
                Completable.fromAction(() -> FileUtils.clearCacheIfNeeded(config.getCacheConfig()))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnError(ZLog::e)
                        .onErrorComplete()
                        .doFinally(() -> {
                            // Each recording gets a new file under defaultPath, and the file is
                            // kept in recordedFile for upload and playback.
                            recordedFile = new File(defaultPath, FileUtils.getVideoFileName());
                            cvCamera.startRecording(recordedFile.getPath(), (int) maxDuration);
                        }).subscribe();
            }
            return true;
        }
        return false;
    }

    /**
     * The config value is in milliseconds and is cut to whole seconds, for example 90500 becomes
     * 90. When the countdown reaches zero, the live stream is finished.
     */
    private void startMaxDurationCountdown() {
        if (config.getMaxDuration() > 0) {
            countDownHandler = new CountDownHandler();
            countDownHandler.addListener(time -> {
                if (time == 0) {
                    finishLiveStream();
                }
            });
            countDownHandler.start((int) config.getMaxDuration() / 1000);
        }
    }

    /**
     * The camera view fades in from 10% to full opacity over 150 ms as a shutter effect. The photo
     * is then shown in the preview, reported, uploaded as an image, and the activity finishes.
     */
    private void handlePictureTaken(@NonNull String path) {
        AlphaAnimation animation = new AlphaAnimation(0.1f, 1f);
        animation.setDuration(150);
        cvCamera.startAnimation(animation);
        Glide.with(getContext()).load(path).into(previewImage);

        if (getCallback() != null) {
            getCallback().onPictureTaken(path);
        }

        recordedFile = new File(path);
        startUploading(recordedFile, null, FileUtils.TYPE_IMAGE);
        getActivity().finish();
    }

    private void hideStreamProgress() {
        preparingStreamProgress.setVisibility(View.GONE);
    }

    @Override
    protected void started() {
        super.started();
        updateStartStopIcon(true);

        if (vPlay != null) {
            vPlay.setVisibility(View.INVISIBLE);
        }
        if (vPlay != null) {
            vPlay.setVisibility(View.INVISIBLE);
        }

        if (vSwitchCamera != null) {
            vSwitchCamera.setVisibility(View.INVISIBLE);
        }
        if (vSendAndClose != null) {
            vSendAndClose.setVisibility(View.VISIBLE);
        }
        if (sendImmediately) {
            vStartStop.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void stopCameraPreview() {
        if (getActivity() == null) return;
        ZLog.d("stopCameraPreview()");
        if (cvCamera != null) {
            cvCamera.setVisibility(View.GONE);
        }
        if (recorderView != null) {
            recorderView.setBackgroundColor(colorForStoppedCameraOverlay);
            recorderView.setBackgroundResource(drawableForStoppedCameraOverlay);
        }
    }

    /**
     * A stream is ended through finishLiveStream. A recording is stopped with the button locked
     * for a short time, so a quick second tap cannot start a new recording.
     */
    private void stopCurrentCapture() {
        if (cvCamera.isStreaming()) {
            finishLiveStream();
        } else {
            disableStartStopTemporarily();
            stopRecording();
        }
    }

    public void switchCamera() {
        // Toggles facing between back and front; any value other than back becomes back.
        int facing = cvCamera.getFacing() == CameraView.FACING_BACK ? CameraView.FACING_FRONT : CameraView.FACING_BACK;
        cvCamera.setFacing(facing);
    }

    /**
     * The player is added only when no VideoPlayerFragment is already under its tag. It goes on
     * the back stack, so Back returns to the recorder.
     */
    private void showVideoPlayer() {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager.findFragmentByTag(VideoPlayerFragment.TAG) == null || !(fragmentManager.findFragmentByTag(VideoPlayerFragment.TAG) instanceof VideoPlayerFragment)) {
            fragmentManager.beginTransaction()
                    .add(containerId, VideoPlayerFragment.getInstance(Uri.fromFile(recordedFile)), VideoPlayerFragment.TAG)
                    .addToBackStack(BaseCameraRecorderFragment.TAG).commit();
        }
    }

    /**
     * Tells the host callback about the manual submit, then lets sendAndClose handle whatever
     * capture state is current.
     */
    private void submitManually() {
        if (vStartStop != null && isRecording()) {
            disableStartStopButton();
            vStartStop.performClick();
            enableStartStopButton();
        }
        if (getCallback() != null) {
            getCallback().manuallySubmitted();
        }
        sendAndClose();
    }

    /**
     * Detaching the listener as well as disabling the view keeps performClick from reaching
     * onClick.
     */
    private void disableStartStopButton() {
        if (vStartStop != null) {
            vStartStop.setOnClickListener(null);
            vStartStop.setEnabled(false);
        }
    }

    private void enableStartStopButton() {
        if (vStartStop != null) {
            vStartStop.setOnClickListener(this);
            vStartStop.setEnabled(true);
        }
    }


    private void showStreamProgress() {
        preparingStreamProgress.setVisibility(View.VISIBLE);
    }

    @SuppressLint("CheckResult")
    private void startLiveStream() {
        showStreamProgress();
        syrovik.apiRx().videos().createReadyForStreaming(extraArgs)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((VideoReadyForStreamingModel videoReadyForStreamingModel) -> {
                    videoToken = videoReadyForStreamingModel.getVideoModel().getToken();
                    streamToken = videoReadyForStreamingModel.getStreamModel().getToken();
                    cvCamera.startStream(syrovik.getAppToken(), videoToken, streamToken);
                    ZLog.d("Streaming to:%s %s", videoToken, streamToken);
                    hideStreamProgress();
                    startMaxDurationCountdown();
                    if (getCallback() != null) {
                        getCallback().streamingStarted();
                    }
                }, (Throwable throwable) -> {
                    if (getCallback() != null) {
                        getCallback().error(throwable);
                    }
                    ZLog.e(throwable);
                });
    }

    @SuppressLint("CheckResult")
    private void finishLiveStream() {
        // The max-duration countdown and the local stream are stopped first, then the video and
        // stream are bound on the server; bind errors go to the callback and log.
        if (countDownHandler != null) {
            countDownHandler.stop();
        }
        cvCamera.stopStream();
        syrovik.apiRx().streams().bind(videoToken, streamToken)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> ZLog.d("Stream binded"), (Throwable throwable) -> {
                    if (getCallback() != null) {
                        getCallback().error(throwable);
                    }
                    ZLog.e(throwable);
                });
    }

    /**
     * In image mode the icon is always the camera icon, whatever the capture state.
     */
    private void updateStartStopIcon(boolean capturing) {
        if (imageOnlyMode) {
            vStartStop.setImageResource(R.drawable.camera_btn);
        } else {
            vStartStop.setImageResource(capturing ? R.drawable.ic_stop : R.drawable.ic_start);
        }
    }

    /**
     * The button is enabled again on the main looper after 1500 ms, whether or not the stop has
     * finished by then.
     */
    private void disableStartStopTemporarily() {
        disableStartStopButton();
        new Handler(Looper.getMainLooper()).postDelayed(this::enableStartStopButton, 1500);
    }
}

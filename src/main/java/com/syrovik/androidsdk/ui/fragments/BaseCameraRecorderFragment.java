package com.syrovik.androidsdk.ui.fragments;

import android.app.Dialog;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syrovik.androidsdk.callbacks.IRecorderCallback;
import com.syrovik.androidsdk.db.impl.room.models.RecordingInfo;
import com.syrovik.androidsdk.log.ZLog;
import com.syrovik.androidsdk.recorder.FixedUpdateHandler;
import com.syrovik.androidsdk.recorder.MicChecker;
import com.syrovik.androidsdk.recorder.RecorderConfig;
import com.syrovik.androidsdk.ui.dialogs.CountDownDialog;
import com.syrovik.androidsdk.ui.dialogs.SelectCoverShotDialog;
import com.syrovik.androidsdk.utils.FileUtils;

import io.reactivex.functions.Action;

import java.io.File;
import java.util.HashMap;

/**
 * Base of the camera recorder: reads the {@link RecorderConfig}, runs the countdown before a
 * recording, the elapsed-time text and the microphone check while recording, tells the config's
 * callback each step, and hands recordings to the upload queue, with a cover shot when enabled.
 */
public abstract class BaseCameraRecorderFragment extends BaseActionFragment<IRecorderCallback> {
    public static final String TAG = BaseCameraRecorderFragment.class.getSimpleName();

    protected RecorderConfig config;
    @Nullable
    protected Dialog stopRecordingConfirmationDialog;
    protected TextView tvTimeStatus;
    protected ImageView vStartStop;
    protected View vPlay, vSendAndClose, vSwitchCamera;
    protected boolean shouldAutoStart;
    protected boolean disableCameraSwitching;
    protected int quality;
    protected int selectedCameraFacing;
    /** Seconds of countdown before a recording starts. */
    protected int startDelay;
    /** Longest recording in ms, 0 for no limit. */
    protected long maxDuration;
    protected boolean sendImmediately;
    protected boolean showCoverShotSelectedPopup;
    /** Set when the recording is to be uploaded as it is, without a cover shot. */
    protected boolean justSend;
    protected boolean uploadingStarted;
    protected File recordedFile;
    /** The folder the recordings go to. */
    protected File defaultPath;
    @ColorInt
    protected int colorForStoppedCameraOverlayDefault = Color.BLACK;
    @ColorInt
    protected int colorForStoppedCameraOverlay;
    @DrawableRes
    protected int drawableForStoppedCameraOverlay;
    /** Id of the view that holds this screen; the player is shown over it. */
    @IdRes
    protected int containerId;
    @Nullable
    protected HashMap<String, String> extraArgs;
    protected String videoToken, streamToken;

    private FixedUpdateHandler timer;
    @Nullable
    private MicChecker micChecker;

    @Nullable
    protected abstract MediaRecorder getRecorder();

    protected abstract boolean isRecording();

    protected abstract boolean isStreaming();

    /**
     * Sends the recording and closes the screen.
     */
    public abstract void sendAndClose();

    /**
     * Shows the camera preview.
     */
    public abstract void startCameraPreview();

    /**
     * Hides the camera preview behind the stopped-camera overlay.
     */
    public abstract void stopCameraPreview();

    @Nullable
    @Override
    protected IRecorderCallback getCallback() {
        return config != null ? config.getCallback() : null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        timer = new FixedUpdateHandler();
        timer.addListener(time -> {
            if (tvTimeStatus != null) {
                tvTimeStatus.setText(config.formatTime(time, maxDuration));
            }
            if (getCallback() != null) {
                getCallback().recordingProgress(time);
            }
        });
        // A cover-shot dialog restored with the screen lost its listener: its file is offered again
        // with one (both offers close the screen once the cover is picked).
        SelectCoverShotDialog coverShotDialog = (SelectCoverShotDialog) getChildFragmentManager()
                .findFragmentByTag(SelectCoverShotDialog.TAG);
        if (coverShotDialog != null) {
            coverShotDialog.dismiss();
            showCoverShotSelectionDialog(
                    (File) coverShotDialog.requireArguments().getSerializable("ARG_PATH"), true);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        containerId = container != null ? container.getId() : android.R.id.content;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void loadConfigs(@Nullable Bundle savedInstanceState) {
        super.loadConfigs(savedInstanceState);
        config = syrovik.getRecorderConfig();
        shouldAutoStart = config.getShouldAutoStartRecording();
        disableCameraSwitching = config.getShouldDisableCameraSwitch();
        quality = config.getVideoQuality();
        selectedCameraFacing = config.getFacing();
        startDelay = config.getStartDelay();
        maxDuration = config.getMaxDuration();
        sendImmediately = config.getShouldSendImmediately();
        showCoverShotSelectedPopup = config.getShouldEnableCoverShot();
        colorForStoppedCameraOverlay = config.getColorForStoppedCameraOverlay();
        drawableForStoppedCameraOverlay = config.getDrawableForStoppedCameraOverlay();
        extraArgs = config.getExtraArgs();
        defaultPath = config.getCacheConfig().getCacheRoot();
    }

    @Override
    public void onResume() {
        super.onResume();
        startCameraPreview();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopCameraPreview();
    }

    /**
     * Asks before a stop when the screen wants to; this one does not ask.
     *
     * @return true when a confirmation is shown and the action runs only if the user agrees
     */
    protected boolean confirmStopIfNeeded(@NonNull Action stopAction) {
        try {
            stopAction.run();
        } catch (Exception e) {
            ZLog.e(e);
        }
        return false;
    }

    /**
     * The camera is open: tells the callback, and starts recording when the config says so.
     */
    protected void readyToRecord() {
        if (getCallback() != null) {
            getCallback().readyToRecord();
        }
        if (shouldAutoStart && !isRecording() && !isStreaming()) {
            startRecording(startDelay);
        }
    }

    /**
     * Starts recording after a countdown of the given seconds, at once for 0.
     */
    protected void startRecording(int delaySec) {
        if (delaySec > 0) {
            if (getCallback() != null) {
                getCallback().countdown(delaySec);
            }
            CountDownDialog dialog = new CountDownDialog();
            Bundle args = new Bundle();
            args.putInt(CountDownDialog.ARG_INITIAL_TIME, delaySec);
            dialog.setArguments(args);
            dialog.setListener(this::startRecording);
            dialog.show(getChildFragmentManager(), CountDownDialog.class.getSimpleName());
        } else {
            startRecording();
        }
    }

    /**
     * @return whether a recording may start now: the camera is open and nothing is being captured
     */
    protected boolean startRecording() {
        return cvCamera != null && cvCamera.isCameraOpened() && !isRecording() && !isStreaming();
    }

    protected void stopRecording() {
        cvCamera.stopRecording();
    }

    protected void recordingStarted() {
        if (getCallback() != null) {
            getCallback().recordingStarted();
        }
        started();
        micChecker = new MicChecker(getRecorder(), getCallback());
        micChecker.start();
    }

    /**
     * Capture began: the elapsed time runs.
     */
    protected void started() {
        if (tvTimeStatus != null) {
            tvTimeStatus.setText(config.formatTime(0, maxDuration));
        }
        timer.start();
    }

    protected void recordingStopped() {
        stopTimers();
        if (getCallback() != null && recordedFile != null) {
            getCallback().recordingStopped(recordedFile.getPath());
        }
    }

    protected void recordingError(@NonNull Throwable throwable) {
        if (getCallback() != null) {
            getCallback().error(throwable);
        }
        reset();
    }

    /**
     * Returns the screen to idle: the timers stop and the time text is cleared.
     */
    protected void reset() {
        stopTimers();
        if (tvTimeStatus != null) {
            tvTimeStatus.setText("");
        }
    }

    /**
     * Hands the file to the upload queue.
     *
     * @param fileType 1 video, 2 audio, 4 image
     */
    protected void startUploading(@NonNull File file, @Nullable File cover, int fileType) {
        uploadingStarted = true;
        syrovik.getUploadingHandler().uploadNow(new RecordingInfo(file, cover, extraArgs, fileType));
    }

    /**
     * Lets the user pick a frame of the video as its cover, then uploads both.
     *
     * @param finish whether the screen closes once the upload is handed on
     */
    protected void showCoverShotSelectionDialog(@NonNull File file, boolean finish) {
        SelectCoverShotDialog.getInstance(cover -> {
            analyticsManager.addCoverSelectEvent(1);
            startUploading(file, cover, FileUtils.TYPE_VIDEO);
            if (finish) {
                activity.finish();
            }
        }, file).show(getChildFragmentManager(), SelectCoverShotDialog.TAG);
    }

    private void stopTimers() {
        timer.stop();
        if (micChecker != null) {
            micChecker.stop();
            micChecker = null;
        }
    }
}

/*
 * Holds the camera recorder screen's options: callback, overlay looks, video and audio encoding
 * values, maximum duration, start delay and the stop-confirmation dialog. Values start from the
 * private constructor's defaults and change either through the Builder, which writes fields
 * directly, or through the public setters. The two do not always agree: some setters or Builder
 * methods map 0 or null to a default, while their counterparts store the value as given.
 * formatTime is the one getter with logic of its own.
 */
package com.syrovik.androidsdk.recorder;

import android.content.Context;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syrovik.androidsdk.BaseConfig;
import com.syrovik.androidsdk.R;
import com.syrovik.androidsdk.StopRecordingConfirmationDialogConfig;
import com.syrovik.androidsdk.callbacks.IRecorderCallback;
import com.syrovik.androidsdk.log.ZLog;
import com.syrovik.androidsdk.ui.theming.CameraRecorderStyle;
import com.syrovik.androidsdk.utils.DateTimeUtils;
import com.syrovik.androidsdk.widgets.cameraview.Size;

import io.reactivex.functions.BiFunction;

import java.util.HashMap;

public class RecorderConfig extends BaseConfig {

    /**
     * 65536; setAudioBitrate also restores this when given 0.
     */
    public static final int DEFAULT_AUDIO_BITRATE = 64 * 1024;
    /**
     * 48000 samples per second; setAudioSampleRate also restores this when given 0.
     */
    public static final int DEFAULT_AUDIO_SAMPLE_RATE = 48000;
    private IRecorderCallback callback;
    @ColorInt
    private int colorForStoppedCameraOverlay;
    @DrawableRes
    private int drawableForStoppedCameraOverlay;
    @DrawableRes
    private int faceOutlineDrawable;
    private int facing;
    private boolean imageOnlyMode;
    private boolean liveStreaming;
    /**
     * 0 unless set, and the config itself gives 0 no special meaning.
     */
    private long maxDuration;
    private int videoQuality;
    private int videoBitrate;
    private int audioBitrate;
    private int audioSampleRate;
    /**
     * Null unless set through resolution or setResolution.
     */
    private Size resolution;
    private boolean disableCameraSwitch;
    private boolean sendImmediately;
    private int startDelay;
    private boolean showFaceOutline;
    private boolean enableCoverShot;
    private boolean autoStartRecording;
    private CameraRecorderStyle cameraStyle;
    /**
     * Takes the elapsed and maximum times and returns the text to show; when null, formatTime uses
     * its own format.
     */
    private BiFunction<Long, Long, String> timeFormatFunction;
    private boolean confirmStopRecording;

    /**
     * The constructor and configureStopRecordingConfirmationDialog put the static DEFAULT_CONFIG
     * here in place of null, so default configs all share that one object.
     */
    private StopRecordingConfirmationDialogConfig stopConfirmationDialogConfig;

    /**
     * Builds a config that holds only the constructor's defaults.
     */
    public static RecorderConfig getDefault(@NonNull Context context) {
        return new Builder(context).build();
    }

    public int getAudioBitrate() {
        return audioBitrate;
    }

    public int getAudioSampleRate() {
        return audioSampleRate;
    }

    public IRecorderCallback getCallback() {
        return callback;
    }

    public int getColorForStoppedCameraOverlay() {
        return colorForStoppedCameraOverlay;
    }

    public int getDrawableForStoppedCameraOverlay() {
        return drawableForStoppedCameraOverlay;
    }

    public int getFaceOutlineDrawable() {
        return faceOutlineDrawable;
    }

    public int getFacing() {
        return facing;
    }

    public long getMaxDuration() {
        return maxDuration;
    }

    public Size getResolution() {
        return resolution;
    }

    public boolean getShouldAutoStartRecording() {
        return autoStartRecording;
    }

    public boolean getShouldConfirmStopRecording() {
        return confirmStopRecording;
    }

    public boolean getShouldDisableCameraSwitch() {
        return disableCameraSwitch;
    }

    public boolean getShouldEnableCoverShot() {
        return enableCoverShot;
    }

    public boolean getShouldSendImmediately() {
        return sendImmediately;
    }

    public boolean getShouldShowFaceOutline() {
        return showFaceOutline;
    }

    public int getStartDelay() {
        return startDelay;
    }

    /**
     * Non-null when set by the constructor or the Builder, which replace null with DEFAULT_CONFIG;
     * setStopRecordingConfirmationDialogConfig stores whatever it is given.
     */
    @NonNull
    public StopRecordingConfirmationDialogConfig getStopRecordingConfirmationDialogConfig() {
        return stopConfirmationDialogConfig;
    }

    public CameraRecorderStyle getStyle() {
        return cameraStyle;
    }

    public BiFunction<Long, Long, String> getTimeFormatFunction() {
        return timeFormatFunction;
    }

    /**
     * The time format's text of (elapsed, max) in ms, or "m:ss" of the elapsed time when there is none.
     */
    @NonNull
    public String formatTime(long elapsed, long maxDuration) {
        // A formatter that throws is logged and its output replaced by the default format, so a
        // formatting exception does not reach the caller.
        if (timeFormatFunction != null) {
            try {
                return timeFormatFunction.apply(elapsed, maxDuration);
            } catch (Exception e) {
                ZLog.e(e);
            }
        }
        return DateTimeUtils.formatDuration(elapsed);
    }

    public int getVideoBitrate() {
        return videoBitrate;
    }

    public int getVideoQuality() {
        return videoQuality;
    }

    public boolean isImageOnlyMode() {
        return imageOnlyMode;
    }

    public boolean isLiveStreaming() {
        return liveStreaming;
    }

    public void setAudioBitrate(int audioBitrate) {
        // 0 restores DEFAULT_AUDIO_BITRATE, while Builder.audioBitrate stores 0 as given.
        if (audioBitrate == 0) {
            this.audioBitrate = DEFAULT_AUDIO_BITRATE;
        } else {
            this.audioBitrate = audioBitrate;
        }
    }

    public void setAudioSampleRate(int audioSampleRate) {
        // 0 restores DEFAULT_AUDIO_SAMPLE_RATE, while Builder.audioSampleRate stores 0 as given.
        if (audioSampleRate == 0) {
            this.audioSampleRate = DEFAULT_AUDIO_SAMPLE_RATE;
        } else {
            this.audioSampleRate = audioSampleRate;
        }
    }

    public void setCallback(IRecorderCallback callback) {
        this.callback = callback;
    }

    public void setColorForStoppedCameraOverlay(int colorForStoppedCameraOverlay) {
        this.colorForStoppedCameraOverlay = colorForStoppedCameraOverlay;
    }

    public void setDrawableForStoppedCameraOverlay(int drawableForStoppedCameraOverlay) {
        this.drawableForStoppedCameraOverlay = drawableForStoppedCameraOverlay;
    }

    public void setFaceOutlineDrawable(int faceOutlineDrawable) {
        // Stores 0 as given, unlike the Builder's faceOutlineDrawable, which maps 0 to the bundled
        // outline.
        this.faceOutlineDrawable = faceOutlineDrawable;
    }

    public void setFacing(int facing) {
        this.facing = facing;
    }

    public void setImageOnlyMode(boolean imageOnlyMode) {
        // The Builder has no method for this flag, so apart from the constructor's false, this
        // setter is the only way to set it.
        this.imageOnlyMode = imageOnlyMode;
    }

    public void setLiveStreaming(boolean liveStreaming) {
        this.liveStreaming = liveStreaming;
    }

    public void setMaxDuration(long maxDuration) {
        this.maxDuration = maxDuration;
    }

    public void setResolution(Size resolution) {
        this.resolution = resolution;
    }

    public void setShouldAutoStartRecording(boolean autoStartRecording) {
        this.autoStartRecording = autoStartRecording;
    }

    public void setShouldConfirmStopRecording(boolean confirmStopRecording) {
        this.confirmStopRecording = confirmStopRecording;
    }

    public void setShouldDisableCameraSwitch(boolean disableCameraSwitch) {
        this.disableCameraSwitch = disableCameraSwitch;
    }

    public void setShouldEnableCoverShot(boolean shouldEnableCoverShot) {
        this.enableCoverShot = shouldEnableCoverShot;
    }

    public void setShouldSendImmediately(boolean sendImmediately) {
        this.sendImmediately = sendImmediately;
    }

    public void setShouldShowFaceOutline(boolean showFaceOutline) {
        this.showFaceOutline = showFaceOutline;
    }

    public void setStartDelay(int delay) {
        this.startDelay = delay;
    }

    public void setStopRecordingConfirmationDialogConfig(StopRecordingConfirmationDialogConfig stopConfirmationDialogConfig) {
        // Stores null as given, unlike configureStopRecordingConfirmationDialog.
        this.stopConfirmationDialogConfig = stopConfirmationDialogConfig;
    }

    public void setStyle(CameraRecorderStyle cameraStyle) {
        this.cameraStyle = cameraStyle;
    }

    public void setTimeFormatFunction(BiFunction<Long, Long, String> timeFormatFunction) {
        this.timeFormatFunction = timeFormatFunction;
    }

    public void setVideoBitrate(int videoBitrate) {
        this.videoBitrate = videoBitrate;
    }

    public void setVideoQuality(int videoQuality) {
        this.videoQuality = videoQuality;
    }

    /**
     * The defaults are: style from an empty CameraRecorderStyle builder, the bundled face outline,
     * start delay 3, send immediately and cover shot on, and the default audio values and dialog
     * config. Every other field declared here keeps Java's zero, false or null.
     */
    private RecorderConfig(@NonNull Context context) {
        super(context);

        cameraStyle = new CameraRecorderStyle.Builder().build();
        faceOutlineDrawable = R.drawable.face_outline;
        startDelay = 3;
        sendImmediately = true;
        enableCoverShot = true;
        audioBitrate = DEFAULT_AUDIO_BITRATE;
        audioSampleRate = DEFAULT_AUDIO_SAMPLE_RATE;
        stopConfirmationDialogConfig = StopRecordingConfirmationDialogConfig.DEFAULT_CONFIG;
    }


    /**
     * Each method writes straight into one config instance and returns this. build returns that
     * same instance, so building twice, or using the Builder after build, changes configs that
     * were already built.
     */
    public static class Builder {

        RecorderConfig config;

        public Builder(@NonNull Context context) {
            this.config = new RecorderConfig(context);
        }

        /**
         * Edits the given config in place instead of copying it.
         */
        public Builder(@NonNull RecorderConfig config) {
            this.config = config;
        }

        public Builder audioBitrate(int audioBitrate) {
            // Stores 0 as given, unlike setAudioBitrate.
            config.audioBitrate = audioBitrate;
            return this;
        }

        public Builder audioSampleRate(int audioSampleRate) {
            // Stores 0 as given, unlike setAudioSampleRate.
            config.audioSampleRate = audioSampleRate;
            return this;
        }

        public RecorderConfig build() {
            return config;
        }

        public Builder callback(@Nullable IRecorderCallback callback) {
            config.callback = callback;
            return this;
        }

        public Builder colorForStoppedOverlay(@ColorInt int color) {
            config.colorForStoppedCameraOverlay = color;
            return this;
        }

        public Builder configureStopRecordingConfirmationDialog(@Nullable StopRecordingConfirmationDialogConfig configuration) {
            // Null falls back to DEFAULT_CONFIG, so the getter's non-null contract holds.
            if (configuration == null) {
                config.stopConfirmationDialogConfig = StopRecordingConfirmationDialogConfig.DEFAULT_CONFIG;
            } else {
                config.stopConfirmationDialogConfig = configuration;
            }
            return this;
        }

        public Builder drawableForStoppedOverlay(@DrawableRes int drawableId) {
            config.drawableForStoppedCameraOverlay = drawableId;
            return this;
        }

        public Builder extraArgs(@Nullable HashMap<String, String> extraArgs) {
            // extraArgs is inherited from BaseConfig and set here directly; null is stored as
            // given.
            config.extraArgs = extraArgs;
            return this;
        }

        public Builder faceOutlineDrawable(@DrawableRes int resId) {
            // 0 restores the bundled face outline, so passing 0 undoes an earlier custom drawable.
            if (resId == 0) {
                config.faceOutlineDrawable = R.drawable.face_outline;
            } else {
                config.faceOutlineDrawable = resId;
            }

            return this;
        }

        public Builder facing(int facing) {
            config.facing = facing;
            return this;
        }

        public Builder isLiveStreaming(boolean isLiveStreaming) {
            config.liveStreaming = isLiveStreaming;
            return this;
        }

        public Builder maxDuration(long duration) {
            config.maxDuration = duration;
            return this;
        }

        public Builder quality(int quality) {
            config.videoQuality = quality;
            return this;
        }

        public Builder resolution(@Nullable Size resolution) {
            config.resolution = resolution;
            return this;
        }

        public Builder shouldAutoStartRecording(boolean shouldAutoStartRecording) {
            config.autoStartRecording = shouldAutoStartRecording;
            return this;
        }

        public Builder shouldConfirmStopRecording(boolean shouldConfirmStopRecording) {
            config.confirmStopRecording = shouldConfirmStopRecording;
            return this;
        }

        public Builder shouldDisableCameraSwitch(boolean shouldDisableCameraSwitch) {
            config.disableCameraSwitch = shouldDisableCameraSwitch;
            return this;
        }

        public Builder shouldEnableCoverShot(boolean shouldEnableCoverShot) {
            config.enableCoverShot = shouldEnableCoverShot;
            return this;
        }

        public Builder shouldSendImmediately(boolean shouldSendImmediately) {
            config.sendImmediately = shouldSendImmediately;
            return this;
        }

        public Builder shouldShowFaceOutline(boolean shouldShowFaceOutline) {
            config.showFaceOutline = shouldShowFaceOutline;
            return this;
        }

        public Builder startDelay(int delay) {
            // Stored as given with no range check, replacing the default of 3.
            config.startDelay = delay;
            return this;
        }

        public Builder style(@Nullable CameraRecorderStyle style) {
            // Null is stored as given and replaces the constructor's default style.
            config.cameraStyle = style;
            return this;
        }

        public Builder timeFormatFunction(@Nullable BiFunction<Long, Long, String> function) {
            // Null makes formatTime use its default format.
            config.timeFormatFunction = function;
            return this;
        }

        public Builder videoBitrate(int bitrate) {
            // Unlike the audio values, video bitrate has no default and stays 0 unless set.
            config.videoBitrate = bitrate;
            return this;
        }

    }

}

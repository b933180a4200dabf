package com.syrovik.androidsdk.ui.fragments;

import android.Manifest;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syrovik.androidsdk.R;
import com.syrovik.androidsdk.callbacks.IRecorderCallback;
import com.syrovik.androidsdk.db.impl.room.models.RecordingInfo;
import com.syrovik.androidsdk.log.ZLog;
import com.syrovik.androidsdk.recorder.FixedUpdateHandler;
import com.syrovik.androidsdk.recorder.MicChecker;
import com.syrovik.androidsdk.recorder.MicSoundLevel;
import com.syrovik.androidsdk.recorder.RecorderConfig;
import com.syrovik.androidsdk.utils.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * The audio recorder: asks for the microphone, records AAC from it while the elapsed time and the
 * microphone health show on screen and reach the {@link RecorderConfig}'s callback, and on stop
 * hands the file to the upload queue (file type 2) and closes.
 */
public class AudioRecorderFragment extends BaseActionFragment<IRecorderCallback> {

    private RecorderConfig config;
    private TextView tvTimeStatus;
    private TextView tvMicHealth;
    private Button vStartStop;
    private final FixedUpdateHandler timer = new FixedUpdateHandler();
    @Nullable
    private MediaRecorder recorder;
    private MicChecker micChecker;
    private File recordedFile;

    public AudioRecorderFragment() {
        timer.addListener(time -> {
            tvTimeStatus.setText(config.formatTime(time, config.getMaxDuration()));
            if (getCallback() != null) {
                getCallback().recordingProgress(time);
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_audio_recorder;
    }

    @Nullable
    @Override
    protected IRecorderCallback getCallback() {
        return config.getCallback();
    }

    @Override
    protected String[] getNeededPermissionsList() {
        return new String[] {Manifest.permission.RECORD_AUDIO};
    }

    @Override
    protected int getRationaleMessageId() {
        return R.string.rec_audio_permission_rationale;
    }

    @Override
    protected void loadConfigs(@Nullable Bundle savedInstanceState) {
        super.loadConfigs(savedInstanceState);
        config = syrovik.getRecorderConfig();
    }

    @Override
    protected void initViews() {
        super.initViews();
        tvTimeStatus = root.findViewById(R.id.tv_time_status);
        tvMicHealth = root.findViewById(R.id.tv_mic_health);
        vStartStop = root.findViewById(R.id.v_start_stop);
        vStartStop.setOnClickListener(v -> {
            if (recorder == null) {
                startRecording();
            } else {
                stopRecording();
            }
        });
    }

    @Override
    protected void onPermissionsGranted() {
        super.onPermissionsGranted();
        if (hasMicrophone()) {
            if (getCallback() != null) {
                getCallback().hasMicrophone();
                getCallback().readyToRecord();
            }
            vStartStop.setEnabled(true);
        } else if (getCallback() != null) {
            getCallback().noMicrophone();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // the microphone is not kept while the screen is away: what was recorded is sent
        stopRecording();
    }

    private void startRecording() {
        recordedFile = new File(config.getCacheConfig().getCacheRoot(), "audio_" + System.currentTimeMillis() + ".aac");
        MediaRecorder recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            if (config.getAudioBitrate() > 0) {
                recorder.setAudioEncodingBitRate(config.getAudioBitrate());
            }
            if (config.getAudioSampleRate() > 0) {
                recorder.setAudioSamplingRate(config.getAudioSampleRate());
            }
            if (config.getMaxDuration() > 0) {
                recorder.setMaxDuration((int) config.getMaxDuration());
                recorder.setOnInfoListener((mr, what, extra) -> {
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        stopRecording();
                    }
                });
            }
            recorder.setOutputFile(recordedFile.getPath());
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            recorder.release();
            recordingError(e);
            return;
        }
        this.recorder = recorder;
        micChecker = new MicChecker(recorder, this::microphoneHealth);

        if (getCallback() != null) {
            getCallback().recordingStarted();
        }
        vStartStop.setText(R.string.rec_stop);
        tvTimeStatus.setText(config.formatTime(0, config.getMaxDuration()));
        timer.start();
        micChecker.start();
    }

    private void stopRecording() {
        MediaRecorder recorder = this.recorder;
        if (recorder == null) {
            return;
        }
        this.recorder = null;
        timer.stop();
        micChecker.stop();
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // nothing was recorded
            recorder.release();
            recordingError(e);
            return;
        }
        recorder.release();

        if (getCallback() != null) {
            getCallback().recordingStopped(recordedFile.getPath());
        }
        syrovik.getUploadingHandler().uploadNow(new RecordingInfo(recordedFile, null, config.getExtraArgs(), FileUtils.TYPE_AUDIO));
        activity.finish();
    }

    private void recordingError(@NonNull Throwable throwable) {
        ZLog.e(throwable);
        if (getCallback() != null) {
            getCallback().error(throwable);
        }
        vStartStop.setText(R.string.rec_start);
        tvTimeStatus.setText(null);
        tvMicHealth.setText(null);
    }

    private void microphoneHealth(@NonNull MicSoundLevel level) {
        tvMicHealth.setText(level == MicSoundLevel.GOOD ? R.string.rec_mic_good
                : level == MicSoundLevel.MODERATE ? R.string.rec_mic_moderate : R.string.rec_mic_bad);
        if (getCallback() != null) {
            getCallback().microphoneHealth(level);
        }
    }
}

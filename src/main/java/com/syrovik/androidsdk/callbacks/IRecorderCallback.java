package com.syrovik.androidsdk.callbacks;

import androidx.annotation.NonNull;

import com.syrovik.androidsdk.recorder.MicChecker;

/**
 * An implementer must also provide every method of MicChecker.Callback and ILiveStreamingCallback.
 * RecorderCallback shows the streaming and microphone-health methods these add.
 */
public interface IRecorderCallback extends ICommonCallback, MicChecker.Callback, IPermissionsCallback, ILiveStreamingCallback, IMicHardwareCheckCallback, ICamHardwareCheckCallback {

    /**
     * Informs user that countdown before recording started and tell how much seconds remaining
     *
     * @param seconds remaining seconds of countdown
     */
    void countdown(int seconds);

    /**
     * Tells that user manually submitted the video.
     */
    void manuallySubmitted();

    /**
     * Method calls when user take a picture.
     *
     * @param path camera file path
     */
    void onPictureTaken(@NonNull String path);

    /**
     * Tells that recorder is ready to record video.
     */
    void readyToRecord();

    /**
     * Tells about processing of recording.
     *
     * @param currentPosition current position of recording
     */
    void recordingProgress(long currentPosition);

    /**
     * Tells that recording of video started.
     */
    void recordingStarted();

    /**
     * Tells that recording of video stopped.
     *
     * @param filePath filepath for recorded file
     */
    void recordingStopped(@NonNull String filePath);

    /**
     * User canceled recorded video and want to do it again
     */
    void rerecord();
}

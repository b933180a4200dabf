/*
 * Every IRecorderCallback method has an empty body, so a subclass overrides only the recorder
 * events it needs and events without an override are dropped. This covers the recorder's own
 * events and those of its super-interfaces, from permissions and errors to microphone and camera
 * checks.
 */
package com.syrovik.androidsdk.callbacks;

import androidx.annotation.NonNull;

import com.syrovik.androidsdk.recorder.MicSoundLevel;

import java.util.List;

public class RecorderCallback implements IRecorderCallback {

    @Override
    public void accessForbidden(@NonNull List<String> permissions) {
    }

    @Override
    public void accessGranted() {
    }

    @Override
    public void countdown(int seconds) {
    }

    @Override
    public void error(@NonNull Throwable throwable) {
    }

    @Override
    public void loaded() {
    }

    @Override
    public void manuallySubmitted() {
    }

    @Override
    public void onPictureTaken(@NonNull String path) {
    }

    @Override
    public void readyToRecord() {
    }

    @Override
    public void recordingProgress(long currentPosition) {
    }

    @Override
    public void recordingStarted() {
    }

    @Override
    public void recordingStopped(@NonNull String filePath) {
    }

    @Override
    public void rerecord() {
    }

    @Override
    public void canceledByUser() {
    }

    /**
     * The streaming methods are not declared on IRecorderCallback itself; they come through its
     * super-interfaces.
     */
    @Override
    public void streamingStarted() {
    }

    @Override
    public void streamingStopped() {
    }

    /**
     * This method is also inherited rather than declared on IRecorderCallback, and it receives the
     * measured MicSoundLevel.
     */
    @Override
    public void microphoneHealth(@NonNull MicSoundLevel soundLevel) {
    }

    @Override
    public void hasMicrophone() {
    }

    @Override
    public void noMicrophone() {
    }

    @Override
    public void hasCamera() {
    }

    @Override
    public void noCamera() {
    }
}

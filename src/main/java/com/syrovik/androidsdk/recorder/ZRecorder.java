/*
 * Builds a MediaRecorder subclass from the settings collected in the nested Builder. build applies
 * them in the order MediaRecorder demands: camera and sources first, then output format, then
 * file, rates, size and encoders, and prepare last. Any failure along the way releases the
 * recorder and comes out as an IOException, so callers get either a prepared recorder or an
 * exception.
 */
package com.syrovik.androidsdk.recorder;

import android.hardware.Camera;
import android.media.MediaRecorder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syrovik.androidsdk.widgets.cameraview.Size;

import java.io.IOException;

/**
 * A MediaRecorder for the camera: H.264 video and AAC audio (camcorder microphone) in MPEG-4. Made
 * prepared by {@link Builder#build()}.
 */
public class ZRecorder extends MediaRecorder {

    /**
     * Every recording asks for 30 frames per second; the builder has no setter for it.
     */
    private static final int FRAME_RATE = 30;

    /**
     * Zero or unset bitrates and sample rate leave the device's defaults; a max duration of 0 means
     * no limit. Without a Camera the video comes from the recorder's surface (Camera2).
     */
    public static class Builder {

        /**
         * Required: build reads its width and height without a null check, so an unset size fails
         * there, and that failure reaches the caller as an IOException.
         */
        private Size videoSize;
        private int videoBitrate;
        private int audioBitrate;
        private int audioSampleRate;
        private int maxDurationMillis;
        private String outputPath;
        /**
         * Passed straight to setOrientationHint, which accepts only 0, 90, 180 or 270 degrees; any
         * other value throws, and build wraps that failure as an IOException.
         */
        private int orientationHint;
        private Camera camera;
        private OnInfoListener onInfoListener;
        private OnErrorListener onErrorListener;

        public Builder setVideoSize(@NonNull Size videoSize) {
            this.videoSize = videoSize;
            return this;
        }

        public Builder setVideoBitrate(int videoBitrate) {
            this.videoBitrate = videoBitrate;
            return this;
        }

        public Builder setAudioBitrate(int audioBitrate) {
            this.audioBitrate = audioBitrate;
            return this;
        }

        public Builder setAudioSampleRate(int audioSampleRate) {
            this.audioSampleRate = audioSampleRate;
            return this;
        }

        public Builder setMaxDurationMillis(int maxDurationMillis) {
            this.maxDurationMillis = maxDurationMillis;
            return this;
        }

        public Builder setOutputPath(@NonNull String outputPath) {
            this.outputPath = outputPath;
            return this;
        }

        public Builder setOrientationHint(int orientationHint) {
            this.orientationHint = orientationHint;
            return this;
        }

        /** A Camera1 camera to record from; the builder unlocks it for the recorder. */
        public Builder setCamera(@Nullable Camera camera) {
            this.camera = camera;
            return this;
        }

        public Builder setOnInfoListener(@Nullable OnInfoListener onInfoListener) {
            this.onInfoListener = onInfoListener;
            return this;
        }

        public Builder setOnErrorListener(@Nullable OnErrorListener onErrorListener) {
            this.onErrorListener = onErrorListener;
            return this;
        }

        /**
         * @throws IOException when the recorder cannot be prepared (e.g. the output cannot be
         *                     written); the recorder is released then
         */
        @NonNull
        public ZRecorder build() throws IOException {
            ZRecorder recorder = new ZRecorder();
            try {
                if (camera != null) {
                    // The camera must be unlocked before setCamera so the recorder can use it;
                    // relocking it afterwards is left to the caller.
                    camera.unlock();
                    recorder.setCamera(camera);
                }
                // Sources must be set before setOutputFormat, and the format before the encoders
                // and sizes. MediaRecorder throws IllegalStateException for another order, which
                // the catch below turns into an IOException.
                recorder.setAudioSource(AudioSource.CAMCORDER);
                recorder.setVideoSource(camera != null ? VideoSource.CAMERA : VideoSource.SURFACE);
                recorder.setOutputFormat(OutputFormat.MPEG_4);
                recorder.setOutputFile(outputPath);
                recorder.setVideoFrameRate(FRAME_RATE);
                recorder.setVideoSize(videoSize.getWidth(), videoSize.getHeight());
                // A bitrate of 0 or below is skipped, which leaves the encoder default. For
                // example, 0 keeps the default, while 5000000 asks for 5 Mbit/s.
                if (videoBitrate > 0) recorder.setVideoEncodingBitRate(videoBitrate);
                recorder.setVideoEncoder(VideoEncoder.H264);
                recorder.setAudioEncoder(AudioEncoder.AAC);
                if (audioBitrate > 0) recorder.setAudioEncodingBitRate(audioBitrate);
                if (audioSampleRate > 0) recorder.setAudioSamplingRate(audioSampleRate);
                // With a positive limit the recorder stops itself when the limit is reached and
                // reports it through the info listener.
                if (maxDurationMillis > 0) recorder.setMaxDuration(maxDurationMillis);
                recorder.setOrientationHint(orientationHint);
                recorder.setOnInfoListener(onInfoListener);
                recorder.setOnErrorListener(onErrorListener);
                // prepare must come after every setting; once it succeeds, the recorder only needs
                // start.
                recorder.prepare();
                return recorder;
            } catch (IOException | RuntimeException e) {
                // Frees the native recorder before rethrowing, so a failed build leaves no
                // recorder open; the camera stays unlocked.
                recorder.release();
                // An IOException keeps its type; any runtime failure is wrapped, with its cause
                // kept, so build has a single checked failure type.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }
    }
}

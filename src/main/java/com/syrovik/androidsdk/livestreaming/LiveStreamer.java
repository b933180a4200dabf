/*
 * Drives an RTMP live stream from the microphone and camera through the pedro encoder library. The
 * caller sets a Config and then calls prepare, which creates the microphone and both encoders and
 * starts them. startStream connects the muxer, and stopStream closes it and stops the encoders.
 * Encoded audio and video arrive through the encoder callbacks and are forwarded only while the
 * volatile streaming flag is set. Camera input comes either as NV21 byte arrays or through the
 * video encoder's input surface.
 */
package com.syrovik.androidsdk.livestreaming;

import android.graphics.ImageFormat;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pedro.encoder.audio.AudioEncoder;
import com.pedro.encoder.audio.GetAacData;
import com.pedro.encoder.input.audio.GetMicrophoneData;
import com.pedro.encoder.input.audio.MicrophoneManager;
import com.pedro.encoder.input.video.Frame;
import com.pedro.encoder.video.FormatVideoEncoder;
import com.pedro.encoder.video.GetVideoData;
import com.pedro.encoder.video.VideoEncoder;
import com.syrovik.androidsdk.callbacks.ILiveStreamingCallback;
import com.syrovik.androidsdk.log.ZLog;

import java.nio.ByteBuffer;

import net.ossrs.rtmp.ConnectCheckerRtmp;
import net.ossrs.rtmp.SrsFlvMuxer;

/**
 * Feeds microphone PCM into an AAC encoder and camera frames into a video encoder. Both outputs
 * are pushed to an RTMP muxer only while streaming is true; the H.264 parameter sets always are.
 */
public class LiveStreamer implements
        ILiveStreamer,
        GetMicrophoneData,
        GetAacData,
        GetVideoData {

    /**
     * Immutable encoder settings; the no-argument form leaves every value zero or false.
     */
    public static class Config {
        public final int width;
        public final int height;
        public final int fps;
        public final int videoBitrate;
        public final int orientation;
        public final boolean hardwareRotation;
        public final int audioBitrate;
        public final int sampleRate;
        public final boolean echoCanceler;
        public final boolean noiseSuppressor;

        public Config() {
            this.width = 0;
            this.height = 0;
            this.fps = 0;
            this.videoBitrate = 0;
            this.orientation = 0;
            this.hardwareRotation = false;
            this.audioBitrate = 0;
            this.sampleRate = 0;
            this.echoCanceler = false;
            this.noiseSuppressor = false;
        }

        public Config(int width,
                      int height,
                      int fps,
                      int videoBitrate,
                      int orientation,
                      boolean hardwareRotation,
                      int audioBitrate,
                      int sampleRate,
                      boolean echoCanceler,
                      boolean noiseSuppressor) {
            // Logs every value before storing it; the ten placeholders match the ten arguments in
            // order.
            ZLog.d("configure LiveStreamer.\n"+
                "width:%s \n"+
                "height:%s \n"+
                "fps:%s \n"+
                "videoBitrate:%s \n"+
                "orientation:%s \n"+
                "hardwareRotation:%s \n"+
                "audioBitrate:%s \n"+
                "sampleRate:%s \n"+
                "echoCanceler:%s \n"+
                "noiseSuppressor:%s",
              width,
              height,
              fps,
              videoBitrate,
              orientation,
              hardwareRotation,
              audioBitrate,
              sampleRate,
              echoCanceler,
              noiseSuppressor);

            this.width = width;
            this.height = height;
            this.fps = fps;
            this.videoBitrate = videoBitrate;
            this.orientation = orientation;
            this.hardwareRotation = hardwareRotation;
            this.audioBitrate = audioBitrate;
            this.sampleRate = sampleRate;
            this.echoCanceler = echoCanceler;
            this.noiseSuppressor = noiseSuppressor;
        }
    }

    /**
     * Starts as the default Config, so configure must come before prepare to give real sizes and
     * rates.
     */
    private Config config = new Config();
    private VideoEncoder videoEncoder;
    private MicrophoneManager microphoneManager;
    private AudioEncoder audioEncoder;
    /**
     * Volatile, so a change made in startStream or stopStream is seen by the encoder callbacks
     * without locking.
     */
    private volatile boolean streaming;
    private SrsFlvMuxer muxer;

    /**
     * Stays null with the one-argument constructor; each use checks for null.
     */
    @Nullable
    private ILiveStreamingCallback callback;

    public LiveStreamer(@NonNull FormatVideoEncoder videoEncoderFormat, @Nullable ILiveStreamingCallback callback) {
        this(videoEncoderFormat);
        this.callback = callback;
    }

    public LiveStreamer(@NonNull FormatVideoEncoder videoEncoderFormat) {
        // RTMP connection events are only logged; none reaches the callback or changes the
        // streaming flag.
        muxer = new SrsFlvMuxer(new ConnectCheckerRtmp() {
            @Override
            public void onAuthErrorRtmp() {
                ZLog.d("onAuthErrorRtmp");
            }

            @Override
            public void onAuthSuccessRtmp() {
                ZLog.d("onAuthSuccessRtmp");
            }

            @Override
            public void onConnectionFailedRtmp(String reason) {
                ZLog.e("onConnectionFailedRtmp:%s ", reason);
            }

            @Override
            public void onConnectionSuccessRtmp() {
                ZLog.d("onConnectionSuccessRtmp");
            }

            @Override
            public void onDisconnectRtmp() {
                ZLog.d("onDisconnectRtmp");
            }
        });

        // Each component takes this object as its sink: PCM comes back to inputPCMData, AAC to
        // getAacData, and H.264 data and parameter sets to getVideoData and onSpsPps.
        microphoneManager = new MicrophoneManager(this);
        audioEncoder = new AudioEncoder(this);
        videoEncoder = new VideoEncoder(this, videoEncoderFormat);
    }



    @Override
    public void configure(@NonNull Config config) {
        // Only stores the config: encoder settings take effect at the next prepare, while
        // postCamera1Frame reads the orientation for each frame.
        this.config = config;
    }

    @Override
    public void getAacData(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        ZLog.d("getAacData");

        // AAC produced before startStream or after stopStream is dropped.
        if (streaming) getAacDataRtp(buffer, info);
    }

    public void getAacDataRtp(ByteBuffer aacBuffer, MediaCodec.BufferInfo info) {
        muxer.sendAudio(aacBuffer, info);
    }

    public void getH264DataRtp(ByteBuffer h264Buffer, MediaCodec.BufferInfo info) {
        muxer.sendVideo(h264Buffer, info);
    }

    @Override
    public Surface getInputSurface() {
        return videoEncoder.getInputSurface();
    }

    @Override
    public void getVideoData(ByteBuffer h264Buffer, MediaCodec.BufferInfo info) {
        ZLog.d("getVideoData");
        // H.264 produced while not streaming is dropped, like audio.
        if (streaming) getH264DataRtp(h264Buffer, info);
    }

    @Override
    public void inputPCMData(byte[] buffer, int offset, int size) {
        ZLog.d("inputPCMData. bufferSize:%s offset:%s size:%s", buffer, offset, size);

        // Each PCM chunk is encoded whether or not streaming, so the encoder keeps running between
        // streams.
        audioEncoder.inputPCMData(buffer, offset, size);
    }

    @Override
    public boolean isStreaming() {
        ZLog.d("isStreaming:%s", streaming);
        return streaming;
    }

    @Override
    public void onAudioFormat(MediaFormat mediaFormat) {
        ZLog.d("onAudioFormat:%s", mediaFormat);
    }

    @Override
    public void onSpsPps(ByteBuffer sps, ByteBuffer pps) {
        ZLog.d("onSpsPps");

        // H.264 has no VPS, so null is passed. The muxer only ever gets SPS and PPS; it keeps them
        // even while not streaming, since the encoder sends them once, at its start.
        onSpsPpsVpsRtp(sps, pps, null);
    }

    @Override
    public void onSpsPpsVps(ByteBuffer sps, ByteBuffer pps, ByteBuffer vps) {
        ZLog.d("onSpsPpsVps");

        onSpsPpsVpsRtp(sps, pps, vps);
    }

    public void onSpsPpsVpsRtp(ByteBuffer sps, ByteBuffer pps, ByteBuffer vps) {
        muxer.setSpsPPs(sps, pps);
    }

    @Override
    public void onVideoFormat(MediaFormat mediaFormat) {
        ZLog.d("onVideoFormat:%s", mediaFormat);
    }

    @Override
    public void postCamera1Frame(byte[] frameData) {
        // Wraps the array with the configured orientation; the format is fixed to NV21, so frames
        // in other formats must be converted first.
        videoEncoder.inputYUVData(new Frame(frameData, config.orientation, false, ImageFormat.NV21));
    }

    @Override
    public boolean prepare() {
        try {
            // Audio is prepared first, and video only if audio succeeded. Encoders start only when
            // both succeed, else what was prepared is released; any exception goes to the callback
            // and gives false.
            if (
              prepareAudio() &&
                prepareVideo()
            ) {
                startEncoders();

                return true;
            }
            stopEncoders();
        }
        catch (Exception e) {
            ZLog.e(e);
            if (callback != null) callback.error(e);
        }
        return false;
    }

    public boolean prepareAudio() {
        // Creates a stereo microphone at the configured sample rate, with echo cancelling and
        // noise suppression as configured.
        microphoneManager.createMicrophone(
            config.sampleRate,
            true,
            config.echoCanceler,
            config.noiseSuppressor);
        // The same stereo flag and rate go to the muxer and to the encoder below, so all three
        // agree on the audio layout.
        prepareAudioRtp(true, config.sampleRate);
        // The encoder's input size comes from the microphone created above, so the microphone must
        // exist first.
        return audioEncoder.prepareAudioEncoder(config.audioBitrate, config.sampleRate, true, microphoneManager.getMaxInputSize());
    }

    public void prepareAudioRtp(boolean isStereo, int sampleRate) {
        ZLog.d("prepareAudioRtp. isStereo:%s sampleRate:%s", isStereo, sampleRate);

        muxer.setIsStereo(isStereo);
        muxer.setSampleRate(sampleRate);
    }

    public boolean prepareVideo() {
        return videoEncoder.prepareVideoEncoder(
            config.width,
            config.height,
            config.fps,
            config.videoBitrate,
            config.orientation,
            config.hardwareRotation);
    }

    public void startEncoders() {
        ZLog.d("startEncoders");

        // Both encoders start before the microphone, so the first PCM chunk finds the audio
        // encoder running.
        videoEncoder.start();
        audioEncoder.start();
        microphoneManager.start();
    }

    @Override
    public void startStream(@NonNull String streamUrl) {
        ZLog.d("startStream. url:%s", streamUrl);

        startStreamRtp(streamUrl);
        // Set only after muxer.start is called, so no packet is forwarded before the muxer has
        // started.
        streaming = true;

        if (callback != null) callback.streamingStarted();
    }

    public void startStreamRtp(String streamUrl) {
        ZLog.d("startStreamRtp:%s", streamUrl);

        // Example: a 1280x720 encoder with rotation 90 gives the muxer 720x1280, since the picture
        // is turned on its side.
        if (videoEncoder.getRotation() == 90 || videoEncoder.getRotation() == 270) {
            muxer.setVideoResolution(videoEncoder.getHeight(), videoEncoder.getWidth());
        } else {
            muxer.setVideoResolution(videoEncoder.getWidth(), videoEncoder.getHeight());
        }
        muxer.start(streamUrl);
    }

    public void stopEncoders() {
        ZLog.d("stopEncoders");

        // The microphone stops first, so no more PCM is fed to an encoder that is being stopped.
        microphoneManager.stop();
        videoEncoder.stop();
        audioEncoder.stop();
    }

    @Override
    public void stopStream() {
        ZLog.d("stopStream");

        stopStreamRtp();
        // The encoders are stopped here, so a later stream needs prepare again before startStream.
        stopEncoders();
        streaming = false;
        if (callback != null) {
            callback.streamingStopped();
        }
    }

    public void stopStreamRtp() {
        ZLog.d("stopStreamRtp");

        muxer.stop();
    }
}

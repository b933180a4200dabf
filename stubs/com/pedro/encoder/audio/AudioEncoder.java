/*
 * Stand-in for com.pedro.encoder.audio.AudioEncoder of the pedro encoder library (not served by
 * Maven Central): an AAC-LC encoder on MediaCodec, fed with 16-bit PCM.
 */
package com.pedro.encoder.audio;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * Raw AAC frames go to {@link GetAacData#getAacData}; the codec's AudioSpecificConfig is not among
 * them (it is in the format handed to onAudioFormat, as "csd-0").
 */
public class AudioEncoder {

    private static final String MIME = MediaFormat.MIMETYPE_AUDIO_AAC;
    private static final long TIMEOUT_US = 10_000;

    private final GetAacData getAacData;
    private MediaCodec codec;
    private Thread drainThread;
    private volatile boolean running;
    private long startNanos;

    public AudioEncoder(GetAacData getAacData) {
        this.getAacData = getAacData;
    }

    /**
     * @param maxInputSize the largest PCM chunk inputPCMData will get, in bytes
     * @return false when no AAC encoder takes these settings
     */
    public boolean prepareAudioEncoder(int bitRate, int sampleRate, boolean stereo, int maxInputSize) {
        MediaFormat format = MediaFormat.createAudioFormat(MIME, sampleRate, stereo ? 2 : 1);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxInputSize);
        try {
            codec = MediaCodec.createEncoderByType(MIME);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            return true;
        } catch (Exception e) {
            release();
            return false;
        }
    }

    public void start() {
        startNanos = System.nanoTime();
        codec.start();
        running = true;
        drainThread = new Thread(this::drain, "AudioEncoder");
        drainThread.start();
    }

    public void stop() {
        running = false;
        if (drainThread != null) {
            try {
                drainThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            drainThread = null;
        }
        if (codec != null) {
            try {
                codec.stop();
            } catch (IllegalStateException ignored) {
                // never started
            }
        }
        release();
    }

    /** Queues a PCM chunk; dropped while the codec has no free input. */
    public void inputPCMData(byte[] buffer, int offset, int size) {
        if (!running) {
            return;
        }
        int index = codec.dequeueInputBuffer(TIMEOUT_US);
        if (index < 0) {
            return;
        }
        ByteBuffer input = codec.getInputBuffer(index);
        input.clear();
        int length = Math.min(size, input.remaining());
        input.put(buffer, offset, length);
        codec.queueInputBuffer(index, 0, length, (System.nanoTime() - startNanos) / 1000, 0);
    }

    private void drain() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (running) {
            int index = codec.dequeueOutputBuffer(info, TIMEOUT_US);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                getAacData.onAudioFormat(codec.getOutputFormat());
            } else if (index >= 0) {
                ByteBuffer buffer = codec.getOutputBuffer(index);
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0
                        && buffer != null) {
                    buffer.position(info.offset).limit(info.offset + info.size);
                    getAacData.getAacData(buffer, info);
                }
                codec.releaseOutputBuffer(index, false);
            }
        }
    }

    private void release() {
        if (codec != null) {
            codec.release();
            codec = null;
        }
    }
}

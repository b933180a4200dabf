/*
 * Stand-in for com.pedro.encoder.input.audio.MicrophoneManager of the pedro encoder library (not
 * served by Maven Central): reads 16-bit PCM from the microphone on a thread of its own.
 */
package com.pedro.encoder.input.audio;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;

/**
 * Needs the RECORD_AUDIO permission. Each chunk read goes to {@link GetMicrophoneData}, at most
 * {@link #getMaxInputSize()} bytes at a time.
 */
public class MicrophoneManager {

    private final GetMicrophoneData getMicrophoneData;
    private AudioRecord audioRecord;
    private AcousticEchoCanceler echoCanceler;
    private NoiseSuppressor noiseSuppressor;
    private Thread readThread;
    private volatile boolean running;
    private int maxInputSize;

    public MicrophoneManager(GetMicrophoneData getMicrophoneData) {
        this.getMicrophoneData = getMicrophoneData;
    }

    /**
     * Opens the microphone; the echo canceler and noise suppressor are used where the device has
     * them.
     *
     * @return false when the microphone cannot be opened with these settings
     */
    @SuppressLint("MissingPermission")
    public boolean createMicrophone(int sampleRate, boolean stereo, boolean echoCanceler,
                                    boolean noiseSuppressor) {
        int channels = stereo ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        int minSize = AudioRecord.getMinBufferSize(sampleRate, channels, AudioFormat.ENCODING_PCM_16BIT);
        // 20 ms of audio per chunk, or the device's minimum when that is larger
        maxInputSize = Math.max(minSize, sampleRate / 50 * (stereo ? 4 : 2));
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channels,
                    AudioFormat.ENCODING_PCM_16BIT, maxInputSize * 2);
        } catch (IllegalArgumentException e) {
            audioRecord = null;
            return false;
        }
        int session = audioRecord.getAudioSessionId();
        if (echoCanceler && AcousticEchoCanceler.isAvailable()) {
            this.echoCanceler = AcousticEchoCanceler.create(session);
            if (this.echoCanceler != null) this.echoCanceler.setEnabled(true);
        }
        if (noiseSuppressor && NoiseSuppressor.isAvailable()) {
            this.noiseSuppressor = NoiseSuppressor.create(session);
            if (this.noiseSuppressor != null) this.noiseSuppressor.setEnabled(true);
        }
        return audioRecord.getState() == AudioRecord.STATE_INITIALIZED;
    }

    public int getMaxInputSize() {
        return maxInputSize;
    }

    public void start() {
        if (audioRecord == null) {
            return;
        }
        audioRecord.startRecording();
        running = true;
        readThread = new Thread(() -> {
            byte[] buffer = new byte[maxInputSize];
            while (running) {
                int read = audioRecord.read(buffer, 0, buffer.length);
                if (read < 0) {
                    break; // the microphone failed or was released
                }
                getMicrophoneData.inputPCMData(buffer, 0, read);
            }
        }, "MicrophoneManager");
        readThread.start();
    }

    public void stop() {
        running = false;
        if (readThread != null) {
            try {
                readThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            readThread = null;
        }
        if (audioRecord != null) {
            if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                audioRecord.stop();
            }
            audioRecord.release();
            audioRecord = null;
        }
        if (echoCanceler != null) {
            echoCanceler.release();
            echoCanceler = null;
        }
        if (noiseSuppressor != null) {
            noiseSuppressor.release();
            noiseSuppressor = null;
        }
    }
}

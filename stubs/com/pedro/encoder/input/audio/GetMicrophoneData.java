/*
 * Stand-in for com.pedro.encoder.input.audio.GetMicrophoneData of the pedro encoder library (not
 * served by Maven Central): where the microphone reader hands its PCM.
 */
package com.pedro.encoder.input.audio;

public interface GetMicrophoneData {

    /** A chunk of 16-bit PCM: {@code size} bytes of {@code buffer} from {@code offset}. */
    void inputPCMData(byte[] buffer, int offset, int size);
}

/*
 * Microphone health states reported by MicChecker, from loud input to repeated silence.
 */
package com.syrovik.androidsdk.recorder;

public enum MicSoundLevel {
    GOOD ,
    MODERATE,
    BAD
}

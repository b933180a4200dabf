/*
 * Polls a MediaRecorder's peak amplitude once a second on the main thread and reports GOOD,
 * MODERATE or BAD to the callback. start runs the first check at once and each check schedules the
 * next, while stop removes the pending check. With a null recorder the polling keeps running but
 * reports nothing.
 */
package com.syrovik.androidsdk.recorder;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class MicChecker {

    private Handler handler;
    /**
     * 1 after a loud poll, 2 after one quiet poll and 3 after two or more quiet polls in a row; it
     * starts at 0, which counts as not yet quiet.
     */
    private int level;

    public MicChecker(@Nullable MediaRecorder mediaRecorder, @Nullable Callback healthCallback) {
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                if (mediaRecorder != null) {
                    // getMaxAmplitude gives the peak since the previous call. With integer
                    // division, 5100 gives 51 and counts as loud, while 5099 gives 50 and does
                    // not.
                    if (mediaRecorder.getMaxAmplitude() / 100 > 50) {
                        level = 1;
                        if (healthCallback != null) {
                            healthCallback.microphoneHealth(MicSoundLevel.GOOD);
                        }
                    } else {
                        // A quiet poll while the level is 2 or 3 reports BAD. Any other quiet poll
                        // sets the level to 2 and reports MODERATE.
                        if (level >= 2) {
                            level = 3;
                            if (healthCallback != null) {
                                healthCallback.microphoneHealth(MicSoundLevel.BAD);
                            }
                        } else {
                            level = 2;
                            if (healthCallback != null) {
                                healthCallback.microphoneHealth(MicSoundLevel.MODERATE);
                            }
                        }
                    }
                }

                sendEmptyMessageDelayed(0, 1000);
            }
        };
    }

    public void start() {
        handler.sendEmptyMessage(0);
    }

    public void stop() {
        handler.removeCallbacksAndMessages(null);
    }

    public interface Callback {

        public void microphoneHealth(@NonNull MicSoundLevel level);

    }

}

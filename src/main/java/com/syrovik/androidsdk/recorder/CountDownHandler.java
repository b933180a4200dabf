/*
 * Counts down once per second on a Handler and tells each listener the current value, down to and
 * including 0.
 */
package com.syrovik.androidsdk.recorder;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class CountDownHandler {

    private Handler handler;
    private List<CountDownListener> listeners;

    public CountDownHandler() {
        handler = new Handler();
        listeners = new ArrayList<>();
    }

    public void addListener(CountDownListener listener) {
        listeners.add(listener);
    }

    /**
     * start(3) reports 3, then 2, 1 and 0, one second apart. At 0 the delay is 0 and nothing more
     * is posted, and a negative start reports nothing.
     */
    public void start(int countDownPosition) {
        if (countDownPosition < 0) {
            return;
        }

        for (CountDownListener listener : listeners) {
            listener.countdown(countDownPosition);
        }

        int delayInSec = countDownPosition < 1 ? countDownPosition : 1;
        if (delayInSec != 0) {
            handler.postDelayed(() -> start(countDownPosition - delayInSec), delayInSec * 1000);
        }
    }

    public void stop() {
        handler.removeCallbacksAndMessages(null);
    }

    public interface CountDownListener {

        void countdown(int time);

    }

}

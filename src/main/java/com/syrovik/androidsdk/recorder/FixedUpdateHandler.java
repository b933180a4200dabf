/*
 * Sends listeners an elapsed time in ms that grows by 1000 on each one-second tick. pause keeps
 * the position, while stop makes the next start begin again from 0.
 */
package com.syrovik.androidsdk.recorder;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

public class FixedUpdateHandler {

    private boolean running;
    private List<UpdateListener> listeners;
    private long position = 0;
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            for (UpdateListener listener : listeners) {
                // Position rises by 1000 for each listener, so with two listeners one tick reports
                // 1000 to the first and 2000 to the second.
                listener.update(position += 1000);
            }

            handler.sendEmptyMessageDelayed(0, 1000);
        }
    };

    public FixedUpdateHandler() {
        listeners = new ArrayList<>();
    }


    public void addListener(UpdateListener listener) {
        listeners.add(listener);
    }

    public void pause() {
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * The next tick reports newPosition plus 1000.
     */
    public void seekTo(int newPosition) {
        position = newPosition;
    }

    public void start() {
        if (!running) {
            position = 0;
            running = true;
        }
        handler.sendEmptyMessageDelayed(0, 1000);
    }

    public void stop() {
        handler.removeCallbacksAndMessages(null);
        running = false;
    }

    public interface UpdateListener {

        void update(long time);

    }

}

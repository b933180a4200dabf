/*
 * Keeps a count of started activities, updated by the lifecycle callbacks it registers on the
 * Application at construction, and notifies listeners on the 0→1 and 1→0 transitions. When the
 * context's application context is not an Application, nothing registers, so the count stays at
 * zero and isForeground stays false.
 */
package com.syrovik.androidsdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells whether the app is in the foreground: it counts the app's started activities (those
 * started after this watcher was built) and tells its listeners when the count leaves or reaches
 * zero.
 */
public class AppForeground implements Application.ActivityLifecycleCallbacks {

    public interface Listener {
        void onBecameForeground();

        void onBecameBackground();
    }

    /**
     * Copy-on-write, so a listener may add or remove listeners while an event is being delivered.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Not synchronized; it is changed only from the lifecycle callbacks.
     */
    private int startedActivities;

    public AppForeground(@NonNull Context context) {
        Context appContext = context.getApplicationContext();
        if (appContext instanceof Application) {
            ((Application) appContext).registerActivityLifecycleCallbacks(this);
        }
    }

    public boolean isForeground() {
        return startedActivities > 0;
    }

    public void addListener(@NonNull Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(@NonNull Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        // Post-increment tests the old value: going from 0 to 1 fires the foreground event, and
        // later starts only count.
        if (startedActivities++ == 0) {
            for (Listener listener : listeners) {
                listener.onBecameForeground();
            }
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        // The guard keeps the count from going negative when an activity started before
        // registration stops: at 0 such a stop leaves it at 0 and sends no background event.
        if (startedActivities > 0 && --startedActivities == 0) {
            for (Listener listener : listeners) {
                listener.onBecameBackground();
            }
        }
    }

    /**
     * Only start and stop matter for the count.
     */
    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }
}

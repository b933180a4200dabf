/*
 * Tells a listener when the app's task is removed, using a service that is both started and bound;
 * its onTaskRemoved runs the listener and then stops the service. Once the binding connects, the
 * connection passes the listener to the live instance through the local binder. The connection is
 * kept statically so the next setup call can unbind it.
 */
package com.belromex.nativeService;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;

public class TaskRemovedNotifier extends Service {

    private final IBinder binder = new TaskRemovedBinder();
    private OnTaskRemoveListener removeListener;
    /**
     * Static so it survives between calls and the previous binding can be unbound.
     */
    private static ServiceConnection connection;

    private static ServiceConnection createServiceConnection(final OnTaskRemoveListener listener) {
        return new ServiceConnection() {

            // The cast holds only because the binder comes from this process's own service. The
            // listener is set here, after binding completes, so a task removal before that point
            // runs no listener.
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                ((TaskRemovedBinder) binder).getService().setListener(listener);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }

        };
    }

    private void setListener(final OnTaskRemoveListener listener) {
        this.removeListener = listener;
    }

    /**
     * Stops any running copy first and unbinds the previous connection, which drops the previous
     * listener, then starts and binds a fresh one through the application context. Failures to
     * start or bind are swallowed, and in that case no listener is set.
     */
    public static void setOnTaskRemoveListener(Context context, OnTaskRemoveListener listener) {
        final Intent intent = new Intent(context, TaskRemovedNotifier.class);
        context.stopService(intent);
        try {
            if (connection != null) {
                context.getApplicationContext().unbindService(connection);
            }
            context.startService(intent);
            connection = createServiceConnection(listener);
            context.getApplicationContext().bindService(intent, connection, BIND_AUTO_CREATE);
        } catch (Exception e) {}
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Runs when the app's task is removed, for example swiped from recents, and then stops the
     * service.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        if (removeListener != null) {
            removeListener.onTaskRemove(rootIntent);
        }
        stopSelf();
    }

    /**
     * With START_NOT_STICKY, a service killed by the system is not recreated.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    public interface OnTaskRemoveListener {
        void onTaskRemove(Intent rootIntent);
    }

    class TaskRemovedBinder extends Binder {

        TaskRemovedNotifier getService() {
            return TaskRemovedNotifier.this;
        }

    }

}

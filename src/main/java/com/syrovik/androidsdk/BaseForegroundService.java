package com.syrovik.androidsdk;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A started service that shows its work as notifications on the "syrovik" channel. The channel
 * is made and initService is run on creation, so a subclass can go foreground right after
 * startForegroundService.
 */
public abstract class BaseForegroundService extends Service {
    private static final String CHANNEL_ID = "syrovik";

    /**
     * Ids of the notifications of all such services.
     */
    protected static final AtomicInteger NOTIFICATION_ID_COUNTER = new AtomicInteger();

    protected NotificationManager notificationManager;

    /**
     * @return the name of the notification channel shown to the user
     */
    @StringRes
    protected abstract int getNotificationChannelName();

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. Below that, notifications are posted
        // without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance shows the notification without sound. Creating a channel that already
            // exists only updates its name, so each onCreate may call this.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(getNotificationChannelName()), NotificationManager.IMPORTANCE_LOW));
        }
        // Runs after the channel exists, so initService may post a notification or go foreground
        // at once.
        initService();
    }

    /**
     * Called once the notification channel exists.
     */
    protected void initService() {
    }

    /**
     * The service runs for the intents it is started with, so it is not restarted without one.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}

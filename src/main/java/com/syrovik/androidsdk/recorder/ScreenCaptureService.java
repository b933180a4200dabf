package com.syrovik.androidsdk.recorder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.syrovik.androidsdk.R;
import com.syrovik.androidsdk.ui.activities.ScreenRecorderActivity;
import com.syrovik.androidsdk.ui.fragments.ScreenRecorderFragment;

/**
 * The foreground service of type mediaProjection that Android 10 and later require while the
 * screen is captured. Its notification brings the screen recorder back with
 * {@link ScreenRecorderFragment#ACTION_STOP}; once in the foreground it tells the receiver it was
 * started with, so that the projection may be taken.
 */
public class ScreenCaptureService extends Service {
    private static final String CHANNEL_ID = "syrovik_screen";
    private static final String EXTRA_RECEIVER = "EXTRA_RECEIVER";
    /**
     * startForeground rejects an id of 0. This one also identifies the ongoing notification.
     */
    private static final int NOTIFICATION_ID = 0x5c4;

    /**
     * Starts the service; {@code receiver} hears {@code send(0, null)} once it is in the foreground.
     */
    public static void start(@NonNull Context context, @NonNull ResultReceiver receiver) {
        ContextCompat.startForegroundService(context,
                new Intent(context, ScreenCaptureService.class).putExtra(EXTRA_RECEIVER, receiver));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Notification channels exist only from Android 8. Creating an existing channel again does
        // not duplicate it, so this can run on every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.rec_screen_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // Tapping the notification delivers ACTION_STOP to the recorder activity.
        Intent stop = new Intent(this, ScreenRecorderActivity.class).setAction(ScreenRecorderFragment.ACTION_STOP);
        // FLAG_IMMUTABLE exists only from API 23, so below that no flag is passed.
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.presence_video_online)
                .setContentTitle(getString(R.string.rec_screen_channel))
                .setContentText(getString(R.string.rec_screen_notification))
                .setContentIntent(PendingIntent.getActivity(this, 0, stop,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0))
                .setOngoing(true)
                .build();
        // The overload that takes a service type exists only from Android 10, where
        // mediaProjection must be declared. Older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }

        // The Service contract allows a null intent. In that case nobody is told.
        ResultReceiver receiver = intent != null ? intent.getParcelableExtra(EXTRA_RECEIVER) : null;
        if (receiver != null) {
            // Sent only after startForeground, so the receiver may take the projection once this
            // arrives. Code 0 and a null bundle carry nothing more.
            receiver.send(0, null);
        }
        // The system does not restart the service if it is killed, since a restart would have no
        // receiver to tell.
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound.
        return null;
    }
}

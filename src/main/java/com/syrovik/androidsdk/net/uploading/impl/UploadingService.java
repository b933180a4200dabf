/*
 * Runs as a foreground service that turns upload events from the SDK's uploading handler into
 * notifications, with one notification id per recording token. initService puts up a preparing
 * notification through startForeground and then registers a callback. That callback shows
 * processing, progress, verifying, error and processed states. Progress goes through a lazily
 * created PublishSubject that drops repeats and posts on the main thread. Error notifications
 * carry retry and try-later intents that come back through onStartCommand, and an empty queue
 * takes the service out of the foreground and stops it.
 */
package com.syrovik.androidsdk.net.uploading.impl;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.syrovik.androidsdk.BaseForegroundService;
import com.syrovik.androidsdk.R;
import com.syrovik.androidsdk.Syrovik;
import com.syrovik.androidsdk.db.impl.room.models.RecordingInfo;
import com.syrovik.androidsdk.log.ZLog;
import com.syrovik.androidsdk.net.uploading.IUploadingHandler;
import com.syrovik.androidsdk.utils.FileUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.HashMap;
import java.util.Map;

public class UploadingService extends BaseForegroundService {

  /**
   * Actions of the error notification's two buttons, handled in onStartCommand;
   * ACTION_SERVICE_STARTED is broadcast when a RUN_FOREGROUND start arrives.
   */
  public static final String ACTION_RETRY = "com.syrovik.intent.action.RETRY";
  public static final String ACTION_TRY_LATER = "com.syrovik.intent.action.TRY_LATER";
  public static final String ACTION_SERVICE_STARTED = "com.syrovik.intent.action.SERVICE_STARTED";

  private IUploadingHandler uploadingHandler;

  private IUploadingHandler.Callback callback;

  private PublishSubject<ProgressUpdate> progressSubject;
  /**
   * Maps a recording token, or the default key used by the preparing notification, to the id it
   * posts under; a token's entry is dropped once its recording is processed.
   */
  private Map<String, Integer> notificationIds;

  /**
   * Gives each token a stable id, and a null token counts as the default key. An unknown token
   * takes over the id held under the default key if there is one, so the first recording replaces
   * the preparing notification in place; otherwise it draws a new id from the counter. Example:
   * preparing holds id 5 under the default key; token "a" then gets 5 and the default entry is
   * removed; token "b" gets a new id.
   */
  private int notificationIdFor(@Nullable String token) {
    if (token == null) {
      token = "DEFAULT_NOTIFICATION_ID_KEY";
    }
    Integer notificationId = notificationIds.get(token);
    if (notificationId == null) {
      if (notificationIds.containsKey("DEFAULT_NOTIFICATION_ID_KEY")) {
        notificationId = notificationIds.remove("DEFAULT_NOTIFICATION_ID_KEY");
      } else {
        notificationId = NOTIFICATION_ID_COUNTER.incrementAndGet();
      }
    }
    notificationIds.put(token, notificationId);
    return notificationId;
  }

  @Override
  protected int getNotificationChannelName() {
    return R.string.notification_channel_uploader;
  }

  /**
   * Creates the subject and subscribes the notifier to it. Notifications are built and posted on
   * the main thread, and errors go to ZLog. Progress is shown out of 100, with the indeterminate
   * flag passed through to the bar.
   */
  @SuppressLint("CheckResult")
  private void initProgressSubject() {
    progressSubject = PublishSubject.create();
    // distinctUntilChanged() uses ProgressUpdate.equals, so only a repeat of the percentage just
    // shown for the same recording is dropped.
    progressSubject
        .distinctUntilChanged()
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(progressUpdate -> {
          Notification notification = new NotificationCompat.Builder(this, "syrovik")
              .setContentTitle(String.format(getString(R.string.uploading), progressUpdate.recordingInfo.getRecording().getName()))
              .setContentText(String.format("%s/%s", progressUpdate.progress, 100))
              .setSmallIcon(R.drawable.ic_syrovik)
              .setOngoing(true)
              .setProgress(100, progressUpdate.progress, progressUpdate.indeterminate)
              .build();
          // FLAG_ONLY_ALERT_ONCE keeps repeated updates under the same id from sounding or
          // vibrating again.
          notification.flags = Notification.FLAG_ONLY_ALERT_ONCE;

          // Posting under the recording's id replaces its previous notification rather than adding
          // a new one.
          notificationManager.notify(notificationIdFor(progressUpdate.recordingInfo.getToken()), notification);
        }, ZLog::e);
  }

  /**
   * FLAG_IMMUTABLE is added only from API 23, where the constant exists.
   */
  private PendingIntent createActionIntent(@NonNull String action, @NonNull RecordingInfo recordingInfo) {
    // FLAG_ONE_SHOT lets each action intent fire once; the action string is what tells the retry
    // intent from the try-later intent, and the recording's path keeps each recording's own.
    return PendingIntent.getService(this, recordingInfo.getRecording().getAbsolutePath().hashCode(),
        new Intent(this, UploadingService.class)
            .setAction(action)
            .putExtra("ARG_DATA", recordingInfo),
        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT
            | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
  }

  /**
   * Shown through startForeground under the default key, which meets the foreground requirement
   * and reserves the id that the first recording later reuses.
   */
  private void showPreparingNotification() {
    Notification notification = new NotificationCompat.Builder(this, "syrovik")
        .setContentTitle(getString(R.string.preparing_for_upload))
        .setSmallIcon(R.drawable.ic_syrovik)
        .setOngoing(true)
        .setProgress(0, 0, true)
        .build();
    notification.flags = Notification.FLAG_ONLY_ALERT_ONCE;

    startForeground(notificationIdFor("DEFAULT_NOTIFICATION_ID_KEY"), notification);
  }

  /**
   * Not marked ongoing, so the user can dismiss it; its two buttons send the recording back to
   * this service as ACTION_RETRY or ACTION_TRY_LATER.
   */
  private void showErrorNotification(@NonNull RecordingInfo recordingInfo) {
    Notification notification = new NotificationCompat.Builder(this, "syrovik")
        .setContentTitle(String.format(getString(R.string.uploading), recordingInfo.getRecording().getName()))
        .setTicker(getString(R.string.error_occurred))
        .setSmallIcon(R.drawable.ic_syrovik)
        .addAction(R.drawable.ic_restart, getString(R.string.retry), createActionIntent(ACTION_RETRY, recordingInfo))
        .addAction(R.drawable.ic_later, getString(R.string.try_later), createActionIntent(ACTION_TRY_LATER, recordingInfo))
        .build();
    notification.flags = Notification.FLAG_ONLY_ALERT_ONCE;

    notificationManager.notify(notificationIdFor(recordingInfo.getToken()), notification);
  }

  /**
   * Shows an indeterminate bar with a caption; used for the processing and verifying stages.
   */
  private void showStatusNotification(@NonNull RecordingInfo recordingInfo, @NonNull String text) {
    Notification notification = new NotificationCompat.Builder(this, "syrovik")
        .setContentTitle(String.format(getString(R.string.uploading), recordingInfo.getRecording().getName()))
        .setSmallIcon(R.drawable.ic_syrovik)
        .setOngoing(true)
        .setProgress(0, 0, true)
        .setContentText(text)
        .build();
    notification.flags = Notification.FLAG_ONLY_ALERT_ONCE;

    notificationManager.notify(notificationIdFor(recordingInfo.getToken()), notification);
  }

  /**
   * The subject is created on first use, and each update passes through it rather than being
   * posted directly, so repeats can be filtered.
   */
  private void postProgress(@NonNull RecordingInfo recordingInfo, int progress, boolean indeterminate) {
    if (progressSubject == null) {
      initProgressSubject();
    }
    progressSubject.onNext(new ProgressUpdate(progress, recordingInfo, indeterminate));
  }

  /**
   * Final notification for a recording. Removing the token afterwards means any later event for
   * that token gets a new id, and so a separate notification.
   */
  private void showProcessedNotification(@NonNull RecordingInfo recordingInfo) {
    Notification notification = new NotificationCompat.Builder(this, "syrovik")
        .setContentTitle(String.format(getString(R.string.recording_name_prefix), recordingInfo.getRecording().getName()))
        .setSmallIcon(R.drawable.ic_syrovik)
        .setContentText(getString(R.string.processed))
        .build();

    notification.flags = Notification.FLAG_ONLY_ALERT_ONCE;
    notificationManager.notify(notificationIdFor(recordingInfo.getToken()), notification);

    notificationIds.remove(recordingInfo.getToken());
  }

  /**
   * Order matters here: the map must exist before showPreparingNotification asks it for an id, and
   * the callback is registered last, once every field it uses is set.
   */
  @Override
  protected void initService() {
    super.initService();

    notificationIds = new HashMap<>();

    showPreparingNotification();

    Syrovik syrovik = Syrovik.getInstance(getApplicationContext());

    uploadingHandler = syrovik.getUploadingHandler();

    callback = new IUploadingHandler.Callback() {
      @Override
      public void processing(@NonNull RecordingInfo recordingInfo) {
        showStatusNotification(recordingInfo, getString(R.string.processing));
      }

      @Override
      public void uploaded(@NonNull RecordingInfo recordingInfo) {
        showStatusNotification(recordingInfo, getString(R.string.verifying));
        // Once the file has been sent, the cache is trimmed according to the recorder's cache
        // config.
        FileUtils.clearCacheIfNeeded(syrovik.getRecorderConfig().getCacheConfig());
      }

      @Override
      public void error(@NonNull RecordingInfo recordingInfo, @NonNull Throwable throwable) {
        showErrorNotification(recordingInfo);
      }

      @Override
      public void processed(@NonNull RecordingInfo recordingInfo) {
        showProcessedNotification(recordingInfo);
      }

      @Override
      public void verified(@NonNull RecordingInfo recordingInfo) {

      }

      @Override
      public void uploadingStarted(@NonNull RecordingInfo recordingInfo) {
        // Starts an indeterminate bar at 0 until byte counts arrive.
        postProgress(recordingInfo, 0, true);
      }

      @Override
      public void onEmptyQueue() {
        ZLog.d("onEmptyQueue");

        // Unregisters itself so that no further events reach a service that is stopping.
        uploadingHandler.removeUploadingCallback(this);

        // The int-flag overload exists only from API 24; older versions use the boolean form. Once
        // the first recording has taken over the foreground id, detaching keeps its last
        // notification; only the preparing one is removed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
          stopForeground(notificationIds.containsKey("DEFAULT_NOTIFICATION_ID_KEY")
              ? Service.STOP_FOREGROUND_REMOVE : Service.STOP_FOREGROUND_DETACH);
        } else {
          stopForeground(true);
        }

        stopSelf();
      }

      @Override
      public void uploadProgress(
          @NonNull RecordingInfo recordingInfo, long uploadedBytes, long totalBytes) {
        // Example: 512 of 2048 bytes gives 0.25 × 100 = 25. With totalBytes 0 the float division
        // yields NaN or Infinity, which Math.round turns into 0 or Integer.MAX_VALUE.
        int progress = Math.round(((float) uploadedBytes / (float) totalBytes) * 100);
        postProgress(recordingInfo, progress, false);
      }
    };

    uploadingHandler.addUploadingCallback(callback);
  }

  @Override
  public void onDestroy() {
    // Removes the callback again in case the service is destroyed before the queue empties.
    uploadingHandler.removeUploadingCallback(callback);
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The base class's result is returned unchanged; a null or action-less intent gets only the
    // base handling.
    int returnResult = super.onStartCommand(intent, flags, startId);

    if (intent != null && intent.getAction() != null) {
      ZLog.d("OnStartCommand:%s", intent.getAction());

      RecordingInfo recordingInfo = null;
      // Only a RecordingInfo extra is used; a missing or other-typed extra leaves this null, and
      // the retry and try-later actions are then skipped.
      if (intent.getSerializableExtra("ARG_DATA") instanceof RecordingInfo) {
        recordingInfo = (RecordingInfo) intent.getSerializableExtra("ARG_DATA");
      }

      switch (intent.getAction()) {
        case ACTION_RETRY:
          if (recordingInfo != null) {
            // An already uploaded recording only needs its status checked, not a second upload.
            if (recordingInfo.isUploaded()) {
              uploadingHandler.checkStatusNow(recordingInfo);
            } else {
              uploadingHandler.uploadNow(recordingInfo);
            }
          }
          break;
        case ACTION_TRY_LATER:
          if (recordingInfo != null) {
            uploadingHandler.schedule(recordingInfo);
          }
          break;
        // Sent by runForeground; the broadcast tells listeners that the service has started.
        case "com.syrovik.intent.action.RUN_FOREGROUND":
          sendBroadcast(new Intent(ACTION_SERVICE_STARTED));
          break;

        default:
          break;
      }
    }

    return returnResult;
  }

  /**
   * Starts the service with the application context. From Android O a start must go through
   * startForegroundService, which obliges the service to call startForeground soon after.
   */
  public static void runForeground(@NonNull Context context) {
    final Context appContext = context.getApplicationContext();
    final Intent intent = new Intent(appContext, UploadingService.class)
        .setAction("com.syrovik.intent.action.RUN_FOREGROUND");
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      appContext.startForegroundService(intent);
    } else {
      appContext.startService(intent);
    }
  }

  /**
   * Equal for the same percentage of the same recording, which is what distinctUntilChanged()
   * filters on; the hash uses only progress.
   */
  private static class ProgressUpdate {
    private int progress;
    private RecordingInfo recordingInfo;
    private boolean indeterminate;

    ProgressUpdate(int progress, RecordingInfo recordingInfo, boolean indeterminate) {
      this.progress = progress;
      this.recordingInfo = recordingInfo;
      this.indeterminate = indeterminate;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      ProgressUpdate update = (ProgressUpdate) o;
      // recordingInfo is compared by reference and indeterminate is ignored. So for the same
      // instance, an indeterminate 0% from uploadingStarted followed by a determinate 0% is
      // dropped as a repeat.
      return progress == update.progress && recordingInfo == update.recordingInfo;
    }


    @Override
    public int hashCode() {
      return progress;
    }
  }
}

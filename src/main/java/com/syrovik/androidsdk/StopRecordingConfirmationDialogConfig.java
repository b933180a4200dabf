/*
 * Holds four string resource ids for the stop-recording prompt and turns them into an AlertDialog
 * whose positive button runs the caller's stop action.
 */
package com.syrovik.androidsdk;

import android.app.Dialog;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import com.syrovik.androidsdk.log.ZLog;

import io.reactivex.functions.Action;

/**
 * Texts of the dialog that asks before a recording is stopped.
 */
public class StopRecordingConfirmationDialogConfig {

    /**
     * The SDK's own strings, used when an app supplies none.
     */
    public static final StopRecordingConfirmationDialogConfig DEFAULT_CONFIG = new StopRecordingConfirmationDialogConfig(
            R.string.ui_stop_recording_title, R.string.ui_stop_recording_message,
            R.string.ui_stop_recording_positive, R.string.ui_stop_recording_negative);

    @StringRes
    private final int titleId;
    @StringRes
    private final int messageId;
    @StringRes
    private final int positiveButtonId;
    @StringRes
    private final int negativeButtonId;

    public StopRecordingConfirmationDialogConfig(@StringRes int titleId, @StringRes int messageId,
                                                 @StringRes int positiveButtonId, @StringRes int negativeButtonId) {
        this.titleId = titleId;
        this.messageId = messageId;
        this.positiveButtonId = positiveButtonId;
        this.negativeButtonId = negativeButtonId;
    }

    /**
     * Builds the dialog: the positive button runs {@code stopAction}, the negative one dismisses.
     */
    @NonNull
    public static Dialog buildDialog(@NonNull Context context, @NonNull StopRecordingConfirmationDialogConfig config,
                                     @NonNull Action stopAction) {
        // The dialog is created but not shown; the caller shows it.
        return new AlertDialog.Builder(context)
                .setTitle(config.titleId)
                .setMessage(config.messageId)
                .setPositiveButton(config.positiveButtonId, (dialog, which) -> {
                    // RxJava's Action.run declares Exception, which a click listener cannot throw,
                    // so a failing stop is logged instead of crashing; AlertDialog dismisses
                    // itself after the click either way.
                    try {
                        stopAction.run();
                    } catch (Exception e) {
                        ZLog.e(e);
                    }
                })
                .setNegativeButton(config.negativeButtonId, (dialog, which) -> dialog.dismiss())
                .create();
    }
}

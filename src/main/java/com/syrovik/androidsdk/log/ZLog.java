package com.syrovik.androidsdk.log;

import android.util.Log;

import androidx.annotation.NonNull;

/**
 * SDK logging: every line goes out under one tag.
 */
public final class ZLog {
    private static final String TAG = "Syrovik";

    private ZLog() {
    }

    /**
     * For example, d("100%") logs 100% as is, while d("%d%%", 5) logs 5%.
     */
    public static void d(@NonNull String message, Object... args) {
        Log.d(TAG, format(message, args));
    }

    public static void e(@NonNull String message, Object... args) {
        Log.e(TAG, format(message, args));
    }

    /**
     * Logs the throwable's text as the message, and "null" for a null throwable.
     */
    public static void e(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable), throwable);
    }

    public static void e(Throwable throwable, @NonNull String message, Object... args) {
        Log.e(TAG, format(message, args), throwable);
    }

    /**
     * Formats only when there are arguments: a bare message may hold a '%' of its own.
     */
    private static String format(String message, Object... args) {
        return args == null || args.length == 0 ? message : String.format(message, args);
    }
}

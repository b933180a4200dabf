package com.syrovik.androidsdk.utils;

import androidx.annotation.NonNull;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date and duration texts for the screens.
 */
public final class DateTimeUtils {

    private DateTimeUtils() {
    }

    /**
     * @return "m:ss", or "h:mm:ss" from one hour on, e.g. 90000 ms gives "1:30"
     */
    @NonNull
    public static String formatDuration(long millis) {
        // Negative input clamps to 0, and part seconds are dropped: 1999 ms gives "0:01".
        long seconds = Math.max(0L, millis) / 1000L;
        long hours = seconds / 3600L;
        // Hours do not wrap at a day: 90000000 ms gives "25:00:00".
        long minutes = seconds / 60L % 60L;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60L)
                : String.format(Locale.US, "%d:%02d", minutes, seconds % 60L);
    }

    @NonNull
    public static String formatModifiedDate(@NonNull Date date) {
        // Uses the default locale and time zone.
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
    }
}

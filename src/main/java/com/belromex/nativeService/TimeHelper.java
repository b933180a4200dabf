/*
 * Date helpers for the step totals: they format a date into a key string and test whether two
 * times share a 15-minute slot, day, week or month.
 */
package com.belromex.nativeService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeHelper {

    /**
     * Returns an empty string if the date or pattern is null, and formats in English with the
     * default time zone.
     */
    public static String getSimpleDateFormat(Date date, String formatStr) {
        String formattedString = "";
        if(date != null && formatStr != null){
            SimpleDateFormat formatter = new SimpleDateFormat(formatStr, Locale.ENGLISH);
            formattedString = formatter.format(date);
        }
        return formattedString;
    }

    public static boolean isTheSameDay(Calendar a, Calendar b){
        return a.get(Calendar.YEAR)==b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR)==b.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Divides epoch milliseconds into fixed blocks, so with 900000 ms the epoch times 899999 and
     * 900000 fall in different blocks. Blocks start at multiples of the UTC epoch, not at local
     * time.
     */
    public static boolean isTheSameIntervalMinutes(Calendar a, Calendar b, long intervalMillis){
        return (a.getTimeInMillis()/intervalMillis)==(b.getTimeInMillis()/intervalMillis);
    }

    public static boolean isTheSameMonth(Calendar a, Calendar b){
        return a.get(Calendar.YEAR)==b.get(Calendar.YEAR) && a.get(Calendar.MONTH)==b.get(Calendar.MONTH);
    }

    /**
     * WEEK_OF_YEAR depends on the Calendar's locale. At the turn of the year a late December day
     * can be in week 1 of the next year, so weeks are compared within their week-year.
     */
    public static boolean isTheSameWeek(Calendar a, Calendar b){
        return a.getWeekYear()==b.getWeekYear() && a.get(Calendar.WEEK_OF_YEAR)==b.get(Calendar.WEEK_OF_YEAR);
    }

    /**
     * Changes c in place and returns it, leaving seconds and milliseconds alone. With 15, minute
     * 37 gives 37 % 15 = 7 and becomes 30.
     */
    public static Calendar roundIntervalMinutes(Calendar c, int intervalMinutes){
        int miniutesOnDesiredInterval =c.get(Calendar.MINUTE) % intervalMinutes;
        int miniutes =c.get(Calendar.MINUTE);
        c.set(Calendar.MINUTE, miniutes-miniutesOnDesiredInterval);
        return c;
    }

}

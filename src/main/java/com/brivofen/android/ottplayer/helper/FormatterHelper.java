package com.brivofen.android.ottplayer.helper;

import android.content.Context;

import com.brivofen.android.ottplayer.utils.TimeUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Shared SimpleDateFormat instances. Each call sets the current time zone (UTC for an elapsed
 * time) on the shared formatter and then formats with it. SimpleDateFormat is not thread-safe,
 * so calls should stay on one thread.
 */
public class FormatterHelper {
    /**
     * For example, 7 becomes "007" and 42 becomes "042". Numbers of three or more digits are left
     * as they are, so 1234 stays "1234".
     */
    public static final String LEADING_ZEROS_3_DIGIT_FORMAT = "%03d";
    public static final SimpleDateFormat DEFAULT_FORMAT_DATE = new SimpleDateFormat("dd.MM.yyyy");
    public static final SimpleDateFormat DEFAULT_FORMAT_DATE_SHORT = new SimpleDateFormat("dd.MM.yy");
    public static final SimpleDateFormat SHORT_FORMAT_DATE = new SimpleDateFormat("dd MMMM");
    public static final SimpleDateFormat SHORT_MONTH_FORMAT_DATE = new SimpleDateFormat("dd MMM");
    public static final SimpleDateFormat DEFAULT_FORMAT_TIME = new SimpleDateFormat("HH:mm");
    /**
     * Applied to an epoch-millis value in a non-UTC zone, the hour and minute fields can include
     * the zone offset, so this is not a pure duration.
     */
    public static final SimpleDateFormat SHORT_FORMAT_TIME = new SimpleDateFormat("mm:ss");
    public static final SimpleDateFormat MINUTES_FORMAT_TIME = new SimpleDateFormat("m");
    /**
     * Formats a duration in ms: formatElapsedTime uses it in UTC, so 90,000 ms gives "00:01:30".
     */
    public static final SimpleDateFormat ELAPSED_TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");
    public static final SimpleDateFormat FORMAT_DAY_OF_WEEK = new SimpleDateFormat("EEEE, dd.MM.yyyy");
    public static final String EUROPE_SOFIA = "Europe/Sofia";

    /**
     * Formats a number with leading zeros to at least three digits.
     *
     * @param number The number to format.
     * @return The zero-padded string.
     */
    public static String formatNumberWithLeadingZeros(int number) {
        return String.format(LEADING_ZEROS_3_DIGIT_FORMAT, number);
    }

    public static String formatTime(Date date) {
        DEFAULT_FORMAT_TIME.setTimeZone(TimeZone.getTimeZone(TimeUtil.INSTANCE.getCurrentTimeZone()));
        return DEFAULT_FORMAT_TIME.format(date);
    }

    public static String formatDate(Date date) {
        DEFAULT_FORMAT_DATE.setTimeZone(TimeZone.getTimeZone(TimeUtil.INSTANCE.getCurrentTimeZone()));
        return DEFAULT_FORMAT_DATE.format(date);
    }

    public static String formatDateShort(long date) {
        DEFAULT_FORMAT_DATE_SHORT.setTimeZone(TimeZone.getTimeZone(TimeUtil.INSTANCE.getCurrentTimeZone()));
        return DEFAULT_FORMAT_DATE_SHORT.format(date);
    }

    public static String formatDateToMinutes(long date) {
        MINUTES_FORMAT_TIME.setTimeZone(TimeZone.getTimeZone(TimeUtil.INSTANCE.getCurrentTimeZone()));
        return MINUTES_FORMAT_TIME.format(date);
    }

    public static String getDayMonthFormat(long date) {
        SHORT_FORMAT_DATE.setTimeZone(TimeZone.getTimeZone(TimeUtil.INSTANCE.getCurrentTimeZone()));
        return SHORT_FORMAT_DATE.format(date);
    }

    public static String getDayMonthFormatShort(long date) {
        SHORT_MONTH_FORMAT_DATE.setTimeZone(TimeZone.getTimeZone(TimeUtil.INSTANCE.getCurrentTimeZone()));
        return SHORT_MONTH_FORMAT_DATE.format(date);
    }

    public static String formatTime(long time) {
        DEFAULT_FORMAT_TIME.setTimeZone(TimeZone.getTimeZone(TimeUtil.INSTANCE.getCurrentTimeZone()));
        return DEFAULT_FORMAT_TIME.format(time);
    }

    public static String formatDateDayOfWeek(long date) {
        FORMAT_DAY_OF_WEEK.setTimeZone(TimeZone.getTimeZone(TimeUtil.INSTANCE.getCurrentTimeZone()));
        return FORMAT_DAY_OF_WEEK.format(date);
    }

    /**
     * Combines the day name from TimeUtil with the short date, for example "Monday, 03.06.24".
     */
    public static String formatDateDayOfWeek(long date, Context context) {
        String dayOfWeek = TimeUtil.INSTANCE.getDayOfWeek(context, date);
        String dateShort = formatDateShort(date);
        return dayOfWeek + ", " + dateShort;
    }

    public static String formatShortTime(long date) {
        DEFAULT_FORMAT_TIME.setTimeZone(TimeZone.getTimeZone(TimeUtil.INSTANCE.getCurrentTimeZone()));
        return DEFAULT_FORMAT_TIME.format(date);
    }

    public static String formatElapsedTime(long date) {
        // A duration is no point in time: a zone's offset would be added to its hours.
        ELAPSED_TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
        return ELAPSED_TIME_FORMAT.format(date);
    }

    public static String formatDate(long date) {
        DEFAULT_FORMAT_DATE.setTimeZone(TimeZone.getTimeZone(TimeUtil.INSTANCE.getCurrentTimeZone()));
        return DEFAULT_FORMAT_DATE.format(date);
    }
}

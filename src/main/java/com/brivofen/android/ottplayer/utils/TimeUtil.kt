/*
 * Converts timestamps to text and reads the current instant in a configured time zone, taken from
 * the app preference "current_timezone" with Europe/Sofia as the fallback. Each formatter builds a
 * fresh Calendar in that zone, sets it to the given epoch milliseconds and formats it with a
 * pattern from TimeUtilKt. The same instant therefore shows different wall-clock text when the
 * preference changes. Day labels come from string resources through the passed Context.
 */
package com.brivofen.android.ottplayer.utils

import android.content.Context
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.helper.FormatterHelper
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object TimeUtil {


    fun getCurrentTimeZone(): String {
        // The elvis fallback also covers a stored null, so the result is never null.
        return SharedPreferencesHelper.getAppPrefs().getString("current_timezone",EUROPE_SOFIA) ?: EUROPE_SOFIA
    }

    fun getGmT2TimeZoneInMillis(): Long {
        return getGmT2TimeZoneInMillis(null)
    }

    /**
     * Changes the zone and calendar of the given format in place, so a caller-supplied DateFormat
     * keeps them afterwards. The result is the current instant in epoch milliseconds, which the
     * zone does not alter.
     */
    fun getGmT2TimeZoneInMillis(format: DateFormat?): Long {
        val tz = TimeZone.getTimeZone(getCurrentTimeZone())
        val phoneDate = format ?: DateFormat.getInstance()
        phoneDate.timeZone = tz
        phoneDate.calendar = Calendar.getInstance(tz)
        return phoneDate.calendar.time.time
    }

    fun GetGMT2DateTimeAsString(): String {
        val format = SimpleDateFormat(DATEFORMAT)
        format.timeZone = TimeZone.getTimeZone(getCurrentTimeZone())
        return format.format(Date())
    }

    fun getDayOfWeek(context: Context,time: Long): String? {
        val gmtCal = Calendar.getInstance(TimeZone.getTimeZone(getCurrentTimeZone()), Locale.getDefault())
        gmtCal.timeInMillis = time
        val dayOfWeek = gmtCal[Calendar.DAY_OF_WEEK]
        // Maps Calendar's DAY_OF_WEEK constants to localized names; any other value gives null.
        return when (dayOfWeek) {
            Calendar.MONDAY -> {
                context.getString(R.string.monday)
            }
            Calendar.TUESDAY -> {
                context.getString(R.string.tuesday)
            }
            Calendar.WEDNESDAY -> {
                context.getString(R.string.wednesday)
            }
            Calendar.THURSDAY -> {
                context.getString(R.string.thursday)
            }
            Calendar.FRIDAY -> {
                context.getString(R.string.friday)
            }
            Calendar.SATURDAY -> {
                context.getString(R.string.saturday)
            }
            Calendar.SUNDAY -> {
                context.getString(R.string.sunday)
            }
            else -> {
                null
            }
        }
    }

    fun getDayDateMonth(context: Context, time: Long): String {
        val gmtCal = Calendar.getInstance(TimeZone.getTimeZone(getCurrentTimeZone()), Locale.getDefault())
        gmtCal.timeInMillis = time
        val today = Calendar.getInstance()
        val yesterday = Calendar.getInstance()
        yesterday.add(Calendar.DATE, -1)
        // Only the day-of-month numbers are compared, and today and yesterday use the device's
        // default zone while gmtCal uses the configured one. The first two labels start with a
        // space, and only the today label adds the recorded marker.
        return if (gmtCal[Calendar.DATE] == today[Calendar.DATE]) {
            " ${context.getString(R.string.today)}, ${FormatterHelper.getDayMonthFormat(time)} (${context.getString(R.string.recorded)})"
        } else if (gmtCal[Calendar.DATE] == yesterday[Calendar.DATE]) {
            " ${context.getString(R.string.yesterday)}, ${FormatterHelper.getDayMonthFormat(time)}"
        } else {
            "${getDayOfWeek(context, time)}, ${FormatterHelper.getDayMonthFormat(time)}"
        }
    }

    fun formatDateHHmm(time: Long): String {
        val gmtCal = Calendar.getInstance(TimeZone.getTimeZone(getCurrentTimeZone()))
        gmtCal.timeInMillis = time
        // Formats in the calendar's zone: time 0 in Europe/Sofia, two hours ahead of UTC at that
        // instant, gives 02:00.
        return android.text.format.DateFormat.format(HH_MM, gmtCal).toString()
    }

    fun formatDateHHmmss(time: Long): String {
        val gmtCal = Calendar.getInstance(TimeZone.getTimeZone(getCurrentTimeZone()))
        gmtCal.timeInMillis = time
        return android.text.format.DateFormat.format(HH_MM_SS, gmtCal).toString()
    }


    fun formatDateddMMyy(time: Long): String {
        val gmtCal = Calendar.getInstance(TimeZone.getTimeZone(getCurrentTimeZone()))
        gmtCal.timeInMillis = time
        return android.text.format.DateFormat.format(DD_MM_YY, gmtCal).toString()
    }



}

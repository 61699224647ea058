package com.brivofen.android.ottplayer.databasemodule.model

/**
 * A reminder for one programme, unique on (channelId, epgStartTime). Times are epoch seconds.
 * alarmTime is when it fires: a few minutes before the start, moved on by each snooze.
 * ReminderHelper fires the reminders getClosestReminder returns once their alarmTime is due, and
 * a reminder expires (deleteExpiredReminders) once its programme has started.
 */
data class ReminderModel(val channelId: String, val epgStartTime: Long, val title: String, val alarmTime: Long)

package com.brivofen.android.ottplayer.reminder

import android.os.Handler
import android.os.Looper

import androidx.fragment.app.FragmentActivity

import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.databasemodule.DBManager
import com.brivofen.android.ottplayer.databasemodule.IDBManager
import com.brivofen.android.ottplayer.databasemodule.model.ReminderModel
import com.brivofen.android.ottplayer.dialogfragments.newReminderConflictDialog
import com.brivofen.android.ottplayer.helper.ServerTimeHelper

/**
 * Stores reminders through IDBManager and checks them on the main looper. A reminder fires
 * REMIND_BEFORE_SECONDS before its programme starts; a snooze moves its alarm on by
 * SNOOZE_SECONDS. One due while no activity is registered fires at a later check.
 */
object ReminderHelper {
    /**
     * 15 s between checks; the due filter lets a reminder fire up to 15 s early.
     */
    private const val CHECK_INTERVAL_MS = 15000L
    private const val REMIND_BEFORE_SECONDS = 300L
    private const val SNOOZE_SECONDS = 120L

    private val handler = Handler(Looper.getMainLooper())
    private var alarmHandler: IReminderHandler? = null

    /**
     * Cancels any earlier loop first, so calling this twice still leaves a single chain of checks.
     */
    fun triggerReminderChecks(dbManager: IDBManager) {
        handler.removeCallbacksAndMessages(null)
        handler.post(object : Runnable {
            override fun run() {
                // Seconds, the same unit as alarmTime and epgStartTime.
                val now = ServerTimeHelper.getCurrentTimeInSecconds()
                dbManager.deleteExpiredReminders(now)
                // Reminders due before the next check fire now, at most one interval early.
                dbManager.getClosestReminder(now) { reminders ->
                    reminders?.filter { it.alarmTime <= now + CHECK_INTERVAL_MS / 1000 }?.forEach {
                        // Example: start 1000 and now 760 give 4 minutes.
                        alarmHandler?.onEpgStartSoon(it, (it.epgStartTime - now) / 60)
                    }
                }
                // Posted after the query call, not inside its callback, so the next check runs
                // even if the callback is late.
                handler.postDelayed(this, CHECK_INTERVAL_MS)
            }
        })
    }

    /**
     * Replaces any earlier handler; only one activity receives reminders at a time.
     */
    fun reggisterAlarmHandler(handler: IReminderHandler) {
        alarmHandler = handler
    }

    /**
     * Clears whichever handler is set, even one registered after the caller's.
     */
    fun unRegisterLastAlarmHandler() {
        alarmHandler = null
    }

    fun snoozeReminder(reminder: ReminderModel, dbManager: IDBManager) {
        // Moves the alarm on by 2 minutes.
        dbManager.snoozeReminder(reminder, SNOOZE_SECONDS)
    }

    fun deleteReminder(channelId: String, epgStartTime: Long, dbManager: IDBManager) {
        dbManager.deleteReminder(channelId, epgStartTime)
    }

    fun releaseReminderTask() {
        // Stops the check loop; triggerReminderChecks starts it again.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Removes the programme's reminder if it has one; otherwise adds it, asking first when another
     * reminder is set for the same start time (that one is then replaced).
     */
    fun handleReminderClick(epg: EPG, activity: FragmentActivity, onAdded: () -> Unit, onRemoved: () -> Unit) {
        val dbManager = DBManager.getInstance(activity.applicationContext)
        dbManager.getRemindersByChannel(epg.chan_id) { reminders ->
            if (reminders.any { it.epgStartTime == epg.start }) {
                dbManager.deleteReminder(epg.chan_id, epg.start)
                onRemoved()
                return@getRemindersByChannel
            }
            // The alarm is five minutes before the start, e.g. start 10000 gives alarmTime 9700; a
            // missing title is stored as "".
            val reminder = ReminderModel(epg.chan_id, epg.start, epg.title ?: "", epg.start - REMIND_BEFORE_SECONDS)
            // Only one reminder per start time is kept, across all channels.
            dbManager.getReminderAt(epg.start) { other ->
                if (other == null) {
                    dbManager.insertReminder(reminder)
                    onAdded()
                } else {
                    // Nothing is stored unless the user confirms; the old reminder is deleted
                    // before the new one is inserted.
                    newReminderConflictDialog(other.title) {
                        dbManager.deleteReminder(other.channelId, other.epgStartTime)
                        dbManager.insertReminder(reminder)
                        onAdded()
                    }.show(activity.supportFragmentManager, "TAG_REMINDER_CONFLICT")
                }
            }
        }
    }
}

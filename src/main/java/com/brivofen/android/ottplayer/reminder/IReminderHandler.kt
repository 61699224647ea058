package com.brivofen.android.ottplayer.reminder

import com.brivofen.android.ottplayer.databasemodule.model.ReminderModel

/**
 * The foreground activity; ReminderHelper hands it each reminder that falls due.
 */
interface IReminderHandler {
    /**
     * minutesToStart is whole minutes rounded toward zero; it is 0 when less than a minute
     * remains.
     */
    fun onEpgStartSoon(reminder: ReminderModel, minutesToStart: Long)
}

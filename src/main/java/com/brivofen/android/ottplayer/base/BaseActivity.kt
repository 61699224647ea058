/*
 * Provides a shared base for TV activities: it rescales display density before setup, turns
 * remote-control keys into menu actions, shows reminder dialogs for upcoming programmes, and runs
 * an inactivity watchdog that ends in a shutdown request. Key presses pass through
 * dispatchKeyEvent, which restarts the inactivity countdown and swallows the down events of the
 * menu keys, so only their up events reach onKeyUp. The inactivity handler, shutdown timer and
 * warning dialog are shared state: onResume arms the handler, a key press rearms it, the warning
 * starts a once-per-second timer, and onPause or any key in the dialog cancels both. Subclasses
 * may override finishActivity, shouldUseDefaultOpenMenu and playChannel.
 */
package com.brivofen.android.ottplayer.base

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.databasemodule.DBManager
import com.brivofen.android.ottplayer.databasemodule.model.ReminderModel
import com.brivofen.android.ottplayer.dialogfragments.ReminderDialogFragment
import com.brivofen.android.ottplayer.reminder.IReminderHandler
import com.brivofen.android.ottplayer.reminder.ReminderHelper
import com.brivofen.android.ottplayer.utils.LogUtils
import com.brivofen.android.ottplayer.utils.ToastUtil
import com.brivofen.android.ottplayer.utils.openMenu
import com.brivofen.android.ottplayer.utils.playEpg
import java.util.Timer
import java.util.TimerTask

/**
 * ReminderHelper reaches onEpgStartSoon only while this activity is registered with it, which
 * lasts from onResume to onPause.
 */
abstract class BaseActivity : FragmentActivity(), IReminderHandler {
    /**
     * Bound to the main looper, so posted callbacks run on the UI thread, and
     * removeCallbacksAndMessages(null) clears every pending post at once.
     */
    private var inactivityTimer: Handler? = Handler(Looper.getMainLooper())
    private var shutDownTimer: Timer? = null
    private var shutDownTimerTask: TimerTask? = null
    private var inactivityDialog: Dialog? = null
    /**
     * Incremented on the timer thread by ShutDownTimerTask and reset to 0 on the main thread by
     * cancelShutDownTimer.
     */
    private var countdownSecondsPassed = 0
    /**
     * Stops a second reminder dialog from opening while one is shown; each of the dialog's three
     * callbacks clears it again.
     */
    internal var hasReminderDialog = false

    private val receiver = ShutdownReceiver()

    override fun onCreate(savedInstanceState: Bundle?) {
        // adjust the display density to the screen height
        val metrics = DisplayMetrics()
        this.windowManager.defaultDisplay.getMetrics(metrics)
        val displayHeight = metrics.heightPixels
        val displayDensity = metrics.density

        // The rewrite is skipped only for a 1080-pixel display already at 1.5. For example, 720
        // pixels at density 2.0 becomes 1.0, 1080 at 2.0 becomes 1.5, 2160 becomes 2.2, and an
        // unlisted height such as 800 falls back to 1.5.
        if (displayHeight != 1080 || displayDensity != 1.5f) {
            metrics.density = when {
                displayHeight == 1080 -> 1.5f
                displayHeight == 720 -> 1.0f
                displayHeight >= 1920 -> 2.2f
                else -> 1.5f
            }
            // Making scaledDensity equal to density means text sizes no longer follow the user's
            // font scale.
            metrics.scaledDensity = metrics.density
            // This runs before super.onCreate, so resources loaded afterwards in this activity use
            // the changed metrics.
            this.resources.displayMetrics.setTo(metrics)
        }

        super.onCreate(savedInstanceState)
        // This is paired with unregisterReceiver in onDestroy, so the receiver stays active for
        // the whole lifetime of the activity, including while it is paused. Only this app may send
        // it: from Android 13 the receiver is not exported, before that a sender needs the app's
        // own signature permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, IntentFilter("kill_app_broadcast"), Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(receiver, IntentFilter("kill_app_broadcast"), "$packageName.permission.KILL_APP", null)
        }
    }

    protected open fun finishActivity() {
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(receiver)
    }

    override fun onResume() {
        super.onResume()
        setInactivityTimer()
        ReminderHelper.reggisterAlarmHandler(this)
    }

    override fun onPause() {
        super.onPause()
        // Because cancelShutDownTimer also clears the inactivity handler, a paused activity never
        // shows the warning; onResume arms it again.
        cancelShutDownTimer()
        ReminderHelper.unRegisterLastAlarmHandler()
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (event == null) return false
        // A subclass that returns false hands every key to the default handling here, but
        // dispatchKeyEvent still swallows the down events of the menu keys.
        if (!this.shouldUseDefaultOpenMenu()) {
            return super.onKeyUp(keyCode, event)
        }
        when (event.keyCode) {
            KeyEvent.KEYCODE_MENU,
            KeyEvent.KEYCODE_INFO,
            KeyEvent.KEYCODE_PROG_YELLOW -> {
                openMenu(this, "open_categories")
                return true
            }

            KeyEvent.KEYCODE_PROG_BLUE -> {
                openMenu(this, "open_channel_list")
                return true
            }

            KeyEvent.KEYCODE_SEARCH -> {
                openMenu(this, "open_search")
                return true
            }

            KeyEvent.KEYCODE_GUIDE,
            KeyEvent.KEYCODE_PROG_GREEN -> {
                openMenu(this, "open_epg_grid")
                return true
            }

            KeyEvent.KEYCODE_SETTINGS,
            KeyEvent.KEYCODE_PROG_RED -> {
                openMenu(this, "open_settings")
                return true
            }

            KeyEvent.KEYCODE_LANGUAGE_SWITCH -> {
                openMenu(this, "open_subs")
                return true
            }

            KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK -> {
                openMenu(this, "open_audio")
                return true
            }

            else -> return super.onKeyUp(keyCode, event)
        }
    }

    /**
     * The reset comes before the null check, so every event, both down and up, restarts the
     * three-hour countdown.
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        resetInactivityTimer()
        if (event == null) return false
        val keyCode = event.keyCode
        // Only down events are swallowed; up events reach super.dispatchKeyEvent, which delivers
        // them to onKeyUp.
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (keyCode) {
                KeyEvent.KEYCODE_MENU -> return true
                KeyEvent.KEYCODE_PROG_RED,
                KeyEvent.KEYCODE_PROG_GREEN,
                KeyEvent.KEYCODE_PROG_YELLOW,
                KeyEvent.KEYCODE_PROG_BLUE,
                KeyEvent.KEYCODE_SEARCH,
                KeyEvent.KEYCODE_INFO,
                KeyEvent.KEYCODE_GUIDE,
                KeyEvent.KEYCODE_LANGUAGE_SWITCH,
                KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK,
                KeyEvent.KEYCODE_SETTINGS -> {
                    return true
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    protected open fun shouldUseDefaultOpenMenu(): Boolean {
        return true
    }

    override fun onEpgStartSoon(reminder: ReminderModel, minutesToStart: Long) {

        val currentChannelId = ChannelController.getCurrentChannel()
        val dbManager = DBManager.getInstance(applicationContext)

        // For the channel being watched no dialog appears. With 5 minutes left the reminder is
        // snoozed; with 1 or 0 minutes left it is deleted.
        if (reminder.channelId == currentChannelId?.id) {
            if (minutesToStart > 1) {
                ReminderHelper.snoozeReminder(reminder, dbManager)
            } else {
                ReminderHelper.deleteReminder(reminder.channelId, reminder.epgStartTime, dbManager)
            }
            return
        }

        // The fragment and its callbacks are built on every call, but it is shown only when no
        // reminder dialog is open. A reminder that arrives during an open dialog is neither
        // snoozed nor deleted here.
        val reminderFragment =
            ReminderDialogFragment.newInstance(reminder.title, minutesToStart)
        reminderFragment.onPlayChannelClick = {
            playChannel(reminder.channelId)
            ReminderHelper.deleteReminder(reminder.channelId, reminder.epgStartTime, dbManager)
            hasReminderDialog = false
        }
        reminderFragment.onSnoozeClick = {
            ReminderHelper.snoozeReminder(reminder, dbManager)
            hasReminderDialog = false
        }
        // Dismissing deletes the reminder outright rather than snoozing it, and a toast confirms
        // the removal.
        reminderFragment.onDismissListener = {
            ToastUtil.showStyledToastMessage(this, getString(R.string.reminder_removed))
            ReminderHelper.deleteReminder(reminder.channelId, reminder.epgStartTime, dbManager)
            hasReminderDialog = false
        }

        if (!hasReminderDialog) {
            reminderFragment.show(supportFragmentManager,
                "TAG_REMINDER_DIALOG")
            hasReminderDialog = true
        }
    }

    protected open fun playChannel(chanId: String?) {
        // The current activity finishes before playback of the channel is requested.
        finish()
        playEpg(this, chanId)
    }

    private fun setInactivityTimer() {
        // warn after three hours without key input
        inactivityTimer?.postDelayed({
            showInactivityWarning()
        }, 10800000L)
    }

    private fun resetInactivityTimer() {
        // After the clear, exactly one warning post stays queued.
        inactivityTimer?.removeCallbacksAndMessages(null)
        setInactivityTimer()
    }

    private fun startShutDownTimer() {
        // A new Timer is created each time because a cancelled java.util.Timer cannot schedule
        // again; the first run comes one second after the warning appears.
        shutDownTimer = Timer()
        shutDownTimerTask = ShutDownTimerTask()
        shutDownTimer?.schedule(shutDownTimerTask, 1000, 1000)
    }

    private fun cancelShutDownTimer() {
        // Resetting here makes the next warning count down from 60 again.
        countdownSecondsPassed = 0
        shutDownTimerTask?.cancel()
        shutDownTimer?.cancel()
        shutDownTimer?.purge()
        inactivityTimer?.removeCallbacksAndMessages(null)
    }

    private inner class ShutDownTimerTask : TimerTask() {
        override fun run() {
            // The task runs once per second on the one timer, so this counter climbs from 0; the
            // shutdown request fires on the 62nd run, after the dialog has shown 60 down to 0, and
            // the task then stops.
            if (countdownSecondsPassed == 61) {
                // Cancelling the task stops further runs, so the shutdown request is sent once.
                cancel()
                try {
                    // Started from the timer thread with FLAG_ACTIVITY_NEW_TASK; any exception
                    // from startActivity is logged and the countdown simply ends.
                    val intent = Intent("android.intent.action.ACTION_REQUEST_SHUTDOWN")
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                } catch (e: Exception) {
                    LogUtils.LOGD("exception " + e.message)
                    e.printStackTrace()
                }
            } else {
                updateInactivityTime((60 - countdownSecondsPassed).toString())
                countdownSecondsPassed++
            }
        }
    }

    fun updateInactivityTime(newTime: String) {
        // The timer calls this from its background thread, so the view update is posted to the UI
        // thread.
        this.runOnUiThread {
            inactivityDialog?.findViewById<TextView>(R.id.tv_inactivity_dialog_time_remaining)!!.text =
                newTime
        }
    }

    private fun showInactivityWarning() {
        this.runOnUiThread(java.lang.Runnable {
            // Prevents a dialog from being attached to an activity that is already closing.
            if (isFinishing) {
                return@Runnable
            }
            inactivityDialog = Dialog(this@BaseActivity)
            inactivityDialog?.setContentView(R.layout.inactivity_waring_layout)
            inactivityDialog?.setTitle(R.string.inactivity_warning_title)

            val cancelButton =
                inactivityDialog?.findViewById<Button>(R.id.inactivity_button_cancel)
            // Focus starts on the cancel button, but dismissal comes from the key listener, not
            // from a click handler.
            cancelButton?.requestFocus()

            // Key events inside the dialog do not pass through the activity's dispatchKeyEvent, so
            // this listener rearms the watchdog itself. It consumes every key, and the first press
            // dismisses the dialog and stops the countdown.
            inactivityDialog?.setOnKeyListener { dialog, keyCode, event ->
                runOnUiThread {
                    inactivityDialog?.dismiss()
                    cancelShutDownTimer()
                    resetInactivityTimer()
                }
                true
            }

            inactivityDialog?.show()

            // The countdown starts only after the dialog is shown, so the first update shows 60 in
            // a dialog that already exists.
            startShutDownTimer()
        })
    }

    inner class ShutdownReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Broadcasts with any other action are ignored; finishActivity lets a subclass replace
            // the plain finish.
            if (intent?.action == "kill_app_broadcast") {
                finishActivity()
            }
        }
    }
}

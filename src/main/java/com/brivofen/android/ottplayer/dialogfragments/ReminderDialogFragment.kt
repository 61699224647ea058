/*
 * Shows a due reminder with three actions: play the channel, snooze, or cancel the reminder.
 * newInstance stores the title and the minutes to start in the arguments. onCreateView reads them
 * back, wires the buttons and calls update to write the message and focus the go-to button. Each
 * button runs its callback before dismissing, and snooze and cancel also show a toast.
 * onDismissListener runs for the cancel button and also for a back-press or outside-touch cancel
 * through onCancel, so the caller sees one event for both paths.
 */
package com.brivofen.android.ottplayer.dialogfragments

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.utils.ToastUtil
import com.brivofen.android.ottplayer.views.MontserratTextView

class ReminderDialogFragment : DialogFragment() {

    var onSnoozeClick: (() -> Unit)? = null
    var onPlayChannelClick: (() -> Unit)? = null
    var onDismissListener: (() -> Unit)? = null

    /**
     * These are kept as fields so update can reach the views after inflation, and each stays null
     * until onCreateView runs.
     */
    private var goToButton: Button? = null
    private var snoozeButton: Button? = null
    private var messageTv: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.reminder_dialog_fragment, container, false)
        goToButton = view.findViewById(R.id.reminder_dialog_btn_go_to)
        snoozeButton = view.findViewById(R.id.reminder_dialog_btn_snooze)
        val cancelButton: Button = view.findViewById(R.id.reminder_dialog_btn_cancel)
        messageTv = view.findViewById<MontserratTextView>(R.id.reminder_dialog_tv_message)
        initButton(goToButton)
        initButton(snoozeButton)
        initButton(cancelButton)
        goToButton?.setOnClickListener {
            onPlayChannelClick?.invoke()
            dismiss()
        }
        snoozeButton?.setOnClickListener {
            onSnoozeClick?.invoke()
            dismiss()
            context?.let { context ->
                ToastUtil.showStyledToastMessage(context, getString(R.string.reminer_postponed))
            }
        }
        cancelButton.setOnClickListener {
            onDismissListener?.invoke()
            dismiss()
            context?.let { context ->
                ToastUtil.showStyledToastMessage(context, getString(R.string.reminder_removed))
            }
        }
        // These keys must match the ones newInstance writes.
        val title = arguments?.getString("KEY_PROGRAM_TITLE")
        // Missing arguments give 0, which selects the "now" message.
        val minutesToProgramStart = arguments?.getLong("KEY_MINUTES_TO_PROGRAM_START") ?: 0L
        update(title, minutesToProgramStart)
        return view
    }

    /**
     * onCancel fires on back-press or an outside touch, not on dismiss(), so the cancel button
     * does not trigger this a second time.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        onDismissListener?.invoke()
    }

    private fun update(programTitle: String?, minutesToProgramStart: Long) {
        // Zero or a negative count, such as -3, uses the "now" text. A count of 15 uses
        // message_reminder with "15" inserted as a string.
        val message = if (minutesToProgramStart <= 0) {
            getString(R.string.message_reminder_now, programTitle)
        } else {
            getString(R.string.message_reminder, programTitle, minutesToProgramStart.toString())
        }
        messageTv?.text = message
        // Play becomes the default choice each time the message is set.
        goToButton?.requestFocus()
    }

    private fun initButton(button: Button?) {
        button?.setOnFocusChangeListener { v, hasFocus ->
            v.setBackgroundResource(if (hasFocus) R.drawable.login_button_active else R.drawable.button_install_unactive)
        }
    }

    companion object {
        /**
         * The callbacks are not stored in the bundle, so the caller assigns them after this call
         * and before the dialog is shown.
         */
        fun newInstance(programTitle: String, minutesToProgramStart: Long): ReminderDialogFragment {
            val fragment = ReminderDialogFragment()
            fragment.arguments = Bundle().apply {
                putString("KEY_PROGRAM_TITLE", programTitle)
                putLong("KEY_MINUTES_TO_PROGRAM_START", minutesToProgramStart)
            }
            return fragment
        }
    }

}

/*
 * Asks whether to replace a conflicting reminder. The factory puts the program title in the
 * arguments bundle and keeps the OK callback in a field. onCreateView inflates the view, wires the
 * yes and cancel buttons and fills the message from that title. Yes runs the callback, closes the
 * dialog and shows a success toast, while cancel only closes it. A fragment recreated by the
 * system is built without the factory, so its callback is null and yes then only closes and
 * toasts.
 */
package com.brivofen.android.ottplayer.dialogfragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.DialogFragment
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.utils.ToastUtil
import com.brivofen.android.ottplayer.views.MontserratTextView

fun newReminderConflictDialog(
    conflictingProgramTitle: String,
    onOkListener: () -> Unit
): ReminderConflictDialogFragment {
    val fragment = ReminderConflictDialogFragment()
    fragment.arguments = Bundle().apply {
        putString(KEY_CONFLICTING_PROGRAM_TITLE, conflictingProgramTitle)
    }
    fragment.onOkListener = onOkListener
    return fragment
}

/**
 * The factory and onCreateView must use this same key for the title.
 */
private const val KEY_CONFLICTING_PROGRAM_TITLE = "KEY_CONFLICTING_PROGRAM_TITLE"

class ReminderConflictDialogFragment : DialogFragment() {

    internal var onOkListener: (() -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.reminder_conflict_dialog_fragment, container, false)

        view.findViewById<Button>(R.id.reminder_conflict_dialog_btn_yes).apply {
            setOnClickListener {
                onOkListener?.invoke()
                dismiss()
                // The toast runs after dismiss and needs a context, and the let skips the toast
                // when the fragment has none.
                this@ReminderConflictDialogFragment.context?.let { ToastUtil.showStyledToastMessage(it, getString(R.string.replace_reminer_success)) }
            }
            initButton(this)
        }

        view.findViewById<Button>(R.id.reminder_conflict_dialog_btn_cancel).apply {
            setOnClickListener { dismiss() }
            initButton(this)
            // Cancel takes the first focus, so an immediate select press keeps the existing
            // reminder.
            requestFocus()
        }

        view.findViewById<MontserratTextView>(R.id.reminder_conflict_dialog_tv_message).apply {
            // Without arguments the message keeps the text from the layout.
            arguments?.let { args ->
                this.text = getString(R.string.message_conflicting_reminder, args.getString(KEY_CONFLICTING_PROGRAM_TITLE))
            }
        }

        return view
    }

    private fun initButton(button: Button) {
        // Focus swaps between two backgrounds, which is the only mark of the selected button in
        // this view.
        button.setOnFocusChangeListener { v, hasFocus -> v.setBackgroundResource(if (hasFocus) R.drawable.login_button_active else R.drawable.button_install_unactive) }
    }

}

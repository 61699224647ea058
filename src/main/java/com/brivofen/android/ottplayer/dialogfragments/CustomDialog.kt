/*
 * Shows a two-button confirmation dialog and passes each button press to a callback that receives
 * the dialog itself. The "Restore dialog" argument chooses the layout. The caller sets the
 * listeners before showing the dialog, and onCreateView inflates the view and wires both buttons.
 */
package com.brivofen.android.ottplayer.dialogfragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.DialogFragment
import com.brivofen.android.ottplayer.R

class CustomDialog : DialogFragment() {
    var positiveClickListener: ((CustomDialog) -> Unit)? = null
    var negativeClickListener: ((CustomDialog) -> Unit)? = null

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Only an explicit true selects the restore layout, so missing arguments or a missing key
        // fall back to the standard layout.
        val view = if (arguments?.getBoolean("Restore dialog") == true) {
            inflater.inflate(R.layout.custom_restore_settings_dialog, container, false)
        } else {
            inflater.inflate(R.layout.custom_layout_dialog, container, false)
        }
        initButtons(view)
        return view
    }



    private fun initButtons(view: View) {
        var btnOk: Button = view.findViewById(R.id.logout_btn_ok)
        var btnCancel: Button = view.findViewById(R.id.logout_btn_exit)
        btnCancel.requestFocus()

        btnCancel.setOnClickListener { dismiss() }
        // OK never closes the dialog by itself, so the positive callback must dismiss it if
        // needed.
        btnOk.setOnClickListener { positiveClickListener?.invoke(this) }
        // Without a negative listener cancel keeps closing the dialog.
        btnCancel.setOnClickListener { negativeClickListener?.invoke(this) ?: dismiss() }
    }
}

/*
 * Shows throttled toasts and a small bottom-corner dialog that collects up to three channel digits
 * from number keys. State lives in this object: the last toast time, the current dialog and the
 * digits typed so far, which dismissDialog clears. Building the dialog must follow an order.
 * Window setup comes before show, because a window feature can only be requested before content is
 * added. Size and message styling come after show, when the message view exists.
 */
package com.brivofen.android.ottplayer.utils

import android.app.AlertDialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.KeyEvent
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.helper.DPadKeyHelper

object ToastUtil {

    var toastTimestamp = 0L
    var toastDuration = 2000 // ms

    /**
     * Offsets and size, in pixels, for the channel-number dialog window; x and y count from the
     * bottom-start corner set by gravity.
     */
    var channelDialogX = 100
    var channelDialogY = 40
    var channelDialogHeight = 100
    var channelDialogWidth = 280

    fun showStyledToastMessage(context: Context, message: String) {
        // Calls within toastDuration of the last shown toast are dropped, not queued: after a
        // toast at 0 ms, a call at 1500 ms is ignored and one at 2001 ms shows.
        if (System.currentTimeMillis() - toastTimestamp > toastDuration) {
            toastTimestamp = System.currentTimeMillis()
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }

    var channelMenuNumberDialog: AlertDialog? = null
    var selectedChannelNumber: String = ""

    fun showRectangularDialogChangingText(message: String, context: Context)  {
        selectedChannelNumber = message
        channelMenuNumberDialog = AlertDialog.Builder(context).setMessage(message).create()
        modifyAlertDialogLayout(context, channelMenuNumberDialog)
        channelMenuNumberDialog?.setOnKeyListener { dialog, keyCode, event ->
            if (event.action == KeyEvent.ACTION_UP) {
                // The initial message counts toward the three-character limit: starting from "1",
                // pressing 2 then 3 shows "123", and later digits are ignored.
                if (DPadKeyHelper.isNumberKeyEvent(keyCode) && selectedChannelNumber.length < 3) {
                    val numberString =
                        DPadKeyHelper.getDigit(keyCode).toString()
                    selectedChannelNumber += numberString
                    channelMenuNumberDialog?.setMessage(selectedChannelNumber)
                }
            }
            // Returning false leaves the key unconsumed, so other handlers still receive it.
            false
        }

        channelMenuNumberDialog?.show()
        channelMenuNumberDialog?.window?.setLayout(channelDialogWidth,channelDialogHeight)
        modifyAlertDialogTextView(channelMenuNumberDialog)
    }

    private fun modifyAlertDialogLayout(context: Context, channelMenuNumberDialog: AlertDialog?) {
        val wmlp: WindowManager.LayoutParams? = channelMenuNumberDialog?.window?.attributes
        wmlp?.gravity = Gravity.BOTTOM or Gravity.START
        wmlp?.x = channelDialogX
        wmlp?.y = channelDialogY
        // Clearing the dim flag keeps the content behind the dialog fully visible.
        channelMenuNumberDialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        channelMenuNumberDialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        channelMenuNumberDialog?.window?.setBackgroundDrawable(
            ColorDrawable(
                ContextCompat.getColor(
                    context,
                    R.color.channel_row_background_selected
                )
            )
        )
    }

    private fun modifyAlertDialogTextView(channelMenuNumberDialog: AlertDialog?) {
        val dialogMessage: TextView? = channelMenuNumberDialog?.findViewById(android.R.id.message)
        dialogMessage?.gravity = Gravity.CENTER
        dialogMessage?.setPadding(0, 0, 0, 0)
        dialogMessage?.textSize = 20f
        dialogMessage?.setScroller(null)
        dialogMessage?.setTextColor(
            ContextCompat.getColor(
                dialogMessage.context,
                R.color.white
            )
        )
    }

    fun dismissDialog() {
        selectedChannelNumber = ""
        channelMenuNumberDialog?.dismiss()
        channelMenuNumberDialog = null
    }

}

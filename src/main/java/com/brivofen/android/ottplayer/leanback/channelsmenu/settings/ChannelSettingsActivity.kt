/*
 * Hosts one channel settings screen chosen by an int extra. The reorder, visibility and locked
 * choices each set a title and a bolded "press OK" instruction and add their grid to the
 * container; the account choice shows a logout confirmation dialog instead. Logout blanks the
 * stored username and token and returns to LoginActivity. Key dispatch is specialised for the
 * reorder grid: in reorder mode digits are applied after a pause, other keys are throttled and
 * Back restores the order, while outside reorder mode only up/down scrolling is throttled.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.google.firebase.perf.FirebasePerformance
import com.brivofen.android.ottplayer.LoginActivity
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.dialogfragments.CustomDialog
import com.brivofen.android.ottplayer.helper.DPadKeyHelper
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper
import com.brivofen.android.ottplayer.leanback.activity.LeanbackActivity
import com.brivofen.android.ottplayer.utils.SecuredSharedPrefsHelper
import com.brivofen.android.ottplayer.utils.ToastUtil
import com.brivofen.android.ottplayer.views.MontserratTextView

class ChannelSettingsActivity: LeanbackActivity() {
    /**
     * Stays null for the account choice, so nothing is added to the container; dispatchKeyEvent
     * reads it to decide whether reorder handling applies.
     */
    var viewToOpen: View? = null
    /**
     * Time in milliseconds of the last key event let through, shared by the up/down throttle and
     * the reorder-mode throttle.
     */
    var lastPerformedClick: Long = 0
    /**
     * Main-thread handler that holds at most one pending number selection, since each digit clears
     * it before posting.
     */
    private val selectByNumberChannelMenuHandler: Handler = Handler(Looper.getMainLooper())
    
    override fun onCreate(savedInstanceState: Bundle?) {
        // The performance trace spans all of onCreate, including building the chosen grid.
        val myTrace = FirebasePerformance.startTrace("Channel Settings")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        
        when (intent.getIntExtra(INTENT_SETTINGS_KEY, 0)) {
            REORDER_CARD_ID -> {
                viewToOpen = startChannelReorderState()
            }
            VISIBILITY_CARD_ID -> {
                viewToOpen = startChannelVisibilityState()
            }
            LOCKED_CARD_ID -> {
                viewToOpen = startChannelLockedState()
            }
            ACOUNT_CARD_ID -> {
                showCustomDialog()
            }
            else -> ReorderChannelsGridView(this)
        }
        
        if (viewToOpen != null) {
            val activityContainer = findViewById<FrameLayout>(R.id.settings_activity_container)
            activityContainer.addView(viewToOpen)
        }
        myTrace.stop()
    }
    
    private fun startChannelReorderState(): View? {
        val settingsInstruction = findViewById<MontserratTextView>(R.id.settingsInfo)
        settingsInstruction.setText(getInstructionText(resources?.getString(R.string.settings_reorder_info_text)), TextView.BufferType.SPANNABLE)
        
        val settingsTitle = findViewById<MontserratTextView>(R.id.settingsTitle)
        settingsTitle.text = resources?.getString(R.string.settings_reorder_title_text)
        
        return ReorderChannelsGridView(this)
    }
    
    private fun startChannelVisibilityState(): View? {
        val settingsInstruction = findViewById<MontserratTextView>(R.id.settingsInfo)
        settingsInstruction.setText(getInstructionText(resources?.getString(R.string.settings_visibility_info_text)), TextView.BufferType.SPANNABLE)
        
        val settingsTitle = findViewById<MontserratTextView>(R.id.settingsTitle)
        settingsTitle.text = resources?.getString(R.string.settings_visibility_title_text)
        
        return VisibilityGridView(this)
    }
    
    private fun startChannelLockedState(): View? {
        val settingsInstruction = findViewById<MontserratTextView>(R.id.settingsInfo)
        settingsInstruction.setText(getInstructionText(resources?.getString(R.string.settings_locked_info_text)), TextView.BufferType.SPANNABLE)
        
        val settingsTitle = findViewById<MontserratTextView>(R.id.settingsTitle)
        settingsTitle.text = resources?.getString(R.string.settings_locked_title_text)
        
        return LockedGridView(this)
    }
    
    private fun showCustomDialog() {
        // Create an instance of the dialog fragment and show it
        val dialog = CustomDialog()
        // Cancel goes back through the dispatcher and leaves the screen; confirm dismisses the
        // dialog before logging out.
        dialog.negativeClickListener = { this.onBackPressedDispatcher.onBackPressed() }
        dialog.positiveClickListener = {
            dialog.dismiss()
            logout()
        }
        val constraintLayout = findViewById<ConstraintLayout>(R.id.activity_settings_layout)
        constraintLayout.setBackgroundColor(Color.TRANSPARENT)
        dialog.show(supportFragmentManager, "LogoutDialog")
    }
    
    internal fun logout() {
        val appPrefs = SharedPreferencesHelper.getAppPrefs()
        // Username and token are both overwritten before LoginActivity is started.
        SecuredSharedPrefsHelper.putSecureString("loginUsername", null, this, appPrefs)
        SecuredSharedPrefsHelper.putSecureString("login_token", "", this, appPrefs)
        val intent = Intent(this, LoginActivity::class.java)
        // CLEAR_TOP with SINGLE_TOP reuses an existing LoginActivity in the task and finishes the
        // activities above it, rather than stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        startActivity(intent)
    }
    
    /**
     * Yields settings_press, a space, the ok string in bold, then infoText appended with no
     * separator.
     */
    private fun getInstructionText(infoText: String?): Spannable {
        val spannableString = SpannableString(resources?.getString(R.string.ok))
        val boldSpan = StyleSpan(Typeface.BOLD)
        val ssBuilder = SpannableStringBuilder()
        ssBuilder.append(resources?.getString(R.string.settings_press))
        ssBuilder.append(" ")
        ssBuilder.append(spannableString, boldSpan, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        ssBuilder.append(infoText)
        return ssBuilder
    }

    /**
     * Only the reorder grid gets custom handling. In reorder mode, digit keys go to the number
     * handler and every other key goes through the reorder throttle.
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        if (viewToOpen is ReorderChannelsGridView) {
            val currentView = viewToOpen as ReorderChannelsGridView
            if (currentView.isReorderMode) {
                return if (DPadKeyHelper.isNumberKeyEvent(event?.keyCode ?: 0)) {
                    handleNumberEventReorder(event, currentView)
                } else {
                    handleEventInReorderMode(event, currentView)
                }
            } else if (isUpOrDown(event)) {
                return handleUpOrDownScroll(event)
            }
        }
        return super.dispatchKeyEvent(event)
    }
    
    private fun handleNumberEventReorder(event: KeyEvent?, currentView: ReorderChannelsGridView): Boolean {
        // Only the key release is acted on; the press returns false without reaching
        // super.dispatchKeyEvent.
        if (event == null || event.action != KeyEvent.ACTION_UP) {
            return false
        }
        // KEYCODE_0..9 and KEYCODE_NUMPAD_0..9 give the digit typed, e.g. key code 12 gives "5".
        val number = DPadKeyHelper.getDigit(event.keyCode).toString()
        ToastUtil.showRectangularDialogChangingText(number, this)
        // Clearing pending callbacks first makes this a debounce. Typing 1 then 2 within 1.5 s
        // cancels the first callback, and only the one posted after the last digit runs, reading
        // ToastUtil.selectedChannelNumber at that moment.
        selectByNumberChannelMenuHandler.removeCallbacksAndMessages(null)
        selectByNumberChannelMenuHandler.postDelayed({
            val selectedNumber: Int = Integer.valueOf(ToastUtil.selectedChannelNumber)
            currentView.onNumberEvent(selectedNumber)
            ToastUtil.dismissDialog()
        }, 1500L)
        return true
    }

    private fun handleUpOrDownScroll(event: KeyEvent?): Boolean {
        // With the last accepted event at 1000 ms, an event at 1200 ms (200 < 360) is consumed and
        // dropped, while one at 1400 ms passes and becomes the new timestamp. Presses and releases
        // both count, so a release arriving soon after its press is swallowed.
        if (System.currentTimeMillis() - lastPerformedClick < 360L) {
            return true
        }
        lastPerformedClick = System.currentTimeMillis()
        return super.dispatchKeyEvent(event)
    }
    
    private fun handleEventInReorderMode(event: KeyEvent?, currentView: ReorderChannelsGridView): Boolean {
        val timeDiff = System.currentTimeMillis() - lastPerformedClick
        // A held key (repeatCount above 0) needs 800 ms since the last accepted event, a first
        // up/down press needs 360 ms, and any other key needs 80 ms.
        val hoverKeyTimeThreshold = if ((event?.repeatCount ?: 0) > 0) {
            800L
        } else if (isUpOrDown(event)) {
            360L
        } else {
            80L
        }
        // This reads as (repeat and up/down) or too soon, so a held up or down key is always
        // consumed whatever the elapsed time. For example, a right press 50 ms after the last
        // accepted event is dropped, while one at 100 ms passes.
        if ((event?.repeatCount ?: 0) > 0 && isUpOrDown(event) || timeDiff < hoverKeyTimeThreshold) {
            return true
        }
        lastPerformedClick = System.currentTimeMillis()
        // Back only leaves reorder mode after passing the throttle. It restores the unsaved order
        // before clearing the flag and is consumed here rather than passed to super.
        if (event != null && event.keyCode == KeyEvent.KEYCODE_BACK) {
            currentView.restoreChannelOrderIfNotSaved()
            currentView.isReorderMode = false
            return true
        }
        return super.dispatchKeyEvent(event)
    }
    
    private fun isUpOrDown(event: KeyEvent?): Boolean {
        return DPadKeyHelper.isDownNavigationEvent(event?.keyCode) || DPadKeyHelper.isUpNavigationEvent(event?.keyCode)
    }
}

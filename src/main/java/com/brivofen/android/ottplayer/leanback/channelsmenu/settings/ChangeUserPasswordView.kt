/*
 * Builds the account password-change form inside an AbstractChangeChooser. It labels three masked
 * text fields (old, new and repeat) and wires one editor-action listener to all of them. Next or
 * Done on an empty focused field keeps input on that field and shows a hint toast, while Done on a
 * filled field sends the three values through MHApi. On success the stored login token is blanked
 * and the hosting screen may close, and two server subcodes map to mismatch toasts. Key dispatch
 * restarts input on a focused field when one particular keyboard is detected.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

import android.content.Context
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.provider.Settings
import android.text.InputType
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.ChangeUserPasswordRequest
import com.brivofen.android.ottplayer.backend.service.ARestService
import com.brivofen.android.ottplayer.backend.service.MHApi
import com.brivofen.android.ottplayer.backend.service.SubCodeException
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper
import com.brivofen.android.ottplayer.utils.SecuredSharedPrefsHelper
import com.brivofen.android.ottplayer.utils.ToastUtil

import java.util.Locale

import retrofit2.Call

class ChangeUserPasswordView(context: Context) : AbstractChangeChooser(context) {
    private lateinit var imm: InputMethodManager
    /**
     * Shared by all three fields. Next or Done on an empty focused field restarts input on that
     * field and consumes the action, so focus stays put while isPasswordFieldEmpty shows the hint.
     * Otherwise Done submits the form and still returns false, letting TextView apply its default
     * Done handling; a non-empty Next also returns false, so focus moves on.
     */
    private val mOnEditorActionListener = TextView.OnEditorActionListener { v: TextView, actionId: Int, _: KeyEvent? ->
        var handled = false
        if ((actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) && isPasswordFieldEmpty()) {
            imm.restartInput(v)
            handled = true
        } else if (actionId == EditorInfo.IME_ACTION_DONE) {
            handleChangeButtonPressed()
        }
        handled
    }
    /**
     * Both flags are set once in init from the system default input method, and only
     * isLeanKeyKeyboard is read later, by dispatchKeyEvent.
     */
    private var isLeanKeyKeyboard = false
    private var isAospKeyboard = false

    init {
        imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // DEFAULT_INPUT_METHOD holds a component id of the form package/class, so a match on the
        // package plus slash identifies the keyboard. Lowercasing with Locale.ROOT keeps the check
        // independent of device language, and a null value leaves both flags false.
        val defaultInputMethod = Settings.Secure.getString(context.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)
        if (defaultInputMethod != null) {
            val inputMethod = defaultInputMethod.lowercase(Locale.ROOT)
            if (inputMethod.startsWith("com.liskovsoft.leankeyboard/")) {
                isLeanKeyKeyboard = true
            } else if (inputMethod.startsWith("com.android.inputmethod.latin/")) {
                isAospKeyboard = true
            }
        }
        // imm and the keyboard flags are assigned before initialize() is called, so anything it
        // triggers can already use them.
        initialize()
    }
    
    override fun setTitles(rootView: View) {
        val ssb = SpannableStringBuilder()
        ssb.append(resources.getString(R.string.account_pass_change_info))
        // Only the info text gets the smaller size, because the span ends at textLength, which is
        // taken before the separator and title are appended. With a 40-character info text the
        // span covers 0 to 40, and the blank lines and uppercased old-password title keep the
        // view's own size.
        val textLength = ssb.length
        ssb.append("\n \n ")
        ssb.setSpan(AbsoluteSizeSpan(resources.getDimensionPixelSize(R.dimen.settings_password_info_text_size)), 0, textLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        ssb.append(resources.getString(R.string.settings_title_old_pass).uppercase(Locale.getDefault()))
        val oldPinTitleTextView = findViewById<TextView>(R.id.changePinOldTitle)
        oldPinTitleTextView.setText(ssb, TextView.BufferType.SPANNABLE)
        val newPinTitleTextView = findViewById<TextView>(R.id.changePinNewTitle)
        newPinTitleTextView.text = resources.getString(R.string.settings_title_new_pass)
        val repeatPinTitleTextView = findViewById<TextView>(R.id.changePinRepeatTitle)
        repeatPinTitleTextView.text = resources.getString(R.string.settings_title_repeat_pass)
    }

    override fun initInputFields(rootView: View) {
        // Masked text input with suggestions switched off, so typed characters are hidden and the
        // keyboard offers no suggestions.
        val passwordInputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        val oldPinEditText = findViewById<EditText?>(R.id.oldPinEditText)
        oldPinEditText?.inputType = passwordInputType
        val newPinEditText = findViewById<EditText?>(R.id.newPinEditText)
        newPinEditText?.inputType = passwordInputType
        val repeatPinEditText = findViewById<EditText?>(R.id.repeatPinEditText)
        repeatPinEditText?.inputType = passwordInputType
        // The first two fields advance with Next and the last ends with Done; the listener submits
        // only on Done, so only the repeat field triggers the request.
        findViewById<EditText>(R.id.oldPinEditText).imeOptions = EditorInfo.IME_ACTION_NEXT
        findViewById<EditText>(R.id.newPinEditText).imeOptions = EditorInfo.IME_ACTION_NEXT
        findViewById<EditText>(R.id.repeatPinEditText).imeOptions = EditorInfo.IME_ACTION_DONE
        findViewById<EditText>(R.id.oldPinEditText).setOnEditorActionListener(mOnEditorActionListener)
        findViewById<EditText>(R.id.newPinEditText).setOnEditorActionListener(mOnEditorActionListener)
        findViewById<EditText>(R.id.repeatPinEditText).setOnEditorActionListener(mOnEditorActionListener)
    }

    override val viewTitle: String get() {
        return resources.getString(R.string.settings_change_password_title)
    }

    override val viewImage: Drawable? get() {
        return ContextCompat.getDrawable(context, R.drawable.ic_password_focus)
    }

    override fun handleChangeButtonPressed() {
        // Each field's raw text goes into the request in old, new, repeat order. New and repeat
        // are not compared here; a mismatch is reported only through the failure subcodes handled
        // below.
        val credentials = ChangeUserPasswordRequest(findViewById<EditText>(R.id.oldPinEditText).text?.toString(),
                findViewById<EditText>(R.id.newPinEditText).text?.toString(),
                findViewById<EditText>(R.id.repeatPinEditText).text?.toString())
        MHApi.getInstance().changeUserPassword(object : ARestService.WrapperCallback<Void?> {
            override fun success(response: Void?) {
                ToastUtil.showStyledToastMessage(context, context.getString(R.string.account_pass_change_success))
                val appPrefs: SharedPreferences = SharedPreferencesHelper.getAppPrefs()
                // On success the stored login token is overwritten with an empty string in the
                // secure prefs, and the screen is closed when hosted by GlobalSettingsActivity.
                SecuredSharedPrefsHelper.putSecureString("login_token", "", context, appPrefs)
                if (context is GlobalSettingsActivity) {
                    (context as GlobalSettingsActivity).onBackPressedDispatcher.onBackPressed()
                }
            }

            // Only a SubCodeException with subcode 200019 or 200003 shows a message (old-password
            // mismatch or new-password mismatch). Any other subcode or failure type ends silently.
            override fun failure(call: Call<Void?>, t: Throwable) {
                if (t is SubCodeException) {
                    when (t.subcode) {
                        200019 -> ToastUtil.showStyledToastMessage(context, context.getString(R.string.old_pass_dont_match))
                        200003 -> ToastUtil.showStyledToastMessage(context, context.getString(R.string.passwords_dont_match))
                    }
                }
            }
        }, credentials)
    }

    /**
     * Checks only the focused field, testing old, new and repeat in that order, and reports false
     * when none is focused. A true result also shows the matching hint toast, so callers get a
     * user message as a side effect.
     */
    override fun isPasswordFieldEmpty(): Boolean {
        var isPasswordFieldEmpty = false
        isPasswordFieldEmpty = if (findViewById<EditText?>(R.id.oldPinEditText) != null && findViewById<EditText>(R.id.oldPinEditText).isFocused) {
            val oldPassword = findViewById<EditText>(R.id.oldPinEditText).text
            oldPassword == null || oldPassword.length == 0
        } else if (findViewById<EditText?>(R.id.newPinEditText) != null && findViewById<EditText>(R.id.newPinEditText).isFocused) {
            val newPassword = findViewById<EditText>(R.id.newPinEditText).text
            newPassword == null || newPassword.length == 0
        } else if (findViewById<EditText?>(R.id.repeatPinEditText) != null && findViewById<EditText>(R.id.repeatPinEditText).isFocused) {
            val repeatedPassword = findViewById<EditText>(R.id.repeatPinEditText).text
            repeatedPassword == null || repeatedPassword.length == 0
        } else {
            false
        }
        if (isPasswordFieldEmpty) {
            showPasswordToast()
        }
        return isPasswordFieldEmpty
    }

    /**
     * Picks the hint for the focused field in the same order as isPasswordFieldEmpty, falling back
     * to please_enter_pass when none of the three has focus.
     */
    private fun showPasswordToast() {
        val toastTextId: Int
        toastTextId = if (findViewById<EditText?>(R.id.oldPinEditText) != null && findViewById<EditText>(R.id.oldPinEditText).isFocused) {
            R.string.settings_toast_old_pass;
        } else if (findViewById<EditText?>(R.id.newPinEditText) != null && findViewById<EditText>(R.id.newPinEditText).isFocused) {
            R.string.settings_toast_new_pass;
        } else if (findViewById<EditText?>(R.id.repeatPinEditText) != null && findViewById<EditText>(R.id.repeatPinEditText).isFocused) {
            R.string.settings_toast_repeat_pass;
        } else {
            R.string.please_enter_pass;
        }
        ToastUtil.showStyledToastMessage(context, resources.getString(toastTextId))
    }

    // With the LeanKey keyboard, releasing DPAD center on one of the password fields restarts the input
    override fun dispatchKeyEvent(keyEvent: KeyEvent): Boolean {
        // Only the release of DPAD center is acted on, and super.dispatchKeyEvent runs in every
        // case, so normal key handling follows the restart.
        if (isLeanKeyKeyboard && keyEvent.keyCode == KeyEvent.KEYCODE_DPAD_CENTER && keyEvent.action == KeyEvent.ACTION_UP) {
            val focus = findFocus()
            val inputFields = arrayOf<View?>(findViewById(R.id.oldPinEditText), findViewById(R.id.newPinEditText), findViewById(R.id.repeatPinEditText))
            if (focus in inputFields) {
                imm.restartInput(focus)
            }
        }
        return super.dispatchKeyEvent(keyEvent)
    }
}

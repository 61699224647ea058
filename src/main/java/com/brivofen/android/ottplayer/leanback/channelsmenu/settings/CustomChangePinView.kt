/*
 * Provides a change-PIN form with three 4-character fields for the old PIN, the new PIN and its
 * repeat, built on AbstractChangeChooser. The first init block reads the system default input
 * method and sets at most one of three keyboard flags. Those flags decide the listeners, input
 * types, filters and input extras in initInputFields, and the key handling in dispatchKeyEvent.
 * Kotlin runs property initializers and init blocks in declaration order, so imm, the editor
 * listener and the flags all exist before initialize() runs. Pressing change fetches the stored
 * PIN through MHApi and compares it with the old-PIN field. On success it saves the new PIN,
 * updates ChannelController and leaves GlobalSettingsActivity.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

import android.content.Context
import android.graphics.drawable.Drawable
import android.provider.Settings
import android.text.InputFilter
import android.text.InputFilter.LengthFilter
import android.text.InputType
import android.text.method.DigitsKeyListener
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.ChannelDefaultPinWrapper
import com.brivofen.android.ottplayer.backend.rest.model.GlobalChannelSettings
import com.brivofen.android.ottplayer.backend.service.ARestService
import com.brivofen.android.ottplayer.backend.service.MHApi
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.utils.ToastUtil

import java.util.Locale

import retrofit2.Call

class CustomChangePinView(context: Context) : AbstractChangeChooser(context) {
    /**
     * Used to restart or hide the soft keyboard from the editor listener and from
     * dispatchKeyEvent.
     */
    private val imm: InputMethodManager =
        context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

    /**
     * Attached only when isAospKeyboard is false.
     */
    private val mOnEditorActionListener: TextView.OnEditorActionListener =
        TextView.OnEditorActionListener { v, actionId, event ->
            var handled = false
            if (actionId == EditorInfo.IME_ACTION_NEXT ||
                actionId == EditorInfo.IME_ACTION_DONE
            ) {
                // For NEXT or DONE, a focused field without exactly 4 characters restarts input on
                // that view and shows a toast through isPasswordFieldEmpty. It also consumes the
                // action so focus does not advance. A full field on DONE submits but still returns
                // false, leaving the action to default handling.
                if (isPasswordFieldEmpty()) {
                    imm.restartInput(v)
                    handled = true
                } else if (actionId == EditorInfo.IME_ACTION_DONE) {
                    handleChangeButtonPressed()
                }
            }
            // PREVIOUS hides the keyboard only when isFireTVIme is set; otherwise it falls through
            // unhandled.
            if (actionId == EditorInfo.IME_ACTION_PREVIOUS) {
                if (isFireTVIme) {
                    imm.hideSoftInputFromWindow(windowToken, 0)
                    handled = true
                }
            }
            handled
        }

    private var isLeanKeyKeyboard = false
    private var isAospKeyboard = false

    private var isFireTVIme = false

    init {
        val defaultIme = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.DEFAULT_INPUT_METHOD
        )
        // A null setting leaves all three flags false, so the fields keep their numeric password
        // setup with no editor-specific changes.
        if (defaultIme != null) {
            // The prefixes include the slash, so the package part of the lowercased component id
            // must match exactly. The else-if chain sets at most one flag.
            val defaultKeyboard = defaultIme.lowercase(Locale.ROOT)
            if (defaultKeyboard.startsWith("com.liskovsoft.leankeyboard/")) {
                isLeanKeyKeyboard = true
            } else if (defaultKeyboard.startsWith("com.android.inputmethod.latin/")) {
                isAospKeyboard = true
            } else if (defaultKeyboard.startsWith(AMAZON_IME_ID)) {
                isFireTVIme = true
            }
        }
    }

    init {
        // Placed after the block above so initialize() sees the keyboard flags already set.
        initialize()
    }

    override fun setTitles(rootView: View) {
        findViewById<TextView>(R.id.changePinOldTitle).text =
            resources.getString(R.string.settings_title_old_pin)
        findViewById<TextView>(R.id.changePinNewTitle).text =
            resources.getString(R.string.settings_title_new_pin)
        findViewById<TextView>(R.id.changePinRepeatTitle).text =
            resources.getString(R.string.settings_title_repeat_pin)
    }

    override fun initInputFields(rootView: View) {
        val pinFields = arrayOf<EditText>(
            findViewById(R.id.oldPinEditText),
            findViewById(R.id.newPinEditText),
            findViewById(R.id.repeatPinEditText)
        )
        for (inputField: TextView in pinFields) {
            // Numeric password input is applied to every field by default and is overwritten below
            // when isLeanKeyKeyboard is set.
            inputField.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            if (!isAospKeyboard) {
                inputField.setOnEditorActionListener(mOnEditorActionListener)
            }
            // Replaces any existing filters with a single 4-character LengthFilter. This must run
            // before the isLeanKeyKeyboard branch appends to the filter array and before
            // setupFireTVIme reads it.
            setMaxLength(inputField)
        }
        // The first two fields advance with NEXT and the repeat field finishes with DONE, which
        // lets the editor listener submit from the last field.
        findViewById<EditText>(R.id.oldPinEditText).imeOptions = EditorInfo.IME_ACTION_NEXT
        findViewById<EditText>(R.id.newPinEditText).imeOptions = EditorInfo.IME_ACTION_NEXT
        findViewById<EditText>(R.id.repeatPinEditText).imeOptions = EditorInfo.IME_ACTION_DONE

        if (isLeanKeyKeyboard) {
            for (inputField: TextView in pinFields) {
                // With isLeanKeyKeyboard the fields switch to text-password input without
                // suggestions. A DigitsKeyListener is appended so digits-only and the 4-character
                // limit still hold. Example: filters [LengthFilter(4)] become [LengthFilter(4),
                // DigitsKeyListener].
                inputField.inputType = InputType.TYPE_CLASS_TEXT
                    .or(InputType.TYPE_TEXT_VARIATION_PASSWORD)
                    .or(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
                val existingFilters = inputField.filters
                val newFilters = arrayOfNulls<InputFilter>(existingFilters.size + 1)
                for (j in existingFilters.indices) {
                    newFilters[j] = existingFilters[j]
                }
                newFilters[existingFilters.size] = DigitsKeyListener(false, false)
                inputField.filters = newFilters
            }
        } else if (isFireTVIme) {
            // setupFireTVIme finds the LengthFilter set above, so each field reports a maximum of
            // 4 together with its title as the label.
            setupFireTVIme(findViewById(R.id.oldPinEditText), resources.getString(R.string.settings_title_old_pin))
            setupFireTVIme(findViewById(R.id.newPinEditText), resources.getString(R.string.settings_title_new_pin))
            setupFireTVIme(findViewById(R.id.repeatPinEditText), resources.getString(R.string.settings_title_repeat_pin))
        }
    }

    private fun setMaxLength(tv: TextView?) {
        val maxLength = 4
        val filters = arrayOf<InputFilter>(LengthFilter(maxLength))
        tv?.filters = filters
    }

    override val viewTitle: String get() {
        return resources.getString(R.string.settings_pin_title)
    }

    override val viewImage: Drawable? get() {
        return ContextCompat.getDrawable(context, R.drawable.ic_password_focus)
    }

    override fun handleChangeButtonPressed() {
        val newCredsView = findViewById<TextView>(R.id.newPinEditText)
        // Read before the async call. The old-PIN and repeat fields are read later, inside
        // validFields, when the response arrives.
        val newCredsValue = newCredsView?.text.toString()

        // The stored PIN is fetched again on every attempt rather than cached in this view.
        MHApi.getInstance().getUserPin(object : ARestService.WrapperCallback<ChannelDefaultPinWrapper?> {
            override fun success(wrapper: ChannelDefaultPinWrapper?) {
                var oldCredsValue: String? = null
                if (wrapper != null) {
                    val data = wrapper.data
                    // settingsPin takes priority and defaultPin is the fallback. If the wrapper or
                    // both values are null, oldCredsValue stays null and the old-PIN comparison in
                    // validFields is false.
                    oldCredsValue = data?.settingsPin
                    if (oldCredsValue == null) {
                        oldCredsValue = data?.defaultPin
                    }
                }
                if (validFields(oldCredsValue, newCredsValue)) {
                    // Called with no callback argument, so this path goes on to update
                    // ChannelController and go back without waiting for the save.
                    MHApi.getInstance().saveUserPin(GlobalChannelSettings(newCredsValue))
                    ChannelController.updateGlobalChannelPin(newCredsValue)
                    val activity = context
                    // The screen closes only when this view's context is a GlobalSettingsActivity;
                    // otherwise the form stays open.
                    if (activity is GlobalSettingsActivity) {
                        activity.onBackPressedDispatcher.onBackPressed()
                    }
                }
            }

            override fun failure(call: Call<ChannelDefaultPinWrapper?>, t: Throwable) {
            }
        })
    }

    /**
     * The old PIN is checked before the new one, which must have 4 characters and match the repeat,
     * so only the first mismatch is reported. The success toast appears here, before saving.
     */
    private fun validFields(oldCredsValue: String?, newCredsValue: String?): Boolean {
        var isValid = false
        val isOldCredsValid = findViewById<TextView>(R.id.oldPinEditText)?.text.toString()
            .equals(oldCredsValue)
        // A null new PIN gives a false length check. Example: new 1234 with repeat 1243 fails and
        // shows new_pin_not_valid.
        val isNewCredsValid = newCredsValue?.length == 4 &&
            newCredsValue.equals(findViewById<TextView>(R.id.repeatPinEditText)?.text.toString())
        if (!isOldCredsValid) {
            ToastUtil.showStyledToastMessage(
                context,
                context.getString(R.string.old_pin_not_valid)
            )
        } else if (!isNewCredsValid) {
            ToastUtil.showStyledToastMessage(
                context,
                context.getString(R.string.new_pin_not_valid)
            )
        } else if (isOldCredsValid && isNewCredsValid) {
            ToastUtil.showStyledToastMessage(
                context,
                context.getString(R.string.pin_change_succes)
            )
            isValid = true
        }
        return isValid
    }

    override fun isPasswordFieldEmpty(): Boolean {
        var isPinEmpty = false
        // Here "empty" means the focused field does not hold exactly 4 characters, e.g. "12" in
        // the new-PIN field returns true. With no PIN field focused the result is false and no
        // toast is shown.
        isPinEmpty = if (findViewById<TextView>(R.id.oldPinEditText)?.isFocused == true) {
            findViewById<EditText>(R.id.oldPinEditText)?.text?.length != 4
        } else if (findViewById<TextView>(R.id.newPinEditText)?.isFocused == true) {
            findViewById<EditText>(R.id.newPinEditText)?.text?.length != 4
        } else if (findViewById<TextView>(R.id.repeatPinEditText)?.isFocused == true) {
            findViewById<EditText>(R.id.repeatPinEditText)?.text?.length != 4
        } else {
            false
        }
        if (isPinEmpty) {
            showPasswordToast()
        }
        return isPinEmpty
    }

    private fun showPasswordToast() {
        // Checks focus in the same order as isPasswordFieldEmpty. The please_enter_pass fallback
        // applies only when none of the three fields is focused.
        val errorStringId =
            if (findViewById<TextView>(R.id.oldPinEditText)?.isFocused == true) {
                R.string.settings_toast_old_pin
            } else if (findViewById<TextView>(R.id.newPinEditText)?.isFocused == true) {
                R.string.settings_toast_new_pin
            } else if (findViewById<TextView>(R.id.repeatPinEditText)?.isFocused == true) {
                R.string.settings_toast_repeat_pin
            } else {
                R.string.please_enter_pass
            }

        ToastUtil.showStyledToastMessage(context, resources.getString(errorStringId))
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (isAospKeyboard) {
            // Needed because isAospKeyboard leaves the editor listener unattached. A centre-key
            // release anywhere but on the change button is consumed here and never reaches the
            // children.
            if (KeyEvent.KEYCODE_DPAD_CENTER == event.keyCode &&
                event.action == KeyEvent.ACTION_UP &&
                !findViewById<View>(R.id.changePinViewButton).isFocused
            ) {
                // Prevent Change button pressing from keyboard
                return true
            }
        } else if (isLeanKeyKeyboard &&
            KeyEvent.KEYCODE_DPAD_CENTER == event.keyCode &&
            event.action == KeyEvent.ACTION_UP
        ) {
            // With isLeanKeyKeyboard, releasing centre on a PIN field restarts input on it, and
            // the event is still passed to super afterwards.
            val focusedView = findFocus()
            if (listOf(
                    findViewById<View>(R.id.oldPinEditText),
                    findViewById<View>(R.id.newPinEditText),
                    findViewById<View>(R.id.repeatPinEditText)
                ).contains(focusedView)
            ) {
                imm.restartInput(focusedView)
            }
        }
        return super.dispatchKeyEvent(event)
    }

    private fun setupFireTVIme(editView: EditText, hint: String?) {
        // -1 marks that no LengthFilter was found. Otherwise the max of the first LengthFilter is
        // used.
        var maxLength = -1
        for (filter in editView.filters) {
            if (filter is LengthFilter) {
                maxLength = filter.max
                break
            }
        }
        if (maxLength == -1) {
            // Reasonable maximum character count to enter
            maxLength = 4
        }
        // getInputExtras(true) creates the bundle if it is absent. The maximum count and label are
        // then carried in the field's input extras for the input method.
        val extras = editView.getInputExtras(true)
        extras.putInt("maximumCharCount", maxLength)
        extras.putString("label", hint)
    }

    companion object {
        /**
         * Compared against the lowercased default IME id. It is already lowercase, so the prefix
         * test can match.
         */
        private const val AMAZON_IME_ID = "com.amazon.tv.ime/"
    }
}

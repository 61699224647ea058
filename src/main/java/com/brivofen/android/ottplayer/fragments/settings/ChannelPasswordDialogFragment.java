/*
 * A no-title dialog that asks for a channel's PIN and compares it with the channel's locked PIN.
 * onCreate restores the channel and reads the default input method from secure settings, setting
 * at most one of three keyboard flags. onCreateView and onResume use those flags to decide how a
 * submit reaches onDeactivatePressed. With isAospKeyboard set, D-pad center in the dialog key
 * listener submits; otherwise the editor action listener submits on Done or Enter. On every
 * keyboard, releasing a number key with four characters in the field also submits, and Back
 * dismisses.
 */
package com.brivofen.android.ottplayer.fragments.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.brivofen.android.ottplayer.R;
import com.brivofen.android.ottplayer.controller.ChannelController;
import com.brivofen.android.ottplayer.helper.DPadKeyHelper;
import com.brivofen.android.ottplayer.model.ChannelItem;
import com.brivofen.android.ottplayer.utils.ToastUtil;

public class ChannelPasswordDialogFragment extends DialogFragment {

    private EditText mPasswordEditText;
    private ChannelItem currentChannel;
    private boolean isLeanKeyKeyboard = false;
    private boolean isAospKeyboard = false;
    private boolean isFireTVIme = false;
    private InputMethodManager imm;
    private OnPasswordCheckedListener onPasswordCheckListener;
    private static final String ARG_CHANNEL_ID = "channel_id";

    public static ChannelPasswordDialogFragment newInstance(ChannelItem channel) {
        ChannelPasswordDialogFragment channelPasswordDialogFragment = new ChannelPasswordDialogFragment();
        channelPasswordDialogFragment.setCurrentChannel(channel);
        // The channel id outlives a recreation of the dialog; onCreate finds the channel by it.
        Bundle arguments = new Bundle();
        arguments.putString(ARG_CHANNEL_ID, channel == null ? null : channel.getId());
        channelPasswordDialogFragment.setArguments(arguments);
        return channelPasswordDialogFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.ChannelPasswordDialogFragment);
        // currentChannel is still set when newInstance built this object, so the lookup by the
        // saved id runs only after the system recreated the fragment.
        if (currentChannel == null && getArguments() != null) {
            currentChannel = ChannelController.INSTANCE.getChannelById(getArguments().getString(ARG_CHANNEL_ID));
        }

        // DEFAULT_INPUT_METHOD holds a "package/class" component name, so each check matches a
        // package prefix including its slash; lower-casing makes the match case-insensitive. If
        // the setting is null or matches no prefix, all three flags stay false.
        String defaultInputMethod = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        if (defaultInputMethod != null) {
            String inputMethodLower = defaultInputMethod.toLowerCase();
            if (inputMethodLower.startsWith("com.liskovsoft.leankeyboard/")) {
                isLeanKeyKeyboard = true;
            } else if (inputMethodLower.startsWith("com.android.inputmethod.latin/")) {
                isAospKeyboard = true;
            } else if (inputMethodLower.startsWith("com.amazon.tv.ime/")) {
                isFireTVIme = true;
            }
        }
        // imm later restarts input after a wrong PIN or a center press on the isLeanKeyKeyboard
        // path, and hides the soft keyboard on the isFireTVIme path.
        imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_channel_password, container, false);
        mPasswordEditText = view.findViewById(R.id.channel_password_et_password);

        // Only one setup can run, because onCreate sets at most one flag.
        if(isLeanKeyKeyboard){ //LeanKey Keyboard
            setupLeanKeyIme();
        }
        else if(isFireTVIme){//Amazon Keyboard
            setupFireTVIme();
        }

        // With isAospKeyboard set, no editor listener is added, and submit comes from the D-pad
        // center case of the dialog key listener in onResume.
        if(!isAospKeyboard){//aosp keyboard manage in a setOnKeyListener
            mPasswordEditText.setOnEditorActionListener((v, actionId, event) -> {
                if(actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)){
                    // A hardware Enter comes here on key down and again on key up: check once.
                    if (event == null || event.getAction() != KeyEvent.ACTION_UP) onDeactivatePressed();
                    return true;
                }
                // Returning true consumes the previous action, so only the soft keyboard is hidden
                // and the default handling does not run.
                if(actionId == EditorInfo.IME_ACTION_PREVIOUS && isFireTVIme){
                    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                    return true;
                }
                // Other actions return false so the EditText handles them itself.
                return false;
            });
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is set again on each resume and replaces the previous one.
        getDialog().setOnKeyListener((dialog, keyCode, event) -> {
            boolean isKeyUp = event.getAction() == KeyEvent.ACTION_UP;
            // Each branch acts on key up only, so one press triggers one check.
            if(isAospKeyboard){
                if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER && isKeyUp){
                    onDeactivatePressed();
                    return true;
                }
            }
            else if(isLeanKeyKeyboard){
                if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER && isKeyUp){
                   // The event is not consumed here, so it still reaches the number and Back
                   // checks below and then returns false.
                   imm.restartInput(mPasswordEditText);
                }
            }

            // Runs on key up, after key down has already put the digit in the field. Example:
            // releasing 1, 2 and 3 does nothing; releasing 4 makes the length 4 and triggers the
            // check. A wrong PIN clears the field, so the next four digits are checked afresh.
            // Number keys are not consumed.
            if (DPadKeyHelper.INSTANCE.isNumberKeyEvent(keyCode) && isKeyUp) {
                if (mPasswordEditText.getText().length() == 4) {
                    onDeactivatePressed();
                }
            }

            // Back closes the dialog on release and is consumed.
            if (KeyEvent.KEYCODE_BACK == keyCode && isKeyUp) {
                getDialog().dismiss();
                return true;
            }
            return false;
        });
    }

    /**
     * Optional; while it is null, onDeactivatePressed skips the callback.
     */
    public void setOnPasswordCheckListener(OnPasswordCheckedListener onPasswordCheckListener) {
        this.onPasswordCheckListener = onPasswordCheckListener;
    }

    /**
     * Compares the entry with the channel's stored PIN. A match tells the target fragment and
     * closes the dialog. A mismatch clears the field and restarts input so a fresh PIN can be
     * typed. The listener is told the result in both cases. currentChannel must be set (by
     * newInstance, or from the arguments after a recreation), or this throws.
     */
    private void onDeactivatePressed() {
        // String equality only: a shorter prefix of the PIN does not match, and a null locked PIN
        // never matches.
        boolean passEquals = (mPasswordEditText.getText().toString().equals(currentChannel.getLockedPin()));
        if (passEquals) {
            Fragment targetFragment = getTargetFragment();
            if (targetFragment != null) {
                ToastUtil.INSTANCE.showStyledToastMessage(getActivity(), getActivity().getString(R.string.unlocked_channel));
                // The host learns of the unlock through onActivityResult with the target request
                // code, and the activity's intent is passed as the data. Without a target, the
                // toast and result are skipped, but the dialog still closes.
                targetFragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, getActivity().getIntent());
            }
            dismiss();
        } else {
            ToastUtil.INSTANCE.showStyledToastMessage(getActivity(), getActivity().getString(R.string.wrong_pin));
            // Composing text is cleared before the field is emptied, and restartInput then makes
            // the keyboard start over for the next PIN.
            mPasswordEditText.clearComposingText();
            mPasswordEditText.setText("");
            imm.restartInput(mPasswordEditText);
        }

        if (onPasswordCheckListener != null) {
            onPasswordCheckListener.onPasswordCheck(passEquals);
        }

    }

    /**
     * newInstance calls this; calling it later changes which PIN the next check compares against.
     */
    public void setCurrentChannel(ChannelItem channelItem) {
        currentChannel = channelItem;
    }

    /**
     * A text password type is used, and the appended DigitsKeyListener(false, false) filter
     * removes everything except unsigned whole digits.
     */
    private void setupLeanKeyIme(){
        mPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        InputFilter[] oldFilters = mPasswordEditText.getFilters();
        // Existing filters are copied first, so any length limit from the layout keeps working.
        InputFilter[] newFilters = new InputFilter[oldFilters.length + 1];
        for (int i = 0; i < oldFilters.length; i++) {
            newFilters[i] = oldFilters[i];
        }
        newFilters[oldFilters.length] = new DigitsKeyListener(false, false);
        mPasswordEditText.setFilters(newFilters);
        mPasswordEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);//done button submits the pin
    }

    private void setupFireTVIme(){
        // Takes the max of the first LengthFilter as the keyboard's character limit. -1 means none
        // was found, and the fallback of 4 matches the four-digit auto-submit in onResume.
        int maxLength = -1;
        InputFilter[] oldFilters = mPasswordEditText.getFilters();
        for (InputFilter oldFilter : oldFilters) {
            if (oldFilter instanceof InputFilter.LengthFilter) {
                maxLength = ((InputFilter.LengthFilter) oldFilter).getMax();
                break;
            }
        }
        if (maxLength == -1) {
            maxLength = 4;
        }
        // getInputExtras(true) creates the bundle if it is absent; these extras reach the input
        // method through EditorInfo when it connects to the field.
        Bundle extras = mPasswordEditText.getInputExtras(true);
        extras.putInt("maximumCharCount", maxLength);
        extras.putString("label", getString(R.string.enter_unlock_pin_hint));
    }

    /**
     * passwordMatches is true only when the entry equalled the channel's locked PIN.
     */
    public interface OnPasswordCheckedListener {
        void onPasswordCheck(boolean passwordMatches);
    }
}

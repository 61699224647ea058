/*
 * PIN entry screen for a locked channel. At construction it reads the device's default input
 * method and adapts the password field and the submit path to it. showPassword then binds a
 * channel and resets the field. A PIN is submitted either from the field's editor action or from
 * handleKeyEvent. A match asks ChannelController to unlock channels sharing that PIN, plays the
 * channel and switches MainActivity's main view. Up and down keys switch channels, and
 * onApplyWindowInsets raises the label when the keyboard would cover the field.
 */
package com.brivofen.android.ottplayer.views;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

import com.brivofen.android.ottplayer.MainActivity;
import com.brivofen.android.ottplayer.R;
import com.brivofen.android.ottplayer.controller.ChannelController;
import com.brivofen.android.ottplayer.helper.DPadKeyHelper;
import com.brivofen.android.ottplayer.helper.ThumbnailLoadingHelper;
import com.brivofen.android.ottplayer.model.ChannelItem;
import com.brivofen.android.ottplayer.utils.ToastUtil;

public class LockedChannelLayout extends RelativeLayout {

    /**
     * Releasing a number key auto-submits once the field holds this many characters. Fire TV input
     * also uses this as the maximum when the field has no length filter.
     */
    public static final int PASSWORD_LENGTH = 4;
    private ImageView channelLogo;
    private EditText passwordField;
    private View lockedScreenTextView;
    /**
     * The label's top margin from the layout file, read once in init and restored whenever the
     * keyboard is hidden.
     */
    private int topMargin;
    /**
     * Set only by showPassword. Submission compares against this item's PIN, so showPassword must
     * run before any submit or the PIN lookup throws on null.
     */
    private ChannelItem mChannelItem;

    /**
     * At most one of these three flags is set, chosen in init from the default input method's id;
     * together they decide which submit path is active.
     */
    private boolean isLeanKeyKeyboard = false;
    private boolean isAospKeyboard = false;
    private boolean isFireTVIme = false;
    /**
     * Assigned at the end of init. The editor listener registered earlier only reads it when
     * fired, and by then it is set.
     */
    private InputMethodManager imm;

    public LockedChannelLayout(Context context) {
        super(context);
        init(context);
    }

    public LockedChannelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LockedChannelLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public LockedChannelLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        // May be null, in which case all three flags stay false and the generic editor-listener
        // path is used.
        String currentImeId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        if (currentImeId != null) {
            // Lower-cased so the package-prefix checks below ignore case.
            currentImeId = currentImeId.toLowerCase();
            if (currentImeId.startsWith("com.liskovsoft.leankeyboard/")) {
                isLeanKeyKeyboard = true;
            } else if (currentImeId.startsWith("com.android.inputmethod.latin/")) {
                isAospKeyboard = true;
            } else if (currentImeId.startsWith("com.amazon.tv.ime/")) {
                isFireTVIme = true;
            }
        }

        LayoutInflater li = LayoutInflater.from(getContext());
        View v = li.inflate(R.layout.locked_channel_view, this, true);

        setBackgroundResource(R.drawable.locked_channel_screen_background);
        this.channelLogo = v.findViewById(R.id.channel_logo_password_check);
        this.passwordField = v.findViewById(R.id.password_field_et);
        this.lockedScreenTextView = v.findViewById(R.id.locked_screen_tv);
        // The cast requires the label to sit directly in a RelativeLayout, otherwise it throws
        // ClassCastException.
        this.topMargin = ((RelativeLayout.LayoutParams) this.lockedScreenTextView.getLayoutParams()).topMargin;
        if (isLeanKeyKeyboard) {
            setupLeanKeyIme();
        } else if (isFireTVIme) {
            setupFireTVIme();
        }

        // Every keyboard except AOSP gets this editor listener.
        if (!isAospKeyboard) {
            passwordField.setOnEditorActionListener((field, actionId, event) -> {
                // && binds tighter than ||, so this reads as DONE, or a non-null event carrying
                // Enter. The event is null for plain IME actions.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    onUnlockBtnClicked(passwordField, mChannelItem);
                    return true;
                } else if (actionId == EditorInfo.IME_ACTION_PREVIOUS && isFireTVIme) {
                    // close the keyboard
                    imm.hideSoftInputFromWindow(getWindowToken(), 0);
                    return true;
                }

                // Unhandled actions fall back to the field's default handling.
                return false;
            });
        } // else we use onUnlockBtnClicked in handleKeyEvent()

        this.imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {

        WindowInsetsCompat insetsCompat = WindowInsetsCompat.toWindowInsetsCompat(insets);
        boolean keyboardVisible = insetsCompat.isVisible(WindowInsetsCompat.Type.ime());
        Insets imeInsets = insetsCompat.getInsets(WindowInsetsCompat.Type.ime());

        // -1 means leave the label margin unchanged. It stays -1 when the keyboard is shown but
        // does not reach the field.
        int newMarginTop = -1;
        if (!keyboardVisible) {
            newMarginTop = this.topMargin;
        }

        if (keyboardVisible) {
            Rect layoutRect = new Rect();
            Rect labelRect = new Rect();

            // get boundaries on screen
            getGlobalVisibleRect(layoutRect);
            this.lockedScreenTextView.getGlobalVisibleRect(labelRect);

            // Both distances are measured from this layout's on-screen rect; labelRect is reused
            // below for the field's bounds.
            int labelTopDistance = labelRect.top - layoutRect.top;

            passwordField.getGlobalVisibleRect(labelRect);
            int fieldBottomDistance = layoutRect.bottom - labelRect.bottom;

            // how far the keyboard overlaps the password field
            int adjustment = imeInsets.bottom - fieldBottomDistance;
            // Example: with layout 0..1080, label top 300 and field bottom 700, the distances are
            // 300 and 380. A 500px keyboard inset then overlaps by 120, so the margin becomes 180.
            // Math.max keeps the margin at 0 or above.
            if (adjustment > 0) {
                newMarginTop = Math.max(0, labelTopDistance - adjustment);
            }
        }

        if (newMarginTop != -1) {
            RelativeLayout.LayoutParams newParams = (RelativeLayout.LayoutParams) this.lockedScreenTextView.getLayoutParams();
            newParams.setMargins(newParams.leftMargin, newMarginTop, newParams.rightMargin, newParams.bottomMargin);

            this.lockedScreenTextView.setLayoutParams(newParams);
        }

        // The insets are consumed here so they are not passed further down the view tree.
        return WindowInsetsCompat.CONSUMED.toWindowInsets();
    }

    /**
     * Clears any earlier entry and restarts the IME on the field so its state matches the empty
     * text. It then focuses the field with the active background.
     */
    private void initPasswordField(EditText passwordField) {
        passwordField.setText("");

        // hack to restart ime's internal state
        imm.restartInput(passwordField);

        passwordField.requestFocus();
        passwordField.setBackground(getResources().getDrawable(R.drawable.input_bar_pass_active, getContext().getTheme()));
    }

    private void onUnlockBtnClicked(EditText passwordField, ChannelItem channelItem) {
        // The check uses mChannelItem's PIN, not the channelItem argument; every caller here
        // passes mChannelItem. A null PIN never matches, since String.equals(null) is false.
        if (!passwordField.getText().toString().equals(mChannelItem.getLockedPin())) {
            ToastUtil.INSTANCE.showStyledToastMessage(getContext(), getResources().getString(R.string.wrong_pin));

            // A wrong PIN resets the field the same way initPasswordField does, but without the
            // background change.
            passwordField.setText("");
            // hack to restart ime's internal state
            imm.restartInput(passwordField);
            passwordField.requestFocus();
        } else {
            ToastUtil.INSTANCE.showStyledToastMessage(getContext(), getResources().getString(R.string.unlocked_channel));

            // The unlock is requested before playback. Outside a MainActivity context, only the
            // toast and this unlock happen.
            ChannelController.INSTANCE.temporaryUnlockChannelsWithSamePin(channelItem.getId());

            Context context = getContext();
            if (context instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) context;
                mainActivity.playChannelItem(channelItem);

                handleStateChangedToLive(mainActivity);
            }
        }
    }

    /**
     * Returns true when it consumes the event and false to leave it to the caller. Key codes are
     * first mapped per device, then the checks below run in order: submit, back, then channel
     * switch.
     */
    public boolean handleKeyEvent(KeyEvent event) {
        int deviceKeyCode = DPadKeyHelper.INSTANCE.getMappedKeyCodeForDevice(event.getKeyCode());

        boolean actionUp = event.getAction() == KeyEvent.ACTION_UP;

        MainActivity mainActivity = null;

        Context context = getContext();
        if (context instanceof MainActivity) {
            mainActivity = (MainActivity) context;
        }

        // AOSP has no editor listener, so releasing the centre key is its submit, and that event
        // is consumed.
        if (isAospKeyboard) {
            if (deviceKeyCode == KeyEvent.KEYCODE_DPAD_CENTER && actionUp) {
                onUnlockBtnClicked(passwordField, mChannelItem);
                return true;
            }
        } else if (isLeanKeyKeyboard) {
            // On LeanKey, releasing the centre key restarts the IME on the field but does not
            // consume the event.
            if (deviceKeyCode == KeyEvent.KEYCODE_DPAD_CENTER && actionUp) {
                imm.restartInput(passwordField);
            }
        }

        // A number key release submits once the field holds exactly PASSWORD_LENGTH characters;
        // the event still falls through unconsumed.
        if (DPadKeyHelper.INSTANCE.isNumberKeyEvent(deviceKeyCode) && actionUp) {
            if (this.passwordField.getText().length() == PASSWORD_LENGTH) {
                onUnlockBtnClicked(passwordField, mChannelItem);
            }
        }

        // Exit from keyboard
        if (deviceKeyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Returning false passes Back key-down events to the caller unhandled.
            return false;
        }

        // Both key down and key up are consumed, but the view change and channel switch happen
        // only on down, so one press moves one channel. Skipped when the context is not a
        // MainActivity.
        if (DPadKeyHelper.INSTANCE.isUpNavigationEvent(deviceKeyCode) && mainActivity != null) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                handleStateChangedToLive(mainActivity);
                mainActivity.controller.nextChannel();
            }

            return true;
        }

        // Mirrors the up case, moving to the previous channel instead.
        if (DPadKeyHelper.INSTANCE.isDownNavigationEvent(deviceKeyCode) && mainActivity != null) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                handleStateChangedToLive(mainActivity);
                mainActivity.controller.previousChanel();
            }

            return true;

        }

        return false;
    }

    /**
     * Shared by a successful unlock and both channel switches; all three call
     * changeMainView(false).
     */
    private void handleStateChangedToLive(MainActivity mainActivity) {
        mainActivity.changeMainView(false);
    }

    public void updateChannelLogo(ChannelItem channelItem) {
        ThumbnailLoadingHelper.INSTANCE.loadCenterLogo(this.channelLogo, channelItem.getImages());
    }

    /**
     * Must come before any submit: it binds the channel whose PIN is checked and resets the field.
     */
    public void showPassword(ChannelItem channelItem) {
        mChannelItem = channelItem;
        initPasswordField(this.passwordField);
    }


    /**
     * Sets a hidden-text input type without suggestions. Existing filters, such as a length limit,
     * are kept, and a digits-only filter is appended after them.
     */
    private void setupLeanKeyIme() {
        // password text without suggestions
        passwordField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        InputFilter[] currentFilters = passwordField.getFilters();
        InputFilter[] newFilters = new InputFilter[currentFilters.length + 1];
        for (int i = 0; i < currentFilters.length; i++) {
            newFilters[i] = currentFilters[i];
        }
        // DigitsKeyListener(false, false) accepts unsigned whole digits only, so signs and decimal
        // points are dropped.
        newFilters[currentFilters.length] = new DigitsKeyListener(false, false);
        passwordField.setFilters(newFilters);
        // No IME action is requested for the keyboard's action key.
        passwordField.setImeOptions(EditorInfo.IME_ACTION_NONE);
    }

    /**
     * The Fire TV keyboard gets its limit and prompt from the field's input extras. The limit is
     * the first LengthFilter's max, or PASSWORD_LENGTH when there is none.
     */
    private void setupFireTVIme() {
        int maxCharsCount = -1;
        for (InputFilter filter : passwordField.getFilters()) {
            if (filter instanceof InputFilter.LengthFilter) {
                maxCharsCount = ((InputFilter.LengthFilter) filter).getMax();
                break;
            }
        }

        maxCharsCount = maxCharsCount == -1 ? PASSWORD_LENGTH : maxCharsCount;

        // Passing true creates the bundle if the field has none, so the puts below always land in
        // the field's extras.
        Bundle extras = passwordField.getInputExtras(true);
        extras.putInt("maximumCharCount", maxCharsCount);
        extras.putString("label", getContext().getString(R.string.enter_unlock_pin_hint));
    }
}

/*
 * Shows an error message dialog with exit and try-again buttons, built from the arguments that
 * newInstance sets. Keys are handled by a listener installed in onResume: releasing D-pad center,
 * after the device key mapping, exits the app if the exit button has focus, or runs the try-again
 * logic if the try-again button has focus. A static shown flag is set after a successful commit in
 * show and cleared in onDismiss. While one instance is showing, the flag keeps any other from
 * being added.
 */
package com.brivofen.android.ottplayer.dialogfragments;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.brivofen.android.ottplayer.R;
import com.brivofen.android.ottplayer.helper.DPadKeyHelper;
import com.brivofen.android.ottplayer.utils.ExitAppUtil;

public class ErrorDialogFragment extends DialogFragment {
    /**
     * Argument keys under which newInstance stores the message and kind.
     */
    private static final String ERROR_MSG_KEY = "error_ms_key";
    public static final String ERROR = "error";
    private static final String KIND = "kind";
    private static final String RECEIVER = "receiver";

    /**
     * @param kind Error kind
     */
    public static ErrorDialogFragment newInstance(String errorMessage, String kind) {
        ErrorDialogFragment errorDialogFragment = new ErrorDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ERROR_MSG_KEY, errorMessage);
        bundle.putString(KIND, kind);
        errorDialogFragment.setArguments(bundle);
        return errorDialogFragment;
    }

    private View.OnClickListener onErrorClickListener;
    /**
     * Static, so the flag is shared by every instance of this dialog in the process.
     */
    private static boolean shown = false;
    private Button exitButton;
    private Button tryAgainButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.error_dialog_fragment, container, false);
        TextView tvMessage = view.findViewById(R.id.logout_message);
        exitButton = view.findViewById(com.brivofen.android.ottplayer.msatpro.R.id.logout_btn_exit);
        tryAgainButton = view.findViewById(com.brivofen.android.ottplayer.msatpro.R.id.logout_btn_ok);

        tvMessage.setText(getErrorMessage());
        // Focus starts on try-again, so pressing center without moving focus triggers a retry.
        tryAgainButton.requestFocus();

        getArguments().getString(KIND);

        return view;

    }

    @Override
    public void onResume() {
        super.onResume();
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                // Acts only on the first key release, not on repeats, so a held key fires once.
                // Returning false lets default key handling continue.
                if (event.getAction() == KeyEvent.ACTION_UP && event.getRepeatCount() == 0) {
                    if (KeyEvent.KEYCODE_DPAD_CENTER == DPadKeyHelper.INSTANCE.getMappedKeyCodeForDevice(event.getKeyCode())) {
                        if (exitButton.hasFocus()) {
                            //exit app
                            ExitAppUtil.INSTANCE.exitApp(getActivity());
                        } else if (tryAgainButton.hasFocus()) {
                            handleTryAgainBtnClicked();
                        }
                    }
                }
                return false;
            }
        });
    }

    /**
     * With an empty kind the dialog stays open; only kind ERROR calls the listener. A dialog the
     * system recreated has lost its listener and only closes.
     */
    private boolean handleTryAgainBtnClicked() {
        String kind = getArguments().getString(KIND);
        if (TextUtils.isEmpty(kind))
            return true;
        if (kind.equals(ERROR) && onErrorClickListener != null){
            onErrorClickListener.onClick(tryAgainButton);
        }
        // dismiss leads to onDismiss, which clears shown so the dialog can be shown again.
        dismiss();
        return false;
    }

    /**
     * Returns an empty string when there are no arguments or no message.
     */
    private String getErrorMessage() {
        Bundle args = getArguments();
        if (args != null) {
            String msg = args.getString(ERROR_MSG_KEY, "");
            return msg;
        }
        return "";
    }

    public void setOnErrorClickListener(View.OnClickListener onErrorClickListener) {
        this.onErrorClickListener = onErrorClickListener;
    }
    @Override
    public void show(FragmentManager manager, String tag) {
        // A second show call while a dialog is up does nothing.
        if (shown) {
            return;
        }
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        // If commit throws IllegalStateException, the dialog is not added and shown stays false,
        // so a later call can try again.
        try {
            ft.commit();
        } catch (IllegalStateException e) {
            return;
        }
        shown = true;
    }
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Reset before the superclass handles the dismissal.
        shown = false;
        super.onDismiss(dialog);
    }
}

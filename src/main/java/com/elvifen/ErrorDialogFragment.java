/*
 * Builds an alert with the error title, the message passed to newInstance and an OK button.
 * newInstance is the way to create it, since onCreateDialog reads the message back from the
 * arguments.
 */
package com.elvifen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Shows an error message with an OK button. The message is kept in the arguments, so the dialog
 * is rebuilt with it after a configuration change.
 */
public class ErrorDialogFragment extends DialogFragment {

    private static final String ARG_MESSAGE = "message";

    /**
     * Arguments survive recreation of the fragment, unlike a field set on it.
     */
    public static ErrorDialogFragment newInstance(String message) {
        ErrorDialogFragment frag = new ErrorDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null click listener leaves only the built-in dismissal on OK.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_error_title)
                .setMessage(getArguments().getString(ARG_MESSAGE))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}

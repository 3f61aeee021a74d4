/*
 * Static helpers that build the app's standard alert dialogs without showing them; callers must
 * call show().
 */
package com.velrevel.utils.android;

import android.app.Activity;
import android.app.AlertDialog;

import com.velrevel.androidTools.R;

public class DialogUtils
{
    /**
     * A dialog with a title, a message and an OK button that only closes it.
     */
    public static AlertDialog createOkDialog(Activity act, int titleRes, int msgRes)
    {
        // The null listener means OK only closes the dialog.
        return new AlertDialog.Builder(act)
                .setTitle(titleRes)
                .setMessage(msgRes)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    public static AlertDialog createErrorDialog(Activity act)
    {
        // Title and message come from this library's own resources.
        return createOkDialog(act, R.string.dialog_error_title, R.string.dialog_error_message);
    }

    /**
     * @param msg the reason the public storage cannot be used, may be empty.
     */
    public static AlertDialog createNoPublicStorageDialog(Activity act, String msg)
    {
        // Unlike createOkDialog, the message is text rather than a resource id, so a runtime
        // reason can be shown.
        return new AlertDialog.Builder(act)
                .setTitle(R.string.no_public_storage)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}

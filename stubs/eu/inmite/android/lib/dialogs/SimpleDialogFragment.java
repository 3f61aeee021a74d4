// Stand-in for SimpleDialogFragment of the android-styled-dialogs library (not served by any
// registry), written from this app's calls: a support-v4 DialogFragment showing an AlertDialog.
// Every setting lives in the arguments, so the dialog survives re-creation.
package eu.inmite.android.lib.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;

public class SimpleDialogFragment extends DialogFragment {
    private static final String TAG = "simple_dialog";
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_HTML = "html";
    private static final String ARG_POSITIVE = "positive_button";
    private static final String ARG_NEGATIVE = "negative_button";
    private static final String ARG_REQUEST_CODE = "request_code";
    private static final String ARG_CANCELABLE = "cancelable";

    public static SimpleDialogBuilder createBuilder(Context context, FragmentManager fragmentManager) {
        return new SimpleDialogBuilder(context, fragmentManager);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(getArguments().getBoolean(ARG_CANCELABLE, true));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // The dialog is a plain platform AlertDialog, unlike the library, which builds its own
        // styled layout, so it looks like the device's default dialogs.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(args.getString(ARG_TITLE));
        String message = args.getString(ARG_MESSAGE);
        if (message != null) {
            builder.setMessage(args.getBoolean(ARG_HTML) ? Html.fromHtml(message) : message);
        }
        if (args.getString(ARG_POSITIVE) != null) {
            builder.setPositiveButton(args.getString(ARG_POSITIVE), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ISimpleDialogListener listener = getDialogListener();
                    if (listener != null) {
                        listener.onPositiveButtonClicked(args.getInt(ARG_REQUEST_CODE));
                    }
                }
            });
        }
        if (args.getString(ARG_NEGATIVE) != null) {
            builder.setNegativeButton(args.getString(ARG_NEGATIVE), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ISimpleDialogListener listener = getDialogListener();
                    if (listener != null) {
                        listener.onNegativeButtonClicked(args.getInt(ARG_REQUEST_CODE));
                    }
                }
            });
        }
        return builder.create();
    }

    /** The target fragment if it listens, else the activity if it listens, else null. */
    private ISimpleDialogListener getDialogListener() {
        Fragment target = getTargetFragment();
        if (target instanceof ISimpleDialogListener) {
            return (ISimpleDialogListener) target;
        }
        if (getActivity() instanceof ISimpleDialogListener) {
            return (ISimpleDialogListener) getActivity();
        }
        return null;
    }

    public static class SimpleDialogBuilder {
        private final Context mContext;
        private final FragmentManager mFragmentManager;
        private final Bundle mArgs = new Bundle();

        SimpleDialogBuilder(Context context, FragmentManager fragmentManager) {
            mContext = context;
            mFragmentManager = fragmentManager;
            mArgs.putBoolean(ARG_CANCELABLE, true);
        }

        public SimpleDialogBuilder setTitle(int titleResId) {
            return setTitle(mContext.getString(titleResId));
        }

        public SimpleDialogBuilder setTitle(String title) {
            mArgs.putString(ARG_TITLE, title);
            return this;
        }

        public SimpleDialogBuilder setMessage(int messageResId) {
            return setMessage(mContext.getString(messageResId));
        }

        public SimpleDialogBuilder setMessage(String message) {
            mArgs.putString(ARG_MESSAGE, message);
            mArgs.putBoolean(ARG_HTML, false);
            return this;
        }

        public SimpleDialogBuilder setHtmlMessage(int messageResId) {
            return setHtmlMessage(mContext.getString(messageResId));
        }

        public SimpleDialogBuilder setHtmlMessage(String message) {
            mArgs.putString(ARG_MESSAGE, message);
            mArgs.putBoolean(ARG_HTML, true);
            return this;
        }

        public SimpleDialogBuilder setPositiveButtonText(int textResId) {
            mArgs.putString(ARG_POSITIVE, mContext.getString(textResId));
            return this;
        }

        public SimpleDialogBuilder setNegativeButtonText(int textResId) {
            mArgs.putString(ARG_NEGATIVE, mContext.getString(textResId));
            return this;
        }

        public SimpleDialogBuilder setCancelable(boolean cancelable) {
            mArgs.putBoolean(ARG_CANCELABLE, cancelable);
            return this;
        }

        public SimpleDialogBuilder setRequestCode(int requestCode) {
            mArgs.putInt(ARG_REQUEST_CODE, requestCode);
            return this;
        }

        public SimpleDialogFragment show() {
            SimpleDialogFragment fragment = new SimpleDialogFragment();
            fragment.setArguments(mArgs);
            fragment.show(mFragmentManager, TAG);
            return fragment;
        }
    }
}

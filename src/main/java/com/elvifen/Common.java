/*
 * Shared helpers that the app's activities call from their own lifecycle and menu callbacks.
 * onCreate starts a BugSense crash-reporting session, and onStart and onStop report the activity
 * to WSAnalytics. The static helpers inflate the common menu and handle its items, build feedback
 * emails, create launcher shortcuts and create dialogs by id. The instance methods keep no state,
 * so a Common object only forwards calls. The user id lives in default shared preferences and is
 * created the first time it is requested, while menu handling and feedback read the current User
 * from the Factory singleton.
 */
package com.elvifen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.bugsense.trace.BugSenseHandler;
import com.velrevel.utils.android.AndroidUtilities;
import com.velrevel.utils.android.AppConfUtils;
import com.velrevel.utils.android.CurrencyHelper;
import com.velrevel.utils.android.DialogUtils;
import com.velrevel.utils.android.EmailUtils;
import com.velrevel.utils.android.LogUtils;

import java.util.Locale;

/**
 * Functions common to WineSecretary activities
 */
public class Common {
    private static final String LOG_TAG = LogUtils.getLogTag(Common.class);
    public static final boolean VIBRATE_ON_LOCATION_CHANGE = false;
    public static final String APP_NAME = "WineSecretary";

    // API Key for BugSense.
    private static final String BUG_SENSE_API_KEY = "YOUR_BUGSENSE_API_KEY";

    /**
     * The context argument is not stored or used.
     */
    public Common(Context ctxt) {
    }

    /**
     * Each activity must call this from its own onCreate so that crashes are reported from that
     * point on; the session is opened with the key constant above.
     */
    protected void onCreate(Activity act, Bundle savedInstanceState) {
        BugSenseHandler.initAndStartSession(act, BUG_SENSE_API_KEY);
    }


    /**
     * Call this and onStop from the matching Activity callbacks, so that WSAnalytics sees every
     * start balanced by a stop.
     */
    protected void onStart(Activity act) {
        WSAnalytics.activityStart(act);
    }


    protected void onStop(Activity act) {
        WSAnalytics.activityStop(act);
    }


    public void onDestroy(Activity act) {
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }


    /**
     * @return the server port number.
     */
    public static int getPort() {
        return 55329;
    }

    /**
     * Returns the same id on every call. A missing or empty stored value is replaced by a newly
     * generated id, which is saved under the serverUserId key before it is returned.
     */
    public static String getUserId(Context ctxt) {
        final String key = "serverUserId";
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctxt);
        String userId = settings.getString(key, "");
        if (userId.equals("")) {
            userId = JavaUtilities.guidGenerator(30);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(key, userId);
            // commit writes synchronously, so the new id is persisted before this method returns
            // and any later call reads it back instead of generating another.
            editor.commit();
        }
        return userId;
    }

    /*
     * Inflates the common menu. On devices without a permanent menu key
     * the overflow item is hidden and disabled.
     */
    public static boolean configureMenu(Context ctxt, MenuInflater menuInflater, Menu menu) {
        menuInflater.inflate(R.menu.menu_common, menu);
        if (!AndroidUtilities.hasPermanentMenuKey(ctxt)) {
            MenuItem overflowItem = menu.findItem(R.id.menu_overflow);
            // findItem returns null when the inflated menu has no item with this id, and the check
            // keeps that case from throwing.
            if (overflowItem != null) {
                overflowItem.setVisible(false);
                overflowItem.setEnabled(false);
            }
        }
        // Always returns true, so the caller's onCreateOptionsMenu shows the menu.
        return true;
    }

    /**
     * Handles the menu items shared by all activities and returns false for any other id, which
     * leaves that item to the calling activity. The User is fetched before the switch even for
     * items that do not use it.
     */
    public static boolean onGeneralOptionItemSelected(Activity act, MenuItem menuItem) {
        boolean result = true;
        final User user = Factory.instance().getUser();
        switch (menuItem.getItemId()) {
            // The action bar home button only finishes the current activity; it does not start a
            // parent activity.
            case android.R.id.home:
                act.finish();
                break;
            case R.id.menu_send_feedback:
                sendFeedbackEmail(act);
                break;
            case R.id.menu_expire_sponsorship:
                user.expireSponsorship();
                Toast.makeText(act, "All purchases consumed, check LogCat for results", Toast.LENGTH_SHORT).show();
                break;
            case R.id.menu_engage_user:
                user.setEngaged(act);
                Toast.makeText(act, "User is now engaged", Toast.LENGTH_LONG).show();
                break;
            case R.id.menu_end_free_trial:
                user.endFreeTrial();
                Toast.makeText(act, "Free trial ended", Toast.LENGTH_LONG).show();
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    public static void sendFeedbackEmail(Activity act) {
        sendFeedbackEmail(act, act.getString(R.string.feedback_title));
    }

    /**
     * Adds a sponsor suffix when the user owns the cellar, so a subject of "Feedback" becomes
     * "Feedback (from sponsor)". The body is prefilled with the app version, device build fields,
     * the user's SKUs, the calling activity and both locales, followed by a marker under which the
     * user types.
     */
    public static void sendFeedbackEmail(Activity act, String subject) {
        final User user = Factory.instance().getUser();
        String title;
        if (user.ownsCellar()) {
            title = subject + " (from sponsor)";
        } else {
            title = subject;
        }
        Locale currencyLocale = Factory.instance().getCurrencyHelper().getCurrencyLocale();
        String body = "--- Technical support information\n"
                + "--- Please leave as is.\n"
                + "  WS ver.: " + AppConfUtils.getAppVersionName(act)
                + "\n  Manuf. " + android.os.Build.MANUFACTURER
                + "\n  Prod.: " + android.os.Build.PRODUCT
                + "\n  Device Ver.: " + android.os.Build.VERSION.RELEASE
                + "\n  Board: " + Build.BOARD
                + "\n  Cellar SKU: " + user.getCellarSku()
                + "\n  Import SKU: " + user.getImportSku()
                + "\n  Activity: " + act.getLocalClassName()
                + "\n  Locale: " + Locale.getDefault()
                + "\n  Currency Locale: " + CurrencyHelper.getCurrencyLocaleString(currencyLocale)
                + "\n\n--- Please type your feedback below.\n\n";
        String mailId = "feedback@mail.example";
        EmailUtils.sendEmail(act, title, body, mailId, act.getString(R.string.feedback_send_email));
    }

    /**
     * Create a shortcut for a basic activity
     *
     * @param activityClassName class name e.g. "CellarListActivity"
     */
    public static void createShortcut(Context ctxt, String activityClassName, int titleId, int iconId) {
        final Resources res = ctxt.getResources();

        String shortcutName = res.getString(titleId); //Get the title of the current activity
        // The cast requires iconId to name a bitmap drawable; any other drawable type throws
        // ClassCastException here.
        BitmapDrawable iconResource = (BitmapDrawable) res.getDrawable(iconId); // Get the shortcut icon of the current activity

        Intent shortcutIntent = new Intent(); // Create the intent for our shortcut
        // The target is the app's package name, a dot and the given simple class name, so with
        // package pkg and CellarListActivity the shortcut launches pkg.CellarListActivity. A name
        // in a subpackage must therefore include its subpackage path.
        shortcutIntent.setClassName(ctxt, ctxt.getPackageName() + "." + activityClassName);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // Clears the back stack if the intent already exists.
        shortcutIntent.addCategory(Intent.ACTION_PICK_ACTIVITY);

        Intent intent = new Intent(); // Push all the information together
        // The outer broadcast carries the inner launch intent, the label and the icon bitmap as
        // extras, with the launcher's install-shortcut action.
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, iconResource.getBitmap());
        intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        intent.putExtra("duplicate", false); // Shouldn't duplicate shortcuts

        ctxt.sendBroadcast(intent); // Send it off to the launcher
    }

    /**
     * Create the dialog for the given id, or null if the id is unknown.
     */
    public static Dialog onCreateDialog(Activity act, int dialogId) {
        Dialog dialog;
        final Resources res = act.getResources();
        // Every storage-state id is built with createNoPublicStorageDialog and differs only in its
        // message. The error id uses its own builder, and any other id falls through to null.
        switch (dialogId) {
            case R.id.dialog_error:
                dialog = DialogUtils.createErrorDialog(act);
                break;
            case R.id.dialog_no_public_storage:
            case R.id.dialog_sd_card_not_accessible:
                String msg = "";
                dialog = DialogUtils.createNoPublicStorageDialog(act, msg);
                break;
            case R.id.dialog_sd_card_read_only:
                dialog = DialogUtils.createNoPublicStorageDialog(act, res.getString(R.string.sd_card_read_only));
                break;
            case R.id.dialog_sd_card_read_removed:
                dialog = DialogUtils.createNoPublicStorageDialog(act, res.getString(R.string.no_sd_card));
                break;
            case R.id.dialog_sd_card_shared:
                dialog = DialogUtils.createNoPublicStorageDialog(act, res.getString(R.string.sd_card_shared));
                break;

            default:
                dialog = null;
        }
        return dialog;
    }


}

/*
 * Home screen that decides, on each creation, which single one-time prompt to show: the welcome
 * message on first run, the end-of-trial offer, the what's-new page, or a request to rate the app.
 * onStart titles the action bar by what the user owns. onResume shows a backup reminder once
 * enough time or edits have built up. Dialog buttons come back through the ISimpleDialogListener
 * callbacks, keyed by request code, and through the rating dialog's own listeners. The rating
 * prompt is turned off for good by a stored preference flag.
 */
package com.elvifen;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.velrevel.utils.android.AppConfUtils;
import com.velrevel.utils.android.LogUtils;
import com.velrevel.utils.android.SharedPrefUtils;

import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity 
public class WineSecretaryActivity extends BaseActivity 
        implements ISimpleDialogListener, View.OnClickListener 
{
    private static final String LOG_TAG = LogUtils.getLogTag(WineSecretaryActivity.class);

    /**
     * Preference key whose true value stops the rating prompt; onCreate reads it and
     * doNotShowRatingDialogAgain sets it.
     */
    private static final String DO_NOT_SHOW_RATING_REQUEST = "ENGAGEMENT_DO_NOT_SHOW";
    
    /**
     * Request codes tell the two SimpleDialogFragment dialogs apart in the button callbacks; any
     * other code there throws.
     */
    private static final int END_FREE_TRIAL_DIALOG_REQUEST_CODE = 2;
    private static final int WELCOME_DIALOG_REQUEST_CODE = 1;
    
    private Dialog mWineTypeDialog;
    
    /**
     * Injected from the layout by name after setContentView; it is first used from onResume, which
     * runs after onCreate.
     */
    @ViewById
    ViewStub mBackupOverdueStub;

    public static void returnToHome(Activity fromActivity) {
        Intent i = WineSecretaryActivity_.intent(fromActivity).get();
        // CLEAR_TOP with SINGLE_TOP brings an existing home screen forward and drops the
        // activities above it, instead of stacking a new one; the caller then finishes.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        fromActivity.startActivity(i);
        fromActivity.finish();
    }

    /** Called when the activity is first created. */
    @Override 
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i(LOG_TAG, "onCreate()");
        User user = Factory.instance().getUser();
        long now = System.currentTimeMillis();
        // The branches are exclusive and checked in order, so first run wins over the trial check,
        // and a user marked ad-supported never reaches the end-of-trial dialog again.
        if (AppConfUtils.isFirstRun(this)) {
            user.startFreeTrial(now);
            firstRun(user);
        }
        else if (user.freeTrialFinished(now) && !user.ownsCellar() && !user.isAdSupported()) {
            endFreeTrial();
        }
        else if (AppConfUtils.isFirstRunThisVersion(this)) {
            AboutDetailsActivity.start(this, AboutDetailsActivity.OPTION_WHATS_NEW);
        }
        else {
            // mayShow stays true until the flag has been set to true; the default of false keeps
            // the prompt enabled on a fresh install.
            boolean mayShow = SharedPrefUtils.getBool(this, DO_NOT_SHOW_RATING_REQUEST, false) == false;
            if (mayShow && Factory.instance().getUser().isEngaged(this)) {
                // Managed dialog: the framework calls onCreateDialog with this id the first time,
                // and that call builds the rating dialog.
                showDialog(R.id.dialog_request_rating);                
            }
        }
        setContentView(R.layout.winesecretary_activity);
    }

    private void firstRun(User user) {
        if (!user.ownsCellar()) {
            SimpleDialogFragment.createBuilder(this, getSupportFragmentManager()).
                setTitle(R.string.Welcome).
                setHtmlMessage(getString(R.string.welcome_message_one_shot) 
                               + "<br><br>" 
                               + getString(R.string.pricing_information)).
                setCancelable(true).
                setPositiveButtonText(android.R.string.ok).
                setRequestCode(WELCOME_DIALOG_REQUEST_CODE).
                show();
        }
        // Calls the boot receiver's onReceive directly with a null Intent, so its boot-time work
        // also runs on first launch; that method must accept a null Intent.
        new BootCompletedReceiver().onReceive(this, null);
    }
        
    private void endFreeTrial() {
        // Not cancelable, so the user has to answer with Buy or cancel; both are handled in
        // onPositiveButtonClicked and onNegativeButtonClicked.
        SimpleDialogFragment.createBuilder(this, getSupportFragmentManager()).
            setTitle(R.string.End_of_free_trial_title).
            setHtmlMessage(R.string.End_of_free_trial_message_one_shot).
            setCancelable(false).
            setPositiveButtonText(R.string.Buy).
            setNegativeButtonText(android.R.string.cancel).
            setRequestCode(END_FREE_TRIAL_DIALOG_REQUEST_CODE).
            show();        
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        Log.i(LOG_TAG, "onDestroy()");
    }

    
    @AfterViews void afterViews() {
        Log.i(LOG_TAG, "afterViews()");
    }    
    
    private void setBackupVisibility() {
        long lastBackupTime = WineDb.getLastBackupTime(this);
        long now = System.currentTimeMillis();
        // Whole days since the last backup, rounded down.
        long days = (now - lastBackupTime) / AlarmManager.INTERVAL_DAY;
        long updatesSinceLastBackup = WineDb.getUpdatesSinceLastBackup(this);
        // Suggest a backup once enough time has passed or enough changes have piled up.
        boolean showBackupOverdue = (days > 7L && updatesSinceLastBackup > 1L) 
                                    || updatesSinceLastBackup > 5L;
        // Examples: 10 days and 2 updates shows the prompt, 10 days and 1 update does not, and 6
        // updates shows it whatever the number of days.
        if (showBackupOverdue) {
            // Making the stub visible inflates its layout, so btn_make_backup can only be found
            // after this call.
            mBackupOverdueStub.setVisibility(View.VISIBLE);
            Button btn = (Button)findViewById(R.id.btn_make_backup);
            btn.setOnClickListener(this);
        }
        else {
            mBackupOverdueStub.setVisibility(View.GONE);
        }        
    }

    @Override protected void onStart() {
        super.onStart();
        Log.i(LOG_TAG, "onStart()");
        User user = Factory.instance().getUser();
        ActionBar actionBar = getSupportActionBar();
        // Cellar ownership is checked before import, so a user who owns both sees the cellar SKU
        // title; a missing SkuDetails falls back to the fixed app name.
        if (user.ownsCellar()) {
            SkuDetails skuDetails = user.getSkuDetails(user.getCellarSku());
            actionBar.setTitle(skuDetails == null ? "Wine Secretary" : skuDetails.getShortTitle());            
        }
        else if (user.ownsImport()) {
            SkuDetails skuDetails = user.getSkuDetails(user.getImportSku());
            actionBar.setTitle(skuDetails == null ? "Wine Secretary" : skuDetails.getShortTitle());            
        }
        else if (!user.freeTrialFinished(System.currentTimeMillis())) {
            actionBar.setTitle(R.string.WS_Free_trial);            
        }
        else {
            actionBar.setTitle(R.string.WS_Lite);
        }
    }
    
    @Override protected void onStop() {
        super.onStop();
        Log.i(LOG_TAG, "onStop()");
    }
    
    @Override protected void onResume() {
        super.onResume();
        Log.i(LOG_TAG, "onResume()");
        // Runs on every resume, so the reminder is checked again each time this screen returns to
        // the front.
        setBackupVisibility();
    }
    
    @Override public void onPause() {
        super.onPause();
        Log.i(LOG_TAG, "onPause()");
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated before super is called, and returning true lets it be shown.
        this.getSupportMenuInflater().inflate(R.menu.menu_main, menu);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
          case R.id.menu_settings: 
            SettingsActivity.start(this);
            break;
          case R.id.menu_utilities:
            ToolsActivity.start(this);
            break;
          case R.id.menu_about: 
            AboutActivity.start(this);
            break;
          default:
            // Other items are left to the base class, whose result is returned.
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
    
    @Override protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case R.id.dialog_request_rating:
            dialog = createRatingDialog();
            break;
        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }
    
    private Dialog createRatingDialog() {
        Resources res = getResources(); 
        String appName = res.getString(R.string.app_name);
        // A/B test of the "request rating" dialog text.
        boolean isVersionA = TestAB.isVersionA(this, "rating_request");
        // An analytics event records which variant was built, and the same flag is passed to every
        // button handler so their events carry it too.
        int dialogMsgResId;
        if (isVersionA) {
            dialogMsgResId = R.string.dialog_rate_text_a;
            WSAnalytics.trackEvent(this, EventCategory.APP, EventName.RATING, EventLabel.RATING_REQUEST_A);
        }
        else {
            dialogMsgResId = R.string.dialog_rate_text_b;
            WSAnalytics.trackEvent(this, EventCategory.APP, EventName.RATING, EventLabel.RATING_REQUEST_B);
        }
        // Both the message and the positive button text take the app name as their format
        // argument.
        String dialogMsg = String.format(res.getString(dialogMsgResId), appName);
        String rateYes = String.format(res.getString(R.string.dialog_rate_yes), appName);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_logo)
               .setTitle(R.string.dialog_rate_title)
               .setMessage(dialogMsg)
               .setCancelable(true)
               .setPositiveButton(rateYes, new DialogInterface.OnClickListener() {
                   
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int id) {
                                        rateAppNow(dialog, isVersionA);
                                    }
                                })
               .setNeutralButton(R.string.dialog_rate_remind_later, 
                                 new DialogInterface.OnClickListener() {
                                    
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int id) {
                                        rateAppLater(dialog, isVersionA);
                                    }
                                })
                .setNegativeButton(R.string.dialog_rate_remind_no,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int id) {
                                rateAppNo(dialog, isVersionA);
                            }
                        });
        return builder.create();
    }
    
    /**
     * Logs the tap and opens the app store page; the hint to tap the stars only shows when the
     * page opened, because the toast follows startActivity inside the try.
     */
    private void rateAppNow(DialogInterface dialog, boolean isVersionA) {
        trackRatingEvent(this, EventLabel.RATE_APP_NOW, isVersionA);
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, 
                    Uri.parse("market://details?id=winesecretary.com")));
            Toast.makeText(this, R.string.Click_on_stars_to_rate, Toast.LENGTH_LONG).show();
        } catch (ActivityNotFoundException e) {
            // No app store on the device: there are no stars to tap.
        }
        // The dialog is dismissed, and the prompt is turned off for good, after the store page has
        // been started or found missing.
        dialog.dismiss();
        doNotShowRatingDialogAgain(this);
    }
    
    /**
     * Keeps the prompt enabled and lowers the stored launch count by two, for example from 10 to
     * 8, or from the default 0 to -2.
     */
    private void rateAppLater(DialogInterface dialog, boolean isVersionA) {
        trackRatingEvent(this, EventLabel.RATE_APP_LATER, isVersionA);
        dialog.dismiss();
        // make sure we try again in next cycle.
        SharedPrefUtils.setLong(this, 
                                User.ENGAGEMENT_LAUNCH_COUNT,
                                SharedPrefUtils.getLong(this, User.ENGAGEMENT_LAUNCH_COUNT, 0) - 2);
    }
    
    /**
     * Same permanent opt-out as rateAppNow, without opening the store.
     */
    private void rateAppNo(DialogInterface dialog, boolean isVersionA) {
        trackRatingEvent(this, EventLabel.RATE_APP_NEVER, isVersionA);
        doNotShowRatingDialogAgain(this);
        dialog.dismiss();
    }
    
    /**
     * Writes the flag to the default shared preferences with commit, which stores it synchronously
     * before returning.
     */
    public static void doNotShowRatingDialogAgain(Context ctxt) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctxt).edit();
        editor.putBoolean(DO_NOT_SHOW_RATING_REQUEST, true); 
        editor.commit();
    }
    
    public static void trackRatingEvent(Activity activity, EventLabel label,
            boolean isVersionA) {
        // The variant is sent as a number, the code point of A or B (65 or 66), so the event value
        // tells the variants apart.
        int eventValue = (isVersionA ? "A" : "B").codePointAt(0);
        WSAnalytics.trackEvent(activity,
                               EventCategory.APP,
                               EventName.RATING,
                               label,
                               (long)eventValue);
    }

    /**
     * Both handlers only dismiss mWineTypeDialog; their public View parameter fits a layout
     * onClick attribute.
     */
    public void onWineTypeDialogClick(View v) {
        mWineTypeDialog.dismiss();
    }

    public void onWineTypeDialogClear(View v) {
        mWineTypeDialog.dismiss();
    }
    
    @Override public void onPositiveButtonClicked(int requestCode) {
        switch (requestCode) {
        case END_FREE_TRIAL_DIALOG_REQUEST_CODE:
            WSAnalytics.trackEvent(this, EventCategory.PURCHASE, EventName.FREE_TRIAL_END, EventLabel.SPONSORSHIP_CHOOSE_LEVEL);
            startActivity(PurchaseActivity.cellarIntent(this));
            break;
        // The welcome dialog's OK needs no action.
        case WELCOME_DIALOG_REQUEST_CODE:
            break;
        default:
            // Any other code comes from a dialog this screen did not register, and it throws.
            throw new IllegalArgumentException("requestCode:" + requestCode);
        }
    }

    @Override public void onNegativeButtonClicked(int requestCode) {
        switch (requestCode) {
        case END_FREE_TRIAL_DIALOG_REQUEST_CODE:
            // Marking the user ad-supported is what keeps the end-of-trial branch in onCreate from
            // firing on later launches.
            Factory.instance().getUser().setAdSupported(true);
            WSAnalytics.trackEvent(this, EventCategory.PURCHASE, EventName.FREE_TRIAL_END, EventLabel.SPONSORSHIP_REJECTED);
            break;
        default:
            throw new IllegalArgumentException("requestCode:" + requestCode);
        }
    }

    @Override public void onClick(View view) {
        switch (view.getId()) {
        case R.id.btn_make_backup:
            BackupActivity_.intent(this).start();
            break;
        default:
            // Only the backup button registers this listener, so any other view id throws.
            throw new RuntimeException("onClick() Unknown view:" + view.getId());
        }
    }
}

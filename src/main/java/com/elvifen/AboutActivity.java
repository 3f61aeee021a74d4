/*
 * Shows the About preference screen: a version row, a sponsorship row whose summary reflects
 * whether the user owns the cellar, and rows that share the app, send feedback, show what's new,
 * open credits or start a purchase. onCreate loads the preference XML and registers this activity
 * as click listener on each row it keeps a field for. onPreferenceClick dispatches on which of
 * those fields was clicked. The sponsorship summary is refreshed in onStart and on every
 * shared-preference change, and the change listener is registered only between onResume and
 * onPause.
 */
package com.elvifen;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;

import com.velrevel.utils.android.AppConfUtils;

public class AboutActivity extends BasePreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

    private Preference mAppPref;

    private Preference mSponsorship;

    private Preference mFeedbackPref;

    private Preference mSharePref;

    private Preference mWhatsNew;

    private Preference mCreditsFrank;

    private Preference mCreditsTranslators;

    private Preference mCreditsMichele;

    /**
     * Opens this screen with a plain explicit intent and no extras.
     */
    public static void start(Context ctxt) {
        final Intent intent = new Intent(ctxt, AboutActivity.class);
        ctxt.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results to the shared helper after the base class, so flows that helper started
        // from this screen get their results.
        mCommon.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The XML must be loaded first; each findPreference below looks up a key defined there,
        // and a key missing from it would give null and fail at the following setter.
        addPreferencesFromResource(R.xml.about);

        mAppPref = findPreference("pref_wine_secretary_version");
        // Fills the version placeholder in the Version_x string with the app's version name.
        mAppPref.setSummary(getString(R.string.Version_x, AppConfUtils.getAppVersionName(this)));

        mFeedbackPref = findPreference("pref_feedback");
        mFeedbackPref.setOnPreferenceClickListener(this);

        mSharePref = findPreference("pref_share");
        mSharePref.setOnPreferenceClickListener(this);

        mWhatsNew = findPreference("pref_whats_new");
        mWhatsNew.setOnPreferenceClickListener(this);

        mSponsorship = findPreference("pref_sponsorship");
        mSponsorship.setOnPreferenceClickListener(this);

        mCreditsMichele = findPreference("pref_creditsDesigner");
        mCreditsMichele.setOnPreferenceClickListener(this);

        mCreditsFrank = findPreference("pref_creditsFounder");
        mCreditsFrank.setOnPreferenceClickListener(this);

        mCreditsTranslators = findPreference("pref_creditsTranslators");
        mCreditsTranslators.setOnPreferenceClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-reads ownership on each start, so a purchase made on another screen shows up when the
        // user comes back here.
        updatePurchaseSummary(this, mSponsorship);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listen for preference changes while resumed
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stop listening for preference changes while paused
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Called when a shared preference is changed, added, or removed. This
     * may be called even if a preference is set to its existing value.
     * <p/>
     * <p/>This callback will be run on your main thread.
     *
     * @param sharedPreferences The {@link SharedPreferences} that received
     *                          the change.
     * @param key               The key of the preference that was changed, added, or
     *                          removed.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any key change refreshes the summary; the key is not checked, so unrelated changes cost
        // one extra ownership lookup.
        updatePurchaseSummary(this, mSponsorship);
    }

    /**
     * Owners see the thank-you text; everyone else sees the Buy and find-out-price strings joined
     * by a comma and space. Needs a context only to resolve those two strings.
     */
    public static void updatePurchaseSummary(Context ctxt, Preference sponsorshipPref) {
        final User user = Factory.instance().getUser();
        if (user.ownsCellar()) {
            sponsorshipPref.setSummary(R.string.Thanks_for_purchasing);
        } else {
            sponsorshipPref.setSummary(ctxt.getString(R.string.Buy) + ", " + ctxt.getString(R.string.find_out_price));
        }
    }

    /**
     * Called when a preference in the tree rooted at this container has been clicked.
     *
     * @param preference The preference that was clicked.
     * @return True if the click was handled.
     */
    @Override
    public boolean onPreferenceClick(final Preference preference) {
        // Stays false for the feedback row and for any preference not matched below; every other
        // branch reports the click as handled.
        boolean result = false;
        if (preference == mFeedbackPref) {
            Common.sendFeedbackEmail(this);
        } else if (preference == mSharePref) {
            result = true;
            // Builds an ACTION_SEND text intent with a subject and body from resources, so any app
            // that accepts plain text can share it.
            final Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.check_out_wine_secretary));
            shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_app_text));
            startActivity(shareIntent);
            WSAnalytics.trackEvent(this, EventCategory.APP, EventName.SHARE, EventLabel.SETTING_SHARE_APP);
        } else if (preference == mWhatsNew) {
            result = true;
            AboutDetailsActivity.start(this, AboutDetailsActivity.OPTION_WHATS_NEW);
        } else if (preference == mSponsorship) {
            result = true;
            // Ownership is checked again at click time; owners clicking this row get no purchase
            // screen, only the summary shown in onStart.
            final User user = Factory.instance().getUser();
            if (!user.ownsCellar()) {
                startActivity(PurchaseActivity.cellarIntent(this));
            }
        } else if (preference == mCreditsMichele) {
            result = true;
            // Opens a store listing through an ACTION_VIEW intent, then logs a credits event with
            // the design label.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=example.design.portfolio")));
            WSAnalytics.trackEvent(this, EventCategory.APP, EventName.CREDITS, EventLabel.DESIGN);
        } else if (preference == mCreditsFrank) {
            result = true;
            // Opens a web page through an ACTION_VIEW intent, then logs a credits event with the
            // founder label.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.founder.example/")));
            WSAnalytics.trackEvent(this, EventCategory.APP, EventName.CREDITS, EventLabel.FOUNDER);
        } else if (preference == mCreditsTranslators) {
            result = true;
            AboutTranslatorsActivity.start(this);
        }
        return result;
    }

}

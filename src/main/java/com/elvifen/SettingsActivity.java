/*
 * Preference screen built from R.xml.settings. It fills the currency list with one entry per
 * country name among the locales NumberFormat supports. It keeps the currency and sponsorship
 * summaries current and opens the purchase screen from the sponsorship entry. Lifecycle calls are
 * passed on to a Common helper. The change listener is registered only between onResume and
 * onPause, so summaries refresh for changes made while the screen is in front. onStart also
 * refreshes the sponsorship summary.
 */
package com.elvifen;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.text.TextUtils;

import com.velrevel.utils.android.CurrencyHelper;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Settings screen with the currency and sponsorship preferences.
 */
public class SettingsActivity extends BasePreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

    private Preference mSponsorship;
    private ListPreference mCurrencyPref;
    /**
     * Created together with the activity; onCreate, onStart, onStop, onDestroy and
     * onActivityResult are passed on to it.
     */
    private Common mCommon  = new Common(SettingsActivity.this);

    public static void start(final Context ctxt) {
        Intent intent = new Intent(ctxt, SettingsActivity.class);
        ctxt.startActivity(intent);
    }

    /////////////////////////////////
    // Activity lifecycle
    /////////////////////////////////

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        mCommon.onCreate(this, savedInstanceState);
        mSponsorship = findPreference("pref_sponsorship");
        mSponsorship.setOnPreferenceClickListener(this);
        // The preference key comes from the currency helper, so the list filled here is the one
        // that helper reads.
        mCurrencyPref = (ListPreference) findPreference(Factory.instance().getCurrencyHelper().getCurrencyPrefString());
        getLocales();
        updatePrefs();
    }

    private void updatePrefs() {
        CurrencyHelper currencyHelper = Factory.instance().getCurrencyHelper();
        // The helper updates its currency preference before the locale and symbol are read for the
        // summary.
        currencyHelper.updateCurrencyPref();
        final Locale currencyLocale = currencyHelper.getCurrencyLocale();
        mCurrencyPref.setSummary(currencyLocale.getDisplayCountry() + ": " + currencyHelper.getCurrencySymbol());
        AboutActivity.updatePurchaseSummary(this, mSponsorship);
    }

    /**
     * Entries are keyed by display country, so locales with the same country name collapse into
     * one, and the later locale in the array wins. Locales with an empty country name, such as
     * language-only ones, are dropped. The entries are sorted alphabetically, and the values are
     * built in the same order so that index i of each array pairs up.
     */
    private void getLocales() {
        final Locale[] locales = NumberFormat.getAvailableLocales();
        Map<String, Locale> filteredLocales = new HashMap<String, Locale>(locales.length);
        for (final Locale locale : locales) {
            final String displayValue = locale.getDisplayCountry();
            if (!TextUtils.isEmpty(displayValue)) {
                filteredLocales.put(displayValue, locale);
            }
        }
        final String[] entries = filteredLocales.keySet().toArray(new String[filteredLocales.size()]);
        Arrays.sort(entries);
        final String[] values = new String[entries.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = CurrencyHelper.getCurrencyLocaleString(filteredLocales.get(entries[i]));
        }
        mCurrencyPref.setEntries(entries);
        mCurrencyPref.setEntryValues(values);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mCommon.onDestroy(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mCommon.onStart(this);
        AboutActivity.updatePurchaseSummary(this, mSponsorship);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mCommon.onStop(this);
    }

    /////////////////////////////////
    // Activity lifecycle
    /////////////////////////////////

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so no change callbacks arrive while the screen is
        // paused.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mCommon.onActivityResult(requestCode, resultCode, data);
    }

    /////////////////////////////////
    // Shared Preference Listener methods
    /////////////////////////////////

    /**
     * Called when settings are changed while this activity is resumed;
     * refreshes the preference summaries.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // Any key change refreshes both summaries, not only changes to the currency.
        updatePrefs();
    }

    @Override
    public boolean onPreferenceClick(final Preference preference) {
        // A sponsorship click is reported as handled even when the user already owns the cellar
        // and nothing opens; clicks on other preferences return false.
        boolean handled = false;
        if (preference == mSponsorship) {
            //=========================
            // Show sponsorship form unless the user already owns the cellar.
            //=========================
            if (!Factory.instance().getUser().ownsCellar()) {
                startActivity(PurchaseActivity.cellarIntent(this));
            }
            handled = true;
        }
        return handled;
    }

}

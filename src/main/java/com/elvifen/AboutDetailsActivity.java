/*
 * Shows an HTML page in a WebView whose content depends on the option code passed by start: a
 * copy-wine pitch, a cellar pitch or a what's-new list. onStart builds the page by wrapping string
 * and raw resources between a shared header and footer, then shows either two buttons (not now and
 * buy) or one full-width OK button. Every link in the page is caught and sent to the purchase
 * flow, the feedback email or an outside viewer. Buying starts PurchaseActivity for request code
 * 0, and a successful sponsorship closes this screen. Each user choice is logged under the
 * purchase category and the about event name.
 */
package com.elvifen;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.velrevel.utils.android.AppConfUtils;
import com.velrevel.utils.android.LogUtils;
import com.velrevel.utils.android.RawFileUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringArrayRes;

@EActivity(R.layout.about_details_activity)
public class AboutDetailsActivity extends BaseActivity {

    @ViewById
    WebView mMainContent;

    /**
     * Filled from the string array resource matching this field's name; each element becomes one
     * item in the what's-new list.
     */
    @StringArrayRes
    String[] mChanges;

    @ViewById(R.id.do_not_now)
    Button mDoNotNow;
    @ViewById(R.id.do_yes)
    Button mDoYes;
    @ViewById
    View mButtonLayout;
    @ViewById
    View mButtonPaddingView;

    private static final String LOG_TAG = LogUtils.getLogTag(AboutDetailsActivity.class);

    /**
     * Injected from the OPTIONS extra that start puts on the intent; it selects which page onStart
     * builds.
     */
    @Extra(OPTIONS) int mOptions;
    private static final String OPTIONS = "OPTIONS";

    /**
     * Option codes passed to start. onStart builds content only for OPTION_COPY_WINE,
     * OPTION_CELLAR and OPTION_WHATS_NEW; any other value leaves the page and buttons as the
     * layout sets them.
     */
    public static final int OPTION_STANDARD = 0;
    public static final int OPTION_CELLAR = 1;
    public static final int OPTION_COPY_WINE = 2;
    public static final int OPTION_SPONSORSHIP_INFO = 3;
    public static final int OPTION_WHATS_NEW = 4;

    /**
     * Weight 1 lets the lone OK button take the spare width of its LinearLayout row even though
     * its width is WRAP_CONTENT.
     */
    private static final ViewGroup.LayoutParams MATCH_WIDTH = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, 1f);

    private static final ViewGroup.LayoutParams WRAP = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);

    /**
     * Builds the intent with the AndroidAnnotations builder for this activity, then adds the
     * option code that becomes mOptions.
     */
    public static void start(Context ctxt, int options) {
        final Intent startIntent = AboutDetailsActivity_
                .intent(ctxt).get();
        startIntent.putExtra(OPTIONS, options);
        ctxt.startActivity(startIntent);
    }

    @AfterViews
    void afterViews() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Returning true for every URL keeps the WebView from navigating away from the built page.
        // A sponsor: link starts the same purchase flow as the yes button, a mailto: link opens
        // the feedback email, and any other URL goes to an outside app through ACTION_VIEW.
        mMainContent.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Handle every link ourselves instead of loading it in the WebView
                if (url.startsWith("sponsor:")) {
                    doSponsorWineSecretary();
                } else if (url.startsWith("mailto:")) {
                    Common.sendFeedbackEmail(AboutDetailsActivity.this);
                } else {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                return true;
            }
        });
        mMainContent.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
    }

    @Override
    protected void onStart() {
        super.onStart();

        final User user = Factory.instance().getUser();
        // Default label; the two pitch branches below replace it with the show-me-the-prices text.
        mDoYes.setText(android.R.string.ok);
        if (mOptions == OPTION_COPY_WINE) {
            trackEvent(EventLabel.PITCH_COPY_WINE);
            final StringBuilder html = new StringBuilder(RawFileUtils.getString(AboutDetailsActivity.this, R.raw.html_header));
            html.append(getString(R.string.pitch_wine_copy_one_shot));
            mDoYes.setText(R.string.OK_show_me_the_prices);
            html.append(RawFileUtils.getString(AboutDetailsActivity.this, R.raw.happy_wine_tasting));
            html.append(RawFileUtils.getString(AboutDetailsActivity.this, R.raw.html_footer));
            display(html);
            showPurchaseButton();
        } else if (mOptions == OPTION_CELLAR) {
            trackEvent(EventLabel.PITCH_CELLAR);
            final StringBuilder html = new StringBuilder(RawFileUtils.getString(AboutDetailsActivity.this, R.raw.html_header));
            html.append(getString(R.string.pitch_wine_cellar_one_shot));
            mDoYes.setText(R.string.OK_show_me_the_prices);
            html.append(RawFileUtils.getString(AboutDetailsActivity.this, R.raw.html_footer));
            display(html);
            showPurchaseButton();
        } else if (mOptions == OPTION_WHATS_NEW) {
            trackEvent(EventLabel.WHATS_NEW);
            getSupportActionBar().setTitle(R.string.Whats_new);
            final StringBuilder html = new StringBuilder(RawFileUtils.getString(AboutDetailsActivity.this, R.raw.html_header));
            // Builds the page in order: the heading, the version line, then each mChanges item
            // wrapped in the change_html template between the start and end templates.
            html.append(getString(R.string.Latest_changes_html, getString(R.string.Latest_changes)));
            html.append(getString(R.string.New_in_html, getString(R.string.New_in), AppConfUtils.getAppVersionName(this)));
            html.append(getString(R.string.change_start_html));
            for (String change : mChanges) {
                html.append(getString(R.string.change_html, change));
            }
            html.append(getString(R.string.change_end_html));
            // Cellar owners get the sponsor-list section; everyone else gets the rate-the-app call
            // to action.
            if (user.ownsCellar()) {
                html.append(RawFileUtils.getString(this, R.raw.join_sponsor_list));
            } else {
                html.append(getString(R.string.rate_app_call_to_action_html));
            }

            html.append(RawFileUtils.getString(AboutDetailsActivity.this, R.raw.html_footer));
            display(html);
            hidePurchaseButton();
        }
    }

    private void display(StringBuilder html) {
        final String mimeType = "text/html";
        final String encoding = "utf-8";
        // A null base URL and history URL; UTF-8 matches the encoding of the Java string passed
        // in.
        mMainContent.loadDataWithBaseURL(null, html.toString(), mimeType, encoding, null);
    }

    /**
     * Two-button mode: the not-now button shrinks to its content, and the spacer and yes button
     * appear beside it.
     */
    private void showPurchaseButton() {
        mDoNotNow.setText(R.string.Not_now);
        mDoNotNow.setLayoutParams(WRAP);

        mButtonPaddingView.setVisibility(View.VISIBLE);
        mDoYes.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // Logs the same not-now event as the button and finishes before the default back handling
        // runs.
        doNotNow();
        super.onBackPressed();
    }

    @Click(R.id.do_not_now)
    void doNotNow(){
        final User user = Factory.instance().getUser();
        // Owners are logged as sponsors going back; otherwise the label tells whether the cellar
        // pitch or another page was declined.
        if (user.ownsCellar()) {
            trackEvent(EventLabel.SPONSORSHIP_SPONSOR_BACK);
        } else if (mOptions == OPTION_CELLAR) {
            trackEvent(EventLabel.SPONSORSHIP_NOT_NOW_CELLAR);
        } else {
            trackEvent(EventLabel.SPONSORSHIP_NOT_NOW_WS);
        }
        finish();
    }

    @Click(R.id.do_yes)
    void doSponsorWineSecretary(){
        trackEvent(EventLabel.SPONSORSHIP_CHOOSE_LEVEL);
        // Request code 0 is what onActivityResult checks for.
        startActivityForResult(PurchaseActivity.cellarIntent(this), 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Closes this screen only when PurchaseActivity reports a sponsorship purchase; cancelled
        // or failed purchases leave the pitch on screen.
        if (requestCode == 0) {
            if (PurchaseActivity.purchasedSponsorShip(this, resultCode, data)) {
                finish();
                return;
            }
        }
    }

    private void hidePurchaseButton() {
        // One-button mode, used for what's new: the not-now button reads OK and, through
        // MATCH_WIDTH, takes the width freed by hiding the spacer and yes button.
        mDoNotNow.setText(android.R.string.ok);
        mDoNotNow.setLayoutParams(MATCH_WIDTH);
        mButtonPaddingView.setVisibility(View.GONE);
        mDoYes.setVisibility(View.GONE);
    }

    private void trackEvent(EventLabel label) {
        // Logs the enum's string form through the overload below, so every event here shares the
        // purchase category and about event name.
        trackEvent(label.toString());
    }

    private void trackEvent(final String label) {
        WSAnalytics.trackEvent(this, EventCategory.PURCHASE, EventName.ABOUT, label);
    }
}

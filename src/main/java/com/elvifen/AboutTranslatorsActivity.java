/*
 * Lists the app's translators in a WebView. afterViews builds one HTML page: shared header, intro
 * text, a definition list pairing each language with its translators, then the shared footer. The
 * OK button only finishes the activity.
 */
package com.elvifen;

import android.content.Context;
import android.webkit.WebView;

import com.actionbarsherlock.app.ActionBar;
import com.velrevel.utils.android.LogUtils;
import com.velrevel.utils.android.RawFileUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringArrayRes;

@EActivity(R.layout.about_translators_activity)
public class AboutTranslatorsActivity extends BaseActivity {

    @ViewById
    WebView mMainContent;

    @StringArrayRes
    String[] mTranslators;
    @StringArrayRes
    String[] mLanguages;

    private static final String LOG_TAG = LogUtils.getLogTag(AboutTranslatorsActivity.class);

    public static final int OPTION_STANDARD = 0;
    public static final int OPTION_CELLAR = 1;
    public static final int OPTION_COPY_WINE = 2;
    public static final int OPTION_SPONSORSHIP_INFO = 3;
    public static final int OPTION_WHATS_NEW = 4;

    public static void start(Context ctxt) {
        // Starts through the AndroidAnnotations intent builder with no extras.
        AboutTranslatorsActivity_.intent(ctxt).start();
    }

    @AfterViews
    void afterViews() {
        final ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        mMainContent.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        final StringBuilder html = new StringBuilder(RawFileUtils.getString(AboutTranslatorsActivity.this, R.raw.html_header));
        html.append(getString(R.string.translators_intro));
        html.append("<dl>");
        // mLanguages and mTranslators are parallel arrays matched by index; mTranslators needs at
        // least as many entries as mLanguages, or the loop throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < mLanguages.length; i++) {
            html.append(String.format("<dt>%1$s</dt>", mLanguages[i]));
            html.append(String.format("<dd>%1$s</dd>", mTranslators[i]));
        }
        html.append("</dl>");
        html.append(RawFileUtils.getString(AboutTranslatorsActivity.this, R.raw.html_footer));
        display(html);
    }

    private void display(StringBuilder html) {
        final String mimeType = "text/html";
        final String encoding = "utf-8";
        // A null base URL; UTF-8 matches the encoding of the Java string passed in.
        mMainContent.loadDataWithBaseURL(null, html.toString(), mimeType, encoding, null);
    }

    @Click(R.id.ok)
    void onOkClick() {
        finish();
    }
}

/*
 * Shows a help page in a WebView. The page is assembled from raw resources in order: a shared
 * header, the requested page, a closing section and a footer. start passes the title string id and
 * raw file id as int extras. @Extra injects these into mTitle and mFileName before afterViews
 * runs.
 */
package com.elvifen;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.actionbarsherlock.app.ActionBar;
import com.velrevel.utils.android.LogUtils;
import com.velrevel.utils.android.RawFileUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.help_activity)
public class HelpActivity extends BaseActivity {


	private static final String TITLE = "TITLE";
	private static final String FILE_NAME = "FILE_NAME";
	
	private static final String LOG_TAG = LogUtils.getLogTag(HelpActivity.class);	

	/**
	 * Both arguments are resource ids, a string for the title and a raw resource for the body.
	 */
	public static void start(Context ctxt, int title, int filename) {
        final Intent intent = HelpActivity_
                .intent(ctxt)
                .get();
        intent.putExtra(FILE_NAME, filename);
        intent.putExtra(TITLE, title);
        ctxt.startActivity(intent);
	}
	
	@ViewById
	WebView mMainContent;

	@Extra(TITLE)
	int mTitle;
	
	@Extra(FILE_NAME)
	int mFileName;

	@AfterViews
	void afterViews() {
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(mTitle);
		mMainContent.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// The append order gives the page its structure, so the header must come first and the
		// footer last.
		StringBuilder html = new StringBuilder(RawFileUtils.getString(this, R.raw.html_header));
		html.append(RawFileUtils.getString(this, mFileName));
        html.append(RawFileUtils.getString(this, R.raw.happy_wine_tasting));
		html.append(RawFileUtils.getString(this, R.raw.html_footer));
		// A null base URL means relative links in the HTML have no base to resolve against.
		mMainContent.loadDataWithBaseURL(null, html.toString(), "text/html", "utf-8", null);
	}

}

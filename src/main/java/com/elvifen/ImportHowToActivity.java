/*
 * Screen that explains importing as HTML in a WebView and runs step one of the import, an export,
 * from its action button. afterViews builds the page and routes link clicks. onAction starts the
 * export and keeps its file name. When the export's send request returns, onActivityResult shows a
 * step-one-done dialog naming that file and disables the button.
 */
package com.elvifen;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.actionbarsherlock.app.ActionBar;
import com.velrevel.utils.android.RawFileUtils;

import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.import_how_to_activity)
public class ImportHowToActivity extends BaseActivity {

	@ViewById
	WebView mWhyImportAnswer;
	@ViewById(R.id.action_button)
	Button mActionButton;

	private ExportActivity mExportActivity;
	// Kept in the saved state, so the step-1 dialog names the file after a rotation too.
	@InstanceState
	String mExportFileName;

	/**
	 * Launches this screen through ImportHowToActivity_'s intent builder.
	 */
	public static void start(Context ctxt) {
		ImportHowToActivity_.intent(ctxt).start();
	}

	@AfterViews
	void afterViews() {

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		// The button is enabled each time the views are set up; onActivityResult disables it once
		// step one has returned.
		mActionButton.setEnabled(true);

		// The page is built from the raw header file, the answer string and the raw footer, joined
		// in that order.
		String html = RawFileUtils.getString(this, R.raw.html_header) +
				getString(R.string.why_import_answer) +
				RawFileUtils.getString(this, R.raw.html_footer);
		mWhyImportAnswer.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// "import:" links open the prices screen, anything else goes to an external viewer
				if (url.startsWith("import:")) {
					showPrices();
				} else {
					view.getContext()
							.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}
				// Returning true for every URL stops the WebView itself from loading any link.
				return true;
			}
		});
		mWhyImportAnswer.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);

	}

	private void showPrices() {
		WSAnalytics.trackEvent(this, EventCategory.PURCHASE, EventName.DISPLAY, EventLabel.SHOW_IMPORT_PRICES);
		startActivity(PurchaseActivity.importIntent(this));
	}

	@Click(R.id.send_feedback)
	public void onSendFeedback() {
		Common.sendFeedbackEmail(this, getString(R.string.Help_importing));
	}

	@Click(R.id.action_button)
	public void onAction() {
		// The file name is taken now, and doExport writes the file under that name.
		mExportActivity = new ExportActivity();
		mExportFileName = mExportActivity.getFileName();
		mExportActivity.doExport(this, EventLabel.IMPORT_FIRST_STEP);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any result for this request code counts as step one done, whatever resultCode says.
		if (requestCode == ExportActivity.SEND_CSV_FILE_REQUEST_CODE) {
			String message = getString(R.string.Now_you_can_start_step_2, mExportFileName);
			SimpleDialogFragment.createBuilder(this, getSupportFragmentManager())
					.setTitle(R.string.Step_1_done)
					.setCancelable(true)
					.setMessage(message)
					.setPositiveButtonText(android.R.string.ok)
					.show();

			mActionButton.setEnabled(false);
		}
	}
}

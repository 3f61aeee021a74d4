/*
 * Presents four purchasable product levels and runs the in-app billing flow for the one the user
 * picks. The two static factory methods build intents that carry an HTML pitch and exactly four
 * product ids, and afterViews renders that pitch in a WebView and labels the radio buttons from
 * the user's product details. Pressing purchase maps the checked button to its id, builds an
 * encoded payload and hands off to User.launchPurchaseFlow. The billing result returns through
 * onActivityResult to the User and then to mPurchaseFinishedListener, which records the purchase
 * and finishes with RESULT_OK. The calling activity then passes that result to
 * purchasedSponsorShip.
 */
package com.elvifen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.velrevel.utils.android.ErrorReport;
import com.velrevel.utils.android.LogUtils;
import com.velrevel.utils.android.RawFileUtils;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

/**
 * Activity which makes it easy for a user to upgrade Wine Secretary to the PRO version.
 */
@EActivity(R.layout.purchase_activity)
public class PurchaseActivity extends BaseActivity {
	
	public static final int CHOOSE_LEVEL = 0;

	/**
	 * The same code is passed to launchPurchaseFlow, but onActivityResult never tests it and hands
	 * every result to User.handleActivityResult.
	 */
	private static final int REQUEST_CODE_PURCHASE = 49377;
	
	private static final String LOG_TAG = LogUtils.getLogTag(PurchaseActivity.class);

	/**
	 * Intent extra contains the HTML body message describing the products.
	 */
	private static final String EXTRA_HTML = "EXTRA_HTML";

	/**
	 * Intent extra contains the ids of the possible products.
	 */
	private static final String EXTRA_SKUS = "EXTRA_SKUS";
	
	/**
	 * Prevent double purchases
	 */
	private boolean mPurchaseInProgress = false;

	@ViewById WebView mWebView;
	@ViewById RadioButton mBronze;
	@ViewById RadioButton mSilver;
	@ViewById RadioButton mGold;
	@ViewById RadioButton mPlatinum;
	@ViewById RadioGroup mSponsorshipLevel;
	@Extra(EXTRA_HTML) String mHtmlContent;
	/**
	 * Must hold at least four ids, read by index 0 to 3 as bronze, silver, gold and platinum. Both
	 * factory methods supply exactly four, and fewer would make afterViews throw
	 * ArrayIndexOutOfBoundsException.
	 */
	@Extra(EXTRA_SKUS) String[] mSkus;

	public static Intent cellarIntent(Context ctxt) {
		Intent intent = PurchaseActivity_.intent(ctxt).get();
		// Only a heading and the pitch go in the extra, because afterViews wraps them with the raw
		// header and footer files.
		intent.putExtra(EXTRA_HTML, "<h2>" + ctxt.getString(R.string.WS_Cellar_Edition) + "</h2>" + ctxt.getString(R.string.purchase_pitch));
		intent.putExtra(EXTRA_SKUS, new String[]{
				"pro_non_expiring_level_1",
				"pro_non_expiring_level_2",
				"pro_non_expiring_level_3",
				"pro_non_expiring_level_4",
		});
		return intent;
	}

	public static Intent importIntent(Context ctxt) {
		Intent intent = PurchaseActivity_.intent(ctxt).get();
		intent.putExtra(EXTRA_HTML, "<h2>" + ctxt.getString(R.string.Wine_Secretary_import) + "</h2>" + ctxt.getString(R.string.purchase_pitch));
		intent.putExtra(EXTRA_SKUS, new String[]{
				"import_level_1",
				"import_level_2",
				"import_level_3",
				"import_level_4",
		});
		return intent;
	}

	@AfterViews
	void afterViews() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		// Joins header, the caller's fragment and footer into one document; 8192 only sets the
		// starting capacity.
		StringBuilder html = new StringBuilder(8192);
		html.append(RawFileUtils.getString(this, R.raw.html_header));
		html.append(mHtmlContent);
		html.append(RawFileUtils.getString(this, R.raw.html_footer));
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		mWebView.loadDataWithBaseURL(null, html.toString(), "text/html", "utf-8", null);
		User user = Factory.instance().getUser();
		Log.d(LOG_TAG, "mSkus" + Arrays.toString(mSkus));
		// Buttons are filled in the same index order that doPurchase uses for its id-to-product
		// mapping.
		setSkuText(mBronze, user, mSkus[0]);
		setSkuText(mSilver, user, mSkus[1]);
		setSkuText(mGold, user, mSkus[2]);
		setSkuText(mPlatinum, user, mSkus[3]);
	}

	private void setSkuText(RadioButton rb, User user, String sku) {
		String skuText;
		SkuDetails skuDetails = user.getSkuDetails(sku);
		if (skuDetails == null) {
			// Missing details do not stop the screen: the button shows the raw id and a report is
			// sent silently.
			skuText = "Not found: '" + sku + "'";
			ErrorReport errorReport = new ErrorReport();
			errorReport.addData("User", user.toString());
			errorReport.addData("sku", sku);
			errorReport.sendSilent(LOG_TAG, "setSkuText ", new RuntimeException("skuDetails"));
		} else {
			// The short title is bold and followed directly by the price with no separator, then a
			// line break, the Features label and the description. Html.fromHtml means markup
			// inside the title or description is rendered, not shown as text.
			skuText = String.format(
					"<b>%s</b>%s<br>%s: %s",
					skuDetails.getShortTitle(),
					skuDetails.getPrice(),
					getString(R.string.Features),
					skuDetails.getDescription());
		}
		rb.setText(Html.fromHtml(skuText));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding any items.
		return true;
	}

	@Click(R.id.cancelPurchase)
	void cancelPurchase() {
		trackEvent(PurchaseActivity.this, EventLabel.SPONSORSHIP_CANCEL_PURCHASE);
		// RESULT_CANCELED lets the caller's purchasedSponsorShip record a cancelled level choice.
		setResult(RESULT_CANCELED, null);
		finish();
	}

	@Override
	public void onBackPressed() {
		// Back does the same as the cancel button, so the caller always receives a result.
		cancelPurchase();
	}

	@Click(R.id.doPurchase)
	void doPurchase() {
		// The flag is set here and cleared only in onActivityResult, so repeated taps while the
		// billing flow is open start nothing.
		if (!mPurchaseInProgress) {
			mPurchaseInProgress = true;

			SparseArray<String> skus = new SparseArray<String>();
			// Keys are the radio buttons' view ids, so getCheckedRadioButtonId picks the product
			// at the matching index.
			skus.put(R.id.mBronze, mSkus[0]);
			skus.put(R.id.mSilver, mSkus[1]);
			skus.put(R.id.mGold, mSkus[2]);
			skus.put(R.id.mPlatinum, mSkus[3]);

			final int levelId = mSponsorshipLevel.getCheckedRadioButtonId();
			purchase(skus.get(levelId));
		}
	}

	private void purchase(String sku) {
		trackEvent(PurchaseActivity.this, EventLabel.SPONSORSHIP_IAB_PURCHASE_LAUNCH + "_" + sku);

		// The payload is "01" plus the date one year from now as yyyy-MM-dd, a 12-character
		// string; Locale.US keeps the digits ASCII.
		Calendar expirationDate = Calendar.getInstance();
		expirationDate.add(Calendar.YEAR, 1);
		Format f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		String sponsorShipExpires = f.format(expirationDate.getTime());
		String version = "01";
		String payload = encodePayload( version + sponsorShipExpires);

		User user = Factory.instance().getUser();
		user.launchPurchaseFlow(PurchaseActivity.this, sku, REQUEST_CODE_PURCHASE, mPurchaseFinishedListener, payload);
	}

	/**
	 * Obfuscates the payload: each byte is XORed with 13 and written as hex,
	 * followed by the hex sum of the XORed bytes.
	 */
	private String encodePayload(final String userId) {
		// The input here is only digits and '-', so every XORed byte fits in two hex digits: '0'
		// (0x30) becomes 3d and '-' (0x2d) becomes 20, giving 24 characters for 12 bytes.
		// toHexString adds no padding, so any value below 0x10 would give one digit and a negative
		// byte would give eight.
		final byte[] bytes = userId.getBytes();
		final StringBuilder sb = new StringBuilder((bytes.length + 4) * 2);
		int total = 0;
		for (int i = 0; i < bytes.length; i++) {
			final int c = bytes[i] ^ 13;
			final String hex = Integer.toHexString(c);
			sb.append(hex);
			total += c;
		}
		// With at most 0x3f per byte, 12 bytes total at most 0x2f4, so the unpadded checksum adds
		// three hex digits here.
		final String hexTotal = Integer.toHexString(total);
		sb.append(hexTotal);
		return sb.toString();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cleared first so a new purchase can start whatever the outcome, including results the
		// helper does not handle.
		mPurchaseInProgress = false;
		Log.d(LOG_TAG, "onActivityResult("+ requestCode + "," + resultCode + "," + data);
		User user = Factory.instance().getUser();
		
		// Pass on the activity result to the helper for handling
	   	if (user.handleActivityResult(requestCode, resultCode, data)) {
	   		Log.d(LOG_TAG, "onActivityResult handled by IABUtil.");
	 
		} else {
			ErrorReport errorReport = new ErrorReport();
			errorReport.addData("data", data == null ? "null" : data.toString());
			errorReport.addData("resultCode", Integer.toString(resultCode));
			errorReport.send(LOG_TAG, "onActivityResult", new RuntimeException("Unexpected resultCode"));
			// Unhandled results are reported non-silently, unlike the other reports here, and then
			// passed to the base class.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}


	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

			String resultMessage = "result: " + result + ", purchase: " + purchase;

			Log.d(LOG_TAG, "Purchase finished. " + resultMessage);
			// Cancellation is tested before isFailure so a user cancel is tracked but neither
			// reported nor shown as an error.
			if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
				trackEvent(PurchaseActivity.this, EventLabel.SPONSORSHIP_IAB_PURCHASE_CANCEL);
			} else if (result.isFailure()) {
				trackEvent(PurchaseActivity.this, EventLabel.SPONSORSHIP_IAB_PURCHASE_FAILURE);
				ErrorReport errorReport = new ErrorReport();
				errorReport.addData("purchase", purchase + "");
				errorReport.addData("result", result.toString());
				errorReport.sendSilent(LOG_TAG, "onIabPurchaseFinished", new RuntimeException());
				showErrorDialog(getResources().getString(R.string.purchase_error_message));
			} else {
				trackEvent(PurchaseActivity.this, EventLabel.SPONSORSHIP_IAB_PURCHASE_SUCCESS);
				// The purchase is added to the shared user before RESULT_OK is returned, so the
				// caller's purchasedSponsorShip can see it through ownsCellar.
				Factory.instance().getUser().add(purchase);
				setResult(RESULT_OK, null);
				finish();
			}
		}
	};
	
	private void showErrorDialog(String message) {
		ErrorDialogFragment dialog = ErrorDialogFragment.newInstance(message);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(dialog, null);
		// commitAllowingStateLoss lets the dialog be added even if the callback arrives after the
		// state was saved, where commit would throw IllegalStateException.
		ft.commitAllowingStateLoss();		
	}
	
    /**
     * Every event shares the PURCHASE category and name; only the label tells them apart.
     */
    private static void trackEvent(Activity activity, EventLabel eventLabel) {
    	trackEvent(activity, eventLabel.toString());
    }
    
    private static void trackEvent(Activity activity, String eventLabel) {
        WSAnalytics.trackEvent(activity, EventCategory.PURCHASE, EventName.PURCHASE, eventLabel); 
    }

	/**
	 * Handle the {@link android.app.Activity#onActivityResult(int, int, android.content.Intent) onActivityResult}
	 * result from a sponsorship purchase.
	 */
	public static boolean purchasedSponsorShip(Activity activity, int resultCode, Intent data) {
		// True only for RESULT_OK when the user owns the cellar. The thanks toast is shown before
		// that check, so it also appears in the illegal-state case, which is tracked and reported
		// silently.
		boolean handled = false;
		if (resultCode == RESULT_OK) {
			Toast.makeText(activity, R.string.Thanks_for_purchasing, Toast.LENGTH_LONG).show();
			User user = Factory.instance().getUser();
			if (user.ownsCellar()) {
				trackEvent(activity, "SPONSORSHIP_PURCHASE_" + user.getCellarSku());
				handled = true;
			} else {
				trackEvent(activity, EventLabel.SPONSORSHIP_PURCHASE_ILLEGAL_STATE);
				ErrorReport errorReport = new ErrorReport();
				errorReport.sendSilent(LOG_TAG, "purchasedSponsorShip", new RuntimeException());
			}
		} else if (resultCode == RESULT_CANCELED) {
			// No action here, nothing changed.
			trackEvent(activity, EventLabel.SPONSORSHIP_CHOOSE_LEVEL_CANCELED);
		} else {
			// Any code other than OK or CANCELED is tracked and reported non-silently along with
			// the intent data.
			trackEvent(activity, EventLabel.SPONSORSHIP_UNEXPECTED_RESULT_CODE);
			ErrorReport errorReport = new ErrorReport();
			errorReport.addData("resultCode", Integer.toString(resultCode));
			errorReport.addData("data", data == null ? "null" : data.toString());
			errorReport.send(LOG_TAG, "SPONSORSHIP_UNEXPECTED_RESULT_CODE", new RuntimeException("Unexpected result code"));
		}
		return handled;
	}


}

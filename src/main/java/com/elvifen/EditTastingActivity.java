/*
 * Android screen for creating, editing or duplicating a wine tasting, built with
 * AndroidAnnotations so that the EditTastingActivity_ subclass injects views, extras and instance
 * state and runs @Background and @UiThread methods on the right threads. The static intent
 * factories set the extras that afterViews reads to choose how to fill the form: fresh ids only, a
 * SnoothWine result, a free-text query, or an existing tasting loaded through WineDb. Label photos
 * for the current mWineId go through ImageDb; camera, gallery, rotation and removal each change
 * the stored image and then redisplay it. saveData writes the wine and the tasting inside one
 * SQLite transaction, and the bottle buttons and photo zoom call it right away, so those actions
 * store the whole form.
 */
package com.elvifen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.NavUtils;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.velrevel.utils.android.AndroidUtilities;
import com.velrevel.utils.android.AppConfUtils;
import com.velrevel.utils.android.DialogUtils;
import com.velrevel.utils.android.ErrorReport;
import com.velrevel.utils.android.LogUtils;
import com.elvifen.ImageDb.ImageSide;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.apache.commons.io.IOUtils;

/**
 * Implements OnClickListener so locked cellar fields can send taps to pitchCellarPremium, and
 * OnDateSetListener so DatePickerFragment can deliver the chosen date to onDateSet.
 */
@EActivity(R.layout.edit_tasting)
public class EditTastingActivity extends BaseActivity implements View.OnClickListener,
		DatePickerDialog.OnDateSetListener {
	private static final String LOG_TAG = LogUtils.getLogTag(EditTastingActivity.class);

	public static final String FUNCTION = "FUNCTION";
	public static final String WINE_ADD = "WINE_ADD";
	public static final String WINE_UPDATE = "WINE_UPDATE";
	/**
	 * Intent extra holding the id of the tasting to edit or duplicate; when it is absent,
	 * afterViews treats the launch as a new tasting.
	 */
	public static final String TASTING_ID_EXTRA = "TASTING_ID_EXTRA";
	/**
	 * Extra telling afterViews what to do with TASTING_ID_EXTRA: ACTION_EDIT keeps the stored
	 * tasting and wine ids, ACTION_DUPLICATE generates new ones.
	 */
	private static final String ACTION_EXTRA = "ACTION";
	private static final String ACTION_EDIT = "ACTION_EDIT";
	private static final String ACTION_DUPLICATE = "ACTION_DUPLICATE";
	private static final String SEARCH_QUERY_EXTRA = "SEARCH_QUERY";
	private static final String WINE_TYPE_EXTRA = "WINE_TYPE";
	private static final String SNOOTH_WINE_EXTRA = "SNOOTH_WINE_EXTRA";
	private static final String SNOOTH_WINE_DETAILS_EXTRA = "SNOOTH_WINE_DETAILS_EXTRA";
	/**
	 * Request codes for onActivityResult, which treats any code other than REQUEST_TAKE_PICTURE as
	 * a gallery pick.
	 */
	private static final int REQUEST_SELECT_IMAGE = 1;
	private static final int REQUEST_TAKE_PICTURE = 2;
	/**
	 * Fixed name of the cache file that getFile copies content-URI images into, so each import
	 * overwrites the previous one.
	 */
	private static final String IMPORTED_IMAGE_FILE_NAME = "IMPORTED_IMAGE_FILE_NAME.jpg";

	/**
	 * Ids of the tasting and wine being saved, kept in instance state so a recreated form keeps
	 * the ids it generated instead of making new ones.
	 */
	@InstanceState
	String mTastingId;
	@InstanceState
	String mWineId;
	/**
	 * Camera output file chosen in onTakePicture, kept in instance state because the activity can
	 * be recreated before onActivityResult reads it.
	 */
	@InstanceState
	File mImagePath;

	/**
	 * Label side targeted by the last photo button; onActivityResult and the remove-photo dialog
	 * read it later.
	 */
	@InstanceState
	ImageSide mImageSide;

	@ViewById
	AutoCompleteTextView mDesignation;

	@ViewById
	AutoCompleteTextView mProducer;

	@ViewById
	CheckBox mWishList;

	@ViewById
	CheckBox mBuyList;

	@ViewById
	AutoCompleteTextView mYear;

	@ViewById
	EditText mBottleCount;

	@ViewById
	AutoCompleteTextView mDrinkStart;

	@ViewById
	AutoCompleteTextView mDrinkEnd;

	@ViewById
	EditText mTastingDateView;

	@ViewById
	Spinner mType;

	@ViewById
	AutoCompleteTextView mRegionView;

	@ViewById
	View mGrapeView1;
	@ViewById
	View mGrapeView2;
	@ViewById
	View mGrapeView3;
	
	@ViewById
	EditText mAlcoholPercentageView;

	@ViewById
	EditText mPrice;

	@ViewById
	RatingBar mRating;

	@ViewById
	MultiAutoCompleteTextView mPublicNotes;

	@ViewById
	MultiAutoCompleteTextView mPrivateNotes;

	@ViewById
	View mFrontPhotoLayout;

	@ViewById
	View mBackPhotoLayout;

	@ViewById(R.id.onDecrementBottleCount)
	View onDecrementBottleCount;

	@ViewById(R.id.onIncrementBottleCount)
	View onIncrementBottleCount;

	@ViewById
	View mBottleCountLabel;

	@ViewById
	View mDrinkYearsLabel;

	@ViewById
	TextView mPriceLabel;

	@ViewById
	TextView mTastingNotesHelp;

	// Grape data
	private List<String> mGrapeTypes;
	/**
	 * Name and percentage fields of the three grape rows, filled by findIncludedViews; index i of
	 * both arrays belongs to the same row.
	 */
	private AutoCompleteTextView mGrapes[] = new AutoCompleteTextView[N_GRAPES];
	private EditText mGrapePercentages[] = new EditText[N_GRAPES];
	private View mGrapeViews[];

	// Region data
	private List<String> mRegions;

	// Extras
	@Extra(SEARCH_QUERY_EXTRA)
	String mSearchQueryExtra;
	/**
	 * Set only by addTasting(Context, String, WineType) and used only when no SnoothWine extra is
	 * present.
	 */
	@Extra(WINE_TYPE_EXTRA)
	WineType mWineTypeExtra;
	/**
	 * Set only by addTasting(Context, SnoothWine, SnoothWineDetails); the details extra may be
	 * null, which setViewContentsFromWine checks for.
	 */
	@Extra(SNOOTH_WINE_EXTRA)
	SnoothWine mSnoothWineExtra;
	@Extra(SNOOTH_WINE_DETAILS_EXTRA)
	SnoothWineDetails mSnoothWineDetailsExtra;

	// Included views
	private ImageView mFrontPhoto;
	private FrameLayout mFrontPhotoFrame;
	private ImageView mBackPhoto;
	private FrameLayout mBackPhotoFrame;
	private TextView mBackTitle;


	@Extra(ACTION_EXTRA)
	String mAction;
	/**
	 * Bundle passed to onCreate, kept because the views don't exist yet there; afterViews uses it
	 * to skip initialization and onResume restores grape texts from it, then clears it.
	 */
	private Bundle mSavedInstanceState;

	/**
	 * Ids given at runtime to each grape row's fields, because every row is the same included
	 * layout with identical inner ids; setNextFocuses and the focus chain depend on them.
	 */
	public static final int[] GRAPE_IDS = { R.id.wine_detail_grape1, R.id.wine_detail_grape2,
			R.id.wine_detail_grape3 };
	public static final int[] GRAPE_PERCENTAGE_IDS = { R.id.wine_detail_grape_percentage1,
			R.id.wine_detail_grape_percentage2, R.id.wine_detail_grape_percentage3 };

	/**
	 * Splits a query on runs of whitespace, so "Barolo   2010" gives the words "Barolo" and
	 * "2010".
	 */
	public static final Pattern SEPARATOR_PATTERN = Pattern.compile("\\s+");


	private ProgressDialog mProgressDialog;

	/**
	 * Turns the RatingBar value into the stored score: 4.5 stars times 20 gives 90.
	 */
	public static final float RATING_CONVERSION_FACTOR = 20.0f;

	/**
	 * Number of grape rows; sizes mGrapes, mGrapePercentages and the arrays saveData builds.
	 */
	public static final int N_GRAPES = 3;
	/**
	 * Fields locked behind cellar access; set in afterViews and restyled by setSponsorViews on
	 * every resume.
	 */
	private View[] mSponsorshipViews;

	/**
	 * Intent for a blank new tasting; with no extras, afterViews only generates ids and sets
	 * today's date.
	 */
	public static Intent addTasting(Context ctxt) {
		return new EditTastingActivity_.IntentBuilder_(ctxt).get();
	}


	/**
	 * Intent for a new tasting prefilled from a SnoothWine and its optional details.
	 */
	public static Intent addTasting(Context ctxt, SnoothWine snoothWine, SnoothWineDetails snoothWineDetails) {
		Intent startIntent = new EditTastingActivity_.IntentBuilder_(ctxt).get();
		startIntent.putExtra(EditTastingActivity.SNOOTH_WINE_EXTRA, snoothWine);
		startIntent.putExtra(EditTastingActivity.SNOOTH_WINE_DETAILS_EXTRA, snoothWineDetails);
		return startIntent;
	}


	/**
	 * Intent for a new tasting prefilled by parsing a free-text query; wineType has to be non-null
	 * because setViewContentsFromQuery reads its spinner position.
	 */
	public static Intent addTasting(Context ctxt, String searchQuery, WineType wineType) {
		Intent startIntent = new EditTastingActivity_.IntentBuilder_(ctxt).get();
		startIntent.putExtra(EditTastingActivity.SEARCH_QUERY_EXTRA, searchQuery);
		startIntent.putExtra(EditTastingActivity.WINE_TYPE_EXTRA, wineType);
		return startIntent;
	}


	/**
	 * Intent that reopens a stored tasting for editing under its own tasting and wine ids.
	 */
	public static Intent editTasting(Context ctxt, String id) {
		Intent startIntent = new EditTastingActivity_.IntentBuilder_(ctxt).get();
		startIntent.putExtra(EditTastingActivity.TASTING_ID_EXTRA, id);
		startIntent.putExtra(EditTastingActivity.ACTION_EXTRA, EditTastingActivity.ACTION_EDIT);
		return startIntent;
	}


	/**
	 * Intent that opens a stored tasting as a template; afterViews copies its wine's images to a
	 * new wine id and clears the tasting-specific fields.
	 */
	public static Intent duplicateTasting(Context ctxt, String id) {
		Intent intent = new EditTastingActivity_.IntentBuilder_(ctxt).get();
		intent.putExtra(EditTastingActivity.TASTING_ID_EXTRA, id);
		intent.putExtra(EditTastingActivity.ACTION_EXTRA, EditTastingActivity.ACTION_DUPLICATE);
		return intent;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(LOG_TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		mSavedInstanceState = savedInstanceState;
	}


	@Override
	public void onDestroy() {
		Log.d(LOG_TAG, "onDestroy()");
		super.onDestroy();
	}


	@Override
	protected void onStart() {
		super.onStart();
	}


	@Override
	protected void onStop() {
		super.onStop();
	}


	/**
	 * Reapplies the grape texts from the saved bundle, checks cellar access against the current
	 * time so a change in access while paused takes effect on return, and refreshes the currency
	 * symbol in the price label.
	 */
	@Override
	public void onResume() {
		super.onResume();
		restoreSavedWidgetStates();
		setSponsorViews(Factory.instance().getUser().hasCellarAccess(System.currentTimeMillis()));

		mPriceLabel.setText(this.getString(R.string.Price) + " "
				+ Factory.instance().getCurrencyHelper().getCurrencySymbol());
	}


	/**
	 * With access, labels take the normal color, click listeners are removed and edit texts become
	 * focusable again; without access, labels are greyed, every listed view's click goes to
	 * onClick and so to pitchCellarPremium, and edit texts lose focus and their key listener so
	 * they can't be typed into.
	 */
	private void setSponsorViews(boolean sponsorsEnabled) {
		int color;
		if (sponsorsEnabled) {
			color = R.color.edit_tasting_label;
		} else {
			color = R.color.edit_tasting_label_disabled;
		}
		int labelColor = getResources().getColor(color);

		for (View tv : mSponsorshipViews) {
			// EditText is a TextView too, so it is excluded to keep entered values in their normal
			// color; only labels are recolored.
			if (tv instanceof TextView && !(tv instanceof EditText)) {
				((TextView) tv).setTextColor(labelColor);
			}

			if (sponsorsEnabled) {
				tv.setOnClickListener(null);
				if (tv instanceof EditText) {
					tv.setFocusable(true);
				}
			} else {
				tv.setOnClickListener(this);
				if (tv instanceof EditText) {
					tv.setFocusable(false);
					((EditText) tv).setKeyListener(null);
				}
			}

		}
	}


	/**
	 * Order matters here: the included views must be found before focus chaining and adapters
	 * touch mGrapes. Fields are filled only when there is no saved state, since after recreation
	 * the restored ids and widget texts already describe the form.
	 */
	@AfterViews
	void afterViews() {
		mSponsorshipViews = new View[] { mBottleCountLabel, mBottleCount, mDrinkYearsLabel, mDrinkStart, mDrinkEnd };
		Resources res = getResources();

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		findIncludedViews();

		setNextFocuses();
		setAutoCompleteAdapters();

		mBackTitle.setText(res.getString(R.string.Back_label));

		if (mSavedInstanceState == null) {
			mTastingId = getIntent().getStringExtra(EditTastingActivity.TASTING_ID_EXTRA);
			// No tasting id means a new tasting: fresh ids and today's date, then an optional
			// prefill in which a SnoothWine takes priority over a search query.
			if (mTastingId == null) { // New tasting
				mTastingId = WsTasting.generateNewId();
				mWineId = WsWine.generateNewId();
				mTastingDateView.setText(new WsDate().format());

				if (mSnoothWineExtra != null) {
					setViewContentsFromWine(mSnoothWineExtra, mSnoothWineDetailsExtra);
				} else if (mSearchQueryExtra != null) {
					setViewContentsFromQuery(mSearchQueryExtra, mWineTypeExtra);
				}
			} else { // Edit or duplicate existing tasting.
				// Edit and duplicate both load the stored tasting into the form first.
				WsTasting tasting = WineDb.getTastingById(this, mTastingId);
				setViewContentsFromDb(tasting);
				if (mAction.equals(ACTION_EDIT)) {
					mWineId = tasting.getWineId();
				} else if (mAction.equals(ACTION_DUPLICATE)) {
					// A duplicate gets a new tasting id and a new wine id; the images are copied
					// to the new wine id so the copy shows the same label photos. Producer,
					// designation, type, region, grapes, alcohol and list flags are carried over
					// from the source.
					mTastingId = WsTasting.generateNewId();
					// copy images to the new wine
					String newWineId = WsWine.generateNewId();
					ImageDb.getInstance(this).copyImages(this, tasting.getWineId(), newWineId);
					// reset the tasting-specific fields
					mBottleCount.setText("");
					mYear.setText("");
					mPrice.setText("");
					mRating.setRating(0);
					mTastingDateView.setText(new WsDate().format());
					mPrivateNotes.setText("");
					mPublicNotes.setText("");
					mWineId = newWineId;
				}
			}
		}

		// Runs on every creation, recreation included, so the photos stored under the current
		// mWineId reappear.
		displayPhotosFromDb();
	}


	/**
	 * Fills the form from a search string. The year is taken out if YEAR_PATTERN matches the whole
	 * query, each remaining word of four or more characters is matched first against the grape
	 * list and then the region list, and the text left over becomes the producer.
	 */
	private void setViewContentsFromQuery(String searchQuery, WineType wineType) {
		mType.setSelection(wineType.getSpinnerPosition());

		// Parse out year if possible.
		String separatedQuery = searchQuery;
		Matcher m = WineSecretaryFragment.YEAR_PATTERN.matcher(separatedQuery);
		// matches() needs the whole query to fit the pattern; group 1 is used as the year, and
		// every occurrence of it is removed from the text.
		if (m.matches()) {
			String year = m.group(1);
			separatedQuery = separatedQuery.replace(year, "");
			mYear.setText(year);
		}

		// Separate into words
		String[] words = EditTastingActivity.SEPARATOR_PATTERN.split(separatedQuery);

		// Look for matches
		for (String word : words) {
			// Words shorter than four characters are never tried, so they can't become a grape or
			// region and stay in the producer text.
			if (word.length() >= 4) {
				String result;

				// First search grape suggestions
				result = search(mGrapeTypes, word);
				// Every grape hit is written to the first grape row; the word is removed from the
				// producer text and the region search is skipped for it.
				if (result != null) {
					mGrapes[0].setText(result);
					separatedQuery = separatedQuery.replace(word, "");
					continue;
				}

				// Then search regions, if using new API.
				if (mRegions != null) {
					// mRegions is only loaded on API level 9 and above, so on older devices words
					// are matched only against grapes.
					result = search(mRegions, word);
					if (result != null) {
						mRegionView.setText(result);
						separatedQuery = separatedQuery.replace(word, "");
						continue;
					}
				}
			}
		}

		// Whatever is left after removing the year and matched words, spaces included, becomes the
		// producer.
		mProducer.setText(separatedQuery);
	}


	/**
	 * Returns the first entry in list order that contains the word, compared in lower case under
	 * the US locale so lowercasing doesn't depend on the device language, or null when none does;
	 * "merlo" finds "Merlot".
	 */
	private String search(List<String> strings, String word) {
		String lowerWord = word.toLowerCase(Locale.US);
		for (String entry : strings) {
			if (entry.toLowerCase(Locale.US).contains(lowerWord)) {
				return entry;
			}
		}
		return null;
	}


	/**
	 * Builds completion lists from values entered before (WineDb.getEditSuggestions), year ranges
	 * and bundled resource arrays; all three grape rows share one adapter.
	 */
	private void setAutoCompleteAdapters() {
		final Resources res = getResources();
		WineDb.Suggestions suggestions = WineDb.getEditSuggestions(this);

		setSuggestionAdapter(mDesignation, new ArrayList<String>(suggestions.designation));
		setSuggestionAdapter(mProducer, new ArrayList<String>(suggestions.producer));
		setSuggestionAdapter(mYear, WsWine.getPresentAndPastYears());
		setSuggestionAdapter(mPrivateNotes, suggestions.notes);
		// Public notes get their own copy of the notes list, so the two adapters never share one
		// backing list.
		setSuggestionAdapter(mPublicNotes, new ArrayList<String>(suggestions.notes));
		setSuggestionAdapter(mDrinkStart, WsWine.getPresentAndFutureYears());
		setSuggestionAdapter(mDrinkEnd, WsWine.getPresentAndFutureYears());

		// The region list is only loaded and offered on API level 9 and above; below that mRegions
		// stays null.
		if (AppConfUtils.getApiLevel() >= 9) {
			mRegions = Arrays.asList(res.getStringArray(R.array.wine_regions));
			mRegionView.setAdapter(createSuggestionAdapter(suggestions.region, mRegions));
		}

		mGrapeTypes = Arrays.asList(res.getStringArray(R.array.grape_types));
		// Grapes used before come first, then the bundled grape names, with no duplicates.
		ArrayAdapter<CharSequence> adapter = createSuggestionAdapter(suggestions.grape, mGrapeTypes);
		for (AutoCompleteTextView grape : mGrapes) {
			grape.setAdapter(adapter);
		}
	}


	/**
	 * Merges two collections into an ordered list without duplicates: topItems keep their order
	 * and come first, and bottomItems add only entries not already present.
	 */
	private ArrayAdapter<CharSequence> createSuggestionAdapter(Collection<String> topItems,
			Collection<String> bottomItems) {
		// Capacity calculation from Map constructor without an initialCapacity
		// parameter
		int setSize = (int) ((topItems.size() + bottomItems.size()) / 0.75f + 1);
		Set<String> mergeSet = new LinkedHashSet<String>(setSize, 0.75f);
		mergeSet.addAll(topItems);
		mergeSet.addAll(bottomItems);
		List<CharSequence> suggestionList = new ArrayList<CharSequence>(mergeSet);
		return new ArrayAdapter<CharSequence>(this, R.layout.suggestion_item, suggestionList);
	}


	/**
	 * Multi-autocomplete fields, the two notes fields here, also get a SpaceTokenizer so
	 * completion works on each token instead of on the whole text.
	 */
	private void setSuggestionAdapter(AutoCompleteTextView autoCompleteTextView, List<String> suggestions) {
		@SuppressWarnings("unchecked")
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.suggestion_item, suggestions);
		autoCompleteTextView.setAdapter(adapter);
		if (autoCompleteTextView instanceof MultiAutoCompleteTextView) {
			((MultiAutoCompleteTextView) autoCompleteTextView).setTokenizer(new SpaceTokenizer());
		}
	}


	/**
	 * Makes Next/Down focus go grape 1, percentage 1, grape 2, percentage 2, grape 3, percentage
	 * 3; it depends on findIncludedViews having already assigned the ids. The last percentage
	 * keeps its default next focus.
	 */
	private void setNextFocuses() {
		for (int i = 0; i < mGrapes.length; i++) {
			mGrapes[i].setNextFocusDownId(GRAPE_PERCENTAGE_IDS[i]);
		}
		mGrapePercentages[0].setNextFocusDownId(GRAPE_IDS[1]);
		mGrapePercentages[1].setNextFocusDownId(GRAPE_IDS[2]);
	}


	/**
	 * Returns the longest common prefix of a and b, or an empty string if either is null.
	 */
	public String greatestCommonPrefix(String a, String b) {
		if (a == null || b == null) {
			return "";
		}
		// Compares up to the shorter length: "Acme Cellars" and "Acme Reserve" first differ at
		// index 5, giving "Acme ", and when one string starts with the other the whole shorter one
		// is returned.
		int minLength = Math.min(a.length(), b.length());
		for (int i = 0; i < minLength; i++) {
			if (a.charAt(i) != b.charAt(i)) {
				return a.substring(0, i);
			}
		}
		return a.substring(0, minLength);
	}


	/**
	 * Prefills from a SnoothWine: null fields become empty text through setText, the price is used
	 * only for a US currency locale and only when numeric, alcohol comes from the optional
	 * details, a cached label image is stored as the front photo, and grape rows come from the
	 * wine's grape list.
	 */
	private void setViewContentsFromWine(SnoothWine snoothWine, SnoothWineDetails snoothWineDetails) {
		// The winery goes into the producer and the rest of the name, minus the
		// winery prefix, into the designation.
		String snoothWinery = snoothWine.getWinery();
		String snoothName = snoothWine.getName();
		String commonPrefix = greatestCommonPrefix(snoothWinery, snoothName);
		if (TextUtils.isEmpty(snoothWinery)) {
			setText(mProducer, snoothName, "");
			setText(mDesignation, "", "");
		} else {
			setText(mProducer, snoothWinery, "");
			// Drops the shared prefix: winery "Acme" and name "Acme Pinot Noir" share "Acme",
			// leaving " Pinot Noir", trimmed to "Pinot Noir". If the name doesn't start with the
			// winery, only the characters they happen to share are dropped.
			String designation = snoothName.substring(commonPrefix.length(), snoothName.length()).trim();
			setText(mDesignation, designation, "");
		}
		setText(mYear, snoothWine.getYear(), "");
		mType.setSelection(snoothWine.getType().getSpinnerPosition());
		setText(mRegionView, snoothWine.getRegion(), "");
		setText(mPublicNotes, snoothWine.getTags(), "");

		// Only use the price when the currency locale is the US.
		if (Factory.instance().getCurrencyHelper().getCurrencyLocale().getCountry().equals("US")) {
			// Removes thousands separators, so "1,250.00" becomes "1250.00"; the parse only checks
			// validity, and text that still isn't a number leaves the price blank.
			String price = snoothWine.getPrice().replace(",", "");
			try {
				Double.parseDouble(price);
			} catch (Exception e) {
				price = "";
			}
			setText(mPrice, price, "");
		}

		if (snoothWineDetails != null) {
			setText(mAlcoholPercentageView, snoothWineDetails.alcohol, "");
		}

		// Get image
		AQuery aq = new AQuery(this);
		// Uses only a file AQuery already has cached for the image link; without a cached file no
		// front photo is stored.
		File imgFile = aq.getCachedFile(snoothWine.getImageLink());
		if (imgFile != null) {
			// mWineId was generated just before in afterViews, so the image is stored under the
			// new wine.
			saveImage(mWineId, ImageSide.FRONT, imgFile);
		}
		setGrapeContents();
	}


	/**
	 * Copies every stored tasting and wine field into the form; grape rows are filled up to
	 * grapes.size(), and a null percentage shows as empty text.
	 */
	private void setViewContentsFromDb(WsTasting tasting) {
		mRating.setRating(tasting.getRatingAsFloat());
		mPrice.setText(tasting.getPrice());
		mPrivateNotes.setText(tasting.getPrivateComments());
		mPublicNotes.setText(tasting.getShareableComments());

		WsWine wine = tasting.getWine();
		mProducer.setText(wine.getProducer());
		mDesignation.setText(wine.getDesignation());
		mYear.setText(wine.getYear());
		mBottleCount.setText(wine.getBottleCount());
		mDrinkStart.setText(wine.getDrinkStart());
		mDrinkEnd.setText(wine.getDrinkEnd());
		mTastingDateView.setText(tasting.getUserDate().format());
		mType.setSelection(wine.getWineType().getSpinnerPosition());
		mRegionView.setText(wine.getRegion());
		Grapes grapes = wine.getGrapes();
		for (int i = 0; i < grapes.size(); i++) {
			GrapePercentage grapePercentage = grapes.get(i);
			mGrapes[i].setText(grapePercentage.mName);
			mGrapePercentages[i].setText((grapePercentage.mPercentage == null) ? "" : grapePercentage.mPercentage
					.toString());
		}
		mAlcoholPercentageView.setText(wine.getAlcoholPercentage());
		mBuyList.setChecked(wine.isBuyListed());
		mWishList.setChecked(wine.isWishListed());
	}


	/**
	 * Returns null for an empty date field. Text that can't be parsed falls back to the current
	 * date, is reported silently and brings up the generic error dialog.
	 */
	private WsDate parseTastingDate() {
		String dateString = mTastingDateView.getText().toString();
		WsDate date;
		if (TextUtils.isEmpty(dateString)) {
			date = null;
		} else {
			try {
				date = WsDate.parse(dateString);
			} catch (ParseException pe) {
				date = new WsDate();

				ErrorReport report = new ErrorReport();
				report.addData("dateString", mTastingDateView.getText().toString());
				report.sendSilent(LOG_TAG, "unparseable tasting date", pe);
				showDialog(R.id.dialog_error);
			}
		}
		return date;
	}


	/**
	 * Fills grape rows from mSnoothWineExtra's grape list, so it only works when that extra is
	 * set; rows beyond the list's length are left unchanged and grapes after the third are
	 * ignored.
	 */
	private void setGrapeContents() {
		List<Grape> grapeList = mSnoothWineExtra.getGrapeList();
		for (int i = 0; i < mGrapes.length; i++) {
			if (i < grapeList.size()) {
				Grape grape = grapeList.get(i);
				mGrapes[i].setText(grape.getName());
				mGrapePercentages[i].setText(grape.getPercentage());
			}
		}
	}


	/**
	 * Shows defaultValue when the value is null; every caller here passes "", so missing data ends
	 * up as an empty field.
	 */
	private void setText(TextView tv, String normalValue, String defaultValue) {
		if (normalValue == null) {
			tv.setText(defaultValue);
		} else {
			tv.setText(normalValue);
		}
	}


	/**
	 * The front and back photo areas and the three grape rows are copies of included layouts with
	 * identical inner ids, so each child is looked up within its own container. The grape fields
	 * then get distinct ids from GRAPE_IDS and GRAPE_PERCENTAGE_IDS.
	 */
	private void findIncludedViews() {
		mFrontPhoto = (ImageView) mFrontPhotoLayout.findViewById(R.id.wine_detail_photo_image);
		mFrontPhotoFrame = (FrameLayout) mFrontPhotoLayout.findViewById(R.id.wine_detail_photo_frame);

		mBackPhoto = (ImageView) mBackPhotoLayout.findViewById(R.id.wine_detail_photo_image);
		mBackPhotoFrame = (FrameLayout) mBackPhotoLayout.findViewById(R.id.wine_detail_photo_frame);
		mBackTitle = (TextView) mBackPhotoLayout.findViewById(R.id.wine_detail_photo_title);

		// Setup the grape views
		mGrapeViews = new View[]{ mGrapeView1, mGrapeView2, mGrapeView3 };
		for (int i = 0; i < mGrapeViews.length; i++) {
			mGrapes[i] = (AutoCompleteTextView) mGrapeViews[i].findViewById(R.id.mGrapes);
			mGrapes[i].setId(GRAPE_IDS[i]);
			mGrapePercentages[i] = (EditText) mGrapeViews[i].findViewById(R.id.mGrapePercentage);
			mGrapePercentages[i].setId(GRAPE_PERCENTAGE_IDS[i]);
		}
	}


	/**
	 * Asks ImageDb for the stored label image sized for half the current display width and shows
	 * it, or hides that side's frame.
	 */
	private void displayPhotoFromDb(String wineId, ImageSide side) {
		LabelImage labelImage = ImageDb.getImage(this, wineId, side, AndroidUtilities.getCurrentDisplayWidth(this) / 2);
		displayPhoto(labelImage, side);
	}


	/**
	 * A null image hides the side's whole frame instead of leaving an empty one.
	 */
	private void displayPhoto(LabelImage labelImage, ImageSide side) {
		if (labelImage == null) {
			getPhotoFrame(side).setVisibility(View.GONE);
		} else {
			getImageView(side).setImageBitmap(labelImage.getBitmap());
			getPhotoFrame(side).setVisibility(View.VISIBLE);
		}
	}


	/**
	 * Any side other than FRONT maps to the back views, here and in getPhotoFrame.
	 */
	private ImageView getImageView(ImageSide side) {
		return side == ImageSide.FRONT ? mFrontPhoto : mBackPhoto;
	}


	private FrameLayout getPhotoFrame(ImageSide side) {
		return side == ImageSide.FRONT ? mFrontPhotoFrame : mBackPhotoFrame;
	}


	/**
	 * Saves grape texts under "mGrape0" to "mGrape2" and "mGrapePercentages0" to
	 * "mGrapePercentages2"; restoreSavedWidgetStates reads these exact keys, so both must change
	 * together.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		for (int i = 0; i < mGrapes.length; i++) {
			bundle.putString("mGrape" + i, mGrapes[i].getText().toString());
			bundle.putString("mGrapePercentages" + i, mGrapePercentages[i].getText().toString());
		}
	}


	/**
	 * Called from onResume; clearing the bundle makes the restore happen once per recreation, so
	 * later resumes don't overwrite edits.
	 */
	private void restoreSavedWidgetStates() {
		if (mSavedInstanceState != null) {
			for (int i = 0; i < mGrapes.length; i++) {
				mGrapes[i].setText(mSavedInstanceState.getString("mGrape" + i));
				mGrapePercentages[i].setText(mSavedInstanceState.getString("mGrapePercentages" + i));
			}
			mSavedInstanceState = null;
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.d(LOG_TAG, "onCreateOptionsMenu()");
		super.onCreateOptionsMenu(menu);
		getSupportMenuInflater().inflate(R.menu.menu_edit_tasting, menu);
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		Log.d(LOG_TAG, "onOptionsItemSelected() item" + item);
		switch (item.getItemId()) {
			// Disabling the item stops a second tap from saving again. After saving, navigation
			// goes up to the details of mTastingId, which for a duplicate is the new id.
			case R.id.menu_save: {
				item.setEnabled(false);
				saveData();
				NavUtils.navigateUpTo(this, TastingDetailsActivity.intent(this, mTastingId));
				break;
			}
			// Cancel only closes the screen; anything already saved by the bottle buttons or photo
			// zoom stays stored.
			case R.id.menu_cancel: {
				finish();
				break;
			}
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}


	/**
	 * Opens the shared database and wraps the save in a transaction marked successful only when
	 * every step through saveTasting returns without throwing; the database is always ended and
	 * closed in finally. Grape fields are passed as raw texts for Grapes to interpret.
	 */
	private void saveData() {
		WSAnalytics.trackEvent(this, EventCategory.UI, EventName.BUTTON_PRESS, EventLabel.SAVE_TASTING);

		String producer = mProducer.getText().toString();

		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		db.beginTransaction();
		try {
			// Maps the spinner position back to a WineType, the inverse of getSpinnerPosition used
			// when filling the form.
			WineType wineType = WineType.valueOfSpinnerPosition(mType.getSelectedItemPosition());
			String[] grapeNames = new String[N_GRAPES];
			String[] grapePercentages = new String[N_GRAPES];
			for (int i = 0; i < grapeNames.length; i++) {
				grapeNames[i] = mGrapes[i].getText().toString();
				grapePercentages[i] = mGrapePercentages[i].getText().toString();
			}
			Grapes grapes = new Grapes(grapeNames, grapePercentages);
			WineDb.saveWine(db, this, mWineId, producer, mDesignation.getText().toString(), mYear.getText().toString(),
					wineType, mRegionView.getText().toString(), grapes, mAlcoholPercentageView.getText().toString(),
					mBottleCount.getText().toString(), mDrinkStart.getText().toString(), mDrinkEnd.getText().toString(),
					mBuyList.isChecked(), mWishList.isChecked());
			WsDate tastingDate = parseTastingDate();
			Double price = null;
			final String priceString = mPrice.getText().toString();
			// An empty price is saved as null; a non-numeric price is reported silently and also
			// saved as null, so the save still goes ahead.
			if (!priceString.equals("")) {
				try {
					price = Double.parseDouble(priceString);	
				} catch(NumberFormatException nfe) {
					ErrorReport report = new ErrorReport();
					report.addData("price", priceString);
					report.sendSilent(LOG_TAG, "PRICE_NAN", nfe);
				}
				
			}
			// Stores the rating as a score: 3.5 stars times 20 gives 70.
			WineDb.saveTasting(this, mTastingId, mWineId, mRating.getRating() * RATING_CONVERSION_FACTOR, price,
					mPublicNotes.getText().toString(), mPrivateNotes.getText().toString(), tastingDate);

			db.setTransactionSuccessful();

			WineDb.incrementUpdatesSinceLastBackup(this);
		} finally {
			db.endTransaction();
			DatabaseManager.getInstance().closeDatabase();
		}

		// The count is read after the transaction has ended and sent as the analytics value.
		long tastings = WineDb.getTastingCount();
		Toast.makeText(this, R.string.wine_detail_data_saved, Toast.LENGTH_SHORT).show();
		WSAnalytics.trackEvent(this, EventCategory.DB, EventName.UPDATE, EventLabel.SAVE_TASTING, Long.valueOf(tastings));
	}


	// Dialogs
	@Override
	protected Dialog onCreateDialog(int id) {
		Log.d(LOG_TAG, "onCreateDialog() id:" + id);
		final Dialog dialog;
		// Legacy showDialog ids: the remove-photo confirmation and the camera error are built
		// here, and any other id, R.id.dialog_error included, goes to the superclass.
		switch (id) {
			case R.id.wine_detail_remove_photo: {
				// wineId is captured when the dialog is first built, while the side is read from
				// mImageSide when the button is clicked, so it follows the latest onRemovePicture.
				dialog = createRemovePhotoDialog(this, mWineId);
				break;
			}
			case R.id.dialog_error_getting_image_from_camera: {
				dialog = DialogUtils.createOkDialog(this, R.string.dialog_error_title,
						R.string.could_not_get_image_from_camera);
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}


	/**
	 * On confirm, deletes that side's stored image for the wine, redisplays the side and shows a
	 * toast; cancel does nothing.
	 */
	private Dialog createRemovePhotoDialog(final Activity activity, final String wineId) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(activity.getResources().getString(R.string.remove_photo_confirmation))
				.setCancelable(true).setPositiveButton(R.string.dialog_confirm_remove,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								ImageDb.getInstance(activity).delete(wineId, mImageSide);
								displayPhotoFromDb(wineId, mImageSide);
								Toast.makeText(activity, R.string.wine_photo_removed, Toast.LENGTH_SHORT).show();
							}
						});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Do nothing
			}
		});
		return builder.create();
	}


	// Buttons
	public void onTakePicture(View v) {
		// Camera flow: the side and target file are kept in instance state, then onActivityResult
		// with REQUEST_TAKE_PICTURE stores that file for the same side and adds it to the media
		// gallery. An IOException while preparing the file is only reported, so nothing opens.
		Log.d(LOG_TAG, "onTakePicture()");
		mImageSide = getImageSide(v);
		WSAnalytics.trackEvent(this, EventCategory.UI, EventName.BUTTON_PRESS, EventLabel.ADD_PICTURE_CAMERA,
				Long.valueOf(mImageSide.ordinal()));

		try {
			mImagePath = CameraActivity.getImageFile(this, mWineId, mImageSide);
			CameraActivity.startCameraActivity(this, REQUEST_TAKE_PICTURE, mImagePath);
		} catch (IOException ioException) {
			new ErrorReport().sendSilent(LOG_TAG, "TAKE_PICTURE_IOEXCEPTION", ioException);
		}
	}


	public void onPickPicture(View v) {
		// Gallery flow: any openable image; the result comes back to onActivityResult, where
		// getFile turns the returned URI into a file.
		Log.d(LOG_TAG, "onPickPicture()");
		mImageSide = getImageSide(v);
		WSAnalytics.trackEvent(this, EventCategory.UI, EventName.BUTTON_PRESS, EventLabel.ADD_PICTURE_GALLERY,
				Long.valueOf(mImageSide.ordinal()));

		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		startActivityForResult(Intent.createChooser(intent, "Import image from"),
				REQUEST_SELECT_IMAGE);
	}


	public void onRemovePicture(View v) {
		// mImageSide has to be set before the dialog shows, because its confirm handler reads it.
		Log.d(LOG_TAG, "onRemovePicture()");
		mImageSide = getImageSide(v);
		showDialog(R.id.wine_detail_remove_photo);
	}


	/**
	 * Shows a progress dialog, clears both image views, then hands the work to rotatePhoto in the
	 * background at the minimum display width; afterRotatePhoto redisplays and dismisses the
	 * dialog.
	 */
	public void onRotatePhoto(View v) {
		final ImageSide side = getImageSide(v);
		mProgressDialog = ProgressDialog.show(this, getResources().getString(R.string.rotating_message), null, true,
				true);
		getImageView(ImageSide.FRONT).setImageBitmap(null);
		getImageView(ImageSide.BACK).setImageBitmap(null);

		final int targetWidth = AndroidUtilities.getMinDisplayWidth(this);
		rotatePhoto(side, targetWidth);
	}


	/**
	 * Runs on a background thread: loads the stored image, turns it 90 degrees clockwise through a
	 * Matrix with filtering, re-encodes it as PNG and replaces the stored image, so each tap adds
	 * a quarter turn; a 600×800 image becomes 800×600.
	 */
	@Background
	public void rotatePhoto(final ImageSide side, final int targetWidth) {
		Matrix matrix = new Matrix();
		matrix.postRotate(90);

		LabelImage labelImage = ImageDb.getImage(this, mWineId, side, targetWidth);
		Bitmap originalBitmap = labelImage.getBitmap();
		Log.d(LOG_TAG, String.format("original width:%d height:%d", originalBitmap.getWidth(),
				originalBitmap.getHeight()));
		Bitmap rotatedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(),
				originalBitmap.getHeight(), matrix, true);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		rotatedBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		Log.d(LOG_TAG, String.format("rotated width:%d height:%d bytes:%d", rotatedBitmap.getWidth(),
				rotatedBitmap.getHeight(), baos.size()));
		ImageDb.getInstance(this).insertReplaceImage(this, mWineId, side, baos.toByteArray());
		afterRotatePhoto();
	}


	@UiThread
	void afterRotatePhoto() {
		displayPhotosFromDb();
		mProgressDialog.dismiss();
	}


	/**
	 * Refreshes both sides; called after each change to the stored images.
	 */
	public void displayPhotosFromDb() {
		displayPhotoFromDb(mWineId, ImageSide.FRONT);
		displayPhotoFromDb(mWineId, ImageSide.BACK);
	}


	/**
	 * Saves the whole form before leaving, so the wine and tasting are stored under mWineId and
	 * mTastingId when the image screen opens.
	 */
	public void onZoomPicture(View v) {
		saveData();
		startActivity(WineImageActivity.wineImageIntent(this, mWineId, getImageSide(v)));
	}


	/**
	 * Without cellar access this shows the premium screen instead. An empty or non-numeric count
	 * counts as 0, so the first tap gives 1; the count stops at 999, and each accepted change
	 * saves the whole form at once.
	 */
	@Click
	public void onIncrementBottleCount() {
		if (Factory.instance().getUser().hasCellarAccess(System.currentTimeMillis())) {
			int bottleCount = 0;
			try {
				bottleCount = Integer.parseInt(mBottleCount.getText().toString());
			} catch (NumberFormatException nfe) {
				// Ignore
			}
			if (bottleCount < 999) {
				int newBottleCount = bottleCount + 1;
				mBottleCount.setText(Integer.toString(newBottleCount));
				saveData();
			}
		} else {
			pitchCellarPremium();
		}
	}


	/**
	 * Unlike increment, a blank or non-numeric count is not taken as 0: it shows the can't-remove
	 * toast, as does a count of 0, so the count never goes below zero.
	 */
	@Click
	public void onDecrementBottleCount() {
		if (Factory.instance().getUser().hasCellarAccess(System.currentTimeMillis())) {
			try {
				int bottleCount = Integer.parseInt(mBottleCount.getText().toString());
				if (bottleCount > 0) {
					int newBottleCount = bottleCount - 1;
					mBottleCount.setText(Integer.toString(newBottleCount));
					saveData();
				} else {
					Toast.makeText(this, R.string.Cant_remove_bottle, Toast.LENGTH_SHORT).show();
				}
			} catch (NumberFormatException nfe) {
				Toast.makeText(this, R.string.Cant_remove_bottle, Toast.LENGTH_SHORT).show();
			}
		} else {
			pitchCellarPremium();
		}
	}


	@Click(R.id.mTastingNotesHelp)
	public void onTastingNotesHelp() {
		HelpActivity.start(this, R.string.What_to_write, R.raw.tasting_notes_help);
	}


	/**
	 * Work out the side of the label based on the current parent hierarchy.
	 * 
	 * @param v
	 * The button clicked.
	 * @return Front or back.
	 */
	private ImageSide getImageSide(View v) {
		ImageSide side;
		// Walks up from the button's parent until it reaches the front or back photo container, so
		// the button must sit inside one of them.
		View ancestor = (View) v.getParent();
		for (;;) {
			if (ancestor.getId() == R.id.mFrontPhotoLayout) {
				side = ImageSide.FRONT;
				break;
			}
			if (ancestor.getId() == R.id.mBackPhotoLayout) {
				side = ImageSide.BACK;
				break;
			}
			ancestor = (View) ancestor.getParent();
		}
		return side;
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		Log.d(LOG_TAG, "onActivityResult() requestCode:" + requestCode + " resultCode: " + resultCode);
		// Only RESULT_OK touches images: both views are cleared, the camera file or gallery pick
		// is stored for mImageSide, both sides are redisplayed and UploadService is started. A
		// cancel is only tracked and any other code is reported.
		switch (resultCode) {
			case Activity.RESULT_OK: {
				getImageView(ImageSide.FRONT).setImageBitmap(null);
				getImageView(ImageSide.BACK).setImageBitmap(null);
				// Any request code other than REQUEST_TAKE_PICTURE is handled as a gallery pick.
				if (requestCode == REQUEST_TAKE_PICTURE) {
					WSAnalytics.trackEvent(this, EventCategory.UI, EventName.BUTTON_PRESS, EventLabel.CAMERA_OK);
					saveImage(mWineId, mImageSide, mImagePath);
					addImageToGallery(mImagePath);
				} else {
					WSAnalytics.trackEvent(this, EventCategory.UI, EventName.BUTTON_PRESS, EventLabel.GALLERY_OK);
					File filePath = getFile(resultData);
					// getFile returns null after its own error handling, in which case nothing is
					// stored.
					if (filePath != null) {
						saveImage(mWineId, mImageSide, filePath);
					}
				}
				displayPhotosFromDb();
				UploadService.start(this);
				break;
			}
			case Activity.RESULT_CANCELED: {
				Log.v(LOG_TAG, "User cancelled picture");
				WSAnalytics.trackEvent(this, EventCategory.UI, EventName.BUTTON_PRESS, EventLabel.PHOTO_CANCEL);
				break;
			}
			default:
				new ErrorReport().sendSilent(LOG_TAG, "UNKNOWN_ACTIVITY_RESULT_CODE", new IllegalArgumentException(
						"resultCode:" + resultCode));
		}
	}


	/**
	 * Adds a newly taken image to the media gallery.
	 * 
	 * @param imageFile
	 * The file to add.
	 */
	private void addImageToGallery(final File imageFile) {
		// Asks the media scanner to index the camera file so it shows in the device gallery; the
		// completion callback does nothing.
		MediaScannerConnection.scanFile(this, new String[] { imageFile.toString() }, null,
				new MediaScannerConnection.OnScanCompletedListener() {
					public void onScanCompleted(String path, Uri uri) {
					}
				});
	}


	/**
	 * Returns a File for the selected image; content URIs are first copied to the cache directory.
	 * 
	 * @param intent
	 * The intent returned from Android's Gallery.
	 * 
	 * @return The file selected, or null on failure.
	 */
	private File getFile(Intent intent) {
		// Content URIs are copied into the single fixed cache file, file URIs are used in place,
		// and any other scheme is reported and gives null.
		File file;
		Uri dataUri = intent.getData();
		String scheme = dataUri.getScheme();
		if (scheme.equals("content")) {
			InputStream imageStream = null;
			FileOutputStream outWriter = null;
			file = null;
			try {
				imageStream = getContentResolver().openInputStream(dataUri);
				file = new File(getCacheDir(), IMPORTED_IMAGE_FILE_NAME);
				outWriter = new FileOutputStream(file);
				IOUtils.copy(imageStream, outWriter);
				// The explicit closes flush the copy and raise write errors as IOException; the
				// finally block still closes both streams when an earlier step throws.
				imageStream.close();
				outWriter.close();
			} catch (FileNotFoundException e) {
				ErrorReport report = new ErrorReport();
				report.addData("dataUri", dataUri.toString());
				report.sendSilent(LOG_TAG, "IMPORT_IMAGE_CONTENT_NOT_FOUND", e);
				// The cache File object already exists at this point, so it is reset to null to
				// signal failure to the caller.
				file = null;
				showDialog(R.id.dialog_error);
			} catch (IOException e) {
				ErrorReport report = new ErrorReport();
				report.addData("dataUri", dataUri.toString());
				report.sendSilent(LOG_TAG, "IMPORT_IMAGE_CONTENT_IOEXCEPTION", e);
				file = null;
				showDialog(R.id.dialog_error);
			} finally {
				IOUtils.closeQuietly(imageStream);
				IOUtils.closeQuietly(outWriter);
			}
		} else if (scheme.equals("file")) {
			file = new File(intent.getData().getPath());
		} else {
			ErrorReport report = new ErrorReport();
			report.addData("SCHEME", scheme);
			report.sendSilent(LOG_TAG, "IMPORT_IMAGE_UNKNOWN_SCHEME", new IllegalArgumentException());
			file = null;
			showDialog(R.id.dialog_error);
		}
		return file;
	}


	/**
	 * Saves the file to the database.
	 * 
	 * @param wineId
	 * The wine id.
	 * @param side
	 * Which side of the photo to save.
	 * @param imageFile
	 * The file.
	 */
	private void saveImage(String wineId, ImageSide side, File imageFile) {
		Log.d(LOG_TAG, "Saving image for wineId:" + wineId + " side:" + side + " imageFile:" + imageFile);
		// Decodes the file through ScaledImage at the minimum display width and stores its bytes,
		// replacing any image for that wine and side. A null bitmap shows the camera error dialog
		// and a missing file is reported silently; in both cases nothing is stored.
		Bitmap verifiedBitmap;
		ScaledImage displayImage;
		try {
			final int minDisplayWidth = AndroidUtilities.getMinDisplayWidth(this);
			displayImage = new ScaledImage(this, imageFile, minDisplayWidth);
			if (displayImage.getBitmap() == null) {
				showDialog(R.id.dialog_error_getting_image_from_camera);
				verifiedBitmap = null;
			} else {
				verifiedBitmap = displayImage.getBitmap();
			}
		} catch (FileNotFoundException e) {
			new ErrorReport().sendSilent(LOG_TAG, "SAVE_IMAGE_FILE_NOT_FOUND", e);
			verifiedBitmap = null;
			displayImage = null;
		}
		if (verifiedBitmap != null) {
			Bitmap theBitmap = displayImage.getBitmap();
			Log.d(LOG_TAG, "image dimensions width:" + theBitmap.getWidth() + " height:" + theBitmap.getHeight());

			ImageDb imageDb = ImageDb.getInstance(this);
			imageDb.insertReplaceImage(this, wineId, side, displayImage.toByteArray());
		}
	}


	@Override
	public void onClick(View v) {
		// setSponsorViews is the only place that registers this listener, and only on locked
		// cellar views, so each click here means cellar access is missing.
		pitchCellarPremium();
	}


	private void pitchCellarPremium() {
		// Opens the about screen at the cellar option.
		AboutDetailsActivity.start(this, AboutDetailsActivity.OPTION_CELLAR);
	}


	@Click(R.id.tasting_date_label)
	public void onLabelTastingDateClick() {
		editTastingDate();
	}


	@Click(R.id.mTastingDateView)
	public void editTastingDate() {
		// Opens the picker at the entered date, or at today when the field is empty; unparseable
		// text already falls back to today inside parseTastingDate.
		WsDate tastingDate = parseTastingDate();
		if (tastingDate == null) {
			tastingDate = new WsDate();
		}

		DialogFragment newFragment = DatePickerFragment.newInstance(tastingDate.getCalendar());
		newFragment.show(getSupportFragmentManager(), "datePicker");
	}


	/**
	 * Sets the tastingDateView when the dialog is closed.
	 * 
	 * @param year
	 * the selected year
	 * @param monthOfYear
	 * the selected month
	 * @param dayOfMonth
	 * the selected day
	 */
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// The picker's month is zero-based like Calendar.MONTH, matching what newInstance stored,
		// and is passed to WsDate unchanged.
		mTastingDateView.setText(new WsDate(year, monthOfYear, dayOfMonth).format());
	}


	/**
	 * Keeps its date in the fragment arguments so it survives recreation, and casts its host
	 * activity to OnDateSetListener, so it has to be hosted by an activity that implements it, as
	 * this one does.
	 */
	public static class DatePickerFragment extends DialogFragment {
		private static final String YEAR = "year";
		private static final String MONTH = "month";
		private static final String DAY = "day";


		/**
		 * Stores year, zero-based month and day of month from the calendar for onCreateDialog to
		 * read back.
		 */
		static DatePickerFragment newInstance(Calendar calendar) {
			DatePickerFragment frag = new DatePickerFragment();
			Bundle args = new Bundle();
			args.putInt(YEAR, calendar.get(Calendar.YEAR));
			args.putInt(MONTH, calendar.get(Calendar.MONTH));
			args.putInt(DAY, calendar.get(Calendar.DAY_OF_MONTH));
			frag.setArguments(args);
			return frag;
		}


		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Bundle args = getArguments();
			return new DatePickerDialog(getActivity(), (DatePickerDialog.OnDateSetListener) getActivity(),
					args.getInt(YEAR), args.getInt(MONTH), args.getInt(DAY));
		}
	}
}

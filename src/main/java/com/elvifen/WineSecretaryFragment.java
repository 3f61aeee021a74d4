/*
 * Runs the main search screen. One search box, together with type, rating, smart-filter and sort
 * controls, drives three result groups in an expandable list: local tastings from the open
 * database, paged results from a Snooth web search fetched through a RestLoader, and terms from a
 * dictionary content provider. WineAdapter, a CursorTreeAdapter over a fixed three-row group
 * cursor, asks the fragment for each group's children. The My Wines and dictionary cursors are
 * queried afresh on each request, while the Snooth cursor is held by the adapter and replaced or
 * refreshed as loader results arrive. Each filter dialog reports back through a listener callback
 * that stores the criterion, relabels its button and reruns the searches. The database is opened
 * in onStart and released in onStop, and the adapter is attached in onResume and detached in
 * onStop, so local queries and list updates rely on running between those calls.
 */
package com.elvifen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CursorTreeAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.util.AQUtility;
import com.velrevel.utils.android.AndroidUtilities;
import com.velrevel.utils.android.AppConfUtils;
import com.velrevel.utils.android.CurrencyHelper;
import com.velrevel.utils.android.LogUtils;
import com.velrevel.utils.android.MyAnimationUtils;
import com.velrevel.utils.android.SharedPrefUtils;
import com.callafen.location_best_practices.utils.base.ILastLocationFinder;

import java.net.HttpURLConnection;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringArrayRes;
import org.androidannotations.annotations.res.StringRes;

/**
 * Fragment behind the search screen; it is the target of every filter dialog and the callback host
 * for the Snooth loader.
 */
@EFragment(R.layout.winesecretary_fragment)
public class WineSecretaryFragment extends SherlockFragment implements TypeFilterDialog.WineTypeDialogListener,
        RatingFilterDialog.WineRatingDialogListener,
        SortDialog.SortDialogListener,
        LoaderManager.LoaderCallbacks<RestLoader.RESTResponse>,
        ExpandableListView.OnChildClickListener,
        SmartFilterDialog.SmartFilterDialogListener {


    /**
     * Group positions, used both as row positions in getGroupCursor and as indexes into
     * mGroupName, mResultsGroupName, mGroupLoading, mGroupTotalCount and the adapter's background
     * and cursor arrays, so all of these must keep this order.
     */
    public static final int MY_WINES_GROUP = 0;
    public static final int SNOOTH_GROUP = 1;
    public static final int DICTIONARY_GROUP = 2;

    private static final String LOG_TAG = LogUtils.getLogTag(WineSecretaryFragment.class);

    /**
     * Looked up once so updateSnoothResults can compare the chosen sort column against them by
     * identity in SNOOTH_SORT_CRITERIA.
     */
    private static final SqlColumn PRICE_COLUMN = WineDb.WT_TABLE.getColumn("TASTING.PRICE");
    private static final SqlColumn YEAR_COLUMN = WineDb.WT_TABLE.getColumn("WINE.YEAR");
    /**
     * Keyed by local sort column; a column with no entry, or one mapped to an empty string, sends
     * no sort parameter to Snooth.
     */
    private static final Map<SqlColumn, String> SNOOTH_SORT_CRITERIA;

    /**
     * Must equal the number of group constants above and the length of mGroupBackgroundIds.
     */
    private static final int NUM_GROUPS = 3;

    /**
     * Default group titles by group position, used when no search criterion is set.
     */
    @StringArrayRes
    String[] mGroupName;

    /**
     * Column name that marks the one-row placeholder cursor built when the tasting table is empty;
     * the isEmptyLocalDbCursor checks look for it in column 1.
     */
    private static final String EMPTY_DB_COL = "EMPTY_DB_COL";

    /**
     * Values sent as the "s" parameter; only the price and vintage values get a direction suffix
     * appended in updateSnoothResults.
     */
    private static final String SNOOTH_RATING_SORT = "sr";

    private static final String SNOOTH_PRICE_SORT = "price";

    private static final String SNOOTH_YEAR_SORT = "vintage";

    /**
     * Bundle key that carries the Snooth request URI from startLoadingSnoothResults to
     * onCreateLoader.
     */
    private static final String ARGS_URI = "com.winesecretary.ARGS_URI";



    ILastLocationFinder mLastLocationFinder;

    /**
     * Set in onStart and cleared in onStop; getMyWinesCursor passes it to WineDb for every local
     * query.
     */
    private SQLiteDatabase mDatabase;

    @ViewById
    ExpandableListView mExpandableList;

	@StringArrayRes
    String[] mSmartFilterNames;

    @ViewById
    FilterButton mSmartFilterButton;

	@ViewById
	View mSearchHint;

    @ViewById
    MultiAutoCompleteTextView mSearchBox;

    @ViewById
    View mSearchClear;

    @ViewById
    FilterButton mWineRatingButton;

    @ViewById
    FilterButton mWineTypeButton;

    @ViewById
    Button mSortButton;

    @StringArrayRes(R.array.wine_types)
    String[] mWineTypes;

    @StringRes(R.string.search_type)
    String mWineTypePrompt;

	/**
	 * Group titles used instead of mGroupName once searchCriteriaDefined() is true.
	 */
	@StringArrayRes
    String[] mResultsGroupName;

    // Main Wine attributes
    private WineType mWineType = WineType.UNDEFINED;

    /**
     * Zero means no rating filter, both for the button label and for the Snooth "mr" parameter.
     */
    private int mMinRating;

    /**
     * Price bounds default to 0; a zero mMaxPrice adds no "xp" parameter and does not count as a
     * search criterion.
     */
    private float mMinPrice;

    private float mMaxPrice;

    /**
     * First result index sent as "f"; it restarts at 1 for each new search and grows by 20 for
     * each further page.
     */
    private int mSnoothFirstResult;

    /**
     * The Snooth query without the "f" parameter, so each page request can append its own start
     * index to the same base.
     */
    private Uri mSnoothBaseUri;

    /**
     * Current sort; it is restored from the saved choice in onCreate and replaced by
     * onFinishSortDialog.
     */
    private SqlColumn mSortColumn;
    private SqlOrder mSortOrder;
	/**
	 * Index into R.array.mShortSortCriteria used for the sort button label.
	 */
	private int mSortIndex;
	/**
	 * Index into mSmartFilterNames, and also mapped to a filter id with SmartFilterDialog.getId
	 * for the local query.
	 */
	private int mFilterIndex;

	 // Each of the top level groups is loaded asynchronously.
	// This boolean array keeps track of whether the group is busy loading.
	// This is used so the spinning loader icon can be displayed next top each group's title.
	private boolean[] mGroupLoading = new boolean[ NUM_GROUPS ];

    /**
     * For the Snooth group this holds the total match count reported by the service, which can
     * exceed the rows loaded so far; bindTitle shows it and bindChildView compares against it to
     * decide whether to page.
     */
    private long[] mGroupTotalCount = new long[ NUM_GROUPS ];

	 // This holds the drawable resources for the wine type icons.
    // The indexes match the ones in R.array.wine_types
    private TypedArray mWineTypeDrawables;



    /**
     * Maps the local sort columns to the matching Snooth sort parameters.
     */
    static {

        // UPDATE_TIME maps to an empty string so that sorting by it leaves Snooth on its default
        // order, with no "s" parameter.
        Map<SqlColumn, String> aMap = new HashMap<SqlColumn, String>();
        aMap.put(WineDb.WT_TABLE.getColumn("TASTING.RATING"), SNOOTH_RATING_SORT);
        aMap.put(PRICE_COLUMN, SNOOTH_PRICE_SORT);
        aMap.put(YEAR_COLUMN, SNOOTH_YEAR_SORT);
        aMap.put(WineDb.WT_TABLE.getColumn("TASTING.UPDATE_TIME"), "");

        SNOOTH_SORT_CRITERIA = Collections.unmodifiableMap(aMap);
    }

    /**
     * Restores the persisted sort and smart-filter choices before the views exist, so afterViews
     * can label the sort and filter buttons from them.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(LOG_TAG, "onCreate()");

        mSortColumn = SortDialog.getSortColumn(getActivity());
        mSortOrder = SortDialog.getSortOrder(getActivity());
		mSortIndex = SortDialog.getSortIndex(getActivity());
		mFilterIndex = SmartFilterDialog.getFilterIndex(getActivity());
    }

    /**
     * Runs once the injected views are bound; the TypedArray obtained here must stay open until
     * onDestroy recycles it.
     */
    @AfterViews
    void afterViews() {

        Log.i(LOG_TAG, "afterViews()");
        mWineTypeDrawables = getResources().obtainTypedArray(R.array.wine_type_drawables);
        mExpandableList.setOnChildClickListener(this);

        setViewListeners();

		updateViewVisibilities();
		setHasOptionsMenu( true );

        updateSortButton();
				updateSmartFilter();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(LOG_TAG, "onDestroy()");
        // Avoid a memory leak
        mWineTypeDrawables.recycle();

        // Prune the image cache when the task root is destroyed.
        boolean isTaskRoot = getActivity().isTaskRoot();
        // Only the task root prunes the shared image cache, so pruning happens when the app's root
        // screen is torn down rather than when any screen is.
        if( isTaskRoot ) {

            // Trigger and target are equal, so once the cache grows past 3000000 bytes it is cut
            // back to 3000000 bytes.
            long triggerSize = 3000000; // Starts pruning when greater than 3 MB
            long targetSize = 3000000; // Prunes down to 3 MB

            AQUtility.cleanCacheAsync( getActivity(), triggerSize, targetSize );
        }
    }

    /**
     * Paired with closeDatabase in onStop; the open database is held in mDatabase for local
     * queries.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.i(LOG_TAG, "onStart()");
        // Open the shared database; it is released again in onStop().
        mDatabase = DatabaseManager.getInstance().openDatabase();

    }

    /**
     * Detaches the adapter before the database is released, so the list cannot requery My Wines
     * against a closed database.
     */
    @Override
    public void onStop() {
        super.onStop();
        Log.i(LOG_TAG, "onStop()");

        // Prevent possible memory leaks
        CursorTreeAdapter cta = (CursorTreeAdapter) mExpandableList.getExpandableListAdapter();
        // Clearing group 0's children cursor releases the My Wines cursor held by the base adapter
        // before the adapter itself is dropped.
        if ( cta != null) {
            cta.setChildrenCursor( 0, null );
            mExpandableList.setAdapter( (CursorTreeAdapter) null );
        }

        // Manually release the DB
        mDatabase = null;
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Builds a new adapter every time the screen returns, because onStop removes the previous one;
     * every later update method casts the list's adapter to WineAdapter and needs this one in
     * place.
     */
    @Override
    public void onResume() {
        super.onResume();

        Log.i(LOG_TAG, "onResume()");

        WineAdapter wineAdapter = new WineAdapter(getGroupCursor(), getActivity());

        mExpandableList.setAdapter( wineAdapter );

        // Display the My Wines section if there are no wines
        if (isLocalTastingDbEmpty() ) {
            // With no tastings, the group's only child is the empty-database placeholder, so
            // expanding it shows that view straight away.
            mExpandableList.expandGroup( MY_WINES_GROUP );
        }

        // The dictionary group is filled here and then filled again inside
        // updateResultsHideKeyboard.
        updateDictionaryResults();

        updateResultsHideKeyboard();

        setSearchSuggestionAdapter();

		// The My Wines children are set once more after the suggestion list is built, the last of
		// the loads that start on resume.
		updateLocalResults();

    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(LOG_TAG, "onPause()");
    }



    /**
     * Fills the autocomplete list on each resume in this order: standard suggestions, local
     * database suggestions not already in the standard list, generic suggestions, then the present
     * and past years.
     */
    private void setSearchSuggestionAdapter() {

        Resources res = getResources();

        // Add Suggestions to the Autocomplete List
        ArrayAdapter<CharSequence> suggestionAdapter = new ArrayAdapter<CharSequence>(getActivity(), R.layout.grape_type_list_item);
        mSearchBox.setAdapter(suggestionAdapter);

        // Add frequently used searches.
        List<String> standardSuggestions = Arrays.asList(res.getStringArray(R.array.standard_suggestions));
        for (String suggestion : standardSuggestions) {
            suggestionAdapter.add(suggestion);
        }

        // Add suggestions from the local wine database
        Set<String> localSuggestions = WineDb.getSearchSuggestions();
        // Only local entries are checked against the standard list; the generic and year entries
        // below are added without any duplicate check.
        for (String suggestion : localSuggestions) {
            if (!standardSuggestions.contains(suggestion)) {
                suggestionAdapter.add(suggestion);
            }
        }

        // Generic suggestions are only added above API level 8
        if (AppConfUtils.getApiLevel() > 8) {
            // Generic suggestions are added only when AppConfUtils reports an API level above 8.
            String[] genericSuggestions = res.getStringArray(R.array.autocomplete_suggestions);
            for (String suggestion : genericSuggestions) {
                suggestionAdapter.add(suggestion);
            }
        }

        for (String year : WsWine.getPresentAndPastYears()) {
            suggestionAdapter.add( year );
        }

    }

    /**
     * Clears the query, then reruns all three searches with the remaining filters and leaves the
     * keyboard open for new input.
     */
    @Click( R.id.mSearchClear )
    public void onClearSearch( View v ) {
        mSearchBox.setText( "" );
		// Show the keyboard so a new search can be typed
		AndroidUtilities.showKeyboard( getActivity(), mSearchBox );
        updateResults();
    }

    /**
     * Shows the hint while the trimmed query is empty and the clear button otherwise, so
     * whitespace alone still counts as empty.
     */
    public void updateViewVisibilities() {
        String queryString = mSearchBox.getText().toString().trim();
        if (queryString.equals("")) {
            mSearchHint.setVisibility(View.VISIBLE);
            mSearchClear.setVisibility(View.GONE);
        } else {
            mSearchHint.setVisibility(View.GONE);
            mSearchClear.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Typing only toggles the hint and clear button; a search runs only on the keyboard's search
     * action or when a suggestion is picked.
     */
    public void setViewListeners() {
        mSearchBox.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
                // Do Nothing.
            }

            public void onTextChanged(CharSequence cs, int i, int i1, int i2) {
                // Do Nothing.
            }

            public void afterTextChanged(Editable editable) {
                updateViewVisibilities();
            }
        });

        // Only IME_ACTION_SEARCH is consumed; any other editor action returns false and keeps its
        // default handling.
        mSearchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    AndroidUtilities.hideKeyboard(getActivity(), mSearchBox);
                    mSearchBox.dismissDropDown();
                    updateResultsHideKeyboard();
                    // consume.
                    handled = true;
                }
                return handled;
            }
        });

        // Picking a suggestion runs the search at once with the completed text.
        mSearchBox.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick( AdapterView<?> adapterView, View view, int index, long id) {
                updateResultsHideKeyboard();
            }
        });

        // Completion works on the tokens SpaceTokenizer marks out, not on the whole box.
        mSearchBox.setTokenizer(new SpaceTokenizer());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_winesecretary_fragment, menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch ( item.getItemId() ) {

        // Opens the add-tasting screen prefilled with the untrimmed search text and the current
        // type filter.
        case R.id.menu_add:
            String queryString = mSearchBox.getText().toString();
            startActivityForResult(EditTastingActivity.addTasting( getActivity(), queryString, mWineType ), 0 );
            handled = true;
            break;
        default:
            handled = super.onOptionsItemSelected( item );
        }
        return handled;
    }


    /**
     * Finds the clicked group's children cursor through the adapter, moves it to the child row and
     * dispatches by group; the result is always true, so the list does no further click handling.
     */
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

        // A fresh group cursor is moved to the clicked position because
        // WineAdapter.getChildrenCursor selects the group by the group cursor's position.
        WineAdapter wineAdapter = (WineAdapter) mExpandableList.getExpandableListAdapter();
        Cursor groupCursor = getGroupCursor();
        groupCursor.moveToPosition( groupPosition );

		Cursor childrenCursor = wineAdapter.getChildrenCursor( groupCursor );

		// A click on the empty-database placeholder does nothing, and a null cursor, such as a
		// missing dictionary, is skipped.
		if (childrenCursor != null && !isEmptyLocalDbCursor( childrenCursor )) {

			childrenCursor.moveToPosition( childPosition );

			switch ( groupPosition ) {
			case MY_WINES_GROUP:
				onMyWineClick( childrenCursor );
				break;
			case SNOOTH_GROUP:
				onSnoothWineClick( childrenCursor );
				break;
			case DICTIONARY_GROUP:
				onDictionaryClick( childrenCursor );
				break;
			}

        }
        // A My Wines or dictionary cursor was queried for this click alone.
        if ( childrenCursor != null && groupPosition != SNOOTH_GROUP ) {
            childrenCursor.close();
        }

        // Consume all events, so nothing else happens
        return true;
    }

    /**
     * Reads the tasting id at the TASTING table's "_id" index, so the My Wines query must return
     * that column at the same position.
     */
    public void onMyWineClick( Cursor cursor ) {

        int index = WineDb.TASTING_TABLE.getIndex("_id");
        String tastingId = cursor.getString( index );

        TastingDetailsActivity.start( getActivity(), tastingId);
    }

    /**
     * Converts the current Snooth row into a SnoothWine for the details screen, then records the
     * selection as an analytics event.
     */
    public void onSnoothWineClick( Cursor snoothCursor ) {

        SnoothWine wine = Snooth.cursorToWine( snoothCursor );

        SnoothDetailsActivity.start( getActivity(), wine );


		WSAnalytics.trackEvent(getActivity(), EventCategory.UI, EventName.LIST_SELECTION, EventLabel.SNOOTH_WINE);
    }

    /**
     * The dictionary row's column 0 holds the term id, which is appended to the provider's content
     * URI to open that definition.
     */
    private void onDictionaryClick(Cursor childrenCursor) {

        String id = childrenCursor.getString( 0);
        Intent definitionIntent = DefinitionActivity_.intent(getActivity()).get();
        Uri data = Uri.withAppendedPath(DictionaryProviderContract.CONTENT_URI, id );
        definitionIntent.setData( data );
        startActivity( definitionIntent );

    }


    public void onImageClick( Object c) {
        Log.d(LOG_TAG, "onImageClick");
    }

    /**
     * The dialog targets this fragment so its result comes back through onFinishTypeFilter.
     */
    @Click( R.id.mWineTypeButton )
    public void onTypeFilter( View v ) {

        TypeFilterDialog dialog = new TypeFilterDialog_();
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), "fragment_wine_type_dialog");
    }

    /**
     * Any type other than UNDEFINED marks the button active and shows that type's name and icon;
     * UNDEFINED restores the prompt text and removes the icon, then all searches rerun.
     */
    @Override
    public void onFinishTypeFilter( WineType wineType ) {
        mWineType = wineType;

        // Update the button label
        Drawable wineDrawable = null;
		boolean active = ! mWineType.equals( WineType.UNDEFINED );
		mWineTypeButton.setFilterActive( active );

        if (active ) {
			// The same spinner position indexes both mWineTypes and mWineTypeDrawables, so the two
			// arrays must stay aligned.
			int index = wineType.getSpinnerPosition();
            mWineTypeButton.setText( mWineTypes[ index ] );
			wineDrawable = mWineTypeDrawables.getDrawable( index );
        } else {
            mWineTypeButton.setText( R.string.search_type );
        }
        mWineTypeButton.setCompoundDrawablesWithIntrinsicBounds( wineDrawable, null, null, null);

        updateResultsHideKeyboard();
    }

    /**
     * The dialog targets this fragment so its result comes back through onFinishRatingFilter.
     */
    @Click( R.id.mWineRatingButton )
    public void onRatingFilter( View v ) {

        RatingFilterDialog dialog = new RatingFilterDialog_();
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), "fragment_wine_rating_dialog");
    }

    /**
     * The dialog supplies both the minimum rating and the label text; a minimum of 0 switches the
     * filter off and restores the default label.
     */
    @Override
    public void onFinishRatingFilter(int minRating, String buttonText) {
        mMinRating = minRating;

        // Update the button label
		boolean active = mMinRating != 0;

        mWineRatingButton.setFilterActive( active );
        if (active) {
            mWineRatingButton.setText( buttonText );
        } else {
            mWineRatingButton.setText( R.string.search_rating );
        }
        updateResultsHideKeyboard();
    }

	/**
	 * The dialog targets this fragment so onFinishSmartFilterDialog is called when it closes.
	 */
	@Click(R.id.mSmartFilterButton)
	public void onSmartFilter(View v) {

		SmartFilterDialog dialog = new SmartFilterDialog();
		dialog.setTargetFragment(this, 0);
		dialog.show(getFragmentManager(), "fragment_smartFilter_dialog");
	}

	/**
	 * Reads the saved filter choice back through updateSmartFilter and refreshes only My Wines,
	 * since getMyWinesCursor is the only query here that uses the smart filter.
	 */
	@Override
	public void onFinishSmartFilterDialog() {

		updateSmartFilter();
		AndroidUtilities.hideKeyboard( getActivity() );
		collapseGroups();
		updateLocalResults();
	}

    /**
     * The dialog targets this fragment so the chosen column, order and label index come back
     * through onFinishSortDialog.
     */
    @Click( R.id.mSortButton )
    public void onSort( View v ) {
        SortDialog dialog = SortDialog.newInstance();
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), "fragment_sort_dialog");
    }

    /**
     * Stores the new sort and reruns every search; updateSnoothResults translates the column into
     * a Snooth sort parameter.
     */
    @Override
    public void onFinishSortDialog(SqlColumn sortColumn, SqlOrder sortOrder, int index) {

        mSortColumn = sortColumn;
        mSortOrder = sortOrder;
		mSortIndex = index;

        updateSortButton();
        updateResultsHideKeyboard();
    }

    private void updateSortButton() {
        // Update the button label
        String[] shortSortCriteria = getResources().getStringArray( R.array.mShortSortCriteria );
        // mSortIndex must be a valid index into mShortSortCriteria.
        mSortButton.setText( shortSortCriteria[ mSortIndex ]);

        // The icon follows only the order; the label comes from mSortIndex.
        int iconResource = mSortOrder.equals( SqlOrder.ASC ) ?
                R.drawable.ic_menu_sort_ascending :  R.drawable.ic_menu_sort_descending;

        mSortButton.setCompoundDrawablesWithIntrinsicBounds( iconResource, 0, 0, 0);
    }

	/**
	 * mFilterIndex must be a valid index into mSmartFilterNames, as it is used directly for the
	 * label.
	 */
	private void updateSmartFilter() {
		mFilterIndex = SmartFilterDialog.getFilterIndex(getActivity());
		mSmartFilterButton.setFilterActive( SmartFilterDialog.isActive( getActivity() ) );
		mSmartFilterButton.setText(mSmartFilterNames[mFilterIndex]);
	}

    private void updateResultsHideKeyboard() {
        AndroidUtilities.hideKeyboard( getActivity() );
        updateResults();
    }


    /**
     * Groups are collapsed before the results are replaced so no expanded group shows stale rows;
     * each group is then refilled in turn, with Snooth starting an asynchronous load.
     */
    private void updateResults() {
        collapseGroups();
		updateLocalResults();
        updateSnoothResults();
        updateDictionaryResults();
    }

    /**
     * Needs an adapter to be set, because the group count is read from it.
     */
    private void collapseGroups() {
        // Collapse the search results
        for (int i = 0; i < mExpandableList.getExpandableListAdapter().getGroupCount(); i++) {
            mExpandableList.collapseGroup(i);
        }
    }

	/**
	 * Decides whether group headers show result titles: true when a type is chosen, the trimmed
	 * query is non-empty, the rating or maximum price is above zero, or the smart filter is
	 * active.
	 */
	private boolean searchCriteriaDefined() {
		return ! mWineType.equals( WineType.UNDEFINED ) ||
				! "".equals( mSearchBox.getText().toString().trim() ) ||
				mMinRating > 0 ||  mMaxPrice > 0.0f || SmartFilterDialog.isActive(getActivity());
	}

	/**
	 * Stores the unfiltered tasting count in mGroupTotalCount, then hands the filtered My Wines
	 * cursor to the adapter.
	 */
	private void updateLocalResults() {

		mGroupTotalCount[ MY_WINES_GROUP ] = WineDb.getTastingCount();

        Cursor c = getMyWinesCursor();

        WineAdapter wa = (WineAdapter) mExpandableList.getExpandableListAdapter();
        wa.setChildrenCursor( MY_WINES_GROUP, c );
    }

    /**
     * Update the Dictionary results.
     */
    void updateDictionaryResults() {
        // getDictionaryCursor returns null when the query cannot be answered, and the null is
        // stored as well; bindTitle then shows the install prompt.
        Cursor dictionaryCursor = getDictionaryCursor();
        WineAdapter wa = (WineAdapter) mExpandableList.getExpandableListAdapter();
        wa.setChildrenCursor( DICTIONARY_GROUP, dictionaryCursor );
    }


    /**
     * Perform a Snooth search asynchronously.
     */
    private void updateSnoothResults() {

        // Dropping the old Snooth cursor and setting the loading flag together makes the header
        // show the spinner instead of stale counts, and makes onLoadFinished treat the next
        // response as a first page.
        WineAdapter wa = (WineAdapter) mExpandableList.getExpandableListAdapter();
        wa.setChildrenCursor( SNOOTH_GROUP, null );
        mGroupLoading[ SNOOTH_GROUP ]  = true;
        Log.d( LOG_TAG, "updateSnoothResults mGroupLoading[ " + SNOOTH_GROUP + " ]: " + mGroupLoading[ SNOOTH_GROUP ] );

		// Each search builds the base URI anew from WINE_SEARCH_URI; startLoadingSnoothResults
		// appends the page start to it.
		Uri.Builder uriBuilder = Uri.parse(Snooth.WINE_SEARCH_URI).buildUpon();

        uriBuilder.appendQueryParameter("a", "0");

		// Red, white and rose are sent by enum name as "color"; other, sweet and sparkling are
		// sent as a "t" category; UNDEFINED matches no case and adds no type parameter.
		String query = mSearchBox.getText().toString().trim();

        // Add the Wine Type Parameter
        switch (mWineType) {
		case RED:
		case WHITE:
		case ROSE: {
            uriBuilder.appendQueryParameter("color", mWineType.name());
            break;
		}
        case OTHER:
            uriBuilder.appendQueryParameter("t", "spirits");
            break;
        case SWEET:
            uriBuilder.appendQueryParameter("t", "dessert");
            break;
        case SPARKLING:
            uriBuilder.appendQueryParameter("t", "sparkling");
            break;
        }


        // An empty query still sends "wine" as "q", so filters without text still return results.
        if (query.length() == 0) {
            query = "wine";
        }
        uriBuilder.appendQueryParameter("q", query);

        if (mMinRating > 0) {
            uriBuilder.appendQueryParameter("mr", Integer.toString(mMinRating));
        }

        if (mMaxPrice != 0) {
            uriBuilder.appendQueryParameter("xp", Float.toString(mMaxPrice));
        }

        // Now add the sort criteria
        String sortCriteria = "";
        // Example: sorting by PRICE_COLUMN in descending order gives "price", which becomes
        // "price+desc"; sorting by rating gives "sr" with no direction; UPDATE_TIME gives an empty
        // value, so no "s" is sent.
        if ( SNOOTH_SORT_CRITERIA.containsKey( mSortColumn ) ) {
            sortCriteria = SNOOTH_SORT_CRITERIA.get( mSortColumn );
        }

        // Price and vintage take an explicit sort direction.
        if (sortCriteria.equals(SNOOTH_PRICE_SORT) ||
                sortCriteria.equals( SNOOTH_YEAR_SORT )) {


            sortCriteria += ( mSortOrder == SqlOrder.ASC ) ? "+asc" : "+desc";
        }

        if (!TextUtils.isEmpty( sortCriteria )) {
            uriBuilder.appendQueryParameter("s", sortCriteria);
        }

        // Storing the base URI and resetting the start to 1 lets bindChildView request later pages
        // of the same search.
        mSnoothBaseUri = uriBuilder.build();
        mSnoothFirstResult = 1;

        startLoadingSnoothResults();
    }

    /**
     * Load Snooth results
     */
    private void startLoadingSnoothResults() {
        // Example: the first page is requested with f=1, the second with f=21, the third with
        // f=41.
        Uri.Builder builder = mSnoothBaseUri.buildUpon();
        builder.appendQueryParameter("f", Integer.toString(mSnoothFirstResult));

        Uri snoothQueryUri = builder.build();

        Log.i(LOG_TAG, "Load Snooth results snoothQueryUri: " + snoothQueryUri );

        Bundle snoothArgs = new Bundle();
        snoothArgs.putParcelable( ARGS_URI, snoothQueryUri );

        LoaderManager loaderManager = getActivity().getSupportLoaderManager();
        // Destroying the loader first forces a new RestLoader with these arguments; initLoader
        // alone would reuse an existing loader with this id and ignore the new URI.
        loaderManager.destroyLoader( R.id.loader_snooth_search );
        loaderManager.initLoader( R.id.loader_snooth_search, snoothArgs, this );
    }

    /**
     * Builds a new three-row cursor with ids "0" to "2"; row positions match the group constants,
     * and callers move it to a position before asking the adapter for that group's children.
     */
    private Cursor getGroupCursor() {
        MatrixCursor mc = new MatrixCursor(new String[]{"_id"}, NUM_GROUPS);
        for (int i = 0; i < NUM_GROUPS; i++) {
            String[] row = {Integer.toString(i)};
            mc.addRow(row);
        }
        return mc;
    }


    /**
     * Returns the placeholder cursor when the tasting table is empty; otherwise it runs a WineDb
     * query with every current filter against mDatabase, which must be open.
     */
    public Cursor getMyWinesCursor() {

        Cursor cursor;
        if (isLocalTastingDbEmpty()) {
            // One row whose column 1 is EMPTY_DB_COL, so the group shows a single empty-database
            // child.
            MatrixCursor emptyCursor = new MatrixCursor(new String[]{"_id", EMPTY_DB_COL}, 1);
            cursor = emptyCursor;
            emptyCursor.addRow(new String[]{"1", ""});
        } else {

            // A standalone four-digit token in the query is split off and passed as the year
            // filter, and the rest is passed as text.
            SearchParameters searchParams = parseQuery( mSearchBox.getText().toString().trim());

            // Maps the saved filter index to the id WineDb expects.
            int smartFilterId = SmartFilterDialog.getId(mFilterIndex);

            cursor = WineDb.getTastingCursor(mDatabase, searchParams.text, mWineType, searchParams.year,
                    mMinRating, mMinPrice, mMaxPrice, smartFilterId, mSortColumn, mSortOrder );
        }

        return cursor;
    }

    /**
     * Query the dictionary content provider for the terms matching the search box text.
     */
    private synchronized Cursor getDictionaryCursor() {
        // The trimmed query is passed as the only selection argument; an empty query passes null
        // instead.
        String query = mSearchBox.getText().toString().trim();

        Log.d(LOG_TAG, "getDictionaryCursor: " + query);
        ContentResolver cr = getActivity().getContentResolver();

        return cr.query(DictionaryProviderContract.CONTENT_URI, null, null,
                !TextUtils.isEmpty(query) ? new String[]{query} : null, null);
    }


    /**
     * Matches only when a run of exactly four digits stands alone, bounded by whitespace or the
     * ends of the string; the greedy leading group makes the last such token win.
     */
    public static final Pattern YEAR_PATTERN = Pattern.compile("(?:^|(?:.*\\s))(\\d{4}+)(?:(?:\\s.*)|$)");
    /**
     * Example: "rioja 1234" gives year "1234" and text "rioja " (the trailing space stays);
     * "rioja12345" does not match, so the whole query becomes the text and the year is null.
     */
    private SearchParameters parseQuery( String query ) {

        SearchParameters result = new SearchParameters();

        query = query.trim();
        Matcher m = YEAR_PATTERN.matcher(query);
        if (m.matches()) {
            result.year = m.group(1);
            // Every occurrence of the year digits is removed from the text, not only the matched
            // token.
            result.text = query.replace(result.year, "");
        } else {
            result.year = null;
            result.text = query;
        }

        return result;
    }

    /**
     * Holds the text and year pulled from the query by parseQuery; a null year means no year
     * filter.
     */
    private static class SearchParameters {
        String text;
        String year;
    }


    /**
     * Counts all tastings regardless of filters, so a search with no matches still gets a normal,
     * empty My Wines group rather than the placeholder.
     */
    private boolean isLocalTastingDbEmpty() {
        return WineDb.getTastingCount() == 0;
    }

    /**
     * These checks tell the four kinds of children cursor apart by the name in column 1 and the
     * column count; bindChildView tries the empty-database check first because the placeholder has
     * only two columns.
     */
    private boolean isDictionaryCursor(Cursor cursor) {
        return cursor.getColumnCount() > 1 &&
                cursor.getColumnName(1).equals(SearchManager.SUGGEST_COLUMN_TEXT_1);
    }

    private boolean isEmptyLocalDbCursor(Cursor cursor) {
        return cursor.getColumnCount() > 1 &&
                cursor.getColumnName(1).equals(EMPTY_DB_COL);
    }

    private boolean isMyWinesCursor( Cursor cursor ) {
        return cursor.getColumnCount() > 2 &&
                cursor.getColumnName(1).equals("WINE_ID");
    }

    private boolean isSnoothCursor( Cursor cursor ) {
        return cursor.getColumnCount() > 2 &&
                cursor.getColumnName(1).equals("name");
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    // loader methods
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public Loader<RestLoader.RESTResponse> onCreateLoader(int id, Bundle args) {

        // A loader is built only when the arguments carry ARGS_URI; otherwise this returns null.
        Loader<RestLoader.RESTResponse> loader = null;
        if ( args != null && args.containsKey( ARGS_URI ) ) {
            Uri action = args.getParcelable( ARGS_URI );
            loader = new  RestLoader( getActivity(), RestLoader.HTTPVerb.GET, action );
        }
        return loader;
    }

    /**
     * Handles every page of a Snooth search; any status other than 200, an empty body or a parsing
     * failure all end in resetGroupCursor.
     */
    @Override
    public void onLoadFinished(Loader<RestLoader.RESTResponse> loader, RestLoader.RESTResponse data) {
        int code = data.getCode();
        String json = data.getData();
        WineAdapter wineAdapter = (WineAdapter) mExpandableList.getExpandableListAdapter();

        if (code == HttpURLConnection.HTTP_OK && !json.equals("")) {

            Cursor snoothResultCursor;
            try {

            	// Fetches the cursor the adapter holds for the Snooth group, which is null on the
            	// first page, and passes it to Snooth.getCursor with the new JSON.
            	Cursor groupCursor = getGroupCursor();
            	groupCursor.moveToPosition( SNOOTH_GROUP );
                MatrixCursor originalCursor = (MatrixCursor) wineAdapter.getChildrenCursor( groupCursor );
                snoothResultCursor = Snooth.getCursor( originalCursor, json );
                // The reported total replaces the old one, so bindTitle and the paging check in
                // bindChildView use the latest figure.
                mGroupTotalCount[ SNOOTH_GROUP ] = Snooth.getResultCount( json );

            } catch (Exception e) {
                // On a parsing failure the loading flag is cleared and the headers are rebuilt,
                // and the method returns before any cursor reaches the adapter.
                Log.e(LOG_TAG, "Exception parsing Snooth json: " + json, e);
                resetGroupCursor(mExpandableList);
                return;
            }

            Cursor groupCursor = getGroupCursor();
            groupCursor.moveToPosition( SNOOTH_GROUP );
			// After updateSnoothResults the slot is null, so the first response installs its
			// cursor; later pages keep the held cursor and only ask the adapter to refresh.
			if (wineAdapter.getChildrenCursor( groupCursor ) == null) {
                // This is the first result set, so set it
                wineAdapter.setChildrenCursor( SNOOTH_GROUP, snoothResultCursor );
            } else {
                // This is not the first result set. It is a one of the paged results.
                // Since we're manually paging the results, all we need to do is refresh the list.
                wineAdapter.notifyDataSetChanged( false );
            }

            // Perform this step after the data is added to the adapter.
            mGroupLoading[SNOOTH_GROUP] = false;

        } else {
            // On a failed first page the Snooth slot still holds null, so the rebuilt header shows
            // the could-not-connect message.
            Log.e(LOG_TAG, "Error loading Snooth code: " + code + " json: " + json);

            // Something went wrong with the Snooth request.
            resetGroupCursor(mExpandableList);
        }

    }

    /**
     * Reset the group cursor and ListView.
     * This should be called after a search failure to clear the old search result and indicate that no result was found.
     */
    private void resetGroupCursor(ExpandableListView expandableListView) {

        // The Snooth request failed: stop its spinner so the title can say it could not connect.
        mGroupLoading[ SNOOTH_GROUP ] = false;
        // Giving the adapter a fresh group cursor rebinds every header, which now reads the
        // cleared loading flag.
        WineAdapter wineCursorTreeAdapter = (WineAdapter) expandableListView.getExpandableListAdapter();

        // wineCursorTreeAdapter will be null if this search failed after the user exited the Activity.
        // In this case, there is no UI to update, so just return.
        if (wineCursorTreeAdapter != null) {
            // This calls notifyDataSetChanged();
            wineCursorTreeAdapter.changeCursor(getGroupCursor());
        }
    }

    /**
     * Nothing is released here; the adapter keeps the Snooth cursor it was given.
     */
    @Override
    public void onLoaderReset(Loader<RestLoader.RESTResponse> loader) {
        Log.d(LOG_TAG, "Loader reset");
    }

    /**
     * Dialog offered when the dictionary provider cannot be queried; OK opens the dictionary's
     * store page with ACTION_VIEW.
     */
    public static class InstallWineDictionaryDialog extends DialogFragment {

        public static InstallWineDictionaryDialog newInstance() {
            return new InstallWineDictionaryDialog();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.install_wine_dictionary)
                    .setMessage(R.string.install_wine_dictionary_message)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    // Add the Wine Dictionary App.
                                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=dictionary.winesecretary.com"));
                                    startActivity( marketIntent );

                                }
                            }
                    )
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                // Cancel does nothing beyond dismissing the dialog.
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }
                    )
                    .create();
        }
    }

    /**
     * Tree adapter for the three fixed groups; it also receives the thumbnail and bottle-count
     * callbacks from SearchResultView rows.
     */
    private class WineAdapter extends CursorTreeAdapter implements ThumbnailClickListener, BottleCountMenuListener {

        /**
         * Child view types for the list's view recycling; getChildTypeCount must cover all four
         * values.
         */
        private static final int EMPTY_LOCAL_DB_VIEW_TYPE = 0;
        private static final int LOCAL_VIEW_TYPE = 1;
        private static final int SNOOTH_VIEW_TYPE = 2;
        private static final int DICTIONARY_VIEW_TYPE = 3;

        /**
         * Formats the total cost shown in the My Wines header.
         */
        private final CurrencyHelper mCurrencyHelper = Factory.instance().getCurrencyHelper();

		 // Holds child cursors associated with this group
        private Cursor[] mChildrenCursor = new Cursor[ NUM_GROUPS ];

        /**
         * Row backgrounds by group position; headers and result rows of a group share them.
         */
        private int[] mGroupBackgroundIds = {
                R.drawable.btn_default_background,
                R.drawable.snooth_wine_list_row_background,
                R.drawable.wine_list_dictionary_background,
        };

        public WineAdapter(Cursor groupCursor, Context context) {
            super(groupCursor, context);
        }

        @Override
        protected View newGroupView(Context context, Cursor groupCursor, boolean isLastChild, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            return inflater.inflate(R.layout.wine_list_group_header, parent, false);
        }

        /**
         * Rebinds a header: it sets the expand icon from the child count, the background by
         * position, the title through bindTitle and, for My Wines, the bottle and cost totals.
         */
        @Override
        protected void bindGroupView(View view, Context context, Cursor groupCursor, boolean isExpanded) {

            ImageView expandIndicator = (ImageView) view.findViewById(R.id.expand_indicator );
            // Headers are only bound when the view has an expand indicator; other views are left
            // as they are.
            if ( expandIndicator != null) {

                TextView titleView = (TextView) view.findViewById( R.id.group_title );
                View loadingIndicator = view.findViewById( R.id.loading_indicator );

                TextView bottleCountView = (TextView) view.findViewById( R.id.bottle_count );

                // Find out how many child list rows there are and show the appropriate expandable icon
                Cursor childrenCursor = getChildrenCursor( groupCursor );

                // A group with no children, or no cursor at all, shows no expand icon.
                if (childrenCursor == null || childrenCursor.getCount() == 0) {
                    expandIndicator.setVisibility( View.GONE );
                } else {
                    expandIndicator.setVisibility( View.VISIBLE);
                    int iconResource = isExpanded ? R.drawable.expander_close : R.drawable.expander_open;
                    expandIndicator.setImageResource( iconResource );
                }

                int position = groupCursor.getPosition();
                view.setBackgroundResource( mGroupBackgroundIds[position] );
                Log.d( LOG_TAG, "bindGroupView mGroupLoading[ " + position + " ]: " + mGroupLoading[ position ] );

                bindTitle(titleView, loadingIndicator, childrenCursor, position, expandIndicator);

                // Totals are summed over the whole filtered My Wines result; the placeholder
                // cursor and a null cursor hide the total instead.
                if (position == MY_WINES_GROUP && childrenCursor != null && ! isEmptyLocalDbCursor(childrenCursor)) {

                    // Display bottle total and cost
                    int totalBottles = 0;
                    double totalCost = 0;

                    int bottleCountIndex = childrenCursor.getColumnIndex( "BOTTLE_COUNT" );
                    int priceIndex = childrenCursor.getColumnIndex( "PRICE" );
                    // The freshly queried cursor starts before its first row, so moveToNext visits
                    // every row. Example: rows of 2 bottles at 15.0 and 1 bottle at 20.0 give 3
                    // bottles and a cost of 50.0.
                    while ( childrenCursor.moveToNext() ) {
                        int wineBottleCount = childrenCursor.getInt( bottleCountIndex);
                        totalBottles += wineBottleCount;
                        double price = childrenCursor.getDouble( priceIndex );
                        totalCost += ( wineBottleCount * price);
                    }

                    // No bottles hides the view; a zero cost, or the hide-prices preference, shows
                    // the bottle count without a price.
                    if (totalBottles == 0 ) {
                        bottleCountView.setVisibility( View.GONE );
                    } else {

                        bottleCountView.setVisibility( View.VISIBLE );
                        String bottleCountString = Integer.toString( totalBottles );

                        boolean hidePrices = SharedPrefUtils.getBool( getActivity(), getActivity().getString( R.string.PREF_HIDE_PRICES), false );

                        // The preference defaults to false, so prices appear unless the user has
                        // switched them off.
                        if (!hidePrices && totalCost != 0 ) {
                            bottleCountString += " (" + mCurrencyHelper.getFormattedPrice( totalCost ) + ")";
                        }

                        bottleCountView.setText( bottleCountString );
                    }

                } else {
                    bottleCountView.setVisibility( View.GONE );
                }

                // My Wines and the dictionary were queried for this header alone; the Snooth cursor
                // is the adapter's own.
                if ( childrenCursor != null && position != SNOOTH_GROUP ) {
                    childrenCursor.close();
                }
            }
        }

        /**
         * Chooses the header text: a spinner while the group loads, nothing extra for the
         * empty-database placeholder, an install prompt for a missing dictionary, an error message
         * for a missing Snooth cursor, and otherwise the title followed by a result count.
         */
        private void bindTitle( TextView titleView, View loadingIndicator, Cursor childrenCursor, int position,
                                View expandIndicator ) {

            // Reset the textView attributes to default values
			titleView.setTextColor( getResources().getColor( android.R.color.black ) );

            String title = mGroupName[ position ];
			// Once any search criterion is set, every group switches to its results title.
			if (searchCriteriaDefined()) {
                title = mResultsGroupName[ position ];
            }
            titleView.setText( title );

            if( mGroupLoading[ position ] ) {
                // display the loading animation
                expandIndicator.setVisibility( View.GONE );
                MyAnimationUtils.startLoading( getActivity(), loadingIndicator, R.anim.clockwise_refresh );

            } else {
                // stop the loading animation
                loadingIndicator.setVisibility( View.GONE );
                loadingIndicator.clearAnimation();

                // A null cursor means different things by group: for the dictionary it is read as
                // the dictionary not being installed, and for the other groups as a failed
                // connection.
                if( childrenCursor != null && isEmptyLocalDbCursor(childrenCursor)) {
                    // Do not display anything.
                } else if ( childrenCursor == null && position == DICTIONARY_GROUP) {
                    // Prompt to install the dictionary
                    title = mGroupName[ DICTIONARY_GROUP ];
                    // The dictionary prompt always uses the default title, even when a search is
                    // active.
                    Spanned message = formatMessage( title, R.string.install_for_free );
                    titleView.setText( message );
                    expandIndicator.setVisibility( View.GONE );
                } else if( childrenCursor == null ) {
                    // Display the 'Could not connect' message
                    Spanned message = formatMessage( title, R.string.could_not_connect );
                    titleView.setText( message );
                    expandIndicator.setVisibility( View.GONE );
                } else {

					// Snooth cursors hold only the pages loaded so far, so their header shows the
					// service total instead. Example: 40 rows loaded of 137 shows 137; for the
					// other groups the count is the cursor's own row count, formatted for the
					// current locale.
					long total = isSnoothCursor( childrenCursor ) ?
							mGroupTotalCount[ position ] : childrenCursor.getCount();

                    // Display the number of search results
                    titleView.setText( title + " " + NumberFormat.getInstance().format( total ) );
                }
            }
        }

        private Spanned formatMessage( String title, int id ) {
            // Appends the message from resource id in a red font span to the title and parses the
            // whole string as HTML.
            String message = title + " <font color=\"#C01414\">" + getString( id ) + "</font>";
            return Html.fromHtml( message );
        }


        /**
         * Passes the cursor to CursorTreeAdapter and keeps a copy by position, because
         * getChildrenCursor reads the Snooth group's cursor back from that copy.
         */
        public void setChildrenCursor( int groupPosition, Cursor childrenCursor ) {

            if (childrenCursor == null) {
                Log.w(LOG_TAG, "null childrenCursor");
            } else {
                Log.d(LOG_TAG, "childrenCursor.getCount():" + childrenCursor.getCount());
            }
            super.setChildrenCursor(groupPosition, childrenCursor);

            mChildrenCursor[ groupPosition ] = childrenCursor;
        }


        /**
         * Called by the base adapter and directly by the fragment. My Wines and dictionary are
         * queried afresh on every call, so callers outside the base adapter close those cursors
         * themselves; Snooth returns the cursor stored by setChildrenCursor.
         */
        @Override
        protected Cursor getChildrenCursor(Cursor groupCursor) {


            Cursor cursor;
            int groupPosition = groupCursor.getPosition() ;

            switch ( groupPosition ) {

            case MY_WINES_GROUP:
                cursor = getMyWinesCursor();
                break;
            case SNOOTH_GROUP:
                // Snooth results are stored through setChildrenCursor
                cursor = mChildrenCursor[ groupCursor.getPosition() ];
                break;
            case DICTIONARY_GROUP:
                cursor = getDictionaryCursor();
                break;
            // Only positions 0 to 2 exist in the group cursor.
            default:
                throw  new IllegalArgumentException( "Illegal groupPosition: " + groupPosition );
            }
            return cursor;
        }

		/**
		 * Expanding the dictionary runs a test query; if it returns null, the group is collapsed
		 * again and the install dialog shown. Any expansion hides the keyboard.
		 */
		@Override
		public void onGroupExpanded( int groupPosition ) {
			if( groupPosition == DICTIONARY_GROUP ) {
				Cursor dictionaryCursor = getDictionaryCursor();
				if ( dictionaryCursor == null ) {
					mExpandableList.collapseGroup( groupPosition );
					startWineDictionaryInstallation();
				} else {
					// Queried only for the null test.
					dictionaryCursor.close();
				}
			}
			AndroidUtilities.hideKeyboard( getActivity(), mSearchBox );
		}

        /**
         * Only My Wines passes the collapse on to CursorTreeAdapter; for the Snooth and dictionary
         * groups the base-class collapse handling is skipped.
         */
        @Override
        public void onGroupCollapsed( int groupPosition ) {
            // only make My Wines list collapsible.
            if ( groupPosition == MY_WINES_GROUP) {
                super.onGroupCollapsed( groupPosition );
            }
        }

        /**
         * Records the install prompt as an analytics event, then shows the install dialog.
         */
        private void startWineDictionaryInstallation() {

            WSAnalytics.trackEvent( getActivity(), EventCategory.INSTALL, EventName.WINE_DICTIONARY, EventLabel.MAIN_SCREEN );

            DialogFragment newFragment = InstallWineDictionaryDialog.newInstance();
            newFragment.show(getFragmentManager(), "install_wine_dictionary_dialog" );
        }

        /**
         * The empty-database type is chosen from the live tasting count, matching the placeholder
         * that getMyWinesCursor returns when the table is empty.
         */
        @Override
        public int getChildType(int groupPosition, int childPosition) {
            int result;

            if (groupPosition == MY_WINES_GROUP && isLocalTastingDbEmpty()) {
                result = EMPTY_LOCAL_DB_VIEW_TYPE;
            } else if (groupPosition == MY_WINES_GROUP) {
                result = LOCAL_VIEW_TYPE;
            } else if (groupPosition == SNOOTH_GROUP) {
                result = SNOOTH_VIEW_TYPE;
            } else if (groupPosition == DICTIONARY_GROUP) {
                result = DICTIONARY_VIEW_TYPE;
            } else {
                throw new IllegalArgumentException("groupPosition:" + groupPosition + " childPosition:" + childPosition);
            }
            return result;
        }

        @Override
        public int getChildTypeCount() {
            return 4;
        }

        /**
         * Creates the child view matching the cursor type
         */
        @Override
        protected View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);

            View view;
            // The layout is chosen by cursor shape, so My Wines and Snooth rows share
            // SearchResultView and are told apart only in bindChildView.
            if ( isEmptyLocalDbCursor( cursor ) ) {
                view = inflater.inflate(R.layout.empty_my_wines_db, parent, false);
            } else if ( isDictionaryCursor( cursor ) ) {
                view = DictionaryResultView_.build( context );
            } else {
                view = SearchResultView_.build( context );
            }
            return view;
        }

        /**
         * Binds a row by the cursor's shape; for Snooth rows it also starts loading the next page
         * when the bound row is near the end of what has been loaded.
         */
        @Override
        protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {

            // The placeholder layout may lack this view; that branch does not use it.
            View searchResultView = view.findViewById( R.id.mSearchResult );

            if ( isEmptyLocalDbCursor( cursor ) ) {
                bindEmptyMyWinesView(view, context);
            } else if ( isMyWinesCursor( cursor ) ) {

                // WineDb.getTasting reads the tasting at the cursor's current row; this adapter
                // serves as both the thumbnail and the bottle-count listener.
                SearchResultView searchItemView = (SearchResultView) view;
                WsTasting tasting = WineDb.getTasting( cursor );
                searchItemView.bind( this, this, tasting );

                searchResultView.setBackgroundResource(  mGroupBackgroundIds[ MY_WINES_GROUP] );

            } else if ( isSnoothCursor( cursor ) ) {

                SearchResultView searchItemView = (SearchResultView) view;
                // Snooth.cursorToWine reads the current row of the adapter-held cursor.
                SnoothWine snoothWine = Snooth.cursorToWine( cursor );
                searchItemView.bind( this, this, snoothWine );

                searchResultView.setBackgroundResource(  mGroupBackgroundIds[ SNOOTH_GROUP] );

				// If we're not currently loading the next page of results and
				// and we have not loaded all available wines and we're
				// within 20 of the end of the list, load more wines.
				if ( ! mGroupLoading[ SNOOTH_GROUP ]) {

					// Snooth results are loaded 20 at a time.
					boolean isAdditionalResultsAvailable = cursor.getCount() < mGroupTotalCount[ SNOOTH_GROUP ];
					// Example: with 40 rows loaded and a total of 137, binding any row at position
					// 20 or above asks for the page starting 20 further on.
					boolean atEndOfResultsPage = cursor.getPosition() + 20 >= cursor.getCount();
					if (isAdditionalResultsAvailable && atEndOfResultsPage) {
                        mGroupLoading[SNOOTH_GROUP] = true;
						// The loading flag is set before the request, so further binds skip this
						// check until onLoadFinished or resetGroupCursor clears it.
						mSnoothFirstResult += 20;
						startLoadingSnoothResults();
					}
				}

            } else if ( isDictionaryCursor( cursor ) ) {
                // Dictionary rows bind straight from the cursor's current row.
                DictionaryResultView dictionaryResultView = (DictionaryResultView) view;
                dictionaryResultView.bind( cursor );
                searchResultView.setBackgroundResource(  mGroupBackgroundIds[ DICTIONARY_GROUP] );
            } else {
                // Any other column layout fails fast rather than binding a row with the wrong
                // view.
                throw new IllegalArgumentException( "Unknown cursor type :" + Arrays.toString( cursor.getColumnNames() ) );
            }
        }

        /**
         * The placeholder layout needs no data, so nothing is bound.
         */
        private void bindEmptyMyWinesView(View view, Context context) {

        }

        /**
         * Display full size image
         */
        @Override
        public void onDisplayFullSizeImage( WsTasting tasting) {

            // Opens the front label image of the tasting's wine; a null tasting is ignored.
            if ( tasting != null ) {
                startActivity( WineImageActivity.wineImageIntent( getActivity(), tasting.getWineId(), ImageDb.ImageSide.FRONT) );
            }

        }

        /**
         * Increment the bottle count
         */
        @Override
        public void onIncrementBottleCount( WsTasting tasting) {
            // After the count changes, notifyDataSetChanged rebinds the headers, which requery My
            // Wines and so recompute the bottle and cost totals.
            BottleCountMenu.incrementBottleCount( getActivity(), tasting );
            notifyDataSetChanged();
        }

        /**
         * Decrement the bottle count
         */
        @Override
        public void onDecrementBottleCount( WsTasting tasting) {
            // Decrementing works the same way, and the list refresh likewise recomputes the header
            // totals.
            BottleCountMenu.decrementBottleCount( getActivity(), tasting );
            notifyDataSetChanged();
        }
    }

}

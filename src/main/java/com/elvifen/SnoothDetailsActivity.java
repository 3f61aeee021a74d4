/*
 * Shows one wine from a search across four swipeable pages and fetches its extra details from
 * Snooth in the background. start passes the SnoothWine as an intent extra. Once the views exist,
 * afterViews sets up the pager and starts a RestLoader for the details URI with the wine's code as
 * id. When the loader returns, onLoadFinished parses the reply and hands it to the adapter, which
 * keeps it for pages built later and pushes it into pages already built. The add-wine action
 * passes the wine plus whatever details have arrived, possibly null, to EditTastingActivity.
 */
package com.elvifen;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.viewpagerindicator.TitlePageIndicator;

import java.net.HttpURLConnection;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.res.StringArrayRes;

@EActivity(R.layout.snooth_details_activity)
public class SnoothDetailsActivity extends BaseActivity
        implements LoaderManager.LoaderCallbacks<RestLoader.RESTResponse> {


    private static final String CLASS_NAME   = SnoothDetailsActivity.class.getName();
    /**
     * Both argument keys are prefixed with the class name so they cannot clash with other keys in
     * the same Bundle.
     */
    private static final String ARGS_URI     = CLASS_NAME + ".ARGS_URI";
    private static final String ARGS_PARAMS  = CLASS_NAME + ".ARGS_PARAMS";

    public static final  String SNOOTH_WINE  = "SNOOTH_WINE";

    @StringArrayRes
    String[] mSnoothDetailFragmentTitles;

    SnoothDetailsAdapter     mAdapter;

    @Extra(SNOOTH_WINE)
    SnoothWine               mWine;

    /**
     * Written by the adapter's setSnoothDetails when the reply arrives. It is null until then and
     * stays null if the request does not return 200 with a body.
     */
    private SnoothWineDetails mSnoothWineDetails;

    public static void start(Activity father, SnoothWine wine) {
        Intent intent = SnoothDetailsActivity_.intent(father).get();
        intent.putExtra(SNOOTH_WINE, wine);
        father.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.wine_details);
    }

    @AfterViews
    void afterViews() {

           getSupportActionBar().setDisplayHomeAsUpEnabled(true);

           mAdapter = new SnoothDetailsAdapter(getSupportFragmentManager());

           // attach ViewPager to Adapter
           ViewPager pager = (ViewPager) findViewById(R.id.pager);
           pager.setAdapter(mAdapter);

           // attach TitlePageIndicator to ViewPager
           TitlePageIndicator titleIndicator = (TitlePageIndicator) findViewById(R.id.titles);
           titleIndicator.setViewPager(pager);

           Uri snoothSearchUri = Uri.parse(Snooth.WINE_DETAILS_URI);

           Bundle params = new Bundle();
           // The details endpoint picks the wine by its code, sent as the id parameter.
           params.putString("id", mWine.getCode());

           Bundle args = new Bundle();
           args.putParcelable(ARGS_URI,    snoothSearchUri);
           args.putParcelable(ARGS_PARAMS, params);

           LoaderManager lm = getSupportLoaderManager();

           // Destroying first makes initLoader build a new loader through onCreateLoader, so a
           // fresh request is made instead of reusing a loader already kept under this id.
           lm.destroyLoader(R.id.loader_snooth_details);
           lm.initLoader(R.id.loader_snooth_details, args, this);
   }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.menu_snooth_details, menu);
        super.onCreateOptionsMenu(menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Click(R.id.menu_add_wine)
    public void onAddWine(View v) {
        // mSnoothWineDetails is null here if the details have not arrived yet or the request
        // failed.
        startActivity(EditTastingActivity.addTasting(this, mWine, mSnoothWineDetails));
    }

    // @Click binds views only: the menu item reaches onAddWine here.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the add-wine item is handled here, and every other item goes to BaseActivity.
        if (item.getItemId() != R.id.menu_add_wine) {
            return super.onOptionsItemSelected(item);
        }
        onAddWine(null);
        return true;
    }

    /* ************************************************************************
     *
     *      LoaderCallbacks

     *
     ************************************************************************ */

    @Override
    public Loader<RestLoader.RESTResponse> onCreateLoader(int id, Bundle args) {
        Loader<RestLoader.RESTResponse> loader = null;
        // Returns no loader when args lack either key. The args built in afterViews always hold
        // both.
        if (args != null && args.containsKey(ARGS_URI) && args.containsKey(ARGS_PARAMS)) {
            Uri     action = args.getParcelable(ARGS_URI);
            Bundle  params = args.getParcelable(ARGS_PARAMS);
            loader = new RestLoader(this, RestLoader.HTTPVerb.GET, action, params);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<RestLoader.RESTResponse> loader, RestLoader.RESTResponse data) {

        final int    code = data.getCode();
        final String json = data.getData();
        // Only a 200 reply with a non-empty body is parsed. Otherwise nothing changes, and the
        // main page keeps showing its loading state.
        if (code == HttpURLConnection.HTTP_OK && !json.equals("")) {
            SnoothWineDetails swd = Snooth.getDetails(json);
            mAdapter.setSnoothDetails(swd);
        }
    }

    @Override
    public void onLoaderReset(Loader<RestLoader.RESTResponse> loader) {
    }

    /**
     * FragmentPagerAdapter calls getItem only for a position that has no fragment yet. Each new
     * page is built with the details known at that moment, and later details reach it through
     * setSnoothDetails.
     */
    class SnoothDetailsAdapter extends FragmentPagerAdapter {

        private static final int NUM_FRAGMENTS = 4;

        /**
         * Holds the pages built so far, by position, so setSnoothDetails can reach pages that
         * already exist, including those swiped away (see destroyItem).
         */
        private SparseArray<Fragment> mFragmentArray = new SparseArray<Fragment>(NUM_FRAGMENTS);

        public SnoothDetailsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment f;
            switch (position) {
                case 0:
                    // Only the first page receives the wine itself, and the other three receive
                    // only the details.
                    f = SnoothMainDetailsFragment.newInstance(mWine, mSnoothWineDetails);
                    break;
                case 1:
                    f = SnoothWineMakerNotesFragment.newInstance(mSnoothWineDetails);
                    break;
                case 2:
                    f = SnoothUserReviewsFragment.newInstance(mSnoothWineDetails);
                    break;
                case 3:
                    f = SnoothPairingsFragment.newInstance(mSnoothWineDetails);
                    break;
                default:
                    throw new IllegalArgumentException("illegal position:" + position);
            }
            // Recorded by position so setSnoothDetails can update this page when the reply
            // arrives.
            mFragmentArray.put(position, f);
            return f;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Never called: ViewPager calls the ViewGroup overload, which FragmentPagerAdapter
            // overrides. A page swiped away keeps the details it is given for its next views.
            mFragmentArray.remove(position);
        }

        @Override
        public int getCount() {
            return NUM_FRAGMENTS;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The string array must hold at least NUM_FRAGMENTS titles, in the same order as the
            // cases in getItem.
            return mSnoothDetailFragmentTitles[position];
        }

        /**
         * Stores the details in the activity's field first, so pages that getItem builds later
         * receive them. It then passes them to every page recorded so far. Each page fragment must
         * implement SnoothDetailFragment, or the cast fails.
         */
        public void setSnoothDetails(SnoothWineDetails snoothWineDetails) {

            mSnoothWineDetails = snoothWineDetails;

            for (int i = 0; i < mFragmentArray.size(); i++) {
                SnoothDetailFragment sdf = (SnoothDetailFragment) mFragmentArray.valueAt(i);
                sdf.setSnoothDetails(mSnoothWineDetails);
            }
        }
    }
}

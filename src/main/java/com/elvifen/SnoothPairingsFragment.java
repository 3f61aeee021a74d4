/*
 * Lists the recipes paired with a wine, one row per recipe showing its name and an image fetched
 * through AQuery. Details arrive either in the argument bundle, which afterViews reads, or later
 * through setSnoothDetails. Both paths rebuild the adapter from whatever details are held.
 * onCreateView only records the inflater that the row adapter needs, and returns null so the
 * layout named in @EFragment is inflated instead.
 */
package com.elvifen;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.androidquery.AQuery;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

import wsUtils.ViewUtils;

@EFragment(R.layout.snooth_pairings_fragment)
public class SnoothPairingsFragment extends SherlockListFragment implements SnoothDetailFragment {
  private static final String SNOOTH_WINE_DETAILS_KEY = "SNOOTH_WINE_DETAILS_KEY";
  @ViewById(android.R.id.list)
  ListView mListView;
  private LayoutInflater mInflater;
  private SnoothWineDetails mSnoothWineDetails;
  /**
   * Creates the generated subclass so the annotations take effect; the details stored in the
   * bundle may be null while they are still loading.
   */
  public static SnoothPairingsFragment newInstance(SnoothWineDetails snoothWineDetails) {
    SnoothPairingsFragment frag = new SnoothPairingsFragment_();
    Bundle args = new Bundle();
    args.putSerializable(SNOOTH_WINE_DETAILS_KEY, snoothWineDetails);
    frag.setArguments(args);
    return frag;
  }
  private void setAdapter() {
    ListAdapter adapter;
    // A missing detail object or recipe array gives an empty array, so the list shows no rows
    // instead of failing on null.
    if ((mSnoothWineDetails == null) || (mSnoothWineDetails.recipe == null)) {
      adapter = new SnoothPairingAdapter(getActivity(), R.layout.snooth_pairing_item, new Snooth.SnoothRecipe[]{});
    } else {
      adapter = new SnoothPairingAdapter(getActivity(), R.layout.snooth_pairing_item, mSnoothWineDetails.recipe);
    }
    setListAdapter(adapter);
  }
  /*
   * Override onCreateView() so that the LayoutInflater instance can be
   * captured.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Must be set before any row is drawn, since getView inflates rows with this field.
    mInflater = inflater;
    return null;
  }
  @AfterViews
  void afterViews() {
    // Details already set on this instance (views re-created after setSnoothDetails) take
    // precedence over the argument copy, which is null when the page was built while loading.
    if (mSnoothWineDetails == null) {
      mSnoothWineDetails = (SnoothWineDetails)getArguments().getSerializable(SNOOTH_WINE_DETAILS_KEY);
    }
    setAdapter();
  }
  @Override
  public void setSnoothDetails(SnoothWineDetails snoothWineDetails) {
    mSnoothWineDetails = snoothWineDetails;
    setAdapter();
  }
  private class SnoothPairingAdapter extends ArrayAdapter<Snooth.SnoothRecipe> {
    private int mItemLayoutId;
    private Snooth.SnoothRecipe[] mRecipeArray;
    public SnoothPairingAdapter(Context context, int layoutResourceId, Snooth.SnoothRecipe[] data) {
      super(context, layoutResourceId, data);
      mItemLayoutId = layoutResourceId;
      mRecipeArray = data;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View row = convertView;
      if (row == null) {
        // Inflated only when the ListView has no recycled row to reuse; attachToRoot is false
        // because the ListView adds the row itself.
        row = mInflater.inflate(mItemLayoutId, parent, false);
      }
      // bind data to views...
      Snooth.SnoothRecipe recipe = mRecipeArray[position];
      TextView nameView  = (TextView)row.findViewById(R.id.nameView);
      ViewUtils.setText(nameView, recipe.mName, R.string.na);
      AQuery aq = new AQuery(row);
      // Caches the image in memory and on file, shows the placeholder drawable as a fallback, and
      // fades the image in once it loads.
      aq.id(R.id.recipeImageView).image(recipe.mImageLink, true, true, 0, R.drawable.wine_list_row_photo_placeholder, null, AQuery.FADE_IN, 1.0f);
      return row;
    }
  }
}

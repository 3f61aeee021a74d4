/*
 * Lists a wine's user reviews, one row per review with body, author name, formatted date and a
 * star rating. Details come from the argument bundle in afterViews or later through
 * setSnoothDetails, and both paths rebuild the adapter. A null detail object or review array gives
 * an empty list. This fragment inflates its own layout in onCreateView, which also stores the
 * inflater used for each row.
 */
package com.elvifen;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;

import java.text.DateFormat;
import java.util.Date;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;

import wsUtils.ViewUtils;

@EFragment
public class SnoothUserReviewsFragment extends SherlockListFragment implements SnoothDetailFragment {
  private static final String SNOOTH_WINE_DETAILS_KEY = "SNOOTH_WINE_DETAILS_KEY";
  private LayoutInflater mInflater;
  private SnoothWineDetails mSnoothWineDetails;
  /**
   * Uses the generated subclass; the details put in the bundle may be null while loading.
   */
  public static SnoothUserReviewsFragment newInstance(SnoothWineDetails snoothWineDetails) {
    SnoothUserReviewsFragment frag = new SnoothUserReviewsFragment_();
    Bundle args = new Bundle();
    args.putSerializable(SNOOTH_WINE_DETAILS_KEY, snoothWineDetails);
    frag.setArguments(args);
    return frag;
  }
  private void setAdapter() {
    ListAdapter adapter;
    if ((mSnoothWineDetails == null) || (mSnoothWineDetails.review == null)) {
      adapter = new SnoothUserReviewAdapter(getActivity(), R.layout.snooth_user_review_item, new Snooth.SnoothReview[]{});
    } else {
      adapter = new SnoothUserReviewAdapter(getActivity(), R.layout.snooth_user_review_item, mSnoothWineDetails.review);
    }
    setListAdapter(adapter);
  }
  /*
   * Override onCreateView() so that the LayoutInflater instance can be
   * captured.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    mInflater = inflater;
    // The @EFragment annotation here names no layout, so the view must be inflated in this method.
    return mInflater.inflate(R.layout.snooth_user_reviews_fragment, container, false);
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
  private class SnoothUserReviewAdapter extends ArrayAdapter<Snooth.SnoothReview> {
    private int mItemLayoutId;
    private Snooth.SnoothReview[] mReviewArray;
    public SnoothUserReviewAdapter(Context context, int layoutResourceId, Snooth.SnoothReview[] data) {
      super(context, layoutResourceId, data);
      mItemLayoutId = layoutResourceId;
      mReviewArray = data;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View row = convertView;
      if (row == null) {
        // Reused rows skip inflation, but every view is still rebound below, so no text from a
        // previous review remains.
        row = mInflater.inflate(mItemLayoutId, parent, false);
      }
      // bind data to views...
      Snooth.SnoothReview review = mReviewArray[position];
      TextView bodyView  = (TextView)row.findViewById(R.id.mBodyView);
      TextView nameView  = (TextView)row.findViewById(R.id.mNameView);
      TextView dateView  = (TextView)row.findViewById(R.id.mDateView);
      RatingBar ratingView = (RatingBar)row.findViewById(R.id.mRatingView);
      // Format the Date if possible.
      String date = "";
      try {
        // mDate is read as seconds since the epoch and scaled to milliseconds, so "1500" becomes
        // 1,500,000 ms; a null or non-numeric value makes parseLong throw, and the date stays
        // empty.
        Date d = new Date(1000L * Long.parseLong(review.mDate));  // java.util.Date()
        // Uses the default locale's default date style, with no time part.
        DateFormat df = DateFormat.getDateInstance();
        date = df.format(d);
      } catch (NumberFormatException e) {
      }
      ViewUtils.setText(bodyView, review.mBody, R.string.na);
      ViewUtils.setText(nameView, review.mName, R.string.na);
      ViewUtils.setText(dateView, date, R.string.na);
      try {
        // A null rating makes parseFloat throw a NullPointerException, which the broad catch turns
        // into 0 like a malformed number; "4.5" shows 4.5 and "7" shows 0.
        float rating = Float.parseFloat(review.mRating);
        // Only ratings between 0 and 5 are shown; anything else shows as 0.
        if ((rating >= 0) && (rating <= 5)) {
          ratingView.setRating(rating);
        } else{
          ratingView.setRating(0);
        }
      } catch (Exception e) {
        ratingView.setRating(0);
      }
      return row;
    }
  }
}

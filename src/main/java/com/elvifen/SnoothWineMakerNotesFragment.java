package com.elvifen;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.velrevel.utils.android.MyAnimationUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

import wsUtils.ViewUtils;

/**
 * Shows the winemaker's and the winery's tasting notes. Null details mean they are still loading.
 */
@EFragment(R.layout.snooth_wine_maker_notes_fragment) 
public class SnoothWineMakerNotesFragment extends SherlockFragment implements SnoothDetailFragment {
  private static final String SNOOTH_WINE_DETAILS_KEY = "SNOOTH_WINE_DETAILS_KEY";
  @ViewById
  View mContentsView;
  @ViewById
  ImageView mLoadingIndicatorView;
  @ViewById
  TextView mWineMakersNotesView;
  @ViewById
  TextView mWineryTastingNotesView;
  private SnoothWineDetails mSnoothWineDetails;
  public static SnoothWineMakerNotesFragment newInstance(SnoothWineDetails snoothWineDetails) {
    SnoothWineMakerNotesFragment frag = new SnoothWineMakerNotesFragment_();
    Bundle args = new Bundle();
    args.putSerializable(SNOOTH_WINE_DETAILS_KEY, snoothWineDetails);
    frag.setArguments(args);
    return frag;
  }
  @AfterViews
  void afterViews() {
    // Details already set on this instance (views re-created after setSnoothDetails) take
    // precedence over the argument copy, which is null when the page was built while loading.
    if (mSnoothWineDetails == null) {
      mSnoothWineDetails = (SnoothWineDetails)getArguments().getSerializable(SNOOTH_WINE_DETAILS_KEY);
    }
    bindViews();
  }
  private void bindViews() {
    // Null details show a spinning indicator and hide the contents until setSnoothDetails supplies
    // data.
    if (mSnoothWineDetails == null) {
      // show the loading indicator
      mLoadingIndicatorView.setVisibility(View.VISIBLE);
      MyAnimationUtils.startLoading(getActivity(), mLoadingIndicatorView, R.anim.clockwise_refresh);
      mContentsView.setVisibility(View.GONE);
    } else {
      mLoadingIndicatorView.setVisibility(View.GONE);
      // Stops the rotation that the loading branch started. Hiding the view alone does not remove
      // its animation.
      mLoadingIndicatorView.clearAnimation();
      mContentsView.setVisibility(View.VISIBLE);
      ViewUtils.setText(mWineMakersNotesView, mSnoothWineDetails.wineMakersNotes, R.string.na);
      ViewUtils.setText(mWineryTastingNotesView, mSnoothWineDetails.wineryTastingNotes, R.string.na);
    }
  }
  @Override
  public void setSnoothDetails(SnoothWineDetails snoothWineDetails) {
    mSnoothWineDetails = snoothWineDetails;
    // A page swiped away has no views; afterViews binds the kept details when they are built again.
    if (mContentsView != null) {
      bindViews();
    }
  }
}

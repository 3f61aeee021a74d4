/*
 * Fills the first page of the details pager with the wine's search fields, type icon, rating and
 * cached label image, plus alcohol, sugar, pH and acidity from the details reply. newInstance puts
 * the wine and any details known so far into the arguments, and afterViews reads them and binds
 * the views. The activity may call setSnoothDetails before or after the views exist. It always
 * keeps the details but only touches views once they exist, showing a loading indicator while the
 * details are null.
 */
package com.elvifen;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.androidquery.AQuery;
import com.velrevel.utils.android.MyAnimationUtils;

import java.io.File;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.DrawableRes;

import wsUtils.ViewUtils;

/**
 * sub-fragment for the main details screen.
 *
 */
@EFragment(R.layout.snooth_main_details_fragment)
public class SnoothMainDetailsFragment extends SherlockFragment implements SnoothDetailFragment {

    private static final String SNOOTH_WINE_KEY = "SNOOTH_WINE_KEY";
    private static final String SNOOTH_WINE_DETAILS_KEY = "SNOOTH_WINE_DETAILS_KEY";

    private SnoothWine       mWine;

    private SnoothWineDetails mWineDetails;

    @ViewById
    ImageView     mLabelView;

    @ViewById
    TextView      mGrapesView;

    @ViewById
    TextView      mRegionView;

    @ViewById
    TextView      mPriceView;

    @ViewById
    TextView      mNameView;

    @ViewById
    TextView      mWineryView;

    @ViewById
    ImageView     mTypeView;

    @ViewById
    TextView      mTagsView;

    @ViewById
    RatingBar     mRatingView;

    @ViewById
    TextView      mAlcoholView;

    @ViewById
    TextView      mSugarView;

    @ViewById
    TextView      mPhView;

    @ViewById
    TextView      mAcidity;

    @ViewById
    View          mExtraDetails;

    @ViewById
    ImageView     mLoadingIndicator;

    @DrawableRes(R.drawable.wine_list_row_photo_placeholder)
    Drawable      mPhotoPlaceholder;

    public static SnoothMainDetailsFragment newInstance(SnoothWine wine, SnoothWineDetails snoothWineDetails) {
        SnoothMainDetailsFragment fragment = new SnoothMainDetailsFragment_();
        Bundle bundle = new Bundle();
        bundle.putSerializable(SNOOTH_WINE_KEY,       wine);
        bundle.putSerializable(SNOOTH_WINE_DETAILS_KEY, snoothWineDetails);
        fragment.setArguments(bundle);
        return fragment;
   }

    @AfterViews
    void afterViews() {
        mWine        = (SnoothWine) getArguments().getSerializable(SNOOTH_WINE_KEY);
        // Details already pushed in through setSnoothDetails are kept, because the arguments hold
        // only what was known when the fragment was made.
        if (mWineDetails == null) {
            mWineDetails = (SnoothWineDetails) getArguments().getSerializable(SNOOTH_WINE_DETAILS_KEY);
        }
        bindViews();
    }

    private void bindViews() {
        ViewUtils.setText(mNameView,   mWine.getTitle(),   R.string.search_no_name);
        ViewUtils.setText(mRegionView, mWine.getRegion(),  R.string.search_no_region);
        ViewUtils.setText(mWineryView, mWine.getWinery(),  R.string.not_available);
        ViewUtils.setText(mGrapesView, mWine.getGrapes(),  R.string.search_no_grape);
        ViewUtils.setText(mPriceView,  mWine.getPrice(),   R.string.na);

        final Drawable typeDrawable = WsWine.getTypeDrawable(getActivity(), mWine.getType());
        mTypeView.setImageDrawable(typeDrawable);

        ViewUtils.setText(mTagsView,   mWine.getTags(),    R.string.na);

        try {
            // Rating text such as "4.5" gives four and a half stars, and non-numeric text gives 0.
            final float rating = Float.parseFloat(mWine.getRating());
            mRatingView.setRating(rating);
        } catch (NumberFormatException e) {
            mRatingView.setRating(0);
        }

        AQuery aq = new AQuery(getActivity());
        // Only a file already in AQuery's cache is used, and nothing is downloaded here. No cached
        // file, or one that fails to decode, gives the placeholder.
        File imgFile = aq.getCachedFile(mWine.getImageLink());
        if (imgFile != null) {
            Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            if (bitmap != null) {
                mLabelView.setImageBitmap(bitmap);
            } else {
                mLabelView.setImageDrawable(mPhotoPlaceholder);
            }
        } else {
            mLabelView.setImageDrawable(mPhotoPlaceholder);
        }
        // Called last so the details block reflects mWineDetails, which shows the loading state
        // when it is null.
        setSnoothDetails(mWineDetails);
    }

    /* ************************************************************************
    *
    *        SnoothDetailFragment

    *
    ************************************************************************ */

    @Override
    public void setSnoothDetails(SnoothWineDetails snoothWineDetails) {

        mWineDetails = snoothWineDetails;
        // A page swiped away has no views; afterViews binds the kept details when they are built again.
        if (mLoadingIndicator == null) {
            return;
        }

        // Null means the reply has not come. The indicator spins, and the detail block is hidden
        // while keeping its space in the layout.
        if (snoothWineDetails == null) {
            MyAnimationUtils.startLoading(getActivity(), mLoadingIndicator, R.anim.clockwise_refresh);
            mExtraDetails.setVisibility(View.INVISIBLE);
        } else {
            mLoadingIndicator.setVisibility(View.INVISIBLE);
            mLoadingIndicator.clearAnimation();
            mExtraDetails.setVisibility(View.VISIBLE);

            setNumber(mAlcoholView, snoothWineDetails.alcohol, R.string.na);
            setNumber(mPhView,      snoothWineDetails.ph,      R.string.na);

            ViewUtils.setText(mSugarView, snoothWineDetails.sugar,     R.string.na);
            ViewUtils.setText(mAcidity,   snoothWineDetails.acidity,   R.string.na);
        }
    }

    /**
     * Shows the number in black, or the na string in gray when the text is null, empty or exactly
     * "0.0". So alcohol "13.5" shows as is, while "0.0" shows na. Only alcohol and pH go through
     * here, while sugar and acidity use ViewUtils.setText.
     */
    private void setNumber(TextView textView, String numberString, int na) {
        if (numberString != null && !numberString.equals("") && !numberString.equals("0.0")) {
            textView.setText(numberString);
            textView.setTextColor(Color.BLACK);
        } else {
            textView.setText(na);
            textView.setTextColor(Color.GRAY);
        }
    }

    @Click(R.id.wine_label)
    public void onLabelClick() {
        // Only shows a short toast, and no larger label image is opened.
        Toast.makeText(getActivity(), R.string.no_larger_image, Toast.LENGTH_SHORT).show();
    }
}

/*
 * A list row whose child views AndroidAnnotations injects, filled by bind from a Tasting in one of
 * two ways chosen by its runtime type. A WsTasting row shows its formatted price unless the
 * hide-prices preference is on. It also shows its bottle count and private and public notes, and
 * loads its label from the local image database. A SnoothWine row shows the currency symbol, a 1
 * to 5 price category and a review count, and gets its label through AQuery. bind also stores the
 * tasting and both listeners, which the click handlers use later.
 */
package com.elvifen;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.velrevel.utils.android.CurrencyHelper;
import com.velrevel.utils.android.SharedPrefUtils;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.DrawableRes;
import org.androidannotations.annotations.res.StringRes;

@EViewGroup(R.layout.search_result_view)
public class SearchResultView extends LinearLayout implements View.OnClickListener {

    @ViewById
    RelativeLayout mSearchResult;
    @ViewById
    ImageView mType;
    @ViewById
    TextView mWineNameView;
    @ViewById
    TextView mRegionView;
    @ViewById
    TextView mGrapesView;
    @ViewById
    RatingBar mRatingView;
    @ViewById
    RatingBar mPriceCategoryView;
    @ViewById
    TextView mPriceCurrencyView;
    @ViewById
    TextView mPriceView;
    @ViewById
    TextView mRatingCountView;
    @ViewById
    TextView mBottleCountView;
    @ViewById
    ImageView mBottleImageView;
    @ViewById
    ImageView mLabelThumbnail;
    @ViewById
    View mPrivateNotesLabel;
    @ViewById
    TextView mPrivateNotesView;
    @ViewById
    View mPublicNotesLabel;
    @ViewById
    TextView mPublicNotesView;
    /**
     * Injected string resource used as the prefix of the review count.
     */
    @StringRes
    String mRatings;
    @DrawableRes(R.drawable.wine_list_row_photo_placeholder)
    Drawable mPhotoPlaceholder;

    /**
     * Set in bind and passed to the bottle count menu when the count is clicked.
     */
    private BottleCountMenuListener mBottleCountMenuListener;

    /**
     * Set in bind and called from onClick when the label thumbnail is clicked.
     */
    private ThumbnailClickListener mThumbnailClickListener;
    private Tasting mTasting;
    private CurrencyHelper mCurrencyHelper;

    private Context mContext;
    /**
     * Key of the boolean preference that hides own prices; it is resolved once here and read again
     * on each bind.
     */
    private String mPrefKeyHidePrices;

    /**
     * The injected views are not available in the constructor, so bind must run after the
     * generated subclass has inflated the layout.
     */
    public SearchResultView(final Context ctxt) {
        super(ctxt);
        mContext = ctxt;
        mCurrencyHelper = Factory.instance().getCurrencyHelper();
        mPrefKeyHidePrices = ctxt.getString(R.string.PREF_HIDE_PRICES);
    }

    /**
     * Can be called again for a reused row, so each branch sets the visibility of the price, note
     * and count views it uses or hides.
     */
    public void bind(final ThumbnailClickListener thumbnailClickListener, BottleCountMenuListener bottleCountClickListener, final Tasting tasting) {
        mTasting = tasting;
        mThumbnailClickListener = thumbnailClickListener;
        mBottleCountMenuListener = bottleCountClickListener;

        //=========================
        // Common setup
        //=========================
        mWineNameView.setText(Html.fromHtml(tasting.getTitle()));
        setText(mRegionView, tasting.getRegion(), R.string.search_no_region);
        setText(mGrapesView, tasting.getGrapes(), R.string.search_no_grape);
        mRatingView.setRating(tasting.getRatingAsFloat());

        //=========================
        // Own tastings and Snooth wines display different fields,
        // so they need to be set up in different ways.
        //=========================
        if (tasting instanceof WsTasting) {
            final WsTasting wsTasting = (WsTasting) tasting;
            mPriceCategoryView.setVisibility(GONE);
            mPriceCurrencyView.setVisibility(GONE);
            // With the default false, prices are shown.
            final boolean hidePrices = SharedPrefUtils.getBool(mContext, mPrefKeyHidePrices, false);
            if (hidePrices) {
                mPriceView.setVisibility(GONE);
            } else {
                final String price = mCurrencyHelper.getFormattedPrice(wsTasting.getPrice());
                // A price the currency helper can't format comes back empty and hides the price
                // view instead of showing a blank.
                if (TextUtils.isEmpty(price)) {
                    mPriceView.setVisibility(GONE);
                } else {
                    mPriceView.setVisibility(VISIBLE);
                    mPriceView.setText(price);
                }
            }
            mRatingCountView.setVisibility(GONE);
            String bottleCount = wsTasting.getWine().getBottleCount();
            // A null or empty bottle count is shown as "0".
            mBottleCountView.setText(TextUtils.isEmpty(bottleCount) ? "0" : bottleCount);
            showNote(mPrivateNotesView, wsTasting.getPrivateComments());
            showNote(mPublicNotesView, wsTasting.getShareableComments());
        } else
        if (tasting instanceof SnoothWine) {
            mPriceCurrencyView.setVisibility(VISIBLE);
            setText(mPriceCurrencyView, mCurrencyHelper.getCurrencySymbol(), R.string.na);
            mPriceView.setVisibility(GONE);
            mPriceCategoryView.setVisibility(VISIBLE);
            setSnoothPriceCategory(mPriceCategoryView, tasting.getPrice());
            mBottleCountView.setVisibility(GONE);
            mBottleImageView.setVisibility(GONE);
            final SnoothWine snoothWine = (SnoothWine) tasting;
            showNote(mPrivateNotesView, null);
            showNote(mPublicNotesView, null);
            // The review count is shown as the mRatings text, a space and the number of reviews.
            final StringBuilder sb = new StringBuilder(mRatings).append(" ").append(snoothWine.getNumReviews());
            mRatingCountView.setText(sb);
        }
        // The tasting is kept on the row container so code that holds only the view can read it
        // back.
        mSearchResult.setTag(tasting);

        Drawable typeDrawable = WsWine.getTypeDrawable(getContext(), tasting.getType());
        mType.setImageDrawable(typeDrawable);

        //=========================
        // Snooth label images are downloaded and cached by AQuery,
        // own label images are loaded from the local image db.
        //=========================
        if (tasting instanceof SnoothWine) {
            String imageUrl = ((SnoothWine) tasting).getImageLink();
            AQuery aq = new AQuery(this);
            // AQuery caches the label in memory and on file, shows the placeholder if loading
            // fails, and fades the image in when it comes from the network.
            aq.id(R.id.mLabelThumbnail).image(imageUrl, true, true, 0, R.drawable.wine_list_row_photo_placeholder, null, AQuery.FADE_IN_NETWORK, 1.0F);
            mLabelThumbnail.setBackgroundColor(Color.TRANSPARENT);
        } else if (tasting instanceof WsTasting) {
            loadImageFromDb((WsTasting) tasting);
        }
    }

    /**
     * Prices are banded into categories: up to 10 gives 1, up to 20 gives 2, up to 30 gives 3, up
     * to 40 gives 4, and anything above gives 5. "1,250.00" loses its comma, parses to 1250 and
     * gets 5; "12.5" gets 2.
     */
    private void setSnoothPriceCategory(final RatingBar priceCategoryView, final String priceString) {
        if (!TextUtils.isEmpty(priceString)) {
            try {
                final String cleanPriceString = priceString.replace(",", "");
                final float price = Float.valueOf(cleanPriceString);
                if (price <= 10F) {
                    mPriceCategoryView.setRating(1F);
                } else if (price <= 20F) {
                    mPriceCategoryView.setRating(2F);
                } else if (price <= 30F) {
                    mPriceCategoryView.setRating(3F);
                } else if (price <= 40F) {
                    mPriceCategoryView.setRating(4F);
                } else {
                    mPriceCategoryView.setRating(5F);
                }
            } catch (NumberFormatException e) {
                // Some prices are not numbers
                showUnknownPrice();
            }
        } else {
            showUnknownPrice();
        }
    }

    /**
     * Hides the category bar and shows " ?" in the price view instead.
     */
    private void showUnknownPrice() {
        mPriceCategoryView.setVisibility(GONE);
        mPriceView.setVisibility(VISIBLE);
        mPriceView.setText(" ?");
    }

    private void showNote(final TextView noteView, final String note) {
        final View noteLabelView;
        // The label is chosen by the view's id: only the public notes view maps to the public
        // label, and any other view maps to the private label.
        if (noteView.getId() == R.id.mPublicNotesView) {
            noteLabelView = mPublicNotesLabel;
        } else {
            noteLabelView = mPrivateNotesLabel;
        }
        if (TextUtils.isEmpty(note)) {
            noteView.setVisibility(GONE);
            noteLabelView.setVisibility(GONE);
        } else {
            noteView.setVisibility(VISIBLE);
            noteLabelView.setVisibility(VISIBLE);
            noteView.setText(note);
        }
    }

    void loadImageFromDb(final WsTasting tasting) {
        // The dimension is converted to pixels and truncated to int, and the front label is
        // requested at that width.
        int width = (int) mContext.getResources().getDimension(R.dimen.label_thumbnail_width);
        final LabelImage labelImage = ImageDb.getImage(mContext, tasting.getWineId(), ImageDb.ImageSide.FRONT, width);
        displayImage(labelImage);
    }

    void displayImage(final LabelImage labelImage) {
        // The tag records whether a placeholder is shown. The click listener is attached only when
        // a real image was loaded, and removed again when a reused row shows the placeholder.
        if (labelImage == null || labelImage.getBitmap() == null) {
            mLabelThumbnail.setOnClickListener(null);
            mLabelThumbnail.setClickable(false);
            mLabelThumbnail.setImageDrawable(mPhotoPlaceholder);
            mLabelThumbnail.setTag(R.id.wine_image_is_placeholder, true);
            mLabelThumbnail.setBackgroundColor(Color.TRANSPARENT);
        } else {
            mLabelThumbnail.setImageBitmap(labelImage.getBitmap());
            mLabelThumbnail.setTag(R.id.wine_image_is_placeholder, false);
            mLabelThumbnail.setOnClickListener(this);
            mLabelThumbnail.setTag(R.id.wine_tasting, mTasting);
            mLabelThumbnail.setBackgroundResource(R.drawable.bg_label_button);
        }
    }

    private void setText(final TextView tv, final String data, int stringId) {
        // A null or empty value shows the fallback resource string in gray; otherwise the value is
        // shown in black.
        if (data == null || data.equals("")) {
            tv.setText(stringId);
            tv.setTextColor(Color.GRAY);
        } else {
            tv.setText(data);
            tv.setTextColor(Color.BLACK);
        }
    }

    @Override
    public void onClick(final View v) {
        // In this class, the thumbnail listener is attached only by displayImage, which is reached
        // only through loadImageFromDb for WsTasting rows, so the cast matches those rows.
        final WsTasting tasting = (WsTasting) mTasting;
        switch (v.getId()) {
            case R.id.mLabelThumbnail:
                mThumbnailClickListener.onDisplayFullSizeImage(tasting);
                break;
            default:
                throw new IllegalArgumentException("Unexpected click view: " + v);
        }
    }

    @Click(R.id.mBottleCountView)
    public void onBottleCountClick(View v) {
        // SnoothWine rows hide this view with GONE, so the menu is opened for own tastings.
        BottleCountMenu.showBottleCountMenu(mContext, mBottleCountView, mBottleCountMenuListener, (WsTasting) mTasting);
    }



}

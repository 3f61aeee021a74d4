package com.elvifen;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Generated subclass that inflates the layout and assigns the annotated view and resource fields.
 */
public final class SearchResultView_
    extends SearchResultView
    implements HasViews, OnViewChangedListener
{

    /**
     * Guards against inflating twice, since build calls onFinishInflate and inflation from XML
     * calls it as well.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public SearchResultView_(Context context) {
        super(context);
        init_();
    }

    /**
     * Use this instead of the constructor: until onFinishInflate runs, all view fields are null.
     */
    public static SearchResultView build(Context context) {
        SearchResultView_ instance = new SearchResultView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.search_result_view, this);
            // This triggers onViewChanged, which assigns the view fields that bind needs.
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Swaps in this view's notifier so the registration attaches to it, then restores the
        // previous notifier so an enclosing component's registrations are left alone.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        Resources resources_ = this.getContext().getResources();
        // Resource fields are loaded in the constructor, so they are available before inflation.
        mRatings = resources_.getString(R.string.mRatings);
        mPhotoPlaceholder = resources_.getDrawable(R.drawable.wine_list_row_photo_placeholder);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        mType = ((ImageView) hasViews.findViewById(R.id.mType));
        mPublicNotesLabel = hasViews.findViewById(R.id.mPublicNotesLabel);
        mRegionView = ((TextView) hasViews.findViewById(R.id.mRegionView));
        mRatingView = ((RatingBar) hasViews.findViewById(R.id.mRatingView));
        mPublicNotesView = ((TextView) hasViews.findViewById(R.id.mPublicNotesView));
        mBottleImageView = ((ImageView) hasViews.findViewById(R.id.mBottleImageView));
        mBottleCountView = ((TextView) hasViews.findViewById(R.id.mBottleCountView));
        mPriceCurrencyView = ((TextView) hasViews.findViewById(R.id.mPriceCurrencyView));
        mPriceCategoryView = ((RatingBar) hasViews.findViewById(R.id.mPriceCategoryView));
        mGrapesView = ((TextView) hasViews.findViewById(R.id.mGrapesView));
        mPrivateNotesLabel = hasViews.findViewById(R.id.mPrivateNotesLabel);
        mPrivateNotesView = ((TextView) hasViews.findViewById(R.id.mPrivateNotesView));
        mSearchResult = ((RelativeLayout) hasViews.findViewById(R.id.mSearchResult));
        mWineNameView = ((TextView) hasViews.findViewById(R.id.mWineNameView));
        mLabelThumbnail = ((ImageView) hasViews.findViewById(R.id.mLabelThumbnail));
        mPriceView = ((TextView) hasViews.findViewById(R.id.mPriceView));
        mRatingCountView = ((TextView) hasViews.findViewById(R.id.mRatingCountView));
        {
            View view = hasViews.findViewById(R.id.mBottleCountView);
            // If the layout lacks the view, no click listener is attached.
            if (view!= null) {
                {
                    view.setOnClickListener(new View.OnClickListener() {


                        @Override
                        public void onClick(View view) {
                            SearchResultView_.this.onBottleCountClick(view);
                        }

                    }
                    );
                }
            }
        }
    }

}

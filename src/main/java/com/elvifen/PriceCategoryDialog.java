package com.elvifen;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockDialogFragment;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.res.StringRes;

/**
 * Dialog fragment whose buttons carry a minimum and maximum price in view tags. The one added here
 * is a centred clear-filter button with both prices set to 0. A click on any button dismisses the
 * dialog.
 */
@EFragment
public class PriceCategoryDialog
        extends SherlockDialogFragment
        implements View.OnClickListener {

    @StringRes(R.string.clear_filter)
    String mClear;

    int[] mMaxPriceForCategory = { 8, 12, 15, 20, 30 };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.price_category_dialog, container);

        for (int i = 1; i < mMaxPriceForCategory.length; i++) {
        }
        addButton(inflater, linearLayout, 0, 0, mClear, Gravity.CENTER);

        return linearLayout;
    }

    /**
     * Prices go into view tags keyed by R.id.min_price and R.id.max_price, so they can be read
     * back from the clicked view. Each button is inflated from the same item layout and appended
     * in call order.
     */
    private void addButton(LayoutInflater inflater, LinearLayout linearLayout, float minPrice, float maxPrice, String text, int gravity) {
        Button childButton = (Button) inflater.inflate(R.layout.wine_rating_dialog_item, null);
        childButton.setText(text);
        childButton.setOnClickListener(this);
        childButton.setGravity(gravity);
        childButton.setTag(R.id.min_price, minPrice);
        childButton.setTag(R.id.max_price, maxPrice);
        linearLayout.addView(childButton);
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }

    /**
     * Callback for reporting a chosen price range together with the button's label text.
     */
    public interface PriceCategoryDialogListener {
        void onFinishPriceFilterDialog(float minPrice, float maxPrice, String labelText);
    }

}

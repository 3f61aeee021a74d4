/*
 * Shows a dialog of buttons for minimum star ratings from four down to one, plus a clear button,
 * and passes the chosen minimum and the button's label to the target fragment. Each button carries
 * its rating in its tag; onClick reads it, calls WineRatingDialogListener and dismisses the
 * dialog.
 */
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
 * Dialog for filtering wines by a minimum star rating.
 */
@EFragment
public class RatingFilterDialog extends SherlockDialogFragment implements View.OnClickListener {

    /**
     * Black star character appended to each rating number.
     */
    private final static String STAR = "\u2605";

    @StringRes(R.string.clear_filter) String mClear;

    /**
     * Format string with one %s for the rating text.
     */
    @StringRes String mRatingAndUp;

    public static interface WineRatingDialogListener {
        /**
         * @param min minimum rating or 0 for no filter 
         */
        public void onFinishRatingFilter(int min, String prompt);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(getString(R.string.search_by_rating));
        LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.wine_rating_dialog, container);
        for (int i = 4; i > 0; i--) {
        	// For i = 3 the text "3★" fills the single %s in mRatingAndUp.
        	String text = String.format(mRatingAndUp, Integer.toString(i) + STAR);
        	addButton(inflater, ll, i, text, Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }
        // The clear button carries 0, which the listener contract defines as no filter.
        addButton(inflater, ll, 0, mClear, Gravity.CENTER);
       
        return ll;
    }

	private void addButton(LayoutInflater inflater,
			LinearLayout linearLayout, int minRating, String text, int gravity) {
		Button childButton = (Button) inflater.inflate(R.layout.wine_rating_dialog_item, null);
        childButton.setText(text);
        childButton.setOnClickListener(this);
        childButton.setGravity(gravity);
        childButton.setTag(minRating);
        linearLayout.addView(childButton);
	}
    
	@Override
	public void onClick(View v) {
		Button b = (Button) v;
		// The tag is the boxed Integer stored by addButton.
		int minRating = (Integer) b.getTag();
		String text = b.getText().toString();
		// The caller must set a target fragment that implements WineRatingDialogListener;
		// otherwise this cast or the call fails.
		WineRatingDialogListener listener = (WineRatingDialogListener) getTargetFragment();
		listener.onFinishRatingFilter(minRating, text);
		this.dismiss();
	}
}

/*
 * Dialog that lists one button per wine type and returns the chosen type to its target fragment.
 * onCreateView adds a button for each spinner position from 1 up, labelled from the wine_types
 * array and shown with the matching drawable. It then adds a final centered "clear filter" button
 * tagged WineType.UNDEFINED. Every button carries its type as its tag, and the fragment itself
 * handles the clicks.
 */
package com.elvifen;

import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockDialogFragment;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.res.StringArrayRes;

@EFragment
public class TypeFilterDialog extends SherlockDialogFragment implements View.OnClickListener {
    public interface WineTypeDialogListener {
        void onFinishTypeFilter(WineType type);
    }

    @StringArrayRes(R.array.wine_types) String[] mWineTypes;

    private TypedArray mWineTypeDrawables;

    @Override  
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
// Obtained once per fragment, read by spinner position in onCreateView and recycled in onDestroy.
mWineTypeDrawables = getResources().obtainTypedArray(R.array.wine_type_drawables);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mWineTypeDrawables.recycle();
    }

    @Override  
    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
        Bundle savedInstanceState) {
       // set the dialog's title
       getDialog().setTitle(getString(R.string.search_by_type));

       LinearLayout linearLayout = (LinearLayout)inflater.inflate(R.layout.wine_type_dialog, container);
       // Starts at position 1, so position 0 gets no button here. The clear button added after the
       // loop covers the UNDEFINED case.
       for (int i = 1; i < mWineTypes.length; i++) {
          WineType wineType = WineType.valueOfSpinnerPosition(i);
          String text = mWineTypes[i];
          addButton(inflater, linearLayout, wineType, text,
              mWineTypeDrawables.getDrawable(i),
              Gravity.LEFT | Gravity.CENTER_VERTICAL );
       }
       addButton(inflater, linearLayout, WineType.UNDEFINED, 
          getString(R.string.clear_filter), null, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
return linearLayout;    
    }

    private void addButton(LayoutInflater inflater, LinearLayout linearLayout, 
        WineType wineType, String text, Drawable drawable, int gravity) {
      Button childButton = (Button) inflater.inflate(R.layout.wine_type_dialog_item, null);
      childButton.setText(text);
      childButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
      childButton.setTag(wineType);
      childButton.setOnClickListener(this);
      childButton.setGravity(gravity);
      linearLayout.addView(childButton);
    }

    @Override
    public void onClick(View v) {
        // return the selected wine type to the target fragment through the implemented listener
WineType wineType = (WineType)v.getTag();
        // The target fragment must be set and must implement WineTypeDialogListener, otherwise
        // this cast fails. The dialog closes once the listener has the chosen type.
        WineTypeDialogListener listener = (WineTypeDialogListener) getTargetFragment();

        listener.onFinishTypeFilter(wineType);
        // Close the dialog
        dismiss();
    }
}

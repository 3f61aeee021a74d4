/*
 * Shows a dialog of filter buttons. When one is tapped, it saves that button's position in
 * BUTTON_IDS to the default SharedPreferences, tells the target fragment and closes. The static
 * methods read the saved position back for other screens. With nothing saved they fall back to the
 * last position, the "none" button, so isActive is then false. The position in BUTTON_IDS is what
 * gets stored, so reordering the array changes what already-saved values mean.
 */
package com.elvifen;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockDialogFragment;

public class SmartFilterDialog extends SherlockDialogFragment implements View.OnClickListener {

    private static final String SMART_FILTER_INDEX     = "SMART_FILTER_INDEX";

    /** These are the ordered elements of the Smart Filter dialog. */
    public static int[] BUTTON_IDS = new int[] {
                R.id.smart_filter_in_cellar,
                R.id.smart_filter_buy_list,
                R.id.smart_filter_wish_list,
                R.id.smart_filter_none,
        };

    /**
     * The fragment given to setTargetFragment must implement this, because onClick casts to it
     * without a check.
     */
    public interface SmartFilterDialogListener {

        void onFinishSmartFilterDialog();
    }

    public SmartFilterDialog() {
        // Empty constructor required for DialogFragment
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.smart_filter_dialog, container);

        getDialog().setTitle(getString(R.string.Choose_filter));

        // Add button listeners
        for (int i = 0; i < BUTTON_IDS.length; i++) {
            // Each id in BUTTON_IDS must name a Button in smart_filter_dialog, or the cast or the
            // listener call fails.
            Button b = (Button) view.findViewById(BUTTON_IDS[i]);
            b.setOnClickListener(this);
        }

        return view;
    }

    @Override
    public void onClick(View v) {

        Button button = (Button) v;
        int index = getIndex(button);

        // Saving comes before the listener call, so a target that reads getFilterIndex inside
        // onFinishSmartFilterDialog sees the new choice.
        setFilterIndex(getActivity(), index);

        // Notify the target fragment that the filter changed
        SmartFilterDialogListener listener =
                (SmartFilterDialogListener) getTargetFragment();

        listener.onFinishSmartFilterDialog();
        this.dismiss();
    }

    private int getIndex(Button button) {
        for (int i = 0; i < BUTTON_IDS.length; i++) {
            if (BUTTON_IDS[i] == button.getId()) {
                return i;
            }
        }
        // Reached only when the clicked view's id is not one of BUTTON_IDS.
        throw new IllegalArgumentException("buttonId:" + button.getId());
    }

    private static void setFilterIndex(FragmentActivity activity, int index) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(SMART_FILTER_INDEX, index);
        editor.commit();
    }

    public static int getFilterIndex(Context ctxt) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctxt);
        // With nothing stored this returns 4 - 1 = 3, the position of smart_filter_none.
        return prefs.getInt(SMART_FILTER_INDEX, BUTTON_IDS.length - 1);
    }

    public static boolean isActive(Context ctxt) {
        // Example: a stored 1 (buy list) gives true, while a stored 3 or no stored value gives
        // false.
        return getFilterIndex(ctxt) !=  (BUTTON_IDS.length - 1);
    }

    /**
     * Maps a saved index back to its button id. An index outside 0 to 3 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int getId(int index) {
        return BUTTON_IDS[index];
    }
}

package com.elvifen;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.velrevel.utils.android.ErrorReport;
import com.velrevel.utils.android.LogUtils;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.res.StringArrayRes;

/**
 * AndroidAnnotations generates the subclass SortDialog_, which injects mLongSortCriteria. Create
 * instances through newInstance(), not with new SortDialog().
 */
@EFragment
public class SortDialog extends SherlockDialogFragment implements View.OnClickListener {

    private static final String LOG_TAG = LogUtils.getLogTag(SortDialog.class);
    private static final String SORT_INDEX = "SORT_INDEX";
    /**
     * Index 3 selects TASTING.RATING descending. It is used when nothing is stored yet and
     * whenever a stored or passed index is out of range.
     */
    private static final int DEFAULT_INDEX = 3;
    /**
     * This is the last valid index into SORT_COLUMN and SORT_ORDER, so both arrays must keep
     * exactly MAX_INDEX + 1 = 8 entries.
     */
    private static final int MAX_INDEX = 7;

    /**
     * SORT_COLUMN, SORT_ORDER and mLongSortCriteria are parallel: entry i of each describes one
     * choice. Price and year appear twice, once per direction. The index is persisted, so
     * reordering entries changes the meaning of saved preferences.
     */
    private static final SqlColumn[] SORT_COLUMN = {
        WineDb.WT_TABLE.getColumn("WINE.DRINK_LATEST"),
        WineDb.WT_TABLE.getColumn("WINE.DRINK_SOONEST"),
        WineDb.WT_TABLE.getColumn("TASTING.UPDATE_TIME"),
        WineDb.WT_TABLE.getColumn("TASTING.RATING"),
        WineDb.WT_TABLE.getColumn("TASTING.PRICE"),
        WineDb.WT_TABLE.getColumn("TASTING.PRICE"),
        WineDb.WT_TABLE.getColumn("WINE.YEAR"),
        WineDb.WT_TABLE.getColumn("WINE.YEAR")
    };
    private static final SqlOrder[] SORT_ORDER = {
        SqlOrder.ASC,
        SqlOrder.ASC,
        SqlOrder.DESC,
        SqlOrder.DESC,
        SqlOrder.ASC,
        SqlOrder.DESC,
        SqlOrder.ASC,
        SqlOrder.DESC

    };

    /**
     * onClick casts the target fragment to this interface, so the target must implement it or the
     * click fails with a ClassCastException.
     */
    public interface SortDialogListener {
        public void onFinishSortDialog(SqlColumn sortBy, SqlOrder sortOrder, int selected);
    }

    /**
     * Filled in from a string array resource by the generated subclass. The labels must follow the
     * same order as SORT_COLUMN.
     */
    @StringArrayRes
    String[] mLongSortCriteria;

    static SortDialog newInstance() {
        return new SortDialog_();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window title is set in onCreateView()
    }

    /*
     * Quick notes on various view group containers:
     *
     * Frame layout -- The frame layout is a view group that is designed to
     * block out an area on the screen to display a single item.
     * Generally, FrameLayout should be used to hold a single child view, because it can be difficult to organize child
     * views in a way that's scalable to different screen sizes without the children overlapping each other.
     *
     * Constraint layout: Similar to the frame layout.
     *
     * Linear layout -- A linear layout is a view group that aligns all children in a single
     * direction, vertically or horizontally.
     *
     * Relative layout -- A relative layout is a view group that displays child views in relative
     * positions. The position of each view can be specified as relative to sibling elements
     * (such as to the left-of or below another view) or in positions relative to the parent layout
     * (such as aligned to the bottom, left or center).
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(getString(R.string.sort_by));
        final LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.sort_dialog, container);
        // The hard-coded 8 must match the length of SORT_COLUMN and SORT_ORDER. Otherwise a label
        // would sort by a different criterion or index past the arrays.
        if (mLongSortCriteria.length != 8) {
            // Sanity check
            throw new RuntimeException("Illegal value mLongSortCriteria.length:" + mLongSortCriteria.length);
        }
        // The stored index is range-checked, so exactly one button starts checked.
        final int checkedId = getSortIndex(getActivity());
        for (int i = 0; i < mLongSortCriteria.length; i++) {
            RadioButton button = newButton(inflater, linearLayout, i, mLongSortCriteria[i],
                Gravity.CENTER_VERTICAL | Gravity.LEFT);
            button.setChecked(i == checkedId);
            linearLayout.addView(button);
        }
        return linearLayout;
    }

    private RadioButton newButton(final LayoutInflater inflater, final LinearLayout linearLayout, final int sortCriteria,
                                  final String text, final int gravity) {
        final RadioButton radioButton = (RadioButton) inflater.inflate(R.layout.sort_dialog_item, null);
        radioButton.setText(text);
        radioButton.setOnClickListener(this);
        radioButton.setGravity(gravity);
        // The tag holds the array index, boxed as an Integer, and onClick reads it back.
        radioButton.setTag(sortCriteria);
        return radioButton;
    }

    /**
     * When a button is clicked, call the target fragment's callback method, and close dialog.
     */
    @Override
    public void onClick(View v) {
        final Button button = (Button) v;
        final int index = (Integer) button.getTag();
        // The choice is saved before the callback, so getSortIndex() already returns the new value
        // while the listener runs.
        setSortIndex(getActivity(), index);
        SortDialogListener listener = (SortDialogListener) getTargetFragment();
        listener.onFinishSortDialog(SORT_COLUMN[index], SORT_ORDER[index], index);
        dismiss();
    }

    /**
     * Saves the sorting setting.
     */
    public static void setSortIndex(Context ctxt, int selectedIndex) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctxt);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(SORT_INDEX, checkIndex(selectedIndex));
        // commit() writes synchronously, so a following getSortIndex() sees the new value.
        editor.commit();
    }

    /**
     * Returns the last used sort setting.
     */
    public static int getSortIndex(Context ctxt) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctxt);
        final int sortIndex = prefs.getInt(SORT_INDEX, DEFAULT_INDEX);
        return checkIndex(sortIndex);
    }

    /**
     * Clamps to 0..MAX_INDEX so the array lookups cannot go out of bounds. For example, 9 is
     * reported silently and replaced by 3.
     */
    private static int checkIndex(final int sortIndex) {
        if (sortIndex < 0 || sortIndex > MAX_INDEX) {
            // The sort index setting must be bogus.
            // Use a default value.
            ErrorReport errorReport = new ErrorReport();
            errorReport.sendSilent(LOG_TAG,
                "Sort index out of bounds: " + sortIndex, new RuntimeException());
            return DEFAULT_INDEX;
        } else {
            return sortIndex;
        }
    }

    /**
     * Reads the preference on every call. No value is cached.
     */
    public static SqlColumn getSortColumn(final Context ctxt) {
        return SORT_COLUMN[getSortIndex(ctxt)];
    }

    public static SqlOrder getSortOrder(final Context ctxt) {
        return SORT_ORDER[getSortIndex(ctxt)];
    }
}

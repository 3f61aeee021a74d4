/*
 * A view group whose layout and child text views are injected by AndroidAnnotations; bind copies
 * the word and definition from the cursor's current row into the two text views.
 */
package com.elvifen;

import android.content.Context;
import android.database.Cursor;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.dictionary_result_view)
public class DictionaryResultView extends LinearLayout {

    public DictionaryResultView(Context context) {
        super(context);
    }

    /**
     * These fields stay null until the injected layout has been inflated, so bind must not be
     * called before that.
     */
    @ViewById TextView mWordView;
    @ViewById TextView mDefinitionView;

    public void bind(Cursor dictionaryCursor) {
        // These names are SearchManager's first and second suggestion text columns, the same as
        // KEY_WORD and KEY_DEFINITION. getColumnIndexOrThrow throws IllegalArgumentException if
        // either column is missing, and the cursor must already be positioned on a row.
        int COL_WORD = dictionaryCursor.getColumnIndexOrThrow("suggest_text_1");
        int COL_DEFINITION = dictionaryCursor.getColumnIndexOrThrow("suggest_text_2");
        mWordView.setText(dictionaryCursor.getString(COL_WORD));
        mDefinitionView.setText(dictionaryCursor.getString(COL_DEFINITION));
    }
}

/*
 * Looks up the entry named by the intent's content URI in the dictionary provider and fills the
 * word and definition views from its first row. A null cursor or an empty result finishes the
 * activity. When a cursor comes back it is closed on every path.
 */
package com.elvifen;

import android.database.Cursor;
import android.util.Log;
import android.widget.TextView;

import com.velrevel.utils.android.LogUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * Shows one word of the wine dictionary and its definition. The intent data is the content URI
 * of the entry. Without an answer from the dictionary provider the screen closes.
 */
@EActivity(R.layout.definition_activity)
public class DefinitionActivity extends BaseActivity {

    private static final String LOG_TAG = LogUtils.getLogTag(DefinitionActivity.class);

    @ViewById TextView mWordView;
    @ViewById TextView mDefinitionView;

    @AfterViews
    void afterViews() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The projection order sets the column indices read below: 0 is the word, 1 the
        // definition.
        Cursor cursor = getContentResolver().query(getIntent().getData(),
                new String[] {DictionaryProviderContract.KEY_WORD, DictionaryProviderContract.KEY_DEFINITION},
                null, null, null);
        if (cursor == null) {
            Log.w(LOG_TAG, "No dictionary entry for " + getIntent().getData());
            finish();
            return;
        }
        try {
            // Only the first row is shown; any further rows for the same URI are ignored.
            if (cursor.moveToFirst()) {
                mWordView.setText(cursor.getString(0));
                mDefinitionView.setText(cursor.getString(1));
            } else {
                // An empty cursor means no such entry, so the screen closes rather than showing
                // empty views.
                finish();
            }
        } finally {
            // Runs even after finish(), so the cursor never outlives this method.
            cursor.close();
        }
    }
}

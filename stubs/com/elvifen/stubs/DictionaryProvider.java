// Stand-in for the content provider of the separate wine dictionary app (authority
// DictionaryProviderContract.AUTHORITY), which is not part of this project. It answers from the
// word list dictionary.txt beside it (one "word<TAB>definition" a line; the line number is the
// _id). It is not in the manifest: the start command registers it with Robolectric.
package com.elvifen.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.elvifen.DictionaryProviderContract;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DictionaryProvider extends ContentProvider {

    private static final String[] COLUMNS = { DictionaryProviderContract.KEY_ID,
            DictionaryProviderContract.KEY_WORD, DictionaryProviderContract.KEY_DEFINITION };

    private final List<String[]> mEntries = new ArrayList<String[]>();

    @Override
    public boolean onCreate() {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                DictionaryProvider.class.getResourceAsStream("dictionary.txt"), "UTF-8"))) {
            for (String line; (line = r.readLine()) != null; ) {
                mEntries.add(line.split("\t", 2));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    /**
     * .../dictionary/<id> answers that entry. .../dictionary answers the words containing
     * selectionArgs[0] (case-insensitive), or every word when there is no argument (empty search).
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        boolean byId = uri.getPathSegments().size() > 1;
        String query = selectionArgs == null ? "" : selectionArgs[0].toLowerCase(Locale.US);
        for (int i = 0; i < mEntries.size(); i++) {
            String[] entry = mEntries.get(i);
            if (byId ? uri.getLastPathSegment().equals(Integer.toString(i + 1))
                    : entry[0].toLowerCase(Locale.US).contains(query)) {
                cursor.newRow().add(COLUMNS[0], i + 1).add(COLUMNS[1], entry[0]).add(COLUMNS[2], entry[1]);
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return uri.getPathSegments().size() > 1 ? DictionaryProviderContract.DEFINITION_MIME_TYPE
                : DictionaryProviderContract.WORDS_MIME_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}

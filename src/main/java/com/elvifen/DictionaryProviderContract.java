/*
 * Holds the constants shared by a dictionary content provider and its clients: an authority and
 * content URI built from PACKAGE, MIME types for list and single-item results, and column keys.
 * KEY_WORD and KEY_DEFINITION reuse the SearchManager suggestion column names.
 */
package com.elvifen;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.net.Uri;

public class DictionaryProviderContract {
    public static String PACKAGE = "dictionary.winesecretary.com";
    public static String AUTHORITY = PACKAGE + ".DictionaryProvider";
    /**
     * PACKAGE and AUTHORITY are not final, but this URI and the MIME types are built from them
     * once when the class loads, so later changes to those fields do not reach these values.
     */
    public static final Uri CONTENT_URI =
            Uri.parse("content://" + AUTHORITY + "/dictionary");
    public static final String WORDS_MIME_TYPE =
            ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + PACKAGE;
    public static final String DEFINITION_MIME_TYPE =
            ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd." + PACKAGE;

    public static final String KEY_WORD = SearchManager.SUGGEST_COLUMN_TEXT_1;
    public static final String KEY_DEFINITION = SearchManager.SUGGEST_COLUMN_TEXT_2;
    public static final String KEY_ID = "_id";

}

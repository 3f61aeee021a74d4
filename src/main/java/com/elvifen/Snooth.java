/*
 * Turns JSON replies from the Snooth wine API into Android data. Search replies become rows of a
 * MatrixCursor whose columns follow SNOOTH_MEMBER_NAMES, and a details reply becomes a
 * SnoothWineDetails with its reviews and recipes. cursorToWine reads such a row back into a
 * SnoothWine by fixed column position, so the name array and those indexes must stay in the same
 * order. getResultCount reads the total hit count from the reply's meta block, and the URI
 * constants name the two endpoints with the page size already in their query string.
 */
package com.elvifen;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.util.Log;

import com.velrevel.utils.android.LogUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.Serializable;

/**
 * static functions and constants for querying the Snooth server
 */
public class Snooth {

    private static final String LOG_TAG = LogUtils.getLogTag(Snooth.class);
    /**
     * Serves both as the cursor's column names and as the JSON member read for each column. Index
     * 0, "_id", is not read from JSON but filled with the row's position.
     */
    private static final String[] SNOOTH_MEMBER_NAMES = {
                "_id",
                "name",
                "code",
                "region",
                "winery",
                "winery_id",
                "varietal",
                "price",
                "vintage",
                "type",
                "link",
                "tags",
                "image",
                "snoothrank",
                "available",
                "num_merchants",
                "num_reviews",
        };

    /**
     * Used both as the n= page size in the query string and as the starting capacity of a new
     * cursor.
     */
    public static final int    RESULTS_PER_QUERY = 20;
    private static final String SNOOTH_CONSTANT      = "?akey=YOUR_SNOOTH_API_KEY&format=json&n=" + Integer.toString(RESULTS_PER_QUERY);
    // The system property snooth.base, read once when this class loads, points both at another server.
    public static final String WINE_SEARCH_URI       = System.getProperty("snooth.base", "http://api.snooth.com") + "/wines" + SNOOTH_CONSTANT;
    public static final String WINE_DETAILS_URI      = System.getProperty("snooth.base", "http://api.snooth.com") + "/wine"  + SNOOTH_CONSTANT;

    /**
     * Appends one row per element of the wines array, either to the given cursor or to a new one
     * when it is null, so a later page can be added after the rows of an earlier one. Each column
     * takes the member's value as a string, or null when the wine lacks that member. A reply
     * without a wines array adds nothing, and the cursor is returned as it was.
     */
    public static Cursor getCursor(MatrixCursor cursor, String json) {

        if (cursor == null) {
            cursor = new MatrixCursor(SNOOTH_MEMBER_NAMES, RESULTS_PER_QUERY);
        }

        // Parse the response
        JsonParser parser = new JsonParser();
        // The reply must be a JSON object. getAsJsonArray returns null when it has no wines
        // member, and the check below handles that case.
        JsonArray wines = parser.parse(json).getAsJsonObject().getAsJsonArray("wines");

        if (wines == null) {
            Log.d(LOG_TAG, "No <wines> in : " + json);
        } else {
            String[] memberValues = new String[SNOOTH_MEMBER_NAMES.length];

            for (int i = 0; i < wines.size(); i++) {

                JsonObject wine = wines.get(i).getAsJsonObject();
                // The _id is the position within this reply only, so two pages of 20 appended to
                // one cursor both number their rows 0 to 19.
                memberValues[0] = Integer.toString(i);
                for (int j = 1; j < SNOOTH_MEMBER_NAMES.length; j++) {
                    String memberName = SNOOTH_MEMBER_NAMES[j];
                    if (wine.has(memberName)) {
                        // getAsString gives numbers as text too, so a price of 12.99 is stored as
                        // "12.99".
                        String value = wine.getAsJsonPrimitive(memberName).getAsString();
                        memberValues[j] = value;
                    } else {
                        Log.e(LOG_TAG, "Snooth API: couldn't get value for memberName " + memberName
                            + " in wine " + memberValues[1]);
                        memberValues[j] = null;
                    }
                }
                cursor.addRow(memberValues);
            }
        }

        return cursor;
    }

    /**
     * Fills a new SnoothWineDetails from the first wine of the reply. Fields stay null when the
     * reply or the member is missing, and the review and recipe arrays stay null unless the reply
     * has those arrays. When present, they get one entry per element.
     */
    public static SnoothWineDetails getDetails(String json) {

        SnoothWineDetails details = new SnoothWineDetails();

        // Parse the response
        JsonParser parser = new JsonParser();
        JsonObject root = parser.parse(json).getAsJsonObject();

        if (root != null) {
            JsonArray wineArray = root.getAsJsonArray("wines");

            if (wineArray != null) {
                // Only the first wine is read, and the wines array must hold at least one element,
                // since get(0) on an empty array throws.
                JsonObject wine = wineArray.get(0).getAsJsonObject();
                details.wineMakersNotes       = getAsString(wine, "wm_notes");
                details.wineryTastingNotes    = getAsString(wine, "winery_tasting_notes");
                details.sugar                 = getAsString(wine, "sugar");
                details.alcohol               = getAsString(wine, "alcohol");
                details.ph                    = getAsString(wine, "ph");
                details.acidity               = getAsString(wine, "acidity");

                JsonArray reviewArray = wine.getAsJsonArray("reviews");
                if (reviewArray != null) {
                    details.review = new SnoothReview[reviewArray.size()];
                    for (int i = 0; i < details.review.length; i++) {
                        JsonObject jo = reviewArray.get(i).getAsJsonObject();
                        SnoothReview sr = new SnoothReview();
                        sr.mName     = getAsString(jo, "name");
                        sr.mRating   = getAsString(jo, "rating");
                        sr.mBody     = getAsString(jo, "body");
                        sr.mDate     = getAsString(jo, "date");
                        sr.mLanguage = getAsString(jo, "lang");
                        details.review[i] = sr;
                    }
                }

                JsonArray recipeArray = wine.getAsJsonArray("recipes");
                if (recipeArray != null) {
                    details.recipe = new SnoothRecipe[recipeArray.size()];
                    for (int i = 0; i < details.recipe.length; i++) {
                        JsonObject jo = recipeArray.get(i).getAsJsonObject();
                        SnoothRecipe sr = new SnoothRecipe();
                        sr.mName         = getAsString(jo, "name");
                        sr.mLink         = getAsString(jo, "link");
                        sr.mSourceLink   = getAsString(jo, "source_link");
                        sr.mSourceId     = getAsString(jo, "source_id");
                        sr.mImageLink    = getAsString(jo, "image");
                        sr.mDefault      = getAsString(jo, "default");
                        details.recipe[i] = sr;
                    }
                }
            }
        }

        return details;
    }

    /**
     * Returns null for a missing member, so absent fields stay null in the result instead of
     * stopping the parse.
     */
    private static String getAsString(JsonObject parent, String memberName) {
        JsonPrimitive child = parent.getAsJsonPrimitive(memberName);
        return child == null ? null : child.getAsString();
    }

    /**
     * Return the number of results available.
     */
    public static int getResultCount(String json) {
        // Parse the response
        JsonParser parser = new JsonParser();
        // Expects a reply shaped like {"meta":{"results":n}}. Without meta or results, the chained
        // calls throw.
        int resultCount =
            parser.parse(json).getAsJsonObject()
                .getAsJsonObject("meta")
                .getAsJsonPrimitive("results")
                .getAsInt();
        return resultCount;
    }

    /**
     * Reads the cursor's current row by position in SNOOTH_MEMBER_NAMES. Column 13 (snoothrank)
     * becomes the rating, and columns 14 to 16 are read as ints.
     */
    public static SnoothWine cursorToWine(Cursor cursor) {
        SnoothWine wine = new SnoothWine(
            // _id          is index
            cursor.getString(1),                 // NAME =           1
            cursor.getString(2),                 // CODE =           2
            cursor.getString(3),                 // REGION =         3
            cursor.getString(4),                 // WINERY =         4
            cursor.getString(5),                 // WINERY_ID =      5
            cursor.getString(6),                 // VARIETAL =       6
            cursor.getString(7),                 // PRICE =          7
            cursor.getString(8),                 // VINTAGE =        8
            cursor.getString(9),                 // TYPE =           9
            cursor.getString(10),                // LINK =           10
            cursor.getString(11),                // TAGS =           11
            cursor.getString(12),                // IMAGE =          12
            cursor.getString(13),                // RATING =         13
            cursor.getInt(14),                   // AVAILABLE =      14
            cursor.getInt(15),                   // NUM_MERCHANTS =  15
            cursor.getInt(16)                    // NUM_REVIEWS =    16
        );
        return wine;
    }

    /**
     * Serializable because arrays of these are held by SnoothWineDetails, which
     * SnoothMainDetailsFragment puts in a Bundle with putSerializable.
     */
    public static class SnoothReview implements Serializable {
        private static final long serialVersionUID = 1L;
        public String mName;
        public String mRating;
        public String mBody;
        public String mDate;
        public String mLanguage;
    }

    /**
     * Filled from one element of the recipes array, like SnoothReview, and any member the element
     * lacks is left null.
     */
    public static class SnoothRecipe implements Serializable {
        private static final long serialVersionUID = 1L;
        public String mName;
        public String mLink;
        public String mSourceLink;
        public String mSourceId;
        public String mImageLink;
        public String mDefault;
    }
}

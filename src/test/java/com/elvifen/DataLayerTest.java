/*
 * Robolectric tests of the data layer. The first test saves a wine twice and a tasting, drops and
 * rebuilds the database singletons, and checks every field after reading back. It also runs two
 * cursor queries and a serialization round trip. The other tests feed cell text to each
 * ValueParser and check status, message code, new value and name id through check.
 */
package com.elvifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvifen.ValueParser.MessageCode;
import com.elvifen.ValueParser.ParseResult;
import com.elvifen.ValueParser.Status;
import com.elvifen.dev.AppDriver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DataLayerTest {

    /**
     * Any string resource id will do; check asserts that each result hands the same id back.
     */
    private static final int NAME = R.string.app_name; // any field name id

    @Test
    public void tastingWithWineAndGrapesComesBackAfterReopen() throws Exception {
        // The started activity serves as the context for every database call.
        Activity a = new AppDriver().start();
        Grapes grapes = new Grapes();
        // One grape with a percentage and one without, so both branches of GrapePercentage
        // equality are exercised after reload.
        grapes.add(new GrapePercentage("Merlot", 60));
        grapes.add(new GrapePercentage("Cabernet Franc", null));
        DatabaseManager dbm = DatabaseManager.getInstance();
        // Saved twice before it has a tasting: the second save updates the wine.
        WineDb.saveWine(dbm.openDatabase(), a, "w1", "Figeac", "", "2014", WineType.RED, "", null, "", "1", "", "", false, false);
        // Each openDatabase is paired with a closeDatabase before the next save.
        dbm.closeDatabase();
        // The producer is padded with spaces here and read back at 811 as "Figeac", so saving must
        // trim it.
        WineDb.saveWine(dbm.openDatabase(), a, "w1", " Figeac ", "Grand Cru", "2015", WineType.RED, "Bordeaux",
                grapes, "13.5", "6", "2020", "2035", true, false);
        dbm.closeDatabase();
        // The rating is stored as stars times 20, as the edit screen saves it.
        WineDb.saveTasting(a, "t1", "w1", 90f, 55.0, "Plum and cedar", "From the estate", WsDate.parse("2021-05-02"));

        // The database is closed and opened again, as after the app's process ends.
        DbHelper.getDbHelper(a).close();
        // The helper is closed before its static is cleared; otherwise the old connection would
        // stay open.
        ReflectionHelpers.setStaticField(DbHelper.class, "sInstance", null);
        ReflectionHelpers.setStaticField(DatabaseManager.class, "sInstance", null);
        // New singletons built in this order, helper first, so the next reads use a freshly opened
        // database.
        DatabaseManager.initializeInstance(DbHelper.getDbHelper(a));

        WsTasting t = WineDb.getTastingById(a, "t1");
        WsWine w = t.getWine();
        assertEquals("w1", t.getWineId());
        // Stored 90 divided by 20 gives 4.5 stars.
        assertEquals(4.5f, t.getRatingAsFloat(), 0f);
        // Saved as 55.0 and read back as a float.
        assertEquals(55f, t.getPriceAsFloat(), 0f);
        assertEquals("Plum and cedar", t.getShareableComments());
        assertEquals("From the estate", t.getPrivateComments());
        assertEquals(WsDate.parse("2021-05-02"), t.getUserDate());
        assertEquals("Figeac", w.getProducer());
        assertEquals("Grand Cru", w.getDesignation());
        assertEquals("2015", w.getYear());
        assertEquals(WineType.RED, w.getType());
        assertEquals("Bordeaux", w.getRegion());
        // Relies on GrapePercentage equality, both name and percentage, to compare the two lists.
        assertEquals(grapes, w.getGrapes());
        assertEquals("13.5", w.getAlcoholPercentage());
        // Saved as text "6" and read back as an Integer.
        assertEquals(Integer.valueOf(6), w.getBottleCountAsInteger());
        assertEquals(Integer.valueOf(2020), w.getDrinkStartAsInteger());
        assertEquals(Integer.valueOf(2035), w.getDrinkEndAsInteger());

        // The queries by state and by wine type, and a tasting with its wine through serialization.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // try-with-resources closes both cursors even when an assertion fails.
        try (Cursor byState = new WineDb().getTastingCursorByState(db, WsTasting.TastingState.NEW.toString(), null);
             Cursor byType = new WineDb().getTastingCursorByWineType(db, WineType.RED, WineDb.WT_TABLE.getColumn(WineDb.WT_TASTING_RATING), SqlOrder.DESC)) {
            // Both queries must return at least one row; the single tasting matches the NEW state
            // and the RED type.
            assertTrue(byState.moveToFirst() && byType.moveToFirst());
            // getTasting reads the row the cursor is on, the first after moveToFirst.
            assertEquals("t1", WineDb.getTasting(byType).getId());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(t);
        // The tasting, its wine and its grapes must all survive Java serialization, which is why
        // GrapePercentage is Serializable.
        WsTasting copy = (WsTasting) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(t.getUserDate(), copy.getUserDate());
        assertEquals(t.getCreateDate(), copy.getCreateDate());
        assertEquals(grapes, copy.getWine().getGrapes());
    }

    /** A valid row: each kind of cell gives its typed value, NEW, CHANGE or UNCHANGED. */
    @Test
    public void validRowCellsGiveTypedValues() {
        Grapes grapes = new Grapes();
        grapes.add(new GrapePercentage("Merlot", 60));
        grapes.add(new GrapePercentage("Cabernet Franc", null));
        // Spaces around items and a trailing % are dropped; a grape without a number gets a null
        // percentage. No old value makes it NEW.
        check(Status.NEW, null, grapes, ValueParser.getGrapesParser(NAME).parse(null, " Merlot 60% , Cabernet Franc "));
        // The same list written without the % sign counts as UNCHANGED.
        check(Status.UNCHANGED, null, grapes, ValueParser.getGrapesParser(NAME).parse(grapes, "Merlot 60,Cabernet Franc"));
        // Matching ignores case and spaces: "white" against stored RED is a CHANGE.
        check(Status.CHANGE, null, WineType.WHITE, ValueParser.getWineTypeParser(NAME).parse(WineType.RED, " white "));
        // UNDEFINED counts as no stored type, so a value here is NEW.
        check(Status.NEW, null, WineType.ROSE, ValueParser.getWineTypeParser(NAME).parse(WineType.UNDEFINED, "rose"));
        // Half stars are accepted; 3.3 and 5.5 below are not.
        check(Status.NEW, null, 3.5f, ValueParser.getRatingParser(NAME).parse(null, "3.5"));
        // "1" equals the stored 1f, so UNCHANGED.
        check(Status.UNCHANGED, null, 1f, ValueParser.getFloatParser(NAME, 0f).parse(1f, "1"));
        // The range 0 to 10 includes 10.
        check(Status.CHANGE, null, 10, ValueParser.getIntegerParser(NAME, 0, 10).parse(2, " 10 "));
        // "TRUE" is accepted, so case is ignored.
        check(Status.NEW, null, true, ValueParser.getBooleanParser(NAME).parse(null, "TRUE"));
        // Old and new text are compared after trimming both, so " abc" and "abc " match.
        check(Status.UNCHANGED, null, "abc", ValueParser.getStringParser(NAME).parse(" abc", "abc "));
    }

    /** An error cell: unreadable or out-of-range input is an ERROR carrying the raw input. */
    @Test
    public void errorCellsKeepTheInputAndSayWhy() throws Exception {
        // Four grapes are over the limit; the error keeps the raw text as its value.
        check(Status.ERROR, MessageCode.TOO_MANY_VALUES, "a, b, c, d", ValueParser.getGrapesParser(NAME).parse(null, "a, b, c, d"));
        // 120% is outside the allowed range.
        check(Status.ERROR, MessageCode.INVALID_PERCENTAGE, "Merlot 120%", ValueParser.getGrapesParser(NAME).parse(null, "Merlot 120%"));
        // An empty item between commas is invalid.
        check(Status.ERROR, MessageCode.INVALID_VALUE, "a,,b", ValueParser.getGrapesParser(NAME).parse(null, "a,,b"));
        check(Status.ERROR, MessageCode.INVALID_VALUE, "blue", ValueParser.getWineTypeParser(NAME).parse(null, "blue"));
        check(Status.ERROR, MessageCode.INVALID_VALUE, "3.3", ValueParser.getRatingParser(NAME).parse(null, "3.3"));
        check(Status.ERROR, MessageCode.INVALID_VALUE, "5.5", ValueParser.getRatingParser(NAME).parse(null, "5.5"));
        // The minimum 0 given to the float parser rejects -0.5.
        check(Status.ERROR, MessageCode.INVALID_VALUE, "-0.5", ValueParser.getFloatParser(NAME, 0f).parse(null, "-0.5"));
        // 11 above the maximum 10 is an error even though it equals the stored value.
        check(Status.ERROR, MessageCode.INVALID_VALUE, "11", ValueParser.getIntegerParser(NAME, 0, 10).parse(11, "11"));
        // A decimal is not an integer.
        check(Status.ERROR, MessageCode.INVALID_VALUE, "2.5", ValueParser.getIntegerParser(NAME, 0, 10).parse(null, "2.5"));
        // "yes" is not an accepted boolean.
        check(Status.ERROR, MessageCode.INVALID_VALUE, "yes", ValueParser.getBooleanParser(NAME).parse(null, "yes"));
        WsDate min = WsDate.parse("2000-01-01");
        // A date before the minimum and an unparsable date share INVALID_DATE.
        check(Status.ERROR, MessageCode.INVALID_DATE, "1999-12-31", ValueParser.getDateParser(NAME, min, null).parse(null, "1999-12-31"));
        check(Status.ERROR, MessageCode.INVALID_DATE, "soon", ValueParser.getDateParser(NAME, min, null).parse(null, "soon"));
    }

    /** A warning cell: an empty cell over a stored value warns that the value is erased. */
    @Test
    public void emptyCellOverAValueWarnsOfErasure() throws Exception {
        Grapes grapes = new Grapes();
        grapes.add(new GrapePercentage("Syrah", null));
        // Blank text counts as empty, so the stored grapes would be erased.
        check(Status.WARNING, MessageCode.VALUE_ERASED, null, ValueParser.getGrapesParser(NAME).parse(grapes, " "));
        check(Status.WARNING, MessageCode.VALUE_ERASED, null, ValueParser.getWineTypeParser(NAME).parse(WineType.RED, ""));
        check(Status.WARNING, MessageCode.VALUE_ERASED, null, ValueParser.getRatingParser(NAME).parse(2f, ""));
        check(Status.WARNING, MessageCode.VALUE_ERASED, null, ValueParser.getFloatParser(NAME, 0f).parse(2f, ""));
        check(Status.WARNING, MessageCode.VALUE_ERASED, null, ValueParser.getIntegerParser(NAME, 0, 10).parse(2, ""));
        check(Status.WARNING, MessageCode.VALUE_ERASED, null, ValueParser.getBooleanParser(NAME).parse(true, ""));
        check(Status.WARNING, MessageCode.VALUE_ERASED, null, ValueParser.getStringParser(NAME).parse("abc", ""));
        check(Status.WARNING, MessageCode.VALUE_ERASED, null, ValueParser.getDateParser(NAME, null, null).parse(WsDate.parse("2020-02-02"), ""));
        // No warning where nothing was stored: an empty list, blank text or an undefined type.
        check(Status.UNCHANGED, null, null, ValueParser.getGrapesParser(NAME).parse(new Grapes(), ""));
        // Stored text of only spaces counts as nothing stored.
        check(Status.UNCHANGED, null, null, ValueParser.getStringParser(NAME).parse("  ", ""));
        check(Status.UNCHANGED, null, null, ValueParser.getWineTypeParser(NAME).parse(WineType.UNDEFINED, ""));
    }

    /**
     * r.toString() is the failure message, so a failing assert shows the whole result.
     */
    private static void check(Status status, MessageCode code, Object value, ParseResult r) {
        assertEquals(r.toString(), status, r.getStatus());
        assertEquals(r.toString(), code, r.getMessageCode());
        assertEquals(r.toString(), value, r.getNewValue());
        assertEquals(NAME, r.getNameId());
    }
}

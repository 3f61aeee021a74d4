/*
 * Drives the main screen through an AppDriver to check two groups of its expandable list: online
 * wine search and the wine dictionary. It also checks the details and definition screens that
 * those groups open. Each test starts the app and answers the first dialog, then sends step
 * strings such as typing into mSearchBox. Results are read back through the list adapter's group
 * views and child cursors. A failed connection comes from stopping SnoothServer around a block and
 * restarting it on the port parsed from Snooth.WINE_SEARCH_URI. The dictionary test registers
 * KeptCursorsDictionary so it can count which query cursors remain open.
 */
package com.elvifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.elvifen.dev.AppDriver;
import com.elvifen.stubs.DictionaryProvider;
import com.elvifen.stubs.SnoothServer;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/** The main screen's Snooth and dictionary groups, the Snooth details screen and the definition screen. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SnoothDictionaryTest {

    /**
     * JUnit makes a new instance for each test method, so each test gets its own driver.
     */
    private final AppDriver mDriver = new AppDriver();

    private void start() throws Exception {
        mDriver.start();
        mDriver.step("dialog:positive"); // the welcome dialog
    }

    /**
     * Types the text, then sends the IME action on mSearchBox; every search-based test uses this
     * pair before reading group titles.
     */
    private void search(String text) throws Exception {
        mDriver.step("type:mSearchBox=" + text);
        mDriver.step("ime:mSearchBox");
    }

    private ExpandableListAdapter groups() {
        // Looked up again on each call, so it reflects whatever list the driver finds at that
        // moment.
        return ((ExpandableListView) mDriver.view("mExpandableList")).getExpandableListAdapter();
    }

    /** The group's title as the list shows it. */
    private String title(int group) {
        ExpandableListView list = (ExpandableListView) mDriver.view("mExpandableList");
        // Binds a fresh group view through the adapter with no convertView, so the title comes
        // from a newly built row and not from one on screen.
        return ((TextView) groups().getGroupView(group, false, null, list).findViewById(R.id.group_title)).getText().toString();
    }

    /** Column 1 of the group's row: a Snooth wine's name, a dictionary word. */
    private String row(int group, int child) {
        // Each child is a Cursor positioned on its row, and column index 1 is read as text; if the
        // query's column order changed, every row assertion would shift.
        return ((Cursor) groups().getChild(group, child)).getString(1);
    }

    private String text(String id) {
        return ((TextView) mDriver.view(id)).getText().toString();
    }

    /** Stops the Snooth stand-in for the action, then starts it again where this sandbox's app points. */
    private void withSnoothStopped(Runnable action) throws Exception {
        // Once the server is stopped, any request made inside the action fails to connect.
        SnoothServer.stop();
        try {
            action.run();
        } finally {
            // Runs in finally, so a failed assertion inside the action still leaves the server
            // running for the tests after it; the port comes from the app's own URI, so the client
            // and server agree.
            SnoothServer.start(URI.create(Snooth.WINE_SEARCH_URI).getPort()); // this sandbox's server
        }
    }

    @Test
    public void searchFillsSnoothGroupWithMatchingWinesAndTotal() throws Exception {
        start();
        search("pinot");
        // The title carries the result total, 3 matches for pinot, and child index 2 is the third
        // wine returned.
        assertEquals("Found online: 3", title(WineSecretaryFragment.SNOOTH_GROUP));
        assertEquals(3, groups().getChildrenCount(WineSecretaryFragment.SNOOTH_GROUP));
        assertEquals("Long Gully Pinot Noir", row(WineSecretaryFragment.SNOOTH_GROUP, 2));
    }

    @Test
    public void expandingLoadsTheNextPage() throws Exception {
        start(); // an empty box searches for every wine: 23, 20 to a page
        // Before any search the title uses the "Wines online" form, not "Found online:".
        assertEquals("Wines online 23", title(WineSecretaryFragment.SNOOTH_GROUP));
        assertEquals(20, groups().getChildrenCount(WineSecretaryFragment.SNOOTH_GROUP));
        // Clicking group 1 expands it and loads the rest: 20 already loaded plus 3 more gives 23.
        mDriver.step("item:mExpandableList=1");
        assertEquals(23, groups().getChildrenCount(WineSecretaryFragment.SNOOTH_GROUP));
    }

    @Test
    public void typeRatingAndSortChoicesReachTheQuery() throws Exception {
        start();
        // The strings form pairs of a button id and then a menu label, clicked in this order;
        // together they give three white wines rated four stars and up, cheapest first.
        for (String s : new String[] {"mWineTypeButton", "White wine", "mWineRatingButton", "4\u2605 and up",
                "mSortButton", "Price: lowest first"}) {
            mDriver.step("click:" + s);
        }
        assertEquals("Found online: 3", title(WineSecretaryFragment.SNOOTH_GROUP));
        assertEquals("Weingut Sonnenhang Riesling Kabinett", row(WineSecretaryFragment.SNOOTH_GROUP, 0));
        assertEquals("Domaine du Vieux Puits Vouvray", row(WineSecretaryFragment.SNOOTH_GROUP, 1));
        assertEquals("Clos Belle Pierre Chablis Premier Cru", row(WineSecretaryFragment.SNOOTH_GROUP, 2));
    }

    @Test
    public void failedSearchSaysCouldNotConnect() throws Exception {
        start();
        // A Runnable cannot throw checked exceptions, so the search's exception is wrapped in
        // IllegalStateException.
        withSnoothStopped(() -> {
            try {
                search("merlot");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // When the connection fails, the title shows a message where the count would be, not a
            // zero.
            assertEquals("Found online: could not connect", title(WineSecretaryFragment.SNOOTH_GROUP));
        });
    }

    @Test
    public void tappingAWineOpensItsPagesAndAddWinePrefillsTheEditScreen() throws Exception {
        start();
        search("riesling");
        // 1/0 addresses group 1, child 0: the first riesling result.
        mDriver.step("item:mExpandableList=1/0");
        FragmentActivity details = (FragmentActivity) mDriver.current();
        assertEquals(SnoothDetailsActivity_.class, details.getClass());
        assertEquals("8.5", text("mAlcoholView"));
        assertEquals("3.0", text("mPhView"));
        assertTrue(text("mWineMakersNotesView").startsWith("Steep slate slopes"));
        ViewPager pager = (ViewPager) mDriver.view("pager");
        // The details pager has four pages, and the fragments on pages 2 and 3 are lists.
        assertEquals(4, pager.getAdapter().getCount());
        // getDetails parses a JSON string directly, and the recipe's link lands in mLink; this
        // second details object is pushed into the pager further down.
        SnoothWineDetails later = Snooth.getDetails("{\"wines\":[{\"wm_notes\":\"Came later\",\"alcohol\":\"8.5\",\"recipes\":[{\"link\":\"r\",\"source_link\":\"s\"}]}]}");
        assertEquals("r", later.recipe[0].mLink);
        // Moving to page 3 makes the pager create the fragments around it, so those on pages 2 and
        // 3 can be found by tag.
        mDriver.step("page:pager=3");
        for (int page = 2; page <= 3; page++) { // user reviews, pairings: two each
            // FragmentPagerAdapter tags its fragments as android:switcher, the pager id and the
            // position, which lets the test find them without holding a reference.
            ListFragment f = (ListFragment) details.getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.pager + ":" + page);
            assertEquals(2, f.getListAdapter().getCount());
        }
        ((SnoothDetailsActivity) details).mAdapter.setSnoothDetails(later); // as a late details request: pages 0 and 1 swiped away
        mDriver.step("page:pager=1"); // the notes page's views are built again
        // The rebuilt notes page shows the later notes, so details set after the pages were made
        // reach pages built afterwards.
        assertEquals("Came later", text("mWineMakersNotesView"));
        // Add wine fills the edit screen from the details: the name is split into producer and
        // designation, and the alcohol comes from the details.
        mDriver.step("menu:menu_add_wine");
        assertEquals(EditTastingActivity_.class, mDriver.current().getClass());
        assertEquals("Weingut Sonnenhang", text("mProducer"));
        assertEquals("Riesling Kabinett", text("mDesignation"));
        assertEquals("8.5", text("mAlcoholPercentageView"));
    }

    @Test
    public void detailsThatFailToLoadLeaveAddWineToTheSearchRow() throws Exception {
        start();
        search("riesling");
        withSnoothStopped(() -> {
            try {
                mDriver.step("item:mExpandableList=1/0");
                // The details request fails, so the alcohol field stays empty.
                assertEquals("", text("mAlcoholView"));
                mDriver.step("menu:menu_add_wine");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // Add wine still fills the producer from the search row, but the alcohol, which only
            // the details supply, stays empty.
            assertEquals("Weingut Sonnenhang", text("mProducer"));
            assertEquals("", text("mAlcoholPercentageView"));
        });
    }

    /** The dictionary stand-in, keeping the cursors it hands out. */
    public static class KeptCursorsDictionary extends DictionaryProvider {
        /**
         * Static and not cleared in this file, so its count relies on this being the only test
         * that registers the class.
         */
        static final List<Cursor> sCursors = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Passes the query to the parent unchanged and only records the returned cursor, so
            // the results match the ordinary provider.
            Cursor c = super.query(uri, projection, selection, args, order);
            sCursors.add(c);
            return c;
        }
    }

    @Test
    public void typingFillsDictionaryGroupWithMatchingTerms() throws Exception {
        start();
        assertEquals("Wine dictionary 42", title(WineSecretaryFragment.DICTIONARY_GROUP)); // empty box: every term
        // Registered after start, so only queries from here on are recorded; the cursor from the
        // first unfiltered query is not in the list.
        Robolectric.setupContentProvider(KeptCursorsDictionary.class, DictionaryProviderContract.AUTHORITY);
        search("blanc");
        assertEquals("Found in the dictionary: 2", title(WineSecretaryFragment.DICTIONARY_GROUP));
        // Exactly one recorded cursor is still open, so any cursor the list has replaced must have
        // been closed.
        assertEquals(1, KeptCursorsDictionary.sCursors.stream().filter(c -> !c.isClosed()).count()); // the list's own
        assertEquals("Sauvignon Blanc", row(WineSecretaryFragment.DICTIONARY_GROUP, 1));
        search("xyz"); // no match is not a missing dictionary
        assertEquals("Found in the dictionary: 0", title(WineSecretaryFragment.DICTIONARY_GROUP));
        // Tapping an empty dictionary group opens no dialog, unlike the missing-dictionary test
        // below.
        mDriver.step("item:mExpandableList=2");
        assertEquals(null, mDriver.dialog());
    }

    @Test
    public void tappingATermOpensItsDefinition() throws Exception {
        start();
        search("tannin");
        // 2/0 is the first child of the dictionary group.
        mDriver.step("item:mExpandableList=2/0");
        assertEquals(DefinitionActivity_.class, mDriver.current().getClass());
        assertEquals("Tannin", text("mWordView"));
        assertTrue(text("mDefinitionView").startsWith("A compound from grape skins"));
    }

    @Test
    public void withoutTheDictionaryTheGroupOffersTheInstallAndItsButtonOpensTheStore() throws Exception {
        // Set only while start runs and cleared in finally, so the dictionary is missing from
        // start-up on and no later test inherits the property.
        System.setProperty("app.nodictionary", "");
        try {
            start();
        } finally {
            System.clearProperty("app.nodictionary");
        }
        // Kept before the dialog opens, so the intent it starts can be read from this activity's
        // shadow.
        Activity main = mDriver.current();
        assertEquals("Wine dictionary install for free", title(WineSecretaryFragment.DICTIONARY_GROUP));
        mDriver.step("item:mExpandableList=2");
        AlertDialog install = (AlertDialog) mDriver.dialog();
        assertNotNull(install);
        install.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs pending main-looper work, so whatever the click posted has happened before the
        // started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link is built from the dictionary's package name.
        assertEquals("market://details?id=" + DictionaryProviderContract.PACKAGE, store.getDataString());
    }
}

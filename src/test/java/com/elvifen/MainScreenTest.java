/*
 * Robolectric tests of the main wine list screen, driven through one AppDriver that launches the
 * app and replays short text steps such as "click:id", "menu:id", "type:id=text", "item:id=n" and
 * "restart". Each test starts the app, usually dismisses the welcome dialog with
 * "dialog:positive", then reads results from views, the current activity's class, toasts, shared
 * preferences and the My Wines cursor. State carries across restarts through the Factory user,
 * shared preferences and the wine database, which is what the "restart" checks rely on. The
 * private helpers at the end wrap the driver calls so each test reads as a sequence of steps and
 * assertions.
 */
package com.elvifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elvifen.dev.AppDriver;
import com.velrevel.utils.android.CurrencyHelper;
import com.velrevel.utils.android.SharedPrefUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MainScreenTest {

    /**
     * JUnit builds a new test instance for every test method, so each test gets its own driver and
     * its own app launch.
     */
    private final AppDriver mDriver = new AppDriver();

    @Test
    public void firstLaunchStartsTrialWelcomesAndSchedulesTheAlarm() throws Exception {
        Activity a = mDriver.start();
        assertEquals("Welcome", text("alertTitle"));
        assertEquals(a.getString(R.string.WS_Free_trial), title());
        // The trial runs from now: 16 days on it is over.
        assertTrue(Factory.instance().getUser().freeTrialFinished(System.currentTimeMillis() + 16 * AlarmManager.INTERVAL_DAY));
        // Together with the line above, this places the end of the trial after day 14 and by day
        // 16, counted from the first launch.
        assertFalse(Factory.instance().getUser().freeTrialFinished(System.currentTimeMillis() + 14 * AlarmManager.INTERVAL_DAY));
        ScheduledAlarm alarm = shadowOf(a.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
        // Fifteen minutes in milliseconds: 15 * 60 * 1000 = 900000, an inexact repeating interval
        // measured on the elapsed-realtime clock.
        assertEquals(15 * 60 * 1000, alarm.getIntervalMs());
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void endOfFreeTrialOffersBuyOrCancelForGoodAndTheTitleSaysLite() throws Exception {
        Activity a = mDriver.start();
        // The positive button closes the welcome dialog, and the restart then checks that no
        // dialog comes back on a second launch within the trial.
        step("dialog:positive", "restart");
        assertNull(mDriver.dialog()); // still in the trial
        step("menu:menu_end_free_trial", "restart"); // the common menu's test action
        assertEquals("End of free trial", text("alertTitle"));
        assertEquals(a.getString(R.string.WS_Lite), title());
        // Accepting the end-of-trial offer must open the purchase screen; the next line checks
        // that it did.
        step("dialog:positive");
        assertEquals(PurchaseActivity_.class, mDriver.current().getClass());
        // Cancelling the same dialog after a restart must stop it for good, while the title stays
        // Lite.
        step("restart", "dialog:negative", "restart");
        assertNull(mDriver.dialog());
        assertEquals(a.getString(R.string.WS_Lite), title());
    }

    @Test
    public void newVersionShowsWhatsNewAndAnEngagedUserIsAskedToRate() throws Exception {
        Activity a = mDriver.start();
        step("dialog:positive");
        // Changing the installed version name makes the next launch see a version other than the
        // stored one, which is what opens the what's-new page.
        shadowOf(a.getPackageManager()).getInternalMutablePackageInfo(a.getPackageName()).versionName = "99";
        step("restart");
        assertEquals(AboutDetailsActivity_.class, mDriver.current().getClass());
        step("restart");
        assertNull(mDriver.dialog()); // not engaged yet
        step("menu:menu_engage_user", "restart");
        // Either of the two rate texts is accepted, so the test passes whichever variant the app
        // picks.
        assertTrue(Arrays.asList(a.getString(R.string.dialog_rate_text_a, a.getString(R.string.app_name)),
                a.getString(R.string.dialog_rate_text_b, a.getString(R.string.app_name))).contains(
                ((TextView) mDriver.dialog().findViewById(android.R.id.message)).getText().toString()));
        step("dialog:neutral", "restart");
        assertNull(mDriver.dialog()); // later: two launch days taken off
        step("menu:menu_engage_user", "restart", "dialog:positive");
        assertEquals(a.getString(R.string.Click_on_stars_to_rate), ShadowToast.getTextOfLatestToast());
        step("menu:menu_engage_user", "restart");
        assertNull(mDriver.dialog()); // rated: never again
        SharedPrefUtils.setBool(a, "ENGAGEMENT_DO_NOT_SHOW", false); // asked again, on a device without an app store
        // With checkActivities on, Robolectric fails any startActivity whose intent resolves to no
        // activity, so the positive answer below cannot open a store; the final null dialog shows
        // that answer still ends the prompts.
        shadowOf(a.getApplication()).checkActivities(true);
        step("restart", "dialog:positive", "menu:menu_engage_user", "restart");
        assertNull(mDriver.dialog());
    }

    @Test
    public void backupBannerWhenOverdueOpensTheBackupScreen() throws Exception {
        Activity a = mDriver.start();
        step("dialog:positive");
        // Set before the age checks: with 2 updates, a backup 7 days old shows no banner and one 8
        // days old does.
        updates(2);
        backupDaysAgo(7);
        assertFalse(bannerAfterRestart()); // 7 days, 2 updates
        backupDaysAgo(8);
        assertTrue(bannerAfterRestart()); // 8 days, 2 updates
        step("click:btn_make_backup");
        assertEquals(BackupActivity_.class, mDriver.current().getClass());
        WineDb.resetBackupData(a); // as a backup does
        updates(5);
        assertFalse(bannerAfterRestart());
        updates(1);
        assertTrue(bannerAfterRestart()); // 6 updates
        WineDb.resetBackupData(a);
        updates(1);
        // Age is not enough on its own: 30 days with a single update still shows no banner.
        backupDaysAgo(30);
        assertFalse(bannerAfterRestart()); // 30 days, 1 update
    }

    @Test
    public void searchBoxFindsMyWinesWithTheYearAsVintage() throws Exception {
        twoWines();
        // "2019" is taken as a vintage, so only the 2019 Cloudy Bay matches; the same name with
        // 2010 finds nothing.
        step("type:mSearchBox=Cloudy 2019", "ime:mSearchBox");
        assertEquals("Found in my wines: 1", groupTitle(0));
        step("type:mSearchBox=Cloudy 2010", "ime:mSearchBox");
        assertEquals("Found in my wines: 0", groupTitle(0));
        // A picked suggestion searches at once: online results for the new text.
        step("type:mSearchBox=Marg", "item:mSearchBox=0");
        // The suggestion is written back with a trailing space, and picking it runs a search at
        // once, so the online group already has a result count.
        assertEquals("Margaux ", text("mSearchBox"));
        assertEquals("Found online: 0", groupTitle(1));
        step("click:mSearchClear");
        assertEquals("", text("mSearchBox"));
        assertEquals("My wines 2", groupTitle(0));
        List<Object> suggestions = new ArrayList<>();
        TextView box = (TextView) mDriver.view("mSearchBox");
        // The adapter is read one item at a time through toString, so the check below does not
        // depend on the suggestion element type.
        for (int i = 0; i < ((android.widget.AutoCompleteTextView) box).getAdapter().getCount(); i++) {
            suggestions.add(((android.widget.AutoCompleteTextView) box).getAdapter().getItem(i).toString());
        }
        assertTrue(suggestions.containsAll(Arrays.asList("Cloudy", "Margaux", "balanced")));
    }

    @Test
    public void filterButtonsNarrowMyWinesAndShowTheirState() throws Exception {
        twoWines();
        step("click:mWineTypeButton", "click:Red wine");
        // Only the red wine (Margaux) passes the type filter, so My Wines drops from 2 to 1.
        assertFilter("mWineTypeButton", "Red wine", true, 1);
        step("click:mWineTypeButton", "click:Clear filter");
        assertFilter("mWineTypeButton", "Type", false, 2);
        // The tastings were saved with ratings 80 and 40; only one of the two wines passes "3★ and
        // up".
        step("click:mWineRatingButton", "click:3★ and up");
        assertFilter("mWineRatingButton", "3★ and up", true, 1);
        step("click:mWineRatingButton", "click:Clear filter");
        assertFilter("mWineRatingButton", "Rating", false, 2);
        step("click:mSmartFilterButton", "click:In my cellar");
        assertFilter("mSmartFilterButton", "In my cellar", true, 1);
        step("click:mSmartFilterButton", "click:Buy list", "restart"); // saved
        assertFilter("mSmartFilterButton", "Buy list", true, 1);
        // The buy list holds only the white wine, so it is the first and only row.
        assertEquals("2019 Cloudy Bay", firstWine());
        step("click:mSmartFilterButton", "click:Clear filter");
        assertFilter("mSmartFilterButton", "All wines", false, 2);
    }

    @Test
    public void sortByEachOrderSetsTheButtonAndIsSaved() throws Exception {
        Activity a = twoWines();
        String[] labels = a.getResources().getStringArray(R.array.mLongSortCriteria);
        String[] shortLabels = a.getResources().getStringArray(R.array.mShortSortCriteria);
        // Expected first row for each sort order in label order; null entries skip the check for
        // orders whose first row the test does not pin down.
        String[] first = {null, null, null, "2010 Margaux", "2019 Cloudy Bay", "2010 Margaux", "2010 Margaux", "2019 Cloudy Bay"};
        // Direction per sort order, which decides whether the button shows the ascending or the
        // descending sort icon.
        boolean[] ascending = {true, true, false, false, true, false, true, false};
        // Both arrays above hold eight entries, so the loop relies on the resource arrays having
        // eight labels; more labels would index past their end.
        for (int i = 0; i < labels.length; i++) {
            step("click:mSortButton", "click:" + labels[i]);
            TextView sort = (TextView) mDriver.view("mSortButton");
            assertEquals(shortLabels[i], sort.getText().toString());
            assertEquals(ascending[i] ? R.drawable.ic_menu_sort_ascending : R.drawable.ic_menu_sort_descending,
                    shadowOf(sort.getCompoundDrawables()[0]).getCreatedFromResId());
            if (first[i] != null) assertEquals(labels[i], first[i], firstWine());
        }
        step("restart");
        // The last order chosen in the loop is index 7, and it must survive a relaunch.
        assertEquals(shortLabels[7], text("mSortButton"));
    }

    @Test
    public void myWinesGroupTotalsRowsThumbnailAndBottleCount() throws Exception {
        Activity a = mDriver.start();
        step("dialog:positive", "item:mExpandableList=0");
        ExpandableListView list = (ExpandableListView) mDriver.view("mExpandableList");
        assertFalse(list.getChildAt(1) instanceof SearchResultView); // the empty-database view
        twoWines();
        Bitmap label = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 40×60 bitmap encoded as PNG gives w1 a front label image, so exactly one row has
        // a thumbnail.
        label.compress(Bitmap.CompressFormat.PNG, 100, png);
        ImageDb.getInstance(a).insertReplaceImage(a, "w1", ImageDb.ImageSide.FRONT, png.toByteArray());
        step("restart");
        assertEquals("My wines 2", groupTitle(0));
        // Only w1 holds bottles: 2 bottles at the tasting price of 30.0 gives $60.
        assertEquals("2 ($60)", text("bottle_count"));
        list = (ExpandableListView) mDriver.view("mExpandableList");
        ExpandableListAdapter rows = list.getExpandableListAdapter(); // the first row's view, reused for the wine without a label
        // Child 1 is built by recycling child 0's view; performClick returns false only when no
        // click listener runs, so the recycled row must not keep the label-opening listener.
        assertFalse(rows.getChildView(0, 1, false, rows.getChildView(0, 0, false, null, list), list).findViewById(R.id.mLabelThumbnail).performClick());
        step("item:mExpandableList=0", "click:mLabelThumbnail");
        assertEquals(WineImageActivity.class, mDriver.current().getClass());
        step("back", "item:mExpandableList=0/1");
        assertEquals(TastingDetailsActivity_.class, mDriver.current().getClass());
        step("back", "item:mExpandableList=0", "click:mBottleCountView", "click:increment_bottle_count");
        // One more bottle: 3 × 30 = $90; the decrement below brings it back to 2 ($60).
        assertEquals("3 ($90)", text("bottle_count"));
        step("click:mBottleCountView", "click:decrement_bottle_count");
        assertEquals("2 ($60)", text("bottle_count"));
        step("menu:menu_settings", "item:list=1", "back"); // hide prices
        assertEquals("2", text("bottle_count"));
    }

    @Test
    public void pricesDropZeroCentsOnlyInTheirCurrency() throws Exception {
        Activity a = mDriver.start();
        String key = a.getString(R.string.PREF_CURRENCY_LOCALE);
        SharedPrefUtils.setString(a, key, "ja,JP,");
        // Yen has no minor unit, so 1000 shows no decimals at all.
        assertEquals("￥1,000", new CurrencyHelper(a, key).getFormattedPrice(1000));
        SharedPrefUtils.setString(a, key, "en,US,");
        // A whole dollar amount drops its ".00", while 1200.5 below keeps its two decimals.
        assertEquals("$12", new CurrencyHelper(a, key).getFormattedPrice(12));
        assertEquals("$1,200.50", new CurrencyHelper(a, key).getFormattedPrice(1200.5));
    }

    @Test
    public void menuAddsATastingFromTheSearchAndOpensTheOtherScreens() throws Exception {
        mDriver.start();
        // The type filter and the search text are both carried into the new tasting, as the next
        // assertions check.
        step("dialog:positive", "click:mWineTypeButton", "click:Red wine", "type:mSearchBox=Margaux 2010", "menu:menu_add");
        assertEquals(EditTastingActivity_.class, mDriver.current().getClass());
        // The search text is split: "Margaux " goes to the producer and the four-digit "2010" goes
        // to the year.
        assertEquals("Margaux ", text("mProducer"));
        assertEquals("2010", text("mYear"));
        assertEquals(WineType.RED.getSpinnerPosition(), ((Spinner) mDriver.view("mType")).getSelectedItemPosition());
        step("restart", "menu:menu_settings");
        assertEquals(SettingsActivity.class, mDriver.current().getClass());
        step("back", "menu:menu_utilities");
        assertEquals(ToolsActivity.class, mDriver.current().getClass());
        step("back", "menu:menu_about");
        assertEquals(AboutActivity.class, mDriver.current().getClass());
        step("back", "menu:menu_end_free_trial"); // the common menu
        assertEquals("Free trial ended", ShadowToast.getTextOfLatestToast());
    }

    // ---- helpers

    private String title() {
        // Valid only while the current activity is a BaseActivity with a support action bar.
        return ((BaseActivity) mDriver.current()).getSupportActionBar().getTitle().toString();
    }

    private void step(String... steps) throws Exception {
        for (String s : steps) mDriver.step(s);
    }

    private String text(String id) {
        return ((TextView) mDriver.view(id)).getText().toString();
    }

    /** The last backup was made n days ago (the app reads the wall clock, which a test cannot move). */
    private void backupDaysAgo(int n) {
        // INTERVAL_DAY is a long, so the product is computed in long: 30 days is 2,592,000,000 ms,
        // more than an int can hold.
        SharedPrefUtils.setLong(mDriver.current(), "LAST_BACKUP_TIME", System.currentTimeMillis() - n * AlarmManager.INTERVAL_DAY);
    }

    private void updates(int n) {
        // Each call raises the stored count of updates since the last backup by one.
        for (int i = 0; i < n; i++) WineDb.incrementUpdatesSinceLastBackup(mDriver.current());
    }

    private boolean bannerAfterRestart() throws Exception {
        step("restart");
        View b = mDriver.current().findViewById(R.id.btn_make_backup);
        // isShown also requires every ancestor to be visible, and the null check covers a layout
        // without the button.
        return b != null && b.isShown();
    }

    /** Two wines: a red in the cellar and a white on the buy list; the app relaunched to show them. */
    private Activity twoWines() throws Exception {
        // Reuses the running activity when a test has already started the app, so this helper can
        // follow other steps.
        Activity a = mDriver.current() != null ? mDriver.current() : mDriver.start();
        // Dismisses the welcome dialog only when it is showing, as it is on a first launch.
        if (mDriver.dialog() != null) step("dialog:positive");
        DatabaseManager dbm = DatabaseManager.getInstance();
        // Each openDatabase call here is matched by one of the two closeDatabase calls below.
        WineDb.saveWine(dbm.openDatabase(), a, "w1", "Margaux", "", "2010", WineType.RED, "", null, "", "2", "", "", false, false);
        WineDb.saveWine(dbm.openDatabase(), a, "w2", "Cloudy Bay", "", "2019", WineType.WHITE, "", null, "", "0", "", "", true, false);
        dbm.closeDatabase();
        dbm.closeDatabase();
        // Tasting t1 gives w1 a price of 30.0, which the bottle-count totals elsewhere multiply by
        // the bottle count.
        WineDb.saveTasting(a, "t1", "w1", 80f, 30.0, "", "", null);
        WineDb.saveTasting(a, "t2", "w2", 40f, 20.0, "", "", null);
        // The relaunch reloads the list so the inserted rows appear.
        step("restart");
        return mDriver.current();
    }

    private String groupTitle(int group) {
        ExpandableListView list = (ExpandableListView) mDriver.view("mExpandableList");
        // Builds a fresh group view with no convertView, so the title is read whether or not the
        // group is shown on screen.
        View v = list.getExpandableListAdapter().getGroupView(group, false, null, list);
        return ((TextView) v.findViewById(R.id.group_title)).getText().toString();
    }

    /** The first row of My Wines as the list shows it. */
    private String firstWine() {
        // try-with-resources closes the cursor; moveToFirst fails the test when My Wines is empty.
        try (Cursor c = fragment().getMyWinesCursor()) {
            assertTrue(c.moveToFirst());
            return WineDb.getTasting(c).getTitle().trim();
        }
    }

    private WineSecretaryFragment fragment() {
        // Works only while the main screen is current, since it casts to WineSecretaryActivity.
        return (WineSecretaryFragment) ((WineSecretaryActivity) mDriver.current())
                .getSupportFragmentManager().findFragmentById(R.id.wine_secretary_fragment);
    }

    private void assertFilter(String button, String label, boolean active, int myWines) {
        View b = mDriver.view(button);
        assertEquals(label, ((TextView) b).getText().toString());
        boolean shown = false;
        // The button counts as active when any entry of its drawable state equals
        // state_filter_active.
        for (int s : b.getDrawableState()) shown |= s == R.attr.state_filter_active;
        assertEquals(label, active, shown);
        try (Cursor c = fragment().getMyWinesCursor()) {
            // The label is the failure message, so a failing filter names itself.
            assertEquals(label, myWines, c.getCount());
        }
    }
}

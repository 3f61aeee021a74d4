/*
 * Robolectric tests of the purchase, about, about-details, translators, settings and help screens,
 * driven by an AppDriver that each test creates in start() and then feeds text steps. Purchases
 * succeed or are cancelled depending on a static IabHelper flag that some tests set and tearDown
 * always clears. Results are read from view text, preference summaries, the HTML passed to
 * WebViews, toasts, the Factory user, and log lines counted by events(). outside() catches intents
 * meant for other apps, such as mail, share and store links, and link() follows WebView links.
 */
package com.elvifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvifen.dev.AppDriver;
import com.velrevel.utils.android.RawFileUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Purchase, about, about details, settings, the common menu and the help page. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PurchaseAboutSettingsTest {

    /**
     * Set only by start(), so every test must call start() before using the helpers that read it.
     */
    private AppDriver mDriver;

    @After
    public void tearDown() {
        // The flag is static and outlives the test instance, so it is cleared after every test.
        IabHelper.setTestPurchasable(false);
    }

    @Test
    public void unpaidBuyIsCancelledAndCanBeRepeatedThenCancelReturns() throws Exception {
        start("menu:menu_about", "item:list=3");
        assertScreen(PurchaseActivity_.class);
        assertTrue(page("mWebView").contains("<h2>" + str(R.string.WS_Cellar_Edition) + "</h2>"));
        // Without a test purchase the platinum SKU is not found, and its button shows this text.
        assertEquals("Not found: 'pro_non_expiring_level_4'", text("mPlatinum"));
        step("click:mSilver", "click:doPurchase", "click:doPurchase");
        // Two taps on doPurchase produce two launches and two cancels, so a cancelled purchase can
        // be started again.
        assertEquals(2, events("SPONSORSHIP_IAB_PURCHASE_LAUNCH_pro_non_expiring_level_2"));
        assertEquals(2, events("SPONSORSHIP_IAB_PURCHASE_CANCEL"));
        assertScreen(PurchaseActivity_.class);
        step("click:cancelPurchase");
        assertScreen(AboutActivity.class);
        assertFalse(user().ownsCellar());
    }

    @Test
    public void paidBuyFromTheCellarPitchIsThankedAndUnlocksTheCellar() throws Exception {
        IabHelper.setTestPurchasable(true);
        // Adding a bottle after the trial ends is blocked and opens the cellar pitch instead.
        start("menu:menu_end_free_trial", "click:menu_add", "click:onIncrementBottleCount");
        assertScreen(AboutDetailsActivity_.class);
        assertTrue(page("mMainContent").contains(str(R.string.pitch_wine_cellar_one_shot)));
        assertEquals(str(R.string.OK_show_me_the_prices), text("do_yes"));
        step("click:do_yes", "click:mGold", "click:doPurchase");
        assertScreen(EditTastingActivity_.class);
        assertEquals(str(R.string.Thanks_for_purchasing), ShadowToast.getTextOfLatestToast());
        // Choosing gold before buying records the gold one-time SKU, and the bottle button then
        // works (count 1).
        assertEquals(User.SKU_GOLD_ONE_TIME, user().getCellarSku());
        step("click:onIncrementBottleCount");
        assertEquals("1", text("mBottleCount"));
    }

    @Test
    public void importAndCellarBronzeLevelsUnlockOneFeatureEach() throws Exception {
        IabHelper.setTestPurchasable(true);
        File csv = File.createTempFile("wines", ".csv");
        // A header row and one data row are enough for the import screen to open the file.
        Files.write(csv.toPath(), "Producer,Price\nTest,12\n".getBytes());
        start("view:" + csv.getPath());
        assertEquals(str(R.string.Buy_import), text("mActionButton"));
        step("click:mActionButton");
        assertEquals("Not found: 'import_level_1'", text("mBronze"));
        // Buys the import level only: import becomes owned while the cellar stays locked.
        step("click:doPurchase");
        assertTrue(user().ownsImport());
        assertFalse(user().ownsCellar());
        assertEquals(str(R.string.Import), text("mActionButton"));
        step("back", "menu:menu_about", "item:list=3", "click:doPurchase");
        // doPurchase with no level chosen buys bronze for the cellar, while the import purchase
        // stays recorded.
        assertEquals(User.SKU_BRONZE_ONE_TIME, user().getCellarSku());
        assertEquals(User.SKU_IMPORT_L1, user().getImportSku());
    }

    @Test
    public void ownerGetsThanksAndTheSponsorPageUntilTheSponsorshipExpires() throws Exception {
        IabHelper.setTestPurchasable(true);
        start("menu:menu_about", "item:list=3", "click:doPurchase");
        assertEquals(str(R.string.Thanks_for_purchasing), summary("pref_sponsorship"));
        // Once owned, the sponsorship row stays on the about screen instead of opening the
        // purchase screen.
        step("item:list=3");
        assertScreen(AboutActivity.class);
        step("item:list=2");
        assertTrue(page("mMainContent").contains(RawFileUtils.getString(mDriver.current(), R.raw.join_sponsor_list)));
        Intent mail = outside(() -> link("mailto:")).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Feedback (from sponsor)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The sponsor mail carries the cellar SKU, bronze here because the purchase above chose no
        // level.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Cellar SKU: " + User.SKU_BRONZE_ONE_TIME));
        step("restart");
        String owned = text("action_bar_title"); // the fixed name, with no SKU details from the store
        assertFalse(owned.equals(str(R.string.WS_Free_trial)) || owned.equals(str(R.string.WS_Lite)));
        step("menu:menu_expire_sponsorship", "restart");
        // After the sponsorship expires the title returns to the free trial, not Lite, since the
        // trial is still running.
        assertEquals(str(R.string.WS_Free_trial), text("action_bar_title"));
        assertFalse(user().ownsCellar());
    }

    @Test
    public void aboutShowsTheVersionAndOpensEveryEntry() throws Exception {
        start("menu:menu_about");
        assertEquals("Version 1.0", summary("pref_wine_secretary_version"));
        assertEquals(str(R.string.Buy) + ", " + str(R.string.find_out_price), summary("pref_sponsorship"));
        // Row 4 starts a chooser that wraps the feedback mail; the mail itself is the chooser's
        // EXTRA_INTENT.
        Intent chooser = outside(() -> row(4));
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("feedback@mail.example", mail.getData().getSchemeSpecificPart());
        assertEquals(str(R.string.feedback_title), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body names the SKU (null before any purchase), the calling activity and the saved
        // currency locale.
        assertTrue(body, body.contains("Cellar SKU: null") && body.contains("Activity: AboutActivity")
                && body.contains("Currency Locale: en,US,"));
        Intent share = outside(() -> row(5));
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(str(R.string.share_app_text), share.getStringExtra(Intent.EXTRA_TEXT));
        // Rows 7 and 8 open view intents whose data is checked exactly.
        assertEquals("http://www.founder.example/", outside(() -> row(7)).getDataString());
        assertEquals("market://details?id=example.design.portfolio", outside(() -> row(8)).getDataString());
        step("item:list=2");
        assertScreen(AboutDetailsActivity_.class);
        String whatsNew = page("mMainContent");
        assertTrue(whatsNew.contains(RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.mChanges)[0]));
        assertTrue(whatsNew.contains(str(R.string.rate_app_call_to_action_html)));
        // On the what's-new page the yes button is hidden.
        assertEquals(View.GONE, mDriver.view("do_yes").getVisibility());
        // "Not now" closes the details page, and row 9 then opens the translators page.
        step("click:do_not_now", "item:list=9");
        assertScreen(AboutTranslatorsActivity_.class);
        assertTrue(page("mMainContent").contains("<dt>French</dt>"));
        step("click:ok", "item:list=3");
        assertScreen(PurchaseActivity_.class);
    }

    @Test
    public void copyWinePitchLinksToThePricesAndNotNowCloses() throws Exception {
        start("click:menu_add", "type:mProducer=Test", "menu:menu_save", "menu:menu_end_free_trial", "click:copyWine");
        assertScreen(AboutDetailsActivity_.class);
        assertTrue(page("mMainContent").contains(str(R.string.pitch_wine_copy_one_shot)));
        // Follows the page's sponsor link; idle lets the purchase screen it starts come up.
        link("sponsor:");
        mDriver.idle();
        assertScreen(PurchaseActivity_.class);
        step("click:cancelPurchase");
        assertScreen(AboutDetailsActivity_.class);
        step("click:do_not_now");
        assertScreen(TastingDetailsActivity_.class);
    }

    @Test
    public void currencyChangesEveryPriceAndHidePricesHidesTheCellarCost() throws Exception {
        start("click:menu_add", "type:mPrice=12.5", "click:onIncrementBottleCount", "menu:menu_save",
                "restart", "menu:menu_settings", "item:list=0");
        ListView choices = (ListView) mDriver.view("select_dialog_listview");
        // Scans the currency list for the entry "Japan"; its index depends on the list's order.
        int japan = 0;
        while (!"Japan".equals(choices.getAdapter().getItem(japan))) japan++;
        step("item:select_dialog_listview=" + japan);
        assertTrue(summary(str(R.string.PREF_CURRENCY_LOCALE)).startsWith("Japan: "));
        step("back");
        // Both the yen sign and the fullwidth yen sign are accepted; 12.5 shows as 12 because yen
        // has no decimals.
        assertTrue(text("bottle_count"), text("bottle_count").matches("1 \\([¥￥]12\\)"));
        step("item:mExpandableList=0");
        assertTrue(text("mPriceView").matches("[¥￥]12"));
        step("item:mExpandableList=0/0");
        assertTrue(text("mPriceView").matches("[¥￥]12"));
        step("menu:menu_edit");
        assertTrue(text("mPriceLabel").matches(str(R.string.Price) + " [¥￥]"));
        // Settings row 1 hides prices, so the bottle count loses its cost.
        step("restart", "menu:menu_settings", "item:list=1", "back");
        assertEquals("1", text("bottle_count"));
    }

    @Test
    public void commonMenuSendsFeedbackAndGoesUp() throws Exception {
        start("menu:menu_about");
        // Clicks the menu item through the Robolectric shadow so that outside() can catch the
        // chooser before the driver moves on.
        Intent chooser = outside(() -> shadowOf(mDriver.current()).clickMenuItem(R.id.menu_send_feedback));
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        step("menu:home");
        assertScreen(WineSecretaryActivity_.class);
    }

    @Test
    public void helpShowsTheGivenTitleAndRawPage() throws Exception {
        start("click:menu_add", "click:mTastingNotesHelp");
        assertScreen(HelpActivity_.class);
        assertEquals(str(R.string.What_to_write), text("action_bar_title"));
        assertTrue(page("mMainContent").contains(RawFileUtils.getString(mDriver.current(), R.raw.tasting_notes_help)));
    }

    /** Starts the app, closes the welcome dialog and performs the steps. */
    private void start(String... steps) throws Exception {
        // A fresh driver per test, so no screen or dialog state leaks between tests.
        mDriver = new AppDriver();
        mDriver.start();
        step("dialog:positive");
        step(steps);
    }

    private void step(String... steps) throws Exception {
        for (String s : steps) mDriver.step(s);
    }

    private void assertScreen(Class<?> expected) {
        assertEquals(expected, mDriver.current().getClass());
    }

    private static String str(int id) {
        // Reads strings from the Robolectric application, so it works without a current activity.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static User user() {
        return Factory.instance().getUser();
    }

    private String text(String id) {
        return ((TextView) mDriver.view(id)).getText().toString();
    }

    private String summary(String key) {
        // Valid only while the current activity is a PreferenceActivity holding a preference with
        // that key.
        return ((PreferenceActivity) mDriver.current()).findPreference(key).getSummary().toString();
    }

    private String page(String id) {
        // Returns the HTML last passed to loadDataWithBaseURL, not what a browser would render.
        return shadowOf((WebView) mDriver.view(id)).getLastLoadDataWithBaseURL().data;
    }

    /** Taps the first link of the page with that scheme, as the WebView would. */
    private void link(String scheme) {
        WebView w = (WebView) mDriver.view("mMainContent");
        // The scheme is placed in the regex as is; "mailto:" and "sponsor:" contain no regex
        // metacharacters.
        Matcher m = Pattern.compile("href=\"(" + scheme + "[^\"]*)\"").matcher(page("mMainContent"));
        assertTrue(m.find());
        // Calls the WebViewClient directly with the URL, as the WebView does when a link is
        // tapped.
        shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, m.group(1));
    }

    /** Clicks row n of a preference screen. */
    private void row(int n) {
        ((ListView) mDriver.current().findViewById(android.R.id.list)).performItemClick(null, n, 0);
    }

    /** Runs the click and returns the outside intent it started, before the driver follows it. */
    private Intent outside(Runnable click) throws Exception {
        click.run();
        // peekNextStartedActivity returns the intent without removing it from Robolectric's queue.
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertNotNull(i);
        mDriver.idle();
        return i;
    }

    private static int events(String label) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Flurry-stand-in")) {
            // The trailing space keeps "..._CANCEL" from also counting longer labels that begin
            // with the same text.
            if (item.msg.startsWith("logEvent PURCHASE.PURCHASE." + label + " ")) n++;
        }
        return n;
    }
}

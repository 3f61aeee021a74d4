/*
 * Covers the utilities screen: backup to a zip in the external files folder, restore, CSV export,
 * the import preview, the paid import, the how-to pages and external storage failures. Tests start
 * the app through the shared AppDriver and move between screens with step strings. They check the
 * files written, the HTML loaded into WebViews through Robolectric's shadow, and dialogs and
 * toasts. counts() pulls the preview's totals out of the HTML in the order error, warning, new,
 * change, unchanged. tearDown switches test purchasing off after every test, because the import
 * test turns it on through a static setter.
 */
package com.elvifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.elvifen.dev.AppDriver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ToolsTest {

    private final AppDriver mApp = new AppDriver();

    @After
    public void tearDown() {
        // The purchase switch is static, so it is reset after each test to keep one test's
        // purchase from carrying into the next.
        IabHelper.setTestPurchasable(false);
    }

    /** Starts the app and closes the welcome dialog. */
    private Application start() throws Exception {
        mApp.start();
        step("dialog:positive");
        return RuntimeEnvironment.getApplication();
    }

    private void step(String... steps) throws Exception {
        for (String s : steps) mApp.step(s);
    }

    /** Adds a tasting from the main screen, as the user does, and comes back to a fresh main screen. */
    private void addTasting(String producer, String year) throws Exception {
        // restart leaves a fresh main screen; the price 12.50 is what the export row later shows.
        step("type:mSearchBox=" + producer, "click:menu_add", "type:mYear=" + year, "type:mPrice=12.50", "click:menu_save", "restart");
    }

    private Class<?> screen() {
        return mApp.current().getClass();
    }

    private String text(String id) {
        return ((TextView) mApp.view(id)).getText().toString();
    }

    private String dialogText() {
        return ((TextView) mApp.dialog().findViewById(android.R.id.message)).getText().toString();
    }

    private String html(String webView) {
        // Returns only the HTML from the last load made with a base URL.
        return shadowOf((WebView) mApp.view(webView)).getLastLoadDataWithBaseURL().data;
    }

    /** The files the app wrote to its external files folder with that extension. */
    private File[] external(String ext) {
        // Matches on the end of the name, so the tests read index 0 of whatever files carry that
        // extension.
        return RuntimeEnvironment.getApplication().getExternalFilesDir(null).listFiles((dir, n) -> n.endsWith(ext));
    }

    /** The preview's overview counts: ERROR, WARNING, NEW, CHANGE, UNCHANGED. */
    private String counts() {
        // Each match is the digits between an overview_count element and its closing tag; they are
        // joined in page order, as in 0,0,1,1,0.
        Matcher m = Pattern.compile("overview_count'>(\\d+)<").matcher(html("mPreview"));
        List<String> c = new ArrayList<>();
        while (m.find()) c.add(m.group(1));
        return String.join(",", c);
    }

    private File csv(String text) throws Exception {
        // A temp file outside the app's folder, opened in the app through a view step.
        File f = File.createTempFile("import", ".csv");
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    @Test
    public void utilitiesScreenOpensItsFourPages() throws Exception {
        start();
        step("menu:menu_utilities");
        Class<?>[] pages = {BackupActivity_.class, HowToRestoreActivity_.class, ExportActivity_.class, ImportHowToActivity_.class};
        // List positions 0 to 3 open the four pages in this order, and back must always return to
        // ToolsActivity.
        for (int i = 0; i < pages.length; i++) {
            step("item:list=" + i);
            assertEquals(pages[i], screen());
            step("back");
            assertEquals(ToolsActivity.class, screen());
        }
    }

    @Test
    public void backupZipsPrefsAndDatabasesOffersChooserAndEndsTheBanner() throws Exception {
        Application app = start();
        // Six updates since the last backup; after the restart the backup banner button is there
        // to click.
        for (int i = 0; i < 6; i++) WineDb.incrementUpdatesSinceLastBackup(app);
        step("restart", "click:btn_make_backup", "click:button_make_database_backup");
        // The zip's name ends with " Backup ", today's date as WsDate formats it, and .wsctry.
        File[] zips = app.getExternalFilesDir(null).listFiles((dir, n) -> n.endsWith(" Backup " + new WsDate().format() + ".wsctry"));
        try (ZipFile z = new ZipFile(zips[0])) {
            // The preferences, the wine database and the images are each stored as a named entry.
            for (String e : new String[] {"SHARED_PREFS", DbHelper.DATABASE_NAME, "IMAGES"}) assertNotNull(e, z.getEntry(e));
        }
        // Accepting the chooser result returns to the main screen, resets the counter to zero and
        // hides the banner.
        step("result:OK");
        assertEquals(WineSecretaryActivity_.class, screen());
        assertEquals(0, WineDb.getUpdatesSinceLastBackup(app));
        assertFalse(mApp.view("btn_make_backup").isShown());
    }

    @Test
    public void restoreBringsBackTastingsImagesAndPreferences() throws Exception {
        Application app = start();
        addTasting("Chablis", "2015");
        String wineId = WineDb.getTastingById(app, WineDb.getTastingGuids("DELETED = 0", null).get(0)).getWineId();
        // Three bytes are enough to be counted as one stored image.
        ImageDb.getInstance(app).insertReplaceImage(mApp.current(), wineId, ImageDb.ImageSide.FRONT, new byte[] {1, 2, 3});
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("test.marker", "kept").commit();
        step("menu:menu_utilities", "item:list=0", "click:button_make_database_backup", "result:OK", "back", "back");
        // A new phone: no databases, no preferences; the backup file is opened with the app.
        app.deleteDatabase(WineDb.getDatabaseName());
        app.deleteDatabase(ImageDb.getInstance(app).getDatabaseName());
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        // Opening the backup file through a view step brings up the restore screen.
        step("view:" + external(".wsctry")[0]);
        assertEquals(RestoreActivity_.class, screen());
        step("dialog:positive", "view:" + csv("#  a comment\n"), "back"); // away and back: no second restore
        assertEquals(app.getString(R.string.restore_succesfull), dialogText());
        step("dialog:positive");
        assertEquals(WineSecretaryActivity_.class, screen());
        // The tasting, the image and the preference key all come back.
        assertEquals(1, WineDb.getTastingGuids("DELETED = 0", null).size());
        assertTrue(text("group_title").endsWith(" 1")); // My wines, one tasting
        assertEquals(1, ImageDb.getInstance(app).getImageIds(null, null).size());
        assertEquals("kept", PreferenceManager.getDefaultSharedPreferences(app).getString("test.marker", null));
    }

    @Test
    public void restoreOfAFileThatIsNotABackupSaysItCannotBeRead() throws Exception {
        Application app = start();
        // A .wsctry file that is not a zip gives the unreadable-backup message.
        step("back", "view:" + Files.write(File.createTempFile("notes", ".wsctry").toPath(), "not a zip".getBytes()), "dialog:positive");
        assertEquals(app.getString(R.string.unreadable_backup_message), dialogText());
    }

    @Test
    public void exportWritesCommentsExampleHeaderAndOneRowPerTastingThenNamesTheFile() throws Exception {
        Application app = start();
        addTasting("Chablis", "2015");
        step("menu:menu_utilities", "item:list=2", "click:mActionButton");
        File file = external(".csv")[0];
        List<String> lines = Files.readAllLines(file.toPath());
        String id = WineDb.getTastingGuids("DELETED = 0", null).get(0);
        // Each of the n instruction lines is written as a quoted comment starting with a hash and
        // two spaces; the example NEW row, one more comment line and the single tasting follow,
        // giving n + 3 lines.
        int n = app.getResources().getStringArray(R.array.mImportInstructions).length;
        for (int i = 0; i < n; i++) assertTrue(lines.get(i).startsWith("\"#  "));
        assertTrue(lines.get(n).startsWith("\"# NEW\","));
        assertTrue(lines.get(n + 1).startsWith("\"# "));
        // The row starts and ends with the tasting id and holds the year, the producer, the price
        // with two decimals, two false flags and today's date.
        assertEquals("\"" + id + "\",\"2015\",\"Chablis\",\"\",\"\",\"\",\"12.50\",\"\",\"\",\"\",\"\",\"\",\"\",\"false\",\"false\",\"\",\"\",\"\",\""
                + new WsDate().format() + "\",\"" + id + "\"", lines.get(n + 2));
        assertEquals(n + 3, lines.size());
        step("result:OK");
        // Once the chooser result comes back, the dialog names the created file.
        assertEquals(app.getString(R.string.A_file_named_x_has_been_created, file.getName()), dialogText());
    }

    @Test
    public void importOfAnEditedExportAsksForThePurchaseAndABackupThenAppliesTheChanges() throws Exception {
        Application app = start();
        addTasting("Chablis", "2015");
        step("menu:menu_utilities", "item:list=2", "click:mActionButton", "result:OK", "dialog:positive");
        String id = WineDb.getTastingGuids("DELETED = 0", null).get(0);
        // Changing 2015 to 2016 in the export and appending one NEW row gives one change and one
        // new wine, as counts shows.
        String text = new String(Files.readAllBytes(external(".csv")[0].toPath()), StandardCharsets.UTF_8).replace("\"2015\"", "\"2016\"")
                + "NEW,2018,Barolo,Riserva,RED,,30,2,Italy,,,,4,false,false,,,14,2020-05-01,NEW\n";
        step("view:" + csv(text));
        assertEquals("0,0,1,1,0", counts());
        // Filter item 3 shows only the new rows: Barolo but not Chablis.
        step("item:mRowFilter=3");
        assertTrue(html("mPreview").contains("Barolo"));
        assertFalse(html("mPreview").contains("Chablis"));
        // Before the purchase, the action button offers to buy.
        assertEquals(app.getString(R.string.Buy_import), text("mActionButton"));
        step("click:mActionButton");
        assertEquals(PurchaseActivity_.class, screen());
        // Purchasing is allowed only now, after the purchase screen has opened.
        IabHelper.setTestPurchasable(true);
        step("click:doPurchase");
        assertEquals(ImportActivity_.class, screen());
        step("click:mActionButton"); // a tasting was added since the last backup
        assertEquals(app.getString(R.string.To_make_sure_you_dont_lose_your_data_you_need_to_make_a_backup_before_importing), dialogText());
        // After the backup, the same button runs the import.
        step("dialog:positive", "click:button_make_database_backup", "result:OK", "click:mActionButton");
        assertEquals(app.getString(R.string.Import_successful), ShadowToast.getTextOfLatestToast());
        assertEquals(WineSecretaryActivity_.class, screen());
        // The existing tasting took the change, and the new row added a second tasting.
        assertEquals("2016", WineDb.getTastingById(app, id).getWine().getYear());
        assertEquals(2, WineDb.getTastingGuids("DELETED = 0", null).size());
    }

    @Test
    public void previewRulesCommentsAfterAByteOrderMarkErrorsBlockTheImport() throws Exception {
        start();
        // A leading byte order mark still lets the first line be read as a comment, so only the
        // Barolo row counts, as new.
        step("view:" + csv("\uFEFF#  a comment\nNEW,2018,Barolo,Riserva,RED,,30,2,Italy,,,,4,false,false,,,14,2020-05-01,NEW\n"));
        assertEquals("0,0,1,0,0", counts());
        assertEquals(View.VISIBLE, mApp.view("mActionButton").getVisibility());
        String barolo = "NEW,2019,Barolo,Riserva,RED,,30,2,Italy,,,,4,false,false,,,14,2020-05-01,NEW\n";
        // The errors are the unknown-id row, the year-1800 row and the repeated 2019 row, leaving
        // one new row.
        step("back", "view:" + csv("unknownId,2018,Barolo\nNEW,1800,Barolo,Riserva,RED,,30,2,Italy,,,,4,false,false,,,14,2020-05-01,NEW\n" + barolo + barolo));
        assertEquals("3,0,1,0,0", counts()); // the second of two equal new wines is a duplicate
        // Any error hides the action button, and the cancel button then reads OK.
        assertEquals(View.GONE, mApp.view("mActionButton").getVisibility());
        assertEquals(mApp.current().getString(android.R.string.ok), text("mCancelButton"));
    }

    @Test
    public void howToImportPageLinksPricesSendsFeedbackAndRunsStepOne() throws Exception {
        Application app = start();
        step("menu:menu_utilities", "item:list=3");
        WebView page = (WebView) mApp.view("mWhyImportAnswer");
        String html = html("mWhyImportAnswer");
        assertTrue(html.contains(app.getString(R.string.why_import_answer)));
        // The page HTML ends with the footer file read from the source tree.
        assertTrue(html.endsWith(new String(Files.readAllBytes(new File("src/main/res/raw/html_footer.html").toPath()), StandardCharsets.UTF_8)));
        // Calling the page's client directly with the import:prices URL opens the purchase screen.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "import:prices");
        mApp.idle();
        assertEquals(PurchaseActivity_.class, screen());
        step("back");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Standard output is captured so the mailto link from feedback can be checked, and it is
        // restored in finally.
        System.setOut(new PrintStream(out));
        try {
            step("click:send_feedback");
        } finally {
            System.setOut(stdout);
        }
        assertTrue(out.toString().contains("mailto:"));
        // Step one is started, the screen is rotated, then the result arrives; the step-two dialog
        // still appears and the button stays disabled.
        step("click:action_button", "rotate", "result:OK");
        assertEquals(app.getString(R.string.Now_you_can_start_step_2, external(".csv")[0].getName()), dialogText());
        assertFalse(mApp.view("action_button").isEnabled());
        // List item 1 is the restore how-to page, and its OK button returns to ToolsActivity.
        step("dialog:positive", "back", "item:list=1", "click:mOkButton");
        assertEquals(ToolsActivity.class, screen());
    }

    @Test
    public void withoutExternalStorageBackupShowsItsDialogAndExportItsToast() throws Exception {
        Application app = start();
        // External storage is reported as removed for the rest of this test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        step("menu:menu_utilities", "item:list=0", "click:button_make_database_backup");
        assertEquals(app.getString(R.string.sd_card_not_available), dialogText());
        step("dialog:positive", "back", "item:list=2", "click:mActionButton");
        assertEquals(app.getString(R.string.sd_card_not_available), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exportErrorShowsTheErrorDialogOnTheScreenTheUserIsOn() throws Exception {
        Application app = start();
        File notADir = File.createTempFile("sdcard", ".txt");
        // With the public directory pointed at a plain file, the export fails.
        ShadowEnvironment.setExternalStoragePublicDirectory(notADir.toPath());
        step("menu:menu_utilities", "item:list=2", "click:mActionButton");
        assertEquals(app.getString(R.string.dialog_error_title), shadowOf((AlertDialog) mApp.dialog()).getTitle());
        // Step one of the how-to page also exports, so its error dialog appears on that screen.
        step("dialog:positive", "back", "item:list=3", "click:action_button");
        assertEquals(ImportHowToActivity_.class, screen());
        assertEquals(app.getString(R.string.dialog_error_title), shadowOf((AlertDialog) mApp.dialog()).getTitle());
    }
}

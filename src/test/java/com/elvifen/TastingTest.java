/*
 * Runs the tasting screens end to end through an AppDriver: adding a wine, reading it on the
 * details screen, editing, copying, deleting, label photos and the bottle counter. Each test calls
 * start for a new driver, sends step strings and checks the visible text. It also queries WineDb
 * and ImageDb directly through the Robolectric application context to confirm what was stored.
 * addWine bundles the add, the edit steps and the save, and returns the id shown on the details
 * screen. Native graphics mode is on, so the PNG written by labelFile decodes with its real pixel
 * size.
 */
package com.elvifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.elvifen.ImageDb.ImageSide;
import com.elvifen.dev.AppDriver;
import com.velrevel.utils.android.CurrencyHelper;
import com.velrevel.utils.android.SharedPrefUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class TastingTest {

    /**
     * Set by start, so every helper below needs start to have run first.
     */
    private AppDriver mApp;

    /** Starts the app from the launcher and closes the welcome dialog. */
    private void start() throws Exception {
        mApp = new AppDriver();
        mApp.start();
        mApp.step("dialog:positive");
    }

    private void steps(String... steps) throws Exception {
        // Steps run in order and stop at the first one that throws.
        for (String s : steps) mApp.step(s);
    }

    private String text(String id) {
        return ((TextView) mApp.view(id)).getText().toString();
    }

    private boolean shown(String id) {
        // isShown is true only when the view and all of its ancestors are visible, so a hidden
        // parent section also counts as not shown.
        return mApp.view(id).isShown();
    }

    /** Adds a wine from the main screen with the given steps on the edit screen; returns the tasting id. */
    private String addWine(String... edits) throws Exception {
        mApp.step("menu:menu_add");
        steps(edits);
        mApp.step("menu:menu_save");
        assertEquals(TastingDetailsActivity_.class, mApp.current().getClass());
        // Reads the id from the activity's field once the save has reached the details screen.
        return ((TastingDetailsActivity) mApp.current()).mTastingId;
    }

    private static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    private static WsTasting tasting(String id) {
        // Reads the stored record directly, without going through the UI.
        return WineDb.getTastingById(ctx(), id);
    }

    private static File labelFile() throws Exception {
        // Writes a real PNG to the cache folder, so it can be returned as a photo result; at 60 by
        // 40 it is wider than tall, which the rotation check relies on.
        File f = new File(ctx().getCacheDir(), "label.png");
        Bitmap b = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff800020);
        try (FileOutputStream o = new FileOutputStream(f)) {
            // PNG is lossless, so the quality argument has no effect here.
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        return f;
    }

    @Test
    public void addTastingWithEveryFieldShowsItInDetails() throws Exception {
        start();
        // Grape 2 gets percentage 0 and grape 3 gets none, so both empty-percentage cases are
        // checked below.
        steps("menu:menu_add", "type:mProducer=Chateau Test", "type:mDesignation=Grand Vin", "type:mYear=2015",
                "item:mType=1", "type:mRegionView=France > Bordeaux", "type:wine_detail_grape1=Merlot",
                "type:wine_detail_grape_percentage1=60", "type:wine_detail_grape2=Cabernet Franc",
                "type:wine_detail_grape_percentage2=0", "type:wine_detail_grape3=Malbec",
                "type:mAlcoholPercentageView=13.5", "type:mPrice=25.5", "type:mBottleCount=6",
                "type:mDrinkStart=2020", "type:mPublicNotes=Dark fruit", "type:mPrivateNotes=Gift",
                "click:mBuyList", "click:mTastingDateView");
        ((DatePickerDialog) mApp.dialog()).updateDate(2024, 2, 5);
        // updateDate takes a zero-based month, so 2 is March, which shows below as 2024-03-05.
        mApp.step("dialog:positive");
        mApp.step("rate:mRating=4.5");
        mApp.step("menu:menu_save");

        assertEquals("Wine saved", ShadowToast.getTextOfLatestToast());
        // The name joins year, producer and designation with spaces.
        assertEquals("2015 Chateau Test Grand Vin", text("mWineNameView"));
        assertEquals("France > Bordeaux", text("mRegionView"));
        // 25.5 is shown with two decimals in the default currency format.
        assertEquals("$25.50", text("mPriceView"));
        assertEquals(4.5f, ((RatingBar) mApp.view("mRatingView")).getRating(), 0.01);
        assertEquals("2024-03-05", text("mTastingDateView"));
        assertEquals("Merlot", text("mGrapeView1"));
        assertEquals("60%", text("mGrapePercentageView1"));
        assertEquals("", text("mGrapePercentageView2")); // a 0 percentage shows nothing
        assertEquals("", text("mGrapePercentageView3"));
        assertEquals("Alcohol 13.5%", text("mAlcoholPercentageView"));
        // Only a start year was given, so the end shows as a question mark.
        assertEquals("2020-?", text("mDrinkYears"));
        assertEquals("6", text("mBottleCountView"));
        assertEquals("Dark fruit", text("mPublicNotesView"));
        assertEquals("Gift", text("mPrivateNotesView"));
        assertTrue(((CheckBox) mApp.view("mBuyList")).isChecked());
        assertFalse(((CheckBox) mApp.view("mWishList")).isChecked());
        // Item 1 of the type list is stored as RED; this is checked in the database, not on
        // screen.
        assertEquals(WineType.RED, tasting(((TastingDetailsActivity) mApp.current()).mTastingId).getWine().getWineType());
    }

    @Test
    public void searchPrefillsCancelSavesNothingAndAnUnparseablePriceIsDropped() throws Exception {
        start();
        // The search text is split into fields of the new wine: year, grape, region and producer,
        // as the assertions below show.
        steps("type:mSearchBox=2010 Merlot Bordeaux Petrus", "menu:menu_add");
        assertEquals("2010", text("mYear"));
        assertEquals("Merlot", text("wine_detail_grape1"));
        assertEquals("France > Bordeaux", text("mRegionView"));
        assertEquals("Petrus", text("mProducer").trim());
        // Cancel returns to the main screen without saving, which the zero tasting count confirms.
        steps("menu:menu_cancel", "click:mSearchClear");
        assertEquals(WineSecretaryActivity_.class, mApp.current().getClass());
        assertEquals(0, WineDb.getTastingCount());

        steps("menu:menu_add", "type:mProducer=Comma price");
        ((TextView) mApp.view("mPrice")).setText("12,50"); // pasted: typing filters the comma out
        mApp.step("menu:menu_save");
        String id = ((TastingDetailsActivity) mApp.current()).mTastingId;
        // A price written with a decimal comma cannot be parsed, so it is stored as null and the
        // wine is still saved.
        assertNull(tasting(id).getPrice());
        assertEquals("", text("mPriceView"));
        assertEquals(1, WineDb.getTastingCount());
    }

    @Test
    public void editShowsTheChangeInDetailsAndListAndCountsAnUpdate() throws Exception {
        start();
        String id = addWine("type:mProducer=Chateau Edit", "type:mPublicNotes=Velvety", "type:mPrice=10");
        // Taken after the first save, so the edit's save must raise it by exactly one.
        long updates = WineDb.getUpdatesSinceLastBackup(ctx());
        mApp.step("menu:menu_edit");
        assertEquals("Chateau Edit", text("mProducer"));
        assertEquals("10", text("mPrice"));
        MultiAutoCompleteTextView notes = (MultiAutoCompleteTextView) mApp.view("mPublicNotes");
        boolean suggested = false;
        // Walks the suggestion adapter looking for the note saved just before.
        for (int i = 0; i < notes.getAdapter().getCount(); i++) suggested |= "Velvety".equals(notes.getAdapter().getItem(i));
        assertTrue("own notes are suggested", suggested);
        steps("type:mDesignation=Reserve", "type:mPrice=12.5", "menu:menu_save");

        assertEquals(id, ((TastingDetailsActivity) mApp.current()).mTastingId);
        // No year was typed, so the name starts with a space: year, producer and designation are
        // joined even when the year is empty.
        assertEquals(" Chateau Edit Reserve", text("mWineNameView"));
        assertEquals("$12.50", text("mPriceView"));
        assertEquals(updates + 1, WineDb.getUpdatesSinceLastBackup(ctx()));
        assertEquals(1, WineDb.getTastingCount());
        steps("menu:menu_edit", "type:mRegionView=Rioja", "type:mPrivateNotes=Gift", "type:wine_detail_grape1=Tempranillo",
                "type:mAlcoholPercentageView=14", "click:onIncrementBottleCount", "back"); // the bottle tap saves every field
        // Each field typed before the bottle tap is shown on details, so leaving with back did not
        // lose them.
        for (String v : new String[] {"mRegionView", "mPrivateNotesView", "mGrapeView1", "mAlcoholPercentageView"}) assertTrue(v, shown(v));
        // Item 0 opens the saved-wines group, whose result row then shows the new designation.
        steps("back", "item:mExpandableList=0");
        assertEquals(WineSecretaryActivity_.class, mApp.current().getClass());
        assertTrue(((TextView) mApp.current().findViewById(R.id.mSearchResult).findViewById(R.id.mWineNameView))
                .getText().toString().contains("Reserve"));
    }

    @Test
    public void copyWineClearsTastingFieldsCopiesLabelsAndAsksOnce() throws Exception {
        start();
        File label = labelFile();
        // The picked file becomes the front label of the wine being edited.
        steps("menu:menu_add", "type:mProducer=Chateau Copy", "type:mPrice=9", "type:mBottleCount=4",
                "type:mPublicNotes=Fresh", "click:mPickPicture", "result:OK=" + label);
        // Read before saving, to compare with the copy's wine id.
        String wineId = ((EditTastingActivity) mApp.current()).mWineId;
        mApp.step("menu:menu_save");
        String id = ((TastingDetailsActivity) mApp.current()).mTastingId;
        // hide_dialog is ticked on the copy dialog before it is confirmed.
        steps("click:copyWine", "click:hide_dialog", "dialog:positive");
        EditTastingActivity copy = (EditTastingActivity) mApp.current();
        // The copy is a new wine: the producer is kept, while price, bottles, notes and rating are
        // cleared, and the front label is copied under the new id.
        assertNotEquals(wineId, copy.mWineId);
        assertEquals("Chateau Copy", text("mProducer"));
        assertEquals("", text("mPrice"));
        assertEquals("", text("mBottleCount"));
        assertEquals("", text("mPublicNotes"));
        assertEquals(0f, ((RatingBar) mApp.view("mRating")).getRating(), 0);
        assertNotNull(ImageDb.getImage(ctx(), copy.mWineId, ImageSide.FRONT, 100));
        assertTrue(shown("wine_detail_photo_image"));
        mApp.step("menu:menu_save");
        // Saving the copy creates a second tasting with its own id.
        assertNotEquals(id, ((TastingDetailsActivity) mApp.current()).mTastingId);
        assertTrue(shown("mFrontPhoto"));

        mApp.step("click:copyWine"); // "don't show again" was ticked
        assertEquals(EditTastingActivity_.class, mApp.current().getClass());
    }

    @Test
    public void detailsFormatListsShareDeleteAndMenus() throws Exception {
        start();
        CurrencyHelper currency = Factory.instance().getCurrencyHelper();
        // The currency preference is set to the German locale before the add, so 25.5 is shown as
        // 25,50, a no-break space and the euro sign.
        SharedPrefUtils.setString(ctx(), currency.getCurrencyPrefString(), CurrencyHelper.getCurrencyLocaleString(Locale.GERMANY));
        currency.updateCurrencyPref();
        String id = addWine("type:mProducer=Weingut", "type:mYear=2019", "type:mPrice=25.5", "type:mDrinkEnd=2030",
                "type:mPublicNotes=Crisp");
        assertEquals("25,50\u00a0€", text("mPriceView"));
        assertEquals("?-2030", text("mDrinkYears"));
        // With no grapes and no private notes, those sections are hidden.
        assertFalse(shown("mGrapeTable"));
        assertFalse(shown("mPrivateNotesLabelView"));

        mApp.step("click:mWishList");
        assertTrue(tasting(id).getWine().isWishListed());
        mApp.step("menu:menu_share");
        // Share starts a chooser whose EXTRA_INTENT holds the real ACTION_SEND intent.
        Intent send = mApp.outside().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // There are two spaces after the producer, because the empty designation still takes its
        // slot.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("2019 Weingut  25,50"));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Crisp. "));

        mApp.step("menu:menu_edit");
        assertEquals("Weingut", text("mProducer"));
        // Add from the details screen opens an empty edit screen, not a copy of this wine.
        steps("back", "menu:menu_add");
        assertEquals("", text("mProducer"));
        // The negative answer keeps the tasting; the positive one marks it deleted, and
        // getTastingById still finds it.
        steps("back", "menu:menu_delete", "dialog:negative");
        assertFalse(tasting(id).isDeleted());
        steps("menu:menu_delete", "dialog:positive");
        assertTrue(tasting(id).isDeleted());
        assertEquals(0, WineDb.getTastingCount());
        assertEquals(WineSecretaryActivity_.class, mApp.current().getClass());

        // Home from the details screen goes back to the main screen.
        steps("menu:menu_add", "type:mProducer=Up", "menu:menu_save", "menu:home");
        assertEquals(WineSecretaryActivity_.class, mApp.current().getClass());
    }

    @Test
    public void labelPhotosTakePickRotateZoomRemove() throws Exception {
        start();
        File label = labelFile();
        // The picture taken is the 60 by 40 file, so the stored front image is wider than tall.
        steps("menu:menu_add", "type:mProducer=Chateau Label", "click:mTakePicture", "result:OK=" + label);
        String wineId = ((EditTastingActivity) mApp.current()).mWineId;
        Bitmap front = ImageDb.getImage(ctx(), wineId, ImageSide.FRONT, 120).getBitmap();
        assertTrue(front.getWidth() > front.getHeight());
        assertTrue(shown("wine_detail_photo_image"));

        mApp.step("click:mRotatePhoto");
        front = ImageDb.getImage(ctx(), wineId, ImageSide.FRONT, 120).getBitmap();
        assertTrue("rotated by 90 degrees", front.getHeight() > front.getWidth());

        // The slash path clicks mPickPicture inside the back photo layout, not the front one.
        mApp.step("click:mBackPhotoLayout/mPickPicture");
        mApp.step("result:OK=" + label);
        assertNotNull(ImageDb.getImage(ctx(), wineId, ImageSide.BACK, 120));

        mApp.step("click:wine_detail_photo_image");
        assertEquals(WineImageActivity.class, mApp.current().getClass());
        assertNotNull(((ImageView) mApp.view("wine_image")).getDrawable());
        assertEquals("Pinch to zoom", ShadowToast.getTextOfLatestToast());
        mApp.step("back");

        // Removing asks first; after the positive answer the back image is gone from ImageDb and
        // its frame is hidden.
        mApp.step("click:mBackPhotoLayout/mRemovePicture");
        mApp.step("dialog:positive");
        assertNull(ImageDb.getImage(ctx(), wineId, ImageSide.BACK, 120));
        assertFalse(mApp.view("mBackPhotoLayout/wine_detail_photo_frame").isShown());

        mApp.step("menu:menu_save");
        assertTrue(shown("mFrontPhoto"));
        assertFalse(shown("mBackFrame"));
        // Opening a back image that does not exist shows the unknown wine type drawable instead.
        mApp.current().startActivity(WineImageActivity.wineImageIntent(mApp.current(), wineId, ImageSide.BACK));
        mApp.idle();
        assertEquals(R.drawable.wine_type_unknown,
                shadowOf(((ImageView) mApp.view("wine_image")).getDrawable()).getCreatedFromResId());
        steps("back", "back", "item:mExpandableList=0");
        // The main list row shows a thumbnail taken from the front label.
        assertNotNull(((ImageView) mApp.current().findViewById(R.id.mLabelThumbnail)).getDrawable());
    }

    @Test
    public void bottleCountPlusMinusStaysInRangeAndNeedsCellarAccess() throws Exception {
        start();
        // Decrementing at zero shows a warning and saves nothing, so there is still no tasting.
        steps("menu:menu_add", "type:mProducer=Chateau Count", "click:onDecrementBottleCount");
        assertEquals("There are no bottles to remove", ShadowToast.getTextOfLatestToast());
        assertEquals(0, WineDb.getTastingCount());
        // Two increments and one decrement leave 1.
        steps("click:onIncrementBottleCount", "click:onIncrementBottleCount", "click:onDecrementBottleCount");
        assertEquals("1", text("mBottleCount"));
        assertEquals(1, WineDb.getTastingCount()); // each change is saved at once
        // With 999 typed, an increment leaves the count unchanged.
        steps("type:mBottleCount=999", "click:onIncrementBottleCount");
        assertEquals("999", text("mBottleCount"));
        steps("type:mBottleCount=1", "menu:menu_save");
        String id = ((TastingDetailsActivity) mApp.current()).mTastingId;

        // On the details screen, a tap on the count opens the dialog with increment and decrement
        // buttons; mBottleImageView opens the same dialog.
        steps("click:mBottleCount", "click:increment_bottle_count");
        assertEquals("2", text("mBottleCountView"));
        steps("click:mBottleImageView", "click:decrement_bottle_count", "click:mBottleCount", "click:decrement_bottle_count");
        // The count is stored as a string, so 2 minus two gives "0".
        assertEquals("0", tasting(id).getWine().getBottleCount());
        steps("click:mBottleCount", "click:decrement_bottle_count");
        assertEquals("There are no bottles to remove", ShadowToast.getTextOfLatestToast());
        assertEquals("0", text("mBottleCountView"));

        // After the free trial ends, the bottle-count controls on both screens open
        // AboutDetailsActivity_ instead of changing the count.
        steps("menu:menu_end_free_trial", "click:mBottleCount");
        assertEquals(AboutDetailsActivity_.class, mApp.current().getClass());
        steps("back", "menu:menu_edit", "click:onIncrementBottleCount");
        assertEquals(AboutDetailsActivity_.class, mApp.current().getClass());
        steps("back", "click:mBottleCount"); // the field itself pitches too
        assertEquals(AboutDetailsActivity_.class, mApp.current().getClass());
    }
}

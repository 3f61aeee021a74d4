/*
 * Robolectric tests that drive the app through AppDriver steps to build a tasting and open its
 * Facebook share screen. They check the title and message built from the tasting and the include
 * boxes, and that hidden views stay hidden. They also cover the friend row's login, picker and
 * summary text, and the share menu's login and error dialogs. Sessions opened with a test token
 * are closed after each test.
 */
package com.elvifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elvifen.dev.AppDriver;
import com.elvifen.facebook.FbShareActivity;
import com.elvifen.facebook.PickerActivity;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FacebookShareTest {

    /**
     * JUnit makes a new instance per test, so each test gets its own driver.
     */
    private final AppDriver mDriver = new AppDriver();

    @After
    public void closeSession() {
        // The SDK keeps the active session in a static and its token in a cache: the next test starts logged out.
        if (Session.getActiveSession() != null) Session.getActiveSession().closeAndClearTokenInformation();
        // Clearing the active session as well leaves no session for the next test.
        Session.setActiveSession(null);
    }

    /** Adds a tasting on the edit screen, with a front label photo if asked, and opens its share screen. */
    private void shareScreen(boolean full) throws Exception {
        mDriver.start();
        mDriver.step("menu:menu_add");
        mDriver.step("type:mProducer=Chateau Test");
        mDriver.step("type:mDesignation=Reserve");
        mDriver.step("type:mYear=2010");
        if (full) {
            ((Spinner) mDriver.view("mType")).setSelection(1);
            mDriver.step("rate:mRating=4.5");
            for (String s : new String[] {"mRegionView=Bordeaux", "wine_detail_grape1=Merlot", "mAlcoholPercentageView=13.5",
                    "mPrice=12", "mDrinkStart=2015", "mDrinkEnd=2020", "mPublicNotes=Dark fruit"}) {
                mDriver.step("type:" + s);
            }
            // A 64 by 48 PNG written to the cache dir stands for the front label photo.
            File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "label.png");
            android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888);
            try (FileOutputStream o = new FileOutputStream(photo)) {
                b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, o);
            }
            mDriver.step("click:mTakePicture");
            // The photo's path comes back as the camera's OK result.
            mDriver.step("result:OK=" + photo);
        } else {
            mDriver.step("rate:mRating=3");
        }
        mDriver.step("menu:menu_save");
        // Saving first, so the share screen has a stored tasting to show.
        mDriver.step("click:mFacebookShare");
        assertEquals(FbShareActivity.class, mDriver.current().getClass());
    }

    private String text(String id) {
        return ((TextView) mDriver.view(id)).getText().toString();
    }

    private String dialogMessage() {
        return ((TextView) mDriver.dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * The token expires in one hour, holds only the given permissions, and no callback is passed.
     */
    private static void openSession(String... permissions) {
        Session.openActiveSessionWithAccessToken(RuntimeEnvironment.getApplication(), AccessToken.createFromExistingAccessToken(
                "token", new Date(System.currentTimeMillis() + 3600_000), null, AccessTokenSource.TEST_USER, Arrays.asList(permissions)), null);
    }

    @Test
    public void shareScreenShowsLabelTitleAndMessageOfCheckedBoxes() throws Exception {
        shareScreen(true);
        assertTrue(((ImageView) mDriver.view("mFrontPhoto")).getDrawable() != null);
        // Year, producer and designation, with two spaces before the designation.
        assertEquals("2010 Chateau Test  Reserve", text("title"));
        String notes = "2010 Chateau Test  Reserve\n\nIt's a Red wine, I rate it 4.5 stars!\n\nMade with: Merlot\n\nProduced in: Bordeaux"
                + "\n\nMy tasting notes:\nDark fruit\n\n13.5% alc., Drink 2015-2020";
        assertEquals(notes, text("message"));
        // Checking the price box appends the price as its own paragraph.
        mDriver.step("click:mIncludePrice");
        assertEquals(notes + "\n\nPrice: $12", text("message"));
        // Unchecking the tasting notes box drops every paragraph but the price.
        mDriver.step("click:mIncludeTastingNotes");
        assertEquals("Price: $12", text("message"));
        // Unchecking the title box empties the title.
        mDriver.step("click:mIncludeTitle");
        assertEquals("", text("title"));
    }

    @Test
    public void withoutLabelOrPriceTheirViewsAreHiddenAndLowRatingEndsWithFullStop() throws Exception {
        shareScreen(false);
        // No photo and no price, so their views are GONE.
        assertEquals(View.GONE, mDriver.view("mFrontPhoto").getVisibility());
        assertEquals(View.GONE, mDriver.view("mIncludePrice").getVisibility());
        // A rating of 3 ends with a full stop, where 4.5 above ends with "!".
        assertEquals("2010 Chateau Test  Reserve\n\nI rate it 3 stars.", text("message"));
    }

    @Test
    public void peopleRowShowsLoginWithoutSessionAndPickedFriendsWithOne() throws Exception {
        shareScreen(false);
        // Without a session the row opens the login screen instead of the picker.
        mDriver.step("click:fb_list_row");
        assertTrue(mDriver.view("com_facebook_usersettingsfragment_login_button").isShown());
        mDriver.step("back");
        // A session with no permissions is enough to open the picker.
        openSession();
        mDriver.step("click:fb_list_row");
        assertEquals(PickerActivity.class, mDriver.current().getClass());
        mDriver.step("click:com_facebook_picker_done_button"); // the friend list could not load: nothing picked
        // An empty selection keeps the prompt text.
        assertEquals("Who were you with?", text("text2"));
        List<GraphUser> users = new ArrayList<>();
        for (String name : new String[] {"Ann", "Bob", "Cy", "Di"}) {
            users.add(GraphObject.Factory.create(GraphUser.class));
            users.get(users.size() - 1).setName(name);
            // The third user is added without a pick, so the next pass hands over all four.
            if (users.size() == 3) continue;
            // The picker hands its selection over as its Done button does, the list being unreachable here.
            mDriver.step("click:fb_list_row");
            Activity picker = mDriver.current();
            ((ElvifenApplication) picker.getApplication()).setSelectedUsers(new ArrayList<>(users));
            picker.setResult(Activity.RESULT_OK);
            picker.finish();
            // Lets the result reach the share screen before the row text is read.
            mDriver.idle();
            // One name, two names, or the first name plus the count of the others.
            assertEquals(users.size() == 1 ? "With Ann" : users.size() == 2 ? "With Ann and Bob" : "With Ann and 3 others", text("text2"));
        }
    }

    @Test
    public void shareMenuShowsLoginWithoutSessionAndErrorDialogWhenTheBatchFails() throws Exception {
        shareScreen(true);
        // With no session the share menu also goes to the login screen.
        mDriver.step("menu:menu_fb_share");
        assertTrue(mDriver.view("com_facebook_usersettingsfragment_login_button").isShown());
        mDriver.step("back");
        // Posting needs the publish_actions permission.
        openSession("publish_actions");
        mDriver.step("menu:menu_fb_share");
        // With a session but no reachable service, the share reports an unexpected error.
        assertTrue(dialogMessage(), dialogMessage().startsWith("Unexpected error: "));
        // Closes the error dialog before the next share attempt.
        mDriver.step("dialog:positive");
        // With no active network, sharing stops with the no-connection message.
        shadowOf((ConnectivityManager) mDriver.current().getSystemService(Activity.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        mDriver.step("menu:menu_fb_share");
        assertEquals("No Internet connection.", dialogMessage());
    }
}

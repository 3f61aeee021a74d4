/*
 * Shows one tasting's details from the local database, lets the user change its wine's bottle
 * count, buy and wish flags, and copy, share, edit or delete it. onStart loads the tasting by the
 * id passed as an intent extra, and bind copies it into the injected views. Actions that change
 * stored data either rebind afterwards or finish the activity. mTasting holds the last loaded
 * tasting, and the click handlers read its wine id. Delete confirmation comes back through the
 * ISimpleDialogListener callbacks. Copy confirmation goes through the nested
 * WineDuplicationDialog, which calls back into duplicateWine.
 */
package com.elvifen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.velrevel.utils.android.AndroidUtilities;
import com.velrevel.utils.android.LogUtils;
import com.velrevel.utils.android.SharedPrefUtils;
import com.elvifen.facebook.FbShareActivity;

import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.tasting_details)
public class TastingDetailsActivity extends BaseActivity implements BottleCountMenuListener,
    ISimpleDialogListener
{
   private static final String LOG_TAG = LogUtils.getLogTag(TastingDetailsActivity.class);
   /**
    * Tags the delete confirmation dialog. Both dialog callbacks throw IllegalArgumentException for
    * any other request code.
    */
   private static final int DELETE_DIALOG_REQUEST_CODE = 1;
   private static final String TASTING_ID = "TASTING_ID";

   public static void start(Context ctxt, String tastingId)
   {
      ctxt.startActivity(intent(ctxt, tastingId));
   }
   
   /**
    * Builds the intent with the generated TastingDetailsActivity_ builder, so the
    * annotation-generated subclass is the activity that starts.
    */
   public static Intent intent(Context ctxt, String tastingId)
   {
      Intent startIntent = TastingDetailsActivity_.intent(ctxt).get();
      startIntent.putExtra(TASTING_ID, tastingId);
      return startIntent;
   }

   @ViewById TextView mWineNameView;
   @ViewById TextView mRatingCountView;
   @ViewById TextView mTastingDateView;
   @ViewById RatingBar mRatingView;
   @ViewById TextView mPriceView;
   @ViewById TextView mPriceCurrencyView;
   @ViewById View mPrivateNotesLabelView;
   @ViewById TextView mPrivateNotesView;
   @ViewById View mPublicNotesLabelView;
   @ViewById TextView mPublicNotesView;
   @ViewById RatingBar mPriceCategoryView;
   @ViewById TextView mBottleCountView;
   @ViewById ImageView mWineTypeView;
   @ViewById ImageView mFrontPhoto;
   @ViewById ImageView mBackPhoto;
   @ViewById ImageView mBottleImageView;
   @ViewById TextView mRegionView;
   @ViewById TextView mDrinkYearsLabel;
   @ViewById TextView mDrinkYears;
   @ViewById View mGrapeIcon;
   @ViewById TextView mAlcoholPercentageView;
   @ViewById CheckBox mBuyList;
   @ViewById CheckBox mWishList;
   @ViewById View mWinePhotos;
   @ViewById View mFrontFrame;
   @ViewById View mBackFrame;
   @ViewById View mGrapeTable;

   /**
    * Runs once the annotated views are injected, which is before onStart. It must fill the grape
    * row arrays because showGrapesAndAlcohol indexes them on every bind.
    */
   @AfterViews
   void afterViews()
   {
      ActionBar ab = getSupportActionBar();
      ab.setDisplayHomeAsUpEnabled(true);
      mGrapeViews[0] = (TextView) findViewById(R.id.mGrapeView1);
      mGrapeViews[1] = (TextView) findViewById(R.id.mGrapeView2);
      mGrapeViews[2] = (TextView) findViewById(R.id.mGrapeView3);
      mGrapePercentageViews[0] = (TextView) findViewById(R.id.mGrapePercentageView1);
      mGrapePercentageViews[1] = (TextView) findViewById(R.id.mGrapePercentageView2);
      mGrapePercentageViews[2] = (TextView) findViewById(R.id.mGrapePercentageView3);
   }

   @Extra(TASTING_ID)
   String mTastingId;

   private TypedArray mWineTypeDrawables;

   private WsTasting mTasting;

   /**
    * Three fixed rows, so a wine shows at most three grapes.
    */
   private TextView[] mGrapeViews = new TextView[3];

   private TextView[] mGrapePercentageViews = new TextView[3];

   /**
    * Reloads the tasting on every start, so changes made in the edit screen appear when the user
    * comes back here.
    */
   @Override
   protected void onStart()
   {
      super.onStart();
      mTasting = WineDb.getTastingById(this, mTastingId);
      bind(mTasting);
   }

   /**
    * Fills every view from the tasting and its wine. It is called again after each bottle count
    * change, so each view is set explicitly rather than assumed to be in its initial state.
    */
   private void bind(WsTasting tasting)
   {
String wineId = tasting.getWineId();
      WsWine wine = tasting.getWine();
      Resources res = getResources();
      // For an undefined type the image view keeps whatever drawable it already had.
      if (wine.getType() != WineType.UNDEFINED)
      {
// The typed array is obtained, read at the type's spinner position and recycled right away,
// because nothing reads it later.
mWineTypeDrawables = res.obtainTypedArray(R.array.wine_type_drawables_big);
         Drawable wineTypeDrawable = mWineTypeDrawables.getDrawable(wine.getWineType().getSpinnerPosition());
         mWineTypeDrawables.recycle();
         mWineTypeView.setImageDrawable(wineTypeDrawable);
      }
      // Joins year, producer and designation with single spaces, for example "2010 Smith Reserve".
      mWineNameView.setText(wine.getYear() + " " + wine.getProducer() + " " + wine.getDesignation());
bindLabelPhotos(wineId);
      mRatingView.setRating(tasting.getRatingAsFloat());
      mPriceView.setText(Factory.instance().getCurrencyHelper().getFormattedPrice(tasting.getPrice()));
      setOptionalText(mPrivateNotesLabelView, mPrivateNotesView, tasting.getPrivateComments());
      setOptionalText(mPublicNotesLabelView, mPublicNotesView, tasting.getShareableComments());
      mBottleCountView.setText(wine.getBottleCount());
      // A missing start or end year shows "?", so start "2015" with no end shows "2015-?".
      String start = wine.getDrinkStart();
      if (TextUtils.isEmpty(start)) {
         start = "?";
      }
      String end = wine.getDrinkEnd();
      if (TextUtils.isEmpty(end)) {
         end = "?";
      }
      mDrinkYears.setText(start + "-" + end);
      mTastingDateView.setText(tasting.getUserDate().format());
      // The region view is passed as both label and text, so an empty region hides only that one
      // view.
      setOptionalText(mRegionView, mRegionView, wine.getRegion());
      showGrapesAndAlcohol(wine);
      mBuyList.setChecked(wine.isBuyListed());
      mWishList.setChecked(wine.isWishListed());
   }
      
   /**
    * Null or empty text hides both views. Non-empty text sets the text and shows both again, as a
    * rebind may follow one that hid them.
    */
   private void setOptionalText(View label, TextView textView, String text)
   {
      if (TextUtils.isEmpty(text))
      {
         label.setVisibility(View.GONE);
         textView.setVisibility(View.GONE);
      }
      else
      {
         label.setVisibility(View.VISIBLE);
         textView.setVisibility(View.VISIBLE);
textView.setText(text);
      }
   }
   
   /**
    * Shows one row per grape, up to three, plus an alcohol line. The grape table and its icon are
    * hidden only when no grape row and no alcohol line were shown.
    */
   public void showGrapesAndAlcohol(WsWine wine)
   {
boolean visible = false;
      Grapes grapes = wine.getGrapes();
int actualNumberOfGrapes = grapes.size();
// With two grapes, rows 0 and 1 are filled and shown, and row 2 is hidden. Grapes past the third
// are not shown.
for (int i = 0; i < mGrapeViews.length; i++)
      {
if (i < actualNumberOfGrapes)
         {
visible = true;
            mGrapeViews[i].setVisibility(View.VISIBLE);
            mGrapePercentageViews[i].setVisibility(View.VISIBLE);
            GrapePercentage gp = grapes.get(i);
mGrapeViews[i].setText(gp.mName == null ? "" : gp.mName);
// A null or 0 percentage shows blank. Otherwise "%" is appended, e.g. 60 becomes "60%".
if (gp.mPercentage == null || gp.mPercentage == 0)
            {
mGrapePercentageViews[i].setText("");
            }
            else
            {
mGrapePercentageViews[i].setText(gp.mPercentage + "%");
            }
         }
         else
         {
mGrapeViews[i].setVisibility(View.GONE); 
mGrapePercentageViews[i].setVisibility(View.GONE);
         }
      }
      String alcohol = wine.getAlcoholPercentage();
      // Alcohol is shown unless it is empty or exactly "0". For example, "13.5" becomes the
      // Alcohol string, a space, then "13.5%".
      if (!TextUtils.isEmpty(alcohol) && !alcohol.equals("0"))
      {
visible = true;
         mAlcoholPercentageView.setVisibility(View.VISIBLE);
         mAlcoholPercentageView.setText(getResources().getString(R.string.Alcohol) + " "
             + wine.getAlcoholPercentage() + "%"); 
      }
      else
      {
mAlcoholPercentageView.setVisibility(View.GONE);
      }
      // visible is set by any shown grape row or by the alcohol line.
      if (visible == false)
      {
mGrapeTable.setVisibility(View.GONE);
         mGrapeIcon.setVisibility(View.GONE);
      }
      else
      {
         mGrapeTable.setVisibility(View.VISIBLE);
         mGrapeIcon.setVisibility(View.VISIBLE);
      }
   }
   
   private void bindLabelPhotos(String wineId)
   {
// Each label photo is requested at half the display width, for example 540 pixels on a display
// 1080 pixels wide.
int imageWidth = AndroidUtilities.getCurrentDisplayWidth(this) / 2;
      LabelImage frontImage = ImageDb.getImage(this, wineId, ImageDb.ImageSide.FRONT, imageWidth);
LabelImage backImage = ImageDb.getImage(this, wineId, ImageDb.ImageSide.BACK, imageWidth);
// Everything is hidden first, so the photo container appears only when at least one side has an
// image.
mWinePhotos.setVisibility(View.GONE);
mFrontFrame.setVisibility(View.GONE);
mBackFrame.setVisibility(View.GONE);
if (frontImage != null) {
mWinePhotos.setVisibility(View.VISIBLE);
mFrontFrame.setVisibility(View.VISIBLE);
         mFrontPhoto.setImageBitmap(frontImage.getBitmap());
      }
      if (backImage != null) {
mWinePhotos.setVisibility(View.VISIBLE);
mBackFrame.setVisibility(View.VISIBLE);
mBackPhoto.setImageBitmap(backImage.getBitmap());
      }
   }
   
   @Click(R.id.mFrontPhoto)
   public void onFrontPhotoClick()
   {
      startActivity(WineImageActivity.wineImageIntent(this, mTasting.getWineId(), ImageDb.ImageSide.FRONT));
   }
   
   @Click(R.id.mBackPhoto)
   public void onBackPhotoClick()
   {
      startActivity(WineImageActivity.wineImageIntent(this, mTasting.getWineId(), ImageDb.ImageSide.BACK));
   }

   @Click(R.id.mBottleCount)
   public void onBottleCountClick()
   {
      // Passes this activity as the listener, so the menu's increment and decrement choices come
      // back to onIncrementBottleCount and onDecrementBottleCount.
      BottleCountMenu.showBottleCountMenu(this, mBottleCountView, this, mTasting);
   }

   @Click(R.id.mBottleImageView)
   public void onBottleImageClick()
   {
      BottleCountMenu.showBottleCountMenu(this, mBottleCountView, this, mTasting);
   }

   @Click(R.id.copyWine)
   public void onCopyWineClick()
   {
      // The access check is made at the current time. Without access, the about screen opens with
      // the copy-wine option instead of copying.
      if (Factory.instance().getUser().hasCellarAccess(System.currentTimeMillis()))
      {
         startDuplicatingWine();
      }
      else
      {
AboutDetailsActivity.start(this, AboutDetailsActivity.OPTION_COPY_WINE);
      }
   }

   @Click(R.id.mFacebookShare)
   public void onFacebookShare()
   {
      FbShareActivity.start(this, mTastingId);
   }


   /**
    * The count is changed through BottleCountMenu, then the tasting is reloaded by id and rebound
    * so the view shows the stored value.
    */
   @Override
   public void onIncrementBottleCount(WsTasting tasting)
   {
BottleCountMenu.incrementBottleCount(this, tasting);
      mTasting = WineDb.getTastingById(this, mTastingId);
      bind(mTasting);
   }

   @Override
   public void onDecrementBottleCount(WsTasting tasting)
   {
BottleCountMenu.decrementBottleCount(this, tasting);
      mTasting = WineDb.getTastingById(this, mTastingId);
      bind(mTasting);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      getSupportMenuInflater().inflate(R.menu.menu_tasting_details, menu);
      super.onCreateOptionsMenu(menu);
      return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // Any item not handled here goes to the superclass, and its result is returned. The home
      // item goes back to the home screen, as the back key does.
      boolean handled = true;
      switch (item.getItemId())
      {
      case android.R.id.home:
         WineSecretaryActivity.returnToHome(this);
         break;
      case R.id.menu_edit:
         startActivity(EditTastingActivity.editTasting(this, mTastingId));
         break;
      case R.id.menu_delete:
         deleteTasting();
         break;
      case R.id.menu_add:
         startActivity(EditTastingActivity.addTasting(this));
         break;
      case R.id.menu_share:
shareTasting();
         break;
      default:
         handled = super.onOptionsItemSelected( item );
         break;
      }
      return handled;
   }

   /**
    * If the tasting is no longer stored, the activity just closes. Otherwise a cancelable
    * confirmation is shown, and the answer comes back to onPositiveButtonClicked or
    * onNegativeButtonClicked with DELETE_DIALOG_REQUEST_CODE.
    */
   private void deleteTasting()
   {
      if (WineDb.getTastingById(this, mTastingId) == null)
      {
finish();
      }
      else
      {
         SimpleDialogFragment.createBuilder(this, getSupportFragmentManager()).
             setMessage(R.string.delete_confirmation).setCancelable(true).
             setPositiveButtonText(R.string.dialog_confirm_delete).setNegativeButtonText(android.R.string.cancel).
             setRequestCode(DELETE_DIALOG_REQUEST_CODE).show();
      }
   }

   @Override
   public void onPositiveButtonClicked(int requestCode)
   {
      switch (requestCode)
      {
      case DELETE_DIALOG_REQUEST_CODE:
      {
         // Sets the DELETED column to 1 for this tasting id rather than removing the row, then
         // shows a toast and closes.
         ContentValues cv = new ContentValues();
         cv.put("DELETED", 1);

         WineDb.updateTasting(mTastingId, cv);
         Toast.makeText(this, R.string.wine_deleted, Toast.LENGTH_SHORT).show();
finish();
      }
         break;
      default:
         throw new IllegalArgumentException("requestCode:" + requestCode);
      }
   }

   @Override
   public void onNegativeButtonClicked(int requestCode)
   {
      switch (requestCode)
      {
      case DELETE_DIALOG_REQUEST_CODE:
         // do nothing
         break;
      default:
         throw new IllegalArgumentException("requestCode:" + requestCode);
      }

   }

   private void shareTasting()
   {
      // Reloads the tasting by id instead of using mTasting. The chooser lets the user pick any
      // app that accepts a plain-text send.
      WSAnalytics.trackEvent(this, EventCategory.UI, EventName.BUTTON_PRESS, EventLabel.SHARE_WINE);
      WsTasting tasting = WineDb.getTastingById(this, mTastingId);
      WsWine wine = tasting.getWine();
      Resources res = getResources();
      String subject = res.getString(R.string.share_subject);
      String price = Factory.instance().getCurrencyHelper().getFormattedPrice(tasting.getPrice());
String comments = tasting.getShareableComments();
      // Non-empty shareable comments get ". " appended, so "Lovely finish" becomes "Lovely finish.
      // " inside the message.
      String body = res.getString(R.string.share_message, wine.getShortName(), price, "", 
            comments.equals("") ? "" : comments + ". ",
        res.getString(R.string.share_winesecretary_url));
      Intent share = new Intent(Intent.ACTION_SEND);
share.setType("text/plain");
      share.putExtra(Intent.EXTRA_SUBJECT, subject);
      share.putExtra(Intent.EXTRA_TEXT, body);
      startActivity(Intent.createChooser(share, res.getString(R.string.share_wine_via)));
   }
   
   private void startDuplicatingWine() {
      boolean showDialog = false;
      // The stored flag defaults to false, so the explanation dialog appears until the user
      // confirms it with its checkbox ticked. After that, copying starts at once.
      if (!SharedPrefUtils.getBool(this, WineDuplicationDialog.HIDE_COPY_DIALOG_PREF, false))
      {
         showDialog = true;
      }
      if (showDialog) {
         DialogFragment newFragment =
           WineDuplicationDialog.newInstance(R.string.duplicate_wine, R.string.duplicate_wine_explanation);
          newFragment.show(getSupportFragmentManager(), "duplicate-wine-dialog");
      } else {
 duplicateWine();
      }
   }

   private void duplicateWine() {
startActivity(EditTastingActivity.duplicateTasting(this, mTastingId));
   }

   /**
    * Explains copying and lets the user turn the explanation off. Its title and message are string
    * resource ids kept in the arguments bundle, so they can be read again when the dialog is
    * recreated.
    */
   public static class WineDuplicationDialog extends DialogFragment {
      public static final String HIDE_COPY_DIALOG_PREF = "HIDE_COPY_DIALOG";
      private static final String TITLE = "title";
      private static final String MESSAGE = "message";

      public static WineDuplicationDialog newInstance(int title, int message) {
          WineDuplicationDialog frag = new WineDuplicationDialog();
          Bundle args = new Bundle();
          args.putInt(TITLE, title);
          args.putInt(MESSAGE, message);
          frag.setArguments(args);
          return frag;
      }

      @Override
      public Dialog onCreateDialog(Bundle savedInstanceState) {
          int title = getArguments().getInt(TITLE);
          int message = getArguments().getInt(MESSAGE);

          View layout = LayoutInflater.from(getActivity()).inflate(R.layout.optional_dialog, null);
final CheckBox hideDialog = (CheckBox) layout.findViewById(R.id.hide_dialog);
final Context ctxt = getActivity();
          TextView titleView = (TextView) layout.findViewById(R.id.optional_dialog_title);
          titleView.setText(title);
          TextView dialogMessage = (TextView) layout.findViewById(R.id.optional_dialog_message);
          dialogMessage.setText(message);

          return new AlertDialog.Builder(getActivity())
              .setView(layout)
              .setPositiveButton(android.R.string.ok,
                  new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int whichButton) {
           // OK stores the checkbox state under HIDE_COPY_DIALOG_PREF in the default shared
           // preferences, then starts the copy. The cast needs the hosting activity to be
           // TastingDetailsActivity.
           SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctxt);
           SharedPreferences.Editor editor = prefs.edit();
           editor.putBoolean(HIDE_COPY_DIALOG_PREF, hideDialog.isChecked());
           editor.commit();
 ((TastingDetailsActivity) getActivity()).duplicateWine();
                      }
                  })
              .setNegativeButton(android.R.string.cancel,
                  new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int whichButton) {
                         // do nothing
                      }
                  })
              .create();
      }
   };
   
   @Click (R.id.mBuyList)
   public void onBuyListClick()
   {
      saveListData();
   }
   
   @Click (R.id.mWishList)
   public void onWishlistClick()
   {
      saveListData();
   }
   
   /**
    * Saves both checkbox states whenever either one is clicked, so the stored buy and wish flags
    * always match the screen. The database is opened and closed through DatabaseManager around the
    * single update.
    */
   private void saveListData()
   {
      ContentValues cv = new ContentValues();
      cv.put("WINE_BUY_LIST", mBuyList.isChecked());
      cv.put("WINE_WISH_LIST", mWishList.isChecked());

      DatabaseManager dbm = DatabaseManager.getInstance();
      WineDb.updateWine(dbm.openDatabase(), mTasting.getWineId(), cv);
dbm.closeDatabase();
      Toast.makeText(this, R.string.wine_detail_data_saved, Toast.LENGTH_SHORT).show();
   }
   
   @Override
   public void onBackPressed() {
       // Back always goes to the home screen instead of the previous activity.
       WineSecretaryActivity.returnToHome(this);
   }
}

/*
 * Shows one wine image full screen, taken either from a remote URL or from the image stored for
 * one side of a wine. Callers build the launching Intent with one of the two static factory
 * methods. onCreate picks the path by whether the URL extra is present: the URL path loads through
 * AQuery with caching, and the stored path reads the wine from the database to set the title, then
 * loads that side's image at the display width.
 */
package com.elvifen;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.androidquery.AQuery;
import com.velrevel.utils.android.AndroidUtilities;
import com.velrevel.utils.android.LogUtils;

/**
 * Display a <code>Wine</code>'s image in a full screen view.
 */
public class WineImageActivity extends BaseActivity
{
    public static final String WINE_ID = "WINE_ID";
    /**
     * IMAGE_URL and IMAGE_SIDE are private, so callers must use the factory methods to build a
     * valid intent.
     */
    private static final String IMAGE_URL = "IMAGE_URL";
    private static final String IMAGE_SIDE = "IMAGE_SIDE";

    private static final String LOG_TAG = LogUtils.getLogTag(WineImageActivity.class);
    
    private String mWineId;
    private WsWine mWine;
    private TextView mTitleView;

    /**
     * Returns an intent that opens a WineImageActivity showing the stored
     * image of the given side of a wine.
     */
    public static Intent wineImageIntent(Context ctxt, String wineId, ImageDb.ImageSide side) {
        Intent i = new Intent(ctxt, WineImageActivity.class);
        i.putExtra(WINE_ID, wineId);
        // Stored as text, and onCreate turns it back with ImageSide.valueOf, which only accepts a
        // constant's name, so this relies on toString returning that name.
        i.putExtra(IMAGE_SIDE, side.toString());
        return i;
    }
    
    public static Intent wineImageIntent(Context ctxt, String imageUrl) {
        Intent i = new Intent(ctxt, WineImageActivity.class);
        i.putExtra(IMAGE_URL, imageUrl);
        return i;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wine_image);
        findViews();
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        Intent intent = getIntent();
        String imageUrl = intent.getStringExtra(IMAGE_URL);
        // A URL extra takes priority; only intents without it reach the database path, which then
        // needs both WINE_ID and IMAGE_SIDE.
        if (imageUrl != null) {
            AQuery aq = new AQuery(this);
            // Memory and file caching on, no target width, the placeholder shown on failure,
            // fade-in only for network loads, and an aspect ratio of 1.0.
            aq.id(R.id.wine_image).image(
                    imageUrl,
                    true,
                    true,
                    0,
                    R.drawable.wine_list_row_photo_placeholder, 
                    null, 
                    AQuery.FADE_IN_NETWORK, 
                    1.0f);
        }
        else {
            mWineId = intent.getStringExtra(WINE_ID);
            Log.d(LOG_TAG, "OnCreate() wineId: " + mWineId);
            DatabaseManager dbm = DatabaseManager.getInstance();
            mWine = WineDb.getWineById(dbm.openDatabase(), mWineId);
            // The wine is read and the connection released before any view work, so the database
            // is open only for the lookup.
            dbm.closeDatabase();
            bindViews(mWine);
            ImageDb.ImageSide side = ImageDb.ImageSide.valueOf(getIntent().getStringExtra(IMAGE_SIDE));
            ImageView img = (ImageView)findViewById(R.id.wine_image);
            LabelImage li = ImageDb.getImage(this, mWineId, side, AndroidUtilities.getCurrentDisplayWidth(this));
            // With no stored image for this side, the unknown-type drawable is shown and no zoom
            // hint appears.
            if (li == null) {
                img.setImageResource(R.drawable.wine_type_unknown);
            }
            else {
                Bitmap bm = li.getBitmap();
                Log.d(LOG_TAG, String.format("bitmap dimensions width:%d height:%d", bm.getWidth(), bm.getHeight()));
                img.setImageBitmap(bm);                
                Toast.makeText(this, R.string.pinch_to_zoom, Toast.LENGTH_SHORT).show();                    
            }
        }
    }
    
    private void findViews() {
        mTitleView = (TextView)findViewById(R.id.wine_image_title);
    }
    
    private void bindViews(WsWine wine) {
        mTitleView.setText(Html.fromHtml(wine.getTitle()));
    }
}

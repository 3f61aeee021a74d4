/*
 * Builds the screen for sharing one tasting as an Open Graph taste action. It loads the tasting
 * and its wine, composes a title and a message from checkbox-selected pieces (tasting notes,
 * price), shows the front label, and lists share elements such as a friend tagger. Pressing the
 * share item posts a Graph API batch when a session is open (optional staged photo upload, then
 * the action); otherwise it tries the native share dialog. UiLifecycleHelper gets every lifecycle
 * callback so session changes reach onSessionStateChange, which resumes a share that waited for
 * publish permission through mPendingAnnounce. Results end in a toast and finishing the activity,
 * or in an error dialog chosen by the error category.
 */
package com.elvifen.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.RequestBatch;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.internal.Utility;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.model.OpenGraphAction;
import com.facebook.model.OpenGraphObject;
import com.facebook.widget.FacebookDialog;
import com.velrevel.utils.android.AndroidUtilities;
import com.velrevel.utils.android.ErrorReport;
import com.velrevel.utils.android.LogUtils;
import com.elvifen.EventCategory;
import com.elvifen.EventLabel;
import com.elvifen.EventName;
import com.elvifen.ImageDb;
import com.elvifen.LabelImage;
import com.elvifen.R;
import com.elvifen.ElvifenApplication;
import com.elvifen.WSAnalytics;
import com.elvifen.WineDb;
import com.elvifen.WineType;
import com.elvifen.WsTasting;
import com.elvifen.WsWine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FbSelectionFragment extends SherlockFragment {

    private static final String LOG_TAG = LogUtils.getLogTag(FbSelectionFragment.class);

    /**
     * Page opened by the button of the retry-authentication error dialog in handleError.
     */
    private static final Uri M_FACEBOOK_URL = Uri.parse("http://m.facebook.com");
    /**
     * handleGraphApiShare checks for this permission before posting; when it is missing, the share
     * is deferred and the permission is requested.
     */
    private static final String PERMISSION = "publish_actions";
    /**
     * Open Graph type names used by createTasteAction for the action and for the wine object it
     * points to.
     */
    private static final String TASTE_ACTION_TYPE = "winesecretary:taste";
    private static final String WINE_OBJECT_TYPE = "winesecretary:wine";
    /**
     * Request code of the permission request. It lies outside the share element indices (only 0
     * exists), so onActivityResult routes its result to mUiHelper rather than to an element.
     */
    private static final int REAUTH_ACTIVITY_CODE = 100;
    /**
     * Bundle key that keeps mPendingAnnounce across fragment recreation.
     */
    private static final String PENDING_ANNOUNCE_KEY = "pendingAnnounce";
    /**
     * Minimum size, in pixels, of an image's smaller side for it to be flagged user_generated: a
     * 640x480 photo gives 480 and qualifies, while an 800x400 photo gives 400 and does not.
     */
    private static final int USER_GENERATED_MIN_SIZE = 480;
    /**
     * Width requested from ImageDb when loading the front label bitmap.
     */
    private static final int IMAGE_WIDTH = 600;

    private UiLifecycleHelper mUiHelper;
    private ProgressDialog mProgressDialog;
    /**
     * True while a share waits for publish permission; handleShare clears it, and tokenUpdated
     * uses it to restart the share once the new token arrives.
     */
    private boolean mPendingAnnounce;

    private WsTasting mTasting;
    private WsWine mWine;

    private ListView mListView;
    private TextView mTitleView;
    private TextView mMessageView;
    private CheckBox mIncludeTitle;
    private CheckBox mIncludeTastingNotes;
    private CheckBox mIncludePrice;
    private ImageView mFrontLabelView;

    /**
     * Shown in mFrontLabelView and also uploaded as the staged photo; when it is null the Graph
     * batch has no photo request.
     */
    private Bitmap mFrontLabel;
    /**
     * Parallel to mIncludeValues: checkbox i decides whether value i goes into the message, so
     * both arrays must keep the same length and order.
     */
    private CheckBox[] mIncludeCheckBoxes;
    private String[] mIncludeValues;

    /**
     * Share elements, whose list index doubles as the request code their picker results come back
     * with.
     */
    private List<BaseListElement> mShareElements;
    private Uri mPhotoUri;

    private FbShareActivity mActivity;

    /**
     * Receives session changes relayed by mUiHelper and hands them to onSessionStateChange.
     */
    private Session.StatusCallback mSessionCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Enabling the options menu is what makes onCreateOptionsMenu add the share item.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The cast requires the host to be FbShareActivity; any other host throws
        // ClassCastException here.
        mActivity = (FbShareActivity) getActivity();
        // The helper must be created and given savedInstanceState before any other lifecycle
        // forwarding, so the session and pending dialog calls are restored.
        mUiHelper = new UiLifecycleHelper(getActivity(), mSessionCallback);
        mUiHelper.onCreate(savedInstanceState);

        // The tasting and wine are loaded here because onCreateView reads both to build the title,
        // message and label.
        mTasting = WineDb.getTastingById(mActivity, mActivity.getTastingId());
        mWine = mTasting.getWine();
    }

    @Override
    public void onResume() {
        super.onResume();
        mUiHelper.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fb_selection_fragment, container, false);

        configureActionBar();

        mListView = (ListView) view.findViewById(R.id.selection_list);
        mTitleView = (TextView) view.findViewById(R.id.title);
        mMessageView = (TextView) view.findViewById(R.id.message);
        mIncludeTitle = (CheckBox) view.findViewById(R.id.mIncludeTitle);
        mIncludeTastingNotes = (CheckBox) view.findViewById(R.id.mIncludeTastingNotes);
        mIncludePrice = (CheckBox) view.findViewById(R.id.mIncludePrice);
        mFrontLabelView = (ImageView) view.findViewById(R.id.mFrontPhoto);

        // The notes text is built once; later checkbox clicks only recombine this stored string
        // and the price string.
        String notes = getTastingNotesValue();
        // Price stays empty when the tasting has none, which hides the price checkbox in the loop
        // below.
        String price = "";
        if (!TextUtils.isEmpty(mTasting.getPrice())) {
        	String formattedPrice = com.elvifen.Factory.instance().getCurrencyHelper().getFormattedPrice(mTasting.getPrice());
            price = getString(R.string.Price) + ": " + formattedPrice;
        }

        // The title checkbox only toggles the title view; message checkboxes get their own
        // listener through setIncludeListener.
        mIncludeTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateTitle();
            }
        });

        mIncludeCheckBoxes = new CheckBox[] {
        		mIncludeTastingNotes,
        		mIncludePrice
        };
        mIncludeValues = new String[] {
        		notes,
        		price
        };

        // Each include checkbox is hidden when its value is empty and wired to rebuild the message
        // on click.
        for (int i = 0; i < mIncludeCheckBoxes.length; i++) {
            setVisibility(mIncludeCheckBoxes[i], mIncludeValues[i]);
            setIncludeListener(mIncludeCheckBoxes[i]);
        }

        // Fetches the front label at IMAGE_WIDTH; a missing image yields null and hides the view.
        LabelImage labelImage = ImageDb.getImage(mActivity, mWine.getId(), ImageDb.ImageSide.FRONT, IMAGE_WIDTH);

        mFrontLabel = labelImage == null ? null : labelImage.getBitmap();
        if (mFrontLabel != null) {
            mFrontLabelView.setImageBitmap(mFrontLabel);
        }
        else {
            // With no label, mFrontLabel stays null, so the Graph API share skips the photo upload
            // too.
            mFrontLabelView.setVisibility(View.GONE);
        }

        // Title and message start out from the checkboxes' initial checked states as set by the
        // layout.
        updateTitle();
        updateMessage();

        // Runs last because it sets the adapter on mListView, which must already be bound, and
        // restores share element state from the saved bundle.
        init(savedInstanceState);

        return view;
    }

	private void configureActionBar() {
		ActionBar actionBar = ((SherlockFragmentActivity) getActivity()).getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fb_selection, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the share item is handled here: it is tracked and then starts handleShare, and
        // every other item goes to the superclass.
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.menu_fb_share:
            {
            	WSAnalytics.trackEvent(mActivity, EventCategory.UI, EventName.BUTTON_PRESS, EventLabel.FB_SHARE_WINE);
            	handleShare();
            	result = true;
            	break;
            }

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

	/**
	 * Builds the multi-line notes text: title, blank line, type and rating sentence, then grapes,
	 * region, shareable comments and alcohol/drink years, each section added only when its data is
	 * non-empty.
	 */
	private String getTastingNotesValue() {
		StringBuilder sb = new StringBuilder(2048);

    	// Add the default title - e.g "2010 Beato Filarete"
    	String defaultTitle = getDefaultTitle();
    	sb.append(defaultTitle);

    	// getDefaultTitle returns a string that contains its separating spaces, so this length is
    	// never zero and a blank line follows the title.
    	if (sb.length() != 0) {
    		sb.append("\n\n");
    	}

		String type = typeToName(mWine.getType());
    	if (!TextUtils.isEmpty(type)) {
    		// typeToName returns empty for undefined or other types, which leaves out the type
    		// sentence.
    		sb.append(getString(R.string.Its_a_x_wine, type));
    	}

    	String rating = mTasting.getRating();
    	if (!TextUtils.isEmpty(rating)) {
    		// The comma keeps the rating on the same line as the type sentence; without a type the
    		// rating starts that line on its own.
    		if (!TextUtils.isEmpty(type)) {
    			sb.append(", ");
    		}

    		sb.append("").append(getString(R.string.I_rate_it)).append(" ").append(rating).append(" "); //$NON-NLS-1$ //$NON-NLS-2$
    		sb.append(getString(R.string.stars));
    		// Ratings of 4.0 or more end with "!", lower ones with ".", so "4.5" gives "... 4.5
    		// stars!" and "3" gives "... 3 stars.".
    		sb.append(mTasting.getRatingAsFloat() >= 4.0 ? "!" : ".");
    	}

    	// The two appends that follow produce a blank line before the grapes when text exists: the
    	// first adds "\n", and that makes the length non-zero, so the ternary adds a second one.
    	// When the builder is empty, neither adds anything.
    	String grapes = mWine.getGrapes(", ");
    	if (!TextUtils.isEmpty(grapes)) {
    		if (sb.length() != 0) {
    			sb.append("\n");
    		}

    		sb.append((sb.length() == 0) ? "" : "\n")
    		.append(getString(R.string.made_with))
    		.append(": ")
    		.append(grapes);
    	}

    	// Region uses the same two-step newline pattern as the grapes, giving a blank line before
    	// it.
    	if (!TextUtils.isEmpty(mWine.getRegion())) {
    		if (sb.length() != 0) {
    			sb.append("\n");
    		}

    		sb.append((sb.length() == 0) ? "" : "\n")
    		.append(getString(R.string.produced_in))
    		.append(": ")
    		.append(mWine.getRegion());
    	}

    	// Shareable comments get a blank line and a header line before them.
    	if (!TextUtils.isEmpty(mTasting.getShareableComments())) {
    		if (sb.length() != 0) {
    			sb.append("\n\n");
    		}

    		sb.append(getString(R.string.My_tasting_notes))
    		.append(":\n")
    		.append(mTasting.getShareableComments());
    	}

		String alcohol = mWine.getAlcoholPercentage();
		// An alcohol value of "0" counts as absent, so it prints nothing.
		boolean hasAlcohol = !TextUtils.isEmpty(alcohol) && !alcohol.equals("0");
		boolean hasDrinkYears = !TextUtils.isEmpty(mWine.getDrinkStart()) || !TextUtils.isEmpty(mWine.getDrinkEnd());
    	if (hasAlcohol || hasDrinkYears) {
    		if (sb.length() != 0) {
    			sb.append("\n");
    		}

    		// Same two-step newline as above, so the alcohol and drink-years line sits after a
    		// blank line.
    		sb.append((sb.length() == 0) ? "" : "\n");

    		if (hasAlcohol) {
    			// Writes, for example, "13.5% <abbr>., "; the trailing comma and space stay even
    			// when no drink years follow.
    			sb.append(alcohol)
    			.append("% ")
    			.append(getString(R.string.Alccohol_abbreviation))
    			.append("., ");
    		}

    		// A missing end of the range is shown as "?": start 2015 with no end gives "2015-?".
    		if (hasDrinkYears) {
    			sb.append(getString(R.string.drink_years))
    			.append(" ")
    			.append(TextUtils.isEmpty(mWine.getDrinkStart()) ? "?" : mWine.getDrinkStart())
    			.append("-")
    			.append(TextUtils.isEmpty(mWine.getDrinkEnd()) ? "?" : mWine.getDrinkEnd());
    		}
    	}

		return sb.toString();
	}

    /**
     * Every include checkbox rebuilds the whole message from scratch rather than adding or
     * removing its own part.
     */
    private void setIncludeListener(CheckBox checkBox) {
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View checkBox) {
                updateMessage();
            }
        });
    }

    private void setVisibility(CheckBox checkbox, String value) {
    	// A hidden checkbox cannot be clicked, so an empty value can only reach the message if the
    	// checkbox starts checked.
    	checkbox.setVisibility(TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE);
    }

    /**
     * An unchecked title empties the title view, but createTasteAction then falls back to
     * getDefaultTitle, so the posted wine object still carries a title.
     */
    private void updateTitle() {
        if (mIncludeTitle.isChecked()) {
        	StringBuilder title = new StringBuilder(200);
        	title.append(getDefaultTitle());

        	mTitleView.setText(title);
        }
        else {
            mTitleView.setText("");
        }
    }

    private String getDefaultTitle() {
    	// Year and producer are joined by one space, and producer and designation by two.
    	return mWine.getYear() + " " + mWine.getProducer() + "  " + mWine.getDesignation();
    }

    /**
     * Joins the checked values in array order with a blank line between them: both checked gives
     * notes + "\n\n" + price, only price gives the price alone, and none gives an empty message.
     */
    private void updateMessage() {
        StringBuilder sb = new StringBuilder(2048);

        for (int i = 0; i < mIncludeCheckBoxes.length; i++) {
            CheckBox checkbox = mIncludeCheckBoxes[i];
            if (checkbox.isChecked()) {
            	if (sb.length() != 0) {
                    sb.append("\n\n");
            	}

            	sb.append(mIncludeValues[i]);
            }
        }

        mMessageView.setText(sb.toString());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
        // Only successful results whose request code indexes a share element go to that element;
        // cancels, REAUTH_ACTIVITY_CODE and native dialog results go to mUiHelper, which calls
        // mNativeDialogCallback for dialog results.
        if (resultCode == Activity.RESULT_OK && requestCode >= 0 && requestCode < mShareElements.size()) {
            mShareElements.get(requestCode).onActivityResult(data);
        } else {
            mUiHelper.onActivityResult(requestCode, resultCode, data, mNativeDialogCallback);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Each share element writes its own state under its own key before the pending flag and
        // the helper's session state are saved.
        for (BaseListElement element : mShareElements) {
            element.onSaveInstanceState(bundle);
        }
        bundle.putBoolean(PENDING_ANNOUNCE_KEY, mPendingAnnounce);
        mUiHelper.onSaveInstanceState(bundle);
    }

    @Override
    public void onPause() {
        super.onPause();
        mUiHelper.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mUiHelper.onDestroy();
        // Drops the activity reference once the fragment is destroyed.
        mActivity = null;
    }

    /**
     * Called after the session token changes, typically after publish permission was granted; it
     * restarts the share only if one was deferred.
     */
    private void tokenUpdated() {
        if (mPendingAnnounce) {
            handleShare();
        }
    }

    private void onSessionStateChange(Session session, SessionState state,
            Exception exception) {
        // Only OPENED_TOKEN_UPDATED on an open session resumes a share; plain opens and closes do
        // nothing here.
        if (session != null && session.isOpened()) {
            if (state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
                tokenUpdated();
            }
        }
    }

    /**
     * Typed view of the wine object; SDK graph object interfaces map these accessors to JSON
     * properties of the same names.
     */
    private interface WineGraphObject extends OpenGraphObject {
        String getId();
        String getUrl();
        void setId(String id);
        void setUrl(String url);
    }

    /**
     * Action whose wine property holds the object; the Graph batch may replace it with a reference
     * to a newly created object.
     */
    private interface TasteAction extends OpenGraphAction {
        WineGraphObject getWine();
        void setWine(WineGraphObject wine);
    }

    /**
     * Reads the id of the posted action; onPostActionResponse treats a missing id as a failure.
     */
    private interface PostResponse extends GraphObject {
        String getId();
    }

    private void init(Bundle savedState) {
        // The list is rebuilt each call, so calling init(null) after a share discards earlier
        // friend selections.
        mShareElements = new ArrayList<BaseListElement>();
        // The people element gets request code 0, matching its index in mShareElements as
        // onActivityResult expects.
        mShareElements.add(new PeopleListElement(0));

        if (savedState != null) {
            for (BaseListElement element : mShareElements) {
                element.restoreState(savedState);
            }
            // The pending flag is restored so a share interrupted by recreation can still resume
            // on token update.
            mPendingAnnounce = savedState.getBoolean(PENDING_ANNOUNCE_KEY, false);
        }

        // Besides backing the list view, the adapter gives each element a reference to itself so
        // elements can refresh their rows.
        ActionListAdapter actionAdapter = new ActionListAdapter(getActivity(), R.id.selection_list, mShareElements);
        mListView.setAdapter(actionAdapter);
    }

    private void handleShare() {
        // Cleared first so that a permission request started below sets it again, rather than
        // leaving a stale value.
        mPendingAnnounce = false;

        Session session = Session.getActiveSession();
        // An open session posts through the Graph API; without one the native share dialog is
        // tried.
        if (session != null && session.isOpened()) {
            handleGraphApiShare();
        } else {
            handleNativeShare();
        }
    }

    private void handleGraphApiShare() {
    	WSAnalytics.trackEvent(mActivity, EventCategory.FACEBOOK, EventName.POST, EventLabel.FB_GRAPH_API_SHARE);

        Session session = Session.getActiveSession();
        final List<String> permissions = session.getPermissions();
        // Without publish permission nothing is posted now; the flag makes onSessionStateChange
        // call handleShare again once the new token arrives.
        if (!permissions.contains(PERMISSION)) {
            mPendingAnnounce = true;
            requestPublishPermissions(session);
        } else {

            // Indeterminate, non-cancelable progress dialog, dismissed by onPostActionResponse.
            mProgressDialog = ProgressDialog.show(getActivity(), "",
                    getActivity().getResources().getString(R.string.Sharing), true);

            // Runs the whole batch off the main thread, since executeAndWait blocks until every
            // request has a response.
            AsyncTask<Void, Void, List<Response>> task = new AsyncTask<Void, Void, List<Response>>() {
                // doInBackground cannot throw checked exceptions, so an IOException is kept here
                // and passed to onPostActionResponse.
                private IOException e = null;
                // Temporary JPEG of the label, deleted in onPostExecute after the batch.
                File mTempImageFile;

                @Override
                protected List<Response> doInBackground(Void... voids) {
                    TasteAction action = createTasteAction();
                    RequestBatch requestBatch = new RequestBatch();
                    try {
                    	  // First request uploads the photo.
                        if (mFrontLabel != null) {
                        	File cacheDir = getActivity().getExternalCacheDir();
                        	// The label is written to the external cache because the upload
                        	// request takes a File, not a Bitmap.
                        	mTempImageFile = File.createTempFile("fb_export", ".jpg", cacheDir);

                        	FileOutputStream fos = null;
                        	try {
                        		fos = new FileOutputStream(mTempImageFile);
		                        // Encoded as JPEG at quality 90 for the staging upload.
		                        mFrontLabel.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                        	}
                        	finally {
	                        	fos.close();
                        	}

                        	Request photoRequest = Request.newUploadStagingResourceWithImageRequest(
                                    Session.getActiveSession(),
                                    mTempImageFile,
                                    null);
                            // The batch entry name must match the "photoStaging" used in the
                            // reference string below, or the image reference cannot resolve.
                            photoRequest.setBatchEntryName("photoStaging");
                            requestBatch.add(photoRequest);

                            // Set the image property of our action so that it will be attached to the action after the
                            // upload.
                            String stagingResource = "{result=photoStaging:$.uri}";
                            // The batch reference makes the server put the uri returned by the
                            // photoStaging entry into the action's image property, so no second
                            // round trip is needed.
                            action.setImage(getImageListForAction(stagingResource, true));
                        }

                        WineGraphObject wine = action.getWine();
                        // An object made for posting must be created first; the action's wine
                        // property is then replaced by a reference to the id returned by the
                        // createObject entry.
                        if (wine.getCreateObject()) {
                        	Request wineRequest = Request.newPostOpenGraphObjectRequest(Session.getActiveSession(), wine, null);
                        	wineRequest.setBatchEntryName("createObject");
                        	requestBatch.add(wineRequest);
                        	action.setProperty("wine", "{result=createObject:$.id}");
                        }

                        Request actionRequest = Request.newPostOpenGraphActionRequest(Session.getActiveSession(), action,
                                null);
                        // The action request goes last so the photo and object entries it refers
                        // to come before it in the batch.
                        requestBatch.add(actionRequest);
                        return requestBatch.executeAndWait();
                    } catch (IOException exception) {
                    	e = exception;
                    }

                    // A null result tells onPostExecute that an IOException stopped the batch.
                    return null;
                }

				@Override
                protected void onPostExecute(List<Response> responses) {
                	Response genericResponse = null;
                	// A null list means the batch never ran; the stored exception is reported with
                	// no response.
                	if (responses == null) {
                		onPostActionResponse(e, genericResponse);
                		return;
                	}

                	// Search the result for a response with an error
                	for (Response response : responses) {
                		// The loop stops on the first response with an error, otherwise it ends on
                		// the last one (the action post): [ok, error, ok] gives the error, and all
                		// ok gives the action response.
                		genericResponse = response;

                		if (response != null && (response.getError() != null)) {
                			break;
                		}
                	}

                	onPostActionResponse(e, genericResponse);

                	// The temporary label file is removed once the batch responses have been
                	// handled.
                	if (mTempImageFile != null) {
                		mTempImageFile.delete();
                	}
                }
            };

            task.execute();
        }
    }

    /**
     * Used when no session is open; when the native dialog cannot be shown, the user is sent to
     * the login screen instead.
     */
    private void handleNativeShare() {
    	WSAnalytics.trackEvent(mActivity, EventCategory.FACEBOOK, EventName.POST, EventLabel.FB_NATIVE_SHARE);

        FacebookDialog.OpenGraphActionDialogBuilder builder = createDialogBuilder();
        if (builder.canPresent()) {
            // Tracking the pending call lets mUiHelper match the dialog's result in
            // onActivityResult and pass it to mNativeDialogCallback.
            mUiHelper.trackPendingDialogCall(builder.build().present());
        } else {
            // The native share dialog is not available, so let the user log in instead
            mActivity.showLogoutFragment();
        }
    }

    /*
     * Creates a builder for an OpenGraphActionDialog that will be used in
     * either a call to present or as part of a call to present with photos.
     */
    private FacebookDialog.OpenGraphActionDialogBuilder createDialogBuilder() {
    	// When a photo Uri is set, a content Uri is attached as an image URL property of the
    	// action, while any other scheme is attached as a file through the builder. In both cases
    	// user_generated depends on the photo's smaller side reaching USER_GENERATED_MIN_SIZE.
    	final TasteAction createdAction = createTasteAction();
    	boolean isUserGenerated = false;

        if (mPhotoUri != null) {
            String photoUriString = mPhotoUri.toString();

            Pair<File, Integer> fileInfo = getImageFileAndMinDimension();
            // For example, a 1024x768 photo has a smaller side of 768 and is flagged user
            // generated, while 320x240 is not.
            isUserGenerated = (fileInfo.second >= USER_GENERATED_MIN_SIZE);

            if (fileInfo != null && mPhotoUri.getScheme().startsWith("content")) {
                createdAction.setImage(getImageListForAction(photoUriString, isUserGenerated));
            }
        }

        // "wine" names the action property that holds the object shown as the preview in the
        // dialog.
        FacebookDialog.OpenGraphActionDialogBuilder builder
                = new FacebookDialog.OpenGraphActionDialogBuilder(getActivity(), createdAction, "wine")
                .setFragment(this);

        if (mPhotoUri != null) {
            if (!mPhotoUri.getScheme().startsWith("content")) {
                builder.setImageAttachmentFilesForAction(Arrays.asList(new File(mPhotoUri.getPath())), isUserGenerated);
            }
        }

        return builder;
    }

    /*
     * Resolves the photo Uri to a file and reads the smaller of its image dimensions.
     */
    private Pair<File, Integer> getImageFileAndMinDimension() {
        File file = null;
        String photoUriString = mPhotoUri.toString();
        if (photoUriString.startsWith("file://")) {
            file = new File(mPhotoUri.getPath());
        }  else if (photoUriString.startsWith("content://")) {
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            Cursor cursor = getActivity() .getContentResolver().query(mPhotoUri, filePathColumn, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String filePath = cursor.getString(columnIndex);
                cursor.close();
                file = new File(filePath);
            }
        }

        InputStream inputStream = null;
        // Stays 0 if decoding cannot read the bounds, which would make the image count as not user
        // generated.
        int minDimension = 0;

        if (file != null) {
            try {
                inputStream = new FileInputStream(file);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Bounds-only decoding fills outWidth and outHeight without allocating the pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(inputStream, null, options);
                // The smaller side decides the user_generated flag: 1024x768 gives 768.
                minDimension = Math.min(options.outWidth, options.outHeight);
            } catch (Exception e) {
                return null;
            } finally {
                Utility.closeQuietly(inputStream);
            }

            return new Pair<File, Integer>(file, minDimension);
        }

        return null;
    }

    /**
     * Image entry for the action's image list; user_generated is added only when true, otherwise
     * the property is absent.
     */
    private GraphObject getImageObject(String imageUrl, boolean userGenerated) {
        GraphObject imageObject = GraphObject.Factory.create();
        imageObject.setProperty("url", imageUrl);
        if (userGenerated) {
            imageObject.setProperty("user_generated", "true");
        }
        return imageObject;
    }

    /**
     * Wraps a single image as a one-element list of raw JSON, the form the action's image property
     * takes.
     */
    private List<JSONObject> getImageListForAction(String imageUrl, boolean userGenerated){
        return Arrays.asList(getImageObject(imageUrl, userGenerated).getInnerJSONObject());
    }

    private TasteAction createTasteAction() {
        // The action is built fresh on each call from the current view contents, so checkbox
        // changes made before sharing are included.
        TasteAction action = OpenGraphAction.Factory.createForPost(TasteAction.class, TASTE_ACTION_TYPE);

        // Make sure that users know the data is explicitly shared.
        action.setExplicitlyShared(true);

        // The message comes from the message view, so only the checked include values are posted;
        // an empty message is left unset.
        String message = mMessageView.getText().toString();
        if (!TextUtils.isEmpty(message)) {
        	action.setMessage(message);
        }

        WineGraphObject wine = OpenGraphObject.Factory.createForPost(WineGraphObject.class, WINE_OBJECT_TYPE);
        String title = mTitleView.getText().toString();
        // An unchecked title checkbox leaves the title view empty, and the default title is used
        // for the wine object instead.
        if (TextUtils.isEmpty(title)){
        	title = getDefaultTitle();
        }
        wine.setTitle(title);
        action.setWine(wine);

        // Each share element adds its own data to the action, for example the people element adds
        // the selected friends as tags.
        for (BaseListElement element : mShareElements) {
            element.populateOGAction(action);
        }

        return action;
    }

    /**
     * Handles native share dialog results that mUiHelper routes here from onActivityResult.
     */
    private FacebookDialog.Callback mNativeDialogCallback = new FacebookDialog.Callback() {

        @Override
        public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
        	// A completed cancel keeps the current selections; a completed post or a result that
        	// did not report completion resets them.
        	boolean restart = true;

            if (FacebookDialog.getNativeDialogDidComplete(data)) {
                String gesture = FacebookDialog.getNativeDialogCompletionGesture(data);
                if ("cancel".equals(gesture)) {
                	restart = false;
                    showCancelResponse();
                } else {
                    // Success shows the toast and finishes the activity through
                    // showSuccessResponse.
                    showSuccessResponse(FacebookDialog.getNativeDialogPostId(data));
                }
            }

            if (restart) {
	            // Reset the selections so the user can share again.
	            init(null);
            }
        }

        // Dialog failures are logged and shown with the exception's localized message; selections
        // are kept.
        @Override
        public void onError(FacebookDialog.PendingCall pendingCall, Exception exception, Bundle data) {
        	Log.e(LOG_TAG, "Exception in FacebookDialog.Callback" + exception.getMessage(), exception);

        	AlertDialog dialog = new AlertDialog.Builder(getActivity()) //
        			.setPositiveButton(R.string.error_dialog_button_text, null) //
        			.setTitle(R.string.error_dialog_title) //
        			.setMessage(exception.getLocalizedMessage()) //
        			.show();
        }
    };

    /**
     * Keeps its own reference to the element list so getView can read elements by position.
     */
    private class ActionListAdapter extends ArrayAdapter<BaseListElement> {
        private List<BaseListElement> mActionListElements;

        public ActionListAdapter(Context context, int resourceId, List<BaseListElement> listElements) {
            super(context, resourceId, listElements);
            mActionListElements = listElements;

            // Each element gets this adapter so notifyDataChanged can refresh its row after a
            // selection changes.
            for (int i = 0; i < listElements.size(); i++) {
                listElements.get(i).setAdapter(this);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            // Reuses a recycled row when one is given and inflates a new one only otherwise.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.fb_listitem, null);
            }

            BaseListElement listElement = mActionListElements.get(position);
            if (listElement != null) {
                // The click handler is set again on every bind because recycled rows may have
                // belonged to another element.
                view.setOnClickListener(listElement.getOnClickListener());
                ImageView icon = (ImageView) view.findViewById(R.id.icon);
                TextView text1 = (TextView) view.findViewById(R.id.text1);
                TextView text2 = (TextView) view.findViewById(R.id.text2);
                if (icon != null) {
                    icon.setImageDrawable(listElement.getIcon());
                }
                if (text1 != null) {
                    text1.setText(listElement.getText1());
                }
                if (text2 != null) {
                    text2.setText(listElement.getText2());
                }
            }
            return view;
        }
    }

    /**
     * Friend tagging element: the picker stores its selection on the application object, the
     * selection becomes the action's tags, and it survives recreation as serialized JSON strings.
     */
    private class PeopleListElement extends BaseListElement {
        private static final String FRIENDS_KEY = "friends";

        private List<GraphUser> selectedUsers;

        public PeopleListElement(int requestCode) {
            super(getActivity().getResources().getDrawable(R.drawable.fb_action_people),
                    getActivity().getResources().getString(R.string.action_people),
                    getActivity().getResources().getString(R.string.action_people_default),
                    requestCode);
        }

        @Override
        protected View.OnClickListener getOnClickListener() {
            return new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without an open session, show the logout fragment instead of the friend picker.
                    if (Session.getActiveSession() == null || !Session.getActiveSession().isOpened()) {
                    	mActivity.showLogoutFragment();
                        return;
                    }

                    // The element's request code is passed along so onActivityResult sends the
                    // picker result back to this element.
                    startPickerActivity(PickerActivity.FRIEND_PICKER, getRequestCode());
                }
            };
        }

        @Override
        protected void onActivityResult(Intent data) {
            // The picker does not return the users in the Intent; they are read from the
            // application object instead.
            selectedUsers = ((ElvifenApplication) getActivity().getApplication()).getSelectedUsers();
            setUsersText();
            notifyDataChanged();
        }

        @Override
        protected void populateOGAction(OpenGraphAction action) {
            if (selectedUsers != null) {
                // Without a selection the action keeps no tags.
                action.setTags(selectedUsers);
            }
        }

        @Override
        protected void onSaveInstanceState(Bundle bundle) {
            // Nothing is saved when no friends were picked, so restoreState finds no key and keeps
            // the default text.
            if (selectedUsers != null) {
                bundle.putByteArray(FRIENDS_KEY, getByteArray(selectedUsers));
            }
        }

        @Override
        protected boolean restoreState(Bundle savedState) {
            // Returns false when nothing was saved; otherwise the list is rebuilt and the row text
            // updated.
            byte[] bytes = savedState.getByteArray(FRIENDS_KEY);
            if (bytes != null) {
                selectedUsers = restoreByteArray(bytes);
                setUsersText();
                return true;
            }
            return false;
        }

        /**
         * Text depends on the count: one user gives that name, two give both names, and four give
         * the first name and 3 for the rest; null or empty selections fall back to the default
         * text.
         */
        private void setUsersText() {
            String text = null;

            if (selectedUsers != null) {
                if (selectedUsers.size() == 1) {
                    text = String.format(getResources().getString(R.string.single_user_selected), selectedUsers.get(0).getName());
                } else if (selectedUsers.size() == 2) {
                    text = String.format(getResources().getString(R.string.two_users_selected), selectedUsers.get(0).getName(), selectedUsers.get(1).getName());
                } else if (selectedUsers.size() > 2) {
                    text = String.format(getResources().getString(R.string.multiple_users_selected), selectedUsers.get(0).getName(), (selectedUsers.size() - 1));
                }
            }

            if (text == null) {
                text = getResources().getString(R.string.action_people_default);
            }

            setText2(text);
        }

        /**
         * Each user is turned into its JSON string, and the resulting list is serialized to bytes
         * for the Bundle; on an IOException the error is logged and null is returned.
         */
        private byte[] getByteArray(List<GraphUser> users) {
            // convert the list of GraphUsers to a list of String where each element is the JSON representation of the
            // GraphUser so it can be stored in a Bundle
            List<String> usersAsString = new ArrayList<String>(users.size());

            for (GraphUser user : users) {
                usersAsString.add(user.getInnerJSONObject().toString());
            }
            try {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                new ObjectOutputStream(outputStream).writeObject(usersAsString);
                return outputStream.toByteArray();
            } catch (IOException e) {
                Log.e(LOG_TAG, "Unable to serialize users.", e);
            }
            return null;
        }

        private List<GraphUser> restoreByteArray(byte[] bytes) {
            try {
                // Reverses getByteArray: reads the string list and rebuilds each user from its
                // JSON; any class, I/O or JSON failure logs and returns null.
                @SuppressWarnings("unchecked")
                List<String> usersAsString = (List<String>) (new ObjectInputStream(new ByteArrayInputStream(bytes)))
                        .readObject();
                if (usersAsString != null) {
                    List<GraphUser> users = new ArrayList<GraphUser>(usersAsString.size());

                    for (String user : usersAsString) {
                        GraphUser graphUser = GraphObject.Factory.create(new JSONObject(user), GraphUser.class);
                        users.add(graphUser);
                    }
                    return users;
                }
            } catch (ClassNotFoundException e) {
                Log.e(LOG_TAG, "Unable to deserialize users.", e);
            } catch (IOException e) {
                Log.e(LOG_TAG, "Unable to deserialize users.", e);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Unable to deserialize users.", e);
            }
            return null;
        }
    }

    /**
     * Requests publish permission with a friends default audience; the result returns with
     * REAUTH_ACTIVITY_CODE through onActivityResult to mUiHelper, and a token update then triggers
     * tokenUpdated. A null session is ignored.
     */
    private void requestPublishPermissions(Session session) {
        if (session != null) {
            Session.NewPermissionsRequest newPermissionsRequest = new Session
                    .NewPermissionsRequest(this, PERMISSION)
                    .setDefaultAudience(SessionDefaultAudience.FRIENDS)
                    .setRequestCode(REAUTH_ACTIVITY_CODE);
            session.requestNewPublishPermissions(newPermissionsRequest);
        }
    }

    /**
     * Final step of the Graph API share, run on the main thread: it dismisses the progress dialog,
     * then reports success or the error.
     */
    private void onPostActionResponse(Exception exception, Response response) {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        if (getActivity() == null) {
            // if the user removes the app from the web while the request is
            // in progress, the activity will be null by the time we get called
            return;
        }

        // With no exception, success requires a posted id in the response; otherwise the
        // response's error is shown.
        if (exception == null) {
        	PostResponse postResponse = response.getGraphObjectAs(PostResponse.class);
        	if (postResponse == null || postResponse.getId() == null) {
	        	WSAnalytics.trackEvent(mActivity, EventCategory.FACEBOOK, EventName.POST, EventLabel.FB_ERROR);
        		handleError(null, response.getError());
        	}
        	else {
	        	WSAnalytics.trackEvent(mActivity, EventCategory.FACEBOOK, EventName.POST, EventLabel.FB_SUCCESS);
	            showSuccessResponse(postResponse.getId());
	            // Resets the share elements after a successful post.
	            init(null);
        	}
        } else {
            handleError(exception, null);
        }
    }

    /**
     * Shows a toast and finishes the activity, so a successful share closes the screen.
     */
    private void showSuccessResponse(String result) {
    	Toast.makeText(mActivity, R.string.wine_shared, Toast.LENGTH_LONG).show();

        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    private void showCancelResponse() {
        showResultDialog(getString(R.string.result_dialog_text_canceled));
    }

    /**
     * Simple dialog whose button only dismisses it.
     */
    private void showResultDialog(String text) {
    	AlertDialog dialog = new AlertDialog.Builder(getActivity()) //
    			.setPositiveButton(R.string.result_dialog_button_text, null) //
    			.setTitle(R.string.result_dialog_title) //
    			.setMessage(text) //
    			.show();
    }

    /**
     * Chooses the dialog text in this order: no network connection first, then the exception's
     * message, then a default text when there is no request error, and otherwise a text and button
     * action picked by the error category.
     */
    private void handleError(Exception exception, FacebookRequestError error) {
    	String message;
    	DialogInterface.OnClickListener listener = null;

    	// When offline, the error is neither reported nor examined; only the no-connection message
    	// is shown.
    	if (!AndroidUtilities.isNetworkConnected(mActivity)) {
    		message = getString(R.string.No_Internet_connection);
    	}
    	else {
	    	// Request error details are gathered into a report that is sent without user
	    	// interaction; a new RuntimeException is passed when there is no exception, so the
	    	// report always carries a throwable.
	    	ErrorReport report = new ErrorReport();
	    	if (error != null) {
	    		report.addData("Category", error.getCategory().toString());
	    		report.addData("message", error.getErrorMessage());
	    		report.addData("HttpRequestStatusCode", Integer.toString(error.getRequestStatusCode()));
	    		report.addData("ErrorType", error.getErrorType());
	    		report.addData("ErrorCode", Integer.toString(error.getErrorCode()));
	    		report.addData("SubErrorCode", Integer.toString(error.getSubErrorCode()));
	    		if (exception != null) {
		    		report.addData("Exception", exception.toString());
		    		Log.d(LOG_TAG, exception.toString());
	    		}
	    	}

	    	// We want to report all errors to the trackers
	    	report.sendSilent(LOG_TAG, "handleError", exception == null ? new RuntimeException() : exception);

	    	if (exception != null) {
	    		message = exception.getLocalizedMessage();
	    	}
	    	else if (error == null) {
    			message = getString(R.string.error_dialog_default_text);
	    	}
	    	else {
		    	Log.e(LOG_TAG, "FacebookRequestError type:" + error.getErrorType() + " message: "
		    				 + error.getErrorMessage() + " code:" + error.getErrorCode()+ " subCode: " + error.getSubErrorCode()
		    				 + " httpStatusCode: " + error.getRequestStatusCode());

		    	switch (error.getCategory()) {
		        // The format argument is empty when shouldNotifyUser is true and the SDK's user
		        // action message otherwise; the button opens the mobile site.
		        case AUTHENTICATION_RETRY:
		            // tell the user what happened by getting the message id, and
		            // retry the operation later
				message = getString(R.string.error_authentication_retry,
		            		error.shouldNotifyUser() ? "" : getString(error.getUserActionMessageId()));
				listener = new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialogInterface, int i) {
		                    Intent intent = new Intent(Intent.ACTION_VIEW, M_FACEBOOK_URL);
		                    startActivity(intent);
		                }
		            };
		            break;
		        // The button closes the session and clears its token, so the next share takes the
		        // native dialog path.
		        case AUTHENTICATION_REOPEN_SESSION:
				message = getString(R.string.error_authentication_reopen);
				listener = new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialogInterface, int i) {
		                    Session session = Session.getActiveSession();
		                    if (session != null && !session.isClosed()) {
		                    	session.closeAndClearTokenInformation();
		                    }
		                }
		            };
		            break;
		        // The button requests publish permission again and sets the pending flag, so the
		        // share resumes once the token updates.
		        case PERMISSION:
				message = getString(R.string.error_permission);
				listener = new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialogInterface, int i) {
		                    mPendingAnnounce = true;
		                    requestPublishPermissions(Session.getActiveSession());
		                }
		            };
		            break;
		        // Server and throttling errors get one shared text and no button action.
		        case SERVER:
		        case THROTTLING:
		            // this should be a rare occurrence so here we just ask the user to try again later
		        	message = getString(R.string.error_server);
		            break;
		        case BAD_REQUEST:
		            // this is an app programming error
				message = getString(R.string.error_bad_request, error.getErrorMessage());
		            break;
		        default:
				message = getString(R.string.error_unknown, error.getErrorMessage());
		            break;
		    }
	    	}
    	}

    	// When no category set a listener, the button only dismisses the dialog.
    	AlertDialog dialog = new AlertDialog.Builder(getActivity()) //
    			.setPositiveButton(R.string.error_dialog_button_text, listener) //
    			.setTitle(R.string.error_dialog_title) //
    			.setMessage(message) //
    			.show();
    }

    /**
     * Opens PickerActivity with the picker kind as the Intent data; the request code ties the
     * result to a share element.
     */
    private void startPickerActivity(Uri data, int requestCode) {
        Intent intent = new Intent();
        intent.setData(data);
        intent.setClass(getActivity(), PickerActivity.class);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Maps a wine type to its localized name by its spinner position in the wine_types array;
     * undefined and other types yield an empty string, which drops the type sentence from the
     * notes.
     */
    public String typeToName(WineType type) {
		String name = "";

    	if (type != WineType.UNDEFINED && type != WineType.OTHER) {
	    	String[] wineTypes = getResources().getStringArray(R.array.wine_types);
	    	name = wineTypes[type.getSpinnerPosition()];
    	}

    	return name;
    }
}

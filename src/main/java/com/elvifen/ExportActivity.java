/*
 * Exports the user's tastings to a CSV file and offers it through a send chooser. A button click
 * reaches doExport, which needs mounted external storage, shows a progress dialog and calls
 * createCsvFile. That method is annotated to run in the background. It writes instruction, example
 * and header rows, then one row per non-deleted tasting. It hands any failure to sendFile, which
 * runs on the UI thread and shows either an error dialog or the chooser. When the chooser returns,
 * onActivityResult reports the file name, which getFileName caches so both threads see the same
 * name.
 */
package com.elvifen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.widget.Button;
import android.widget.Toast;

import au.com.bytecode.opencsv.CSVWriter;

import com.actionbarsherlock.app.ActionBar;
import com.velrevel.utils.android.ErrorReport;
import com.velrevel.utils.android.LogUtils;

import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.export_activity)
public class ExportActivity extends BaseActivity {
	private static final String LOG_TAG = LogUtils.getLogTag(ExportActivity.class);

    /**
     * The intent targets the generated ExportActivity_ subclass, which carries the annotation
     * behaviour.
     */
    public static void start(Context ctxt) {
        ExportActivity_.intent(ctxt).start();
    }

	@AfterViews
	void afterViews() {
		// Set up the action bar.
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@ViewById
	Button mActionButton;

	@Click(R.id.mActionButton)
	public void onAction() {
		// Passes this activity as both context and dialog host; the label tags the analytics
		// event.
		ExportActivity.this.doExport(this, EventLabel.EXPORT_MY_WINES);
	}


	/**
	 * Request code used when sendFile launches the chooser.
	 */
	public static final int SEND_CSV_FILE_REQUEST_CODE = 1000;	
	/**
	 * Set once by getFileName and reused, so the written file and the final message name the same
	 * file.
	 */
	private String mFileName;

	public void doExport(final Activity pActivity, EventLabel pAnalyticsLabel) {
		WSAnalytics.trackEvent(pActivity, EventCategory.UI, EventName.BUTTON_PRESS, pAnalyticsLabel);

		// Only the MEDIA_MOUNTED state counts as writable; otherwise a toast is shown and no file
		// is made.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// Indeterminate, cancelable progress dialog, dismissed later in sendFile.
			ProgressDialog progressDialog = ProgressDialog.show(
					pActivity, pActivity.getString(R.string.Exporting), null, true, true);

			createCsvFile(
					pActivity, 
					progressDialog);
		} else {
			Toast.makeText(pActivity, R.string.sd_card_not_available, Toast.LENGTH_LONG).show();
		}
	}

	@SuppressLint("NewApi")
	@Background
	void createCsvFile(final Activity pActivity, ProgressDialog progressDialog) {
		// Holds the first failure; sendFile uses it to choose between the error dialog and the
		// chooser.
		Exception anException = null;
		ErrorReport errorReport = new ErrorReport();
		// File lives in the app-specific external files directory.
		File file = new File(pActivity.getExternalFilesDir(null), getFileName());
		CSVWriter writer = null;
		// Paired with closeDatabase in the finally block so the database is released on every
		// path.
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		try {
			writer = new CSVWriter(new OutputStreamWriter(new FileOutputStream(file)));
			writeHeader(pActivity, writer);
			// Rows are sorted by name, then designation, both case-insensitively.
			Cursor bottleCursor = WineDb.getTastingCursor(
					db, 
					"", 
					null, 
					"NAME COLLATE NOCASE, DESIGNATION COLLATE NOCASE");
			while (bottleCursor.moveToNext()) {
				final WsTasting tasting = WineDb.getTasting(bottleCursor);
				if(tasting.isDeleted()) {
					continue; //skip deleted wines
				}
				final WsWine wine = tasting.getWine();

				final String year = wine.getYear()
						, type = wine.getType().toString()
						, producer = wine.getProducer()
						, designation = wine.getDesignation()
						, regionAsString = wine.getRegion()
						, noOfBottles = wine.getBottleCount()
						, drinkStart = wine.getDrinkStart()
						, drinkEnd = wine.getDrinkEnd()
						, rating = tasting.getRating(), shareableComments = tasting.getShareableComments();
				final Float alcoholPercentage = wine.getAlcoholPercentageAsFloat()
						, price = tasting.getPriceAsFloat();
				final Integer bottleCount = wine.getBottleCountAsInteger();
				// Left empty unless both count and price are known, e.g. 6 bottles at 12.5 give
				// "75.00".
				String cost = "";
				
				if(bottleCount != null && price != null) {
					Float totalPrice = bottleCount * price;
					// Locale.US keeps the decimal point a dot whatever the device locale.
					cost = String.format(Locale.US, "%.2f", totalPrice);
				}  
				// Column order must match HEADER_ROW and INSERT_EXAMPLE in writeHeader: 20
				// columns, with the tasting id first and again last.
				String[] row = new String[] {
						tasting.getId(),
						year, 
						producer, 
						designation, 
						type,
						cost,
						price == null ? "" : String.format(Locale.US, "%.2f", price),
						noOfBottles, 
						regionAsString, 
						wine.getGrapes(", "), 
						drinkStart, 
						drinkEnd, 
						rating.equals("0.0") ? "" : rating,
						Boolean.toString(wine.isWishListed()), 
						Boolean.toString(wine.isBuyListed()),
						shareableComments,
						tasting.getPrivateComments(),
						alcoholPercentage == null ? "" : String.format(Locale.US, "%.2f", alcoholPercentage),
						tasting.getUserDate().format(),
						tasting.getId()
				};
				writer.writeNext(row);
			}
			bottleCursor.close();
		} catch (FileNotFoundException fnfe) {
			// The failure is kept for the user dialog and also reported silently.
			anException = fnfe;
			errorReport.sendSilent(LOG_TAG, "EXPORT_FNFE", fnfe);
		} 
		finally {
			DatabaseManager.getInstance().closeDatabase();
			// Closing the writer flushes the CSV; a close error is kept only when nothing failed
			// earlier, so the first failure wins.
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (IOException anException2) {
				if(anException == null) {
					anException = anException2;
				}
				errorReport.sendSilent(LOG_TAG, "EXPORT_IOE", anException2);
			}
		}
		// Runs after cleanup, with the file closed, and switches to the UI thread.
		sendFile(pActivity, file, anException, progressDialog);
	}

	/**
	 * Every row written here begins with "#": the instruction lines, an example row with NEW in
	 * its first and last cells, and the localized column titles.
	 */
	private static void writeHeader(final Activity pActivity, final CSVWriter pWriter) {
		String[] importInstructions = pActivity.getResources().getStringArray(R.array.mImportInstructions);
		for (int i = 0; i < importInstructions.length; i++) {
			pWriter.writeNext(new String[]{"#  " + importInstructions[i]});
		}
		final String[] INSERT_EXAMPLE = new String[] {"# NEW",
				"2004", 
				"Moët & Chandon", 
				"GRAND VINTAGE", 
				WineType.SPARKLING.toString(), 
				"", 
				"59.99", 
				"12", 
				"France > Champagne", 
				"Chardonnay 38%, Pinot Noir 33%, Pinot Meunier 29%", 
				"2014", 
				"2020", 
				"4.5", 
				"true", 
				"false", 
				"Your tasting notes", 
				pActivity.getString(R.string.Personal_notes),
				"12.5",
				WsDate.format(new WsDate()),
				"NEW" //internal ID
		};
		pWriter.writeNext(INSERT_EXAMPLE);

		// Titles line up one-to-one with the data row built in createCsvFile.
		final String[] HEADER_ROW = new String[] {"# " + pActivity.getString(R.string.Internal_Wine_ID_Set_to_NEW_to_add_wines),
				pActivity.getString(R.string.Year),
				pActivity.getString(R.string.Producer),
				pActivity.getString(R.string.Designation),
				pActivity.getString(R.string.type_header),
				pActivity.getString(R.string.cost_header),
				pActivity.getString(R.string.Price),
				pActivity.getString(R.string.bottles),
				pActivity.getString(R.string.wine_detail_region),
				pActivity.getString(R.string.Grapes),
				pActivity.getString(R.string.Drink_start),
				pActivity.getString(R.string.Drink_end),
				pActivity.getString(R.string.My_rating),
				pActivity.getString(R.string.WishList) + ", " + pActivity.getString(R.string.true_or_false),
				pActivity.getString(R.string.BuyList) + ", " + pActivity.getString(R.string.true_or_false),
				pActivity.getString(R.string.public_notes),
				pActivity.getString(R.string.Personal_notes),
				pActivity.getString(R.string.alcohol_percentage),
				pActivity.getString(R.string.Tasting_date),
				pActivity.getString(R.string.Internal_Wine_ID_Set_to_NEW_to_add_wines)
					+ pActivity.getString(R.string.must_correspond_to_col_A),
				
		};
		pWriter.writeNext(HEADER_ROW);
	}

	/**
	 * Synchronized because it is called from the background export and from onActivityResult on
	 * the UI thread. The first call fixes the name using the minute-resolution pattern
	 * yyyy-MM-dd-HH-mm.
	 */
	public synchronized String getFileName() {
		if(mFileName == null) {
			Date aDate = new Date();
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm", Locale.US);
			String fileName = "Wine Secretary export %s.csv";
			mFileName = String.format(fileName, simpleDateFormat.format(aDate));			
		}
		return mFileName;
	}

	@UiThread
	void sendFile(
			final Activity pActivity, 
			File pCsvFile, 
			Exception anException, 
			ProgressDialog progressDialog) {
		// Dismissed first in both branches.
		progressDialog.dismiss();

		if(anException != null) {
			WSAnalytics.trackEvent(pActivity, EventCategory.UI, EventName.SHOW_DIALOG, EventLabel.EXPORT_ERROR);
			// pActivity must be a FragmentActivity for this cast to hold.
			SimpleDialogFragment.createBuilder(pActivity, ((FragmentActivity) pActivity).getSupportFragmentManager())
			.setTitle(R.string.dialog_error_title)
			.setCancelable(true)
			.setPositiveButtonText(android.R.string.ok)
			.show();
		} else {	
			WSAnalytics.trackEvent(pActivity, EventCategory.UI, EventName.SHOW_CHOOSER, EventLabel.EXPORT_SEND);
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			// The file URI is attached as the stream, with its name as the subject and text/csv as
			// the type.
			sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pCsvFile));
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, pCsvFile.getName());
			sendIntent.setType("text/csv");
			Intent chooserIntent = Intent.createChooser(sendIntent, pActivity.getString(R.string.Export_to));
			pActivity.startActivityForResult(chooserIntent, ExportActivity.SEND_CSV_FILE_REQUEST_CODE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The result code and data are not inspected; the dialog is shown whenever a result
		// arrives.
		String body = getString(R.string.A_file_named_x_has_been_created, getFileName());
		SimpleDialogFragment.createBuilder(this, getSupportFragmentManager())
		.setTitle(R.string.Export_finished)
		.setCancelable(true)
		.setMessage(body)
		.setPositiveButtonText(android.R.string.ok)
		.show();
	}
}

/*
 * Reads a wine CSV file named by the intent's data URI, previews what importing it would do, and
 * on confirmation saves its rows to the wine database. Each record is parsed column by column with
 * the PARSERS table, against the stored tasting when the first cell names one, into a
 * LineParseResult whose per-status counts decide the row's status. generatePreview runs in the
 * background, builds an HTML page with an overview of counts and a filtered per-row table, and
 * hands it to displayPreview on the UI thread. doImport re-reads the file the same way and saves
 * each NEW, CHANGE or WARNING row in its own transaction. Both runs share mOwnerHashCodes,
 * mPreviousUpdateRows and mLineNumber, and each run resets the first two before it starts.
 */
package com.elvifen;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import au.com.bytecode.opencsv.CSVReader;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.velrevel.utils.android.RawFileUtils;
import com.elvifen.ValueParser.MessageCode;
import com.elvifen.ValueParser.ParseResult;
import com.elvifen.ValueParser.Status;

import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * Import wines from a CSV file.
 */
@EActivity(R.layout.import_activity)
public class ImportActivity extends BaseActivity implements ISimpleDialogListener {
    /**
     * A byte order mark left in front of the first cell would stop the id from matching "NEW" or
     * the '#' comment marker, so getLineResult strips it.
     */
    private static final String UTF_BYTE_ORDER_MARKER = "\uFEFF";

    /**
     * Evaluated once when the class is initialised, so the year ranges below stay fixed for the
     * life of the process.
     */
    private static final int CURRENT_YEAR = Calendar.getInstance().get( Calendar.YEAR );

    /**
     * Titles of the preview table's 19 columns: the Line and Wine status columns built by
     * appendLineHtml, then one title for each of the 17 parsed values in PARSERS order.
     */
    @SuppressWarnings( "boxing" )
    private static int[] TABLE_HEADERS = {
            R.string.Line,
            R.string.Wine_status,
            R.string.Year,
            R.string.Producer,
            R.string.Designation,
            R.string.Type,
            R.string.Price,
            R.string.bottles,
            R.string.wine_detail_region,
            R.string.Grapes,
            R.string.Drink_start,
            R.string.Drink_end,
            R.string.search_rating,
            R.string.WishList,
            R.string.BuyList,
            R.string.public_notes,
            R.string.Personal_notes,
            R.string.alcohol_percentage,
            R.string.Tasting_date };
    /**
     * Evaluates to 20 (19 headers plus one), which matches the CSV layout that PARSERS expects:
     * the id in column 0, parsed values in columns 1 to 4 and 6 to 18, an unparsed column 5 and
     * the IdCheck copy of the id in column 19.
     */
    private static final int CSV_COLUMNS = TABLE_HEADERS.length + 1;

    /**
     * Indexed by CSV column. Null entries are skipped by parseCsvValues, so a full row yields 17
     * ParseResults packed without gaps. For example, Price in column 6 becomes result index 4,
     * which is why importWine and mValueFormatters use result indices rather than column numbers.
     */
    private static final ValueParser[] PARSERS = new ValueParser[] {// @formatter:off
        null,
        ValueParser.getIntegerParser( R.string.Year, 1950, CURRENT_YEAR ),
        ValueParser.getStringParser( R.string.Producer ),
        ValueParser.getStringParser( R.string.Designation ),
        ValueParser.getWineTypeParser( R.string.Wine_type ),
        null,
        ValueParser.getFloatParser( R.string.Price, 0f ),
        ValueParser.getIntegerParser( R.string.bottles, 0, 9999 ),
        ValueParser.getStringParser( R.string.wine_detail_region ),
        ValueParser.getGrapesParser( R.string.Grapes ),
        ValueParser.getIntegerParser( R.string.Drink_start, 1980, CURRENT_YEAR + 20 ),
        ValueParser.getIntegerParser( R.string.Drink_end, 1980, CURRENT_YEAR + 30 ),
        ValueParser.getRatingParser( R.string.My_rating ),
        ValueParser.getBooleanParser( R.string.WishList ),
        ValueParser.getBooleanParser( R.string.BuyList ),
        ValueParser.getStringParser( R.string.public_notes ),
        ValueParser.getStringParser( R.string.Personal_notes ),
        ValueParser.getFloatParser( R.string.alcohol_percentage, 0f, 100f),
        ValueParser.getDateParser( R.string.Tasting_date, null, new WsDate() ),
        null // R.string.IdCheck
    };// @formatter:on

    /**
     * The value formatters below are used by appendLineHtml only for cells that are neither ERROR
     * nor WARNING, and only when the new value is non-null.
     */
    private static final ValueFormatter TO_STRING_FORMATTER = new ValueFormatter() {
        @Override
        public String format( Object obj ) {
            return obj.toString();
        }
    };
    /**
     * Only valid for the price result, which is a Float. The currency formatting comes from the
     * currency helper.
     */
    private static final ValueFormatter PRICE_FORMATTER = new ValueFormatter() {
        @Override
        public String format( Object obj ) {
            Float price = (Float) obj;
            return Factory.instance().getCurrencyHelper().getFormattedPrice( price );
        }
    };
    /**
     * "%%" is a literal percent sign, so a value of 12.5 is shown as "12.5%".
     */
    private static final ValueFormatter PERCENTAGE_FORMATTER = new ValueFormatter() {
        @Override
        public String format( Object obj ) {
            return String.format( "%s%%", obj );
        }
    };
    /**
     * Only valid for the tasting date result, which is a WsDate.
     */
    private static final ValueFormatter DATE_FORMATTER = new ValueFormatter() {
        @Override
        public String format( Object obj ) {
            WsDate date = (WsDate) obj;
            return date.format();
        }
    };

    static {
        // Make sure the number of fields in the CSV file matches the number of parsers for reading them.
        if ( PARSERS.length != CSV_COLUMNS ) {
            // The static block runs when the class is initialised, so a table mismatch fails
            // before any file is read rather than surfacing as an index error partway through a
            // row.
            throw new RuntimeException( "There must be one parser for each column in the CSV input. PARSERS.length: " + PARSERS.length + " CSV_COLUMNS: " + CSV_COLUMNS );
        }
    }


    // DIALOG IDS
    private static final int BACKUP_DIALOG = 1;
    private static final int INITIAL_DIALOG = 0;

    // DIALOG BUTTON RESULTS
    private static final int BACKUP_RESULT = BACKUP_DIALOG;

    /**
     * AndroidAnnotations injects these views by matching field names to view ids. They are null
     * until afterViews runs.
     */
    @ViewById
    Button mActionButton;

    @ViewById
    Button mCancelButton;

    @ViewById
    WebView mPreview;

    @ViewById
    Spinner mRowFilter;

    /**
     * Shown by updatePreview or onAction before a background task starts, and dismissed by
     * displayPreview or doneImporting on the UI thread.
     */
    private ProgressDialog mProgressDialog;

    // Mapping for EACH value of the Status enum
    private EnumMap<Status, StatusInfo> mStatusInfos;

    /**
     * Indexed by position in LineParseResult.mParseResults, not by CSV column. It is built per
     * instance because LabelFormatter needs localized strings from getString.
     */
    private ValueFormatter[] mValueFormatters;

    /**
     * Keys are getUserHashCode values for year, producer, designation and type. Values are tasting
     * ids, or null for new rows added by getLineResult. Only the int key is compared.
     */
    private SparseArray<String> mOwnerHashCodes;

    /**
     * Spinner position captured by updatePreview. Positions 1 to 4 keep only rows with the
     * matching status, and any other position, 0 included, shows every row.
     */
    private long mFilterPosition;
    private static final long ERROR_FILTER_POS = 1;
    private static final long WARNING_FILTER_POS = 2;
    private static final long NEW_FILTER_POS = 3;
    private static final long UPDATED_FILTER_POS = 4;

    /**
     * Holds one formatter for each MessageCode, filled and checked by initMessageFormatters before
     * the first preview.
     */
    @SuppressWarnings( "boxing" )
    private final EnumMap<MessageCode, MsgFormatter> mMessageFormatters = new EnumMap<MessageCode, MsgFormatter>( MessageCode.class );
    /**
     * Written by generatePreview in the background and read by displayPreview on the UI thread.
     */
    private StringBuilder mHtmlPage;
    /**
     * Incremented only in generatePreview, once for every CSV record, comment and empty records
     * included. The preview's Line column therefore matches the record number in the file.
     */
    private int mLineNumber;
    /**
     * Counts the rows that passed the filter. When it is zero the page shows the no-rows heading
     * instead of the table.
     */
    private int mLinesInPreview;
    /**
     * Maps a tasting id to the line number of the first row that updates it. Later rows with the
     * same id are flagged DUPLICATE_WINE_ID, and DuplicateWineMsg reports this first line number.
     */
    private Map<String, Integer> mPreviousUpdateRows;

    /**
     * Both formatter tables must be filled before the listener is attached, because onItemSelected
     * is the only path in this class to updatePreview and generatePreview.
     */
    @AfterViews
    void afterViews() {
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled( true );
        ab.setTitle( R.string.Import_preview );
        mPreview.getSettings().setBuiltInZoomControls( true );
        mPreview.setScrollBarStyle( WebView.SCROLLBARS_INSIDE_OVERLAY );
        initMessageFormatters();
        initValueFormatters();
        // Now that mPreview is loaded, update it when the filter is changed.
        mRowFilter.setOnItemSelectedListener( new OnItemSelectedListener() {

            @Override
            public void onItemSelected( AdapterView<?> parent, View view, int position, long id ) {
                updatePreview();
            }

            @Override
            public void onNothingSelected( AdapterView<?> arg0 ) {
            }
        } );
    }

    /**
     * The 17 entries follow the order of the non-null PARSERS entries. Their count must equal
     * CSV_COLUMNS - 3 (20 - 3 = 17), because columns 0, 5 and 19 have no parser and produce no
     * result.
     */
    private void initValueFormatters() {
        // @formatter:off
        // This array defines the formatting for each parsed value
        mValueFormatters = new ValueFormatter[] {
            TO_STRING_FORMATTER, // R.string.Year,
            TO_STRING_FORMATTER, // R.string.Producer,
            TO_STRING_FORMATTER, // R.string.Designation,
            TO_STRING_FORMATTER, // R.string.Wine_type,
            PRICE_FORMATTER, // R.string.Price,
            new LabelFormatter( getString( R.string.bottles ) ), // R.string.bottles,
            TO_STRING_FORMATTER, // R.string.wine_detail_region,
            TO_STRING_FORMATTER, // R.string.Grapes,
            new LabelFormatter( getString( R.string.Start ) ), // R.string.Drink_start,
            new LabelFormatter( getString( R.string.End   ) ), // R.string.Drink_end,
            new LabelFormatter( getString( R.string.search_rating ) ), // R.string.My_rating,
            new LabelFormatter( getString( R.string.WishList ) ), // R.string.WishList,
            new LabelFormatter( getString( R.string.BuyList  ) ), // R.string.BuyList,
            TO_STRING_FORMATTER, // R.string.public_notes,
            TO_STRING_FORMATTER, // R.string.Personal_notes,
            PERCENTAGE_FORMATTER, // R.string.alcohol_percentage
            DATE_FORMATTER // R.string.Tasting_date
        };
        // @formatter:on
        if ( mValueFormatters.length != CSV_COLUMNS - 3 ) {
            throw new RuntimeException( "There must be one ValueFormatter for each column in the output. VALUE_FORMATTERS.length: " + mValueFormatters.length + " CSV_COLUMNS: "
                    + CSV_COLUMNS );
        }
    }

    /**
     * Messages are resolved to text here, once per activity instance. The size check catches any
     * MessageCode that has no formatter, which would otherwise give a null formatter in
     * appendLineHtml or getStatusMessage.
     */
    private void initMessageFormatters() {
        mMessageFormatters.put( MessageCode.DUPLICATE_WINE_ID, new DuplicateWineMsg() );
        mMessageFormatters.put( MessageCode.DUPLICATE_WINE, new StaticMsg( R.string.Duplicate_wine_Wine_with_same_year_producer_desgnation_and_type_already_exists ) );
        mMessageFormatters.put( MessageCode.MISMATCH_BETWEEN_ID_AND_IDCHECK, new StaticMsg( R.string.Id_and_IdCheck_are_not_equal ) );
        mMessageFormatters.put( MessageCode.EMPTY_WINE_ID, new StaticMsg( getString( R.string.Wine_ID_cant_be_empty ) + ". " + getString( R.string.Wine_ID_value_must_be_NEW_or_a_wine_ID_exported_by_WS ) ) );
        mMessageFormatters.put( MessageCode.INVALID_DATE, new NewValueMsg( R.string.expected_yyyy_mm_dd_was ) );
        mMessageFormatters.put( MessageCode.INVALID_PERCENTAGE, new NewValueMsg( R.string.invalid_percentage ) );
        mMessageFormatters.put( MessageCode.INVALID_VALUE, new InvalidValueMsg() );
        mMessageFormatters.put( MessageCode.INVALID_WINE_ID, new NewValueMsg( getString( R.string.Wine_ID_value_must_be_NEW_or_a_wine_ID_exported_by_WS ) + ". "
                + getString( R.string.Cant_update_wine_this_id_does_not_exist ) ) );
        mMessageFormatters.put( MessageCode.TOO_MANY_VALUES, new NewValueMsg( R.string.Too_many_grapes_must_be_3_or_less ) );
        mMessageFormatters.put( MessageCode.TOO_FEW_COLUMNS, new IncorrectColCountMsg( R.string.Too_few_columns ) );
        mMessageFormatters.put( MessageCode.VALUE_ERASED, new ErasedValueMsg() );

        // A formatter must be defined for each MessageCode
        if ( MessageCode.values().length != mMessageFormatters.size() ) {
            throw new RuntimeException( "An ERROR_MESSAGE_ID must be defined for each ErrorCode" );
        }
    }

    /**
     * The ownership flag is read again each time the activity returns to the foreground, for
     * example after the purchase screen that onAction can start.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateActionButton();
    }

    /**
     * The same button either imports or opens the purchase flow. onAction makes the same
     * ownsImport check to choose which.
     */
    private void updateActionButton() {
        User user = Factory.instance().getUser();
        mActionButton.setText( user.ownsImport() ? R.string.Import : R.string.Buy_import );
    }

    /**
     * The progress dialog is indeterminate and cancelable. The filter position is read here on the
     * UI thread before the background task uses it.
     */
    private void updatePreview() {
        mProgressDialog = ProgressDialog.show( this, getString( R.string.Creating_preview ), null, true, true );
        mFilterPosition = mRowFilter.getSelectedItemPosition();
        generatePreview();
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        // Up navigation starts the main activity with CLEAR_TOP and NEW_TASK, then closes this
        // screen.
        switch ( item.getItemId() ) {
        case android.R.id.home:
            Intent upIntent = WineSecretaryActivity_.intent( this ).get();
            upIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK );
            startActivity( upIntent );
            finish();
            return true;
        }
        return super.onOptionsItemSelected( item );
    }

    /**
     * An import runs only when the user owns the feature and the count of updates since the last
     * backup is zero. Otherwise a dialog with request code BACKUP_DIALOG is shown, and its
     * positive button opens the backup screen through onPositiveButtonClicked.
     */
    @Click( R.id.mActionButton )
    public void onAction() {
        final User user = Factory.instance().getUser();
        if ( user.ownsImport() ) {
            WSAnalytics.trackEvent( this, EventCategory.UI, EventName.BUTTON_PRESS, EventLabel.IMPORT );
            if ( WineDb.getUpdatesSinceLastBackup( this ) == 0 ) {
                mProgressDialog = ProgressDialog.show( this, getString( R.string.Importing ), null, true, true );
                doImport();
            } else {
                SimpleDialogFragment.createBuilder( this, getSupportFragmentManager() )
                        .setTitle( R.string.One_more_thing )
                        .setMessage( R.string.To_make_sure_you_dont_lose_your_data_you_need_to_make_a_backup_before_importing )
                        .setCancelable( true )
                        .setPositiveButtonText( android.R.string.ok )
                        .setRequestCode( BACKUP_DIALOG )
                        .show();
            }
        } else {
            startActivity( PurchaseActivity.importIntent( this ) );
        }
    }

    @Click( R.id.mCancelButton )
    public void onCancel() {
        // The same button reads OK after a preview with errors, because then it is the only way
        // out.
        finish();
    }

    /**
     * Runs off the UI thread. It reloads the stored wine keys, resets counters and maps, parses
     * every record, and builds the page as header, overview, the row table or a no-rows heading,
     * then footer. The overview appears first on the page but can only be built after the loop,
     * once the status counts are final. I/O failures are rethrown unchecked.
     */
    @SuppressWarnings( "boxing" )
    @Background
    void generatePreview() {
        CSVReader csvReader = null;
        // Rebuilt on every run, so new rows recorded in mOwnerHashCodes by an earlier preview are
        // not reported as duplicates of themselves.
        mOwnerHashCodes = readExistingHashCodes();

        try {
            csvReader = createCsvReader();
            resetStatusInfos();
            mLineNumber = 0;
            mPreviousUpdateRows = new HashMap<String, Integer>();
            StringBuilder detailsTable = new StringBuilder( 1024 * 4 );
            appendMainTableStart( detailsTable );
            mLinesInPreview = 0;
            String[] csvValues;
            // readNext returns null at the end of the file. Each record arrives as an array of
            // cell strings.
            while ( ( csvValues = csvReader.readNext() ) != null ) {
                mLineNumber++;
                // getLineResult returns null for empty and comment records. appendLineHtml ignores
                // null, but the record has still advanced mLineNumber.
                appendLineHtml( detailsTable, getLineResult( csvValues ) );
            }
            appendTableEnd( detailsTable );

            String htmlHeader = RawFileUtils.getString( this, R.raw.import_preview_html_header );
            StringBuilder overView = generateOverView();
            String htmlFooter = RawFileUtils.getString( this, R.raw.html_footer );
            // Sized to the exact total length, so the builder never grows while the parts are
            // appended.
            mHtmlPage = new StringBuilder( htmlHeader.length() + overView.length() + detailsTable.length() + htmlFooter.length() );
            mHtmlPage.append( htmlHeader );
            mHtmlPage.append( overView );
            if ( 0 == mLinesInPreview ) {
                mHtmlPage.append( "<h3>" + getString( R.string.No_rows_to_display ) + "</h3>" );
            } else {
                mHtmlPage.append( "<h3>" + getString( R.string.Status_for_each_row ) + "</h3>" );
                mHtmlPage.append( detailsTable );
            }
            mHtmlPage.append( htmlFooter );

        } catch ( IOException e ) {
            throw new RuntimeException( e );
        } finally {
            try {
                csvReader.close();
            } catch ( IOException e ) {
                throw new RuntimeException( e );
            }
        }
        // displayPreview is annotated @UiThread, so this call is posted to the UI thread.
        displayPreview();
    }

    /**
     * Loads every tasting with DELETED = 0 and keys it by its wine's year, producer, designation
     * and type. When two tastings share a key, the later one's id overwrites the earlier one.
     */
    private SparseArray<String> readExistingHashCodes() {
        SparseArray<String> ownerHashCodes = new SparseArray<String>();

        List<String> tastingIds = WineDb.getTastingGuids( "DELETED = 0", null );
        for ( String tastingId : tastingIds ) {
            WsTasting tasting = WineDb.getTastingById( this, tastingId );
            WsWine wine = tasting.getWine();
            ownerHashCodes.put( getUserHashCode( wine.getYear(), wine.getProducer(), wine.getDesignation(), wine.getType() ), tasting.getId() );
        }
        return ownerHashCodes;
    }

    /**
     * Arrays.hashCode combines the four elements' hash codes in order, with null elements counting
     * as 0. Identical year, producer and designation strings with the same type give the same key.
     */
    private int getUserHashCode( String year, String producer, String designation, WineType type ) {
        return Arrays.hashCode( new Object[] { year, producer, designation, type } );
    }

    /**
     * A file: URI is opened directly by path, and any other scheme goes through the
     * ContentResolver. No charset is given, so the platform default is used. Callers close the
     * returned reader, which closes the stream beneath it.
     */
    private CSVReader createCsvReader() throws FileNotFoundException {
        InputStream inputStream;
        Uri dataUri = getIntent().getData();

        String scheme = dataUri.getScheme();
        if ( "file".equals( scheme ) ) {
            File file = new File( dataUri.getPath() );
            inputStream = new FileInputStream( file );
        } else {
            // Get the input stream from the ContentResolver
            inputStream = getContentResolver().openInputStream( dataUri );
        }
        BufferedReader br = new BufferedReader( new InputStreamReader( inputStream ) );
        return new CSVReader( br );
    }

    /**
     * The headline follows priority: any errors, else any warnings, else no problems. A one-row
     * table then lists the count for each Status, in enum declaration order, with the status text
     * as each column's CSS class.
     */
    @SuppressLint( "DefaultLocale" )
    @SuppressWarnings( "boxing" )
    private StringBuilder generateOverView() {
        StringBuilder overview = new StringBuilder( 1024 ); // 1K
        if ( mStatusInfos.get( Status.ERROR ).mCount != 0 ) {
            appendTitle( overview, getString( R.string.Errors_detected ) );
            appendMessage( overview,
                    getString( R.string.Errors_in_CSV ) + "<br><br>" + getString( R.string.Make_sure_you_transfer_the_CSV_file_to_Android_after_fixing_it ) );
        } else if ( mStatusInfos.get( Status.WARNING ).mCount != 0 ) {
            appendTitle( overview, getString( R.string.Warnings_detected ) );
            appendMessage( overview,
                    getString( R.string.Warnings_in_CSV ) + "<br><br>" + getString( R.string.Make_sure_you_transfer_the_CSV_file_to_Android_after_fixing_it ) );
        } else {
            appendTitle( overview, getString( R.string.No_problems_detected ) );
            appendMessage( overview, getString( R.string.Check_preview_carefully_before_importing ) );
        }
        overview.append( "<h3>" + getString( R.string.Wine_status_overview ) + "</h3>" );

        overview.append( "<table>" );

        overview.append( "<thead><tr>" );
        appendCell( overview, "", getString( R.string.Wine_status ) );
        for ( Status status : Status.values() ) {
            String str = status.toString();
            // The title keeps the first character upper case and lower-cases the rest, so WARNING
            // becomes "Warning".
            String title = Character.toUpperCase( str.charAt( 0 ) ) + str.substring( 1 ).toLowerCase();
            appendCell( overview, str, title );
        }
        overview.append( "</tr></thead>" );

        overview.append( "<tbody>" );
        appendCell( overview, "", getString( R.string.Count ) );
        for ( Status status : Status.values() ) {
            // The counts are those accumulated by appendLineHtml, which counts every line whatever
            // the filter.
            appendCell( overview, "overview_count", Integer.toString( mStatusInfos.get( status ).mCount ) );
        }
        overview.append( "</tbody>" );

        overview.append( "</table>" );
        return overview;
    }

    private void appendTitle( StringBuilder overview, String title ) {
        overview.append( "<h2>" + title + "</h2>" );
    }

    /**
     * The message is appended unencoded because the callers pass text joined with <br> tags.
     */
    private void appendMessage( StringBuilder overview, String message ) {
        overview.append( message );
        overview.append( "<br>" );
    }

    /**
     * Called at the start of every preview, so counts begin at zero. mMessageId is the label that
     * getStatusMessage shows for each status.
     */
    private void resetStatusInfos() {
        mStatusInfos = new EnumMap<Status, StatusInfo>( Status.class );
        mStatusInfos.put( Status.ERROR, new StatusInfo( R.string.Errors ) );
        mStatusInfos.put( Status.WARNING, new StatusInfo( R.string.Warnings ) );
        mStatusInfos.put( Status.NEW, new StatusInfo( R.string.New ) );
        mStatusInfos.put( Status.CHANGE, new StatusInfo( R.string.Changes ) );
        mStatusInfos.put( Status.UNCHANGED, new StatusInfo( R.string.Unchanged ) );

        // A StatusInfo must be defined for each Status
        if ( Status.values().length != mStatusInfos.size() ) {
            throw new RuntimeException( "A STATUS_MESSAGE_ID must be defined for each Status" );
        }
    }

    /**
     * Returns null for a zero-length record or a comment line. The first cell, trimmed and
     * stripped of a BOM, selects the mode: NEW case-insensitively, an empty id, or a tasting id.
     * The values are parsed before the line checks run. code and lineStatus keep only the last
     * check that fired, so a later check replaces an earlier message, and the line's ERROR count
     * grows by at most one here.
     */
    private LineParseResult getLineResult( String[] csvValues ) {
        LineParseResult lineResult = null;
        MessageCode code = null;
        Status lineStatus = null;
        if ( 0 != csvValues.length ) {
            String tastingId = csvValues[ 0 ].trim();

            // Remove byte order marker that text editors can erroneously insert
            if ( tastingId.startsWith( UTF_BYTE_ORDER_MARKER ) ) {
                tastingId = tastingId.substring( 1 );
            }

            // Lines starting with '#' are comments
            if ( tastingId.length() <= 0 || tastingId.charAt( 0 ) != '#' ) {

                final boolean isNew = tastingId.equalsIgnoreCase( "NEW" );
                if ( isNew ) {
                    // A new row has no tasting id. importWine later generates ids for it.
                    tastingId = null;
                }
                lineResult = new LineParseResult( tastingId, isNew );

                // isNew is tested first. The second test is not reached when tastingId is null,
                // which it is for NEW rows.
                if ( isNew || ( 0 == tastingId.length() ) ) {
                    parseCsvValues( lineResult, null, csvValues );
                } else {
                    // A non-empty id must name a stored tasting. Otherwise the row is still
                    // parsed, so its cells can be shown, and it is marked INVALID_WINE_ID.
                    WsTasting existingTasting = WineDb.getTastingById( this, tastingId );
                    if ( existingTasting == null ) {
                        parseCsvValues( lineResult, null, csvValues );
                        code = MessageCode.INVALID_WINE_ID;
                        lineStatus = Status.ERROR;
                    } else {
                        // The first row with an id records its line number. Any later row with the
                        // same id is an error, but it is still parsed against the stored tasting.
                        Integer previousUpdate = mPreviousUpdateRows.get( tastingId );
                        if ( previousUpdate == null ) {
                            mPreviousUpdateRows.put( tastingId, mLineNumber );
                        } else {
                            code = MessageCode.DUPLICATE_WINE_ID;
                            lineStatus = Status.ERROR;
                        }

                        // importWine saves under this existing wine id instead of generating a new
                        // one.
                        lineResult.mWineId = existingTasting.getWine().getId();
                        // The stored values line up with CSV column indices, so each parser can
                        // compare the cell with the value it would replace.
                        parseCsvValues( lineResult, tastingToArray( existingTasting ), csvValues );
                    }
                }

                // With fewer than 20 cells, parseCsvValues has produced fewer results. This check
                // comes first so the checks below can safely read column 19 and result index 3.
                if ( csvValues.length < CSV_COLUMNS ) {
                    code = MessageCode.TOO_FEW_COLUMNS;
                    lineStatus = Status.ERROR;
                } else if ( !isNew && TextUtils.isEmpty( tastingId ) ) {
                    code = MessageCode.EMPTY_WINE_ID;
                    lineStatus = Status.ERROR;
                } else if ( !isNew && !tastingId.equals( csvValues[ CSV_COLUMNS - 1 ].trim() ) ) {
                    code = MessageCode.MISMATCH_BETWEEN_ID_AND_IDCHECK;
                    lineStatus = Status.ERROR;
                } else if ( isNew ) {
                    // If this is a new wine, make sure it's not a duplicate
                    String year = csvValues[ 1 ];
                    String producer = csvValues[ 2 ];
                    String designation = csvValues[ 3 ];
                    // Need to strictly parse the wine type to determine if this is REALLY a duplicate wine.
                    WineType type = (WineType) lineResult.mParseResults.get( 3 ).getNewValue();
                    if ( type == null ) { // If they blank the type field, the parser will return null for the new value.
                        type = WineType.UNDEFINED;
                    }
                    // Same key as readExistingHashCodes, so a new row with the same year,
                    // producer, designation and type as a stored, non-deleted wine or as an
                    // earlier new row of the file (kept with a null id) is a DUPLICATE_WINE.
                    // Year, producer and designation are the raw cell text. A blank type counts
                    // as UNDEFINED, as it is saved.
                    int idHashCode = getUserHashCode( year, producer, designation, type );
                    // indexOfKey is negative when the key is absent. The key is then recorded so
                    // that a later new row with the same values is caught.
                    if ( mOwnerHashCodes.indexOfKey( idHashCode ) < 0 ) {
                        mOwnerHashCodes.put( idHashCode, tastingId );
                    } else {
                        code = MessageCode.DUPLICATE_WINE;
                        lineStatus = Status.ERROR;
                    }
                }

                // Errors overide the parser status. Detect errors AFTER parsing values
                if ( code != null ) {
                    lineResult.mMessageCode = code;
                }
                if ( lineStatus != null ) {
                    lineResult.incrementStatusCount( lineStatus );
                }

            }
        }
        return lineResult;
    }

    /**
     * Returns 20 values aligned with CSV columns, with nulls at 5 and 19 where PARSERS has no
     * parser. A stored rating of 0 becomes null, so it counts as no rating when compared with an
     * empty cell.
     */
    private Object[] tastingToArray( WsTasting existingTasting ) {
        WsWine existingWine = existingTasting.getWine();
        Object[] existingValues = new Object[ CSV_COLUMNS ];
        existingValues[ 0 ] = existingTasting.getId();
        existingValues[ 1 ] = existingWine.getYearAsInteger();
        existingValues[ 2 ] = existingWine.getProducer();
        existingValues[ 3 ] = existingWine.getDesignation();
        existingValues[ 4 ] = existingWine.getType();
        existingValues[ 5 ] = null; // strType
        existingValues[ 6 ] = existingTasting.getPriceAsFloat();
        existingValues[ 7 ] = existingWine.getBottleCountAsInteger();
        existingValues[ 8 ] = existingWine.getRegion();
        existingValues[ 9 ] = existingWine.getGrapes();
        existingValues[ 10 ] = existingWine.getDrinkStartAsInteger();
        existingValues[ 11 ] = existingWine.getDrinkEndAsInteger();
        existingValues[ 12 ] = existingTasting.getRatingAsFloat() == 0 ? null : existingTasting.getRatingAsFloat();
        existingValues[ 13 ] = existingWine.isWishListed();
        existingValues[ 14 ] = existingWine.isBuyListed();
        existingValues[ 15 ] = existingTasting.getShareableComments();
        existingValues[ 16 ] = existingTasting.getPrivateComments();
        existingValues[ 17 ] = existingWine.getAlcoholPercentageAsFloat();
        existingValues[ 18 ] = existingTasting.getUserDate();
        existingValues[ 19 ] = null; // IdCheck
        return existingValues;
    }

    /**
     * Each line's status is counted before the filter is applied, so the overview shows totals for
     * the whole file. A row that passes the filter gets a Line cell, a Wine status cell and one
     * cell for each ParseResult, each with its status as the CSS class. ERROR and WARNING cells
     * show their message, while the others show the formatted new value, or stay blank when it is
     * null.
     */
    private void appendLineHtml( StringBuilder html, LineParseResult lineResult ) {
        if ( lineResult != null ) {
            Status lineStatus = lineResult.getLineStatus();
            mStatusInfos.get( lineStatus ).mCount++;

            // Applying the filter is tricky. It's easier to always count the record, then decided if we should exclude it from the output
            if ( ( mFilterPosition == ERROR_FILTER_POS && lineStatus != Status.ERROR )
                    || ( mFilterPosition == WARNING_FILTER_POS && lineStatus != Status.WARNING )
                    || ( mFilterPosition == NEW_FILTER_POS && lineStatus != Status.NEW )
                    || ( mFilterPosition == UPDATED_FILTER_POS && lineStatus != Status.CHANGE ) ) {
                return;
            }

            mLinesInPreview++;
            appendRowStart( html );

            // ### Append the Line column. This is connected to the row's lineStatus
            String lineStatusString = lineStatus.toString();

            // The Line cell carries the whole line's status as its class, so the row's status is
            // visible in its first column.
            appendCell( html, lineStatusString, Integer.toString( mLineNumber ) );

            // ### Append the Wine status column. This is just a summary of the lineStatus. Details are in the individual cells
            String statusMessage = getStatusMessage( lineResult, lineStatus );
            // The status message is not encoded here because it contains <br> tags.
            // getStatusMessage encodes the detail text it inserts.
            appendCell( html, lineStatusString, statusMessage );

            // ### Append the CSV fields
            List<ParseResult> parseResults = lineResult.mParseResults;
            for ( int i = 0; i < parseResults.size(); i++ ) {
                ParseResult parseResult = parseResults.get( i );
                if ( parseResult != null ) {
                    StringBuilder contents = new StringBuilder();
                    ValueParser.Status cellStatus = parseResult.getStatus();
                    if ( cellStatus == Status.ERROR || cellStatus == Status.WARNING ) {
                        // Messages are looked up by the cell's MessageCode. Previous and new
                        // values are passed as strings, or as null when absent.
                        MsgFormatter errorFormatter = mMessageFormatters.get( parseResult.getMessageCode() );
                        String previous = ( parseResult.getPreviousValue() == null ) ? null : parseResult.getPreviousValue().toString();
                        String newValue = ( parseResult.getNewValue() == null ) ? null : parseResult.getNewValue().toString();
                        contents.append( errorFormatter.getMessage( this, parseResult.getNameId(), previous, newValue ) );
                    } else {
                        if ( parseResult.getNewValue() != null ) {
                            // i is the result index, which is also the index into
                            // mValueFormatters.
                            contents.append( mValueFormatters[ i ].format( parseResult.getNewValue() ) );
                        }
                    }
                    // Cell text comes from the CSV or the database, so it is HTML-encoded before
                    // it is placed in the page.
                    appendCell( html, cellStatus.toString(), TextUtils.htmlEncode( contents.toString() ) );
                }
            }
            appendRowEnd( html );
        }
    }

    /**
     * NEW and UNCHANGED lines show only their label. Other lines show the line-level message when
     * getLineResult set one. Otherwise they list the non-zero count for each status except
     * UNCHANGED, for example the Warnings label followed by "(1)" and the Changes label followed
     * by "(3)", each ending in <br>.
     */
    private String getStatusMessage( LineParseResult lineResult, Status lineStatus ) {
        StatusInfo si = mStatusInfos.get( lineStatus );
        StringBuilder message = new StringBuilder();

        if ( lineStatus == Status.NEW || lineStatus == Status.UNCHANGED ) {
            message.append( getString( si.mMessageId ) );
        } else {
            // A line-level message code takes precedence over the per-status counts
            if ( lineResult.mMessageCode != null ) {
                MsgFormatter msgFormatter = mMessageFormatters.get( lineResult.mMessageCode );
                // The line-level codes set by getLineResult use formatters that ignore nameId, so
                // -1 is passed. The tasting id goes in as the new value: DuplicateWineMsg looks up
                // its first line, and NewValueMsg prints it.
                String detailMessage = msgFormatter.getMessage( this, -1, null, lineResult.mTastingId );
                message.append( "<br>" + TextUtils.htmlEncode( detailMessage ) );
            } else {
                // Otherwise show the number of cells for each status
                for ( Status status : Status.values() ) {
                    if ( status == Status.UNCHANGED ) {
                        continue;
                    }
                    int count = lineResult.mStatusCounts.get( status );
                    if ( count != 0 ) {
                        StatusInfo si1 = mStatusInfos.get( status );
                        message.append( getString( si1.mMessageId ) );
                        message.append( "(" + count + ")" );
                        message.append( "<br>" );
                    }
                }
            }
        }
        return message.toString();
    }

    /**
     * Parses up to min(cells, 20) columns, so cells past column 19 are ignored and a short row
     * yields fewer results. Null parser entries are skipped. Any exception from a parser is
     * rethrown with the column index and both values, which ends the background task.
     */
    private void parseCsvValues( LineParseResult lineResult, Object[] existingValues, String[] csvValues ) {
        // @formatter:off
        for ( int i = 0; i < csvValues.length && i < PARSERS.length; i++ ) {
            if ( PARSERS[ i ] != null ) {
                Object existingValue = ( existingValues == null ) ? null : existingValues[ i ];
                try {
                    ValueParser.ParseResult result = PARSERS[ i ].parse( existingValue, csvValues[ i ] );
                    lineResult.append( result );
                } catch ( Exception e ) {
                    throw new RuntimeException( "Parse exception column " + i + " existingValue: " + existingValue + " csvValues[ i ]:" + csvValues[i], e );
                } 
            }
        }
        // @formatter:on
    }

    /**
     * With errors, the import button is hidden and the cancel button reads OK. With only warnings,
     * the button offers to import anyway. Otherwise its label again depends on ownership. The page
     * is loaded with a null base URL.
     */
    @UiThread
    void displayPreview() {
        mProgressDialog.dismiss();

        if ( mStatusInfos.get( Status.ERROR ).mCount != 0 ) {
            mActionButton.setVisibility( View.GONE );
            mCancelButton.setText( android.R.string.ok );
        } else if ( mStatusInfos.get( Status.WARNING ).mCount != 0 ) {
            mActionButton.setVisibility( View.VISIBLE );
            mActionButton.setText( R.string.Ignore_warnings_and_import );
            mCancelButton.setText( android.R.string.cancel );
        } else {
            mActionButton.setVisibility( View.VISIBLE );
            updateActionButton();
            mCancelButton.setText( android.R.string.cancel );
        }
        mPreview.loadDataWithBaseURL( null, mHtmlPage.toString(), "text/html", "utf-8", null );
    }

    private void appendRowStart( StringBuilder html ) {
        html.append( "<tr>" );
    }

    private void appendRowEnd( StringBuilder html ) {
        html.append( "</tr>" );
    }

    /**
     * Appends the value unchanged. appendLineHtml encodes cell contents before passing them in.
     */
    private void appendUserSuppliedValue( StringBuilder html, String value ) {
        html.append( value );
    }

    /**
     * The CSS class is written inside single quotes.
     */
    private void appendCell( StringBuilder html, String cssClass, String value ) {
        html.append( "<td class='" );
        html.append( cssClass );
        html.append( "'>" );
        appendUserSuppliedValue( html, value );
        html.append( "</td>" );
    }

    /**
     * Only the first letter of each header title is raised to upper case. The rest of the title is
     * kept as it is.
     */
    private void appendMainTableStart( StringBuilder html ) {
        html.append( "<table>" );

        // ### The header row contains the column names ###
        html.append( "<thead><tr>" );
        for ( int i = 0; i < TABLE_HEADERS.length; i++ ) {
            String title = getString( TABLE_HEADERS[ i ] );
            html.append( "<td class='header'>" );
            html.append( Character.toUpperCase( title.charAt( 0 ) ) + title.substring( 1 ) );
            html.append( "</td>" );
        }
        html.append( "</tr></thead>" );
        html.append( "<tbody>" );
    }

    private void appendTableEnd( StringBuilder html ) {
        html.append( "</tbody></table>" );
    }

    ///////////////////////////////////////////////////////////////////////////
    // DIALOGS
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void onPositiveButtonClicked( int requestCode ) {
        // BACKUP_DIALOG opens the backup screen for a result. Any request code other than 0 or 1
        // throws.
        switch ( requestCode ) {
        case INITIAL_DIALOG:
            // Left blank deliberately
            break;
        case BACKUP_DIALOG:
            BackupActivity_.intent( this ).startForResult( BACKUP_RESULT );
            break;
        default:
            throw new RuntimeException( "Unknown dialog request code:" + requestCode );
        }
    }

    @Override
    public void onNegativeButtonClicked( int requestCode ) {
        // Left blank deliberately
    }

    /**
     * The backup result is not used here. The next press of the import button runs the
     * backup-count check in onAction again.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
    }

    /**
     * Runs off the UI thread and re-reads the file from its start, using the same getLineResult
     * checks as the preview. UNCHANGED rows are skipped. An ERROR row throws, but rows before it
     * have already been committed, because each row is saved in its own transaction.
     */
    @Background
    void doImport() {
        CSVReader csvReader = null;
        try {
            csvReader = createCsvReader();

            // Cleared so the first line with each id, or each new wine, is not taken as a
            // duplicate of its own occurrence in the preview run.
            mPreviousUpdateRows = new HashMap<String, Integer>();
            // Stored keys are reloaded so that rows committed earlier are matched against the
            // database state at the start of this run.
            mOwnerHashCodes = readExistingHashCodes();
            String[] csvValues;
            while ( ( csvValues = csvReader.readNext() ) != null ) {
                LineParseResult lpr = getLineResult( csvValues );
                if ( lpr != null ) {
                    Status lineStatus = lpr.getLineStatus();
                    if ( lineStatus == Status.NEW || lineStatus == Status.CHANGE || lineStatus == Status.WARNING ) {
                        importWine( lpr );
                    } else if ( lineStatus == Status.ERROR ) {
                        throw new RuntimeException( "Attempt to import an error: " + lpr );
                    } else if ( lineStatus != Status.UNCHANGED ) {
                        throw new RuntimeException( "Unknown Status: " + lineStatus );
                    }
                }
            }
        } catch ( IOException e ) {
            throw new RuntimeException( e );
        } finally {
            try {
                csvReader.close();
            } catch ( IOException e ) {
                throw new RuntimeException( e );
            }
        }
        doneImporting();
    }

    /**
     * Saves one row in one transaction. Result indices 0 to 16 follow the non-null PARSERS order.
     * Null values become "" through getString(Object), a null type becomes UNDEFINED, and null
     * list flags become false. New ids are generated only for NEW rows. Updates reuse the stored
     * wine and tasting ids.
     */
    private void importWine( LineParseResult lpr ) {
        DatabaseManager dbm = DatabaseManager.getInstance();
        SQLiteDatabase db = dbm.openDatabase();
        db.beginTransaction();
        try {
            // ### Save NEW/UPDATED wines ###
            final String wineId;
            if ( lpr.mIsNewWine && lpr.mWineId == null ) {
                wineId = WsWine.generateNewId();
            } else {
                wineId = lpr.mWineId;
            }
            Integer year = (Integer) lpr.mParseResults.get( 0 ).getNewValue();
            String producer = (String) lpr.mParseResults.get( 1 ).getNewValue();
            String designation = (String) lpr.mParseResults.get( 2 ).getNewValue();
            WineType wineType = (WineType) lpr.mParseResults.get( 3 ).getNewValue();
            Float price = (Float) lpr.mParseResults.get( 4 ).getNewValue();
            Integer bottleCount = (Integer) lpr.mParseResults.get( 5 ).getNewValue();
            String region = (String) lpr.mParseResults.get( 6 ).getNewValue();
            Grapes grapes = (Grapes) lpr.mParseResults.get( 7 ).getNewValue();
            Integer drinkStart = (Integer) lpr.mParseResults.get( 8 ).getNewValue();
            Integer drinkEnd = (Integer) lpr.mParseResults.get( 9 ).getNewValue();
            Float rating = (Float) lpr.mParseResults.get( 10 ).getNewValue();
            Boolean wishList = (Boolean) lpr.mParseResults.get( 11 ).getNewValue();
            Boolean buyList = (Boolean) lpr.mParseResults.get( 12 ).getNewValue();
            String tastingNotes = (String) lpr.mParseResults.get( 13 ).getNewValue();
            String personalNotes = (String) lpr.mParseResults.get( 14 ).getNewValue();
            Float alcoholPercentage = (Float) lpr.mParseResults.get( 15 ).getNewValue();
            WsDate date = (WsDate) lpr.mParseResults.get( 16 ).getNewValue();

            WineDb.saveWine( db, this,
                    wineId, getString( producer ), getString( designation ), getString( year ), wineType == null ? WineType.UNDEFINED : wineType, getString( region ), grapes, getString( alcoholPercentage ),
                    getString( bottleCount ), getString( drinkStart ), getString( drinkEnd ),
                    buyList == null ? false : buyList,
                    wishList == null ? false : wishList );

            String tastingId = ( lpr.mIsNewWine && lpr.mTastingId == null ) ? WsWine.generateNewId() : lpr.mTastingId;
            // The rating is scaled by 20, so 4.5 is saved as 90. A missing rating or price is
            // saved as 0.
            rating = rating == null ? 0 : rating;
            price = price == null ? 0 : price;
            // Going through the Float's string keeps its decimal form. A direct widening would
            // turn 12.3f into 12.300000190734863.
            WineDb.saveTasting( this, tastingId, wineId,
                    rating * 20.0F, Double.valueOf( price.toString() ), getString( tastingNotes ), getString( personalNotes ), date );
            
            // endTransaction in the finally block commits only when this has been reached. Any
            // exception before it rolls the row back.
            db.setTransactionSuccessful();

            WineDb.incrementUpdatesSinceLastBackup( this );
        } finally {
            db.endTransaction();
            dbm.closeDatabase();
        }
    }


    /**
     * Integer and Float arguments resolve to this overload rather than Context.getString(int),
     * because Java prefers a match that needs no unboxing. A year of 2015 therefore becomes "2015"
     * instead of a resource lookup.
     */
    private String getString( Object obj ) {
        return obj == null ? "" : obj.toString();
    }

    /**
     * Runs on the UI thread after every row has been saved, then replaces this screen with the
     * main activity.
     */
    @UiThread
    void doneImporting() {
        mProgressDialog.dismiss();
        Toast.makeText( this, R.string.Import_successful, Toast.LENGTH_LONG ).show();
        WineSecretaryActivity_.intent( this ).start();
        finish();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Inner classes and interfaces
    ///////////////////////////////////////////////////////////////////////////
    private interface ValueFormatter {
        String format( Object obj );
    }

    /**
     * Holds the line count for one Status across a preview, plus the resource id of its label.
     */
    private static class StatusInfo {
        @SuppressWarnings( "boxing" )
        int mCount = 0;
        int mMessageId;

        public StatusInfo( int messageId ) {
            mMessageId = messageId;
        }
    }

    private interface MsgFormatter {
        /**
         * nameId is the column's name resource for cell messages, or -1 for line-level messages.
         */
        String getMessage( Context ctxt, int nameId, String previousValue, String newValue );
    }

    /**
     * An inner class because it resolves its text through the activity's getString when it is
     * constructed.
     */
    private class StaticMsg implements MsgFormatter {
        private String mMessage;

        public StaticMsg( int messageId ) {
            mMessage = getString( messageId );
        }

        public StaticMsg( String message ) {
            mMessage = message;
        }

        @Override
        public String getMessage( Context ctxt, int nameId, String previousValue, String newValue ) {
            return mMessage;
        }
    }

    private class NewValueMsg implements MsgFormatter {
        private String mMessage;

        public NewValueMsg( int messageId ) {
            mMessage = getString( messageId );
        }

        public NewValueMsg( String message ) {
            mMessage = message;
        }

        @Override
        public String getMessage( Context ctxt, int nameId, String previousValue, String newValue ) {
            // The new value is appended after a colon. A null value is printed as "null".
            return mMessage + ": " + newValue;
        }
    }

    private static class InvalidValueMsg implements MsgFormatter {

        @Override
        public String getMessage( Context ctxt, int nameId, String previousValue, String newValue ) {
            // Builds an "invalid" message from the column's name, followed by the rejected text.
            String name = ctxt.getString( nameId );
            return ctxt.getString( R.string.invalid_x, name ) + ": " + newValue;
        }
    }

    private class DuplicateWineMsg implements MsgFormatter {
        @Override
        public String getMessage( Context ctxt, int nameId, String prevVal, String newVal ) {
            // newVal is the tasting id passed by getStatusMessage. The message names the line that
            // first used that id.
            return ctxt.getString( R.string.Duplicate_wine_id, mPreviousUpdateRows.get( newVal ) );
        }
    }

    private static class ErasedValueMsg implements MsgFormatter {
        @Override
        public String getMessage( Context ctxt, int nameId, String previousValue, String newValue ) {
            String name = ctxt.getString( nameId );
            // Names the column and shows the stored value that the empty cell would erase.
            return ctxt.getString( R.string.x_erased, name, previousValue );
        }
    }

    private static class IncorrectColCountMsg implements MsgFormatter {
        private int mMessageId;

        public IncorrectColCountMsg( int messageId ) {
            mMessageId = messageId;
        }

        @Override
        public String getMessage( Context ctxt, int nameId, String previousValue, String newValue ) {
            // The expected column count is CSV_COLUMNS, which is 20.
            return ctxt.getString( mMessageId ) + "." + ctxt.getString( R.string.Expected_x_columns, CSV_COLUMNS );
        }
    }

    private static final class LabelFormatter implements ImportActivity.ValueFormatter {
        private String mLabel;

        LabelFormatter( String label ) {
            mLabel = label;
        }

        @Override
        public String format( Object obj ) {
            // Shows the value after its label, as "label: value".
            return mLabel + ": " + obj.toString();
        }
    }

    /**
     * The parse outcome of one non-comment record: the ParseResults in column order, a count of
     * cells for each Status, the ids from the row or the database, and an optional line-level
     * MessageCode.
     */
    private static class LineParseResult {

        private EnumMap<Status, Integer> mStatusCounts;
        private List<ParseResult> mParseResults;
        private Boolean mIsNewWine;
        private String mTastingId;
        private String mWineId;
        @SuppressWarnings( "boxing" )
        private MessageCode mMessageCode;

        @SuppressWarnings( "boxing" )
        public LineParseResult( String tastingId, Boolean isNewWine ) {
            // All counts start at zero, so getLineStatus can compare each status with 0 without a
            // null check.
            mStatusCounts = new EnumMap<Status, Integer>( Status.class );
            mParseResults = new ArrayList<ParseResult>( CSV_COLUMNS );
            this.mIsNewWine = isNewWine;
            mTastingId = tastingId;
            for ( Status status : Status.values() ) {
                mStatusCounts.put( status, 0 );
            }
        }

        /**
         * On a row that updates a stored tasting, a cell the parser reports as NEW is recorded as
         * CHANGE. This keeps NEW only for NEW rows.
         */
        public void append( ParseResult parseResult ) {
            mParseResults.add( parseResult );
            if ( parseResult != null ) {
                Status cellStatus = parseResult.getStatus();
                // If the user specified a line id then it is always an update
                if ( !mIsNewWine && cellStatus == Status.NEW ) {
                    cellStatus = Status.CHANGE;
                    parseResult.setStatus( cellStatus );
                }
                incrementStatusCount( cellStatus );
            }
        }

        @SuppressWarnings( "boxing" )
        private void incrementStatusCount( Status status ) {
            Integer existingCount = mStatusCounts.get( status );
            mStatusCounts.put( status, existingCount + 1 );
        }

        /**
         * Priority is ERROR, then WARNING, then NEW for new rows, then CHANGE, then UNCHANGED.
         * When every count is zero, it throws.
         */
        @SuppressWarnings( "boxing" )
        public Status getLineStatus() {
            Status status; // Inialized below
            if ( mStatusCounts.get( Status.ERROR ) != 0 ) {
                status = Status.ERROR;
            } else if ( mStatusCounts.get( Status.WARNING ) != 0 ) {
                status = Status.WARNING;
            } else if ( mIsNewWine ) {
                status = Status.NEW;
            } else if ( mStatusCounts.get( Status.CHANGE ) != 0 ) {
                status = Status.CHANGE;
            } else if ( mStatusCounts.get( Status.UNCHANGED ) != 0 ) {
                status = Status.UNCHANGED;
            } else {
                throw new IllegalStateException( "Unknown LineStatus" );
            }
            return status;
        }

        @Override
        public String toString() {
            // Used in the exception message that doImport throws when it meets an ERROR row.
            return "LineParseResult [mTastingId=" + mTastingId + ", mMessageCode=" + mMessageCode + ", mStatusCounts=" + mStatusCounts + ", mIsNewWine=" + mIsNewWine + ", mParseResults="
                    + mParseResults + "]";
        }
    }
}

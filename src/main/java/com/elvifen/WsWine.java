/*
 * Holds one wine record: id, times, sync state, producer, year, type, grapes, region, designation,
 * alcohol, bottle count, drinking window and list flags. The constructor turns a database type
 * code into a WineType and wraps the grape names and percentages in a Grapes object. Shared static
 * tables map English type names to spinner positions, cache one drawable per spinner position, and
 * list years back to 1970 or forward to 2060. The title is built on first request and then reused.
 * writeTime and readTime carry the non-serializable Time values, both here and for WsTasting.
 */
package com.elvifen;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.format.Time;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WsWine implements Serializable {
	private static final long serialVersionUID = 1L;
	private String mId;
	// Time is not Serializable: writeObject and readObject carry the two times.
	private transient Time mCreateTime;
	private transient Time mUpdateTime;
	private WineState mState;
	private String mProducer;
	private String mYear;
	private WineType mWineType;
	private Grapes mGrapes;
	private String mRegion;
	private String mTitle;// year producer designation drink(soonest-latest)
	private boolean mUploaded;
	private String mDesignation;
	private String mAlcoholPercentage;
	private String mBottleCount;
	private String mDrinkSoonest;
	private String mDrinkLatest;
	private boolean mIsBuyListed;
	private boolean mIsWishListed;

	/**
	 * Keys are lowercase English type names, and the values are spinner positions from 0 to 6.
	 * These match the order of TYPE_DRAWABLES and index R.array.wine_types.
	 */
	private static final Map<String, Integer> WINE_TYPE_POSITIONS;
	static {
		HashMap<String, Integer> m = new HashMap<String, Integer>();
		m.put("", 0);
		m.put("red wine", 1);
		m.put("white wine", 2);
		m.put("ros\u00e9 wine", 3);
		m.put("sparkling wine", 4);
		m.put("dessert/fortified", 5);
		m.put("other", 6);
		WINE_TYPE_POSITIONS = Collections.unmodifiableMap(m);
	}

	/**
	 * Filled on the first call to getTypeDrawable with a Context and then shared by every
	 * instance; it is null until then.
	 */
	private static Drawable[] TYPE_DRAWABLES = null;
	private static List<String> mPresentAndPastYearList;
	private static List<String> mPresentAndFutureYearList;
	static {
		// Built once when the class loads, newest year first and down to 1970. It does not change
		// if the process keeps running into a new year.
		List<String> list = new ArrayList<String>();
		Calendar now = Calendar.getInstance();
		int year = now.get(Calendar.YEAR);
		for (int i = year; i >= 1970; i--) {
			list.add(Integer.toString(i));
		}
		mPresentAndPastYearList = Collections.unmodifiableList(list);
	}

	static {
		List<String> list = new ArrayList<String>();
		Calendar now = Calendar.getInstance();
		int year = now.get(Calendar.YEAR);
		// Runs from the current year up to 2060. If the clock year were past 2060, this list would
		// be empty.
		for (int i = year; i <= 2060; i++) {
			list.add(Integer.toString(i));
		}
		mPresentAndFutureYearList = Collections.unmodifiableList(list);
	}

	public static String generateNewId() {
		return JavaUtilities.guidGenerator(20);
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	public static Drawable[] getTYPE_DRAWABLES() {
		return TYPE_DRAWABLES;
	}

	public static List<String> getYearList() {
		return mPresentAndPastYearList;
	}

	public String getBottleCount() {
		return mBottleCount;
	}

	public Integer getBottleCountAsInteger() {
		return asInteger(mBottleCount);
	}

	public String getDrinkStart() {
		return mDrinkSoonest;
	}

	public Integer getDrinkStartAsInteger() {
		return asInteger(mDrinkSoonest);
	}

	public String getDrinkEnd() {
		return mDrinkLatest;
	}

	public Integer getDrinkEndAsInteger() {
		return asInteger(mDrinkLatest);
	}

	public static Map<String, Integer> getWineTypePositions() {
		return WINE_TYPE_POSITIONS;
	}

	public WsWine(
			String id, //
			Time createTime, //
			Time updateTime, //
			WineState state, //
			String producer, //
			String year, //
			int dbTypeCode, //
			String[] grapes, //
			String region, //
			boolean uploaded,
			String[] grapePercentages, //
			String designation, //
			String alcoholPercentage, //
			String bottleCount, //
			String drinkSoonest, //
			String drinkLatest, //
			boolean isBuyListed, //
			boolean isWishListed //
	) {
		mId = id;
		mCreateTime = createTime;
		mUpdateTime = updateTime;
		mState = state;
		mProducer = producer;
		mYear = year;
		mWineType = WineType.valueOfDbCode(dbTypeCode);
		mGrapes = new Grapes(grapes, grapePercentages);
		mRegion = region;
		mUploaded = uploaded;
		mDesignation = designation;
		mAlcoholPercentage = alcoholPercentage;
		mBottleCount = bottleCount;
		mDrinkSoonest = drinkSoonest;
		mDrinkLatest = drinkLatest;
		mIsBuyListed = isBuyListed;
		mIsWishListed = isWishListed;
		// Left null so that getTitle builds the title on first use.
		mTitle = null;
	}

	private static Integer asInteger(String s) {
		// A null or non-integer string gives null: "12" gives 12, while "12.5" or "" gives null.
		Integer result = null;
		if (s != null) {
			try {
				result = Integer.parseInt(s);
			} catch (NumberFormatException nfe) {
			}
		}
		return result;

	}

	public String getLocalizedWineType(Context ctxt) {
		int p = mWineType.getSpinnerPosition();
		return getLocalizedWineType(ctxt, p);
	}

	public static String getLocalizedWineType(Context ctxt, int p) {
		// p must be a valid index into R.array.wine_types, or the array access throws.
		String[] wineTypes = ctxt.getResources().getStringArray(
				R.array.wine_types);
		return wineTypes[p];
	}

	public WineType getWineType() {
		return mWineType;
	}

	public Drawable getTypeDrawable(Context ctxt) {
		return getTypeDrawable(ctxt, mWineType);
	}

	public static Drawable getTypeDrawable(Context ctxt, WineType wineType) {
		// Loaded only once, from whichever Context arrives first. Later calls ignore their Context
		// and read the cached array.
		if (TYPE_DRAWABLES == null) {
			Resources res = ctxt.getResources();
			Drawable typeUnknown = res
					.getDrawable(R.drawable.wine_type_unknown);
			Drawable red = res.getDrawable(R.drawable.wine_type_red);
			Drawable white = res.getDrawable(R.drawable.wine_type_white);
			Drawable rose = res.getDrawable(R.drawable.wine_type_rose);
			Drawable sparkling = res
					.getDrawable(R.drawable.wine_type_sparkling);
			Drawable dessertFortified = res
					.getDrawable(R.drawable.wine_type_sweet);
			Drawable other = res.getDrawable(R.drawable.wine_type_other);
			// Indexed by the wine type's spinner position
			TYPE_DRAWABLES = new Drawable[] {
					typeUnknown,
					red,
					white,
					rose,
					sparkling,
					dessertFortified,
					other
			};
		}
		return TYPE_DRAWABLES[wineType.getSpinnerPosition()];
	}

	public static int getWineTypePosition(String localizedWineType) {
		int result;
		// Null or empty input gives 0. Other input is lowercased with the English locale and
		// looked up: "Red Wine" gives 1, and any unknown name, such as "Merlot", falls back to 6
		// ("other").
		if (localizedWineType == null || localizedWineType.equals("")) {
			result = 0;
		} else {
			Integer position = WINE_TYPE_POSITIONS.get(localizedWineType
					.toLowerCase(Locale.ENGLISH));
			result = position == null ? WINE_TYPE_POSITIONS
					.get("other") : position;
		}
		return result;
	}

	public String getId() {
		return mId;
	}

	public Time getCreateTime() {
		return mCreateTime;
	}

	public Time getUpdateTime() {
		return mUpdateTime;
	}

	public WineState getState() {
		return mState;
	}

	public String getTitle() {
		// Year, producer, designation and both drink fields must be non-null, because their
		// lengths are read. For year "2015", producer "Acme", designation "Reserve", soonest
		// "2020" and latest "2030", the cached title is "2015 Acme <i> Reserve </i> (2020-2030)".
		if (mTitle == null) {
			// year producer designation drink(soonest-latest)
			int length = mYear.length() + 1 + mProducer.length() + 1
					+ mDesignation.length() + 2 + mDrinkSoonest.length() + 1
					+ mDrinkLatest.length() + 1;
			StringBuilder sb = new StringBuilder(length);
			sb.append(mYear);
			append(sb, mProducer);
			if (!TextUtils.isEmpty(mDesignation)) {
				append(sb, "<i>");
				append(sb, mDesignation);
				append(sb, "</i>");
			}
			// Either bound alone still adds the range, so soonest "2020" with an empty latest
			// gives " (2020-)".
			if (mDrinkSoonest.length() > 0 || mDrinkLatest.length() > 0) {
				sb.append(" (").append(mDrinkSoonest);
				sb.append("-");
				sb.append(mDrinkLatest).append(")");
			}
			mTitle = sb.toString();
		}
		return mTitle;
	}

	private void append(StringBuilder sb, String s) {
		// Skips empty strings and puts a space only between non-empty pieces. When the year is
		// empty, the producer therefore starts the title with no leading space.
		if (s.length() > 0) {
			if (sb.length() > 0) {
				sb.append(" ");
			}
			sb.append(s);
		}
	}

	public String getShortName() {
		// Unlike getTitle, empty parts are not skipped, so an empty designation leaves a trailing
		// space.
		return mYear + " " + mProducer + " " + mDesignation;
	}

	public String getProducer() {
		return mProducer;
	}

	public String getDesignation() {
		return mDesignation;
	}

	public String getYear() {
		return mYear;
	}

	public Object getYearAsInteger() {
		// Gives an Integer, or null when the year is not a whole number.
		return asInteger(mYear);
	}

	public String getGrapes(String separator) {
		return mGrapes.getGrapes(separator);
	}

	public Grapes getGrapes() {
		return mGrapes;
	}

	public String getRegion() {
		return mRegion;
	}

	public boolean isUploaded() {
		return mUploaded;
	}

	public String getDebugInfo() {
		return toString();
	}

	public enum WineState {
		NEW, INSERTED_LOCALLY, INSERTED_ON_SERVER;
	}

	@Override
	public String toString() {
		return "Wine [m_id=" + mId + ", mCreateTime=" + mCreateTime
				+ ", mUpdateTime=" + mUpdateTime + ", mState=" + mState
				+ ", mName=" + mTitle + ", mYear=" + mYear + ", mType="
				+ mWineType + ", mRegion=" + mRegion + ", mUploaded="
				+ mUploaded + ", mGrapes=" + mGrapes + "]";
	}

	public WineType getType() {
		return mWineType;
	}

	public String getAlcoholPercentage() {
		return mAlcoholPercentage;
	}

	public Float getAlcoholPercentageAsFloat() {
		return asFloat(mAlcoholPercentage);
	}

	private static Float asFloat(String s) {
		// Works like asInteger: "13.5" gives 13.5, and a null or unparseable string gives null.
		Float result = null;
		if (s != null) {
			try {
				result = Float.parseFloat(s);
			} catch (NumberFormatException nfe) {
			}
		}
		return result;
	}

	public static List<String> getPresentAndPastYears() {
		return mPresentAndPastYearList;
	}

	public static List<String> getPresentAndFutureYears() {
		return mPresentAndFutureYearList;
	}

	public int maxGrapeCount() {
		return mGrapes.size();
	}

	public boolean isBuyListed() {
		return mIsBuyListed;
	}

	public boolean isWishListed() {
		return mIsWishListed;
	}

	/**
	 * Writes a time as its zone and its milliseconds; readTime gives back an equal time.
	 */
	static void writeTime(ObjectOutputStream out, Time time) throws IOException {
		out.writeUTF(time.timezone);
		out.writeLong(time.toMillis(false));
	}

	static Time readTime(ObjectInputStream in) throws IOException {
		// The zone is read before the milliseconds, which is the order writeTime uses. The
		// millisecond instant is then set inside that zone.
		final Time time = new Time(in.readUTF());
		time.set(in.readLong());
		return time;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		// The order must match readObject: default fields first, then the creation time, then the
		// update time.
		out.defaultWriteObject();
		writeTime(out, mCreateTime);
		writeTime(out, mUpdateTime);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		mCreateTime = readTime(in);
		mUpdateTime = readTime(in);
	}

}

/*
 * Holds one tasting record: its id, creation and update times, location, sync state, deletion and
 * upload flags, rating, price and comments, together with the WsWine it refers to. The year, name,
 * region, grapes, type and title getters pass straight through to that wine, so each of them needs
 * a non-null wine. The rating is kept as an int from 0 to 100 and shown on a 0 to 5 scale.
 * Serialization writes the ordinary fields first, then the two Time values through the static
 * helpers in WsWine.
 */
package com.elvifen;

import android.text.format.Time;

import com.velrevel.utils.android.StringUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class WsTasting implements Tasting, Serializable {
	private static final long serialVersionUID = 1L;
	private String m_id;
	// Time is not Serializable: writeObject and readObject carry the two times.
	private transient Time mCreateTime;
	private transient Time mUpdateTime;
	private double mLatitude;
	private double mLongitude;
	private TastingState mState;
	private boolean mDeleted;
	private String mWineId;
	private String mPrivateComments;
	private int mRating;
	private String mPrice;
	private boolean mNeedsUpload;
	private WsWine mWine;
	private String mShareableComments;

	public WsTasting(String id, String wineId, Time createTime,
			Time updateTime, double latitude, double longitude,
			TastingState state, boolean isDeleted, String privateComments,
			int rating, String price, boolean needsUpload,
			String shareableComments, WsWine wine) {
		m_id = id;
		mCreateTime = createTime;
		mUpdateTime = updateTime;
		mLatitude = latitude;
		mLongitude = longitude;
		mState = state;
		mDeleted = isDeleted;
		mWineId = wineId;
		mPrivateComments = privateComments;
		mRating = rating;
		mPrice = price;
		mNeedsUpload = needsUpload;
		mWine = wine;
		mShareableComments = shareableComments;
	}

	/**
	 * Uses the same generator and length as WsWine.generateNewId.
	 */
	public static String generateNewId() {
		return JavaUtilities.guidGenerator(20);
	}

	public String getId() {
		return m_id;
	}

	public Time getCreateTime() {
		return mCreateTime;
	}

	/**
	 * Needs a non-null creation time, because toMillis is called on it directly.
	 */
	public WsDate getCreateDate() {
		return new WsDate(mCreateTime.toMillis(false));
	}

	/**
	 * An update time of zero milliseconds counts as "no user date" and gives null instead of a
	 * WsDate.
	 */
	public WsDate getUserDate() {
		long updateMillis = mUpdateTime.toMillis(false);
		return (updateMillis == 0) ? null : new WsDate(updateMillis);
	}

	public TastingState getState() {
		return mState;
	}

	public boolean isDeleted() {
		return mDeleted;
	}

	public String getWineId() {
		return mWineId;
	}

	public int getRatingAsInt() {
		return mRating;
	}

	@Override
	public String getRating() {
		// Traces: mRating 100 gives 5.0 and then "5"; 90 gives 4.5 and then "4.5"; 0 gives "". A
		// rating outside 0 to 100 throws here through getRatingAsFloat.
		float rating = getRatingAsFloat();
		return rating == 0 ? "" : // ""
				rating == (int) rating ? Integer.toString((int) rating) // "5"
				: Float.toString(rating); // "4.5"
	}

	@Override
	public float getRatingAsFloat() {
		// The stored rating must stay within 0 to 100. Dividing by 20 maps it onto 0 to 5, so 70
		// becomes 3.5.
		if ((mRating < 0) || (mRating > 100)) {
			throw new IllegalStateException(
					"rating should be between 0 and 100. mRating:" + mRating);
		}
		return mRating / 20f;
	}

	public String getPrivateComments() {
		// A null comment reads as an empty string, so callers never get null.
		return mPrivateComments == null ? "" : mPrivateComments;
	}

	@SuppressWarnings("unused")
	public String getShareableComments() {
		return mShareableComments == null ? "" : mShareableComments;
	}

	@Override
	public String getPrice() {
		return mPrice;
	}

	public Float getPriceAsFloat() {
		// A null or unparseable price gives null rather than an exception: "12.5" gives 12.5, and
		// "abc" or null gives null.
		Float result = null;
		try {
			if (mPrice != null) {
				result = Float.parseFloat(mPrice);
			}
		} catch (NumberFormatException e) {
		}
		return result;
	}

	public boolean needsUploadToServer() {
		return mNeedsUpload;
	}

	public String getDebugInfo() {
		// Needs a non-null state, since toString is called on it.
		return "Tasting: " +
				StringUtil.join(", ", getId(), getState().toString(),
						getWineId());
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public WsWine getWine() {
		return mWine;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		// The order here must match readObject: default fields first, then the creation time, then
		// the update time.
		out.defaultWriteObject();
		WsWine.writeTime(out, mCreateTime);
		WsWine.writeTime(out, mUpdateTime);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Reads the two times in the same order that writeObject wrote them; swapping them would
		// exchange creation and update.
		in.defaultReadObject();
		mCreateTime = WsWine.readTime(in);
		mUpdateTime = WsWine.readTime(in);
	}

	@Override
	public String toString() {
		return "Tasting [m_id=" + m_id + ", mWineId=" + mWineId
				+ ", mCreateTime=" + mCreateTime + ", mUpdateTime="
				+ mUpdateTime + ", mLatitude=" + mLatitude + ", mLongitude="
				+ mLongitude + ", mState=" + mState + ", mDeleted=" + mDeleted
				+ ", mComments=" + mPrivateComments + ", mRating=" + mRating
				+ ", mPrice=" + mPrice + ", mNeedsUploadToServer="
				+ mNeedsUpload + "]";
	}

	public enum TastingState {
		/**
		 * Shares the constant names of WsWine.WineState but is a separate enum.
		 */
		NEW, INSERTED_LOCALLY, INSERTED_ON_SERVER;

		public String str() {
			// Gives the constant name, since the enum does not override toString.
			return toString();
		}
	}

	@Override
	public String getYear() {
		return mWine.getYear();
	};

	@Override
	public String getName() {
		return mWine.getShortName();
	};

	@Override
	public String getRegion() {
		return mWine.getRegion();
	};

	@Override
	public String getGrapes() {
		// Grape names are joined with a comma and a space.
		return mWine.getGrapes(", ");
	};

	@Override
	public WineType getType() {
		return mWine.getType();
	};

	@Override
	public String getTitle() {
		return mWine.getTitle();
	};

}

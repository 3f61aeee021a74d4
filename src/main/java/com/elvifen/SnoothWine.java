/*
 * Holds one wine search result and normalises its raw fields on construction: most null strings
 * become empty, null counts become 0, the grape text is split into Grape entries and the type text
 * is mapped to a WineType. Static tables convert a WineType to the names used in queries and in
 * results, and valueOf maps result names back. Equality and hashing depend only on name, region,
 * type and grapes. The display title is built on first request and cached.
 */
package com.elvifen;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SnoothWine implements Wine, Tasting, Serializable {
  private static final long serialVersionUID = 1L;
  /**
   * Group 1 takes the text from the start up to the first '(' and group 2 takes one or two digits
   * before a '%'; "Merlot (Napa) 85%" gives "Merlot " and "85".
   */
  private final static Pattern GRAPE_PERCENTAGE = Pattern.compile("(^[^\\(]+).*?([0-9]{1,2})%");
  private final String mName;
  private final String mCode;
  private final String mRegion;
  private final String mWinery;
  private final String mWineryId;
  private final List<Grape> mGrapeList;
  private final String mPrice;
  private final String mYear;
  private WineType mType;  // non-final field because the type can be determine after this object is created.
  private final String mLink;
  private final String mTags;
  private final String mImageLink;
  private final String mSnoothRank;
  private final int mAvailable;
  private final int mNumMerchants;
  private final int mNumReviews;
  /**
   * Filled lazily by getTitle and reused afterwards.
   */
  private String mTitle;
  public SnoothWine(
      String name,
      String code,
      String region,
      String winery,
      String wineryId,
      String grape,
      String price,
      String year,
      String type,
      String link,
      String tags,
      String imageLink,
      String snoothRank,
      Integer available,
      Integer numMerchants,
      Integer numReviews) {
    mName = (name == null) ? "" : name;
    // Unlike most text fields, code, link and image link keep a null as given.
    mCode = code;
    mRegion = (region == null) ? "" : region;
    mWinery = (winery == null) ? "" : winery;
    mWineryId = (wineryId == null) ? "" : wineryId;
    mGrapeList = parseGrapes(grape);
    mPrice = (price == null) ? "" : price;
    mYear = (year == null) ? "" : year;
    mType = valueOf(type);
    mLink = link;
    mTags = (tags == null) ? "" : tags;
    mImageLink = imageLink;
    mSnoothRank = (snoothRank == null) ? "" : snoothRank;
    // Null counts default to 0 so that unboxing cannot fail.
    mAvailable = (available == null) ? 0 : available;
    mNumMerchants = (numMerchants == null) ? 0 : numMerchants;
    mNumReviews = (numReviews == null) ? 0 : numReviews;
  }
  private List<Grape> parseGrapes(String snoothGrapes) {
    List<Grape> grapeList = new ArrayList<Grape>();
    if (snoothGrapes != null) {
      // One or more commas, semicolons or carets in a row form a single separator, so
      // "Merlot,;Syrah^Malbec" gives three pieces; an empty string still yields one piece with an
      // empty name.
      String[] grapes = snoothGrapes.split("[,;\\^]+");
      for (int i = 0; i < grapes.length; i++) {
        String sv = grapes[i].trim();
        Matcher m = GRAPE_PERCENTAGE.matcher(sv);
        if (m.find()) {
          grapeList.add(new Grape(m.group(1).trim(), m.group(2)));
        } else {
          // Text without a matching percentage keeps the whole trimmed piece as the name, with an
          // empty percentage.
          grapeList.add(new Grape(sv, ""));
        }
      }
    }
    return grapeList;
  }
  public String getName() {
    return mName;
  }
  public String getCode() {
    return mCode;
  }
  public String getRegion() {
    return mRegion;
  }
  public String getWinery() {
    return mWinery;
  }
  public String getWineryId() {
    return mWineryId;
  }
  public List<Grape> getGrapeList() {
    return mGrapeList;
  }
  public String getGrapes() {
    // Display the first three grapes.
    StringBuilder grapes = new StringBuilder();
    List<Grape> list = getGrapeList();
    // Caps the count at the list size, so five grapes give the first three and two grapes give "A,
    // B"; an empty list gives an empty string.
    int end = 3;
    if (list.size() < end) {
      end = list.size();
    }
    for (int i = 0; i < end; i++) {
      if (i != 0) {
        grapes.append(", ");
      }
      grapes.append(list.get(i).getName());
    }
    return grapes.toString();
  }
  public String getPrice() {
    return mPrice;
  }
  public String getYear() {
    return mYear;
  }
  public WineType getType() {
    return mType;
  }
  public String getLink() {
    return mLink;
  }
  public String getTags() {
    return mTags;
  }
  public String getImageLink() {
    return mImageLink;
  }
  public String getRating() {
    return mSnoothRank;
  }
  public int getAvailable() {
    return mAvailable;
  }
  public int getNumMerchants() {
    return mNumMerchants;
  }
  public int getNumReviews() {
    return mNumReviews;
  }
  @Override
  public String toString() {
    return "SnoothWine [mName=" + mName + ", mCode=" + mCode + ", mRegion=" + mRegion
        + ", mWinery=" + mWinery + ", mWineryId=" + mWineryId + ", mgrapes=" + mGrapeList
        + ", mPrice=" + mPrice + ", mVintage=" + mYear + ", mType=" + mType
        + ", mLink=" + mLink + ", mTags=" + mTags + ", mImageLink=" + mImageLink
        + ", mSnoothRank=" + mSnoothRank + ", mAvailable=" + mAvailable
        + ", mNumMerchants=" + mNumMerchants + ", mNumReviews=" + mNumReviews + "]";
  }
  /**
   * Both lookups index their arrays by getDbCode, so each array position must line up with the
   * code of the type noted beside it.
   */
  public static String getQueryTypeName(WineType type) {
    return QUERY_TYPE_NAMES[type.getDbCode()];
  }
  public static String getResultTypeName(WineType type) {
    return RESULT_TYPE_NAMES[type.getDbCode()];
  }
  private final static String[] QUERY_TYPE_NAMES = {
      "",           // WineType.UNDEFINED
      "Red",        // WineType.RED
      "White",      // WineType.WHITE
      "Ros\u00e9",  // WineType.ROSE
      "Sparkling",  // WineType.SPARKLING
      "Spirit",     // WineType.OTHER
      "Dessert",    // WineType.SWEET
  };
  /**
   * Each entry, once lowercased, is a key of WINE_NAME_MAP, so every result name maps back through
   * valueOf to the same type, e.g. "Red Wine" to RED.
   */
  private final static String[] RESULT_TYPE_NAMES = {
      "",                    // WineType.UNDEFINED
      "Red Wine",            // WineType.RED
      "White Wine",          // WineType.WHITE
      "Ros\u00e9 Wine",      // WineType.ROSE
      "Sparkling Wine",      // WineType.SPARKLING
      "Spirit",              // WineType.OTHER
      "dessert/fortified",   // WineType.SWEET
  };
  private static final Map<String,WineType> WINE_NAME_MAP;
  static {
    final Map<String,WineType> tmp = new HashMap<String,WineType>();
    tmp.put("", WineType.UNDEFINED);
    tmp.put("red wine", WineType.RED);
    tmp.put("white wine", WineType.WHITE);
    tmp.put("ros\u00e9 wine", WineType.ROSE);
    tmp.put("sparkling wine", WineType.SPARKLING);
    tmp.put("dessert/fortified", WineType.SWEET);
    tmp.put("spirit", WineType.OTHER);
    WINE_NAME_MAP = Collections.unmodifiableMap(tmp);
  }
  public static WineType valueOf(String name) {
    WineType wt;
    if (name == null) {
      wt = WineType.UNDEFINED;
    } else {
      // Locale.ENGLISH keeps lowercasing independent of the device locale; unknown names fall back
      // to UNDEFINED, as null does.
      wt = WINE_NAME_MAP.get(name.toLowerCase(Locale.ENGLISH));
      if (wt == null) {
        wt = WineType.UNDEFINED;
      }
    }
    return wt;
  }
  /**
   * Uses the same four fields as equals, so two results that differ only in year, price or code
   * are equal and hash alike.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((mName == null) ? 0 : mName.hashCode());
    result = prime * result + ((mRegion == null) ? 0 : mRegion.hashCode());
    result = prime * result + ((mType == null) ? 0 : mType.hashCode());
    result = prime * result + ((mGrapeList != null) ? mGrapeList.hashCode() : 0);
    return result;
  }
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    SnoothWine other = (SnoothWine) obj;
    if (mName == null) {
      if (other.mName != null) {
        return false;
      }
    } else if (!mName.equals(other.mName)) {
      return false;
    }
    if (mRegion == null) {
      if (other.mRegion != null) {
        return false;
      }
    } else if (!mRegion.equals(other.mRegion)) {
      return false;
    }
    if (mType != other.mType) {
      return false;
    }
    if (mGrapeList == null) {
      if (other.mGrapeList != null) {
        return false;
      }
    } else if (!mGrapeList.equals(other.mGrapeList)) {
      return false;
    }
    return true;
  }
  /**
   * mSnoothRank is never null after construction; empty or non-numeric text yields 0, and "3.5"
   * yields 3.5.
   */
  public float getRatingAsFloat() {
    float rating = 0;
    try {
      rating = Float.parseFloat(mSnoothRank);
    } catch (Exception e) {
      // do nothing
    }
    return rating;
  }
  /*
   * This method exists only so that the type field in Wine object of a SnoothWine object
   * can be set.  That is, there is no good reason to use in application code.
   */
  public void setType(WineType type) {
    // Since mType takes part in equals and hashCode, changing it changes the hash of a wine
    // already held in a hash-based collection.
    mType = type;
  }
  // ////////////////////////////
  // INTERFACE Wine
  public String getTitle() {
    if (mTitle == null) {
      // Capacity equals the exact length of year, space and name. Both fields are non-null from
      // the constructor, so "2009" and "Merlot" give "2009 Merlot", and an empty year leaves a
      // leading space.
      final StringBuilder titleBuilder = new StringBuilder(mYear.length() + 1 + mName.length());
      titleBuilder.append(mYear);
      titleBuilder.append(" ");
      titleBuilder.append(mName);
      mTitle = titleBuilder.toString();
    }
    return mTitle;
  }
}

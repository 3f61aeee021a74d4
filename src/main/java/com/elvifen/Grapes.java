/*
 * Ordered, serializable list of GrapePercentage entries. It is built from parallel name and
 * percentage arrays or filled through add. getGrapes renders it as readable text, which toString
 * and the CSV export use. Equality and hashing delegate to the underlying list.
 */
package com.elvifen;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Grapes implements Iterable<GrapePercentage>, Serializable {
	private static final long serialVersionUID = 1L;

	private List<GrapePercentage> mGrapeList = new ArrayList<GrapePercentage>();

	public Grapes() {
		super();
	}

    /**
     * The arrays are parallel: pPercentages needs an entry for each index of pNames. Blank names
     * are dropped, a blank percentage becomes null, and non-numeric text makes Integer.valueOf
     * throw NumberFormatException.
     */
    Grapes(String[] pNames, String[] pPercentages) {
		for (int i = 0; i < pNames.length; i++) {
			String name = pNames[i];
			if (isEmpty(name)) {
				//ignore grapes with missing names
			} else {
				Integer percentage = isEmpty(pPercentages[i])
					? null
					: Integer.valueOf(pPercentages[i]);
				mGrapeList.add(new GrapePercentage(name, percentage));
			}
		}
	}
    
    public String getName(int pPosition) {
    	return mGrapeList.get(pPosition).mName; 
    }
    
    public String getPercentage(int pPosition) {
    	return mGrapeList.get(pPosition).mPercentage.toString(); 
    }

	/**
	 * @param pSeparator The separator between grapes.
	 * @return A user-readable description of the grape blend.
	 */
	public String getGrapes(String pSeparator) {
		// Example with ", " as separator: Merlot 60 and Cabernet with no percentage give "Merlot
		// 60%, Cabernet". Unnamed entries are skipped, and the separator only goes between written
		// names.
		StringBuilder result = new StringBuilder();
		for (GrapePercentage gp: mGrapeList) {
			if(!TextUtils.isEmpty(gp.mName)) {
				if(result.length() != 0) {
					result.append(pSeparator);
				}
				result.append(gp.mName);
				if(gp.mPercentage != null) {
					result.append(" ");
					result.append(gp.mPercentage);
					result.append("%");
				}
			}
		}
		return result.toString();
	}

	@Override
	public String toString() {
		return getGrapes(", ");
	}

	public int size() {
		return mGrapeList.size();
	}

	@Override
	public Iterator<GrapePercentage> iterator() {
		return mGrapeList.iterator();
	}

	public GrapePercentage get(int pLocation) {
		return mGrapeList.get(pLocation);
	}

	public void add(GrapePercentage pGrapePercentage) {
		mGrapeList.add(pGrapePercentage);
	}

	private boolean isEmpty(String s) {
		return s == null || s.equals("");
	}

	@Override
	public int hashCode() {
		return mGrapeList.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// Uses instanceof, so null is never equal, and equality depends only on the list contents
		// and order.
		if (!(obj instanceof Grapes)) {
			return false;
		}
		return mGrapeList.equals(((Grapes) obj).mGrapeList);
	}
}

/*
 * Serializable pair of a grape name and its percentage text.
 */
package com.elvifen;

import java.io.Serializable;

/**
 * A grape name and its percentage of the wine.
 */
public class Grape implements Serializable {

private static final long serialVersionUID = 1L;

	private String mName;
    private String mPercentage;

    public Grape(String pName, String pPercentage) {
		mName = pName;
		mPercentage = pPercentage;
	}
    
    public String getName() {
		return mName;
	}
    
    public String getPercentage() {
		return mPercentage;
	}

	@Override
	public String toString() {
		return "Grape [mName=" + mName + ", mPercentage=" + mPercentage + "]";
	}

	/**
	 * Hash and equality use only the name, so "Merlot" at 60 equals "Merlot" at 40, and a hash set
	 * keeps one of them.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mName == null) ? 0 : mName.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Grape other = (Grape) obj;
		if (mName == null) {
			if (other.mName != null)
				return false;
		} else if (!mName.equals(other.mName))
			return false;
		return true;
	}
}

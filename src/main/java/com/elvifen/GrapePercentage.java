/*
 * Holds one grape and an optional percentage, with value equality so grape lists can be compared.
 * It is Serializable so it can travel inside serialized wine data.
 */
package com.elvifen;

import java.io.Serializable;

/**
 * A grape name and its percentage of the wine, null when no percentage is given.
 */
public class GrapePercentage implements Serializable {
    /**
     * Fixed so serialized data stays readable while the field layout is unchanged.
     */
    private static final long serialVersionUID = 1L;

    String mName;
    Integer mPercentage;

    public GrapePercentage(String pName, Integer pPercentage) {
        mName = pName;
        mPercentage = pPercentage;
    }

    /**
     * Hash and equality use both the name and the percentage.
     */
    @Override
    public int hashCode() {
        // A null field counts as 0. For example, a null name and a null percentage hash to 0.
        return 31 * (mName == null ? 0 : mName.hashCode())
                + (mPercentage == null ? 0 : mPercentage.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        // Also false for null, because instanceof is false for null.
        if (!(obj instanceof GrapePercentage)) {
            return false;
        }
        GrapePercentage other = (GrapePercentage) obj;
        // Two null percentages are equal, so "Syrah" with no percentage equals another "Syrah"
        // with none.
        return (mName == null ? other.mName == null : mName.equals(other.mName))
                && (mPercentage == null ? other.mPercentage == null : mPercentage.equals(other.mPercentage));
    }
}

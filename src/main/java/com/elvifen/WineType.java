package com.elvifen;

// The ordinals are stored in the database, so the order must not change.
public enum WineType {
    UNDEFINED,
    /*01*/RED,
    /*02*/WHITE,
    /*03*/ROSE,
    /*04*/SPARKLING,
    /*05*/OTHER,
    /*06*/SWEET;

    /**
     * The spinner lists OTHER at its last position.
     */
    public static WineType valueOfSpinnerPosition(int spinnerPosition) {
        // There are 7 values, so OTHER is at spinner position 6. Positions 0 to 4 match the
        // ordinals, and position 5 maps to SWEET (ordinal 6).
        int otherSpinnerPosition = values().length - 1;
        return spinnerPosition == otherSpinnerPosition ? OTHER :
                spinnerPosition < OTHER.ordinal() ? values()[spinnerPosition] :
                values()[spinnerPosition + 1];
    }
    public int getSpinnerPosition() {
        // Inverse of valueOfSpinnerPosition: SWEET gives 5 and OTHER gives 6.
        return ordinal() < OTHER.ordinal() ? ordinal() :
               ordinal() == OTHER.ordinal() ? values().length -1 :
               ordinal() - 1;
    }

    public static WineType valueOfDbCode(int dbTypeCode) {
        // No range check: any code outside 0 to 6 throws ArrayIndexOutOfBoundsException.
        return values()[dbTypeCode];
    }
    
    public int getDbCode() {
        return ordinal();
    }
    
    @Override public String toString() {
        // UNDEFINED prints as an empty string, so valueOf cannot read this text back for it.
        return this == UNDEFINED ? "" : super.toString();
    }
}

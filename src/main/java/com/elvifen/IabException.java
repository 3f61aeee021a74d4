/*
 * Wraps a billing result in a checked exception, using the result's message as its own.
 */
package com.elvifen;

/**
 * A failed billing operation, carrying its result.
 */
public class IabException extends Exception {
    private static final long serialVersionUID = 1L;
    private final IabResult mResult;

    public IabException(IabResult result) {
        // Calls getMessage on the result, so a null result throws here.
        super(result.getMessage());
        mResult = result;
    }

    public IabResult getResult() { return mResult; }
}

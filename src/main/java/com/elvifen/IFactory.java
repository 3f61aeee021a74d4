/*
 * Supplies a User, an IabHelper and a CurrencyHelper to callers from one source.
 */
package com.elvifen;

import com.velrevel.utils.android.CurrencyHelper;

public interface IFactory {
    public User getUser();

    public IabHelper getIabHelper();

    public CurrencyHelper getCurrencyHelper();
}

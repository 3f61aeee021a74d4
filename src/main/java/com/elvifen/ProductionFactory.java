/*
 * IFactory that returns, for its whole life, the same User, IabHelper and CurrencyHelper given to
 * its constructor.
 */
package com.elvifen;

import com.velrevel.utils.android.CurrencyHelper;

public class ProductionFactory implements IFactory {

    private User mUser;
    private IabHelper mIabHelper;
    private CurrencyHelper mCurrencyHelper;

    /**
     * Nothing is checked here, so a null argument comes back as null from its getter.
     */
    public ProductionFactory(User loggedInUser, IabHelper iabHelper, CurrencyHelper currencyHelper) {
        mUser = loggedInUser;
        mIabHelper = iabHelper;
        mCurrencyHelper = currencyHelper;
    }

    @Override
    public User getUser() {
        return mUser;
    }

    @Override
    public IabHelper getIabHelper() {
        return mIabHelper;
    }

    @Override
    public CurrencyHelper getCurrencyHelper() { return mCurrencyHelper; }

}

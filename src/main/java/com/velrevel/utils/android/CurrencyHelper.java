package com.velrevel.utils.android;

import android.content.Context;
import android.text.TextUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;
import java.util.regex.Pattern;

/** Class to format prices in the currencies preferred by the user.
 */
public class CurrencyHelper
{
    /** The Context of this helper */
    private final Context mContext;
    
    /** The shared preference key under which the preferred currency locale is stored,
     * in the format of {@link #getCurrencyLocaleString(Locale)}.
     */
    private final String mCurrencyPrefString;

    /** The preferred locale for currency, representing it's currency as well */
    private Locale mCurrencyLocale;
    /** The preferred currency symbol */
    private String mCurrencySymbol;
    /** Formatters for floats with respect to the preferred currency's way of writing and separating cents/pennies. */
    private NumberFormat mCurrencyFormatter;
    /** Pattern to remove zero cents from formatted prices. */
    private Pattern mPriceWithoutCents;

    /**
     * The preference is read here. Call updateCurrencyPref after it changes.
     */
    public CurrencyHelper(Context ctxt, String currencyPrefString)
    {
        super();

        mContext = ctxt;
        mCurrencyPrefString = currencyPrefString;

        updateCurrencyPref();
    }

    /** Update the formatters, currency symbol and locale using the shared preferences */
    public void updateCurrencyPref()
    {
        mCurrencyLocale = readFromPrefs();
        try {
            // Currency.getInstance throws IllegalArgumentException for a locale without a
            // supported country, such as a language-only locale.
            mCurrencySymbol = Currency.getInstance(mCurrencyLocale).getSymbol();
        } catch (IllegalArgumentException iae) {
            // No currency found for our symbol fall back to nothing.
            mCurrencySymbol = "";
        }
        mCurrencyFormatter = NumberFormat.getCurrencyInstance(mCurrencyLocale);
        // The cast is needed to reach the locale's decimal separator.
        DecimalFormat df = (DecimalFormat)mCurrencyFormatter;
        DecimalFormatSymbols decimalSymbols = df.getDecimalFormatSymbols();
        char decimalSeparator = decimalSymbols.getDecimalSeparator();
        // Zero cents are matched only at the very end: "$12.00" becomes "$12", but "12,00 €" keeps
        // its cents because the symbol follows.
        mPriceWithoutCents = Pattern.compile(Pattern.quote(String.valueOf(decimalSeparator)) + "00$");
    }

    public String getCurrencySymbol()
    {
        return mCurrencySymbol;
    }

    public static String getCurrencyLocaleString(Locale locale)
    {
        // Locale("en", "US") gives "en,US,", which readFromPrefs parses back.
        return locale.getLanguage() + "," + locale.getCountry() + "," + locale.getVariant();
    }

    public Locale getCurrencyLocale()
    {
        return mCurrencyLocale;
    }
    
    private Locale readFromPrefs()
    {
        String localeString = SharedPrefUtils.getString(mContext, mCurrencyPrefString, null);
        Locale locale;

        if (localeString == null)
        {
            locale = Locale.getDefault();
        }
        else
        {
            // split drops trailing empty strings, so "en,US," yields 2 parts and "en,," yields 1.
            String[] subStrings = localeString.split(",");
            // The last part of each form must be non-empty. Anything else, including an empty
            // string, falls back to the default locale.
            if (subStrings.length == 3 && !TextUtils.isEmpty(subStrings[2]))
            {
                locale = new Locale(subStrings[0], subStrings[1], subStrings[2]);
            }
            else if (subStrings.length == 2 && !TextUtils.isEmpty(subStrings[1]))
            {
                locale = new Locale(subStrings[0], subStrings[1]);
            }
            else if (subStrings.length == 1 && !TextUtils.isEmpty(subStrings[0]))
            {
                locale = new Locale(subStrings[0]);
            }
            else
            {
                locale = Locale.getDefault();
            }
        }
        return locale;
    }

    public String getCurrencyPrefString()
    {
        return mCurrencyPrefString;
    }

    /**
     * Format a price given as text.
     * 
     * @param price
     *            the price to format
     * @return the formatted price, or an empty string if the price is empty or not a number
     */
    public String getFormattedPrice(String price) throws NumberFormatException
    {
        String formattedPrice = "";
        // Null, empty or unparsable input yields "" instead of throwing.
        if (!TextUtils.isEmpty(price))
        {
            try
            {
                double doublePrice = Double.parseDouble(price);
                formattedPrice = getFormattedPrice(doublePrice);
            }
            catch (Exception e)
            {
                // bad price
            }
        }

        return formattedPrice;
    }

    /**
     * Format the price according to the locale set in {@link CurrencyHelper#updateCurrencyPref()}
     * 
     * @param doublePrice
     *            the price to format
     */
    public String getFormattedPrice(double doublePrice)
    {
        // In en_US, 12.0 formats to "$12.00" and returns "$12", while 12.5 stays "$12.50".
        String currencyString = mCurrencyFormatter.format(doublePrice);
        return mPriceWithoutCents.matcher(currencyString).replaceFirst("");
    }
}

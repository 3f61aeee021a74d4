package com.velrevel.utils.android;

public class StringUtil
{
    /**
     * Make the first character of the {@link String} upper case.
     */
    public static final String capitalize(String str)
    {
        // An empty string throws StringIndexOutOfBoundsException from charAt(0).
        return new StringBuilder().append(Character.toUpperCase(str.charAt(0)))
                .append(str.length() > 1 ? str.substring(1) : "")
                .toString();
    }

    /**
     * Joins an array of {@link String}s into one {@link String}.
     * Empty pieces after the first are skipped, null pieces are written as "null".
     */
    public static final String join(String glue, String... pieces)
    {
        if (pieces.length == 0)
        {
            return "";
        }
        StringBuffer join = new StringBuffer();
        join.append(pieces[0] == null ? "null" : pieces[0]);

        for (int i = 1; i < pieces.length; i++)
        {
            // The first piece is written even when empty, so join(",", "", "a", "", "b") gives
            // ",a,b".
            if ("".equals(pieces[i])) continue;
            join.append(glue);
            join.append(pieces[i] == null ? "null" : pieces[i]);
        }
        return join.toString();
    }

    /**
     * Converts a long into something human readable.  i.e. 1234567 -> 1M+ or 1234 -> 1K+
     */
    public static final String humanReadable(long n)
    {
        // Integer division truncates, so 1999 gives "1K+" and 999999 gives "999K+". Negative
        // numbers are always below 1000 and are printed as is.
        return (n<1000) ? Long.toString(n)
                : (n<1000000) ? Long.toString(n/1000)+"K+" : Long.toString(n/1000000)+"M+";
    }
    

}

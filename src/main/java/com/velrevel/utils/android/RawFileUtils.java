/*
 * Reads a whole raw resource into a string.
 */
package com.velrevel.utils.android;

import android.content.Context;

import java.util.Scanner;

public class RawFileUtils
{
    /**
     * @return the raw resource read as UTF-8 text, or an empty string for an empty file.
     */
    public static String getString(Context ctxt, int rawId)
    {
        // "\\A" matches only at the start of the input, so next() returns the whole text.
        Scanner scanner = new Scanner(ctxt.getResources().openRawResource(rawId), "UTF-8").useDelimiter("\\A");
        try {
            // An empty resource has no token, so hasNext is false and "" is returned.
            return scanner.hasNext() ? scanner.next() : "";
        } finally {
            // Closing the scanner also closes the resource stream.
            scanner.close();
        }
    }
}

/*
 * Backs up and restores the default SharedPreferences through Java serialization, and wraps reads
 * and writes of single values. saveSharedPreferencesToFile writes the map from getAll as one
 * object. loadSharedPreferencesFromFile reads that object back through a stream that accepts only
 * listed class names, clears the current preferences and puts back each supported value.
 */
package com.velrevel.utils.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SharedPrefUtils
{    

    /**
     * Classes that may appear in a file written by {@link #saveSharedPreferencesToFile(Context, File)}.
     */
    private static final Set<String> PREFERENCE_FILE_CLASSES = new HashSet<String>(Arrays.asList(
            "java.util.HashMap",
            "java.util.HashSet",
            "java.lang.Number",
            "java.lang.Boolean",
            "java.lang.Float",
            "java.lang.Integer",
            "java.lang.Long",
            "java.lang.String"));

    /**
     * Save all the default {@link SharedPreferences} of a {@link Context} to a file.
     */
    public static void saveSharedPreferencesToFile(Context ctxt, File dst) throws FileNotFoundException,
            IOException
    {
        ObjectOutputStream output = null;
        try
        {
            output = new ObjectOutputStream(new FileOutputStream(dst));
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctxt);
            // The load side accepts HashMap as the only map class, so the file written here loads
            // back only when getAll returns a HashMap.
            output.writeObject(pref.getAll());
        }
        finally
        {
            // output stays null when the file could not be opened, and then there is nothing to
            // close.
            if (output != null)
            {
                output.close();
            }
        }
    }

    /**
     * Replace the default {@link SharedPreferences} with the values read from a file
     * written by {@link #saveSharedPreferencesToFile(Context, File)}.
     */
    @SuppressWarnings("unchecked")
    public static void loadSharedPreferencesFromFile(Context ctxt, File src) throws StreamCorruptedException,
            FileNotFoundException, IOException, ClassNotFoundException
    {
        ObjectInputStream input = null;
        FileInputStream fileInput = null;
        try
        {
            input = new ObjectInputStream(fileInput = new FileInputStream(src))
            {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException,
                        ClassNotFoundException
                {
                    // Every class descriptor in the stream is checked before it is resolved,
                    // including the map's own class and the superclasses of its values. This is
                    // why java.lang.Number is listed for Integer, Long and Float. Any other class
                    // stops the read with InvalidClassException before an object of that class is
                    // built.
                    if (!PREFERENCE_FILE_CLASSES.contains(desc.getName()))
                    {
                        throw new InvalidClassException(desc.getName(),
                                "Unexpected class in preferences file");
                    }
                    return super.resolveClass(desc);
                }
            };
            SharedPreferences.Editor prefEdit = PreferenceManager.getDefaultSharedPreferences(ctxt).edit();
            // The editor applies clear before the puts when it commits, so keys missing from the
            // file are removed. If reading fails before the commit, the stored preferences stay as
            // they were.
            prefEdit.clear();
            // A top-level object that passes the class check but is not a map fails this cast.
            Map<String, ?> entries = (Map<String, ?>)input.readObject();
            for (Map.Entry<String, ?> entry : entries.entrySet())
            {
                Object v = entry.getValue();
                String key = entry.getKey();

                // Values of any other type, such as a string set, are not put back, so after the
                // clear those keys are gone.
                if (v instanceof Boolean)
                {
                    prefEdit.putBoolean(key, ((Boolean)v).booleanValue());
                }
                else if (v instanceof Float)
                {
                    prefEdit.putFloat(key, ((Float)v).floatValue());
                }
                else if (v instanceof Integer)
                {
                    prefEdit.putInt(key, ((Integer)v).intValue());
                }
                else if (v instanceof Long)
                {
                    prefEdit.putLong(key, ((Long)v).longValue());
                }
                else if (v instanceof String)
                {
                    prefEdit.putString(key, ((String)v));
                }
            }
            prefEdit.commit();
        }
        finally
        {
            if (input != null)
            {
                input.close();
            }
            else if (fileInput != null)
            {
                // The header could not be read, so only the file stream is open.
                fileInput.close();
            }
        }
    }
    
    /**
     * Each setter opens its own editor and commits synchronously, so the value is stored when the
     * call returns.
     */
    public static void setBool(Context ctxt, String key, boolean val)
    {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctxt).edit();
        editor.putBoolean(key, val);
        editor.commit();        
    }

    /**
     * Returns defVal when the key is absent; a key stored as another type makes the platform throw
     * ClassCastException.
     */
    public static boolean getBool(Context ctxt, String key, boolean defVal)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctxt);
        return prefs.getBoolean(key, defVal);
    }

    public static void setLong(Context ctxt, String key, long val)
    {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctxt).edit();
        editor.putLong(key, val);
        editor.commit();        
    }

    public static long getLong(Context ctxt, String key, long defVal)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctxt);
        return prefs.getLong(key, defVal);
    }

    public static void setString(Context ctxt, String key, String val)
    {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctxt).edit();
        editor.putString(key, val);
        editor.commit();        
    }

    /**
     * With a null defVal an absent key gives null, which CurrencyHelper uses to fall back to the
     * default locale.
     */
    public static String getString(Context ctxt, String key, String defVal)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctxt);
        return prefs.getString(key, defVal);
    }

}

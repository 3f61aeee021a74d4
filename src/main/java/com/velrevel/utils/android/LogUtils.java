package com.velrevel.utils.android;

public class LogUtils
{
    /**
     * @param clazz the instance is used to create the log Tag
     * @return the log tag used to identify a section of log messages.
     */
    public static String getLogTag(Class<?> clazz) 
    {
        return getLogTag(clazz.getSimpleName());
    }

    /**
     * @param shortTagName used to create the log tag.
     * @return the log tag used to identify a section of log messages.
     */
    public static String getLogTag(String shortTagName)
    {
        // Log Tag must be 23 or fewer characters
        String tag = "WS-" + shortTagName;
        // The "WS-" prefix takes 3 characters, so 20 remain for the name. A 25-character name
        // keeps its first 20.
        if (tag.length() > 23) {
            tag = tag.substring(0, 23);
        }
        return tag;
    }
}

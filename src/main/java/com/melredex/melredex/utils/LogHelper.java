/*
 * Makes log tags by putting "quiz_" before a class's simple name, cut to 23 characters, and sends
 * debug messages through android.util.Log.
 */
package com.melredex.melredex.utils;

import android.util.Log;

public class LogHelper {
    private static final String LOG_PREFIX = "quiz_";
    private static final int MAX_LOG_TAG_LENGTH = 23;

    public static String makeLogTag(Class cls) {
        String tag = LOG_PREFIX + cls.getSimpleName();
        // With the 5-character prefix, only simple names longer than 18 characters get cut;
        // MainActivity gives "quiz_MainActivity", 17 characters, kept whole.
        return tag.length() > MAX_LOG_TAG_LENGTH ? tag.substring(0, MAX_LOG_TAG_LENGTH) : tag;
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}

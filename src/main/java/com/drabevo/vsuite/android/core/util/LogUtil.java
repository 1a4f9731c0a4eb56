/*
 * Writes errors and warnings to the Android log under one tag.
 */
package com.drabevo.vsuite.android.core.util;

import android.util.Log;

public class LogUtil {

    private static final String TAG = "LogUtil";

    public static void e(String message, Exception e) {
        Log.e(TAG, message, e);
    }

    public static void e(Exception e) {
        // String.valueOf logs the text "null" when the exception has no message.
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }

    public static void w(String message) {
        Log.w(TAG, message);
    }
}

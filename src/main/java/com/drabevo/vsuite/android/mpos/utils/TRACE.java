/*
 * Logs an exception at error level under one fixed tag, with its stack trace; a null message is
 * logged as the text "null".
 */
package com.drabevo.vsuite.android.mpos.utils;

import android.util.Log;

public class TRACE {

    private static final String TAG = "TRACE";

    public static void e(Exception e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
}

/*
 * Wraps android.util.Log so every message goes out under one tag, the app tag joined to the
 * caller's tag with " | ". Debug, info and verbose calls are dropped when DEBUG is false, while
 * warnings and errors always log.
 */
package com.samsung.takebugreport;

import android.util.Log;

import java.util.Arrays;

public class Slog {
    private static final String TAG = "Takebugreport";

    private static boolean DEBUG = true;

    public static void d(String tag, String message) {
        if(DEBUG)
            Log.d(TAG + " | " + tag, message);
    }

    public static void i(String tag, String message) {
        if(DEBUG)
            Log.i(TAG + " | " + tag, message);
    }

    public static void v(String tag, String message) {
        if(DEBUG)
            Log.v(TAG + " | " + tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(TAG + " | " + tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(TAG + " | " + tag, message);
    }

    public static void e(String tag, String message, Exception e) {
        Log.e(TAG + " | " + tag, message, e);
    }

    /**
     * Logs the calling thread's whole stack at debug level, so it is silenced along with the other
     * debug output.
     */
    public static void printStack(String tag) {
        Slog.d(tag, Arrays.toString(Thread.currentThread().getStackTrace()));
    }
}

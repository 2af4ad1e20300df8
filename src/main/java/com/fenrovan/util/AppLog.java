/*
 * Wraps android.util.Log with one shared tag and a public on/off switch per level, prefixing each
 * message with the caller's simple class name. For example, d(Foo.class, "ready") logs "Foo:ready"
 * at debug level.
 */
package com.fenrovan.util;

import android.util.Log;

public class AppLog {
    public static String tag = "Connected Bits";
    /**
     * These flags are static and mutable, so turning one off silences that level for every caller
     * in the process.
     */
    public static boolean verboseLoggingEnabled = true;
    public static boolean debugLoggingEnabled = true;
    public static boolean infoLoggingEnabled = true;
    public static boolean warnLoggingEnabled = true;
    public static boolean errorLoggingEnabled = true;

    public static void e(Class className, String logMessage) {
        if (errorLoggingEnabled) Log.e(tag, String.format("%s:%s", className.getSimpleName(), logMessage));
    }

    public static void w(Class className, String logMessage) {
        if (warnLoggingEnabled) Log.w(tag, String.format("%s:%s", className.getSimpleName(), logMessage));
    }

    public static void i(Class className, String logMessage) {
        if (infoLoggingEnabled) Log.i(tag, String.format("%s:%s", className.getSimpleName(), logMessage));
    }

    public static void d(Class className, String logMessage) {
        if (debugLoggingEnabled) Log.d(tag, String.format("%s:%s", className.getSimpleName(), logMessage));
    }

    public static void v(Class className, String logMessage) {
        if (verboseLoggingEnabled) Log.v(tag, String.format("%s:%s", className.getSimpleName(), logMessage));
    }
}

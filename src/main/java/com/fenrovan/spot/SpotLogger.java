/*
 * Static wrappers over android.util.Log that write a message only when Log.isLoggable allows the
 * tag at that level, for info, warn, debug, error and verbose, each with and without a Throwable.
 * Under the platform default, tags are loggable at INFO and above, so d and v calls stay silent
 * unless the tag's level is lowered through system properties.
 */
package com.fenrovan.spot;

import android.util.Log;

public class SpotLogger {
public static void i(String tag, String msg) {
  if (Log.isLoggable(tag, Log.INFO)) {
    Log.i(tag, msg);
  }
}

public static void i(String tag, String msg, Throwable t) {
  if (Log.isLoggable(tag, Log.INFO)) {
    Log.i(tag, msg, t);
  }
}

public static void w(String tag, String msg) {
  if (Log.isLoggable(tag, Log.WARN)) {
    Log.w(tag, msg);
  }
}

public static void w(String tag, String msg, Throwable t) {
  if (Log.isLoggable(tag, Log.WARN)) {
    Log.w(tag, msg, t);
  }
}

public static void d(String tag, String msg) {
  // The check runs before the call, so a suppressed message is never passed to Log at all.
  if (Log.isLoggable(tag, Log.DEBUG)) {
    Log.d(tag, msg);
  }
}

public static void d(String tag, String msg, Throwable t) {
  if (Log.isLoggable(tag, Log.DEBUG)) {
    Log.d(tag, msg, t);
  }
}

public static void e(String tag, String msg) {
  if (Log.isLoggable(tag, Log.ERROR)) {
    Log.e(tag, msg);
  }
}

public static void e(String tag, String msg, Throwable t) {
  if (Log.isLoggable(tag, Log.ERROR)) {
    Log.e(tag, msg, t);
  }
}

public static void v(String tag, String msg) {
  if (Log.isLoggable(tag, Log.VERBOSE)) {
    Log.v(tag, msg);
  }
}

public static void v(String tag, String msg, Throwable t) {
  if (Log.isLoggable(tag, Log.VERBOSE)) {
    Log.v(tag, msg, t);
  }
}
}

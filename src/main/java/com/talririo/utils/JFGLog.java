/*
 * Static logging wrappers that write to Logcat under the tag JFGLog when debug is set, and
 * otherwise hand the message to an empty method.
 */
package com.talririo.utils;

import android.util.Log;

public class JFGLog {
  /**
   * Private with no setter in this class, so every message is discarded.
   */
  private static boolean debug = false;

  public static void i(String s){
    if (debug)Log.i("JFGLog", s);
    else wtf(s);
  }

  public static void w(String s) {
    if (debug)Log.w("JFGLog", s);
    else wtf(s);
  }

  public static void e(String s) {
    if (debug)Log.e("JFGLog", s);
    else wtf(s);
  }

  // Output outside debug mode is discarded.
  private static void wtf(String s) {

  }


}

/*
 * Lazily fetches the application Context by reflectively calling
 * ActivityThread.currentActivityThread().getApplication(), caching it in a static field under
 * double-checked locking.
 */
package com.talririo.utils;

import android.content.Context;

import java.lang.reflect.Method;

/**
 * Used to get access to the application context from anywhere.
 */
public final class ContextUtils {
  private static Context CONTEXT_INSTANCE;

  public static Context getContext() {
    if (CONTEXT_INSTANCE == null) {
      synchronized (ContextUtils.class) {
        if (CONTEXT_INSTANCE == null) {
          try {
            Class<?> clz = Class.forName("android.app.ActivityThread");
            Method method = clz.getMethod("currentActivityThread");
            // On any reflection failure the stack trace is printed and null is returned, and since
            // the field stays null the next call tries again.
            Object o = method.invoke(clz);
            method = o.getClass().getMethod("getApplication");
            CONTEXT_INSTANCE = (Context) method.invoke(o);
          } catch (Exception e) {e.printStackTrace();}
        }
      }
    }
    return CONTEXT_INSTANCE;
  }
}

// Stand-in for xUtils3's org.xutils.BuildConfig (the library's release build flag).
package org.xutils;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}

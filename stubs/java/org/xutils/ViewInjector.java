// Stand-in for xUtils3's org.xutils.ViewInjector: what x.view() returns.
package org.xutils;

import android.app.Activity;

public interface ViewInjector {
    void inject(Activity activity);
}

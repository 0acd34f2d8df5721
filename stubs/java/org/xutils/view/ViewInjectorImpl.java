// Stand-in for xUtils3's view injector: fills @ViewInject fields of an activity with findViewById, by reflection.
package org.xutils.view;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import org.xutils.ViewInjector;
import org.xutils.view.annotation.ViewInject;

import java.lang.reflect.Field;

public final class ViewInjectorImpl implements ViewInjector {

    @Override
    public void inject(Activity activity) {
        // The app's own classes, up to the first framework/JDK super class.
        for (Class<?> c = activity.getClass(); c != null && !c.getName().startsWith("android.")
                && !c.getName().startsWith("java."); c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                ViewInject inject = field.getAnnotation(ViewInject.class);
                if (inject == null) continue;
                View view = activity.findViewById(inject.value());
                try {
                    if (view == null) throw new IllegalStateException("no view with this id");
                    field.setAccessible(true);
                    field.set(activity, view);
                } catch (Exception e) {
                    Log.e("xUtils", "@ViewInject " + c.getSimpleName() + "." + field.getName() + ": " + e);
                }
            }
        }
    }
}

/*
 * Puts the app's own keyboard under an input field. The constructor inflates the keyboard layout
 * into the placeholder and turns off the system keyboard for the input. The setters pass key icons
 * to the DIYKeyboardView found by id.
 */
package com.sollabex.zja.smart.util.keyboard;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.sollabex.zja.smart.view.DIYKeyboardView;

/**
 * 安全键盘：把键盘布局放进占位布局，输入框改用这个键盘输入，不弹系统输入法（锁屏下输入开锁密码）。
 */
public class SafeKeyboardHelper {
    private final DIYKeyboardView keyboardView;

    public SafeKeyboardHelper(Context context, LinearLayout keyboardPlace, EditText input, int layoutId, int keyboardViewId) {
        // With attachToRoot false, the addView below adds the container with params made by
        // keyboardPlace; the layout must hold a DIYKeyboardView under keyboardViewId.
        View container = LayoutInflater.from(context).inflate(layoutId, keyboardPlace, false);
        keyboardView = (DIYKeyboardView) container.findViewById(keyboardViewId);
        keyboardPlace.addView(container);
        input.setShowSoftInputOnFocus(false);
        // Focus matters here: the keyboard types into whichever EditText holds focus in the
        // window.
        input.requestFocus();
    }

    public void setDeleteDrawable(Drawable drawable) {
        keyboardView.setDeleteDrawable(drawable);
    }

    public void setCapitalDefaultDrawable(Drawable drawable) {
        keyboardView.setCapitalDefaultDrawable(drawable);
    }

    public void setCapitalSelectedDrawable(Drawable drawable) {
        keyboardView.setCapitalSelectedDrawable(drawable);
    }
}

/*
 * Builds a four-row keyboard in code and types into the window's focused EditText without the
 * system input method. One click handler serves all keys: shift flips the letters' case, delete
 * removes the selection or the char before the cursor, and any other key inserts its label.
 */
package com.sollabex.zja.smart.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * 自绘键盘：数字、字母、大小写和删除键，按键输入到本窗口中获得焦点的输入框，不经过系统输入法。
 */
public class DIYKeyboardView extends LinearLayout implements View.OnClickListener {
    private static final String[] ROWS = {"1234567890", "qwertyuiop", "asdfghjkl", "zxcvbnm"};
    /**
     * Holds only the letter keys, so shift changes the letters and leaves the digit row alone.
     */
    private final ArrayList<Button> letterKeys = new ArrayList<>();
    private Button capitalKey;
    private Button deleteKey;
    private boolean capital = false;
    private Drawable capitalDefault;
    private Drawable capitalSelected;

    public DIYKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        for (int r = 0; r < ROWS.length; r++) {
            LinearLayout row = new LinearLayout(context);
            boolean last = r == ROWS.length - 1;
            if (last) {
                capitalKey = addKey(row, "⇧");
            }
            for (char c : ROWS[r].toCharArray()) {
                Button key = addKey(row, String.valueOf(c));
                if (Character.isLetter(c)) {
                    letterKeys.add(key);
                }
            }
            if (last) {
                deleteKey = addKey(row, "⌫");
            }
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    private Button addKey(LinearLayout row, String label) {
        Button key = new Button(getContext());
        key.setAllCaps(false);
        key.setText(label);
        key.setOnClickListener(this);
        // Width 0 with weight 1 splits each row evenly, e.g. ten keys get a tenth each.
        row.addView(key, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return key;
    }

    @Override
    public void onClick(View v) {
        if (v == capitalKey) {
            capital = !capital;
            for (Button key : letterKeys) {
                String label = key.getText().toString();
                key.setText(capital ? label.toUpperCase() : label.toLowerCase());
            }
            showIcon(capitalKey, capital ? capitalSelected : capitalDefault);
            return;
        }
        // Searches the whole window, so the keyboard needs no reference to the input it serves.
        View focus = getRootView().findFocus();
        if (!(focus instanceof EditText)) {
            return;
        }
        EditText input = (EditText) focus;
        Editable text = input.getText();
        // The selection ends may come reversed, so they are ordered; e.g. 5 and 2 become 2 and 5.
        int start = Math.min(input.getSelectionStart(), input.getSelectionEnd());
        int end = Math.max(input.getSelectionStart(), input.getSelectionEnd());
        // A negative start means there is no cursor, so input goes to the end of the text.
        if (start < 0) {
            start = end = text.length();
        }
        if (v == deleteKey) {
            if (start < end) {
                text.delete(start, end);
            } else if (start > 0) {
                // With no selection this deletes the char before the cursor: "abc" with the cursor
                // at 3 becomes "ab", and at 0 nothing happens.
                text.delete(start - 1, start);
            }
        } else {
            // Uses the key's current label, so the shift state decides the case typed.
            text.replace(start, end, ((Button) v).getText());
        }
    }

    public void setDeleteDrawable(Drawable drawable) {
        showIcon(deleteKey, drawable);
    }

    public void setCapitalDefaultDrawable(Drawable drawable) {
        capitalDefault = drawable;
        if (!capital) {
            showIcon(capitalKey, drawable);
        }
    }

    public void setCapitalSelectedDrawable(Drawable drawable) {
        capitalSelected = drawable;
        if (capital) {
            showIcon(capitalKey, drawable);
        }
    }

    /**
     * A null drawable leaves the key unchanged; an icon clears the label, which onClick never
     * reads for shift or delete.
     */
    private void showIcon(Button key, Drawable drawable) {
        if (drawable != null) {
            key.setText("");
            key.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
        }
    }
}

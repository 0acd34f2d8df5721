/*
 * Stores the activity in one static field shared by every pager, then calls the overridable
 * initView.
 */
package com.sollabex.zja.smart.pager;

import android.app.Activity;
import android.view.View;

public class BasePager {
    public static Activity activity;
    public View view;

    public BasePager(Activity activity){
        this.activity=activity;
        initView();
    }

    public void initView() {
    }
}

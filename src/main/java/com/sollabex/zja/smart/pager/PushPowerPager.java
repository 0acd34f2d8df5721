/*
 * Menu page with three rows that each open PushAndPowerActivity. Each row passes a position of 0,
 * 1 or 2 and a type of "pager" in the intent, so one activity serves all three entries.
 */
package com.sollabex.zja.smart.pager;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;

import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.activity.PushAndPowerActivity;

public class PushPowerPager extends BasePager implements View.OnClickListener{

    private RelativeLayout pushMsgLayout,powerMsgLayout,exceptionLayout;
    public PushPowerPager(Activity activity) {
        super(activity);
    }

    @Override
    public void initView() {
        super.initView();
        view = View.inflate(activity, R.layout.pager_push_power, null);
        pushMsgLayout=view.findViewById(R.id.rl_pushMsg);
        powerMsgLayout=view.findViewById(R.id.rl_powerMsg);
        exceptionLayout=view.findViewById(R.id.rl_exception);

        // All three rows share this pager as their listener, so onClick tells them apart by view
        // id.
        pushMsgLayout.setOnClickListener(this);
        powerMsgLayout.setOnClickListener(this);
        exceptionLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // A new intent is built on each click; ids other than the three rows fall through the
        // switch without starting anything.
        Intent intent=new Intent(activity, PushAndPowerActivity.class);
        switch (v.getId()){
            case R.id.rl_pushMsg:
                intent.putExtra("position",0);
                intent.putExtra("type","pager");
                activity.startActivity(intent);
                break;
            case R.id.rl_powerMsg:
                intent.putExtra("position",1);
                intent.putExtra("type","pager");
                activity.startActivity(intent);
                break;
            case R.id.rl_exception:
                intent.putExtra("position",2);
                intent.putExtra("type","pager");
                activity.startActivity(intent);
                break;
        }
    }
}

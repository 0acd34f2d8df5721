/*
 * Shows a swipeable full-screen gallery of alarm images. The images come from local file paths or
 * from message records turned into https URLs, chosen by the "type" extra. onCreate builds the
 * chosen list once. ImagePagerAdapter then makes one PictureSlideFragment per entry, each with a
 * path or URL and a time label. The page listener keeps a "current/total" counter in step with
 * scrolling. Every part switches on the same sourceType value, so the count and the items always
 * come from the same list.
 */
package com.sollabex.zja.smart.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.data.MsgData;
import com.sollabex.zja.smart.fragment.PictureSlideFragment;
import com.sollabex.zja.smart.util.SignUtils;
import com.sollabex.zja.smart.view.LazyViewPager;

import java.util.ArrayList;

public class BigImageActivity extends AppCompatActivity{

    private LazyViewPager viewPager;//轮播图
    private TextView indicatorView;
    private TextView backView;
    private TextView titleView;
    private int startPosition;
    private ArrayList<String> localPaths;
    private ArrayList<MsgData.MsgList> msgList;
    /**
     * Filled only for non-local sources, with one URL per message at the same index as msgList, so
     * a position finds its entry in both lists.
     */
    private ArrayList<String> remoteUrls;
    private String sourceType;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_big_image);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        startPosition = getIntent().getIntExtra("position",0);
        // The "type" extra must be present because equals is called on it here and in every
        // adapter and listener call. "local" selects file paths, and any other value selects
        // message records.
        sourceType = getIntent().getStringExtra("type");
        if(sourceType.equals("local")) {
            localPaths = (ArrayList<String>) getIntent().getSerializableExtra("list");
        }else {
            msgList = (ArrayList<MsgData.MsgList>) getIntent().getSerializableExtra("list");
            remoteUrls = new ArrayList<>();
            // The alarm type of the message at the start position picks the URL field for the
            // whole list. Values 11 to 19 take the picture URL, or the video URL when the picture
            // one is blank. Any other value, such as 5, takes the file URL for every entry. The
            // alarm type must parse as an integer.
            if(Integer.parseInt(msgList.get(startPosition).getAlarmType()) >= 11 && Integer.parseInt(msgList.get(startPosition).getAlarmType()) < 20){
                for(int i = 0; i < msgList.size(); i++){
                    if(!SignUtils.isBlank(msgList.get(i).getPicUrl())){
                        // The stored URLs have no scheme, so "https:" is put in front of each one.
                        remoteUrls.add("https:"+msgList.get(i).getPicUrl());
                    }else{
                        remoteUrls.add("https:"+msgList.get(i).getVidUrl());
                    }
                }
            }else{
                for(int i = 0; i < msgList.size(); i++){
                    remoteUrls.add("https:"+msgList.get(i).getFileUrl());
                }
            }
        }
        initViews();
    }

    private void initViews(){
        indicatorView = (TextView) findViewById(R.id.tv_indicator);

        viewPager = (LazyViewPager) findViewById(R.id.viewpager);

        backView = (TextView) findViewById(R.id.tv_back);

        titleView = (TextView) findViewById(R.id.tv_title);

        titleView.setText(getString(R.string.message));

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        //设置适配器
        viewPager.setAdapter(new ImagePagerAdapter(getSupportFragmentManager()));
        viewPager.setCurrentItem(startPosition);

        //设置翻页监听器
        viewPager.setOnPageChangeListener(new LazyViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Shows a one-based counter, so position 2 of 7 items reads "3/7". It changes
                // during scrolling, not on selection.
                if(sourceType.equals("local")) {
                    indicatorView.setText(String.valueOf(position+1) + "/" + localPaths.size());
                }else{
                    indicatorView.setText(String.valueOf(position+1) + "/" + remoteUrls.size());
                }
            }

            @Override
            public void onPageSelected(int position) {}

            @Override
            public void onPageScrollStateChanged(int state) {}
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private class ImagePagerAdapter extends FragmentStatePagerAdapter{
        public ImagePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            PictureSlideFragment fragment;
            if(sourceType.equals("local")) {
                // The file name after the last '/' must be at least 14 characters long, or
                // substring throws. Characters 0-3, 4-5, 6-7, 8-9, 10-11 and 12-13 become year,
                // month, day, hour, minute and second in the form "YYYY-MM-DD  hh:mm:ss", with two
                // spaces before the time.
                String time1 = localPaths.get(position).substring(localPaths.get(position).lastIndexOf("/") + 1);
                String time2 = time1.substring(0, 4) + "-" + time1.substring(4, 6) + "-" + time1.substring(6, 8) + "  " + time1.substring(8, 10) + ":" + time1.substring(10, 12) + ":" + time1.substring(12, 14);
                fragment = PictureSlideFragment.newInstance(localPaths.get(position), time2);
            }else{
                // Remote pages show the message's own alarm time. The index fits msgList because
                // remoteUrls was built with one entry per message.
                fragment = PictureSlideFragment.newInstance(remoteUrls.get(position), msgList.get(position).getAlarmTime());
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Uses the same source switch as getItem, so every position the pager asks for exists
            // in the list that getItem reads.
            return sourceType.equals("local")?localPaths.size():remoteUrls.size();
        }

    }
}

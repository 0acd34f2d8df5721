/*
 * Shows a three-page image guide in a ViewPager and opens an agreement dialog over it at start.
 * The continue button appears only on the last page; pressing it stores "isFirst" as false and
 * replaces this screen with LoginActivity. initData builds the page views and attaches the page
 * listener, so it has to run after the views are found and before the adapter is created from
 * imageViews.
 */
package com.sollabex.zja.smart.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.adapter.MPagerAdapter;
import com.sollabex.zja.smart.fragment.AgreementFragment;
import com.sollabex.zja.smart.util.PrefUtils;

import java.util.ArrayList;

/**
 * 引导界面
 */

public class GuideActivity extends AppCompatActivity
{
    private ViewPager viewPager;
    private Button btnGuide;
    private ImageView ivReplace;
    private int currentPage;
    private ArrayList<ImageView> imageViews;
    /**
     * Page images in display order; their count sets the number of pages and which position counts
     * as last.
     */
    private static final int[] IMAGE_IDS = new int[]{R.drawable.guide1,R.drawable.guide2,R.drawable.guide3};

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        //透明状态栏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        //透明导航栏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        viewPager = (ViewPager) findViewById(R.id.vp_guide);
        btnGuide = (Button) findViewById(R.id.btn_guide);
        ivReplace = (ImageView) findViewById(R.id.iv_replace);

        // Writing the flag before leaving marks the guide as seen, and finish removes this screen
        // from the back stack.
        btnGuide.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            { 
                PrefUtils.putBoolean(GuideActivity.this, "isFirst", false);//不是第一次启动改为FALSE
                Intent intent = new Intent(GuideActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        });

        initData();
        MPagerAdapter mPagerAdapter = new MPagerAdapter(imageViews);
        viewPager.setAdapter(mPagerAdapter);
    }

    public void initData()
    {
        imageViews = new ArrayList<ImageView>();
        for (int i = 0; i < IMAGE_IDS.length; i++)
        {
            ImageView iv = new ImageView(this);
            iv.setBackgroundResource(IMAGE_IDS[i]);
            imageViews.add(iv);
        }
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
            {
                @Override
                public void onPageScrolled(int position, float v, int i1)
                {

                }

                @Override
                public void onPageSelected(int position)
                {
                    // The last index is IMAGE_IDS.length - 1, which is 2 for three images and is
                    // the only page that shows the button; INVISIBLE keeps the button's layout
                    // space.
                    if (position == IMAGE_IDS.length - 1)
                    {
                        btnGuide.setVisibility(View.VISIBLE);
                    }else
                    {
                        btnGuide.setVisibility(View.INVISIBLE);
                    }

                    // The overlay image follows the page; positions beyond 2 leave it unchanged.
                    if(position == 0){
                        ivReplace.setImageResource(R.drawable.replace1);
                    }else if(position == 1){
                        ivReplace.setImageResource(R.drawable.replace2);
                    }else if(position == 2){
                        ivReplace.setImageResource(R.drawable.replace3);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int position)
                {

                }
            }

        );

        showAgreement();
    }

    private void showAgreement()
    {
        AgreementFragment agreementFragment = new AgreementFragment();
        // Shown as a dialog fragment with tag "agreement" through the platform fragment manager.
        agreementFragment.show(getFragmentManager(), "agreement");
    }

    /**
     * Finishes this screen, then ends the whole process with status 0.
     */
    public void exitApp()
    {
        finish();
        System.exit(0);
    }
}

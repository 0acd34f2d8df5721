/*
 * Shows a fixed WeChat QR image with a scan hint, reusing the QR-code layout and hiding its bind
 * link. The back view simply closes the screen.
 */
package com.sollabex.zja.smart.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollabex.zja.smart.R;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class WXCodeActivity extends AppCompatActivity {
    @ViewInject(R.id.tv_back)
    private TextView backView;
    @ViewInject(R.id.tv_title)
    private TextView titleView;
    @ViewInject(R.id.tv_qrDesc)
    private TextView qrDescView;
    @ViewInject(R.id.iv_qrcode)
    private ImageView qrImageView;
    @ViewInject(R.id.tv_apBind)
    private TextView bindView;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // The views are bound here and are null before this call, so initViews has to run after
        // it.
        x.view().inject(this);
        initViews();
    }
    private void initViews(){
        titleView.setText(getString(R.string.weixin));
        // The layout's bind link is not used on this screen, so it is hidden.
        bindView.setVisibility(View.GONE);
        qrDescView.setText(getString(R.string.wx_scan));
        qrImageView.setImageResource(R.drawable.gzhcode);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}

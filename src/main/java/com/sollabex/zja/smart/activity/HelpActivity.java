/*
 * Displays an online manual in a WebView and limits which hosts its requests may load from.
 * initWebView enables JavaScript and loads the manual. It then queues a setHeader script call and
 * installs a client that keeps navigation inside the view and blanks requests outside a short host
 * list. The feedback entry in the title bar is hidden but still wired to open Feedback2Activity.
 * onDestroy empties, detaches and destroys the WebView before the activity's own teardown.
 */
package com.sollabex.zja.smart.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.sollabex.zja.smart.R;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class HelpActivity extends AppCompatActivity
{
    @ViewInject(R.id.tv_back)
    private TextView tvBack;
    @ViewInject(R.id.tv_title)
    private TextView tvTitle;
    @ViewInject(R.id.tv_set)
    private TextView tvSet;
    @ViewInject(R.id.wv_web)
    private WebView webView;

    private WebSettings webSettings;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        //透明状态栏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Injection fills the annotated fields, so it must come before initView and initWebView
        // use them.
        x.view().inject(this);
        initView();
        initWebView();
    }

    private void initView()
    {
        // Hidden, so the feedback listener set below fires only if something makes this view
        // visible.
        tvSet.setVisibility(View.GONE);
        tvTitle.setText(getString(R.string.guide));
        tvSet.setText(getString(R.string.feed_back));

        tvBack.setOnClickListener(clickListener);
        tvSet.setOnClickListener(clickListener);
    }

    View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            switch (view.getId())
            {
                case R.id.tv_back:
                    finish();
                    break;
                case R.id.tv_set:
                    Intent intent = new Intent(HelpActivity.this, Feedback2Activity.class);
                    startActivity(intent);
                    break;
            }
        }
    };

    public void initWebView()
    {
        webSettings = webView.getSettings();
        // Needed for the setHeader script call below and for any scripts on the manual page.
        webSettings.setJavaScriptEnabled(true);



            webView.loadUrl("http://www.homeguard.example/page/app/manual.html");

        // Posting to the view's queue runs the script after the current UI work instead of
        // immediately after loadUrl.
        webView.post(new Runnable()
        {
            @Override
            public void run()
            {
                webView.loadUrl("javascript:setHeader('application/x-www-form-urlencoded')");
            }
        });

        webView.setWebViewClient(new WebViewClient()
        {

            // Every link loads inside this WebView; returning true tells the WebView the
            // navigation was handled here.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {

                view.loadUrl(url);
                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url)
            {

                // Lowercasing makes the host test below case-insensitive; the test is a substring
                // match on the whole URL.
                url = url.toLowerCase();
                Log.e("url", url);
                // 只放行允许的域名，其余请求返回空响应
                if ((url.contains("homeguard.example")) || url.contains("vm.gtimg.cn") || url.contains("qq.com"))
                {
                    return super.shouldInterceptRequest(view, url);
                } else
                {
                    // Any request outside the list gets an empty response with no MIME type,
                    // encoding or data, so the WebView loads nothing for it.
                    return new WebResourceResponse(null, null, null);
                }
            }
        });
    }

    /**
     * 释放资源
     */
    @Override
    protected void onDestroy()
    {
        if (webView != null)
        {
            // First shows a blank page and clears history, then removes the view from its parent
            // because a WebView must be detached before destroy; nulling the field prevents later
            // use.
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.clearHistory();

            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}

package com.sollabex.zja.smart.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.sollabex.zja.smart.AppTest;
import com.sollabex.zja.smart.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HelpActivityTest extends AppTest {

    @SuppressWarnings("deprecation")
    @Test
    public void loadsTheManualAndOnlyItsOwnSites() {
        HelpActivity act = Robolectric.buildActivity(HelpActivity.class).create().get();
        WebView web = act.findViewById(R.id.wv_web);
        assertEquals(act.getString(R.string.guide), ((TextView) act.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("http://www.homeguard.example/page/app/manual.html", shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertNull(client.shouldInterceptRequest(web, "http://www.homeguard.example/page/app/img/lock.png"));
        assertNotNull(client.shouldInterceptRequest(web, "http://ads.tracker.example/pixel.gif"));
    }
}

// Stand-in for ShareSDK's OnekeyShare: no share platform exists here, so show() only records what
// would be shared (readable through lastShown) and logs it.
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class OnekeyShare {
    private static Map<String, String> lastShown;
    private final Map<String, String> params = new HashMap<>();

    public void disableSSOWhenAuthorize() {
        params.put("sso", "off");
    }

    public void setTitle(String title) {
        params.put("title", title);
    }

    public void setText(String text) {
        params.put("text", text);
    }

    public void setImageUrl(String imageUrl) {
        params.put("imageUrl", imageUrl);
    }

    public void setUrl(String url) {
        params.put("url", url);
    }

    public void setPlatform(String platform) {
        params.put("platform", platform);
    }

    public void show(Context context) {
        lastShown = new HashMap<>(params);
        Log.i("OnekeyShare", "share " + lastShown);
    }

    /** Keys title, text, imageUrl, url, platform, sso of the last share shown, or null. */
    public static Map<String, String> lastShown() {
        return lastShown;
    }
}

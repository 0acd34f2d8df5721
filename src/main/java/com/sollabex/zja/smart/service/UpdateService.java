/*
 * Downloads an update APK in the background and hands it to a dialog for installing.
 * onStartCommand starts one xUtils GET. onLoading reports progress on the bus, onSuccess checks
 * the file's MD5 against the expected value, and onFinished stops the service however the request
 * ended. lastPercent is shared by the callbacks, so each percent value is posted once.
 */
package com.sollabex.zja.smart.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.activity.DialogUtilsActivity;
import com.sollabex.zja.smart.config.AppConfig;
import com.sollabex.zja.smart.event.MsgEvent;
import com.sollabex.zja.smart.util.SystemInfo;
import com.superlog.SLog;

import org.greenrobot.eventbus.EventBus;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

import java.io.File;

/**
 * 下载新版本: downloads the APK of extra "url" to AppConfig.getApkPath(), posts the percent as
 * MsgEvent(percent, "downloading"), and when its MD5 equals extra "md5" offers to install it.
 */
public class UpdateService extends Service {
    private int lastPercent = -1;

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so a bind request gets no interface.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without an intent there is no url or md5 to use, so the service stops at once.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        final String md5 = intent.getStringExtra("md5");
        RequestParams params = new RequestParams(intent.getStringExtra("url"));
        params.setSaveFilePath(AppConfig.getApkPath());
        x.http().get(params, new Callback.ProgressCallback<File>() {
            @Override
            public void onWaiting() {
            }

            @Override
            public void onStarted() {
            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {
                // A total that is not positive means the length is unknown, and then no percent is
                // posted. For example, 512 KB of 2048 KB gives 25.
                if (total > 0) {
                    int percent = (int) (current * 100 / total);
                    // Only changes are posted, so the bus does not get one event per buffer read.
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        EventBus.getDefault().post(new MsgEvent(percent + "", "downloading"));
                    }
                }
            }

            @Override
            public void onSuccess(File file) {
                // Posted even when onLoading stopped short of 100, so the progress display always
                // ends full.
                EventBus.getDefault().post(new MsgEvent("100", "downloading"));
                // A null md5 extra never equals the computed hash, so the file is then deleted.
                if (SystemInfo.getFileMd5(file).equals(md5)) {
                    Intent dialog = new Intent(UpdateService.this, DialogUtilsActivity.class);
                    dialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    dialog.putExtra("message", getString(R.string.install_new_version));
                    dialog.putExtra("result", file);
                    startActivity(dialog);
                } else {
                    SLog.i("apk md5 mismatch");
                    file.delete();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ex.printStackTrace();
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }

            @Override
            public void onFinished() {
                stopSelf();
            }
        });
        // Not sticky, so a service killed by the system is not restarted and an interrupted
        // download is not resumed.
        return START_NOT_STICKY;
    }
}

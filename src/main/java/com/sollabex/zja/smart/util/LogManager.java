/*
 * Writes one line to a per-day log file each time start is called, under external storage when it
 * is mounted. The single instance is created lazily by the synchronized getInstance and holds only
 * the application context.
 */
package com.sollabex.zja.smart.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 应用日志: keeps one file a day, Smart/log/yyyy-MM-dd.log, which the feedback screens upload.
 */
public class LogManager {
    private static LogManager instance;
    private Context context;

    private LogManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized LogManager getInstance(Context context) {
        if (instance == null) {
            instance = new LogManager(context);
        }
        return instance;
    }

    /** Creates today's log file if needed and records the start of the app in it. */
    public void start() {
        Date now = new Date();
        File root = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                ? Environment.getExternalStorageDirectory() : Environment.getRootDirectory();
        File logDir = new File(root, "Smart/log");
        logDir.mkdirs();
        // One Date feeds both the file name and the line's stamp, so the entry always lands in its
        // own day's file; Locale.US keeps the digits ASCII whatever default locale is set.
        File logFile = new File(logDir, new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now) + ".log");
        // Append mode keeps the lines from earlier starts on the same day; write failures are only
        // printed.
        try (FileWriter writer = new FileWriter(logFile, true)) {
            writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(now)
                    + " start " + context.getPackageName() + " " + SystemInfo.getVersionName(context) + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

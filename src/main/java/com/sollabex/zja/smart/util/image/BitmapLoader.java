/*
 * Static helpers that fetch images from URLs over plain or HTTPS connections, and that build video
 * thumbnails from remote or local video paths. Where a method catches a failure, it prints the
 * stack trace and returns null.
 */
package com.sollabex.zja.smart.util.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.Hashtable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * 图片加载器
 * */
public class BitmapLoader {

    /**
     * Returns null if the URL is malformed or the I/O fails. The stream is closed in the finally
     * block even when decoding throws.
     */
    public static Drawable loadDrawable(String path){
        Drawable drawable = null;
        try{
            URL url = new URL(path);
            URLConnection connection = url.openConnection();
            connection.connect();
            InputStream in = connection.getInputStream();
            try {
                drawable = Drawable.createFromStream(in,"background.jpg");
            } finally {
                in.close();
            }
        }catch (IOException e){
            e.printStackTrace();
        }

        return drawable;
    }

    /**
     * Decodes a bitmap from a fixed address. The result is null on an I/O error or when the data
     * can't be decoded.
     */
    public static Bitmap loadDefaultBitmap(String path){
        Bitmap bitmap = null;
        try {
            URL url = new URL("http://pic6.nipic.com/20100414/3871838_093646015032_2.jpg");
            URLConnection connection = url.openConnection();
            connection.connect();
            bitmap = BitmapFactory.decodeStream(connection.getInputStream());
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }


    /**
     * 图片加载
     */
    public static Bitmap loadBitmapSsl(final String url, final String postData) {
        Bitmap bitmap = null;

        try {

            // Null key and trust managers make the context fall back to the platform defaults.
            SSLContext ctx = SSLContext.getInstance("SSL");
            ctx.init(null, null, new SecureRandom());

            SSLSocketFactory sfm = ctx.getSocketFactory();


            URL mURL = new URL(url);
            HttpsURLConnection httpsConnection = (HttpsURLConnection) mURL.openConnection();
            try {
                httpsConnection.setDoOutput(true);
                httpsConnection.setDoInput(true);
                httpsConnection.setUseCaches(false);
                httpsConnection.setRequestMethod("GET");
                httpsConnection.setSSLSocketFactory(sfm);
                httpsConnection.connect();

                // A body is written only when postData is non-null, encoded as UTF-8.
                if (postData != null) {
                    OutputStream os = httpsConnection.getOutputStream();
                    os.write(postData.getBytes("utf-8"));
                    os.close();
                }

                InputStream in = httpsConnection.getInputStream();
                try {
                    bitmap = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            } finally {
                httpsConnection.disconnect();
            }


        } catch (Exception e) {

            e.printStackTrace();

        }

        return bitmap;

    }

    /**
     * 获取视频的缩略图
     * @param path 文件路径
     * @param width 缩略图的宽
     * @param height 缩略图的高
     * @param kind 截取方式（MediaStore.Images.Thumbnails.MINI_KIND或MediaStore.Images.Thumbnails.MICRO_KIND）
     */
    public static Bitmap createThumbnail(String path, int width, int height, int kind){
        // Picks a source frame by path. A path starting with "http" is read remotely through
        // MediaMetadataRetriever, a path containing "video" goes to ThumbnailUtils, and anything
        // else gives null. extractThumbnail then scales and crops to width x height and recycles
        // the source frame. A null source yields null.
        Bitmap oldBitmap;
        if(path.startsWith("http")){ // 网络视频
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // The overload that takes a header map exists from API 14. The empty map sends no
                // extra headers.
                if (Build.VERSION.SDK_INT >= 14) // api 14 以上才有此方法
                    retriever.setDataSource(path, new Hashtable<String, String>());
                else
                    retriever.setDataSource(path);

                oldBitmap = retriever.getFrameAtTime();
            } catch (IllegalArgumentException ex) {
                oldBitmap = null;
                ex.printStackTrace();
            } catch (RuntimeException ex) {
                oldBitmap = null;
                ex.printStackTrace();
            } finally {
                try {
                    // Releasing in finally frees the retriever's native resources even when
                    // setDataSource or frame extraction fails.
                    retriever.release();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } else if (path.contains("video")) { // 本地视频文件
            oldBitmap = ThumbnailUtils.createVideoThumbnail(path, kind);
        } else{
            oldBitmap = null;
        }

        Bitmap newBitmap = ThumbnailUtils.extractThumbnail(oldBitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        return newBitmap;
    }
}

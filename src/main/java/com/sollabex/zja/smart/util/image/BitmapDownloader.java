/*
 * Downloads a bitmap on an AsyncTask and sets it on an ImageView, then stores it in both the
 * fetcher and the in-memory cache. downloadInto tags the view with its URL before starting. When
 * the task finishes, it checks the tag again and drops the result if the view now holds a
 * different URL. The fetch uses a 5-second connect and read timeout and decodes at half width and
 * height in RGB_565.
 */
package com.sollabex.zja.smart.util.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载图片
 * */
public class BitmapDownloader {

    BitmapFetcher fetcher;
    BitmapCache cache;

    public BitmapDownloader(BitmapFetcher fetcher,BitmapCache cache){
        this.fetcher = fetcher;
        this.cache = cache;
    }

    public void downloadInto(ImageView imageView,String url){
        // The tag must be set before the task starts, because showBitmap compares it with the
        // task's URL to detect a stale result.
        imageView.setTag(url);
        new LoadTask().execute(imageView,url);
    }

    /**
     * A raw AsyncTask, so parameters and results travel as Object. execute must pass the ImageView
     * first and the URL second.
     */
    class LoadTask extends AsyncTask{

        private ImageView imageView;
        private String url;

        @Override
        protected Object doInBackground(Object[] params) {
            return loadBitmap(params);
        }

        @Override
        protected void onPostExecute(Object object) {
            // Runs on the UI thread. A null result leaves the view with whatever it already shows.
            showBitmap((Bitmap)object);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            updateProgress((Void[]) values);
        }

        protected Bitmap loadBitmap(Object... params){
            imageView = (ImageView)params[0];
            url = (String)params[1];
            return fetchBitmap(url);
        }

        protected void updateProgress(Void... values){
            super.onProgressUpdate(values);
        }

        protected void showBitmap(final Bitmap bitmap){
            if(bitmap!=null){
                String resultUrl = (String)imageView.getTag();
                // Set the image only if the view still expects this URL. A stale result is neither
                // shown nor stored.
                if(url.equals(resultUrl)){
                    imageView.setImageBitmap(bitmap);
                    fetcher.put(url,bitmap);
                    cache.put(url,bitmap);
                    System.out.println("从网络读取了。。。");
                }
            }
        }
    }

    private Bitmap fetchBitmap(String url){
        HttpURLConnection conn = null;
        try{
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(5 * 1000);
            conn.setReadTimeout(5*1000);
            conn.setRequestMethod("GET");
            conn.connect();
            // Only a 200 response is decoded. Any other code falls through to the null return.
            if(conn.getResponseCode() == 200) {
                InputStream in = conn.getInputStream();
                BitmapFactory.Options opt = new BitmapFactory.Options();
                // A sample size of 2 halves each dimension, and RGB_565 uses 2 bytes per pixel. An
                // 800x600 image becomes 400x300, which is 240000 bytes.
                opt.inSampleSize = 2;
                opt.inPreferredConfig = Bitmap.Config.RGB_565;
                Bitmap bitmap = BitmapFactory.decodeStream(in, null, opt);
                return bitmap;
            }
        }catch (IOException es){
            es.printStackTrace();
        }finally {
            // The finally block runs after decodeStream has consumed the stream, so disconnecting
            // here doesn't cut the decode short.
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }
}

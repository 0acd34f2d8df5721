/*
 * Looks up bitmaps at three levels: the in-memory LRU cache, then the fetcher, then a network
 * download. A fetcher hit is copied into the memory cache so the next lookup is faster.
 */
package com.sollabex.zja.smart.util.image;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.sollabex.zja.smart.R;

public class ImageLoader {

    BitmapFetcher fetcher;
    BitmapCache cache;
    BitmapDownloader downloader;

    public ImageLoader(){
        fetcher = new BitmapFetcher();
        cache = new BitmapCache();
        downloader = new BitmapDownloader(fetcher,cache);
    }

    public void display(final ImageView imageView,final String url){
        // The default icon goes on first, so the view never shows a previous bitmap while the
        // lookup or download is pending.
        imageView.setImageResource(R.drawable.default_user_icon);
        Bitmap bitmap = cache.get(url);
        if(bitmap!=null){
            imageView.setImageBitmap(bitmap);
        }else{
            Bitmap bitmap1 = fetcher.get(url);
            if(bitmap1!=null){
                imageView.setImageBitmap(bitmap1);
                cache.put(url,bitmap1);
            }else{
                // The download sets the image asynchronously and fills both stores once it
                // succeeds.
                downloader.downloadInto(imageView,url);
            }
        }
    }

    /**
     * Same lookup as display but synchronous and without the network, so it returns null when
     * neither store has the URL.
     */
    public Bitmap load(final String url){

        Bitmap bitmap = cache.get(url);
        if(bitmap==null){
            bitmap = fetcher.get(url);
            if(bitmap!=null){
                cache.put(url,bitmap);
            }
        }

        return bitmap;
    }
}

/*
 * Plays an animated GIF by decoding one frame at a time into a Bitmap and passing each frame's
 * index to a callback when the frame is due. Each call to e() advances the GifDecoder, works out
 * when the next frame is due and starts one Glide request whose target is an a_2. When the bitmap
 * arrives, a_2 posts message 1 for that due time. The handler then calls a(a_2), which swaps in
 * the new frame, asks for the previous one to be cleared with message 2, and calls e() again. The
 * flags d, e and h decide whether that chain goes on, pauses or throws frames away.
 */
package com.bumptech.glide.load.resource.gif;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.bumptech.glide.GenericRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.load.Encoder;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.NullEncoder;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.UUID;

/**
 *  控制着按帧加载数据源,并将它们解码成bitmap
 */
class f {

    /**
     *
     * 新的一帧就绪时回调,参数为该帧的序号
     */
    public interface b {
        /**
         * Runs on the handler's thread. The frame's bitmap is then available from d().
         */
        void b(int frameIndex);
    }
    /**
     * Every frame-ready and clear message goes through this handler. If none is given, it runs on
     * the main looper.
     */
    private final Handler c;
    private final GifDecoder b;//解码器
    private final b a;//新的一帧就绪时的回调
    private GenericRequestBuilder<GifDecoder, GifDecoder, Bitmap, Bitmap> f_3;//请求构建者
    private boolean d = false;//是否正在播放
    private boolean e = false;//是否正在加载
    /**
     * Set by c() and reset by a(). While it is set, a frame that arrives is cleared instead of
     * shown.
     */
    private boolean h;
    /**
     * Target holding the frame now shown. It is null before the first frame and after c().
     */
    private a_2 g;

    f(b callback, GifDecoder decoder, Handler handler,
            GenericRequestBuilder<GifDecoder, GifDecoder, Bitmap, Bitmap> requestBuilder) {
        // When no handler is given, a main-looper handler with the c callback is created, so every
        // frame-ready and clear message is handled on the main thread.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper(), new c());
        }
        this.a = callback;
        this.b = decoder;
        this.c = handler;
        this.f_3 = requestBuilder;
    }

    public f(Context context, b callback, GifDecoder decoder, int targetWidth, int targetHeight) {
        this(callback, decoder, null, a(context, decoder, targetWidth, targetHeight, Glide.get(context).getBitmapPool()));
    }

    public void a(Transformation<Bitmap> transformation) {
        if (transformation == null) {
            throw new NullPointerException("Transformation must not be null");
        } else {
            // Replaces the builder, so the transformation applies only to frame requests started
            // after this call.
            this.f_3 = this.f_3.transform(new Transformation[]{transformation});
        }
    }

    /**
     * Does nothing if already running. Otherwise it clears the cleared flag and starts the load
     * chain.
     */
    public void a() {
        if (!this.d) {
            this.d = true;
            this.h = false;
            this.e();
        }

    }

    /**
     * Only the running flag changes. A request already in flight still arrives through a(a_2), but
     * e() will not start another.
     */
    public void b() {
        this.d = false;
    }

    /**
     * Stops playback, releases the shown frame and marks later arrivals to be cleared rather than
     * shown.
     */
    public void c() {
        this.b();
        if (this.g != null) {
            Glide.clear(this.g);
            this.g = null;
        }

        this.h = true;
    }

    public Bitmap d() {
        return this.g != null?this.g.a():null;
    }

    /**
     * Because of the two guards, at most one frame request runs at a time. Example: uptime 5000 ms
     * and a next delay of 100 ms give a target time of 5100 ms.
     */
    private void e() {
        if (this.d && !this.e) {
            this.e = true;
            this.b.advance();
            long targetTime = SystemClock.uptimeMillis() + this.b.getNextDelay();
            a_2 next = new a_2(this.c, this.b.getCurrentFrameIndex(), targetTime);
            // A fresh signature for each request means a frame is never answered from a previous
            // request's cache entry.
            this.f_3.signature(new d()).into(next);
        }

    }

    void a(a_2 delayTarget) {
        // After c(), a late frame is released at once and the chain does not go on.
        if (this.h) {
            this.c.obtainMessage(2, delayTarget).sendToTarget();
        } else {
            a_2 previous = this.g;
            this.g = delayTarget;
            this.a.b(delayTarget.c);
            // The previous frame is released only after the callback has the new one, so the shown
            // bitmap is never a released one.
            if (previous != null) {
                this.c.obtainMessage(2, previous).sendToTarget();
            }

            // The loading flag must be cleared first, or the guard in e() would stop the next
            // frame from loading.
            this.e = false;
            this.e();
        }
    }

    private static GenericRequestBuilder<GifDecoder, GifDecoder, Bitmap, Bitmap> a(Context context, GifDecoder frameDecoder, int targetFrameWidth, int targetFrameHeight, BitmapPool bitmapPool) {
        GifFrameResourceDecoder resourceDecoder = new GifFrameResourceDecoder(bitmapPool);
        GifFrameModelLoader data = new GifFrameModelLoader();
        Encoder<GifDecoder> encoder = NullEncoder.get();
        // The decoder itself is the model. GifFrameModelLoader feeds it to
        // GifFrameResourceDecoder, which takes bitmaps from the pool. Frames skip the memory cache
        // and disk cache, and are sized to the target width and height.
        return Glide.with(context).using(data, GifDecoder.class).load(frameDecoder).as(Bitmap.class).sourceEncoder(encoder).decoder(resourceDecoder).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).override(targetFrameWidth, targetFrameHeight);
    }

    //接收一帧解码得到的bitmap,并在目标时间发出帧就绪消息
    static class a_2 extends SimpleTarget<Bitmap> {

        /**
         * Handler, frame index, uptime at which the frame is due, and the decoded bitmap, which
         * stays null until onResourceReady.
         */
        private final Handler b;
        private final int c;
        private final long d;
        private Bitmap e;

        public a_2(Handler handler, int index, long targetTime) {
            this.b = handler;
            this.c = index;
            this.d = targetTime;
        }

        public Bitmap a() {
            return this.e;
        }

        @Override
        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
            this.e = resource;
            Message msg = this.b.obtainMessage(1, this);
            // If decoding took longer than the frame delay, the target time has already passed,
            // and the Handler delivers the message as soon as possible.
            this.b.sendMessageAtTime(msg, this.d);
        }

    }

    private class c implements Handler.Callback {

        public static final int a = 1;
        public static final int b = 2;

        /**
         * Message 1 hands the target to a(a_2) and counts as handled. Message 2 clears the
         * target's Glide request and returns false.
         */
        public boolean handleMessage(Message msg) {
            boolean handled = false;
                if (msg.what == a) {
                    a_2 delayTarget = (a_2)msg.obj;
                    f.this.a(delayTarget);
                    handled = true;
                } else if (msg.what == b) {
                    Glide.clear((a_2)msg.obj);
                }

            return handled;
        }
    }

    //以随机UUID区分每一次帧请求的缓存键
    static class d implements Key {

        /**
         * Random per instance, so two keys are equal only if they hold the same UUID.
         */
        private final UUID b;

        public d() {
            this(UUID.randomUUID());
        }

        d(UUID id) {
            this.b = id;
        }

        public boolean equals(Object o) {
            return o instanceof d?((d)o).b.equals(this.b):false;
        }

        public int hashCode() {
            return this.b.hashCode();
        }

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) throws UnsupportedEncodingException {
            throw new UnsupportedOperationException("Not implemented");
        }
    }
}

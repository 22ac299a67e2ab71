package com.cynozo.fpm.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.cynozo.fpm.structures.TopPhotos;
import com.cynozo.fpm.structures.TopPosts;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads pictures off the UI thread and keeps them in a memory cache under the id of the
 * profile, post or photo they belong to.
 */
public class BitMapManager {

    private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    public static Bitmap getBitmapIfInCache(String id) {
        return cache.get(id);
    }

    public static void removePictureFromCache(String id) {
        cache.remove(id);
    }

    public static void loadRoundBitmap(ImageView imageView, String url, String id, Context context) {
        loadBitmap(imageView, url, id, context, false, true);
    }

    /**
     * Shows the cached picture for id, or downloads url. A top item's picture (topItem) is not
     * cached once TopPosts or TopPhotos has dropped its id. The view shows the picture only if it
     * has not been bound to another id meanwhile.
     */
    public static void loadBitmap(final ImageView imageView, final String url, final String id, final Context context,
                                  final boolean topItem, final boolean round) {
        imageView.setTag(id);
        Bitmap cached = cache.get(id);
        if (cached != null) {
            show(imageView, cached, context, round);
            return;
        }
        imageView.setImageDrawable(null);
        new Thread() {
            @Override
            public void run() {
                final Bitmap bitmap;
                try (InputStream in = new URL(url).openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (IOException e) {
                    return;
                }
                if (bitmap == null) {
                    return;
                }
                if (!(topItem && (TopPosts.isInDeletedList(id) || TopPhotos.isInDeletedList(id)))) {
                    cache.put(id, bitmap);
                }
                Utils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (id.equals(imageView.getTag())) {
                            show(imageView, bitmap, context, round);
                        }
                    }
                });
            }
        }.start();
    }

    private static void show(ImageView imageView, Bitmap bitmap, Context context, boolean round) {
        if (round) {
            RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
            drawable.setCircular(true);
            imageView.setImageDrawable(drawable);
        } else {
            imageView.setImageBitmap(bitmap);
        }
    }
}

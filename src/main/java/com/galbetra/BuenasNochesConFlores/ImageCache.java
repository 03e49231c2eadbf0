package com.galbetra.BuenasNochesConFlores;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

/**
 * Memory cache of the gallery's images, keyed by asset path, filled by ThumbnailLoadTask.
 */
public final class ImageCache {
    private static ImageCache instance;

    private final LruCache<String, BitmapDrawable> cache;

    private ImageCache(final int maxBytes) {
        cache = new LruCache<String, BitmapDrawable>(maxBytes) {
            @Override
            protected int sizeOf(final String key, final BitmapDrawable value) {
                return value.getBitmap().getByteCount();
            }
        };
    }

    /**
     * @param context any context, used to size the cache to an eighth of the app's memory
     * @return the one cache of the app
     */
    public static synchronized ImageCache getInstance(final Context context) {
        if (instance == null) {
            final ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            instance = new ImageCache(manager.getMemoryClass() * 1024 * 1024 / 8);
        }
        return instance;
    }

    /**
     * @param assetPath the image's asset path
     * @param task the task that loads the image when it is not cached
     * @return the cached drawable, or null after starting the task
     */
    public BitmapDrawable getDrawable(final String assetPath, final ThumbnailLoadTask task) {
        final BitmapDrawable drawable = cache.get(assetPath);
        if (drawable == null) {
            task.execute();
        }
        return drawable;
    }

    void put(final String assetPath, final BitmapDrawable drawable) {
        cache.put(assetPath, drawable);
    }
}

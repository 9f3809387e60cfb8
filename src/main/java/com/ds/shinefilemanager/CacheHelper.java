package com.ds.shinefilemanager;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Memory cache of list thumbnails keyed by MediaStore id, sized to an eighth of the heap.
 */
public class CacheHelper {
    private LruCache<Integer, Bitmap> memoryCache;

    public CacheHelper() {
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        memoryCache = new LruCache<Integer, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(Integer key, Bitmap bitmap) {
                // Counted in kilobytes, like cacheSize.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public Bitmap getBitmapFromMemCache(int imageId) {
        return memoryCache.get(imageId);
    }

    public void addBitmapToMemoryCache(int imageId, Bitmap bitmap) {
        if (getBitmapFromMemCache(imageId) == null) {
            memoryCache.put(imageId, bitmap);
        }
    }
}

package com.solbemex.fleetpro.common.util.image;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bitmaps by key, least recently used first out once more than capacity are held. Safe to use from
 * download threads.
 */
public class ImageDownloadCache {
    private final LinkedHashMap<String, Bitmap> map;

    public ImageDownloadCache(final int capacity, float loadFactor) {
        // access order, so get() makes an entry the most recently used
        map = new LinkedHashMap<String, Bitmap>(capacity, loadFactor, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
                return size() > capacity;
            }
        };
    }

    public synchronized Bitmap get(String key) {
        return map.get(key);
    }

    public synchronized void put(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) {
            map.put(key, bitmap);
        }
    }
}

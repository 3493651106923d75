/*
 * Holds one app-wide ImageDownloadCache for brand images, built with capacity 100 and load factor
 * 0.75 when the class loads.
 */
package com.solbemex.fleetpro.common.util.image;

public class BrandImageCache {
    public static final String KEY_BRAND_IMAGE = "KEY_BRAND_IMAGE";
    public final static int HARD_CACHE_CAPACITY = 100;
    public final static float HARD_CACHE_LOAD_FACTOR = .75f;
    public static ImageDownloadCache instance = new ImageDownloadCache(HARD_CACHE_CAPACITY, HARD_CACHE_LOAD_FACTOR);

    public static ImageDownloadCache getInstance() {
        return instance;
    }
}

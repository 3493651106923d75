package com.solbemex.fleetpro.common.util.image;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

/**
 * Shows remote images in ImageViews. A cached bitmap is shown at once; otherwise the view shows a
 * DownloadedDrawable placeholder while an ImageDownloadTask loads the image in the background.
 * A new request for a view cancels the view's earlier one, so recycled list rows show the right
 * image.
 */
public class ImageDownloadManager {
    private static final int CACHE_CAPACITY = 50;
    private static final float CACHE_LOAD_FACTOR = .75f;
    private static ImageDownloadManager instance = new ImageDownloadManager();
    private final ImageDownloadCache cache = new ImageDownloadCache(CACHE_CAPACITY, CACHE_LOAD_FACTOR);

    private ImageDownloadManager() {
    }

    public static ImageDownloadManager getInstance() {
        return instance;
    }

    /**
     * @param savePath
     *            -- Where the image file is kept; null keeps it in memory only.
     * @param refresh
     *            -- true downloads again even when the image is cached or saved.
     */
    public void download(String url, ImageView imageView, String savePath, boolean refresh) {
        Bitmap bitmap = refresh ? null : cache.get(url);
        ImageDownloadTask running = getTask(imageView);
        if (bitmap != null) {
            if (running != null) {
                running.cancel(true);
            }
            imageView.setImageBitmap(bitmap);
            return;
        }
        if (running != null) {
            if (!refresh && url.equals(running.url)) {
                return;
            }
            running.cancel(true);
        }
        ImageDownloadTask task = new ImageDownloadTask(url, imageView, savePath, refresh, cache);
        imageView.setImageDrawable(new DownloadedDrawable(task));
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // The task whose placeholder imageView shows, or null.
    static ImageDownloadTask getTask(ImageView imageView) {
        Drawable drawable = imageView.getDrawable();
        if (drawable instanceof DownloadedDrawable) {
            return ((DownloadedDrawable) drawable).getImageDownloaderTask();
        }
        return null;
    }
}

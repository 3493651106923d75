/*
 * A black placeholder drawable that knows the task loading its image only through a weak
 * reference, so the drawable does not keep the task alive; the getter returns null once the task
 * is collected.
 */
package com.solbemex.fleetpro.common.util.image;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import java.lang.ref.WeakReference;

public class DownloadedDrawable extends ColorDrawable {
    private WeakReference<ImageDownloadTask> weakRefImageDownloaderTask;

    public DownloadedDrawable(ImageDownloadTask downloadTask) {
        super(Color.BLACK);

        weakRefImageDownloaderTask = new WeakReference<ImageDownloadTask>(downloadTask);
    }

    public ImageDownloadTask getImageDownloaderTask() {
        return weakRefImageDownloaderTask.get();
    }
}

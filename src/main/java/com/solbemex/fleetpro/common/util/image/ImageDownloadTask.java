package com.solbemex.fleetpro.common.util.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.solbemex.fleetpro.common.MobileNowApp;
import com.solbemex.fleetpro.common.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads one image for one ImageView: from savePath when that file exists (unless refresh),
 * otherwise from url, saving the bytes to savePath when given. The bitmap goes into the cache and
 * is shown only if the view still belongs to this task.
 */
public class ImageDownloadTask extends AsyncTask<Void, Void, Bitmap> {
    private static final int TIMEOUT_MS = 30000;

    final String url;
    private final String savePath;
    private final boolean refresh;
    private final ImageDownloadCache cache;
    private final WeakReference<ImageView> imageViewRef;

    ImageDownloadTask(String url, ImageView imageView, String savePath, boolean refresh, ImageDownloadCache cache) {
        this.url = url;
        this.savePath = savePath;
        this.refresh = refresh;
        this.cache = cache;
        imageViewRef = new WeakReference<ImageView>(imageView);
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        Bitmap bitmap = null;
        if (!refresh && FileUtil.isExit(savePath)) {
            bitmap = BitmapFactory.decodeFile(savePath);
        }
        if (bitmap == null) {
            byte[] data = fetch();
            if (data != null) {
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (bitmap != null && savePath != null) {
                    FileUtil.save(savePath, data);
                }
            }
        }
        cache.put(url, bitmap);
        return bitmap;
    }

    private byte[] fetch() {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.v(MobileNowApp.TAG_LOG, MobileNowApp.TAG_LOG + "image download " + url + ": " + conn.getResponseCode());
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        ImageView imageView = imageViewRef.get();
        if (bitmap != null && imageView != null && ImageDownloadManager.getTask(imageView) == this) {
            imageView.setImageBitmap(bitmap);
        }
    }
}

/*
 * Downloads a batch of images in the background and saves each one to the path at the same index.
 * doInBackground fetches the urls one after another over a single HTTP client, decodes each body
 * to a Bitmap, encodes it back to bytes and saves the bytes. The listener is then called on the UI
 * thread from onPostExecute, which AsyncTask skips after a cancel.
 */
package com.solbemex.fleetpro.common.util.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.solbemex.fleetpro.common.MobileNowApp;
import com.solbemex.fleetpro.common.util.FileUtil;
import com.solbemex.fleetpro.common.util.Util;

import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImageMultiDownloadTask extends AsyncTask<Vector<String>, Void, Void> {
    private Vector<String> urls;
    private Vector<String> paths;
    private DownloadListener mLoadListener;

    public ImageMultiDownloadTask(DownloadListener loadListener) {
        mLoadListener = loadListener;
    }

    // urls[0] holds the image urls, urls[1] the matching save paths
    @Override
    public Void doInBackground(Vector<String>... urls) {
        // If either list is missing, the task ends at once, yet onPostExecute still runs and the
        // listener is still called.
        if (urls != null && urls.length > 0) {
            this.urls = urls[0];
        }

        if (urls != null && urls.length > 1) {
            paths = urls[1];
        }
        if (this.urls == null || paths == null) {
            return null;
        }
        int urlSiz = this.urls.size();
        HttpGet request = null;
        DefaultHttpClient httpClient = new DefaultHttpClient();

        for (int i = 0; i < urlSiz; i++) {
            try {
                // A null url skips its index. If the path list is shorter than the url list, the
                // lookup throws inside the try, so that index is only logged.
                if (this.urls.get(i) == null)
                {
                    continue;
                }
                request = new HttpGet(this.urls.get(i));
                Log.v(MobileNowApp.TAG_LOG, MobileNowApp.TAG_LOG + "before download: " + paths.get(i));
                HttpResponse response = httpClient.execute(request);
                // Reads the whole body into memory before it is decoded.
                BufferedHttpEntity bufferedHttpEntity = new BufferedHttpEntity(response.getEntity());

                Bitmap bmp = BitmapFactory.decodeStream(bufferedHttpEntity.getContent());

                // With a null path, the image is downloaded but not saved.
                if (paths.get(i) != null) {
                    FileUtil.save(paths.get(i), Util.bitmap2Bytes(bmp));
                }
                Log.v(MobileNowApp.TAG_LOG, MobileNowApp.TAG_LOG + "after download: " + paths.get(i));
            } catch (Exception e) {
                e.printStackTrace();
                // Aborting frees the connection so the shared client can fetch the next url; a
                // single failure does not stop the batch.
                if (request != null) {
                    request.abort();
                }
            }
        }
        httpClient.getConnectionManager().shutdown();

        return null;
    }

    @Override
    public void onPostExecute(Void param) {
        if (mLoadListener != null) {
            mLoadListener.OnDownloadFinished();
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        Log.i("ImageMultiDownloadTask", "onCancelled()!");
    }

    public interface DownloadListener {
        public void OnDownloadFinished();
    }
}

/*
 * Posts a request body to a URL on a new background thread and reports the result to a
 * RequestManager.RequestListener, adding the auth header fixed at construction. Each request uses
 * its own NetworkSender, which is shut down when the request ends.
 */
package com.solbemex.fleetpro.common.network;

import android.util.Log;

import com.solbemex.fleetpro.common.MobileNowApp;
import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.util.Util;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.EntityUtils;

class PostRequseter {
    private String authHeader = "";
    private String authValue = "";

    public PostRequseter(String authHeader, String authValue) {
        this.authHeader = authHeader;
        this.authValue = authValue;
    }

    /**
     * Returns at once, and the listener is then called on the worker thread rather than the
     * caller's, so callers that touch the UI must switch threads themselves.
     */
    public void sendRequest(final String url, final String data, final RequestManager.RequestListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                navtiveSend(url, data, listener);
            }
        }).start();
    }

    void navtiveSend(String url, String data, RequestManager.RequestListener listener) {
        // Coverage is checked before any sender is created, so this early failure needs no
        // shutdown.
        if (Util.isOutOfCoverage()) {
            listener.requestFailed(Util.getString(R.string.no_network));
            return;
        }

        NetworkSender.ISender sender = NetworkSender.create();
        try {
            HttpPost post = new HttpPost(url);
            if (data != null) {
                ByteArrayEntity entity = new ByteArrayEntity(data.getBytes("utf-8"));
                post.setEntity(entity);
            }
            // The header is added only when both the name and the value are non-null; empty
            // strings still pass this check.
            if (authHeader != null && authValue != null)
                post.addHeader(authHeader, authValue);
            HttpResponse response = sender.execute(post);
            int status = response.getStatusLine().getStatusCode();
            // Only 200 counts as success, so any other status, such as 204, reaches requestFailed
            // as "error:204". The reply is decoded with the platform default charset, while the
            // request body was encoded as UTF-8.
            if (status == 200) {
                byte[] buff = EntityUtils.toByteArray(response.getEntity());
                Util.printJson(new String(buff));
                listener.requestSuccessed(new String(buff));
            } else {
                Log.v("server_response", MobileNowApp.TAG_SERVER_LOG + "error:" + status);
                listener.requestFailed("error:" + status);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            listener.requestFailed(e.toString());
        } finally {
            try {
                sender.shutdown();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}

/*
 * Handles a URL that the fullscreen takeover activity passes from its cf web view. A URL that
 * passes the activity's t check is played in a new VideoView. Otherwise access$4400 decides
 * whether the URL is handled, and handled URLs go to FlurryAds.d, with an optional post back to
 * the view.
 */
package com.flurry.android;

import android.widget.VideoView;

final class TakeoverUrlHandler {
    final FlurryFullscreenTakeoverActivity activity;

    TakeoverUrlHandler(FlurryFullscreenTakeoverActivity flurryFullscreenTakeoverActivity) {
        this.activity = flurryFullscreenTakeoverActivity;
    }

    /**
     * Returns false only when both t and access$4400 reject the url; force skips the access$3600
     * comparison with the view's current URL and always posts j.
     */
    public final boolean a(cf view, String url, boolean force) {
        if (FlurryFullscreenTakeoverActivity.t(url)) {
            // video content is played in a new VideoView
            this.activity.fv = new VideoView(this.activity);
            this.activity.fv.setFocusable(true);
            this.activity.fv.setFocusableInTouchMode(true);
            this.activity.fw = force;
            this.activity.u(url);
        } else if (!FlurryFullscreenTakeoverActivity.access$4400(this.activity, url)) {
            return false;
        } else {
            boolean postBack;
            if (force) {
                postBack = force;
            } else {
                postBack = FlurryFullscreenTakeoverActivity.access$3600(this.activity, url, view.getUrl());
            }
            FlurryAds.getInstance().d(this.activity, url, this.activity.dq);
            if (postBack) {
                view.post(new j(this, view));
            }
        }
        return true;
    }
}

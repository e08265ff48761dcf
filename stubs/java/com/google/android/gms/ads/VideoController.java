// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), which is not usable
// from the registry here. This stand-in loads no ad: every load reports a "No fill" failure on the
// main looper, as the SDK reports a failed load, so the app's fallbacks run.
package com.google.android.gms.ads;

public final class VideoController {

    private VideoLifecycleCallbacks callbacks;

    /** No video is ever loaded. */
    public boolean hasVideoContent() {
        return false;
    }

    public void setVideoLifecycleCallbacks(VideoLifecycleCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public abstract static class VideoLifecycleCallbacks {
        public void onVideoEnd() {
        }
    }
}

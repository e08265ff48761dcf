// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), which is not usable
// from the registry here. This stand-in loads no ad: every load reports a "No fill" failure on the
// main looper, as the SDK reports a failed load, so the app's fallbacks run.
package com.google.android.gms.ads;

public class AdError {

    private final int code;
    private final String message;
    private final String domain;

    public AdError(int code, String message, String domain) {
        this.code = code;
        this.message = message;
        this.domain = domain;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "{ \"Code\": " + code + ", \"Message\": \"" + message + "\", \"Domain\": \"" + domain + "\" }";
    }
}

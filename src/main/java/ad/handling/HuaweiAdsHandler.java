/*
 * AdHandler whose methods do nothing: it never loads an ad, always reports no interstitial loaded,
 * and returns null from showBanner. Used as a backfill, it shows nothing, and the runnables set on
 * it never run.
 */
package ad.handling;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdListener;

public class HuaweiAdsHandler extends AdHandler {
    public HuaweiAdsHandler(Context context, String interstitialId, String bannerId) {
        super(context, interstitialId, bannerId);
    }

    @Override
    public void cacheInterstitial(AdListener userDefinedListener) {
    }

    @Override
    public boolean isInterstitialLoaded() {
        return false;
    }

    @Override
    public View showBanner(View fillerView) {
        return null;
    }

    @Override
    public void showInterstitial(boolean autoCache) {

    }
}

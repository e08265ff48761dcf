/*
 * Pairs a primary AdHandler with an optional backup. The constructor gives the primary an error
 * runnable that shows the backup's interstitial, so a failed primary interstitial falls through to
 * the backup. Caching and the close runnable are applied to both handlers. Banners go to the
 * primary first; if the primary's banner fails to load, the backup is asked to show a banner in
 * place of the view the primary returned.
 */
package ad.handling;

import android.view.View;

import com.google.android.gms.ads.AdListener;

public class BackfillHandler {

    private AdHandler primaryHandler;
    private AdHandler backfillHandler;

    private AdListener defaultListener = new AdListener() {
        @Override
        public void onAdClicked() {
            super.onAdClicked();
        }
    };

    public BackfillHandler(AdHandler primary, AdHandler backup){
        primaryHandler = primary;
        backfillHandler = backup;

        // This replaces any error runnable set on the primary earlier, and a later call to
        // setOnInterstitialErrorRunnable on the primary would remove the fallback.
        primary.setOnInterstitialErrorRunnable(() -> {
            // if failed to show primary interstitial
            if (backfillHandler != null){
                backfillHandler.showInterstitial(true);
            }
        });
    }

    public void cacheInterstitial() {
        primaryHandler.cacheInterstitial(defaultListener);
        if (backfillHandler != null){
            backfillHandler.cacheInterstitial(defaultListener);
        }
    }

    public void setOnCloseInterstitialListener(Runnable runnable){
        primaryHandler.setOnCloseInterstitialRunnable(runnable);
        if (backfillHandler != null){
            backfillHandler.setOnCloseInterstitialRunnable(runnable);
        }
    }

    public void showBanner(View view){
        View _view = primaryHandler.showBanner(view);
        // The failure runnable is attached after the primary has started its banner request, and
        // it hands the backup whatever view the primary returned.
        primaryHandler.setOnBannerFailedRunnable(() -> {
            if (backfillHandler != null){
                backfillHandler.showBanner(_view);
            }
        });
    }

    public void showInterstital(boolean autoCache){
        // With autoCache true, the primary shows only when an ad is already loaded; otherwise the
        // backup is asked. With false, the primary is always called, which for AdMobHandler loads
        // and shows an ad when none is stored.
        if (autoCache){
            if (primaryHandler.isInterstitialLoaded()){
                primaryHandler.showInterstitial(true);
                return;
            }
            if (backfillHandler != null){
                backfillHandler.showInterstitial(true);
            }
        } else {
            primaryHandler.showInterstitial(autoCache);
        }
    }
}

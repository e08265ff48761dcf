/*
 * Base class for ad providers. It holds the context, the interstitial and banner unit ids, and
 * three optional runnables that subclasses run when an interstitial fails, when one closes, or
 * when a banner fails to load. Subclasses supply loading, the loaded check and display. Each
 * runnable stays null until its setter is called, so a subclass must null-check it before running
 * it.
 */
package ad.handling;

import android.content.Context;
import android.view.View;

import androidx.annotation.Nullable;

import com.google.android.gms.ads.AdListener;

public abstract class AdHandler {

	protected Context context;
	/**
	 * Unit id that subclasses pass to their interstitial loads, set once by the constructor.
	 */
	protected String INERSTITIAL_ID;
	protected String BANNER_ID;

    protected Runnable onErrorInterstitialRunnable = null;
    protected Runnable onCloseInterstitialRunnable = null;
    protected Runnable onBannerFailedRunnable = null;

    public AdHandler(Context context, String interstitial, String banner){
		this.context = context;
		INERSTITIAL_ID = interstitial;
		BANNER_ID = banner;
	}

	public abstract void cacheInterstitial(@Nullable AdListener listener);

	public void setOnBannerFailedRunnable(Runnable onBannerFailedRunnable) {
        this.onBannerFailedRunnable = onBannerFailedRunnable;
    }
    public void setOnCloseInterstitialRunnable(Runnable onCloseInterstitialRunnable) {
        this.onCloseInterstitialRunnable = onCloseInterstitialRunnable;
    }
    public void setOnInterstitialErrorRunnable(Runnable onErrorInterstitialRunnable) {
        this.onErrorInterstitialRunnable = onErrorInterstitialRunnable;
    }
	public abstract boolean isInterstitialLoaded();
	public abstract View showBanner(View fillerView);
	public abstract void showInterstitial(boolean autoCache);
}

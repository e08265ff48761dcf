/*
 * Loads and shows Google Mobile Ads interstitials and a banner. cacheInterstitial requests an ad
 * and stores it in the interstitial field, and showInterstitial shows the stored ad. If nothing is
 * stored, showInterstitial instead requests an ad that shows itself as soon as it loads. After a
 * dismissal or a failure to show, the field is cleared, a new load starts, and then the close or
 * error runnable runs. A failed load is retried once; retryPending is then false and nothing here
 * sets it back, so every later failure goes straight to the listener.
 */
package ad.handling;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.socks.library.KLog;

/**
 * Logging Ads event by Firebase Analytics
 *
 * Event name    -->    Meaning
 *
 * ad_int_opened --> Interstitial has shown successfully
 * ad_int_full   --> Interstitial has fully displayed
 * ad_int_show   --> Developer has attempted to show interstitial
 *
 * */
public class AdMobHandler extends AdHandler {
	private InterstitialAd interstitial;

	/**
	 * Default listener that adds nothing to a click. Any non-null listener passed to the
	 * constructor or to cacheInterstitial replaces it for every later load.
	 */
	AdListener listener = new AdListener(){
		@Override
		public void onAdClicked() {
			super.onAdClicked();
		}
	};

	/**
	 * showInterstitial casts context to Activity, so whichever constructor is used, the context
	 * has to be an Activity for showing to work.
	 */
	public AdMobHandler(Activity context, String interstitialId) {
		this(context, interstitialId, null);
	}

	public AdMobHandler(Context context, String interstitialId, AdListener userDefinedListener) {
		super(context, interstitialId, "");
		if (userDefinedListener != null) {
			listener = userDefinedListener;
		}
		// Construction starts an ad request at once, before any runnable or analytics can be set.
		cacheInterstitial(listener);
	}

	/**
	 * Stays null until setFirebaseAnalytics is called; until then logEvent drops every event.
	 */
	private FirebaseAnalytics analytics;

	private void logEvent(String event){
		if (analytics != null){
			analytics.logEvent(event, null);
		}
	}


	/**
	 * Shared by every load this handler makes, so only the first failure in the handler's lifetime
	 * is retried.
	 */
	private boolean retryPending = true;



	@Override
	public void cacheInterstitial(AdListener userDefinedListener) {
		if (userDefinedListener != null) {
			listener = userDefinedListener;
		}
		cacheInterstitial(false);
	}

    /**
     * With showOnLoad true, the ad is shown as soon as it loads and the next one is requested
     * once it is dismissed or fails to show.
     */
    public void cacheInterstitial(final boolean showOnLoad) {
    	KLog.d(showOnLoad);

        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(context, INERSTITIAL_ID, adRequest, new InterstitialAdLoadCallback() {
			@Override
			public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
				super.onAdLoaded(interstitialAd);
				// The ad is stored before the listener is told, so isInterstitialLoaded is
				// true inside its onAdLoaded.
				interstitial = interstitialAd;
				listener.onAdLoaded();
				KLog.d("onAdLoaded");
				if (showOnLoad){
					// interstitial was just set, so this call takes the show branch rather than
					// starting another load.
					showInterstitial(false);
				}
			}

			@Override
			public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
				super.onAdFailedToLoad(loadAdError);
				KLog.d("onAdFailedToLoad " + loadAdError);
				// First failure: the same request runs again, with the same showOnLoad, before the
				// listener hears of any error.
				if (retryPending) {
					retryPending = false;
					cacheInterstitial(showOnLoad);
				} else {
					listener.onAdFailedToLoad(loadAdError);
					// An ad that was to be shown failed: the error runnable lets a backup show one.
					if (showOnLoad && onErrorInterstitialRunnable != null) {
						onErrorInterstitialRunnable.run();
					}
				}
			}
		});
    }

	@Override
	public boolean isInterstitialLoaded() {
		return interstitial != null;
	}

	public void setFirebaseAnalytics(FirebaseAnalytics analytics){
		this.analytics = analytics;
	}

	@Override
	public View showBanner(View fillerView) {
		AdView adView = new AdView(context);
		AdSize adSize = AdSize.BANNER;
		adView.setAdUnitId(BANNER_ID);
		adView.setAdSize(adSize);

		// put the banner in the filler view's place
		RelativeLayout.LayoutParams params;
		// A filler that is not attached to a parent yields null, and nothing is inserted or
		// requested.
		ViewGroup parent = (ViewGroup) fillerView.getParent();
		if (parent == null){
			return null;
		}
		int viewId = fillerView.getId();
		// The cast requires the filler to sit in a RelativeLayout; any other LayoutParams type
		// throws ClassCastException. The filler's own params object is reused, with only its
		// height changed to wrap the banner.
		params = (RelativeLayout.LayoutParams) fillerView.getLayoutParams();
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		adView.setLayoutParams(params);
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
				super.onAdFailedToLoad(loadAdError);
				if (onBannerFailedRunnable != null) {
					onBannerFailedRunnable.run();
				}
			}
		});

		ViewGroup rparent = parent;

		// The banner goes in at the filler's index and takes over its id, so it keeps the same
		// position and any layout rules that refer to that id. Example: a filler at index 2 with
		// id X is replaced by a banner at index 2 with id X.
		int index = rparent.indexOfChild(fillerView);
		rparent.removeView(fillerView);
		adView.setId(viewId);
		rparent.addView(adView, index);

		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		return adView;
	}

	@Override
	public void showInterstitial(boolean autoCache) {
		KLog.d(interstitial);
		if (interstitial != null){
			interstitial.show((Activity) context);

			interstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
				@Override
				public void onAdClicked() {
					super.onAdClicked();
					KLog.d("onAdClicked");
				}

				@Override
				public void onAdDismissedFullScreenContent() {
					super.onAdDismissedFullScreenContent();
					KLog.d("onAdDismissedFullScreenContent");
					// Cleared before the reload, so isInterstitialLoaded is false until the next
					// ad arrives.
					interstitial = null;
					cacheInterstitial(listener);
					if (onCloseInterstitialRunnable != null) {
						onCloseInterstitialRunnable.run();
					}
				}

				@Override
				public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
					super.onAdFailedToShowFullScreenContent(adError);
					KLog.w("onAdFailedToShowFullScreenContent " + adError);
					interstitial = null;
					cacheInterstitial(listener);
					if (onErrorInterstitialRunnable != null) {
						onErrorInterstitialRunnable.run();
					}
				}

				@Override
				public void onAdImpression() {
					super.onAdImpression();
					logEvent("ad_int_opened");
					KLog.d("onAdImpression");
					// The impression time is what shouldShowInterstitialAds later measures
					// against.
					AdUtils.recordShown(context);
				}

				@Override
				public void onAdShowedFullScreenContent() {
					super.onAdShowedFullScreenContent();
					logEvent("ad_int_full");
					KLog.d("onAdShowedFullScreenContent");
				}
			});
		} else {
			// With no stored ad, this loads one with showOnLoad true, so it appears as soon as it
			// arrives.
			cacheInterstitial(true);
		}

		// Logged on every call, whether an ad was shown or only requested.
		logEvent("ad_int_show");
	}
}

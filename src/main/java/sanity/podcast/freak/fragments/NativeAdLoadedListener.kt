/*
 * Makes the native ad view visible only once an ad has loaded; a failure goes to the base listener
 * and leaves the visibility unchanged.
 */
package sanity.podcast.freak.fragments

import android.view.View
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAdView

class NativeAdLoadedListener(private val nativeAdView: NativeAdView) : AdListener() {

    override fun onAdFailedToLoad(error: LoadAdError) {
        super.onAdFailedToLoad(error)
    }

    override fun onAdLoaded() {
        super.onAdLoaded()
        nativeAdView.visibility = View.VISIBLE
    }
}

/*
 * When a native ad fails to load, logs the error and fills the same medium ad layout with a promo
 * instead.
 */
package sanity.podcast.freak.fragments

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import kotlin.random.Random
import sanity.podcast.freak.databinding.LayoutNativeAdMediumBinding
import timber.log.Timber

class NativeAdFallbackListener(private val binding: LayoutNativeAdMediumBinding) :
    AdListener() {

    override fun onAdFailedToLoad(error: LoadAdError) {
        super.onAdFailedToLoad(error)
        Timber.d("AdMobNativeAd ${error.message}")
        // nextInt(4) returns 0 to 3, so 0 (one chance in four) shows the home promo and 1 to 3
        // show the premium promo.
        val promoIndex = Random.nextInt(4)
        when (promoIndex) {
            0 -> loadHomePromo(binding)
            else -> bindPremiumPromo(binding)
        }
    }
}

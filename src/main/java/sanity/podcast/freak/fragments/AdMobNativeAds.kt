package sanity.podcast.freak.fragments

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import sanity.podcast.freak.databinding.LayoutNativeAdFluidBinding
import sanity.podcast.freak.databinding.LayoutNativeAdMediumBinding
import timber.log.Timber

// AdMob native ads of the home screen, loaded into the native ad layouts' bindings.

/** Remote Config switch for the home screen's native ads. */
object RemoteConfigManager {
    val showAds: Boolean
        get() = FirebaseRemoteConfig.getInstance().getBoolean("show_native")
}

/** Native ad units an ad slot picks from. */
val adUnits: List<String> = listOf("ca-app-pub-0000000000000000/0000000000")

sealed class AdType {
    sealed class Advanced : AdType() {
        /** A native advanced ad drawn in a layout given by its resource id. */
        object Named : Advanced()
    }
}

/**
 * Inflates [adLayout] (a layout with the ids of layout_native_ad_medium) and loads one native ad
 * of unit [id] into it, as [AdMobNativeAdMedium] does. [adType] is always a native advanced ad.
 */
@Composable
fun AdMobWrapper(
    mContext: Activity,
    id: String,
    adLayout: Int,
    adType: AdType,
    frequency: Int,
    modifier: Modifier = Modifier
) {
    val binding = remember(adLayout) {
        LayoutNativeAdMediumBinding.bind(LayoutInflater.from(mContext).inflate(adLayout, null, false))
    }
    AdMobNativeAdMedium(mContext, frequency, id, binding, "Ads")
    AndroidView(factory = { binding.root }, modifier = modifier)
}

/**
 * Loads one native ad of unit [id] into [adLayoutMedium] when first composed. A failed load fills
 * the slot with the home promo or the premium promo instead (NativeAdFallbackListener).
 * [frequency] and [analyticsKey] are taken as the callers give them; each composition of a slot
 * makes one request.
 */
@Composable
fun AdMobNativeAdMedium(
    activity: Activity,
    frequency: Int,
    id: String,
    adLayoutMedium: LayoutNativeAdMediumBinding,
    analyticsKey: String
) {
    LaunchedEffect(adLayoutMedium) {
        AdLoader.Builder(activity, id)
            .forNativeAd { ad -> bindNativeAd(adLayoutMedium, adLayoutMedium.nativeAdView, ad) }
            .withAdListener(NativeAdFallbackListener(adLayoutMedium))
            .build()
            .loadAd(AdRequest.Builder().build())
    }
}

/**
 * Loads one native ad of unit [id] into [adLayoutFluid] when first composed: its call to action
 * and icon. A failed load only hides the progress bar.
 */
@Composable
fun AdMobNativeAdFluid(
    activity: Activity,
    frequency: Int,
    id: String,
    adLayoutFluid: LayoutNativeAdFluidBinding,
    analyticsKey: String
) {
    LaunchedEffect(adLayoutFluid) {
        AdLoader.Builder(activity, id)
            .forNativeAd { ad ->
                adLayoutFluid.progressBar.visibility = View.GONE
                adLayoutFluid.btnCta.text = ad.callToAction
                adLayoutFluid.ivIcon.setImageDrawable(ad.icon?.drawable)
            }
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(error: LoadAdError) {
                    Timber.d("AdMobNativeAdFluid ${error.message}")
                    adLayoutFluid.progressBar.visibility = View.GONE
                }
            })
            .build()
            .loadAd(AdRequest.Builder().build())
    }
}

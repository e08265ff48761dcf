// Stand-in for com.google.ads.mediation.admob.AdMobAdapter (Google Mobile Ads,
// com.google.android.gms:play-services-ads, not usable from the registry here). The app only uses
// the class as the key of its network extras bundle.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}

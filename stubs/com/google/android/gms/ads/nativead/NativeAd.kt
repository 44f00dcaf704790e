// Stand-in for the AdMob SDK (not served here): a native ad's assets; no loader ever delivers one.
package com.google.android.gms.ads.nativead

import android.graphics.drawable.Drawable

class NativeAd(
    val headline: String? = null,
    val advertiser: String? = null,
    val body: String? = null,
    val price: String? = null,
    val store: String? = null,
    val callToAction: String? = null,
    val mediaContent: MediaContent? = null,
    val icon: Image? = null,
    val starRating: Double? = null
) {
    class Image(val drawable: Drawable?)

    fun destroy() {}

    fun interface OnNativeAdLoadedListener {
        fun onNativeAdLoaded(nativeAd: NativeAd)
    }
}

// Stand-in for the AdMob SDK (not served here): the layout root that holds a native ad's views.
package com.google.android.gms.ads.nativead

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

class NativeAdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var headlineView: View? = null
    var iconView: View? = null
    var mediaView: MediaView? = null
    var advertiserView: View? = null
    var starRatingView: View? = null
    var bodyView: View? = null
    var priceView: View? = null
    var storeView: View? = null
    var callToActionView: View? = null

    fun setNativeAd(nativeAd: NativeAd) {}
}

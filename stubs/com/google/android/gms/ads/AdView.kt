// Stand-in for the AdMob SDK (not served here): an empty banner view; every load answers no fill.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View

class AdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    var adUnitId: String? = null
    var adListener: AdListener? = null

    fun setAdSize(adSize: AdSize) {}

    fun loadAd(adRequest: AdRequest) {
        val listener = adListener
        Handler(Looper.getMainLooper()).post { listener?.onAdFailedToLoad(noFillError()) }
    }

    fun resume() {}

    fun pause() {}

    fun destroy() {}
}

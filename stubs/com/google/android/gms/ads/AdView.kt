// Stand-in for the AdMob SDK (not served here): an empty banner view of its ad size; every load answers no fill.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View

class AdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    var adUnitId: String? = null
    var adListener: AdListener? = null

    private var adSize: AdSize? = null

    fun setAdSize(adSize: AdSize) {
        this.adSize = adSize
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val size = adSize ?: return super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val density = resources.displayMetrics.density
        setMeasuredDimension(resolveSize((size.width * density).toInt(), widthMeasureSpec),
            resolveSize((size.height * density).toInt(), heightMeasureSpec))
    }

    fun loadAd(adRequest: AdRequest) {
        val listener = adListener
        Handler(Looper.getMainLooper()).post { listener?.onAdFailedToLoad(noFillError()) }
    }

    /**
     * Empty here; the real AdView's resume, pause and destroy act on its ad loading and refresh.
     */
    fun resume() {}

    fun pause() {}

    fun destroy() {}
}

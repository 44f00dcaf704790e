// Stand-in for the AdMob SDK (not served here): the empty view a native ad's media goes in.
package com.google.android.gms.ads.nativead

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView

class MediaView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var mediaContent: MediaContent? = null

    fun setImageScaleType(scaleType: ImageView.ScaleType) {}
}

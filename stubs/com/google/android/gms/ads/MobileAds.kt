// Stand-in for the AdMob SDK (not served here): nothing to initialize.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    @JvmStatic
    fun initialize(context: Context) {}
}

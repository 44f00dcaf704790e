// Stand-in for the AdMob SDK (not served here): every load answers this "no fill" error.
package com.google.android.gms.ads

class LoadAdError(code: Int, message: String) : AdError(code, message)

/** What every load answers: there is no ad server here (AdRequest.ERROR_CODE_NO_FILL is 3). */
internal fun noFillError() = LoadAdError(3, "No fill: no ad server here")

// Stand-in for the AdMob SDK (not served here): the media (image / video) of a native ad.
package com.google.android.gms.ads.nativead

class MediaContent

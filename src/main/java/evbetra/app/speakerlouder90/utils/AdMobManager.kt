package evbetra.app.speakerlouder90.utils

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView

import androidx.core.view.children

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

import evbetra.app.speakerlouder90.ApplicationGlobal
import evbetra.app.speakerlouder90.R

class AdMobManager(context: Context) {
    private var mInterstitialAd: InterstitialAd? = null
    var mRewardedAd: RewardedAd? = null
    private var mInterstitialAdSplash: InterstitialAd? = null

    companion object {
        var isInterstitialLoading = false
        var isInterstitialLoadingSplash = false
        var isRewardedLoading = false
    }

    private fun log(msg: String) {
        Log.e(AdMobManager::class.java.simpleName, msg)
        ApplicationGlobal.instance.firebaseCrashlytics.log("E/" + AdMobManager::class.java.simpleName + ": " + msg)
    }

    private fun isPremium(): Boolean {
        val isPremiumUpgrade = ApplicationGlobal.instance?.sharedPrefManager?.getBoolean("premiumpass", false) == true
        val isRewardUpgrade = (ApplicationGlobal.instance?.sharedPrefManager?.getLong("reward_end_time", 0L) ?: 0L) > System.currentTimeMillis()
        log("isPremium : premium = ${isPremiumUpgrade || isRewardUpgrade}")
        return isPremiumUpgrade || isRewardUpgrade
    }

    private fun shouldLoad(): Boolean {
        // No preferences available means nothing is loaded
        val shouldLoad = ApplicationGlobal.instance?.sharedPrefManager?.getBoolean("premiumpass", false) == false
        log("shouldLoad : shouldLoad = $shouldLoad")
        return shouldLoad
    }

    fun mediationTest(context: Context) {
        log("mediationTest")
    }

    init {
        log("init")
        MobileAds.initialize(context)
        loadInterstitial(context)
        loadInterstitialSplash(context)
        loadRewardedAd(context)
    }

    //Interstitial
    private fun loadInterstitial(context: Context) {
        log("loadInterstitial : mInterstitialAd = $mInterstitialAd : isInterstitialLoading = $isInterstitialLoading")
        if (!shouldLoad()) return
        if(mInterstitialAd == null) {
            if (isInterstitialLoading) return
            isInterstitialLoading = true
            InterstitialAd.load(
                context,
                AppConstants.AD_MOB_INTERSTITIAL_ID,
                AdRequest.Builder().build(),
                object : InterstitialAdLoadCallback() {
                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                        log("loadInterstitial : onAdLoaded")
                        super.onAdLoaded(interstitialAd)
                        isInterstitialLoading = false
                        mInterstitialAd = interstitialAd
                    }

                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        log("loadInterstitial : onAdFailedToLoad : loadAdError = $loadAdError")
                        super.onAdFailedToLoad(loadAdError)
                        isInterstitialLoading = false
                        mInterstitialAd = null
                    }
                })
        }
    }

    interface InterstitialCallback {
        fun onAddComplete(success: Boolean)
    }

    fun showInterstitial(context: Activity, interstitialCallback: InterstitialCallback? = null) {
        log("showInterstitial : mInterstitialAd = $mInterstitialAd : interstitialCallback = $interstitialCallback")

        if (isPremium()) {
            interstitialCallback?.onAddComplete(false)
            return
        }
        if(mInterstitialAd == null) {
            interstitialCallback?.onAddComplete(false)
            loadInterstitial(context)
        }
        else {
            val fullScreenContentCallback: FullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    log("showInterstitial : onAdFailedToShowFullScreenContent : adError = $adError")
                    super.onAdFailedToShowFullScreenContent(adError)

                    interstitialCallback?.onAddComplete(false)
                    mInterstitialAd = null
                    loadInterstitial(context)
                }

                override fun onAdShowedFullScreenContent() {
                    log("showInterstitial : onAdShowedFullScreenContent")
                    super.onAdShowedFullScreenContent()
                }

                override fun onAdDismissedFullScreenContent() {
                    log("showInterstitial : onAdDismissedFullScreenContent")
                    super.onAdDismissedFullScreenContent()

                    interstitialCallback?.onAddComplete(true)
                    mInterstitialAd = null
                    loadInterstitial(context)
                }

                override fun onAdImpression() {
                    log("showInterstitial : onAdImpression")
                    super.onAdImpression()
                }
            }

            mInterstitialAd?.fullScreenContentCallback = fullScreenContentCallback
            mInterstitialAd?.show(context)
        }
    }

    //Interstitial
    private fun loadInterstitialSplash(context: Context) {
        log("loadInterstitialSplash : mInterstitialAdSplash = $mInterstitialAdSplash : isInterstitialLoadingSplash = $isInterstitialLoadingSplash")
        if (!shouldLoad()) return
        if(mInterstitialAdSplash == null) {
            if (isInterstitialLoadingSplash) return
            isInterstitialLoadingSplash = true
            InterstitialAd.load(
                context,
                AppConstants.AD_MOB_INTERSTITIAL_ID_SPLASH,
                AdRequest.Builder().build(),
                object : InterstitialAdLoadCallback() {
                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                        log("loadInterstitialSplash : onAdLoaded")
                        super.onAdLoaded(interstitialAd)
                        mInterstitialAdSplash = interstitialAd
                        isInterstitialLoadingSplash = false
                    }

                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        log("loadInterstitialSplash : onAdFailedToLoad : loadAdError = $loadAdError")
                        super.onAdFailedToLoad(loadAdError)
                        mInterstitialAdSplash = null
                        isInterstitialLoadingSplash = false
                    }
                })
        }
    }

    fun showInterstitialSplash(context: Activity) {
        log("showInterstitialSplash : mInterstitialAdSplash = $mInterstitialAdSplash")
        if (isPremium()) return
        if(mInterstitialAdSplash == null) loadInterstitialSplash(context)
        else {
            val fullScreenContentCallback: FullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    log("showInterstitialSplash : onAdFailedToShowFullScreenContent : adError = $adError")
                    super.onAdFailedToShowFullScreenContent(adError)

                    mInterstitialAdSplash = null
                    loadInterstitialSplash(context)
                }

                override fun onAdShowedFullScreenContent() {
                    log("showInterstitialSplash : onAdShowedFullScreenContent")
                    super.onAdShowedFullScreenContent()
                }

                override fun onAdDismissedFullScreenContent() {
                    log("showInterstitialSplash : onAdDismissedFullScreenContent")
                    super.onAdDismissedFullScreenContent()

                    mInterstitialAdSplash = null
                    loadInterstitialSplash(context)
                }

                override fun onAdImpression() {
                    log("showInterstitialSplash : onAdImpression")
                    super.onAdImpression()
                }
            }

            mInterstitialAdSplash?.fullScreenContentCallback = fullScreenContentCallback
            mInterstitialAdSplash?.show(context)
        }
    }


    //Banner
    fun showBannerAd(context: Context, adContainer: FrameLayout?, adSize: AdSize = AdSize.BANNER) {
        log("showBannerAd")
        if (isPremium()) return
        val adListener: AdListener = object : AdListener() {
            override fun onAdClosed() {
                log("showBannerAd : onAdClosed")
                super.onAdClosed()
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                log("showBannerAd : onAdFailedToLoad : code =" + loadAdError.code.toString() + " : message =" + loadAdError.message.toString())
                super.onAdFailedToLoad(loadAdError)
            }

            override fun onAdOpened() {
                log("showBannerAd : onAdOpened")
                super.onAdOpened()
            }

            override fun onAdLoaded() {
                log("showBannerAd : onAdLoaded")
                super.onAdLoaded()
            }

            override fun onAdClicked() {
                log("showBannerAd : onAdClicked")
                super.onAdClicked()
            }

            override fun onAdImpression() {
                log("showBannerAd : onAdImpression")
                super.onAdImpression()
            }
        }
        val adView = AdView(context)
        adView.setAdSize(adSize)
        adView.adUnitId = AppConstants.AD_MOB_BANNER_ID
        adView.adListener = adListener
        adView.loadAd(AdRequest.Builder().build())
        adContainer?.removeAllViews()
        adContainer?.addView(adView)
    }

    fun resumeBanner(adContainer: FrameLayout?) {
        log("resumeBanner")
        adContainer?.children?.forEach {
            if (it is AdView) {
                it.resume()
            }
        }
    }
    fun pauseBanner(adContainer: FrameLayout?) {
        log("pauseBanner")
        adContainer?.children?.forEach {
            if (it is AdView) {
                it.pause()
            }
        }
    }
    fun destroyBanner(adContainer: FrameLayout?) {
        log("destroyBanner")
        adContainer?.children?.forEach {
            if (it is AdView) {
                it.destroy()
            }
        }
    }


    fun showNativeAd(activity: Activity, adContainer: FrameLayout?, nativeAdListener: ((NativeAd) -> Unit)) {
        log("showNativeAd")
        if (isPremium()) return
        val adListener: AdListener = object : AdListener() {
            override fun onAdClosed() {
                log("showNativeAd : onAdClosed")
                super.onAdClosed()
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                log("showNativeAd : onAdFailedToLoad : loadAdError = $loadAdError")
                super.onAdFailedToLoad(loadAdError)
            }

            override fun onAdOpened() {
                log("showNativeAd : onAdOpened")
                super.onAdOpened()
            }

            override fun onAdLoaded() {
                log("showNativeAd : onAdLoaded")
                super.onAdLoaded()
            }

            override fun onAdClicked() {
                log("showNativeAd : onAdClicked")
                super.onAdClicked()
            }

            override fun onAdImpression() {
                log("showNativeAd : onAdImpression")
                super.onAdImpression()
            }
        }

        val onNativeAdLoadedListener = NativeAd.OnNativeAdLoadedListener { nativeAd ->
            log("showNativeAd : onNativeAdLoaded")
            val nativeAdView: NativeAdView = setUpViews(activity, nativeAd)
            adContainer?.removeAllViews()
            adContainer?.addView(nativeAdView)
            nativeAdListener.invoke(nativeAd)
        }

        AdLoader.Builder(activity, AppConstants.AD_MOB_NATIVE_ADVANCE_ID)
            .forNativeAd(onNativeAdLoadedListener)
            .withAdListener(adListener)
            .build()
            .loadAd(AdRequest.Builder().build())
    }

    private fun setUpViews(context: Context, nativeAd: NativeAd): NativeAdView {
        log("setUpViews")
        val adView = LayoutInflater.from(context).inflate(R.layout.layout_native_ad_mob, null, false) as NativeAdView

        val ivIcon = adView.findViewById<ImageView>(R.id.iv_icon)
        val tvHeadline = adView.findViewById<TextView>(R.id.tv_headline)
        val tvAdvertiser = adView.findViewById<TextView>(R.id.tv_advertiser)
        val rbStars = adView.findViewById<RatingBar>(R.id.rb_stars)
        val tvBody = adView.findViewById<TextView>(R.id.tv_body)
        val mediaView = adView.findViewById<MediaView>(R.id.media_view)
        val tvPrice = adView.findViewById<TextView>(R.id.tv_price)
        val tvStore = adView.findViewById<TextView>(R.id.tv_store)
        val btnAction = adView.findViewById<Button>(R.id.btn_action)

        tvHeadline.text = nativeAd.headline
        tvAdvertiser.text = nativeAd.advertiser
        tvBody.text = nativeAd.body
        tvPrice.text = nativeAd.price
        tvStore.text = nativeAd.store
        btnAction.text = nativeAd.callToAction

        if(nativeAd.mediaContent == null) {
            mediaView.visibility = View.GONE
        } else {
            mediaView.visibility = View.VISIBLE
            mediaView.mediaContent = nativeAd.mediaContent
            mediaView.setImageScaleType(ImageView.ScaleType.CENTER_CROP)
        }

        if(nativeAd.icon == null) {
            ivIcon.visibility = View.GONE
        } else {
            ivIcon.visibility = View.VISIBLE
            ivIcon.setImageDrawable(nativeAd.icon?.drawable)
        }

        if (nativeAd.starRating == null) {
            rbStars.visibility = View.GONE
        } else {
            rbStars.visibility = View.VISIBLE
            rbStars.rating = nativeAd.starRating!!.toFloat()
        }

        adView.headlineView = tvHeadline
        adView.iconView = ivIcon
        adView.mediaView = mediaView
        adView.advertiserView = tvAdvertiser
        adView.starRatingView = rbStars
        adView.bodyView = tvBody
        adView.priceView = tvPrice
        adView.storeView = tvStore
        adView.callToActionView = btnAction

        adView.setNativeAd(nativeAd)
        return adView
    }
    fun destroyNative(nativeAd: NativeAd?) {
        log("destroyNative")
        nativeAd?.destroy()
    }


    //Reward
    fun rewardedAd(context: Activity, interstitialCallback: InterstitialCallback? = null) {
        log("rewardedAd : mRewardedAd = $mRewardedAd")
        if (isPremium()) return
        if(mRewardedAd == null) {
            interstitialCallback?.onAddComplete(false)
            loadRewardedAd(context)
        }
        else {
            val fullScreenContentCallback: FullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    log("rewardedAd : onAdFailedToShowFullScreenContent : adError = $adError")
                    super.onAdFailedToShowFullScreenContent(adError)
                    interstitialCallback?.onAddComplete(false)
                    mRewardedAd = null
                    loadRewardedAd(context)
                }

                override fun onAdShowedFullScreenContent() {
                    log("rewardedAd : onAdShowedFullScreenContent")
                    super.onAdShowedFullScreenContent()
                }

                override fun onAdDismissedFullScreenContent() {
                    log("rewardedAd : onAdDismissedFullScreenContent")
                    super.onAdDismissedFullScreenContent()
                    mRewardedAd = null
                    loadRewardedAd(context)
                }

                override fun onAdImpression() {
                    log("rewardedAd : onAdImpression")
                    super.onAdImpression()
                }
            }

            val onUserEarnedRewardListener = OnUserEarnedRewardListener { rewardItem ->
                log("rewardedAd : onUserEarnedReward : rewardType = ${rewardItem.type} : rewardAmount = ${rewardItem.amount}")
                interstitialCallback?.onAddComplete(true)
            }

            mRewardedAd?.fullScreenContentCallback = fullScreenContentCallback
            mRewardedAd?.show(context, onUserEarnedRewardListener)
        }
    }

    fun loadRewardedAd(context: Context) {
        log("loadRewardedAd : mRewardedAd = $mRewardedAd : isRewardedLoading = $isRewardedLoading")
        if (!shouldLoad()) return
        if(mRewardedAd == null) {
            if (isRewardedLoading) return
            isRewardedLoading = true
            val rewardedAdLoadCallback: RewardedAdLoadCallback = object : RewardedAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedAd) {
                    log("loadRewardedAd : onAdLoaded")
                    super.onAdLoaded(ad)
                    isRewardedLoading = false
                    mRewardedAd = ad
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    log("loadRewardedAd : onAdLoaded : loadAdError = $loadAdError")
                    super.onAdFailedToLoad(loadAdError)
                    isRewardedLoading = false
                    mRewardedAd = null
                }
            }
            RewardedAd.load(context, AppConstants.AD_MOB_NATIVE_REWARD_VIDEO, AdRequest.Builder().build(), rewardedAdLoadCallback)
        }
    }

}

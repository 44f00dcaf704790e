package evbetra.app.speakerlouder90.activities

import android.os.Bundle
import android.view.View
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.utils.CommonFunc
import evbetra.app.speakerlouder90.utils.IAPBaseActivity

class StopBoostActivity : IAPBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        className = StopBoostActivity::class.java.simpleName
        log("onCreate")
        setContentView(R.layout.activity_stop_boost)

        // On show stop boost activity, show banner ad
        adMobManager.showBannerAd(this, findViewById(R.id.fl_ad_mob_banner))

        // On show stop boost activity, show interstitial ad
        CommonFunc.showInterstitialScreenOpen(this)
    }

    override fun onResume() {
        log("onResume")
        super.onResume()

        // On resume stop boost activity, resume banner ad
        adMobManager.resumeBanner(findViewById(R.id.fl_ad_mob_banner))
    }

    /**
     * Pause the banner before super.onPause(), mirroring onResume, which resumes it after super.
     */
    override fun onPause() {
        log("onPause")
        // On pause stop boost activity, pause banner ad
        adMobManager.pauseBanner(findViewById(R.id.fl_ad_mob_banner))
        super.onPause()
    }

    override fun onDestroy() {
        log("onDestroy")
        // On destroy stop boost activity, destroy banner ad
        adMobManager.destroyBanner(findViewById(R.id.fl_ad_mob_banner))
        super.onDestroy()
    }

    /**
     * The View parameter is kept, though unused, so the method fits a click-handler signature.
     */
    fun rateUs(@Suppress("UNUSED_PARAMETER") view: View) {
        CommonFunc.rateUs(this)
    }

    fun closeApp(@Suppress("UNUSED_PARAMETER") view: View) {

        // Close app on click
        CommonFunc.showInterstitialButtonClick(this)
        // finishAffinity() closes this activity and every activity below it in the same task, not
        // just this screen.
        finishAffinity()
    }
}

/*
 * Checks the settings rows and the ad-free pass. The billing client's static storeProducts and
 * storePurchases lists say what the store offers and what it owns, and a rewarded ad is set
 * directly on the app's AdMobManager to steer the watch-ad path. Each case presses a view by id or
 * by the onClick handler name its layout declares, idles the looper, then reads the preferences
 * and view visibilities the app wrote. verifyPurchase is checked against a freshly generated RSA
 * key pair.
 */
package evbetra.app.speakerlouder90

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.children
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.material.switchmaterial.SwitchMaterial
import evbetra.app.speakerlouder90.activities.ExcludeAppsActivity
import evbetra.app.speakerlouder90.activities.MainActivity
import evbetra.app.speakerlouder90.activities.SettingActivity
import evbetra.app.speakerlouder90.utils.AdMobManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers.getField
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64

private const val PASS = "com.smoothmobile.loudvolumeboost.lifetimepass"

@RunWith(RobolectricTestRunner::class)
class SettingsPremiumTest : AppTest() {

    @Test
    fun settingsRowsStoreTheirChoices() {
        prefs.putInt("boost_value_per", 80)
        val a = launch(SettingActivity::class.java).get()
        a.clickOn("notificationIcon")
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        // Reading with a default of 1 means only a stored 0 passes.
        assertEquals(0, prefs.getInt("notification_icon_mode", 1))

        a.clickOn("softBoost")
        assertFalse(prefs.getBoolean("soft_boost", true))
        assertFalse(a.findViewById<SwitchMaterial>(R.id.switch_soft_boost).isChecked)

        a.clickOn("excludedApps")
        assertEquals(ExcludeAppsActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)

        // Item 4 gives a limit of 50 here and item 8 gives 90 in the next case, which fits steps
        // of 10 starting at 10. The current boost of 80 is above 50, so it is lowered to the new
        // limit too.
        a.clickOn("maximumBoost")
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4)
        assertEquals(50, prefs.getInt("boost_limit_per"))
        assertEquals("50 %", a.findViewById<TextView>(R.id.tv_maximum_boost_val).text.toString())
        assertEquals(50, prefs.getInt("boost_value_per"))

        a.clickOn("back")
        assertTrue(a.isFinishing)
    }

    @Test
    fun aMaximumAboveTheCurrentBoostLeavesIt() {
        prefs.putInt("boost_value_per", 80)
        val a = launch(SettingActivity::class.java).get()
        a.clickOn("maximumBoost")
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(8)
        // A limit of 90 is above the boost of 80, so the boost stays as it was.
        assertEquals(90, prefs.getInt("boost_limit_per"))
        assertEquals(80, prefs.getInt("boost_value_per"))
    }

    @Test
    fun removeAdsSellsThePassInBothModes() {
        BillingClient.storeProducts += SkuDetails("{\"productId\":\"$PASS\",\"price\":\"€ 1.49\"}")
        val a = openMain()
        val basic = a.sheet(R.id.btn_remove_ads)
        assertEquals("For € 1.49", basic.findViewById<TextView>(R.id.tv_price).text.toString())
        basic.dismiss()

        // The purchase is still unacknowledged; buying from the advance sheet must turn
        // premiumpass on and hide the banner and both remove-ads buttons.
        BillingClient.storePurchases += pass(acknowledged = false)
        a.sheet(R.id.btn_removeAds).findViewById<View>(R.id.cl_purchase).performClick()
        idle()
        assertTrue(prefs.getBoolean("premiumpass"))
        for (id in listOf(R.id.fl_ad_mob_banner, R.id.btn_removeAds, R.id.btn_remove_ads))
            assertEquals(View.GONE, a.findViewById<View>(id).visibility)
    }

    @Test
    fun withoutAPurchaseInTheStoreThePassStaysOff() {
        val a = openMain()
        val sheet = a.sheet(R.id.btn_removeAds)
        // No product is in the store yet, so this is the price the sheet shows without one. The
        // watch-ad row stays hidden because no rewarded ad is set.
        assertEquals("For $ 2.99", sheet.findViewById<TextView>(R.id.tv_price).text.toString())
        assertEquals(View.GONE, sheet.findViewById<View>(R.id.cl_watch_ad).visibility) // no rewarded ad loaded

        BillingClient.storeProducts += SkuDetails("{\"productId\":\"$PASS\",\"price\":\"$ 2.99\"}")
        sheet.findViewById<View>(R.id.cl_purchase).performClick()
        idle()
        // The default of true means the app must have stored false, and the banner stays.
        assertFalse(prefs.getBoolean("premiumpass", true))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.fl_ad_mob_banner).visibility)
    }

    @Test
    fun anEarnedRewardHidesTheBannerFor12Hours() {
        skipPermissionPrompts()
        val main = launch(MainActivity::class.java)
        val a = main.get()
        val banner = a.findViewById<View>(R.id.fl_ad_mob_banner)
        app.adMobManager.mRewardedAd = object : RewardedAd() {
            override fun show(activity: Activity, onUserEarnedRewardListener: OnUserEarnedRewardListener) =
                fullScreenContentCallback!!.onAdFailedToShowFullScreenContent(AdError(0, "not shown"))
        }
        val notShown = a.sheet(R.id.btn_removeAds)
        notShown.findViewById<View>(R.id.cl_watch_ad).performClick()
        // The first ad fails to show: the sheet closes, the ad is dropped, a new load starts and
        // no reward time is stored.
        assertFalse(notShown.isShowing)
        assertEquals(null, app.adMobManager.mRewardedAd)
        assertTrue(AdMobManager.isRewardedLoading)
        assertEquals(0L, prefs.getLong("reward_end_time"))
        idle()
        app.adMobManager.mRewardedAd = RewardedAd()
        val watch = a.sheet(R.id.btn_removeAds).findViewById<View>(R.id.cl_watch_ad)
        assertEquals(View.VISIBLE, watch.visibility)
        val now = System.currentTimeMillis()
        watch.performClick()
        idle()
        // 43,200,000 ms is 12 hours (12 × 3,600,000); the one-second tolerance covers the time
        // that passes between now and the click.
        assertEquals(now + 43_200_000.0, prefs.getLong("reward_end_time").toDouble(), 1000.0)
        assertEquals(View.GONE, banner.visibility)

        app.adMobManager.mRewardedAd = RewardedAd()
        // While the reward runs, the watch-ad row stays hidden even with an ad loaded.
        assertEquals(View.GONE, a.sheet(R.id.btn_removeAds).findViewById<View>(R.id.cl_watch_ad).visibility)

        // 12 h later (the app reads the wall clock, System.currentTimeMillis)
        prefs.putLong("reward_end_time", prefs.getLong("reward_end_time") - 43_200_000)
        // Pause and resume make the app check the end time again; it has now passed, so the banner
        // returns.
        main.pause().resume()
        assertEquals(View.VISIBLE, banner.visibility)
    }

    @Test
    fun restorePurchaseReadsTheOwnedPassFromTheHistory() {
        openMain()
        val a = launch(SettingActivity::class.java).get()
        val restore = a.findViewById<View>(R.id.cl_restore_purchase)
        assertEquals(View.VISIBLE, restore.visibility)

        BillingClient.storeProducts += SkuDetails("{\"productId\":\"$PASS\",\"price\":\"$ 2.99\"}")
        BillingClient.storePurchases += pass(acknowledged = true)
        a.clickOn("restorePurchase")
        idle()
        assertTrue(prefs.getBoolean("premiumpass"))
        assertEquals(View.GONE, restore.visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.fl_ad_mob_banner).visibility)
    }

    @Test
    fun verifyPurchaseRefusesASignatureOfOtherData() {
        // keys.public.encoded is the X.509 form of the public key, and the signature is
        // SHA1withRSA, both in Base64. verifyPurchase must reject a signature made over other text
        // and accept one made over the purchase JSON.
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
        fun sign(data: String) = Signature.getInstance("SHA1withRSA").run {
            initSign(keys.private); update(data.toByteArray()); Base64.getEncoder().encodeToString(sign())
        }
        val key = Base64.getEncoder().encodeToString(keys.public.encoded)
        val data = pass(false).originalJson
        val a = launch(SettingActivity::class.java).get()
        assertFalse(a.verifyPurchase(key, data, sign("other data")))
        assertTrue(a.verifyPurchase(key, data, sign(data)))
    }

    private fun pass(acknowledged: Boolean) = Purchase(
        "{\"productId\":\"$PASS\",\"purchaseToken\":\"t\",\"purchaseState\":0,\"acknowledged\":$acknowledged}", "")

    private fun openMain(): MainActivity {
        skipPermissionPrompts()
        return launch(MainActivity::class.java).get()
    }

    /**
     * Returns the latest dialog, so the click must open one; otherwise an earlier dialog is
     * returned.
     */
    private fun Activity.sheet(button: Int): Dialog {
        findViewById<View>(button).performClick()
        idle()
        return ShadowDialog.getLatestDialog()
    }

    /** Clicks the view whose android:onClick names [handler]. */
    private fun Activity.clickOn(handler: String) {
        // An android:onClick attribute in a layout gives the view a listener that holds the method
        // name in mMethodName. runCatching turns views without such a listener, where a field is
        // missing or null, into false.
        fun named(v: View) = runCatching {
            getField<Any>(getField<Any>(getField<Any>(v, "mListenerInfo"), "mOnClickListener"), "mMethodName")
        }.getOrNull() == handler
        fun find(v: View): View? = if (named(v)) v else (v as? ViewGroup)?.children?.firstNotNullOfOrNull { find(it) }
        // The !! fails when no view names the handler, and performClick returns true only when a
        // listener ran.
        assertTrue(find(window.decorView)!!.performClick())
        idle()
    }
}

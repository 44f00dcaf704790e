/*
 * Drives the main, settings and stop screens through Robolectric as a user would, then checks what
 * each click, key or back press leaves behind: dialogs, stored preferences, started intents and
 * whether an interstitial is still held. Views are found by the text they show. texts gathers
 * every TextView string under a view, clickable picks the innermost clickable view that shows a
 * string, and click presses it and idles the looper so posted work runs before the asserts. Most
 * cases go through main, which skips the permission prompts that a plain launch opens, as the
 * first case shows.
 */
package evbetra.app.speakerlouder90

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Rect
import android.media.AudioManager
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.interstitial.InterstitialAd
import evbetra.app.speakerlouder90.activities.MainActivity
import evbetra.app.speakerlouder90.activities.SettingActivity
import evbetra.app.speakerlouder90.activities.StopBoostActivity
import evbetra.app.speakerlouder90.fragments.AdvanceFragment
import evbetra.app.speakerlouder90.fragments.BasicFragment
import evbetra.app.speakerlouder90.utils.AdMobManager
import evbetra.app.speakerlouder90.utils.FirebaseConstants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainScreenTest : AppTest() {
    private val storePage = "https://play.google.com/store/apps/details?id=evbetra.app.speakerlouder90"

    private fun main(): MainActivity {
        skipPermissionPrompts()
        return launch(MainActivity::class.java).get()
    }

    /**
     * Walks the subtree depth first. Buttons count because Button is a TextView, and a view with
     * no text anywhere gives an empty list, so clickable passes it over.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> view.children.flatMap { texts(it) }.toList()
        else -> emptyList()
    }

    /** The innermost clickable row (or button) of a screen that shows [text]. */
    private fun clickable(view: View, text: String): View? =
        (view as? ViewGroup)?.children?.mapNotNull { clickable(it, text) }?.firstOrNull()
            ?: view.takeIf { it.isClickable && text in texts(it) }

    /**
     * Resolves the string id with the activity's resources; the !! fails the test when no
     * clickable view shows that text.
     */
    private fun click(activity: Activity, text: Int) {
        clickable(activity.window.decorView, activity.getString(text))!!.performClick()
        idle()
    }

    /**
     * True while AdMobManager still holds an interstitial, read from its private field by name. A
     * shown or failed ad is dropped, so false after a click means the ad was used.
     */
    private fun interstitialLoaded() =
        AdMobManager::class.java.getDeclaredField("mInterstitialAd").also { it.isAccessible = true }.get(app.adMobManager) != null

    @Test
    fun permissionPromptsComeOneAfterAnotherAndCancelIsRemembered() {
        // Launched without skipping, the notification, overlay and accessibility prompts come in
        // that order, each after the one before is cancelled. That is why the latest dialog is
        // read again on each pass. The default of true means only a stored false passes.
        launch(MainActivity::class.java)
        for ((text, key) in listOf(R.string.pm_notification to "show_permission",
                R.string.pm_overlay to "overlay_permission", R.string.pm_accessibility to "accessibility_permission")) {
            val prompt = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals(app.getString(text), shadowOf(prompt).message)
            prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
            idle()
            assertFalse(prefs.getBoolean(key, true))
        }
    }

    @Test
    fun modeButtonSwitchesBasicAndAdvanceAndIsRemembered() {
        // A first launch shows the advance fragment with basic hidden. The button switches to
        // basic, and its label becomes the advance string, the mode a further press would open.
        val main = main()
        val basic = main.supportFragmentManager.fragments.first { it is BasicFragment }
        assertTrue(basic.isHidden)
        main.findViewById<Button>(R.id.btn_app_style).performClick()
        idle()
        assertFalse(basic.isHidden)
        assertTrue(main.supportFragmentManager.fragments.first { it is AdvanceFragment }.isHidden)
        assertEquals(app.getString(R.string.advance), main.findViewById<Button>(R.id.btn_app_style).text)
        // A fresh launch with no clicks must open in basic, so the mode has to be stored beyond
        // the first activity.
        val again = launch(MainActivity::class.java).get()
        assertFalse(again.supportFragmentManager.fragments.first { it is BasicFragment }.isHidden)
    }

    @Test
    fun volumeKeysChangeTheVolumeAndRefreshBothModes() {
        val audio = app.getSystemService(AudioManager::class.java)
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        val main = main()
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)))
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        val fragments = main.supportFragmentManager.fragments
        val advance = fragments.first { it is AdvanceFragment }.requireView()
        val basic = fragments.first { it is BasicFragment }.requireView()
        // onKeyDown must report the key as handled and step the volume by exactly one. Both modes
        // show the volume as a percentage of the maximum using integer division: with a maximum of
        // 15, volume 6 gives 600 / 15 = 40.
        assertEquals("Volume ${600 / max}", advance.findViewById<TextView>(R.id.tv_volume_value).text)
        assertEquals(600 / max, basic.findViewById<SeekBar>(R.id.sb_volume).progress)
        main.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals("Volume ${500 / max}", advance.findViewById<TextView>(R.id.tv_volume_value).text)
    }

    @Test
    fun contactSupportOpensTheMailAppForEveryUserAndWhenAnAdIsDue() {
        val mail = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@mail.example"))
        shadowOf(app.packageManager).addResolveInfoForIntent(mail, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "mail.app"; name = "mail.app.Compose" }
        })
        // nextStartedActivity takes each started intent off the queue, so every click must start
        // its own mailto intent with the support subject.
        fun opensMail(activity: Activity, click: () -> Unit) {
            click()
            val sent = shadowOf(activity).nextStartedActivity
            assertEquals(mail.data, sent.data)
            assertEquals("Loudly Support", sent.getStringExtra(Intent.EXTRA_SUBJECT))
        }
        val main = main()
        val support = main.findViewById<View>(R.id.iv_contact_support)
        giveInterstitial(InterstitialAd())
        repeat(5) { opensMail(main) { support.performClick() } }
        assertFalse(interstitialLoaded())
        giveInterstitial(object : InterstitialAd() {
            // This ad reports a failure to show at once, through the callback the app set before
            // calling show. Mail must still open, the ad is dropped and a new load is under way.
            override fun show(activity: Activity) = fullScreenContentCallback!!.onAdFailedToShowFullScreenContent(AdError(0, "not shown"))
        })
        repeat(5) { opensMail(main) { support.performClick() } }
        assertFalse(interstitialLoaded())
        assertTrue(AdMobManager.isInterstitialLoading)
        prefs.putBoolean("premiumpass", true)
        repeat(5) { opensMail(main) { support.performClick() } }
        val settings = launch(SettingActivity::class.java).get()
        opensMail(settings) { click(settings, R.string.contact_support) }
    }

    @Test
    fun rateUsOpensTheStorePageFromTheExitDialogAndTheStopScreen() {
        val main = main()
        main.onBackPressed()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        idle()
        assertEquals(storePage, shadowOf(main).nextStartedActivity.data.toString())
        val stop = launch(StopBoostActivity::class.java).get()
        click(stop, R.string.rate_us)
        // peek leaves the intent queued, so the following nextStartedActivity reads the same one.
        assertEquals(Intent.ACTION_VIEW, shadowOf(stop).peekNextStartedActivity().action)
        assertEquals(storePage, shadowOf(stop).nextStartedActivity.data.toString())
    }

    @Test
    fun backShowsTheExitDialogWhereNoStaysAndYesCloses() {
        val main = main()
        main.onBackPressed()
        val exit = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(exit.isShowing)
        // The dialog keeps a frame for a native ad even though the native loader answers no fill.
        assertNotNull(exit.findViewById<FrameLayout>(R.id.fl_native_ad))
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(main.isFinishing)
        main.onBackPressed()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(main.isFinishing)
    }

    @Test
    fun stopScreenShowsABannerAndClosesTheApp() {
        val stop = launch(StopBoostActivity::class.java).get()
        assertTrue(stop.findViewById<FrameLayout>(R.id.fl_ad_mob_banner).getChildAt(0) is AdView)
        click(stop, R.string.close_app)
        assertTrue(stop.isFinishing)
    }

    @Test
    @Config(qualifiers = "w360dp-h740dp")
    fun eachScreenShowsItsContentAboveTheBannerSlot() {
        fun shownAboveBanner(activity: Activity, vararg views: View) {
            val banner = activity.findViewById<FrameLayout>(R.id.fl_ad_mob_banner)
            // The slot must be 50 dp in pixels, for example 100 px at density 2; its top edge
            // comes from the y value of getLocationOnScreen.
            assertEquals((50 * app.resources.displayMetrics.density).toInt(), banner.height)
            val bannerTop = IntArray(2).also { banner.getLocationOnScreen(it) }[1]
            for (view in views) {
                val shown = Rect()
                // A view passes only if part of it is visible and that part ends at or above the
                // banner's top. The message lists the view's texts to show which one failed.
                assertTrue(texts(view).toString(), view.getGlobalVisibleRect(shown) && shown.bottom <= bannerTop)
            }
        }
        val main = main()
        shownAboveBanner(main, main.findViewById(R.id.sb_eq_1), main.findViewById(R.id.tv_eq_5))
        main.findViewById<Button>(R.id.btn_app_style).performClick()
        idle()
        shownAboveBanner(main, main.findViewById(R.id.sb_volume), main.findViewById(R.id.btn_stop), main.findViewById(R.id.btn_remove_ads))
        val settings = launch(SettingActivity::class.java).get()
        shownAboveBanner(settings, settings.findViewById(R.id.switch_soft_boost), settings.findViewById(R.id.cl_restore_purchase))
        val stop = launch(StopBoostActivity::class.java).get()
        shownAboveBanner(stop, clickable(stop.window.decorView, stop.getString(R.string.close_app))!!)
    }

    @Test
    fun interstitialComesAtTheRemoteConfigCountAndNeverForPremium() {
        val main = main()
        // Set after launch: two volume-on clicks keep the ad, and the third, reaching 3, shows it
        // and uses it up.
        FirebaseConstants.remoteConfigMap["ad_button_click"] = 3
        val volumeOn = main.supportFragmentManager.fragments.first { it is AdvanceFragment }
            .requireView().findViewById<View>(R.id.tv_volume_on)
        giveInterstitial(InterstitialAd())
        repeat(2) { volumeOn.performClick() }
        assertTrue(interstitialLoaded())
        volumeOn.performClick()
        assertFalse(interstitialLoaded())
        giveInterstitial(InterstitialAd())
        // Screen opens are counted apart from clicks: the fifth settings launch uses the new ad.
        repeat(4) { launch(SettingActivity::class.java) }
        assertTrue(interstitialLoaded())
        launch(SettingActivity::class.java)
        assertFalse(interstitialLoaded())
        prefs.putBoolean("premiumpass", true)
        giveInterstitial(InterstitialAd())
        repeat(3) { volumeOn.performClick() }
        repeat(5) { launch(SettingActivity::class.java) }
        assertTrue(interstitialLoaded())
    }

    @Test
    fun userManualWalksThroughItsItemsOnce() {
        val main = main()
        fun showcase(activity: Activity): MaterialShowcaseView? {
            // The showcase appears after a delay, so each look first runs 100 ms of looper time
            // before searching the content frame's direct children.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            return activity.findViewById<ViewGroup>(android.R.id.content).children.filterIsInstance<MaterialShowcaseView>().firstOrNull()
        }
        for ((text, dismiss) in listOf(R.string.um_basic_advance to R.string.next, R.string.um_floating_widget to R.string.next,
                R.string.um_intercom to R.string.next, R.string.um_settings to R.string.next, R.string.um_premium to R.string.got_it)) {
            val item = showcase(main)!!
            assertTrue(app.getString(text) in texts(item))
            clickable(item, app.getString(dismiss))!!.performClick()
        }
        // None is left after got it, and a new launch shows none, so the walk-through runs only
        // once.
        assertNull(showcase(main))
        assertNull(showcase(launch(MainActivity::class.java).get()))
    }

    @Test
    fun ratePromptComesAfterSevenLaunchesAndThreeDaysAndOpensTheStore() {
        main()
        val rater = app.getSharedPreferences("apprater", 0)
        // commit writes the back-dated first launch at once, before the next launch reads it.
        rater.edit().putLong("date_firstlaunch", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3)).commit()
        repeat(5) { launch(MainActivity::class.java) }
        // main() was launch one and these five make six, and no alert dialog has shown at all.
        // With three days passed, the seventh launch is the one that shows the prompt.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        val main = launch(MainActivity::class.java).get()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(shadowOf(main).nextStartedActivity.data.toString().endsWith("details?id=evbetra.app.speakerlouder90"))
    }
}

/*
 * Shared setup for the Robolectric app tests: typed access to the application and its preferences,
 * a reset of static state before each test, and helpers that grant permissions through system
 * settings, launch activities and run the main looper. Static fields survive from one test to the
 * next in the same class loader, so clearProcessState puts each one back to its starting value
 * before the test body runs.
 */
package evbetra.app.speakerlouder90

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import com.android.billingclient.api.BillingClient
import evbetra.app.speakerlouder90.service.FloatingWidgetService
import evbetra.app.speakerlouder90.service.NotificationListener
import evbetra.app.speakerlouder90.utils.AdMobManager
import evbetra.app.speakerlouder90.utils.Constants
import evbetra.app.speakerlouder90.utils.IAPBaseActivity
import evbetra.app.speakerlouder90.utils.SharedPrefManager
import evbetra.app.speakerlouder90.vol_util.SystemEq
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings

/** Base of the app tests: a fresh app each test, with the process-wide state of the last one cleared. */
abstract class AppTest {
    /**
     * A getter rather than a stored value, so each read returns the application Robolectric
     * created for the running test.
     */
    val app: ApplicationGlobal get() = RuntimeEnvironment.getApplication() as ApplicationGlobal
    val prefs: SharedPrefManager get() = app.sharedPrefManager

    @Before
    fun clearProcessState() {
        // Each of these static values would otherwise carry over from the previous test.
        IAPBaseActivity.billingClient = null
        BillingClient.storeProducts.clear()
        BillingClient.storePurchases.clear()
        Constants.CURRENT_SCREEN_OPEN_COUNT = 0
        Constants.CURRENT_BUTTON_CLICK_COUNT = 0
        AdMobManager.isInterstitialLoading = false
        AdMobManager.isInterstitialLoadingSplash = false
        AdMobManager.isRewardedLoading = false
        SystemEq.equalizer = null
        // Five bands is the count restored here; a test that wants another count sets it after
        // this runs.
        DeviceEqualizer.bands = 5
        // Runs whatever is already queued on the main looper before the test body starts.
        idle()
    }

    /** The user has already answered the three permission prompts with Cancel. */
    fun skipPermissionPrompts() {
        prefs.putBoolean("show_permission", false)
        prefs.putBoolean("overlay_permission", false)
        prefs.putBoolean("accessibility_permission", false)
    }

    /**
     * Lists the NotificationListener component, as package/class, in the secure setting Android
     * reads for enabled notification listeners.
     */
    fun grantNotificationAccess() = Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
        "${app.packageName}/${NotificationListener::class.java.name}")

    /**
     * Grants the two permissions the floating widget needs: drawing over other apps, and an entry
     * for the accessibility service in the secure settings, again as package/class.
     */
    fun grantOverlayAndAccessibility() {
        ShadowSettings.setCanDrawOverlays(true)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "${app.packageName}/${FloatingWidgetService::class.java.canonicalName}")
    }

    /**
     * setup() takes the activity through create, start, resume and visible; idle() then runs
     * whatever those steps posted.
     */
    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(type, intent).setup().also { idle() }

    /**
     * Runs the main looper's tasks that are due now, without moving the clock forward.
     */
    fun idle() = ShadowLooper.idleMainLooper()

    /** Sets AdMobManager's loaded interstitial, as a load that got an ad would (after the loads under way end). */
    fun giveInterstitial(ad: com.google.android.gms.ads.interstitial.InterstitialAd?) = idle().let {
        // Writes the private field by reflection on the application's AdMobManager instance;
        // passing null clears it.
        AdMobManager::class.java.getDeclaredField("mInterstitialAd").also { it.isAccessible = true }.set(app.adMobManager, ad)
    }
}

/*
 * Exercises SpeakerBoostService, the floating bubble and the excluded apps screen against
 * Robolectric's fake system services. Boost and equalizer values are checked on the service's own
 * LoudnessEnhancer and Equalizer fields, read by reflection. The bubble is found as the single
 * accessibility-overlay view in the service's window manager, and the front app is set by sending
 * the service window-state events. For the apps screen, fake launcher packages are installed, the
 * test waits until the loading dialog closes, and the RecyclerView rows and the saved exclude_list
 * are read back as short strings.
 */
package evbetra.app.speakerlouder90

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.media.audiofx.Equalizer
import android.media.audiofx.LoudnessEnhancer
import android.os.Looper
import android.text.SpannedString
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.SearchView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import evbetra.app.speakerlouder90.activities.ExcludeAppsActivity
import evbetra.app.speakerlouder90.activities.MainActivity
import evbetra.app.speakerlouder90.activities.SettingActivity
import evbetra.app.speakerlouder90.models.InstalledApps
import evbetra.app.speakerlouder90.service.FloatingWidgetService
import evbetra.app.speakerlouder90.service.SpeakerBoostService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class BoostWidgetAppsTest : AppTest() {

    // ShadowAudioEffect.getAudioEffects() stays empty on SDK 35 (its native_setup shadow has the old signature): read the service's own effects
    private fun <T> SpeakerBoostService.effect(name: String) = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T
    /**
     * Read in the millibel units LoudnessEnhancer uses; in the first test a saved boost of 40
     * reads back as 4000.
     */
    private val SpeakerBoostService.gain get() = effect<LoudnessEnhancer>("loudnessEnhancer").targetGain
    /**
     * Band index is zero-based, so band(1) reads the level saved as equalizer_2.
     */
    private fun SpeakerBoostService.band(i: Int) = effect<Equalizer>("equalizer").getBandLevel(i.toShort()).toInt()
    /**
     * Small icon resource of the last notification the service posted as foreground.
     */
    private fun icon(s: SpeakerBoostService) = shadowOf(s).lastForegroundNotification.smallIcon.resId
    /**
     * Drains every queued started-service intent; generateSequence stops at the first null.
     */
    private fun startedServices() = generateSequence { shadowOf(app).nextStartedService }.map { it.component!!.className }.toList()

    @Test
    fun boostServiceStartsWithMainScreenAndFollowsBoostAndEqualizer() {
        skipPermissionPrompts()
        prefs.putInt("boost_value_per", 40)
        val main = launch(MainActivity::class.java).get()
        // Opening the main screen starts the boost service, and building the service from that
        // intent runs its onCreate inside the test.
        val started = shadowOf(main).nextStartedService
        assertEquals(SpeakerBoostService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(SpeakerBoostService::class.java, started).create().get()
        // A boost of 40 % gives a gain of 4000, and the foreground notification uses id 8.
        assertEquals(4000f, service.gain, 0f)
        assertEquals(8, shadowOf(service).lastForegroundNotificationId)
        // The service picks up preference changes without a restart: equalizer_2 reaches band
        // index 1, and booster off brings the gain to 0.
        prefs.putInt("equalizer_2", 600)
        assertEquals(600, service.band(1))
        main.findViewById<View>(R.id.tv_booster_off).performClick()
        assertEquals(0f, service.gain, 0f)
    }

    @Test
    fun bootStartsServiceWithSavedEqualizerAndIconFollowsMode() {
        // A default of 0 with a saved level of -300 for band 1.
        prefs.putInt("default_equalizer_1", 0)
        prefs.putInt("equalizer_1", -300)
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED) // Robolectric doesn't register manifest receivers: call the one the manifest declares
        // single() fails unless exactly one receiver handles BOOT_COMPLETED.
        val receiver = app.packageManager.queryBroadcastReceivers(boot, 0).single().activityInfo.name
        (Class.forName(receiver).newInstance() as BroadcastReceiver).onReceive(app, boot)
        val started = shadowOf(app).nextStartedService
        assertEquals(SpeakerBoostService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(SpeakerBoostService::class.java, started).create().get()
        assertEquals(-300, service.band(0))
        assertEquals(R.drawable.ic_boost_on, icon(service)) // mode 1 (default): always on, even at 0 %
        // Mode 0 ties the icon to the boost: off at 0 %, on at 30 %, and off again once
        // boost_state is false.
        prefs.putInt("notification_icon_mode", 0)
        assertEquals(R.drawable.ic_boost_off, icon(service))
        prefs.putInt("boost_value_per", 30)
        assertEquals(R.drawable.ic_boost_on, icon(service))
        prefs.putBoolean("boost_state", false)
        assertEquals(R.drawable.ic_boost_off, icon(service))
    }

    @Test
    fun aServiceStartedAgainAfterStopAppliesTheEqualizer() {
        prefs.putInt("default_equalizer_1", 0)
        prefs.putInt("equalizer_1", -300)
        // Create then destroy, so the second create runs after an instance has been stopped.
        Robolectric.buildService(SpeakerBoostService::class.java).create().destroy()
        assertEquals(-300, Robolectric.buildService(SpeakerBoostService::class.java).create().get().band(0))
    }

    /**
     * singleOrNull gives null when no overlay view is attached, and also when there are several.
     */
    private fun bubble(s: FloatingWidgetService) = Shadow.extract<ShadowWindowManagerImpl>(s.getSystemService(WindowManager::class.java))
        .views.singleOrNull { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY }

    /**
     * Sends the event type the service listens for, with pkg as the front app.
     */
    private fun FloatingWidgetService.front(pkg: String) =
        onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = pkg })

    /**
     * Example: remoteApps("com.music") stores
     * {"list":[{"package_name":"com.music","enable_state":true}]}.
     */
    private fun remoteApps(vararg pkgs: String) = prefs.putString("remote_config_apps_list",
        """{"list":[${pkgs.joinToString(",") { """{"package_name":"$it","enable_state":true}""" }}]}""")

    @Test
    fun floatingWidgetSwitchesOnMainAndSettingsAndShowsTheBubble() {
        skipPermissionPrompts()
        grantOverlayAndAccessibility()
        remoteApps("com.music")
        val main = launch(MainActivity::class.java).get()
        // With both permissions granted, opening the main screen starts FloatingWidgetService.
        assertTrue(FloatingWidgetService::class.java.name in startedServices())
        val service = Robolectric.buildService(FloatingWidgetService::class.java).create().get()
        service.front("com.music")
        // The bubble's click starts MainActivity from the service's context, so the start is
        // recorded on the application.
        bubble(service)!!.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // Turning the switch off on the main screen removes the bubble at the next front-app
        // event; turning it back on in settings shows the bubble again.
        main.findViewById<View>(R.id.iv_floating_widget).performClick()
        assertFalse(prefs.getBoolean("floating_widget_state", true))
        service.front("com.music")
        assertNull(bubble(service))
        val settings = launch(SettingActivity::class.java).get()
        settings.findViewById<View>(R.id.cl_floating_widget).performClick()
        assertTrue(prefs.getBoolean("floating_widget_state", false))
        assertTrue(settings.findViewById<CompoundButton>(R.id.switch_floating_widget).isChecked)
        service.front("com.music")
        assertTrue(bubble(service) != null)
    }

    @Test
    fun floatingWidgetSwitchWithoutPermissionAsksForOverlay() {
        skipPermissionPrompts()
        val main = launch(MainActivity::class.java).get()
        // Without the overlay permission, the switch only asks for it and leaves the saved state
        // on.
        main.findViewById<View>(R.id.iv_floating_widget).performClick()
        assertEquals(app.getString(R.string.pm_overlay), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertTrue(prefs.getBoolean("floating_widget_state", true))
    }

    @Test
    fun bubbleHidesForOtherAppsSavesDragAndLongPressExcludesTheApp() {
        remoteApps("com.music")
        val service = Robolectric.buildService(FloatingWidgetService::class.java).create().get()
        // com.other is not in the remote list, so no bubble is shown.
        service.front("com.other")
        assertNull(bubble(service))
        service.front("com.music")
        val b = bubble(service)!!
        // Raw coordinates are (2·xy, 3·xy): DOWN at (20,30), then MOVE and UP at (220,330). That
        // gives dx=200 and dy=300, which passes the drag threshold, so (200,300) is saved.
        for ((action, xy) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 110f, MotionEvent.ACTION_UP to 110f))
            b.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 2 * xy, 3 * xy, 0))
        assertEquals(listOf(200, 300), listOf(prefs.getInt("xbutton"), prefs.getInt("ybutton")))
        // A long press adds com.music to exclude_list and removes the bubble, and the app gets no
        // bubble afterwards.
        b.performLongClick()
        assertNull(bubble(service))
        assertEquals(listOf(InstalledApps("", "com.music", false, true)), prefs.getListObject("exclude_list", InstalledApps::class.java))
        service.front("com.music")
        assertNull(bubble(service))
    }

    private fun install(pkg: String, label: CharSequence) {
        // Installs a package with a launcher activity so it appears among the apps the screen
        // lists.
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        })
        val c = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(c)
        pm.addIntentFilterForActivity(c, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    private fun openApps(c: ActivityController<ExcludeAppsActivity> = launch(ExcludeAppsActivity::class.java)): ActivityController<ExcludeAppsActivity> {
        // Up to 201 rounds of 20 ms: while a dialog is showing, the main looper runs again so a
        // background load can post its result. Once no dialog shows, the remaining rounds pass
        // without waiting.
        for (i in 0..200) if (ShadowDialog.getLatestDialog()?.isShowing == true) { Thread.sleep(20); idle() }
        return c
    }

    private fun ExcludeAppsActivity.rows(): List<String> {
        // Measuring and laying out at 1000×2000 makes the RecyclerView create and bind child views
        // for the rows.
        val rv = findViewById<RecyclerView>(R.id.rv_apps_list).apply { measure(1000, 2000); layout(0, 0, 1000, 2000) }
        return (0 until rv.childCount).map { rv.getChildAt(it) }.map {
            "${it.findViewById<TextView>(R.id.tv_app_name).text}=${it.findViewById<CheckBox>(R.id.cb_state).isChecked}"
        }
    }

    /**
     * Action view of a toolbar menu item; !! throws if the item has none.
     */
    private fun ExcludeAppsActivity.menuView(id: Int) = findViewById<Toolbar>(R.id.toolbar).menu.findItem(id).actionView!!

    /**
     * Each saved entry as package=state,isUserEdited.
     */
    private fun saved() = prefs.getListObject("exclude_list", InstalledApps::class.java).map { "${it.packageName}=${it.state},${it.isUserEdited}" }

    @Test
    fun excludedAppsListSearchToggleAndSelectAll() {
        // A SpannedString label checks that labels which are not plain Strings are still listed by
        // their text.
        install("com.radio", SpannedString("Radio"))
        install("com.music", "Music")
        remoteApps("com.radio")
        val a = openApps().get()
        // Rows are sorted by name; Radio is checked because the remote list enables it.
        assertEquals(listOf("Music=false", "Radio=true"), a.rows())
        val search = a.menuView(R.id.item_search) as SearchView
        // The search matches the label regardless of case (RAD) and also the package name
        // (com.mus).
        search.setQuery("RAD", false)
        assertEquals(listOf("Radio=true"), a.rows())
        search.setQuery("com.mus", false)
        assertEquals(listOf("Music=false"), a.rows())
        // Tapping the only row checks Music and saves it as user-edited, while Radio keeps
        // isUserEdited false.
        a.findViewById<RecyclerView>(R.id.rv_apps_list).getChildAt(0).performClick()
        assertEquals(listOf("Music=true"), a.rows())
        assertEquals(listOf("com.music=true,true", "com.radio=true,false"), saved())
        search.setQuery("", false)
        val all = a.menuView(R.id.item_check_all) as CheckBox
        // With every row checked, the check-all box starts checked; pressed is set before the
        // click, as a finger's touch would set it.
        assertTrue(all.isChecked)
        all.isPressed = true
        all.performClick()
        // Unchecking all clears both rows and marks both as user-edited.
        assertEquals(listOf("Music=false", "Radio=false"), a.rows())
        assertEquals(listOf("com.music=false,true", "com.radio=false,true"), saved())
    }

    @Test
    fun theListedAppsChangeOnlyOnTheMainThread() {
        install("com.music", "Music")
        // Robolectric's package manager lock: the listing waits for it until the screen is up
        val packages = Class.forName("org.robolectric.shadows.ShadowPackageManager").getDeclaredField("lock").apply { isAccessible = true }.get(null)
        // The activity is launched while the lock is held, so its listing cannot finish before the
        // screen is up.
        val c = synchronized(packages) { launch(ExcludeAppsActivity::class.java) }
        // Waits up to about 4 s for the listing to post its work to the main looper, which then
        // stops being idle.
        for (i in 0..200) if (shadowOf(Looper.getMainLooper()).isIdle) Thread.sleep(20)
        // Until that posted work runs on the main thread, the adapter still shows no apps.
        assertEquals(0, c.get().findViewById<RecyclerView>(R.id.rv_apps_list).adapter!!.itemCount)
        assertEquals(listOf("Music=false"), openApps(c).get().rows())
    }

    @Test
    fun userEditBeatsRemoteListAndSurvivesRestart() {
        install("com.radio", "Radio")
        install("com.music", "Music")
        remoteApps("com.radio")
        var c = openApps()
        assertEquals(listOf("Music=false", "Radio=true"), c.get().rows())
        // Unchecking Radio by hand saves it as user-edited.
        c.get().findViewById<RecyclerView>(R.id.rv_apps_list).getChildAt(1).performClick()
        assertEquals(listOf("Music=false", "Radio=false"), c.get().rows())
        // After the screen is destroyed, the remote list adds com.music. On reopening, Music
        // follows the remote list, while Radio keeps the user's choice.
        c.pause().stop().destroy()
        remoteApps("com.radio", "com.music")
        c = openApps()
        assertEquals(listOf("Music=true", "Radio=false"), c.get().rows())
    }
}

/*
 * Starts the splash screen on its own and checks its timed hand-off by advancing main-looper time
 * by hand. At 2900 ms nothing is started; at 3000 ms MainActivity is, and the remote-config map
 * and stored apps list hold their default values. The second case leaves the splash after 1000 ms
 * and runs well past that mark to show that no start is left pending.
 */
package evbetra.app.speakerlouder90

import evbetra.app.speakerlouder90.activities.MainActivity
import evbetra.app.speakerlouder90.activities.SplashActivity
import evbetra.app.speakerlouder90.utils.FirebaseConstants
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun splashOpensMainAfterThreeSecondsWithRemoteConfigDefaults() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS)
        assertEquals(null, shadowOf(splash).peekNextStartedActivity())
        // Together with the check at 2900 ms, this pins the start to after 2900 ms and no later
        // than 3000 ms.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertEquals(5, FirebaseConstants.remoteConfigMap["ad_button_click"])
        assertEquals(5, FirebaseConstants.remoteConfigMap["ad_screen_open"])
        assertEquals("{\"list\":[]}", ApplicationGlobal.instance.sharedPrefManager.getString("remote_config_apps_list"))
        Robolectric.buildActivity(MainActivity::class.java, next).setup()
    }

    @Test
    fun backOnTheSplashWithinThreeSecondsOpensNothing() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS)
        splash.get().onBackPressed()
        // The activity is destroyed before the remaining time runs, so back or teardown must stop
        // the start that was posted earlier.
        splash.pause().stop().destroy()
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS)
        assertEquals(null, shadowOf(splash.get()).peekNextStartedActivity())
    }
}

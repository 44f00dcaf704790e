/*
 * Checks that an uncaught exception leads to the crash screen of the CustomActivityOnCrash
 * library. The test creates the library's init provider, which replaces the default
 * uncaught-exception handler, then throws into that handler directly. A security manager turns the
 * handler's process exit into an exception, and the finally block restores both the security
 * manager and the previous handler so later tests run normally.
 */
package evbetra.app.speakerlouder90

import cat.ereza.customactivityoncrash.activity.DefaultErrorActivity
import cat.ereza.customactivityoncrash.provider.CaocInitProvider
import evbetra.app.speakerlouder90.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.security.Permission

@RunWith(RobolectricTestRunner::class)
class CrashScreenTest : AppTest() {

    @Test
    @Suppress("DEPRECATION", "removal")
    fun anUncaughtCrashOpensTheCrashScreen() {
        skipPermissionPrompts()
        // Android creates the manifest's providers at process start; Robolectric leaves that to its caller.
        val appHandler = Thread.getDefaultUncaughtExceptionHandler()
        // Creating the provider installs the library's handler in place of the one saved above.
        Robolectric.setupContentProvider(CaocInitProvider::class.java)
        val main = launch(MainActivity::class.java).get()
        // The crash handler ends the process after opening its screen; here the test's JVM must live on.
        System.setSecurityManager(object : SecurityManager() {
            // Every other permission check passes, so only an exit is stopped.
            override fun checkPermission(perm: Permission?) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        try {
            // Calls the installed handler as the runtime would for an uncaught exception on this
            // thread.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("crash"))
        } catch (expected: SecurityException) {
        } finally {
            System.setSecurityManager(null)
            Thread.setDefaultUncaughtExceptionHandler(appHandler)
        }
        // The handler starts DefaultErrorActivity and finishes the open MainActivity.
        val crashScreen = shadowOf(app).nextStartedActivity
        assertEquals(DefaultErrorActivity::class.java.name, crashScreen.component?.className)
        assertTrue(main.isFinishing)
    }
}

/*
 * Shows the splash layout, then waits three seconds on the main thread before starting
 * MainActivity and finishing itself. The launched job is kept so that destroying the activity
 * early cancels the hand-off.
 */
package evbetra.app.speakerlouder90.activities

import android.content.Intent
import android.os.Bundle
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.utils.IAPBaseActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SplashActivity : IAPBaseActivity() {
    /**
     * Stays null until onCreate runs, and is kept only so onDestroy can cancel the delayed launch.
     */
    private var splashJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        className = SplashActivity::class.java.simpleName
        log("onCreate")
        setContentView(R.layout.activity_splash)

        // Show the splash screen for 3 seconds, then open the main screen
        splashJob = GlobalScope.launch(Dispatchers.Main){
            delay(3000)
            withContext(Dispatchers.Main){
                log("onCreate : after 3000 millis")
                startActivity(Intent(this@SplashActivity, MainActivity::class.java))
                finish()
            }
        }
    }

    override fun onDestroy() {
        // Cancelling before super stops a destroyed splash from still opening MainActivity when
        // the user leaves within the delay.
        splashJob?.cancel()
        super.onDestroy()
    }
}

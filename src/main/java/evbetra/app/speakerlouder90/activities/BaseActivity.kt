/*
 * Base for activities that share the Application's preference and ad helpers and need a log that
 * goes to both logcat and Crashlytics.
 */
package evbetra.app.speakerlouder90.activities

import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

import evbetra.app.speakerlouder90.ApplicationGlobal

open class BaseActivity : AppCompatActivity() {
    val sharedPrefManager by lazy { ApplicationGlobal.instance.sharedPrefManager }
    val adMobManager by lazy { ApplicationGlobal.instance.adMobManager }
    /**
     * Subclasses can overwrite this so that their log lines carry their own tag.
     */
    var className = "BaseActivity"

    fun log(msg: String, e: Throwable? = null) {
        Log.e(className, msg, e)
        ApplicationGlobal.instance.firebaseCrashlytics.log("E/$className: $msg")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}

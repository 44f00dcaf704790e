/*
 * Base fragment that gives subclasses one logging call, sending each message to the Android error
 * log and to Crashlytics, tagged with className.
 */
package evbetra.app.speakerlouder90.fragments

import android.util.Log
import androidx.fragment.app.Fragment
import evbetra.app.speakerlouder90.ApplicationGlobal

open class BaseFragment : Fragment() {
    var className: String = "BaseFragment"

    //logging
    fun log(msg: String, e: Throwable? = null) {
        Log.e(className, msg, e)
        ApplicationGlobal.instance
            .firebaseCrashlytics.log("E/$className: $msg")
    }
}

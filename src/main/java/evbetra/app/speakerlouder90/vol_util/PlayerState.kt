/*
 * Attaches the fragment to the first active media session, but only when the app has
 * notification-listener access. playerState stores this app's listener component on the fragment
 * and checks access through isEnabled. With access, it registers the fragment's callback, keeps
 * the session's transport controls and then calls success. Without access it calls
 * checkNotification. When no session is active, success is not called.
 */
package evbetra.app.speakerlouder90.vol_util

import android.content.ComponentName
import android.provider.Settings
import android.text.TextUtils
import evbetra.app.speakerlouder90.activities.MainActivity
import evbetra.app.speakerlouder90.fragments.AdvanceFragment
import evbetra.app.speakerlouder90.service.NotificationListener

fun playerState(fragment: AdvanceFragment, success: () -> Unit) = fragment.run {
    context?.let {

        // getActiveSessions needs the component of an enabled notification listener, so this is
        // set before the query.
        componentsName = ComponentName(it, NotificationListener::class.java)
        if (isEnabled()) {
            // The host activity must be MainActivity, or this cast throws.
            val mainActivity = activity as MainActivity
            val activeSessions = mainActivity.mediaSessionManager.getActiveSessions(componentsName)
            if (activeSessions.size > 0) {
                mediaController = activeSessions[0]
                mediaController?.registerCallback(mediaCallBack)
                transportControls = mediaController?.transportControls
                success()
            }
        } else {
            checkNotification()
        }
    }
}

// True when this app is listed among the enabled notification listeners.
private fun AdvanceFragment.isEnabled(): Boolean {
    val pkgName = context?.packageName
    // The setting holds flattened component names joined by colons, such as "pkg/Cls:other/Cls2".
    val flat = Settings.Secure.getString(context?.contentResolver, "enabled_notification_listeners")
    if (!flat.isNullOrEmpty()) {
        val names = flat.split(":")


        for (name in names) {
            val cn = ComponentName.unflattenFromString(name)
            if (cn != null) {
                // Matching is by package only, so any listener from this package counts.
                if (TextUtils.equals(pkgName, cn.packageName)) {
                    return true
                }
            }
        }
    }
    return false
}

private fun AdvanceFragment.checkNotification() {
}

// Small working replacement for AppRater (not served here): counts launches and, after enough launches
// and days, asks the user once to rate the app in the store.
package org.codechimp.apprater

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

object AppRater {

    private const val PREFS_NAME = "apprater"
    private const val KEY_LAUNCH_COUNT = "launch_count"
    private const val KEY_FIRST_LAUNCH = "date_firstlaunch"
    private const val KEY_DONT_SHOW = "dontshowagain"

    private const val LAUNCHES_UNTIL_PROMPT = 7
    private const val DAYS_UNTIL_PROMPT = 3
    private const val DAY_MILLIS = 24L * 60 * 60 * 1000

    @JvmStatic
    fun app_launched(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        if (prefs.getBoolean(KEY_DONT_SHOW, false)) return

        val now = System.currentTimeMillis()
        val launchCount = prefs.getLong(KEY_LAUNCH_COUNT, 0) + 1
        var firstLaunch = prefs.getLong(KEY_FIRST_LAUNCH, 0)
        val editor = prefs.edit().putLong(KEY_LAUNCH_COUNT, launchCount)
        if (firstLaunch == 0L) {
            firstLaunch = now
            editor.putLong(KEY_FIRST_LAUNCH, firstLaunch)
        }
        editor.apply()

        if (launchCount >= LAUNCHES_UNTIL_PROMPT && now - firstLaunch >= DAYS_UNTIL_PROMPT * DAY_MILLIS) {
            if (context is Activity && !context.isFinishing) showRateDialog(context)
        }
    }

    private fun showRateDialog(activity: Activity) {
        val prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val appName = activity.applicationInfo.loadLabel(activity.packageManager).toString()
        AlertDialog.Builder(activity)
            .setTitle("Rate $appName")
            .setMessage("If you enjoy using $appName, please take a moment to rate it. Thanks for your support!")
            .setPositiveButton("Rate") { _, _ ->
                prefs.edit().putBoolean(KEY_DONT_SHOW, true).apply()
                openStore(activity)
            }
            .setNeutralButton("Later") { _, _ ->
                prefs.edit().putLong(KEY_LAUNCH_COUNT, 0).apply()
            }
            .setNegativeButton("No thanks") { _, _ ->
                prefs.edit().putBoolean(KEY_DONT_SHOW, true).apply()
            }
            .show()
    }

    private fun openStore(activity: Activity) {
        val pkg = activity.packageName
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$pkg")))
        } catch (e: ActivityNotFoundException) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$pkg")))
        }
    }
}

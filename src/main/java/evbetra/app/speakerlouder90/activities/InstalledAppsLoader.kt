/*
 * Builds a sorted list of launchable installed apps, each merged with the exclusion state saved in
 * the activity's session store. It fills both screen lists on the Main dispatcher, saves the list
 * back, then posts a completion runnable to the UI thread.
 */
package evbetra.app.speakerlouder90.activities

import android.content.pm.PackageManager
import evbetra.app.speakerlouder90.models.InstalledApps
import evbetra.app.speakerlouder90.utils.CommonFunc
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Rebuilds the installed apps list, restoring the saved exclusion state for each launchable app,
 * hands it to the screen's lists on the UI thread, stores it and then posts the completion there.
 */
internal class InstalledAppsLoader(
    val activity: ExcludeAppsActivity
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val appsList = ArrayList<InstalledApps>()
        // Falls back to an empty list when the session manager or the saved list is absent.
        val listApps: ArrayList<InstalledApps> = activity.mSessionManager
            ?.getListObject("exclude_list", InstalledApps::class.java)
            ?: ArrayList()
        val remoteAppsList = activity.mSessionManager?.getString("remote_config_apps_list")
        val packageManager = activity.packageManager
        for (packageInfo in packageManager.getInstalledApplications(PackageManager.GET_META_DATA)) {
            val appLabel = packageManager.getApplicationLabel(packageInfo).toString()
            // Skips entries without a package name, this app itself, and apps with no launch
            // intent, so only other launchable apps are listed.
            val packageEntry = packageInfo.packageName ?: continue
            if (packageEntry == activity.packageName) continue
            if (packageManager.getLaunchIntentForPackage(packageEntry) == null) continue
            appsList.add(
                InstalledApps(
                    appLabel,
                    packageEntry,
                    CommonFunc.getState(packageEntry, listApps, remoteAppsList!!),
                    activity.getUserEdited(packageEntry, listApps)
                )
            )
        }
        appsList.sortWith(AppNameComparator)
        // Both lists are rewritten on the Main dispatcher, and the filtered list starts out equal
        // to the full list.
        withContext(Dispatchers.Main) {
            activity.appsListFull.clear()
            activity.appsListFull.addAll(appsList)
            activity.appsListFilter.clear()
            activity.appsListFilter.addAll(appsList)
        }
        // Saved under the same key it was loaded from.
        activity.mSessionManager?.putListObject("exclude_list", appsList)
        activity.runOnUiThread(InstalledAppsLoadedRunnable(this))
    }
}

package evbetra.app.speakerlouder90.activities

import android.content.pm.PackageManager
import evbetra.app.speakerlouder90.models.InstalledApps
import evbetra.app.speakerlouder90.utils.CommonFunc
import kotlinx.coroutines.CoroutineScope

/**
 * Rebuilds the installed apps list, restoring the saved exclusion state for each launchable app,
 * stores the result and then posts the completion back to the UI thread.
 */
internal class ExcludeAppsActivityGetAllInstalledAppsClosure(
    val activity: ExcludeAppsActivity
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        activity.appsListFull.clear()
        val listApps: ArrayList<InstalledApps> = activity.mSessionManager
            ?.getListObject("exclude_list", InstalledApps::class.java) as? ArrayList<InstalledApps>
            ?: ArrayList()
        val remoteAppsList = activity.mSessionManager?.getString("remote_config_apps_list")
        val packageManager = activity.packageManager
        for (packageInfo in packageManager.getInstalledApplications(PackageManager.GET_META_DATA)) {
            val appLabel = packageManager.getApplicationLabel(packageInfo) as String
            val packageEntry = packageInfo.packageName ?: continue
            if (packageEntry == activity.packageName) continue
            if (packageManager.getLaunchIntentForPackage(packageEntry) == null) continue
            activity.appsListFull.add(
                InstalledApps(
                    appLabel,
                    packageEntry,
                    CommonFunc.getState(packageEntry, listApps, remoteAppsList!!),
                    activity.getUserEdited(packageEntry, listApps)
                )
            )
        }
        activity.appsListFull.sortWith(ExcludeAppsActivityGetAllInstalledAppsClosure1x1)
        activity.appsListFilter.clear()
        activity.appsListFilter.addAll(activity.appsListFull)
        activity.mSessionManager?.putListObject("exclude_list", activity.appsListFull as ArrayList<Any>)
        activity.runOnUiThread(ExcludeAppsActivityGetAllInstalledAppsClosure1x2(this))
    }
}

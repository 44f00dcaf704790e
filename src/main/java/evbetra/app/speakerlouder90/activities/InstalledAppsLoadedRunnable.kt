/*
 * Refreshes the activity's list, dismisses its progress dialog if it is showing and the activity
 * isn't finishing, then resyncs select-all.
 */
package evbetra.app.speakerlouder90.activities

internal class InstalledAppsLoadedRunnable(private val loader: InstalledAppsLoader) : Runnable {
    override fun run() {
        loader.activity.apply {
            installedAppsAdapter?.notifyDataSetChanged()
            if (loadingProgress!!.isShowing && !isFinishing)
                loadingProgress?.dismiss()
            updateSelectAllCheckBox()
        }
    }
}

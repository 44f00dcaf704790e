package evbetra.app.speakerlouder90.activities

internal class ExcludeAppsActivityGetAllInstalledAppsClosure1x2(private val closure: ExcludeAppsActivityGetAllInstalledAppsClosure) : Runnable {
    override fun run() {
        closure.activity.apply {
            installedAppsAdapter?.notifyDataSetChanged()
            if (adProgress!!.isShowing && !isFinishing)
                adProgress?.dismiss()
            updateSelectAllCheckBox()
        }
    }
}

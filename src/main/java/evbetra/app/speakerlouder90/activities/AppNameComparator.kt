/*
 * Orders InstalledApps by appName with String.compareTo, which is case-sensitive, so "Zoo" sorts
 * before "apple".
 */
package evbetra.app.speakerlouder90.activities

import evbetra.app.speakerlouder90.models.InstalledApps

internal object AppNameComparator : Comparator<InstalledApps> {
    override fun compare(app1: InstalledApps, app2: InstalledApps): Int {
        return app1.appName.compareTo(app2.appName)
    }
}

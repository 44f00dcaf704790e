/*
 * Holds one app's display name and package name, plus two mutable flags.
 */
package evbetra.app.speakerlouder90.models

data class InstalledApps(
    val appName: String,
    val packageName: String,
    var state: Boolean,
    var isUserEdited: Boolean
)

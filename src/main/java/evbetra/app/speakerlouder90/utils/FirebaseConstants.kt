/*
 * Remote config key names and a shared map of fetched values, which CommonFunc reads for its ad
 * thresholds.
 */
package evbetra.app.speakerlouder90.utils

import java.util.HashMap

object FirebaseConstants {
    const val KEY_FLOATING_WIDGET_APPS = "floating_widget_apps"
    const val KEY_SCREEN_OPEN_COUNT = "ad_screen_open"
    const val KEY_BUTTON_CLICK_COUNT = "ad_button_click"
    val remoteConfigMap: HashMap<String, Any> = HashMap()
}

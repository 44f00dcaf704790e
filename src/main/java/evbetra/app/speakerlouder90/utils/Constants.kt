/*
 * Notification identifiers, plus two process-wide counters that CommonFunc increments and resets
 * when pacing interstitial ads.
 */
package evbetra.app.speakerlouder90.utils

object Constants {

    const val CHANNEL_ID = "my_channel_01"
    const val NOTIFICATION_ID = 8
    const val NOTIFICATION_ICON_AUTO = 0
    const val NOTIFICATION_ICON_ALWAYS = 1
    var CURRENT_SCREEN_OPEN_COUNT = 0
    var CURRENT_BUTTON_CLICK_COUNT = 0

}

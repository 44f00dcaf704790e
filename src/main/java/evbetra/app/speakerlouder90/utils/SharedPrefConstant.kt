/*
 * Gathers the string keys under which the app stores settings such as boost levels, equalizer
 * bands, permission prompts and premium status. IAPBaseActivity writes IS_PREMIUM and
 * PREMIUM_PRICE. Each key has to stay unique, because two constants sharing one value would read
 * and write the same stored entry.
 */
package evbetra.app.speakerlouder90.utils

@Suppress("unused")
object SharedPrefConstant {

    // session

    const val DEFAULT_FILE_NAME = "app_session"
    const val FLOATING_BUBBLE_X_STATE = "xbutton"
    const val FLOATING_BUBBLE_Y_STATE = "ybutton"
    /**
     * Stores the premium flag, and PREMIUM_PRICE stores the price text returned for the lifetime
     * SKU.
     */
    const val IS_PREMIUM = "premiumpass"
    const val PREMIUM_PRICE = "passPrice"
    const val BOOST_VALUE = "boost_value_per"
    const val BOOST_MAXIMUM_VALUE = "boost_limit_per"
    const val BOOST_STATE= "boost_state"
    const val EXCLUDED_APPS_LIST= "exclude_list"
    const val FIREBASE_APPS_LIST= "remote_config_apps_list"
    const val NOTIFICATION_PERMISSION_SHOW= "show_permission"
    const val ACCESSIBILITY_PERMISSION_SHOW= "accessibility_permission"
    const val OVERLAY_PERMISSION_SHOW= "overlay_permission"
    const val NOTIFICATION_ICON_MODE= "notification_icon_mode"
    const val REWARD_END_TIME= "reward_end_time"
    const val SOFT_BOOST= "soft_boost"
    const val IS_BASIC = "is_basic"
    const val FLOATING_WIDGET_STATE= "floating_widget_state"
    const val EQUALIZER_STATE= "equalizer_state"
    const val EQUALIZER_1= "equalizer_1"
    const val EQUALIZER_2= "equalizer_2"
    const val EQUALIZER_3= "equalizer_3"
    const val EQUALIZER_4= "equalizer_4"
    const val EQUALIZER_5= "equalizer_5"

    const val DEFAULT_EQ_1= "default_equalizer_1"
    const val DEFAULT_EQ_2= "default_equalizer_2"
    const val DEFAULT_EQ_3= "default_equalizer_3"
    const val DEFAULT_EQ_4= "default_equalizer_4"
    const val DEFAULT_EQ_5= "default_equalizer_5"
}

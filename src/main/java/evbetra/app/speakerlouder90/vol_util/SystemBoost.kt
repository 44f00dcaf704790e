/*
 * Keeps a boost on/off flag, a boost percentage and a limit in shared preferences; nothing here
 * touches audio. isMute is true only when the flag is stored as false, and currentBoostPercentage
 * reads 0 while muted. With a null manager, writes are skipped and reads give not muted and 0.
 */
package evbetra.app.speakerlouder90.vol_util

import evbetra.app.speakerlouder90.utils.SharedPrefManager

class SystemBoost(private val sharedPrefManager: SharedPrefManager?) {
    private val boostKey = "boost_state" //boolean
    private val boostValueKey = "boost_value_per"
    private val boostLimitKey = "boost_limit_per"

    val isMute: Boolean get() = sharedPrefManager?.getBoolean(boostKey, true) == false

    fun mute() {
        sharedPrefManager?.putBoolean(boostKey, false)
    }

    fun unMute() {
        if (sharedPrefManager != null) {
            sharedPrefManager.putBoolean(boostKey, true)
         }
    }

    // Values above the stored limit are ignored.
    fun changeBoost(boostPercentage: Int) {
        // The limit falls back to 100, so 120 is dropped while 100 is stored; values below zero
        // pass.
        if (boostPercentage <= sharedPrefManager?.getInt(boostLimitKey, 100)?:100)
            sharedPrefManager?.putInt(boostValueKey, (boostPercentage))
    }

    val currentBoostPercentage: Int get() = if (isMute) 0 else sharedPrefManager?.getInt(boostValueKey, 0)?:0

}

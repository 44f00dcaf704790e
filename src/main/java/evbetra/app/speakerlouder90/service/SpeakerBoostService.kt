/*
 * Runs a service that applies a loudness boost on audio session 0 and band levels to the equalizer
 * held in SystemEq, and keeps a status notification up to date. onCreate attaches the enhancer,
 * registers a preference listener and applies the stored settings. After that, each change to a
 * watched preference key re-applies the boost, the equalizer or the notification. Every boost
 * update rebuilds the notification and calls startForeground again, so the service first enters
 * the foreground through the updateBoost in onCreate. onDestroy disables and releases both effects
 * and unregisters the listener.
 */
package evbetra.app.speakerlouder90.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.audiofx.Equalizer
import android.media.audiofx.LoudnessEnhancer
import android.os.Build
import android.os.IBinder
import android.util.Log

import com.google.firebase.crashlytics.FirebaseCrashlytics

import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.activities.MainActivity
import evbetra.app.speakerlouder90.utils.Constants
import evbetra.app.speakerlouder90.utils.SharedPrefManager
import evbetra.app.speakerlouder90.vol_util.SystemBoost
import evbetra.app.speakerlouder90.vol_util.SystemEq

class SpeakerBoostService : Service() {

    private val TAG = SpeakerBoostService::class.java.simpleName

    /**
     * Writes each message to Logcat at error level, with the throwable when one is given, and also
     * as a Crashlytics breadcrumb.
     */
    private fun log(log: String, e: Throwable? = null) {
        Log.e(TAG, log, e)
        FirebaseCrashlytics.getInstance().log("E/${TAG}: $log")
    }

    companion object {
        /**
         * Scales the stored boost percentage into the value passed to setTargetGain; a percentage
         * of 5 becomes 500.
         */
        private const val BOOST_MULTIPLE = 1 * 100
    }

    /**
     * Holds the same object as SystemEq.equalizer, and onDestroy clears both together.
     */
    private var equalizer: Equalizer? = null

    private var loudnessEnhancer: LoudnessEnhancer? = null

    private val sharedPrefManager: SharedPrefManager by lazy { SharedPrefManager(this) }

    private val systemBoost: SystemBoost by lazy { SystemBoost(sharedPrefManager) }

    private val systemEq: SystemEq by lazy { SystemEq(sharedPrefManager) }

    /**
     * Keys are matched as literal strings, so renaming a preference key stops it from triggering
     * updates. Boost keys re-apply the gain, equalizer keys re-apply the band levels, and the icon
     * mode only rebuilds the notification.
     */
    private val sharedPrefListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            when (key) {
                "boost_state" -> {
                    updateBoost()
                }
                "boost_value_per" -> {
                    updateBoost()
                }
                "boost_limit_per" -> {
                    updateBoost()
                }
                "equalizer_state" -> {
                    updateEqualizer()
                }
                "equalizer_1" -> {
                    updateEqualizer()
                }
                "equalizer_2" -> {
                    updateEqualizer()
                }
                "equalizer_3" -> {
                    updateEqualizer()
                }
                "equalizer_4" -> {
                    updateEqualizer()
                }
                "equalizer_5" -> {
                    updateEqualizer()
                }
                "notification_icon_mode" -> {
                    setUpNotification()
                }
            }

        }

    override fun onBind(intent: Intent): IBinder? {
        log("onBind")
        return null
    }

    override fun onCreate() {
        log("onCreate")
        // Paired with removeListener in onDestroy; without it, preference edits would not reach
        // the running effects.
        sharedPrefManager.setListener(sharedPrefListener)

        try {
            // Session 0 attaches the enhancer to the global output mix. If construction throws,
            // the field stays null and the safe call in updateBoost sets no gain.
            loudnessEnhancer = LoudnessEnhancer(0)
            if (loudnessEnhancer != null) {
                if (!loudnessEnhancer!!.enabled) {
                    loudnessEnhancer?.enabled = true
                }
            }
        } catch (e: Exception) {
            log("onCreate : LoudnessEnhancer", e)
        }

        // The let only forces the lazy systemEq to be constructed before the companion's equalizer
        // is read.
        equalizer = systemEq.let { SystemEq.equalizer }

        // Applies the stored settings once at start; updateBoost also posts the foreground
        // notification.
        updateBoost()
        updateEqualizer()
    }

    override fun onDestroy() {
        log("onDestroy")

        try {
            loudnessEnhancer?.enabled = false
            loudnessEnhancer?.release()
            loudnessEnhancer = null

            equalizer?.enabled = false
            equalizer?.release()
            equalizer = null
            // Cleared so that a later service instance does not pick up an Equalizer that has
            // already been released.
            SystemEq.equalizer = null

            sharedPrefManager.removeListener(sharedPrefListener)
        } catch (e: Exception) {
        }
        // Runs even if a release step above threw, and removes the notification as the service
        // stops.
        stopForeground(true)
        super.onDestroy()
    }

    private fun updateBoost() {
        log("updateBoost")
        try {
            // Example: a percentage of 3 gives 300, which LoudnessEnhancer treats as 300 millibels
            // (3 dB) of gain. Errors are swallowed, so the notification is still refreshed
            // afterwards.
            val level = (systemBoost.currentBoostPercentage * BOOST_MULTIPLE)
            loudnessEnhancer?.setTargetGain(level)
        } catch (e: Exception) {
        }

        setUpNotification()
    }

    private fun updateEqualizer() {
        try {
            // Bands are written only when the effect is already enabled, because this method never
            // enables it. Each stored value is offset by rangeLow; for example, eq1 of 1200 with
            // rangeLow of -1500 sets band 0 to -300. Bands past index 4 are left unchanged.
            if (equalizer != null && equalizer!!.enabled) {
                for (band in 0 until systemEq.bands) {
                    when (band) {
                        0 -> {
                            equalizer?.setBandLevel(
                                0,
                                (systemEq.eq1 + systemEq.rangeLow).toShort()
                            )
                        }
                        1 -> {
                            equalizer?.setBandLevel(
                                1,
                                (systemEq.eq2 + systemEq.rangeLow).toShort()
                            )
                        }
                        2 -> {
                            equalizer?.setBandLevel(
                                2,
                                (systemEq.eq3 + systemEq.rangeLow).toShort()
                            )
                        }
                        3 -> {
                            equalizer?.setBandLevel(
                                3,
                                (systemEq.eq4 + systemEq.rangeLow).toShort()
                            )
                        }
                        4 -> {
                            equalizer?.setBandLevel(
                                4,
                                (systemEq.eq5 + systemEq.rangeLow).toShort()
                            )
                        }
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    private fun setUpNotification() {
        log("startServiceContent")

        // The PendingIntent to launch our activity if the user selects this notification
        val contentIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            ), 0
        )
        val notificationIconMode = sharedPrefManager.getInt(
            "notification_icon_mode",
            Constants.NOTIFICATION_ICON_ALWAYS
        )
        // Only the auto mode switches icons: muted or a boost of 0 or less shows the off icon,
        // while the default always mode keeps the on icon.
        val icon = if ((systemBoost.isMute || systemBoost.currentBoostPercentage <= 0) && notificationIconMode == Constants.NOTIFICATION_ICON_AUTO) {
            R.drawable.ic_boost_off
        } else {
            R.drawable.ic_boost_on
        }

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager


        // Notification channels exist only from Android 8.0 on
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is recreated on every call, using the same ID each time.
            val channel = NotificationChannel(
                Constants.CHANNEL_ID,
                getString(R.string.notification_name),
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = getString(R.string.notification_desc)
                enableLights(true)
                setShowBadge(false)
                lightColor = getColor(R.color.colorPrimary)
                enableVibration(true)
                vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
            }

            notificationManager.createNotificationChannel(channel)
            Notification.Builder(this, Constants.CHANNEL_ID)
        } else {
            Notification.Builder(this)
        }

        val notification = builder.setContentTitle(getString(R.string.app_name))
            .setSmallIcon(icon)
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .build()

        try {
            // Called on every update with the same ID, which replaces the notification already
            // shown; a failure is only logged.
            startForeground(Constants.NOTIFICATION_ID, notification)
        } catch (e: Exception) {
            log("startServiceContent : startForeground", e)
        }
    }
}

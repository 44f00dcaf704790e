/*
 * Sets up process-wide services when the app starts and holds lazily created helpers that other
 * code reaches through the static instance. onCreate initializes Firebase, stores itself in
 * instance, configures the crash screen and push messaging, then starts an asynchronous remote
 * config fetch. When that fetch completes, its values are copied into
 * FirebaseConstants.remoteConfigMap and the app list is also saved to preferences. systemBoost and
 * systemEq both build on sharedPrefManager, so the first access to either one also creates it.
 */
package evbetra.app.speakerlouder90

import android.app.Application
import android.util.Log

import androidx.work.Configuration

import cat.ereza.customactivityoncrash.config.CaocConfig

import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.onesignal.OneSignal

import evbetra.app.speakerlouder90.utils.AdMobManager
import evbetra.app.speakerlouder90.utils.FirebaseConstants
import evbetra.app.speakerlouder90.utils.SharedPrefManager
import evbetra.app.speakerlouder90.vol_util.SystemBoost
import evbetra.app.speakerlouder90.vol_util.SystemEq
import evbetra.app.speakerlouder90.vol_util.SystemVol

class ApplicationGlobal : Application(), Configuration.Provider {
    val firebaseCrashlytics: FirebaseCrashlytics by lazy { FirebaseCrashlytics.getInstance() }
    val sharedPrefManager by lazy { SharedPrefManager(this) }
    val adMobManager by lazy { AdMobManager(this) }
    val systemVolume by lazy { SystemVol(this) }
    val systemBoost by lazy { SystemBoost(sharedPrefManager) }
    val systemEq by lazy { SystemEq(sharedPrefManager) }


    companion object {
        /**
         * Assigned in onCreate, so reading it before the Application is created throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: ApplicationGlobal
    }

    private fun log(msg: String, e: Throwable? = null) {
        Log.e("ApplicationGlobal", msg, e)
        FirebaseCrashlytics.getInstance().log("E/ApplicationGlobal: $msg")
    }

    override fun onCreate() {
        super.onCreate()
        // Runs before the first log() call because log() uses the Crashlytics instance, which
        // needs the default Firebase app.
        FirebaseApp.initializeApp(this)
        log("onCreate")
        instance = this
        initCustomCrash()
        setUpOnesignal()
        getFirebaseRemoteConfig()
    }

    override fun getWorkManagerConfiguration(): Configuration {
        log("getWorkManagerConfiguration")
        return Configuration.Builder().setMinimumLoggingLevel(
            Log.INFO
        ).build()
    }

    private fun initCustomCrash() {
        log("initCustomCrash")
        // In silent background mode, a crash that happens while the app is in the background does
        // not open the error activity.
        CaocConfig.Builder.create()
            .backgroundMode(CaocConfig.BACKGROUND_MODE_SILENT)
            .showErrorDetails(true)
            .trackActivities(true)
            .apply()
    }

    private fun setUpOnesignal() {
        log("setUpOnesignal")
        // The first level controls logcat output and the second controls on-screen alerts, so only
        // logcat gets verbose output.
        OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE)
        OneSignal.initWithContext(this)
        OneSignal.setAppId("YOUR_ONESIGNAL_APP_ID")
    }

    private fun getFirebaseRemoteConfig() {
        log("getFirebaseRemoteConfig")
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        remoteConfig.setConfigSettingsAsync(FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(3600).build())
        remoteConfig.setDefaultsAsync(R.xml.firebase_remote_config_defaults)
        // The listener runs on failure as well, and then the getters return the activated values
        // or the XML defaults.
        remoteConfig.fetchAndActivate().addOnCompleteListener {
            log("getFirebaseRemoteConfig : addOnCompleteListener : isSuccessful = ${it.isSuccessful}")
            // The long is narrowed to Int, so values outside the Int range wrap around.
            FirebaseConstants.remoteConfigMap["ad_button_click"] =
                remoteConfig.getLong("ad_button_click").toInt()
            FirebaseConstants.remoteConfigMap["ad_screen_open"] =
                remoteConfig.getLong("ad_screen_open").toInt()
            FirebaseConstants.remoteConfigMap["floating_widget_apps"] =
                remoteConfig.getString("floating_widget_apps")
            // The cast always succeeds because the map entry was just filled from getString.
            sharedPrefManager.putString("remote_config_apps_list",
                FirebaseConstants.remoteConfigMap["floating_widget_apps"] as String)
            log("getFirebaseRemoteConfig : valuesMap = ${FirebaseConstants.remoteConfigMap}")
        }
    }
}

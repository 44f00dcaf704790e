// Stand-in for Firebase Remote Config (not served here): answers from the defaults XML given to
// setDefaultsAsync; fetchAndActivate completes unsuccessfully (no server here).
package com.google.firebase.remoteconfig

import org.xmlpull.v1.XmlPullParser

import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp

class FirebaseRemoteConfig private constructor() {
    private var defaults: Map<String, String> = emptyMap()

    /**
     * The settings are ignored in this stub, unlike Firebase, which applies them to later fetches.
     */
    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void?> = Task.success(null)

    /** Reads Firebase's defaults format: <defaultsMap><entry><key>k</key><value>v</value></entry>...</defaultsMap>. */
    fun setDefaultsAsync(resourceId: Int): Task<Void?> {
        val parsed = HashMap<String, String>()
        FirebaseApp.getInstance().applicationContext.resources.getXml(resourceId).use { parser ->
            var tag: String? = null
            var key: String? = null
            var value: String? = null
            var event = parser.eventType
            while (event != XmlPullParser.END_DOCUMENT) {
                when (event) {
                    XmlPullParser.START_TAG -> tag = parser.name
                    XmlPullParser.TEXT -> when (tag) {
                        "key" -> key = parser.text
                        "value" -> value = parser.text
                    }
                    XmlPullParser.END_TAG -> {
                        if (parser.name == "entry") {
                            if (key != null) parsed[key] = value ?: ""
                            key = null
                            value = null
                        }
                        tag = null
                    }
                }
                event = parser.next()
            }
        }
        defaults = parsed
        return Task.success(null)
    }

    fun fetchAndActivate(): Task<Boolean> = Task.failure()

    /**
     * A value that is not a whole number gives 0 here, whereas Firebase's getLong throws
     * IllegalArgumentException.
     */
    fun getLong(key: String): Long = defaults[key]?.trim()?.toLongOrNull() ?: 0L

    fun getString(key: String): String = defaults[key] ?: ""

    companion object {
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = instance
    }
}

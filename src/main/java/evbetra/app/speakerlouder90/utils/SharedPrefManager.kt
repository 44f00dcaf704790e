/*
 * Wraps one private SharedPreferences file in typed getters and setters, and stores lists as JSON
 * through Gson. Every put ends with apply(), so the value is visible in memory at once and written
 * to disk in the background. Listeners registered here hear about changes to that same file only.
 */
package evbetra.app.speakerlouder90.utils

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson
import com.google.gson.JsonParser

/**
 * The app's preferences, all kept in the "app_session" file (SharedPrefConstant.DEFAULT_FILE_NAME).
 * Lists are stored as JSON.
 */
class SharedPrefManager(context: Context) {
    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences(SharedPrefConstant.DEFAULT_FILE_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    fun contain(key: String): Boolean = sharedPreferences.contains(key)

    fun getBoolean(key: String, defaultValue: Boolean = false): Boolean = sharedPreferences.getBoolean(key, defaultValue)

    fun putBoolean(key: String, value: Boolean) = sharedPreferences.edit().putBoolean(key, value).apply()

    fun getInt(key: String, defaultValue: Int = 0): Int = sharedPreferences.getInt(key, defaultValue)

    fun putInt(key: String, value: Int) = sharedPreferences.edit().putInt(key, value).apply()

    fun getLong(key: String, defaultValue: Long = 0L): Long = sharedPreferences.getLong(key, defaultValue)

    fun putLong(key: String, value: Long) = sharedPreferences.edit().putLong(key, value).apply()

    fun getString(key: String, defaultValue: String = ""): String = sharedPreferences.getString(key, defaultValue) ?: defaultValue

    fun putString(key: String, value: String) = sharedPreferences.edit().putString(key, value).apply()

    fun <T> getListObject(key: String, type: Class<T>): ArrayList<T> {
        val list = ArrayList<T>()
        // A missing key gives an empty list. A non-string value stored under the key makes
        // getString throw ClassCastException.
        val json = sharedPreferences.getString(key, null) ?: return list
        // Each array element is decoded on its own into the given class, which works around
        // generic erasure. A stored value that is not a JSON array makes asJsonArray throw
        // IllegalStateException.
        JsonParser.parseString(json).asJsonArray.forEach { list.add(gson.fromJson(it, type)) }
        return list
    }

    /**
     * Elements are written with their runtime classes, so they read back correctly only when
     * getListObject is given a matching class.
     */
    fun putListObject(key: String, list: List<Any>) = sharedPreferences.edit().putString(key, gson.toJson(list)).apply()

    /**
     * SharedPreferences holds its listeners only weakly, so the caller must keep a strong
     * reference or callbacks silently stop.
     */
    fun setListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) =
        sharedPreferences.registerOnSharedPreferenceChangeListener(listener)

    fun removeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) =
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(listener)
}

/*
 * Shared helpers for activities: opening the store page and a mail composer, dialogs, icon
 * tinting, list dividers, a running-service check, interstitial ad pacing, and per-package enabled
 * state. The two showInterstitial methods read counters held in Constants and thresholds from
 * FirebaseConstants.remoteConfigMap, pass them through interstitialClickCount, and write the
 * result back. addToExcludeList writes the stored list under exclude_list. getState takes such a
 * list plus a remote JSON string and prefers user-edited entries before the JSON.
 */
package evbetra.app.speakerlouder90.utils

import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import evbetra.app.speakerlouder90.ApplicationGlobal
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.models.InstalledApps
import org.json.JSONArray
import org.json.JSONObject

object CommonFunc {

    /**
     * Logs to Logcat at error level and to the Crashlytics breadcrumb log, so the message appears
     * in crash reports; the throwable goes only to Logcat.
     */
    private fun log(msg: String, e: Throwable? = null) {
        Log.e("CommonFunc", msg, e)
        FirebaseCrashlytics.getInstance().log("E/CommonFunc: $msg")
    }

    fun rateUs(context: Context) {
        // Builds the store listing link from this app's own package name, so it points at
        // whichever build is installed.
        val uri = Uri.parse("https://play.google.com/store/apps/details?id=${context.packageName}")
        context.startActivity(Intent(Intent.ACTION_VIEW, uri))
    }

    fun contactUs(context: Activity) {
        log("contactUs")
        // ACTION_SENDTO with a mailto URI limits the handlers to mail apps.
        val intent = Intent(
            Intent.ACTION_SENDTO, Uri.parse(
                "mailto:support@mail.example"
            )
        )
        intent.putExtra(Intent.EXTRA_SUBJECT, "Loudly Support")
        intent.putExtra(Intent.EXTRA_TEXT, "")
        // Starts the composer only if some app can handle it; otherwise the call does nothing and
        // the user sees no message.
        if (intent.resolveActivity(context.packageManager) != null) {
            context.startActivity(intent)
        }
    }

    /**
     *  Convert Dp to Pixel
     */
    fun dpToPixel(context: Context, dp: Int): Int {
        log("dpToPixel : dp = $dp")
        // Adds 0.5 before truncating to round to the nearest pixel: at density 2.75, 10 dp gives
        // 27.5 + 0.5 = 28.0, so 28 px.
        return (dp * context.resources.displayMetrics.density + 0.5f).toInt()
    }

    fun alert(context: Context,
              message: String? = "",
              title: String? = "",
              cancelable: Boolean = false,
              okClick: (() -> Unit?)? = null,
              cancelClick: (() -> Unit?)? = null
    ) {

        // Ok runs okClick and then dismisses; Cancel runs cancelClick. Null callbacks are skipped.
        // With cancelable false, the default, back press and outside touches do not close the
        // dialog.
        return AlertDialog.Builder(context)
            .setIcon(ContextCompat.getDrawable(context, R.mipmap.ic_launcher_round))
            .setTitle(title)
            .setMessage(message)
            .setCancelable(cancelable)
            .setPositiveButton(context.getString(R.string.ok)) { di, _ ->
                okClick?.invoke()
                di.dismiss()
            }
            .setNegativeButton(context.getString(R.string.cancel)) { _, _ ->
                cancelClick?.invoke()
            }
            .create()
            .show()
    }

    /**
     * Change color for the icons(e.g Drawable)
     */
    fun changeDrawableTint(mContext: Context, drawableRes: Int, tintColor: Int ): Drawable? {
        log("changeDrawableTint")
        // When the resource yields no drawable, null is returned without tinting.
        var drawable = ContextCompat.getDrawable(mContext, drawableRes)
        if (drawable != null) {
            // wrap may return a different object, so the tint is applied to the wrapped drawable,
            // and that is the one returned.
            drawable = DrawableCompat.wrap(drawable)
            // tintColor is a color resource id resolved through the context, not a packed ARGB
            // value.
            DrawableCompat.setTint(
                drawable,
                ContextCompat.getColor(mContext, tintColor)
            )
        }
        return drawable
    }

    fun isSpeakerServiceRunning(context: Activity, serviceClassName: String): Boolean {
        // as? yields null when the service cannot be cast, and the method then returns false.
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        manager?.let {
            for (service in it.getRunningServices(Int.MAX_VALUE)) {
                // Substring match on the full class name, so a short serviceClassName matches any
                // service whose name contains it; the first match returns true.
                if (service.service.className.contains(serviceClassName)) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * This will count the screen opens and checks whether the count reached the remote config value.
     * If so then will call to show the ad(Interstitial)
     *
     */
    fun showInterstitialScreenOpen(context: Activity, interstitialCallback: AdMobManager.InterstitialCallback? = null ) {
        // The result is stored back so the count carries across calls in this process; the remote
        // value must be an Int or absent, or the cast throws.
        Constants.CURRENT_SCREEN_OPEN_COUNT = interstitialClickCount(context,
            Constants.CURRENT_SCREEN_OPEN_COUNT,
            FirebaseConstants.remoteConfigMap[FirebaseConstants.KEY_SCREEN_OPEN_COUNT] as Int?, interstitialCallback)
    }

    /**
     * This will count the button clicks and checks whether the count reached the remote config value.
     * If so then will call to show the ad(Interstitial)
     *
     */
    fun showInterstitialButtonClick(context: Activity, interstitialCallback: AdMobManager.InterstitialCallback? = null ) {
        // Same scheme as screen opens, with its own counter and threshold key.
        Constants.CURRENT_BUTTON_CLICK_COUNT = interstitialClickCount(context,
            Constants.CURRENT_BUTTON_CLICK_COUNT,
            FirebaseConstants.remoteConfigMap[FirebaseConstants.KEY_BUTTON_CLICK_COUNT] as Int?, interstitialCallback)
    }

    /**
     * This method will increase the click count(New screen loads and button Click events) and
     * checks whether it reached the remote config value (5 when not set). If so then will call to show the ad(Interstitial)
     * and reset the count
     *
     */
    private fun interstitialClickCount(context: Activity, currentClick: Int, targetClick: Int?,interstitialCallback: AdMobManager.InterstitialCallback? = null): Int {
        var clickCount = currentClick
        clickCount += 1
        log("buttonClickCountCal : targetClick = $targetClick : currentClick = $clickCount")
        // Example: with a target of 3, a count of 2 becomes 3, reaches the target, shows the ad
        // and returns 0. With no remote value the target is 5, and a target of 0 or less shows the
        // ad on every call.
        return if (clickCount >= (targetClick ?: 5)) {
            // Without a callback the overload without one is used, so the caller gets no
            // completion notice.
            if (interstitialCallback == null)
                ApplicationGlobal.instance.adMobManager.showInterstitial(context) // Without callback
            else
                ApplicationGlobal.instance.adMobManager.showInterstitial(context,interstitialCallback) // With callback
            0
        } else {
            // Below the threshold the callback still hears back, with false, so callers waiting on
            // it can continue.
            interstitialCallback?.onAddComplete(false)
            clickCount
        }
    }

    fun setRecyclerViewDivider(context: Context, recyclerView: RecyclerView) {
        val divider = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        val drawable = ContextCompat.getDrawable(
            context,
            R.drawable.list_divider
        )
        // If list_divider cannot be loaded, the decoration keeps its default drawable.
        drawable?.let {
            divider.setDrawable(it)
        }
        // Each call adds one more decoration to the list.
        recyclerView.addItemDecoration(divider)
    }

    /**
     * Marks the package as excluded in the stored list, adding it when not present
     */
    fun addToExcludeList(mSharedPrefManager: SharedPrefManager,mPackageName: String) {
        val list = mSharedPrefManager.getListObject("exclude_list", InstalledApps::class.java)
        var isItemUpdated = false
        // Every entry with this package is updated, so duplicate entries all become excluded and
        // user-edited.
        list.forEach { obj ->
            if (obj.packageName == mPackageName) {
                obj.let {
                    it.state = false
                    it.isUserEdited = true
                }
                isItemUpdated = true
            }
        }
        if (!isItemUpdated) {
            // Unknown packages get a new entry with an empty first field, the package name, and
            // the flags false and true.
            list.add(InstalledApps("", mPackageName, false, true))
        }
        // The whole list is written back, replacing what was stored under the key.
        mSharedPrefManager.putListObject("exclude_list", list)
    }

    fun getState(mPackageName: String, sharedPrefList: ArrayList<InstalledApps>, firebaseList: String): Boolean {
        sharedPrefList.forEach {
            if (it.packageName == mPackageName) {
                // Only user-edited entries decide, and the first matching one wins; unedited
                // matches fall through to the remote list.
                if (it.isUserEdited) return it.state
            }
        }
        return getStateFirebase(mPackageName, firebaseList)
    }

    private fun getStateFirebase(mPackageName: String, firebaseList: String): Boolean {
        // An empty string means there is no remote data, so the result is false.
        if (firebaseList.isNotEmpty()) {
            // Malformed text throws JSONException to the caller, and each item needs package_name
            // and enable_state or the getters throw.
            val jObj = JSONObject(firebaseList)
            if (jObj.has("list")) {
                val jsonArray: JSONArray = jObj.getJSONArray("list")
                for (i in 0 until jsonArray.length()) {
                    val jsonObject: JSONObject = jsonArray.getJSONObject(i)
                    if (jsonObject.getString("package_name") == mPackageName) {
                        return jsonObject.getBoolean("enable_state")
                    }
                }
            }
        }
        // Reached when the package is not listed or there is no list key, so the package counts as
        // not enabled.
        return false
    }
}

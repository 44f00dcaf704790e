/*
 * Runs the settings screen, where each tap handler reads and writes user preferences through
 * sharedPrefManager and usually shows an interstitial ad first. A banner ad follows the activity
 * lifecycle and the premium state passed to updateUI. The floating widget needs both overlay and
 * accessibility permission, so enabling it starts a chain: askOverlayPermission, then
 * askAccessibilityPermission, then updateFloatingServiceButton. Each step may leave for a system
 * settings screen and resume through onActivityResult. The stored flags "overlay_permission" and
 * "accessibility_permission" record whether each step should still prompt.
 */
package evbetra.app.speakerlouder90.activities

import android.app.ActivityManager
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.material.switchmaterial.SwitchMaterial

import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.service.FloatingWidgetService
import evbetra.app.speakerlouder90.utils.AdMobManager
import evbetra.app.speakerlouder90.utils.CommonFunc
import evbetra.app.speakerlouder90.utils.Constants
import evbetra.app.speakerlouder90.utils.IAPBaseActivity

class SettingActivity : IAPBaseActivity() {

    companion object {
        /**
         * Request codes passed to startActivityForResult, which onActivityResult uses to pick the
         * step of the permission chain to run again.
         */
        const val SCREEN_OVERLAY_PERMISSION = 202
        const val ACCESSIBILITY_PERMISSION = 203
    }

    // AdMob
    private var flAdMobBanner: FrameLayout? = null

    // UI Elements
    private var switchSoftBoost: SwitchMaterial? = null
    private var switchFloatingWidget: SwitchMaterial? = null
    private var clFloatingWidget: ConstraintLayout? = null
    private var clExcludedApps: ConstraintLayout? = null
    private var tvMaxBoostVal: TextView? = null
    private var clRestorePurchase: ConstraintLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.className = "SettingActivity"
        log("onCreate")

        setContentView(R.layout.activity_setting)

        this.setUpViews()

        CommonFunc.showInterstitialScreenOpen(this)

        // The banner is shown in the same view that setUpViews stored in flAdMobBanner, which the
        // lifecycle methods then pause, resume and destroy.
        adMobManager.showBannerAd(this, findViewById(R.id.fl_ad_mob_banner))

    }

    override fun onResume() {
        log("onResume")
        super.onResume()

        adMobManager.resumeBanner(flAdMobBanner)

        // Permissions can be granted or revoked in system settings while this screen is paused, so
        // the switch is recomputed on every resume.
        updateFloatingServiceButton()
    }

    override fun onPause() {
        log("onPause")

        adMobManager.pauseBanner(flAdMobBanner)

        super.onPause()
    }

    override fun onDestroy() {
        log("onDestroy")

        adMobManager.destroyBanner(flAdMobBanner)

        super.onDestroy()
    }

    /**
     * Premium users get no banner and no restore row; the banner is paused as well as hidden so it
     * stops working while invisible.
     */
    override fun updateUI(isPremium: Boolean) {
        super.updateUI(isPremium)

        if (isPremium) {
            flAdMobBanner?.visibility = View.GONE
            adMobManager.pauseBanner(flAdMobBanner)

            clRestorePurchase?.visibility = View.GONE
        } else {
            flAdMobBanner?.visibility = View.VISIBLE
            adMobManager.resumeBanner(flAdMobBanner)

            clRestorePurchase?.visibility = View.VISIBLE
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        log("onActivityResult : requestCode = $requestCode")
        // The result code is not read; each step checks the real permission state again. For
        // example, returning from the overlay screen with permission granted makes
        // askOverlayPermission fall through to the accessibility step.
        when (requestCode) {
            SCREEN_OVERLAY_PERMISSION -> askOverlayPermission()
            ACCESSIBILITY_PERMISSION -> askAccessibilityPermission()
        }
    }

    // Back
    fun back(view: View) {
        this.onBackPressed()
    }

    // Notification Icon
    fun notificationIcon(view: View) {
        CommonFunc.showInterstitialButtonClick(this)
        val iconModes = arrayOf(
            getString(R.string.during_active_mode),
            getString(R.string.always)
        )
        // The stored value is the list index chosen below, so it must match the order of
        // iconModes.
        val checkedItem = sharedPrefManager.getInt("notification_icon_mode", Constants.NOTIFICATION_ICON_ALWAYS)

        val dialog = AlertDialog.Builder(this).setTitle(resources.getString(R.string.notification_bar))
            .setSingleChoiceItems(iconModes, checkedItem, object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface?, i: Int) {

                    CommonFunc.showInterstitialButtonClick(this@SettingActivity)

                    sharedPrefManager.putInt("notification_icon_mode", i)



                    di!!.dismiss()
                }
            })
            .setNegativeButton(getString(R.string.cancel)) { _, _ -> }
            .setCancelable(false)
            .create()
        dialog.show()
    }

    fun softBoost(view: View) {
        CommonFunc.showInterstitialButtonClick(this)

        // The preference defaults to true, so the first tap on a fresh install stores false.
        val prevState = sharedPrefManager.getBoolean("soft_boost", true)

        sharedPrefManager.putBoolean(
            "soft_boost", !prevState
        )

        switchSoftBoost?.isChecked = !prevState
    }

    // Floating Widget
    fun floatingWidget(view: View) {
        CommonFunc.showInterstitialButtonClick(this)

        // The stored state is toggled only when both permissions are held. Otherwise both ask
        // flags are reset to true, so any earlier refusal is forgotten before the prompts run
        // again.
        if (isOverlayPermission(this) && isAccessibilityPermission(this)) {
            val prevState = sharedPrefManager.getBoolean("floating_widget_state", true)

            sharedPrefManager.putBoolean(
                "floating_widget_state", !prevState
            )
            updateFloatingServiceButton()
        } else {
            sharedPrefManager.putBoolean(
                "overlay_permission", true
            )
            sharedPrefManager.putBoolean(
                "accessibility_permission", true
            )

            askOverlayPermission()
        }
    }

    // Excluded Apps
    fun excludedApps(view: View) {
        startActivity(Intent(this, ExcludeAppsActivity::class.java))
    }

    // Maximum Boost
    fun maximumBoost(view: View) {
        CommonFunc.showInterstitialButtonClick(this)
        val maxValue = sharedPrefManager.getInt("boost_limit_per", 100)
        val items = arrayOf(
            "10%",
            "20%",
            "30%",
            "40%",
            "50%",
            "60%",
            "70%",
            "80%",
            "90%",
            "100%"
        )
        // Maps a stored percentage to its list index, e.g. 100 gives 9 ("100%") and 30 gives 2. A
        // value below 10 gives -1, which leaves no item checked.
        val checkedItem = maxValue / 10 - 1

        val dialog = AlertDialog.Builder(this).setTitle(resources.getString(R.string.maximum_allowed_boost))
            .setSingleChoiceItems(items, checkedItem, object : DialogInterface.OnClickListener {
                override fun onClick(dialogInterface: DialogInterface, which: Int) {

                    CommonFunc.showInterstitialButtonClick(this@SettingActivity)

                    // Turns the chosen label back into a number, e.g. "70%" becomes 70.
                    val boostVal = items.get(which).replace("%", "").toInt()
                    sharedPrefManager.putInt("boost_limit_per", boostVal)
                    tvMaxBoostVal?.setText(String.format("%s %s", boostVal.toString(), "%"))

                    // Keeps the current boost within the new limit. For example, a limit of 50
                    // with a stored boost of 80 lowers the boost to 50, while a boost of 40 is
                    // left unchanged.
                    if (boostVal < sharedPrefManager.getInt("boost_value_per", 0)) {
                        sharedPrefManager.putInt("boost_value_per", boostVal)
                    }


                    dialogInterface.dismiss()
                }
            })
            .setNegativeButton(getString(R.string.cancel)) { _, _ -> }
            .setCancelable(false)
            .create()
        dialog.show()
    }

    // Restore Purchase
    fun restorePurchase(view: View) {
        CommonFunc.showInterstitialButtonClick(this)
        // Starts the purchase flow for this product id, then asks billing to restore earlier
        // purchases.
        startInAppPurchasing("com.smoothmobile.loudvolumeboost.lifetimepass")
        reStoreBilling()
    }

    // Contact Support
    fun contactSupport(view: View) {
        // Support contact opens only from the interstitial callback, after the ad finishes,
        // whatever the success value.
        CommonFunc.showInterstitialButtonClick(this, object : AdMobManager.InterstitialCallback {
            override fun onAddComplete(success: Boolean) {
                CommonFunc.contactUs(this@SettingActivity)
            }
        })

    }

    // View Setup
    private fun setUpViews() {

        log("setUpViews")

        switchSoftBoost = findViewById(R.id.switch_soft_boost)
        switchFloatingWidget = findViewById(R.id.switch_floating_widget)
        clFloatingWidget = findViewById(R.id.cl_floating_widget)
        clExcludedApps = findViewById(R.id.cl_excluded_apps)
        tvMaxBoostVal = findViewById(R.id.tv_maximum_boost_val)
        clRestorePurchase = findViewById(R.id.cl_restore_purchase)
        flAdMobBanner = findViewById(R.id.fl_ad_mob_banner)

        // Below API 22 the floating widget and excluded-apps rows are hidden, so their handlers
        // cannot be tapped there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            // Hide excluded apps and floating widget options on older versions
            clFloatingWidget?.visibility = View.GONE
            clExcludedApps?.visibility = View.GONE
        }

        val isSoftBoostAllow = sharedPrefManager.getBoolean("soft_boost", true)
        switchSoftBoost?.isChecked = isSoftBoostAllow

        val maxValue = sharedPrefManager.getInt("boost_limit_per", 100)
        tvMaxBoostVal?.setText(String.format("%s %s", maxValue.toString(), "%"))
    }

    private fun askOverlayPermission() {

        log("askOverlayPermission")

        // A refusal stores false here, and later passes then go straight to the accessibility step
        // until floatingWidget resets the flag.
        if (sharedPrefManager.getBoolean("overlay_permission", true)) {
            if (!isOverlayPermission(this)) {

                CommonFunc.alert(this, getString(R.string.pm_overlay), null, false, {

                    startActivityForResult(
                        Intent(
                            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:$packageName")
                        ), SCREEN_OVERLAY_PERMISSION
                    )

                }, {
                    sharedPrefManager.putBoolean(
                        "overlay_permission", false
                    )
                    askAccessibilityPermission()
                })
                // The chain stops here for now and continues either from onActivityResult after
                // the settings screen or from the decline callback.
                return
            }
        }
        askAccessibilityPermission()
    }

    private fun isOverlayPermission(ctx: Context): Boolean {
        // Before API 23 overlay permission is granted at install time, so no runtime check is
        // needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true
        }
        return Settings.canDrawOverlays(ctx)
    }

    private fun askAccessibilityPermission() {
        log("askAccessibilityPermission")
        if (sharedPrefManager.getBoolean("accessibility_permission", true)) {
            if (!isAccessibilityPermission(this)) {

                CommonFunc.alert(this, getString(R.string.pm_accessibility), null, false, {

                    startActivityForResult(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS),
                        ACCESSIBILITY_PERMISSION
                    )
                }, {
                    sharedPrefManager.putBoolean(
                        "accessibility_permission", false
                    )
                    updateFloatingServiceButton()
                })

                return
            }
        }
        updateFloatingServiceButton()
    }

    private fun isAccessibilityPermission(ctx: Context): Boolean {
        return try {
            // The secure setting holds the enabled services as "package/class" names separated by
            // colons. A substring match on this app's service counts as enabled, and a missing
            // setting gives false.
            Settings.Secure.getString(
                ctx.contentResolver,
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
            )?.contains(ctx.packageName + "/" + FloatingWidgetService::class.java.canonicalName) ?: false
        } catch (e: Settings.SettingNotFoundException) {
            false
        }
    }

    private fun updateFloatingServiceButton() {
        log("changeFloatingWidgetButton")
        // The switch is on only if both permissions are held and the stored state is true. The
        // result is written back, so a revoked permission also turns the stored state off; e.g.
        // stored true with accessibility revoked becomes false.
        var isChecked = true
        if (!isOverlayPermission(this) || !isAccessibilityPermission(this)
            || !sharedPrefManager.getBoolean(
                "floating_widget_state", true
            )
        ) {
            isChecked = false
        }
        switchFloatingWidget?.isChecked = isChecked
        sharedPrefManager.putBoolean(
            "floating_widget_state", isChecked
        )

        if (isChecked) {
            // The service is started only when no matching service is running. Any exception from
            // starting it is ignored, and the switch stays checked.
            try {
                if (!isFloatingServiceRunning()) startService(
                    Intent(
                        this,
                        FloatingWidgetService::class.java
                    )
                )
            } catch (e: Exception) {
            }
        }
    }

    private fun isFloatingServiceRunning(): Boolean {
        val am = getSystemService(ACTIVITY_SERVICE) as? ActivityManager
        if (am != null) {
            // Services are matched by a substring of their class name. On newer Android versions
            // this call returns only the caller's own services, which is enough for this check.
            for (info in am.getRunningServices(Int.MAX_VALUE)) {
                if (info.service.className.contains("FloatingWidgetService")) return true
            }
        }
        return false
    }
}

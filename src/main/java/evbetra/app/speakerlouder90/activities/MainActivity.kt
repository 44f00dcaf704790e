/*
 * Runs the main screen. It puts two volume fragments into one container and shows only one at a
 * time, keeping the choice in the "is_basic" preference. It passes hardware volume keys to a
 * SystemVol and then refreshes both fragments, and it handles banner, native, rewarded and
 * purchase flows. On creation it starts a chain of prompts: notification listener, then overlay,
 * then accessibility. At each step the user either opens a settings screen, and onActivityResult
 * re-runs that same step on return, or declines or already has the grant and moves on. The chain
 * ends in updateFloatingServiceButton, and the steps share state only through sharedPrefManager
 * flags.
 */
package evbetra.app.speakerlouder90.activities

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.session.MediaSessionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.fragments.AdvanceFragment
import evbetra.app.speakerlouder90.fragments.BasicFragment
import evbetra.app.speakerlouder90.service.FloatingWidgetService
import evbetra.app.speakerlouder90.service.SpeakerBoostService
import evbetra.app.speakerlouder90.utils.AdMobManager
import evbetra.app.speakerlouder90.utils.CommonFunc
import evbetra.app.speakerlouder90.utils.IAPBaseActivity
import evbetra.app.speakerlouder90.vol_util.SystemVol

import org.codechimp.apprater.AppRater

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig
import uk.co.deanwild.materialshowcaseview.shape.RectangleShape

class MainActivity : IAPBaseActivity() {

    private val btnAppStyle by lazy { findViewById<Button>(R.id.btn_app_style) }
    private val ivFloatingWidget by lazy { findViewById<ImageView>(R.id.iv_floating_widget) }
    private val ivContactSupport by lazy { findViewById<ImageView>(R.id.iv_contact_support) }
    private val ivSettings by lazy { findViewById<ImageView>(R.id.iv_setting) }
    private val flAdMobBanner by lazy { findViewById<FrameLayout>(R.id.fl_ad_mob_banner) }

    private var exitDialog: AlertDialog? = null
    /**
     * Holds the native ad currently shown in the exit dialog, so the old one can be destroyed when
     * a new one loads and again in onDestroy.
     */
    internal var nativeAdExit: NativeAd? = null
    /**
     * Both fragments live for the whole activity and are only shown or hidden, never replaced, so
     * both receive updateVolume and updateIAP calls even while hidden.
     */
    private val basicFragment = BasicFragment()
    private val advanceFragment = AdvanceFragment()
    private val systemVolume: SystemVol by lazy(AppSystemVolume)
    /**
     * Assigned in initUtils, so reading it before onCreate reaches that call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mediaSessionManager: MediaSessionManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        className = "MainActivity"
        log("onCreate")
        // The content view must be set before any lazy view field is read, because each one
        // resolves through findViewById on first access.
        setContentView(R.layout.activity_main)
        initUtils()
        setUpViews()
        setUpExitDialog()
        setUpFragments()
        // Starts the permission chain, whose last step touches ivFloatingWidget, so it has to run
        // after setContentView.
        askNotificationPermission()
        startSpeakerService()
        AppRater.app_launched(this)
        adMobManager.showInterstitialSplash(this)
        adMobManager.showBannerAd(this, flAdMobBanner)
    }

    override fun onPause() {
        log("onPause")
        // The banner is paused before super so it stops while the activity is still fully active.
        adMobManager.pauseBanner(flAdMobBanner)
        super.onPause()
    }

    override fun onResume() {
        log("onResume")
        super.onResume()
        adMobManager.resumeBanner(flAdMobBanner)
        adMobManager.loadRewardedAd(this)
        // The user may have changed overlay or accessibility settings while away, so the button
        // state and service are checked again on every resume.
        updateFloatingServiceButton()
    }

    override fun onDestroy() {
        log("onDestroy")
        adMobManager.destroyBanner(flAdMobBanner)
        adMobManager.destroyNative(nativeAdExit)
        super.onDestroy()
    }

    /**
     * Each request code re-runs the step whose settings screen just closed. If the grant now
     * exists, the chain moves to the next step; otherwise the same prompt appears again until the
     * user declines it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        log("onActivityResult : requestCode = $requestCode")
        when (requestCode) {
            NOTIFICATION_PERMISSION -> askNotificationPermission()
            SCREEN_OVERLAY_PERMISSION -> askOverlayPermission()
            ACCESSIBILITY_PERMISSION -> askAccessibilityPermission()
        }
    }

    override fun updateUI(isPremium: Boolean) {
        log("updateUI")
        super.updateUI(isPremium)
        // Re-applies premium state to the banner and both fragments whenever the base class
        // reports a change.
        updateIAP()
    }

    /**
     * Both volume keys are consumed by returning true, so the system does not change the volume a
     * second time. SystemVol changes the level, then both fragments redraw from it. Every other
     * key goes to super.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        log("onKeyDown : keyCode = $keyCode")
        when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> {
                systemVolume.increaseVolume()
                basicFragment.updateVolume()
                advanceFragment.updateVolume()
                return true
            }
            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                systemVolume.decreaseVolume()
                basicFragment.updateVolume()
                advanceFragment.updateVolume()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onBackPressed() {
        log("onBackPressed")
        // Back never leaves directly; only the dialog's Yes button calls the superclass back
        // handling.
        exitDialog?.show()
    }

    fun changeAppStyle(view: View) {
        log("changeAppStyle")
        CommonFunc.showInterstitialScreenOpen(this)
        // Shows whichever fragment is hidden, so repeated taps alternate between the two modes.
        when {
            basicFragment.isHidden -> changeBasicFragment()
            advanceFragment.isHidden -> changeAdvanceFragment()
        }
    }

    fun floatingWidgetSwitch(view: View) {
        CommonFunc.showInterstitialButtonClick(this)
        if (isOverlayPermission(this) && isAccessibilityPermission(this)) {
            // A missing preference counts as on, so the first tap stores false and greys the
            // button. Turning it off only changes the button; nothing here stops a running
            // FloatingWidgetService.
            val floatingWidgetState = sharedPrefManager.getBoolean("floating_widget_state", true)
            sharedPrefManager.putBoolean("floating_widget_state", !floatingWidgetState)
            updateFloatingServiceButton()
        } else {
            // Re-arms both prompts, even ones the user declined before, then restarts the chain at
            // the overlay step, which continues to accessibility.
            sharedPrefManager.putBoolean("overlay_permission", true)
            sharedPrefManager.putBoolean("accessibility_permission", true)
            askOverlayPermission()
        }
    }

    fun contactSupport(view: View) {
        CommonFunc.showInterstitialButtonClick(this, object :
            AdMobManager.InterstitialCallback {
            // The support screen opens from the ad callback whatever the value of success, so it
            // follows the interstitial in every case.
            override fun onAddComplete(success: Boolean) {
                CommonFunc.contactUs(this@MainActivity)
            }
        })
    }


    fun openSettings(view: View) {
        log("openSettings")
        startActivity(Intent(this, SettingActivity::class.java))
    }

    private fun initUtils() {
        log("initUtils")
        // Hardware volume keys that reach the system then adjust media volume rather than ringer
        // volume.
        volumeControlStream = AudioManager.STREAM_MUSIC
        mediaSessionManager = getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager
    }

    private fun setUpViews() {
        log("setUpViews")
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            // Below API 22 the floating widget button is removed; setUpUserManual checks this
            // visibility and skips its showcase step.
            ivFloatingWidget.visibility = View.GONE
        }
    }

    /**
     * Each call inflates a fresh layout and requests a new native ad. The callback destroys the
     * previous ad before storing the new one, so only one is held at a time.
     */
    private fun setUpExitDialog() {
        log("setUpExitDialog")
        val exitBox = LayoutInflater.from(this).inflate(R.layout.layout_exit, null, false)
        adMobManager.showNativeAd(this, exitBox.findViewById(R.id.fl_native_ad)) {
            adMobManager.destroyNative(nativeAdExit)
            nativeAdExit = it
        }
        // Not cancelable, so only the three buttons close it. No and Rate us rebuild the dialog so
        // that the next back press shows a newly loaded ad.
        exitDialog = AlertDialog.Builder(this)
            .setCancelable(false)
            .setTitle(getString(R.string.exit_msg))
            .setPositiveButton(getString(R.string.yes)) { _, _ ->
                super.onBackPressed()
            }
            .setNegativeButton(getString(R.string.no)) { _, _ ->
                setUpExitDialog()
            }
            .setNeutralButton(getString(R.string.rate_us)) { _, _ ->
                CommonFunc.rateUs(this)
                // Rebuilds after the rating screen opens, for the same reason as the No button.
                setUpExitDialog()
            }
            .setView(exitBox)
            .create()
    }

    private fun setUpFragments() {
        log("setUpFragments")
        // Both fragments are added once, tagged with their class names, and stay in the container
        // from then on.
        val fragmentTransactions = supportFragmentManager.beginTransaction()
        fragmentTransactions.add(R.id.fl_fragment_container, basicFragment, basicFragment.javaClass.name)
        fragmentTransactions.add(R.id.fl_fragment_container, advanceFragment, advanceFragment.javaClass.name)
        fragmentTransactions.commit()
        // With no stored value, for example on a first launch, false selects the advanced view.
        if (sharedPrefManager.getBoolean("is_basic", false)) changeBasicFragment()
        else changeAdvanceFragment()
    }

    /**
     * The button text names the mode the user can switch to, and the choice is saved so the next
     * launch opens the same view.
     */
    private fun changeBasicFragment() {
        log("changeBasicFragment")
        val fragmentTransactions = supportFragmentManager.beginTransaction()
        fragmentTransactions.show(basicFragment)
        fragmentTransactions.hide(advanceFragment)
        fragmentTransactions.commit()
        btnAppStyle.text = resources.getString(R.string.advance)
        sharedPrefManager.putBoolean("is_basic", true)
    }

    private fun changeAdvanceFragment() {
        log("changeAdvanceFragment")
        val fragmentTransactions = supportFragmentManager.beginTransaction()
        fragmentTransactions.show(advanceFragment)
        fragmentTransactions.hide(basicFragment)
        fragmentTransactions.commit()
        btnAppStyle.text = resources.getString(R.string.basic)
        sharedPrefManager.putBoolean("is_basic", false)
    }

    private fun startSpeakerService() {
        try {
            // Starts the foreground service only when CommonFunc reports no running service by
            // that name. Any exception is logged and dropped so onCreate carries on.
            if (!CommonFunc.isSpeakerServiceRunning(this, "SpeakerBoostService")) {
                val speakerServiceIntent = Intent(this, SpeakerBoostService::class.java)
                ContextCompat.startForegroundService(this, speakerServiceIntent)
            }
        } catch (e: Exception) {
            log("restartService", e)
        }
    }

    fun updateIAP() {
        log("updateIAP")
        // Counts as premium either with the lifetime flag or while the stored reward end time is
        // still in the future. For example, a value of now plus 3,600,000 hides the banner for one
        // hour, checked only when updateIAP runs. The default 0 always lies in the past.
        if (sharedPrefManager.getBoolean("premiumpass", false) ||
            sharedPrefManager.getLong("reward_end_time", 0) > System.currentTimeMillis()
        ) {
            flAdMobBanner.visibility = View.GONE
            adMobManager.pauseBanner(flAdMobBanner)
        } else {
            flAdMobBanner.visibility = View.VISIBLE
            adMobManager.resumeBanner(flAdMobBanner)
        }
        basicFragment.updateIAP()
        advanceFragment.updateIAP()
    }

    fun premiumPopup() {
        // Built fresh on each call, so its views and listeners are never reused between openings.
        val premiumPopup = BottomSheetDialog(this, R.style.PremiumSheetDialog)
        premiumPopup.setContentView(R.layout.bottom_sheet_premium)
        val clWatchAd = premiumPopup.findViewById<ConstraintLayout>(R.id.cl_watch_ad)
        val clPurchase = premiumPopup.findViewById<ConstraintLayout>(R.id.cl_purchase)
        val tvPrice = premiumPopup.findViewById<TextView>(R.id.tv_price)
        tvPrice?.run {
            text = String.format("%s %s", getString(R.string.for_), sharedPrefManager.getString("passPrice", "$ 2.99"))
        }
        // The watch-ad row is hidden when no rewarded ad is loaded yet or a reward is still
        // active. The load that follows prepares an ad for a later opening.
        if (adMobManager.mRewardedAd == null || sharedPrefManager.getLong("reward_end_time", 0) > System.currentTimeMillis()) {
            clWatchAd?.visibility = View.GONE
        }
        adMobManager.loadRewardedAd(this)
        clWatchAd?.setOnClickListener(WatchAdClickListener(this, premiumPopup))
        clPurchase?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                premiumPopup.dismiss()
                startInAppPurchasing("com.smoothmobile.loudvolumeboost.lifetimepass")
            }
        })
        // Forces the sheet fully open so all options show without the user dragging it up.
        premiumPopup.findViewById<FrameLayout>(R.id.design_bottom_sheet)?.run {
            BottomSheetBehavior.from(this).state = BottomSheetBehavior.STATE_EXPANDED
        }
        premiumPopup.show()
    }

    /**
     * Builds a walkthrough in this order: style button, floating widget if visible, support,
     * settings, then remove ads if the user is not premium. Shapes use the views' width and height
     * at call time, so views that are not yet laid out, or a null btnRemoveAds, give zero-sized
     * shapes.
     */
    fun setUpUserManual(btnRemoveAds: Button?) {
        log("setUpUserManual")
        val config = ShowcaseConfig()
        // Waits 50 ms between showcase items.
        config.delay = 50
        // The id lets the showcase library remember this sequence as already shown.
        val sequence = MaterialShowcaseSequence(this, "SHOWCASE_ID_22")
        sequence.setConfig(config)
        sequence.addSequenceItem(
            MaterialShowcaseView.Builder(this)
                .setTarget(btnAppStyle)
                .setDismissText(getString(R.string.next))
                .setContentText(getString(R.string.um_basic_advance))
                .setShape(RectangleShape(btnAppStyle.width, btnAppStyle.height))
                .build()
        )
        if (ivFloatingWidget.visibility == View.VISIBLE) {
            sequence.addSequenceItem(
                ivFloatingWidget,
                getString(R.string.um_floating_widget), getString(R.string.next)
            )
        }
        sequence.addSequenceItem(
            ivContactSupport,
            getString(R.string.um_intercom), getString(R.string.next)
        )
        // Premium users end at settings with got_it; everyone else goes on to the remove-ads step,
        // which becomes the last item.
        if (sharedPrefManager.getBoolean("premiumpass", false)) {
            sequence.addSequenceItem(
                ivSettings,
                getString(R.string.um_settings), getString(R.string.got_it)
            )
        } else {
            sequence.addSequenceItem(
                ivSettings,
                getString(R.string.um_settings), getString(R.string.next)
            )
            sequence.addSequenceItem(
                MaterialShowcaseView.Builder(this)
                    .setTarget(btnRemoveAds)
                    .setDismissText(getString(R.string.got_it))
                    .setContentText(getString(R.string.um_premium))
                    .setShape(RectangleShape(btnRemoveAds?.width ?: 0, btnRemoveAds?.height ?: 0))
                    .build()
            )
        }
        sequence.start()
    }


    // !!!==== NOTIFICATION PERMISSION ====!!!

    private fun askNotificationPermission() {
        log("askNotificationPermission")
        // Asks only while "show_permission" is unset or true, the listener is not enabled, and the
        // API is at least 22. Declining stores false, so this prompt never returns.
        if (sharedPrefManager.getBoolean("show_permission", true) && !isNotificationPermission(this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CommonFunc.alert(
                context = this,
                message = getString(R.string.pm_notification),
                okClick = {
                    startActivityForResult(
                        Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"),
                        NOTIFICATION_PERMISSION
                    )
                },
                cancelClick = {
                    sharedPrefManager.putBoolean("show_permission", false)
                    askOverlayPermission()
                }
            )
        } else {
            askOverlayPermission()
        }
    }

    private fun isNotificationPermission(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) return true
        // Enabled listeners are stored as a colon-separated list of flattened component names
        val flat = Settings.Secure.getString(context.contentResolver, "enabled_notification_listeners")
        // A null or empty setting means no listener is enabled. Otherwise any entry whose package
        // equals this app's package counts as granted, whatever its class.
        if (!TextUtils.isEmpty(flat)) {
            for (name in flat.split(":")) {
                // Entries that cannot be parsed give null and are skipped rather than ending the
                // loop.
                val componentName = ComponentName.unflattenFromString(name)
                if (componentName != null && TextUtils.equals(context.packageName, componentName.packageName)) {
                    return true
                }
            }
        }
        return false
    }

    // END
    // !!!==== OVERLAY PERMISSION ====!!!

    private fun askOverlayPermission() {
        log("askOverlayPermission")
        // Only asks on API 23 and above, the same bound isOverlayPermission uses, so older devices
        // skip straight to accessibility.
        if (sharedPrefManager.getBoolean("overlay_permission", true) && !isOverlayPermission(this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            CommonFunc.alert(
                context = this,
                message = getString(R.string.pm_overlay),
                okClick = {
                    startActivityForResult(
                        Intent(
                            "android.settings.action.MANAGE_OVERLAY_PERMISSION",
                            Uri.parse("package:$packageName")
                        ), SCREEN_OVERLAY_PERMISSION
                    )
                },
                cancelClick = {
                    sharedPrefManager.putBoolean("overlay_permission", false)
                    askAccessibilityPermission()
                }
            )
        } else {
            askAccessibilityPermission()
        }
    }

    private fun isOverlayPermission(context: Context): Boolean {
        // Below API 23 no runtime overlay grant exists, so it is treated as held.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) true else Settings.canDrawOverlays(context)
    }

    // END
    // !!!==== ACCESSIBILITY PERMISSION ====!!!

    private fun askAccessibilityPermission() {
        log("askAccessibilityPermission")
        // Unlike the two earlier steps this one has no API gate. The chain always ends in
        // updateFloatingServiceButton, whether the user declines or the grant already exists.
        if (sharedPrefManager.getBoolean("accessibility_permission", true) && !isAccessibilityPermission(this)) {
            CommonFunc.alert(
                context = this,
                message = getString(R.string.pm_accessibility),
                okClick = {
                    startActivityForResult(
                        Intent("android.settings.ACCESSIBILITY_SETTINGS"),
                        ACCESSIBILITY_PERMISSION
                    )
                },
                cancelClick = {
                    sharedPrefManager.putBoolean("accessibility_permission", false)
                    updateFloatingServiceButton()
                }
            )
        } else {
            updateFloatingServiceButton()
        }
    }

    private fun isAccessibilityPermission(context: Context): Boolean {
        var accessibilityEnabled = false
        try {
            val settingValue = Settings.Secure.getString(
                context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
            )
            // Substring match on "package/canonical class name" inside the enabled-services
            // setting. A null setting leaves the result false.
            if (settingValue != null && settingValue.contains(context.packageName + "/" + FloatingWidgetService::class.java.canonicalName)) {
                accessibilityEnabled = true
            }
        } catch (e: Settings.SettingNotFoundException) {
        }
        return accessibilityEnabled
    }

    // END
    // !!!==== FLOATING WIDGET SERVICE TOGGLE SWITCH ====!!!

    private fun updateFloatingServiceButton() {
        log("changeFloatingWidgetButton")
        // Active only when overlay, accessibility and the user toggle (default on) all allow.
        // Otherwise the same gradient is drawn with a grey tint.
        val isActive = isOverlayPermission(this) && isAccessibilityPermission(this) && sharedPrefManager.getBoolean("floating_widget_state", true)
        ivFloatingWidget.background = if (isActive) ContextCompat.getDrawable(
            this, R.drawable.bg_circle_gradient
        ) else CommonFunc.changeDrawableTint(
            this, R.drawable.bg_circle_gradient, R.color.bubble_grey_tint
        )
        if (isActive) {
            // Starts the widget service only when active and not already running. A start failure
            // is ignored, so the button state stays as drawn.
            try {
                if (!isFloatingServiceRunning()) {
                    startService(Intent(this, FloatingWidgetService::class.java))
                }
            } catch (e: Exception) {
            }
        }
    }

    private fun isFloatingServiceRunning(): Boolean {
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        manager?.let {
            // Any running service whose class name contains "FloatingWidgetService" counts as a
            // match. A missing ActivityManager gives false.
            for (service in it.getRunningServices(Int.MAX_VALUE)) {
                val className = service.service.className
                if (className.contains("FloatingWidgetService")) {
                    return true
                }
            }
        }
        return false
    }

    // END

    companion object {
        /**
         * Request codes let onActivityResult tell which settings screen returned; each value has
         * to stay distinct.
         */
        const val NOTIFICATION_PERMISSION = 101
        const val SCREEN_OVERLAY_PERMISSION = 102
        const val ACCESSIBILITY_PERMISSION = 103
    }

}

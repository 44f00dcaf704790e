/*
 * Keeps one draggable bubble window on screen while the app in front qualifies, working as an
 * accessibility service that reacts to window-state changes. Each such event records the front
 * package, then adds or removes the bubble depending on the floating_widget_state preference and
 * on CommonFunc.getState over the exclude list and the remote app list. showBubble and hideBubble
 * share the bubble field: it is non-null exactly while a view is attached, so repeated events
 * neither stack windows nor remove one twice. The bubble's position is read from and saved to the
 * xbutton/ybutton preferences, and a long press adds the current front package to the exclude
 * list.
 */
package evbetra.app.speakerlouder90.service

import android.accessibilityservice.AccessibilityService
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Build
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.widget.TextView

import com.google.firebase.crashlytics.FirebaseCrashlytics

import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.activities.MainActivity
import evbetra.app.speakerlouder90.models.InstalledApps
import evbetra.app.speakerlouder90.utils.CommonFunc
import evbetra.app.speakerlouder90.utils.SharedPrefManager
import kotlin.math.abs

/**
 * Shows a floating bubble over the app in front when the floating widget is on and that app is
 * enabled (CommonFunc.getState); a tap opens the main screen, a long press hides it for that app.
 */
class FloatingWidgetService : AccessibilityService() {

    /**
     * Every message goes both to logcat at error level and to the Crashlytics log, so it also
     * travels with crash reports.
     */
    private fun log(msg: String, e: Throwable? = null) {
        Log.e("FloatingWidgetService", msg, e)
        FirebaseCrashlytics.getInstance().log("E/FloatingWidgetService: $msg")
    }

    /**
     * Lazy, so the preferences and the window manager are fetched on first use, once the service
     * has its context, and only once.
     */
    private val sharedPrefManager by lazy { SharedPrefManager(this) }
    private val windowManager by lazy { getSystemService(WINDOW_SERVICE) as WindowManager }
    private var bubble: TextView? = null
    /**
     * Package of the window last reported in front. The long-press handler reads it at press time,
     * so it names the app in front then, not necessarily the app the bubble was first shown for.
     */
    private var foregroundPackage = ""

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        // Only window-state changes, such as an activity or dialog coming to the front, count;
        // every other event type leaves the bubble as it is.
        if (event?.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        // An event without a package name returns here and keeps the previous foregroundPackage.
        foregroundPackage = event.packageName?.toString() ?: return
        log("onAccessibilityEvent : packageName = $foregroundPackage")
        // The widget switch counts as on when it was never saved. When it is on and getState
        // accepts the package, the bubble is shown; otherwise it is removed.
        if (sharedPrefManager.getBoolean("floating_widget_state", true) && CommonFunc.getState(
                foregroundPackage,
                sharedPrefManager.getListObject("exclude_list", InstalledApps::class.java),
                sharedPrefManager.getString("remote_config_apps_list")
            )
        ) showBubble() else hideBubble()
    }

    override fun onInterrupt() {
        log("onInterrupt")
    }

    override fun onDestroy() {
        log("onDestroy")
        // Removes the overlay before the service goes away so its window is not left attached.
        hideBubble()
        super.onDestroy()
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun showBubble() {
        // If a bubble is already attached, its view and position are kept instead of adding a
        // second window.
        if (bubble != null) return
        // 56 dp in pixels sets both sides of the square window; the padding and the drag threshold
        // below are fractions of it.
        val size = CommonFunc.dpToPixel(this, 56)
        // TYPE_ACCESSIBILITY_OVERLAY exists from API 22 and lets an accessibility service draw
        // without the overlay permission; older versions fall back to TYPE_PHONE.
        // FLAG_NOT_FOCUSABLE lets key input keep going to the app underneath.
        val params = WindowManager.LayoutParams(
            size, size,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY
            else @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT
        ).apply {
            // With TOP or START gravity, x and y are offsets from the top-left corner, so the
            // saved values (0,0 when never saved) are used directly.
            gravity = Gravity.TOP or Gravity.START
            x = sharedPrefManager.getInt("xbutton", 0)
            y = sharedPrefManager.getInt("ybutton", 0)
        }
        val view = TextView(this)
        view.setBackgroundResource(R.drawable.bg_circle_gradient)
        view.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_boost_on, 0, 0)
        view.gravity = Gravity.CENTER
        // Top padding of an eighth of the size pushes the icon-over-label block down; at 56 dp
        // that is 7 dp.
        view.setPadding(0, size / 8, 0, 0)
        view.textSize = 10f
        view.setTextColor(Color.WHITE)
        view.setText(R.string.booster)
        view.setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        // Returning true consumes the long press so no click follows it.
        view.setOnLongClickListener {
            CommonFunc.addToExcludeList(sharedPrefManager, foregroundPackage)
            hideBubble()
            true
        }
        // Moves the window with the finger once the touch passes a threshold, and cancels the
        // pending long press so a drag does not also exclude the app.
        view.setOnTouchListener(object : View.OnTouchListener {
            var startX = 0
            var startY = 0
            var touchX = 0f
            var touchY = 0f
            var moved = false

            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        // The window position and the raw screen point are kept from the start, so
                        // each move is applied as one offset from them rather than added up step
                        // by step.
                        startX = params.x
                        startY = params.y
                        touchX = event.rawX
                        touchY = event.rawY
                        moved = false
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val dx = (event.rawX - touchX).toInt()
                        val dy = (event.rawY - touchY).toInt()
                        // The threshold is a Manhattan distance of a quarter of the size (14 dp at
                        // 56 dp); once it is passed, every later move in the gesture follows the
                        // finger. Example: DOWN at raw (20,30) and MOVE to (220,330) give dx=200
                        // and dy=300, so a window at (0,0) goes to (200,300).
                        if (moved || abs(dx) + abs(dy) > size / 4) {
                            moved = true
                            v.cancelLongPress()
                            params.x = startX + dx
                            params.y = startY + dy
                            windowManager.updateViewLayout(v, params)
                        }
                    }
                    // A tap without a drag saves nothing; only a finished drag stores the new
                    // position.
                    MotionEvent.ACTION_UP -> if (moved) {
                        sharedPrefManager.putInt("xbutton", params.x)
                        sharedPrefManager.putInt("ybutton", params.y)
                    }
                }
                // Returning false until a drag starts lets the view see DOWN and run its own click
                // and long-press tracking. Once moved, MOVE and UP are consumed, so the release
                // does not count as a click.
                return moved
            }
        })
        windowManager.addView(view, params)
        bubble = view
    }

    private fun hideBubble() {
        // Does nothing when no bubble is attached; clearing the field lets the next showBubble add
        // a new view.
        bubble?.let { windowManager.removeView(it) }
        bubble = null
    }
}

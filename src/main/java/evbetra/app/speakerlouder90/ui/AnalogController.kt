/*
 * Draws a ring of 51 tick marks around the view's centre and turns touches into a step on that
 * ring. Ticks below the current progress take the selected colour and the rest stay grey. A
 * touch's angle from the centre becomes a step, which is stored through the clamping setter; the
 * setter redraws the view. The step is then passed on, doubled, to the single registered listener
 * together with its id.
 */
package evbetra.app.speakerlouder90.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Rotary knob of the advance screen. [progress] counts steps 0..50, each 5.8 degrees from -150
 * (0 = pointing up); turning it by touch reports the percentage (steps * 2) with the knob's id.
 */
class AnalogController @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    interface OnProgressChangeListener {
        fun onProgressChanged(progress: Int, id: Int)
    }

    private var listener: OnProgressChangeListener? = null
    private var listenerId = 0
    private val markPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = 4f; color = Color.GRAY }
    private var selectedColor = Color.WHITE

    var progress: Int = 0
        set(value) {
            // Out-of-range steps from touches are pinned here, so a touch past either end of the
            // arc stays at 0 or 50.
            field = value.coerceIn(0, MAX_STEPS)
            invalidate()
        }

    fun setOnProgressChangedListener(listener: OnProgressChangeListener, id: Int) {
        this.listener = listener
        listenerId = id
    }

    fun setSelectedColor(color: Int) {
        selectedColor = color
        invalidate()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_MOVE) {
            // With x as the first argument and y flipped, the angle runs clockwise from straight
            // up in -180..180 degrees: a touch right of centre gives atan2(dx, 0) = 90.
            val angle = Math.toDegrees(atan2((event.x - width / 2f).toDouble(), (height / 2f - event.y).toDouble()))
            // For example, straight up is (0 + 150) / 5.8 = 25.86, so step 26. An angle of 170
            // gives 55.2, so 55, clamped to 50. A touch straight down sits at ±180 and can flip
            // between 0 and 50.
            progress = ((angle - START_ANGLE) / STEP_ANGLE).roundToInt()
            // The listener receives 0..100 in steps of 2.
            listener?.onProgressChanged(progress * 2, listenerId)
        }
        // Returning true for ACTION_DOWN keeps the rest of the gesture's MOVE events coming to
        // this view.
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val radius = min(width, height) / 2f
        for (step in 0..MAX_STEPS) {
            val angle = Math.toRadians(START_ANGLE + step * STEP_ANGLE)
            // Progress n colours ticks 0..n-1.
            markPaint.color = if (step < progress) selectedColor else Color.GRAY
            val x = width / 2f + sin(angle).toFloat() * radius
            val y = height / 2f - cos(angle).toFloat() * radius
            // Each tick runs from the circle's edge inward by a tenth of the radius, towards the
            // centre.
            canvas.drawLine(x, y, x - sin(angle).toFloat() * radius * 0.1f, y + cos(angle).toFloat() * radius * 0.1f, markPaint)
        }
    }

    companion object {
        private const val MAX_STEPS = 50
        private const val START_ANGLE = -150.0
        /**
         * 50 steps × 5.8 = 290 degrees, so ticks span -150 to 140 and leave a gap at the bottom.
         */
        private const val STEP_ANGLE = 5.8
    }
}

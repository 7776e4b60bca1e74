package dev.dorlevel.runemobile

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import kotlin.math.min

/**
 * A simple native canvas "hopping to world" screen: a dimmed scrim with a
 * card holding a spinning arc and a label, shown while switching worlds.
 *
 * Shown and hidden through [setHopping]; the label can be changed with
 * [setLabel]. The overlay never takes input itself.
 */
class HoppingOverlayView(context: Context) : View(context) {

    private fun dp(v: Float) = v * resources.displayMetrics.density
    private fun sp(v: Float) = v * resources.displayMetrics.scaledDensity

    /**
     * Volatile so a write from another thread is seen by the next onDraw.
     */
    @Volatile private var active: Boolean = false

    @Volatile private var label: String = "Hopping to world…"

    private val scrimPaint = Paint().apply { color = Color.argb(150, 0, 0, 0) }
    private val cardPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(238, 33, 28, 23) } // #211c17
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(255, 140, 128, 102); style = Paint.Style.STROKE; strokeWidth = dp(1.5f) } // #8c8066
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = sp(17f); isFakeBoldText = true; textAlign = Paint.Align.CENTER }
    private val spinnerTrackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(60, 255, 255, 255); style = Paint.Style.STROKE; strokeWidth = dp(3f) }
    private val spinnerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(255, 255, 200, 90); style = Paint.Style.STROKE; strokeWidth = dp(3f); strokeCap = Paint.Cap.ROUND }

    private val spinnerRect = RectF()

    init {
        // Non-interactive: the overlay is drawn only and never takes input.
        isClickable = false
        isFocusable = false
    }

    val isActive: Boolean get() = active

    fun setLabel(text: String) {
        label = text
        // A hidden overlay needs no redraw; postInvalidateOnAnimation may be called from any
        // thread and waits for the next frame.
        if (active) postInvalidateOnAnimation()
    }

    /** Returns true only if the visible state actually changed, so the
     *  caller can react exactly once per transition. */
    fun setHopping(on: Boolean): Boolean {
        // Repeated calls with the same state do nothing and return false.
        if (on == active) return false
        active = on
        // Also redraws on hide, so the scrim is cleared. onDraw then returns early and stops
        // rescheduling itself.
        invalidate()
        return true
    }

    override fun onDraw(canvas: Canvas) {
        if (!active) return
        val w = width.toFloat()
        val h = height.toFloat()
        canvas.drawRect(0f, 0f, w, h, scrimPaint)

        // The card is 260dp wide, narrowed to keep 24dp per side on small screens.
        val cardW = min(dp(260f), w - dp(48f))
        val cardH = dp(140f)
        val left = w / 2 - cardW / 2
        val top = h / 2 - cardH / 2
        val r = dp(10f)
        canvas.drawRoundRect(left, top, left + cardW, top + cardH, r, r, cardPaint)
        canvas.drawRoundRect(left, top, left + cardW, top + cardH, r, r, borderPaint)

        val cx = w / 2
        val spinnerR = dp(18f)
        val spinnerCy = top + dp(52f)
        spinnerRect.set(cx - spinnerR, spinnerCy - spinnerR, cx + spinnerR, spinnerCy + spinnerR)
        canvas.drawArc(spinnerRect, 0f, 360f, false, spinnerTrackPaint)
        // This is the arc's start angle, turning once per second: 250ms into a second gives 90°.
        val sweep = (System.currentTimeMillis() % 1000L) / 1000f * 360f
        canvas.drawArc(spinnerRect, sweep, 90f, false, spinnerPaint)

        val textY = top + dp(106f) - (textPaint.ascent() + textPaint.descent()) / 2
        canvas.drawText(label, cx, textY, textPaint)

        // Keep the arc animating while visible: one redraw per frame the
        // overlay is up; drawing stops once it is hidden.
        postInvalidateOnAnimation()
    }
}

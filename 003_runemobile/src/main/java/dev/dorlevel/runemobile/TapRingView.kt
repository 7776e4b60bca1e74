/*
 * Keeps a short list of timed rings, each added by spawn with its own color and start time. onDraw
 * draws the rings, expires finished ones and reposts frames only while any remain.
 */
package dev.dorlevel.runemobile

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.SystemClock
import android.view.View

/**
 * Transparent overlay that briefly draws an expanding, fading ring at each tap point — purely
 * cosmetic feedback. Owns no game state; only renders.
 */
class TapRingView(context: Context) : View(context) {

    private data class Ring(val x: Float, val y: Float, val color: Int, val startMs: Long)

    /**
     * spawn and onDraw both use this list without locking, so spawn belongs on the UI thread,
     * which invalidate requires anyway.
     */
    private val rings = ArrayList<Ring>(4)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 3f * resources.displayMetrics.density
    }
    private val baseRadius = 16f * resources.displayMetrics.density

    init {
        isClickable = false
        isFocusable = false
    }

    /** Spawn a ring centered at ([x], [y]) and request a redraw. */
    fun spawn(x: Float, y: Float, color: Int) {
        rings.add(Ring(x, y, color, SystemClock.uptimeMillis()))
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (rings.isEmpty()) return
        val now = SystemClock.uptimeMillis()
        val it = rings.iterator()
        while (it.hasNext()) {
            val r = it.next()
            // Progress runs from 0 to 1 over 450 ms; at 225 ms p is 0.5, which gives alpha 127 and
            // a radius of 16dp × 1.35 = 21.6dp.
            val p = (now - r.startMs).toFloat() / LIFE_MS
            // Removing through the iterator avoids a ConcurrentModificationException while
            // finished rings are dropped.
            if (p >= 1f) {
                it.remove()
                continue
            }
            paint.color = r.color
            paint.alpha = ((1f - p) * 255f).toInt()
            canvas.drawCircle(r.x, r.y, baseRadius * (SCALE_FROM + (SCALE_TO - SCALE_FROM) * p), paint)
        }
        // Keep animating only while something is in flight; otherwise stop posting frames.
        if (rings.isNotEmpty()) postInvalidateOnAnimation()
    }

    companion object {
        private const val LIFE_MS = 450L
        private const val SCALE_FROM = 0.5f
        private const val SCALE_TO = 2.2f
        const val COLOR_WALK = 0xFFFFD54F.toInt()      // amber
        const val COLOR_INTERACT = 0xFFE53935.toInt()  // red
    }
}

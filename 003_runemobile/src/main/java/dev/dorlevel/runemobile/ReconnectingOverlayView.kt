/*
 * Draws a dimmed full-screen scrim with a centred card holding a spinning arc and "Reconnecting…"
 * text, but only while the active flag is set. setReconnecting flips that flag and invalidates,
 * and onDraw returns at once when it is clear. While active, each onDraw ends by requesting
 * another animation frame, so the spinner keeps moving until the flag is turned off.
 */
package dev.dorlevel.runemobile

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

/**
 * Full-screen "Reconnecting…" overlay with a spinner. Deliberately non-interactive.
 */
class ReconnectingOverlayView(context: Context) : View(context) {

    private fun dp(v: Float) = v * resources.displayMetrics.density
    private fun sp(v: Float) = v * resources.displayMetrics.scaledDensity

    private val scrimPaint = Paint().apply { color = Color.argb(150, 0, 0, 0) }
    private val cardPaint = Paint().apply { color = Color.argb(238, 33, 28, 23); isAntiAlias = true }
    private val borderPaint = Paint().apply {
        color = Color.argb(255, 140, 128, 102); style = Paint.Style.STROKE
        strokeWidth = dp(1.5f); isAntiAlias = true
    }
    private val textPaint = Paint().apply {
        color = Color.WHITE; textSize = sp(17f); isFakeBoldText = true
        isAntiAlias = true; textAlign = Paint.Align.CENTER
    }
    private val spinnerTrackPaint = Paint().apply {
        color = Color.argb(60, 255, 255, 255); style = Paint.Style.STROKE
        strokeWidth = dp(3f); isAntiAlias = true
    }
    private val spinnerPaint = Paint().apply {
        color = Color.argb(255, 255, 200, 90); style = Paint.Style.STROKE
        strokeWidth = dp(3f); strokeCap = Paint.Cap.ROUND; isAntiAlias = true
    }
    private val spinnerRect = RectF()

    private var active = false

    /**
     * Not clickable, so the view itself does not claim taps.
     */
    init {
        isClickable = false
        isFocusable = false
    }

    /** Returns true when the visibility actually changed. */
    fun setReconnecting(on: Boolean): Boolean {
        // Repeat calls with the same value skip the redraw, and the false result tells the caller
        // that nothing changed.
        if (on == active) return false
        active = on
        invalidate()
        return true
    }

    fun isActive(): Boolean = active

    override fun onDraw(canvas: Canvas) {
        if (!active) return
        val w = width.toFloat()
        val h = height.toFloat()
        canvas.drawRect(0f, 0f, w, h, scrimPaint)

        // Capped at 240dp but shrunk to keep 24dp side margins; at density 3 on a 1080px width,
        // 720 against 936 gives 720px.
        val cardW = minOf(dp(240f), w - dp(48f))
        val cardH = dp(140f)
        val cx = w / 2f
        val cy = (h - cardH) / 2f
        val left = cx - cardW / 2f
        val r = dp(10f)
        canvas.drawRoundRect(left, cy, left + cardW, cy + cardH, r, r, cardPaint)
        canvas.drawRoundRect(left, cy, left + cardW, cy + cardH, r, r, borderPaint)

        // Indeterminate spinner: a sweeping arc driven off the frame clock.
        val sr = dp(18f)
        val sCy = cy + dp(52f)
        spinnerRect.set(cx - sr, sCy - sr, cx + sr, sCy + sr)
        canvas.drawArc(spinnerRect, 0f, 360f, false, spinnerTrackPaint)
        // One revolution per second: 250ms into a second gives a start angle of 90°.
        val sweepStart = (System.currentTimeMillis() % 1000L) / 1000f * 360f
        canvas.drawArc(spinnerRect, sweepStart, 90f, false, spinnerPaint)

        // Ascent is negative, so this offset centres the text's glyphs on cy + 106dp rather than
        // sitting the baseline there.
        val textY = cy + dp(106f) - (textPaint.ascent() + textPaint.descent()) / 2f
        canvas.drawText("Reconnecting…", cx, textY, textPaint)

        // Schedules the next frame; once inactive, onDraw returns before reaching this line, which
        // ends the loop.
        postInvalidateOnAnimation()
    }
}

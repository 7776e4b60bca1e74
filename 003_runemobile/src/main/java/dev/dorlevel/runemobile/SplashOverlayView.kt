/*
 * Draws a full-screen opaque scrim with a centered card that shows either a title, a spinning arc
 * and a status line, or an error title with message lines. setStatus, setUnpackProgress and
 * showBootError update the text and post a redraw. In the normal card, onDraw reschedules itself
 * every frame, so the animation runs until dismiss hides the view or an error replaces the card.
 */
package dev.dorlevel.runemobile

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import kotlin.math.min

/**
 * Lightweight boot overlay drawn directly on a canvas. Shows "Old School", a spinner and a status
 * line; errors replace the card contents with a title and message lines.
 */
class SplashOverlayView(context: Context) : View(context) {

    @Volatile private var errorMode = false
    private var active = true

    @Volatile private var statusLine = "Loading…"
    @Volatile private var progressPct = -1

    private val scrimPaint = Paint().apply { color = Color.argb(255, 22, 18, 14) }
    private val cardPaint = Paint().apply {
        color = Color.argb(238, 33, 28, 23)
        isAntiAlias = true
    }
    private val borderPaint = Paint().apply {
        color = Color.argb(255, 140, 128, 102)
        style = Paint.Style.STROKE
        strokeWidth = dp(1.5f)
        isAntiAlias = true
    }
    private val titlePaint = Paint().apply {
        color = Color.argb(255, 255, 200, 90)
        textSize = sp(22f)
        isFakeBoldText = true
        isAntiAlias = true
        textAlign = Paint.Align.CENTER
    }
    private val textPaint = Paint().apply {
        color = Color.WHITE
        textSize = sp(16f)
        isAntiAlias = true
        textAlign = Paint.Align.CENTER
    }
    private val spinnerTrackPaint = Paint().apply {
        color = Color.argb(60, 255, 255, 255)
        style = Paint.Style.STROKE
        strokeWidth = dp(3f)
        isAntiAlias = true
    }
    private val spinnerPaint = Paint().apply {
        color = Color.argb(255, 255, 200, 90)
        style = Paint.Style.STROKE
        strokeWidth = dp(3f)
        strokeCap = Paint.Cap.ROUND
        isAntiAlias = true
    }
    private val spinnerRect = RectF()

    init {
        isClickable = false
        isFocusable = false
    }

    private fun dp(v: Float) = v * resources.displayMetrics.density
    private fun sp(v: Float) = v * resources.displayMetrics.scaledDensity

    val isActive: Boolean get() = active

    /**
     * Clamps to 0..100 before formatting, so 130 shows as "Unpacking… 100%"; the post variant of
     * invalidate can be called off the UI thread.
     */
    fun setUnpackProgress(pct: Int) {
        progressPct = pct.coerceIn(0, 100)
        statusLine = "Unpacking… $progressPct%"
        postInvalidateOnAnimation()
    }

    fun setStatus(msg: String) {
        progressPct = -1
        statusLine = msg
        postInvalidateOnAnimation()
    }

    fun showBootError(title: String, lines: List<String>) {
        errorMode = true
        errorTitle = title
        errorLines = lines
        // Reactivates and shows the view even after an earlier dismiss, so an error raised late
        // still appears.
        active = true
        visibility = VISIBLE
        postInvalidateOnAnimation()
    }

    fun dismiss(): Boolean {
        // Returns true only when this call actually hid the overlay; an overlay that is already
        // dismissed or is showing an error stays as it is and returns false.
        if (!active || errorMode) return false
        active = false
        visibility = GONE
        invalidate()
        return true
    }

    private var errorTitle: String = ""
    private var errorLines: List<String> = emptyList()

    override fun onDraw(canvas: Canvas) {
        if (!active) return
        val w = width.toFloat()
        val h = height.toFloat()
        canvas.drawRect(0f, 0f, w, h, scrimPaint)

        val pad = dp(20f)
        // Width caps at 280dp (340dp for errors) but always leaves a 24dp margin on each side: on
        // a 300dp-wide screen the card is 252dp.
        val cardW = min(dp(if (errorMode) 340f else 280f), w - dp(48f))
        val cardH = if (errorMode) {
            // Grows by 20dp per message line: three lines give 96 + 60 = 156dp, which holds text
            // that starts at 72dp and steps down 20dp per line.
            dp(96f) + errorLines.size * pad
        } else {
            dp(180f)
        }
        val cx = w / 2f
        val top = (h - cardH) / 2f
        val left = cx - cardW / 2f
        val radius = dp(10f)
        canvas.drawRoundRect(left, top, left + cardW, top + cardH, radius, radius, cardPaint)
        canvas.drawRoundRect(left, top, left + cardW, top + cardH, radius, radius, borderPaint)

        if (errorMode) {
            // Subtracting half of ascent plus descent centers the glyphs vertically on the 40dp
            // line, instead of placing their baseline there.
            val titleY = top + dp(40f) - (titlePaint.ascent() + titlePaint.descent()) / 2f
            canvas.drawText(errorTitle, cx, titleY, titlePaint)
            var y = top + dp(72f)
            for (line in errorLines) {
                canvas.drawText(line, cx, y, textPaint)
                y += pad
            }
            return
        }

        val titleY = top + dp(40f) - (titlePaint.ascent() + titlePaint.descent()) / 2f
        canvas.drawText("Old School", cx, titleY, titlePaint)

        val spinnerR = dp(18f)
        val spinnerCy = top + dp(96f)
        spinnerRect.set(
            cx - spinnerR,
            spinnerCy - spinnerR,
            cx + spinnerR,
            spinnerCy + spinnerR,
        )
        canvas.drawArc(spinnerRect, 0f, 360f, false, spinnerTrackPaint)
        // This value is the arc's start angle, not its length: it makes one full turn per second,
        // so 250 ms past a second the 90-degree arc begins at 90 degrees.
        val sweep = (System.currentTimeMillis() % 1000L) / 1000f * 360f
        canvas.drawArc(spinnerRect, sweep, 90f, false, spinnerPaint)

        val statusY = top + dp(150f) - (textPaint.ascent() + textPaint.descent()) / 2f
        canvas.drawText(statusLine, cx, statusY, textPaint)
        postInvalidateOnAnimation()
    }
}

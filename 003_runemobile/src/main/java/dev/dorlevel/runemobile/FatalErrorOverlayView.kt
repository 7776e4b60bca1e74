package dev.dorlevel.runemobile

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import kotlin.math.min

/**
 * Fullscreen fatal-error overlay: a dimmed scrim with a card showing a title,
 * a few body lines for the error code, and a "Restart app" button.
 *
 * Inactive until [showFatal] is called. Once active it stays up, swallows
 * every touch, and only reacts to a tap released on the button, which calls
 * [onRestart].
 */
class FatalErrorOverlayView(context: Context) : View(context) {

    /**
     * Converts dp to pixels; every size below goes through this or sp, so the layout scales with
     * screen density.
     */
    private fun dp(v: Float) = v * resources.displayMetrics.density
    /**
     * Uses scaledDensity, so the text also follows the user's font-size setting.
     */
    private fun sp(v: Float) = v * resources.displayMetrics.scaledDensity

    private var active = false
    private var title = ""
    private var bodyLines: List<String> = emptyList()

    // Invoked when the restart button is tapped; the overlay has no other way out.
    var onRestart: (() -> Unit)? = null

    private val scrimPaint = Paint().apply { color = Color.argb(205, 0, 0, 0) }
    private val cardPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(245, 33, 28, 23) } // #211c17
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(255, 140, 128, 102); style = Paint.Style.STROKE; strokeWidth = dp(1.5f) } // #8c8066
    private val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = sp(18f); isFakeBoldText = true; textAlign = Paint.Align.CENTER }
    private val bodyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(255, 210, 198, 170); textSize = sp(14f); textAlign = Paint.Align.CENTER } // #d2c6aa
    private val buttonPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(255, 92, 72, 38) }
    private val buttonBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(255, 180, 150, 96); style = Paint.Style.STROKE; strokeWidth = dp(1.5f) }
    private val buttonTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(255, 255, 230, 170); textSize = sp(16f); isFakeBoldText = true; textAlign = Paint.Align.CENTER }

    private val cardRect = RectF()
    private val buttonRect = RectF()

    init {
        // Off until shown: taps only matter once the overlay is actually up.
        isClickable = false
        isFocusable = false
    }

    val isActive: Boolean get() = active

    /**
     * Shows the overlay for [code]. Returns true only when the overlay was not
     * already showing, so the caller can react once per fatal error.
     */
    fun showFatal(code: String): Boolean {
        // Once active the overlay never turns off; a later call keeps the first error's text and
        // returns false.
        if (active) return false
        active = true
        isClickable = true // take over input once there's something to restart
        val copy = copyFor(code)
        title = copy.first
        bodyLines = copy.second
        invalidate()
        return true
    }

    // Title and body lines for a fatal error code; unknown codes get a generic text.
    private fun copyFor(code: String): Pair<String, List<String>> = when (code) {
        "error_game_js5io" -> "Connection to the update server failed" to listOf(
            "The connection to the game's update server",
            "was interrupted or blocked. Check your network",
            "(a firewall or captive portal can block it),",
            "then reopen the app.",
        )
        "error_game_crash" -> "The game crashed" to listOf(
            "Close and reopen the app to get back in.",
            "If this keeps happening, disable recently",
            "added plugins before reconnecting.",
        )
        "error_game_js5connect" -> "Can't reach the game servers" to listOf(
            "Old School RuneScape may have just updated —",
            "after a weekly game update this app needs a",
            "rebuilt release before it can connect.",
            "Install the newest build of the app, or if",
            "you're offline, check your connection.",
        )
        else -> "The game stopped" to listOf(
            "Close and reopen the app to get back in.",
            "(code: $code)",
        )
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!active) return false
        // Fires on release only. buttonRect is filled in by onDraw, so before the first draw it is
        // empty and no tap matches.
        if (event.action == MotionEvent.ACTION_UP && buttonRect.contains(event.x, event.y)) {
            onRestart?.invoke()
        }
        // Returning true for ACTION_DOWN keeps the rest of the gesture, including ACTION_UP,
        // coming to this view.
        return true // swallow everything underneath
    }

    override fun onDraw(canvas: Canvas) {
        if (!active) return
        val w = width.toFloat()
        val h = height.toFloat()
        canvas.drawRect(0f, 0f, w, h, scrimPaint)

        val margin = dp(20f)
        // The card is 340dp wide, narrowed to keep 24dp per side; a 300dp-wide screen gives 252dp.
        val cardW = min(dp(340f), w - dp(48f))
        // The card grows 20dp per body line: 4 lines give 150 + 80 = 230dp.
        val cardH = dp(150f) + bodyLines.size * margin
        val left = w / 2 - cardW / 2
        val top = h / 2 - cardH / 2
        cardRect.set(left, top, left + cardW, top + cardH)
        val r = dp(10f)
        canvas.drawRoundRect(cardRect, r, r, cardPaint)
        canvas.drawRoundRect(cardRect, r, r, borderPaint)

        val cx = w / 2
        var ty = top + dp(40f)
        canvas.drawText(title, cx, ty, titlePaint)
        ty += dp(30f)
        for (line in bodyLines) {
            canvas.drawText(line, cx, ty, bodyPaint)
            ty += margin
        }

        // Restart button, anchored near the card's bottom.
        val btnW = cardW - dp(48f)
        val btnH = dp(46f)
        val btnLeft = w / 2 - btnW / 2
        // The button top is at cardH - 68dp, which is 82 + 20n dp. The last body baseline is at 50
        // + 20n dp, so the 32dp gap holds for any line count.
        val btnTop = top + cardH - btnH - dp(22f)
        // This rect is also the hit area read by onTouchEvent, so it tracks the latest layout.
        buttonRect.set(btnLeft, btnTop, btnLeft + btnW, btnTop + btnH)
        val br = dp(8f)
        canvas.drawRoundRect(buttonRect, br, br, buttonPaint)
        canvas.drawRoundRect(buttonRect, br, br, buttonBorderPaint)
        // ascent is negative, so subtracting half of (ascent + descent) centres the glyphs
        // vertically on the button.
        val btnBaseline = buttonRect.centerY() - (buttonTextPaint.ascent() + buttonTextPaint.descent()) / 2
        canvas.drawText("Restart app", w / 2, btnBaseline, buttonTextPaint)
    }
}

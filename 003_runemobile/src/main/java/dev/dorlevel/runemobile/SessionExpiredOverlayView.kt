package dev.dorlevel.runemobile

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View

/**
 * Full-screen overlay shown when the session has expired.
 *
 * Unlike [ReconnectingOverlayView] it is interactive: the card carries a single
 * "Sign in again" button. While it is shown, touches never reach the views behind it.
 */
class SessionExpiredOverlayView(context: Context) : View(context) {

    private fun dp(v: Float) = v * resources.displayMetrics.density
    private fun sp(v: Float) = v * resources.displayMetrics.scaledDensity

    private val scrimPaint = Paint().apply { color = Color.argb(190, 0, 0, 0) }
    private val cardPaint = Paint().apply { color = Color.argb(240, 33, 28, 23); isAntiAlias = true }
    private val borderPaint = Paint().apply {
        color = Color.argb(255, 140, 128, 102); style = Paint.Style.STROKE
        strokeWidth = dp(1.5f); isAntiAlias = true
    }
    private val titlePaint = Paint().apply {
        color = Color.WHITE; textSize = sp(18f); isFakeBoldText = true
        isAntiAlias = true; textAlign = Paint.Align.CENTER
    }
    private val bodyPaint = Paint().apply {
        color = Color.argb(255, 210, 198, 170); textSize = sp(14f)
        isAntiAlias = true; textAlign = Paint.Align.CENTER
    }
    private val buttonPaint = Paint().apply { color = Color.argb(255, 92, 72, 38); isAntiAlias = true }
    private val buttonBorderPaint = Paint().apply {
        color = Color.argb(255, 180, 150, 96); style = Paint.Style.STROKE
        strokeWidth = dp(1.5f); isAntiAlias = true
    }
    private val buttonTextPaint = Paint().apply {
        color = Color.argb(255, 255, 230, 170); textSize = sp(16f); isFakeBoldText = true
        isAntiAlias = true; textAlign = Paint.Align.CENTER
    }

    private val cardRect = RectF()
    private val buttonRect = RectF()
    private var active = false

    /** Invoked when the user taps "Sign in again". */
    var onSignIn: (() -> Unit)? = null

    init {
        // Must be clickable so touches land here instead of the views below —
        // even though it has no on-touch behaviour beyond its single button.
        isClickable = true
        isFocusable = false
    }

    /** Returns true when the visibility actually changed. */
    fun setVisible(on: Boolean): Boolean {
        if (on == active) return false
        active = on
        // Clickable only while shown, so the hidden overlay does not claim touches.
        isClickable = on
        invalidate()
        return true
    }

    fun isActive(): Boolean = active

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // While hidden, touches are declined and pass to the views behind.
        if (!active) return false
        // Swallow every touch so it never reaches the views underneath; only taps on the
        // button do anything.
        if (event.action == MotionEvent.ACTION_UP && buttonRect.contains(event.x, event.y)) {
            onSignIn?.invoke()
        }
        // Returning true also claims ACTION_DOWN, which is needed for the later ACTION_UP to
        // arrive here at all.
        return true
    }

    override fun onDraw(canvas: Canvas) {
        if (!active) return
        val w = width.toFloat()
        val h = height.toFloat()
        canvas.drawRect(0f, 0f, w, h, scrimPaint)

        // At most 300dp wide with 24dp margins each side; the button below is 48dp narrower still.
        val cardW = minOf(dp(300f), w - dp(48f))
        val cardH = dp(196f)
        val cx = w / 2f
        val cy = (h - cardH) / 2f
        val left = cx - cardW / 2f
        val r = dp(10f)
        cardRect.set(left, cy, left + cardW, cy + cardH)
        canvas.drawRoundRect(cardRect, r, r, cardPaint)
        canvas.drawRoundRect(cardRect, r, r, borderPaint)

        canvas.drawText("Session expired", cx, cy + dp(44f), titlePaint)
        canvas.drawText("Your session has ended.", cx, cy + dp(78f), bodyPaint)
        canvas.drawText("Sign in again to keep playing.", cx, cy + dp(98f), bodyPaint)

        // The single "Sign in again" button — the only control on the card.
        val btnW = cardW - dp(48f)
        val btnH = dp(46f)
        val btnLeft = cx - btnW / 2f
        // The button's bottom sits 22dp above the card's bottom edge; with a 196dp card and a 46dp
        // button its top is cy + 128dp.
        val btnTop = cy + cardH - btnH - dp(22f)
        // buttonRect is only updated here, so taps are hit-tested against the last drawn frame;
        // before the first draw it is empty and no tap matches.
        buttonRect.set(btnLeft, btnTop, btnLeft + btnW, btnTop + btnH)
        canvas.drawRoundRect(buttonRect, dp(8f), dp(8f), buttonPaint)
        canvas.drawRoundRect(buttonRect, dp(8f), dp(8f), buttonBorderPaint)
        val label = "Sign in again"
        // Ascent is negative, so this puts the label's vertical middle on the button's centre
        // line.
        val labelY = buttonRect.centerY() - (buttonTextPaint.ascent() + buttonTextPaint.descent()) / 2f
        canvas.drawText(label, cx, labelY, buttonTextPaint)
    }
}

/*
 * Shows every overlay box, scaled from game-canvas coordinates to this view's size, and lets the
 * user drag, tap or finish. A touch-down picks the topmost box under the finger and records its
 * scaled rect and grab offset; moves shift that rect, clamped to the view; release converts it
 * back to canvas pixels and reports it through a callback. The chat box is held apart and joins
 * the list only while set, and its position is reported on every move. Toolbar rects are laid out
 * during drawing, so Done and Reset all respond only after the first draw.
 */
package dev.dorlevel.runemobile

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.hypot
import kotlin.math.roundToInt

/** Full-screen drag-to-arrange editor for overlay boxes.
 *  Boxes are in game-canvas coordinates (MainActivity.canvasW/H) and are scaled to this view.
 *  Drag → new left/top reported on release; tap → that overlay's snap submenu. */
class OverlayEditView(context: Context) : View(context) {

    /**
     * All four values are canvas pixels: cx and cy are the left and top edges, cw and ch the width
     * and height.
     */
    data class Box(val name: String, val cx: Int, val cy: Int, val cw: Int, val ch: Int)

    var onDrop: ((name: String, left: Int, top: Int) -> Unit)? = null
    var onDone: (() -> Unit)? = null
    var onResetAll: (() -> Unit)? = null
    /** Tap (no drag) on a box → open that overlay's snap menu. */
    var onHandleMenu: ((String) -> Unit)? = null
    /** Game-chat box (virtual overlay "__chat__"): drag reports the live canvas position;
     *  release reports it once more and then commits. */
    var onChatMove: ((canvasLeft: Int, canvasTop: Int) -> Unit)? = null
    var onChatCommit: (() -> Unit)? = null
    /**
     * Updates are dropped while the chat box is the one being dragged, so the box stays as it was
     * at touch-down until release.
     */
    fun setChatBox(box: Box?) { if (dragName == CHAT_HANDLE) return; chatBox = box; invalidate() }

    private var boxes: List<Box> = emptyList()
    private var chatBox: Box? = null
    /**
     * The chat box goes last, so it is drawn on top of the others, and boxAt, which scans in
     * reverse, finds it first.
     */
    private fun allBoxes() = if (chatBox != null) boxes + chatBox!! else boxes
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f; private var downY = 0f
    /**
     * Canvas-to-view scale, falling back to 1 while the canvas size is still zero; for example, a
     * view 1080 wide over a canvas 765 wide gives about 1.41.
     */
    private fun sx() = if (MainActivity.canvasW > 0) width.toFloat() / MainActivity.canvasW else 1f
    private fun sy() = if (MainActivity.canvasH > 0) height.toFloat() / MainActivity.canvasH else 1f
    /**
     * Maps a view-space edge back to canvas pixels, clamped so the dragged box stays inside the
     * canvas. With sx 2 and left 300 the result is 150; with canvasW 800 and dragCw 200 the cap is
     * 600. coerceAtLeast(0) keeps the range valid when the box is wider than the canvas.
     */
    private fun canvasXOf(left: Float) = (left / sx()).roundToInt().coerceIn(0, (MainActivity.canvasW - dragCw).coerceAtLeast(0))
    private fun canvasYOf(top: Float) = (top / sy()).roundToInt().coerceIn(0, (MainActivity.canvasH - dragCh).coerceAtLeast(0))

    fun setBoxes(list: List<Box>) { boxes = list; invalidate() }

    fun currentNames(): List<String> = boxes.map { it.name }

    private val dp = resources.displayMetrics.density

    /**
     * Done is 96 by 40 dp, 10 dp in from the right edge, and Reset all sits one margin to its
     * left. Both are recomputed on each draw, so they follow size changes.
     */
    private fun layoutToolbar() {
        val m = 10f * dp
        doneRect.set(width - m - 96f * dp, m, width - m, m + 40f * dp)
        resetRect.set(width - m - 96f * dp - m - 96f * dp, m, width - m - 96f * dp - m, m + 40f * dp)
    }

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x33_FFD54F.toInt() }
    private val fillActive = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x66_FFD54F.toInt() }
    private val border = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 1.5f * dp; color = 0xFF_FFD54F.toInt() }
    private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = 11f * dp; typeface = Typeface.DEFAULT_BOLD }
    private val labelBg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xAA_000000.toInt() }
    private val btnBg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xEE_2A2A2A.toInt() }
    private val btnTxt = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = 14f * dp; textAlign = Paint.Align.CENTER; typeface = Typeface.DEFAULT_BOLD }
    private val hintTxt = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xCC_FFFFFF.toInt(); textSize = 12f * dp; textAlign = Paint.Align.CENTER }
    private val rrf = RectF()
    private val doneRect = RectF()
    private val resetRect = RectF()
    /**
     * Non-null only from a down on a box until the next up or cancel.
     */
    private var dragName: String? = null
    private var dragW = 0f; private var dragH = 0f; private var grabDX = 0f; private var grabDY = 0f
    private var dragLeft = 0f; private var dragTop = 0f
    private var dragCw = 0; private var dragCh = 0  // dragged element's canvas size (position clamps use it)

    override fun onDraw(canvas: Canvas) {
        if (visibility != VISIBLE) return
        val sx = sx(); val sy = sy()
        for (b in allBoxes()) {
            val active = b.name == dragName
            val l: Float; val t: Float; val r: Float; val bt: Float
            // The dragged box is drawn at its live drag rect instead of its stored position.
            if (active) { l = dragLeft; t = dragTop; r = dragLeft + dragW; bt = dragTop + dragH }
            else { l = b.cx * sx; t = b.cy * sy; r = (b.cx + b.cw) * sx; bt = (b.cy + b.ch) * sy }
            rrf.set(l, t, r, bt)
            canvas.drawRect(rrf, if (active) fillActive else fill)
            canvas.drawRect(rrf, border)
            val name = if (b.name == "__chat__") "Chat" else prettyOverlayName(b.name)
            val tw = label.measureText(name)
            canvas.drawRect(l + 3f * dp - 2f * dp, t + 1f * dp, l + 3f * dp + tw + 2f * dp, t + 17f * dp, labelBg)
            canvas.drawText(name, l + 3f * dp, t + 13f * dp, label)
        }
        layoutToolbar()
        // Floating Done and Reset all buttons plus a hint line.
        drawButton(canvas, doneRect, "Done")
        drawButton(canvas, resetRect, "Reset all")
        canvas.drawText("Drag to move · tap for snap / reset", width / 2f, 26f * dp, hintTxt)
    }
    private fun drawButton(canvas: Canvas, r: RectF, text: String) {
        canvas.drawRoundRect(r, 10f * dp, 10f * dp, btnBg)
        canvas.drawText(text, r.centerX(), r.centerY() + 5f * dp, btnTxt)
    }

    private fun boxAt(x: Float, y: Float): Box? {
        val sx = sx(); val sy = sy()
        // Reversed so that, where boxes overlap, the last-drawn box on top wins.
        for (b in allBoxes().asReversed()) {
            val l = b.cx * sx; val t = b.cy * sy; val r = (b.cx + b.cw) * sx; val bt = (b.cy + b.ch) * sy
            if (x in l..r && y in t..bt) return b
        }
        return null
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (visibility != VISIBLE) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Buttons are tested first, so touching them never starts a drag, even when a box
                // lies underneath.
                if (doneRect.contains(event.x, event.y)) { onDone?.invoke(); return true }
                if (resetRect.contains(event.x, event.y)) { onResetAll?.invoke(); return true }
                // A down on empty space is still consumed, but no drag is started.
                val b = boxAt(event.x, event.y) ?: return true
                val sx = sx(); val sy = sy()
                dragName = b.name; dragCw = b.cw; dragCh = b.ch
                dragW = b.cw * sx; dragH = b.ch * sy
                dragLeft = b.cx * sx; dragTop = b.cy * sy
                // The grab offset keeps the same point of the box under the finger while it moves.
                grabDX = event.x - dragLeft; grabDY = event.y - dragTop
                downX = event.x; downY = event.y; invalidate()
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                val n = dragName ?: return true
                // Clamped to the view; coerceAtLeast stops the range from inverting when the box
                // is larger than the view.
                dragLeft = (event.x - grabDX).coerceIn(0f, (width - dragW).coerceAtLeast(0f))
                dragTop = (event.y - grabDY).coerceIn(0f, (height - dragH).coerceAtLeast(0f))
                if (n == CHAT_HANDLE) onChatMove?.invoke(canvasXOf(dragLeft), canvasYOf(dragTop))
                invalidate()
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val n = dragName
                // A cancel ends the drag without reporting anything.
                if (n != null && event.actionMasked == MotionEvent.ACTION_UP) {
                    val moved = hypot(event.x - downX, event.y - downY)
                    // A tap means the finger moved no further than the touch slop and was lifted
                    // within 250 ms of going down.
                    val quick = event.eventTime - event.downTime <= 250
                    // The chat box always reports and commits on release, even after a tap; it
                    // never opens the snap menu.
                    if (n == CHAT_HANDLE) { onChatMove?.invoke(canvasXOf(dragLeft), canvasYOf(dragTop)); onChatCommit?.invoke() }
                    else if (moved <= touchSlop && quick) onHandleMenu?.invoke(n)
                    else onDrop?.invoke(n, canvasXOf(dragLeft), canvasYOf(dragTop))
                }
                dragName = null; invalidate(); return true
            }
        }
        return false
    }

    companion object { const val CHAT_HANDLE = "__chat__" }
}

// Longest press, in milliseconds, still treated as a tap.
private const val TAP_MAX_MS = 250L

// Pretty name for an overlay key (mirrors camelCase → words; trailing "Overlay" stripped).
internal fun prettyOverlayName(n: String): String {
    // Given "XpDropOverlay", the core is "XpDrop" and the result is "Xp Drop"; a bare "Overlay"
    // leaves the core empty, so the original name is kept.
    val core = n.removeSuffix("Overlay").ifEmpty { n }
    return core.replace(Regex("([a-z])([A-Z])"), "$1 $2").trim().ifEmpty { n }
}

package dev.dorlevel.runemobile

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Build
import android.view.View
import android.view.WindowInsets

/** Transparent full-screen overlay that draws one right-click context-menu box at a time.
 * It only draws and hit-tests; it takes no touches itself.
 *  - [show] places and draws a menu near the press point, kept inside the safe area;
 *  - [setHighlight] marks the hovered row with a faint fill;
 *  - [rowAt] / [hitTest] map a point to a row of the current menu. */
class MenuOverlayView(context: Context) : View(context) {

    /** One menu row: [opt] verb, [tgt] colored target, optional [sub] children (null = leaf),
     * a [role] for drawing markers (PARENT rows get a trailing ▸), and [engineIndex], the
     * engine-side index of the row (-1 = none). */
    data class Entry(
        val opt: String,
        val tgt: String,
        val sub: List<Entry>? = null,
        val role: Role = Role.NORMAL,
        val engineIndex: Int = -1,
    )

    /** Row kind; PARENT rows draw a trailing ▸. */
    enum class Role { NORMAL, PARENT, BACK }

    // dp→px / sp→px (display density).
    private fun dp(v: Float) = v * resources.displayMetrics.density
    /**
     * scaledDensity includes the user's font scale, so the menu text follows the system font-size
     * setting.
     */
    private fun sp(v: Float) = v * resources.displayMetrics.scaledDensity

    /** Safe-area insets [left, top, right, bottom] in px: API30+ Type.systemBars()|displayCutout(),
     * else the legacy stableInset*. Keeps menus out from under the system bars or the display cutout. */
    private fun safeInsets(): IntArray {
        // rootWindowInsets is null while the view is detached; all-zero insets leave only pad
        // between the menu and the screen edges.
        val insets = rootWindowInsets ?: return intArrayOf(0, 0, 0, 0)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val bars = insets.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
            intArrayOf(bars.left, bars.top, bars.right, bars.bottom)
        } else {
            @Suppress("DEPRECATION")
            intArrayOf(insets.stableInsetLeft, insets.stableInsetTop, insets.stableInsetRight, insets.stableInsetBottom)
        }
    }

    // Menu palette: background argb(238) 33,28,23; border 255,140,128,102.
    private val bgPaint     = Paint().apply { color = Color.argb(238, 0x21, 0x1C, 0x17) }
    private val borderPaint = Paint().apply {
        color = Color.argb(0xFF, 0x8C, 0x80, 0x66); style = Paint.Style.STROKE
        strokeWidth = dp(1f); isAntiAlias = true
    }                                                                               // 1dp border
    // Faint full-row fill for the hovered entry. White @ ~22%.
    private val hlPaint     = Paint().apply { color = Color.argb(56, 0xFF, 0xFF, 0xFF) }
    // 14sp header, 16sp options; target colored 255,140,217,255.
    private val headerPaint = Paint().apply { color = Color.WHITE;               textSize = sp(14f); isFakeBoldText = true; isAntiAlias = true }
    private val optPaint    = Paint().apply { color = Color.WHITE;               textSize = sp(16f); isFakeBoldText = true; isAntiAlias = true }
    private val tgtPaint    = Paint().apply { color = Color.argb(0xFF, 0x8C, 0xD9, 0xFF); textSize = sp(16f); isFakeBoldText = true; isAntiAlias = true }
    // Geometry: 22dp header, 44dp rows, 6dp margin, 210dp min width. rowH/boxW are not fixed
    // constants: show() recomputes them from the live entry list so the rows fit the available height.
    private val headerH = dp(22f)
    private val baseRowH = dp(44f)                     // ideal row height, show() may shrink it
    private var rowH = baseRowH                        // effective row height for the current menu
    private val minMenuW = dp(210f)                    // min box width
    private var boxW = minMenuW                        // effective box width for the current menu
    private val pad = dp(6f)                           // margin kept from the screen edges
    // Horizontal slack (px) on each side of the box while tracking hover in rowAt().
    private val xTol = dp(44f)

    // Current menu state.
    private var active = false
    private var tapMode = false                      // set by show(), read via isTapMode
    private var entries: List<Entry> = emptyList()
    private var headerText: String = "Choose Option"
    // Highlighted entry index (hover), or -1. Drawn as a faint row fill.
    private var highlight = -1

    // Top-left of the drawn box, placed by show() and reused by hitTest/rowAt.
    private var boxX = 0f
    private var boxY = 0f

    init {
        // With clickable off, View's default onTouchEvent returns false, so touches fall through
        // to the views beneath.
        isClickable = false
        isFocusable = false
    }

    /** Place + show a menu. [anchorX]/[anchorY] = the press point. With [handRight] the box opens
     * to the LEFT of the finger, otherwise to the RIGHT. The box is then clamped inside the
     * safe area of the screen. */
    fun show(
        items: List<Entry>,
        anchorX: Float,
        anchorY: Float,
        handRight: Boolean,
        tap: Boolean = false,
        header: String = "Choose Option",
    ) {
        entries = items
        tapMode = tap
        headerText = header
        highlight = -1
        // Before layout, width and height are 0, so the display size is used instead.
        val w = if (width > 0) width.toFloat() else resources.displayMetrics.widthPixels.toFloat()
        val h = if (height > 0) height.toFloat() else resources.displayMetrics.heightPixels.toFloat()

        // When the ideal rows would exceed the available height, shrink the row height so the
        // whole menu fits (the menu has no scrolling), floored at 22dp.
        val availH = h - 2 * pad - headerH
        // Example at density 2: h=1080 gives availH = 1080-24-44 = 1012; 15 items × 88 = 1320
        // exceeds it, so rowH = 1012/15 ≈ 67.5px.
        rowH = if (items.isNotEmpty() && items.size * baseRowH > availH) {
            (availH / items.size).coerceAtLeast(22f * resources.displayMetrics.density)
        } else {
            baseRowH
        }

        // Size the box to the live content:
        // width = 20dp + max(optWidth + tgtGap + tgtWidth) over entries, floored at minMenuW (210dp).
        var maxContent = 0f
        for (e in items) {
            // This w is the row's content width; the screen width w is used again after the loop.
            // The 5sp gap counts only when there is a target.
            val w = optPaint.measureText(e.opt) + if (e.tgt.isNotEmpty()) sp(5f) + tgtPaint.measureText(e.tgt) else 0f
            if (w > maxContent) maxContent = w
        }
        // The 20dp covers the 10dp text inset used by onDraw plus matching room on the right.
        // Example at density 2: 60px opt + 10px gap + 100px tgt + 40px = 210px, below minMenuW
        // (420px), so boxW = 420px.
        val contentW = maxContent + dp(20f)
        boxW = maxOf(minMenuW, contentW)

        // Uses the rowH just recomputed, so it must follow the shrink step.
        val menuH = headerH + items.size * rowH
        // Open downward from the anchor, nudged up by half a header.
        boxY = anchorY - headerH * 0.5f
        // Right-handed pulls the box left of the finger; otherwise it opens to the right.
        val offX = when {
            // Right-handed: the box's right edge lands 26dp right of the finger. Otherwise its
            // left edge lands 26dp left of it.
            handRight -> anchorX - (boxW - dp(26f))
            else -> anchorX - dp(26f)
        }
        // Keep the box fully inside the visible screen: clamp against the safe-area insets
        // (status bar / nav bar / display cutout).
        val insets = safeInsets()
        val minX = pad + insets[0]
        // coerceAtLeast keeps maxX >= minX so coerceIn cannot throw when the box is wider than the
        // space; the box is then pinned to the left safe edge.
        val maxX = (w - insets[2] - boxW - pad).coerceAtLeast(minX)
        boxX = offX.coerceIn(minX, maxX)
        // Then vertical clamp against the top and bottom safe edges.
        val minY = pad + insets[1]
        // When even 22dp rows overflow the height, maxY falls back to minY and the box is pinned
        // to the top safe edge.
        val maxY = (h - insets[3] - menuH - pad).coerceAtLeast(minY)
        boxY = boxY.coerceIn(minY, maxY)

        active = true
        invalidate()
    }

    /** Update hover highlight. Returns true if changed. */
    fun setHighlight(row: Int): Boolean {
        // No invalidate when unchanged, so repeated hover moves over the same row cause no redraw.
        if (row == highlight) return false
        highlight = row
        invalidate()
        return true
    }

    /** Remove the overlay. */
    fun hide() {
        active = false
        // Clearing entries makes entryAt return null after hide.
        entries = emptyList()
        highlight = -1
        invalidate()  // draw only while active, so this just clears the last frame
    }

    /** True while a menu box is showing. */
    val isActive: Boolean get() = active

    /** True if the current menu was shown with `tap = true`. */
    val isTapMode: Boolean get() = tapMode

    /** Row under ([x], [y]) for hover tracking, with [xTol] horizontal slack; rows below the box
     * clamp to the last one. -1 when no menu, outside horizontally, or above the first row. */
    fun rowAt(x: Float, y: Float): Int {
        if (active && entries.isNotEmpty()) {
            // Both edges are inclusive and widened by xTol on each side.
            if (!(x < boxX - xTol) && !(x > boxX + boxW + xTol)) {
                val dy = y - (boxY + headerH)
                // A point on the header counts as above the first row.
                if (dy < 0f) return -1
                // Example: rowH 88, dy 200 gives row 2. There is no lower bound on y, so anything
                // below the box maps to the last row.
                return (dy / rowH).toInt().coerceAtMost(entries.size - 1)
            }
        }
        return -1
    }

    /** Row at ([x], [y]) inside the box: -1 on the header, -2 outside the box or when no menu. */
    fun hitTest(x: Float, y: Float): Int {
        if (active && entries.isNotEmpty()) {
            val boxH = headerH + entries.size * rowH
            // Unlike rowAt, no horizontal slack is applied here.
            if (!(x < boxX) && !(x > boxX + boxW)) {
                if (!(y < boxY) && !(y > boxY + boxH)) {
                    if (y < boxY + headerH) return -1
                    // A point exactly on the bottom edge would compute entries.size; coerceIn maps
                    // it to the last row.
                    return ((y - (boxY + headerH)) / rowH).toInt().coerceIn(0, entries.size - 1)
                }
            }
        }
        return -2
    }

    /** Entry at index [i] of the current menu, or null. */
    fun entryAt(i: Int): Entry? = entries.getOrNull(i)

    override fun onDraw(canvas: Canvas) {
        // An active menu with no entries draws nothing, matching hitTest's -2 and rowAt's -1.
        if (!active || entries.isEmpty()) return
        val boxH = headerH + entries.size * rowH

        // Box background + 1dp border + header.
        canvas.drawRect(boxX, boxY, boxX + boxW, boxY + boxH, bgPaint)
        // The border is drawn after the fill so it stays on top; the stroke is centered on the
        // rectangle edge.
        canvas.drawRect(boxX, boxY, boxX + boxW, boxY + boxH, borderPaint)
        // Subtracting half of (descent + ascent) centers the glyphs vertically. For example,
        // ascent -30 and descent 8 put the baseline 11px below the header's middle.
        val headerBase = boxY + headerH / 2f - (headerPaint.descent() + headerPaint.ascent()) / 2f
        canvas.drawText(headerText, boxX + dp(10f), headerBase, headerPaint)

        // Rows — opt | tgt, plus a trailing ▸ on parent rows.
        var y = boxY + headerH
        for ((i, entry) in entries.withIndex()) {
            if (i == highlight) {
                // The highlight is filled before the row text so the text stays visible over it.
                canvas.drawRect(boxX, y, boxX + boxW, y + rowH, hlPaint)
            }
            val base = y + rowH / 2f - (optPaint.descent() + optPaint.ascent()) / 2f
            var x = boxX + dp(10f)
            canvas.drawText(entry.opt, x, base, optPaint)
            // This advance matches the opt + 5sp + tgt width measured in show().
            x += optPaint.measureText(entry.opt)
            if (entry.tgt.isNotEmpty()) {
                x += sp(5f)
                canvas.drawText(entry.tgt, x, base, tgtPaint)
            }
            if (entry.role == Role.PARENT) {
                // Right-aligned ▸.
                canvas.drawText("\u25B8", boxX + boxW - dp(16f), base, optPaint)
            }
            y += rowH
        }
    }

}

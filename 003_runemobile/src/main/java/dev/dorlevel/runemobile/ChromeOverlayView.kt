package dev.dorlevel.runemobile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Build
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets

/**
 * The 14-button tab grid as a transparent overlay: 2 columns × 7 rows,
 * anchored bottom-right inside the notch-safe rect. Touches are only
 * consumed inside the grid (plus a small reach padding).
 *
 * Each cell is the tab's icon composited onto the stone sprite (inactive or
 * active state) from [setSprites]; without sprites a cell falls back to a
 * flat rounded rect.
 *
 * [setShown] and [setGridEnabled] both have to be on for the grid to be
 * drawn and tappable. [setActiveTab] picks the highlighted tab and
 * [setTargetGridHeight] sizes the grid.
 */
class ChromeOverlayView(context: Context) : View(context) {

    /** Tap hook: receives the tapped tab index 0..13. */
    var onTabTap: ((Int) -> Unit)? = null

    /** Active tab index the grid highlights; -1 = none. */
    private var active = -1

    /** Visibility toggle; the grid starts shown. */
    private var shown = true

    /// Per-tab bitmaps: [tab] = inactive / active stone with the icon.
    /// From [setSprites]; null → flat-paint fallback.
    private val tabInactive = arrayOfNulls<Bitmap>(TAB_COUNT)
    private val tabActive = arrayOfNulls<Bitmap>(TAB_COUNT)
    /** True once the tab bitmaps were built from sprites. */
    private var assetsBuilt = false

    /// Layout: the 7×2 grid bottom-right inside the notch-safe rect,
    /// 6 dp margins.
    /** Target grid height in view px; 0 = default (56% of the safe height). */
    private var targetGridHpx = 0f

    /** Grid feature toggle; false = hidden and untappable. */
    private var gridEnabled = false

    private var lay = Layout(0f, 0f, 0f)

    /** Tab index shown in each grid slot, row-major. */
    private val order = intArrayOf(3, 1, 4, 2, 5, 13, 6, 7, 0, 12, 8, 9, 10, 11)

    private fun dp(v: Float) = v * resources.displayMetrics.density

    fun setSprites(set: TabSprites.Set) {
        // An unusable set leaves any earlier bitmaps in place.
        if (!set.usableForGrid()) return
        for (i in 0 until TAB_COUNT) {
            // Composite the tab icon onto both stone states.
            val icon = set.icons.getOrNull(i)
            tabInactive[i] = composite(set.stoneInactive, icon)
            tabActive[i] = composite(set.stoneActive, icon)
        }
        assetsBuilt = true
        Log.i(TAG, "a6: tab assets built from runtime cache sprites")
        invalidate()
    }

    /** Stone background + centered icon (null-safe both ways). */
    private fun composite(stone: Bitmap?, icon: Bitmap?): Bitmap? {
        // Without a stone the bare icon stands in. Output always takes the stone's size, so a
        // larger icon is clipped.
        if (stone == null) return icon
        val out = Bitmap.createBitmap(stone.width, stone.height,
                                      Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        canvas.drawBitmap(stone, 0f, 0f, null)
        if (icon != null) {
            // Centered, unscaled.
            val left = (stone.width - icon.width) / 2f
            val top = (stone.height - icon.height) / 2f
            canvas.drawBitmap(icon, left, top, null)
        }
        return out
    }

    /** Highlights the given tab. */
    fun setActiveTab(activeTab: Int) {
        if (active == activeTab) return
        active = activeTab
        invalidate()
    }

    /** Enables/disables the whole grid: off = hidden AND untappable. */
    fun setGridEnabled(on: Boolean) {
        if (gridEnabled == on) return
        gridEnabled = on
        invalidate()
    }

    /** Shows or hides the grid. */
    fun setShown(on: Boolean) {
        if (shown == on) return
        shown = on
        invalidate()
    }

    /** True while the grid is set to be shown. */
    val railsShown: Boolean get() = shown

    /** True while the grid is enabled AND shown. */
    fun isGridActive(): Boolean = shown && gridEnabled

    /** Grid left edge + top edge in view px from the last layout pass
     *  (0 before any layout). */
    val gridLeftPx: Float get() = lay.gx0
    val gridTopPx: Float get() = lay.gy0

    /** Sets the target grid height in view px and re-lays out the grid. */
    fun setTargetGridHeight(viewPx: Float) {
        // Skips the re-layout when the same height is set again.
        if (targetGridHpx == viewPx) return
        targetGridHpx = viewPx
        computeLayout()
        invalidate()
    }

    /** Status-bar/cutout insets in view px: [top, right, bottom]. */
    private fun safeInsets(): IntArray {
        val ins = rootWindowInsets ?: return intArrayOf(0, 0, 0)
        // On API 30+ cutout insets are asked for explicitly. Older releases use the stable insets.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val ib = ins.getInsets(WindowInsets.Type.systemBars() or
                                   WindowInsets.Type.displayCutout())
            intArrayOf(ib.top, ib.right, ib.bottom)
        } else {
            @Suppress("DEPRECATION")
            intArrayOf(ins.stableInsetTop, ins.stableInsetRight,
                       ins.stableInsetBottom)
        }
    }

    private fun computeLayout(): Layout {
        val si = safeInsets()
        val cellTarget = dp(48f)
        val marginPx = dp(6f)
        // Example: height 2000 px, top inset 100, bottom 0, density 3 → safeH = 1064, 1064/7 =
        // 152, capped at 48 dp = 144 px, giving a 288×1008 px grid.
        val safeH = (height - si[0] - si[2]) * 0.56f
        val cell = if (targetGridHpx > 0f) {
            // An explicit target is split over 7 rows and clamped to 24..48 dp per cell.
            kotlin.math.min(cellTarget, kotlin.math.max(targetGridHpx / 7f, dp(24f)))
        } else {
            kotlin.math.min(cellTarget, if (safeH > 0f) safeH / 7f else cellTarget)
        }
        val w = 2f * cell
        val h = 7f * cell
        // Only right and bottom insets matter because the grid is anchored to the bottom-right
        // corner.
        val gx0 = width - si[1] - marginPx - w
        val gy0 = height - si[2] - marginPx - h
        lay = Layout(gx0, gy0, cell)
        return lay
    }

    override fun onDraw(canvas: Canvas) {
        if (!shown || !gridEnabled) return
        val l = computeLayout()
        if (l.cell <= 0f) return
        for (i in 0 until TAB_COUNT) {
            val tab = order[i]
            val col = i % 2
            val row = i / 2  // order is row-major, so i IS row*2 + col
            val x = l.gx0 + col * l.cell
            val y = l.gy0 + row * l.cell
            dstRect.set(x, y, x + l.cell, y + l.cell)
            // With active = -1 no tab matches, and every cell draws inactive.
            val isActive = (tab == active)
            val s = if (isActive) tabActive[tab] else tabInactive[tab]
            if (s != null) {
                srcRect.set(0, 0, s.width, s.height)
                canvas.drawBitmap(s, srcRect, dstRect, bmpPaint)
            } else {
                canvas.drawRoundRect(dstRect, dp(4f), dp(4f),
                                     if (isActive) fallbackActivePaint
                                     else fallbackPaint)
            }
        }
    }

    /** Intercepts only inside the grid: a down there is consumed, an up
     *  there reports the tab to [onTabTap]. */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!shown || !gridEnabled) return false
        // Uses the layout from the last draw or resize, so before either has happened the cell is
        // 0 and no touch is consumed.
        val l = lay
        if (l.cell <= 0f) return false
        return when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Claiming the down only inside the grid lets touches elsewhere fall through to
                // views underneath, while a claimed down makes this view receive the matching up.
                slotAt(event.x, event.y) >= 0
            }
            MotionEvent.ACTION_UP -> {
                val tab = slotAt(event.x, event.y)
                if (tab < 0) false
                else { onTabTap?.invoke(tab); true }
            }
            else -> false
        }
    }

    /** The tab under (vx, vy), or -1 outside the grid and its reach padding. */
    private fun slotAt(vx: Float, vy: Float): Int {
        val l = lay
        if (l.cell <= 0f) return -1
        // Reach: 10 dp beyond the left edge, 4 dp above the top edge.
        val reachX = dp(10f)
        val reachY = dp(4f)
        val w = 2f * l.cell
        val h = 7f * l.cell
        if (vx < l.gx0 - reachX || vy < l.gy0 - reachY) return -1
        // Points right of or below the grid clamp into the last column or row, so the hit area
        // runs to the view's right and bottom edges. Points in the reach padding give a small
        // negative offset that truncates to 0, e.g. -8 dp / 48 dp = -0.17 → column 0.
        val col = ((vx - l.gx0).coerceAtMost(w - 1f) / l.cell).toInt()
        val row = ((vy - l.gy0).coerceAtMost(h - 1f) / l.cell).toInt()
        // Catches offsets of a full cell or more left of or above the grid, which happens when the
        // reach padding is wider than a cell.
        if (col !in 0..1 || row !in 0..6) return -1
        val slot = row * 2 + col
        return if (slot in order.indices) order[slot] else -1
    }

    /** The grid's top-left corner and cell size in view px. */
    private class Layout(val gx0: Float, val gy0: Float, val cell: Float)

    /// --- paints / scratch (allocation-free per-frame) ---
    private val bmpPaint = Paint().apply {
        isAntiAlias = true
        /**
         * Sprites are scaled to the cell size, so filtering smooths them.
         */
        isFilterBitmap = true
        isDither = true
    }
    private val fallbackPaint = Paint().apply {
        color = Color.argb(235, 60, 50, 38)
        isAntiAlias = true
    }
    private val fallbackActivePaint = Paint().apply {
        color = Color.argb(245, 150, 60, 50)
        isAntiAlias = true
    }
    private val srcRect = android.graphics.Rect()
    private val dstRect = RectF()

    private companion object {
        const val TAB_COUNT = 14
        const val TAG = "ChromeOverlay"
    }
}

package dev.dorlevel.runemobile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.util.Log
import android.view.MotionEvent
import android.view.View
import org.json.JSONObject

/**
 * UI3 "select bar": a row of seven OPAQUE chat-tab pills, one per engine chat-tab button — All, Game, Public,
 * Private, Channel, Clan, Trade.
 *
 *  - the base tile is the [TabSprites] `chatbtn`, stretched over an opaque fill, with no border stroke;
 *  - the selected tab uses `chatbtn selected`, a tab with new messages uses `chatbtn new`;
 *  - labels: ONE font size for ALL tabs, with the tab's filter state drawn underneath when present.
 *
 * Behaviour:
 *  - tap      -> [onTabTap];
 *  - long-press -> filter menu, Public/Private/Channel/Clan/Trade only.
 */
class ChatPillView(context: Context) : View(context) {

    /**
     * ex/ey/ew/eh are the engine-space widget rect. Negative origins or zero sizes mean unknown. A
     * colour of -1 means use the default.
     */
    private class Tab(
        val ex: Int, val ey: Int, val ew: Int, val eh: Int,
        val selected: Boolean, val hasNew: Boolean,
        val labelColor: Int, val filter: String, val filterColor: Int,
    )

    var onTabTap: ((Int) -> Unit)? = null
    /** Fired when a filterable tab qualifies for its long-press filter menu; returns whether the menu opened. */
    var onFilterOpen: ((tab: Int, btnX: Int, btnY: Int, rootX: Float, rootY: Float) -> Boolean)? = null
    var onFilterMove: ((rootX: Float, rootY: Float) -> Unit)? = null
    var onFilterEnd: ((cancelled: Boolean) -> Unit)? = null
    var onHaptic: (() -> Unit)? = null

    private val dp = resources.displayMetrics.density

    private var tabW = 0f
    private var rowH = 0f
    private var rowX = 0f
    private var rowY = 0f

    // Whether the row is shown at all.
    private var shown = true

    fun setShown(on: Boolean) { if (shown != on) { shown = on; invalidate() } }

    /** Mark tab [k] as selected before the engine reports it; cleared once the engine agrees. */
    fun markOptimistic(k: Int) { optimisticTab = k; activeTab = k; invalidate() }

    /** The active tab, or 0 if none is known yet. */
    fun getCurrentTab(): Int = if (activeTab < 0) 0 else activeTab

    private val bgPaint = Paint().apply { isAntiAlias = true; isFilterBitmap = true; isDither = true }
    private val fillPaint = Paint().apply { color = OPAQUE_BG }

    private var btnNormal: Bitmap? = null
    private var btnSelected: Bitmap? = null
    private var btnNew: Bitmap? = null
    private val srcRect = Rect()
    private val dstRect = RectF()
    private val namePaint = Paint().apply {
        isAntiAlias = true
        textAlign = Paint.Align.CENTER
    }
    private val statePaint = Paint().apply {
        isAntiAlias = true
        textAlign = Paint.Align.CENTER
    }

    private var tabs = emptyList<Tab>()
    private var effSel = -1
    private var activeTab = -1
    private var optimisticTab = -1
    private var enabled = false

    init {
        // Bundled RuneScape font for the labels, falling back to the system font.
        var tf: Typeface? = null
        // If the asset is missing or unreadable, tf stays null and the paints keep the system
        // font.
        try { tf = Typeface.createFromAsset(context.assets, "tabassets/runescape.ttf") } catch (_: Exception) {}
        if (tf != null) {
            namePaint.typeface = tf; statePaint.typeface = tf
        }
        Log.i("ChatPill", "ui3: static chat-tab row built (font ${if (tf != null) "ok" else "sys"}; sprites pending cache)")
    }

    /** Apply the live chatbtn sprites from [TabSprites]. Safe to call repeatedly. */
    fun setSprites(set: TabSprites.Set) {
        // An unusable set leaves the previous sprites in place.
        if (!set.usableForChat()) return
        btnNormal = set.chatbtn
        // Missing variants fall back to the plain chatbtn sprite.
        btnSelected = set.chatbtnSelected ?: set.chatbtn
        btnNew = set.chatbtnNew ?: set.chatbtn
        Log.i("ChatPill", "ui3: chat-tab sprites set from runtime cache")
        invalidate()
    }

    // ---- touch / long-press -> filter-menu state (tab index, or -1) ----
    private var downTab = -1
    private var downX = 0f
    private var downY = 0f
    private var tracking = false
    private var moved = false
    private var filterTab = -1
    private var filterArmed = false

    private val longPressRunnable = Runnable { onLongPress() }

    /**
     * Apply the engine's chat-tab layout from [json], scaled by [sx]/[sy]; returns the number of tabs mapped
     * (0 = none).
     */
    fun update(json: String, sx: Float, sy: Float, on: Boolean): Int {
        // Hiding the row clears touch state and tabs and disables drawing and touch. The
        // invalidate runs only when something was actually shown.
        if (!on || !shown) {
            if (enabled || tabs.isNotEmpty()) { reset(); enabled = false; tabs = emptyList(); invalidate() }
            return 0
        }
        var root: JSONObject? = null
        try { root = JSONObject(json) } catch (_: Exception) {}
        // A missing, malformed or logged-out layout still leaves the view enabled, but with no
        // tabs onDraw and onTouchEvent do nothing.
        if (root == null || !root.optBoolean("loggedIn")) {
            if (tabs.isNotEmpty()) { reset(); tabs = emptyList(); invalidate() }
            enabled = true; return 0
        }
        val arr = root.optJSONArray("tabs") ?: run {
            reset(); tabs = emptyList(); invalidate(); enabled = true; return 0
        }
        rowX = root.optInt("chatX", 0) * sx
        rowY = root.optInt("chatY", 0) * sy
        // Tab width comes from the fixed chat width, not the engine's widths. For example, sx = 2
        // gives 1038 / 7 ≈ 148.3 px per pill.
        tabW = (CHAT_W * sx) / TAB_COUNT
        rowH = ROW_H_CANVAS * sy

        val list = ArrayList<Tab>(TAB_COUNT)
        var engineSel = -1
        // Entries beyond TAB_COUNT are ignored. The first selected entry wins.
        val n = minOf(TAB_COUNT, arr.length())
        for (i in 0 until n) {
            val t = arr.optJSONObject(i) ?: continue
            val sel = t.optBoolean("selected")
            if (sel && engineSel < 0) engineSel = i
            list += Tab(
                t.optInt("x", -1), t.optInt("y", -1),
                t.optInt("w", 0), t.optInt("h", 0),
                sel, t.optBoolean("new"),
                t.optInt("labelColor", -1),
                t.optString("filter", ""), t.optInt("filterColor", -1),
            )
        }
        effSel = engineSel
        if (optimisticTab >= 0) {
            // The optimistic tab overrides the engine's selection until a layout reports that same
            // tab selected. Only then is it dropped, so a stale layout cannot flash the old tab
            // back.
            if (engineSel == optimisticTab) optimisticTab = -1 else effSel = optimisticTab
        }
        // activeTab keeps the last known selection when a layout has no selected tab, so
        // getCurrentTab stays stable.
        if (effSel >= 0) activeTab = effSel
        tabs = list
        enabled = true
        invalidate()
        return list.size
    }

    /**
     * Engine-space centre of tab [i]'s widget, read from the last layout. null = the tab or its rect isn't
     * known.
     */
    fun engineButtonCenter(i: Int): Pair<Int, Int>? {
        val t = tabs.getOrNull(i) ?: return null
        // A zero or negative size, or a negative origin, means the engine gave no usable rect.
        if (t.ew <= 0 || t.eh <= 0 || t.ex < 0 || t.ey < 0) return null
        return Pair(t.ex + t.ew / 2, t.ey + t.eh / 2)
    }

    /** Canvas rect covering the whole 7-pill row, or null before the first layout. */
    fun rowRect(): RectF? {
        if (tabW <= 0f || rowH <= 0f) return null
        return RectF(rowX, rowY, rowX + tabW * TAB_COUNT, rowY + rowH)
    }

    private fun chipRect(i: Int) =
        RectF(rowX + i * tabW, rowY, rowX + (i + 1) * tabW, rowY + rowH)

    private fun tabAt(x: Float, y: Float): Int {
        // Forgive near-miss taps: generously above the row, only slightly below it.
        if (y < rowY - EXPAND_UP_DP * dp || y > rowY + rowH + EXPAND_DOWN_DP * dp) return -1
        if (x < rowX || x >= rowX + tabW * TAB_COUNT) return -1
        // coerceIn catches float rounding at the right edge that would otherwise give index 7.
        return (((x - rowX) / tabW).toInt()).coerceIn(0, TAB_COUNT - 1)
    }

    private fun reset() {
        // Dropping the pending long press keeps it from firing against a cleared or replaced
        // layout.
        removeCallbacks(longPressRunnable)
        if (filterTab >= 0) onFilterEnd?.invoke(true)
        tracking = false; moved = false; downTab = -1; filterArmed = false; filterTab = -1
    }

    private fun drawChip(canvas: Canvas, r: RectF, k: Int, sel: Boolean) {
        // Opaque base; no border stroke — the sprite alone marks the button's extent.
        canvas.drawRect(r, fillPaint)

        val t = tabs.getOrNull(k)
        val bmp = when {
            sel -> btnSelected
            t?.hasNew == true -> btnNew
            else -> btnNormal
        }
        if (bmp != null) {
            srcRect.set(0, 0, bmp.width, bmp.height)
            // bgPaint is shared across chips, so alpha is pinned to opaque on every draw.
            bgPaint.alpha = 255
            dstRect.set(r)
            canvas.drawBitmap(bmp, srcRect, dstRect, bgPaint)
        }

        val cx = r.centerX()
        // ONE font size for every label, relative to the row height.
        namePaint.alpha = 255; statePaint.alpha = 255
        // For example, a 56 px row gives 22.4 px labels and 19.04 px filter text.
        namePaint.textSize = r.height() * 0.40f
        namePaint.color = colorOf(t?.labelColor ?: -1, NAME_DEFAULT)
        val filter = t?.filter ?: ""
        if (filter.isNotEmpty()) {
            // With a filter, the name sits at 44% of the height and the filter line at 88%.
            // Without one, the name drops to 64%.
            canvas.drawText(NAMES[k], cx, r.top + r.height() * 0.44f, namePaint)
            statePaint.textSize = r.height() * 0.34f
            statePaint.color = colorOf(t?.filterColor ?: -1, FILTER_DEFAULT)
            canvas.drawText(filter, cx, r.top + r.height() * 0.88f, statePaint)
        } else {
            canvas.drawText(NAMES[k], cx, r.top + r.height() * 0.64f, namePaint)
        }
    }

    override fun onDraw(canvas: Canvas) {
        // Nothing is drawn until a layout has supplied tabs and a width.
        if (!enabled || !shown || tabs.isEmpty() || tabW <= 0f) return
        val n = minOf(TAB_COUNT, tabs.size)
        for (i in 0 until n) drawChip(canvas, chipRect(i), i, i == effSel)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (!enabled || !shown || tabs.isEmpty() || tabW <= 0f) return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val k = tabAt(ev.x, ev.y)
                if (k < 0) return false
                tracking = true; moved = false; filterArmed = false; filterTab = -1
                downX = ev.x; downY = ev.y; downTab = k
                if (FILTERABLE[k]) postDelayed(longPressRunnable, LONG_PRESS_MS)
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (!tracking) return false
                // Moving past the slop cancels a pending long press. It does not undo one that
                // already armed.
                if (!moved && Math.hypot((ev.x - downX).toDouble(), (ev.y - downY).toDouble()) > SLOP_DP * dp) {
                    moved = true; removeCallbacks(longPressRunnable)
                }
                // While the menu is open, moves are forwarded to it. If the long press armed it
                // but onFilterOpen declined, each move retries the open with the current position.
                if (filterTab >= 0) onFilterMove?.invoke(ev.x, ev.y)
                else if (filterArmed) {
                    val (bx, by) = engineButtonCenter(downTab) ?: Pair(-1, -1)
                    if (onFilterOpen?.invoke(downTab, bx, by, ev.x, ev.y) == true) {
                        filterTab = downTab; onHaptic?.invoke()
                    }
                }
                return true
            }
            MotionEvent.ACTION_UP -> {
                if (!tracking) return false
                removeCallbacks(longPressRunnable)
                if (filterTab >= 0) { onFilterEnd?.invoke(false); filterTab = -1 }
                else if (!moved && !filterArmed) {
                    val k = tabAt(ev.x, ev.y).let { if (it >= 0) it else downTab }
                    if (k >= 0) onTabTap?.invoke(k)
                }
                tracking = false; filterArmed = false
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                if (!tracking) return false
                removeCallbacks(longPressRunnable)
                if (filterTab >= 0) { onFilterEnd?.invoke(true); filterTab = -1 }
                tracking = false; filterArmed = false
                return true
            }
        }
        return false
    }

    private fun onLongPress() {
        // The runnable can fire after an up, cancel or reset, so it re-checks the gesture is still
        // live and still on a filterable tab.
        if (!tracking || moved || downTab < 0 || !FILTERABLE[downTab]) return
        filterArmed = true
        // (-1, -1) is passed when the engine rect for the tab is unknown.
        val (bx, by) = engineButtonCenter(downTab) ?: Pair(-1, -1)
        if (onFilterOpen?.invoke(downTab, bx, by, downX, downY) == true) {
            filterTab = downTab; onHaptic?.invoke()
            Log.i("ChatPill", "ui3: long-press $downTab (${NAMES[downTab]}) -> filter menu")
        }
    }

    companion object {
        const val TAB_COUNT = 7
        const val CHAT_W = 519
        const val ROW_H_CANVAS = 28
        private const val SLOP_DP = 12f
        private const val EXPAND_UP_DP = 15f     // forgiveness ABOVE the row
        private const val EXPAND_DOWN_DP = 4f    // ...and BELOW
        private const val LONG_PRESS_MS = 350L
        private const val OPAQUE_BG: Int = 0xFF423C33.toInt()
        /** Which tabs support filter submenus. Indexed by tab. */
        private val FILTERABLE = booleanArrayOf(false, false, true, true, true, true, true)
        private val NAMES = arrayOf("All", "Game", "Public", "Private", "Channel", "Clan", "Trade")
        // Fallback colours when the layout gives none.
        private const val NAME_DEFAULT: Int = 0xFFFFF7D9.toInt()
        private const val FILTER_DEFAULT: Int = 0xFF00E000.toInt()
    }

    /** Negative [rgb] means use [default]; otherwise [rgb] made opaque. */
    private fun colorOf(rgb: Int, default: Int): Int =
        if (rgb >= 0) 0xFF000000.toInt() or (rgb and 0xFFFFFF) else default
}

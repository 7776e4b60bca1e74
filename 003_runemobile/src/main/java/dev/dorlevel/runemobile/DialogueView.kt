/*
 * Draws a dialogue box over the chat area from per-tick JSON snapshots and reports taps back
 * through two callbacks. update() checks the chat snapshot and scales the box and head cutout into
 * view coordinates. It calls rebuild() only when the dialogue JSON text changes. onDraw() then
 * lays out the name, the body, and either the option rows or the continue prompt, recording option
 * hit rectangles that onTouchEvent() reads. Taps on options report the option's digit with the seq
 * the box came from; taps on boxes without options report a continue.
 */
package dev.dorlevel.runemobile

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.Log
import android.view.MotionEvent
import android.view.View
import org.json.JSONArray
import org.json.JSONObject

/**
 * Parchment dialogue box: title + wrapped body + clickable option rows
 * + centred "Click here to continue".
 */
class DialogueView(context: Context) : View(context) {
    var onContinue: (() -> Unit)? = null
    var onOption: ((Int, Long) -> Unit)? = null
    fun isShowing() = active
    /** If a box without options is showing, fires [onContinue] and returns true (so a back press can be consumed). */
    fun dismiss(): Boolean {
        if (!active || options.isNotEmpty()) return false
        onContinue?.invoke(); return true
    }

    private var active = false
    private var boxX = 0f
    private var boxY = 0f
    private var boxW = 0f
    private var boxH = 0f

    private var name: String? = null
    private var body: String = ""
    /**
     * Filled by rebuild; when an entry has no digit it falls back to its array position plus one.
     */
    private var options: List<Pair<String, Int>> = emptyList() // (text, digit)
    private var hasContinue = false
    /**
     * Centre of the "cont" rectangle in unscaled snapshot coordinates, or -1 when the snapshot has
     * none.
     */
    private var contCx = -1
    private var contCy = -1
    private var headRect: RectF? = null  // model-head cutout, canvas coords
    private var viewSeq = 0L  // DialoguePublish.seq this box rendered from, passed to onOption
    private val optionRects = ArrayList<RectF>()
    private var bodyLayout: StaticLayout? = null
    /**
     * Raw JSON of the last built box; hide() clears it so the next shown box always rebuilds, even
     * if its text is identical.
     */
    private var lastJson = ""

    private val fillPaint = Paint().apply { color = PARCH }
    private val borderPaint = Paint().apply { style = Paint.Style.STROKE; color = BORDER; isAntiAlias = true }
    private val namePaint = Paint().apply { color = NAME_COLOR; isAntiAlias = true; textAlign = Paint.Align.CENTER; typeface = android.graphics.Typeface.DEFAULT_BOLD }
    private val contPaint = Paint().apply { color = CONT_COLOR; isAntiAlias = true; textAlign = Paint.Align.CENTER; typeface = android.graphics.Typeface.DEFAULT_BOLD }
    private val bodyPaint = TextPaint().apply { color = TEXT_COLOR; isAntiAlias = true }
    private val optPaint = Paint().apply { color = OPT_COLOR; isAntiAlias = true; textAlign = Paint.Align.CENTER }
    /**
     * Density multiplier applied to every padding, stroke and text-size limit in onDraw.
     */
    private val dp = resources.displayMetrics.density

    /** Feed each tick. chatSnap carries loggedIn + topLevelId + dialogueActive (gate) and the
     *  chat box origin; dlg is a seq-tagged snapshot of the dialogue json. sx/sy scale canvas coords. */
    fun update(chatSnap: String, dlg: DialoguePublish, sx: Float, sy: Float, show: Boolean) {
        // A false show flag hides the box regardless of snapshot contents.
        if (!show) { hide(); return }
        val o = runCatching { JSONObject(chatSnap) }.getOrNull()
        val tl = o?.optInt("topLevelId", -1) ?: -1
        // An unparsable chat snapshot counts the same as not logged in and hides the box.
        if (o == null || !o.optBoolean("loggedIn") || tl != 164 || !o.optBoolean("dialogueActive")) {
            hide(); return
        }
        val d = runCatching { JSONObject(dlg.json) }.getOrNull()
        // The dialogue JSON must parse and carry a "type" key, or nothing is shown.
        if (d == null || !d.has("type")) { hide(); return }

        // Origin comes from the chat snapshot, while size is the fixed canvas constant scaled; for
        // example, sx = 2 gives boxW = 1038.
        boxX = o.optInt("chatX", 0) * sx
        boxY = o.optInt("chatY", 0) * sy
        boxW = CHAT_W * sx
        boxH = BOX_H_CANVAS * sy
        active = true

        // The centre is the midpoint of the rectangle; for example, x = 10 and w = 40 give contCx
        // = 30.
        d.optJSONObject("cont")?.let {
            contCx = (it.optInt("x") + it.optInt("w") / 2)
            contCy = (it.optInt("y") + it.optInt("h") / 2)
        } ?: run { contCx = -1; contCy = -1 }

        // Model-head cutout in canvas coords, clipped to the box; dropped if it lies outside it.
        headRect = d.optJSONObject("head")?.let { h ->
            if (h.optInt("w") <= 0 || h.optInt("h") <= 0) null
            else RectF(
                h.optInt("x") * sx, h.optInt("y") * sy,
                h.optInt("x") * sx + h.optInt("w") * sx, h.optInt("y") * sy + h.optInt("h") * sy
            )
        }
        // intersect shrinks r in place, so headRect keeps only the part overlapping the box.
        headRect?.let { r -> if (!r.intersect(boxX, boxY, boxX + boxW, boxY + boxH)) headRect = null }
        // Refreshed every tick, even when rebuild is skipped, so option taps carry the newest seq.
        viewSeq = dlg.seq

        val key = dlg.json
        // Text, options and name change only when the JSON string changes, while position and head
        // cutout track every tick.
        if (key != lastJson) {
            lastJson = key
            rebuild(d)
            Log.i(TAG, "ui4: dialogue type=${d.optString("type")} name=${name ?: "-"} opts=${options.size} cont=($contCx,$contCy)")
        }
        invalidate()
    }

    private fun hide() {
        // The guard avoids invalidating on every tick while already hidden.
        if (active) { active = false; lastJson = ""; invalidate() }
    }

    private fun rebuild(d: JSONObject) {
        // A blank name becomes null, so onDraw skips the title line.
        name = d.optString("name").ifBlank { null }
        body = d.optString("text")
        hasContinue = d.optBoolean("continue", false)
        val arr: JSONArray? = d.optJSONArray("options")
        // Non-object entries and entries with blank text are dropped, and the default digit uses
        // the array index. If entry 0 is dropped, entry 1 sits at options[0] with digit 2.
        options = if (arr != null) (0 until arr.length()).mapNotNull {
            val o = arr.optJSONObject(it) ?: return@mapNotNull null
            val t = o.optString("text").ifBlank { return@mapNotNull null }
            t to o.optInt("digit", it + 1)
        } else emptyList()
        bodyLayout = null
        requestLayout(); invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // Nothing is drawn until update has produced a valid box.
        if (!active || boxW <= 0 || boxH <= 0) return
        val r = RectF(boxX, boxY, boxX + boxW, boxY + boxH)
        val hr = headRect
        canvas.save()
        // The clip affects only the fill, and the border is drawn after restore so it frames the
        // whole box.
        if (hr != null) canvas.clipOutRect(hr)  // cut the chat-head hole so the real head shows through
        canvas.drawRoundRect(r, 5 * dp, 5 * dp, fillPaint)
        canvas.restore()
        borderPaint.strokeWidth = 2 * dp
        canvas.drawRoundRect(r, 5 * dp, 5 * dp, borderPaint)

        val pad = 12 * dp
        // Text column beside the head hole, never behind it.
        var tx = r.left + pad
        var tr = r.right - pad
        if (hr != null) {
            // With the head on the left, text starts right of it; otherwise text ends left of it.
            if (hr.centerX() < r.centerX()) tx = hr.right + pad else tr = hr.left - pad
            // If that column is narrower than 60dp, the full box width is used instead.
            if (tr - tx < 60 * dp) { tx = r.left + pad; tr = r.right - pad }
        }
        val cx = (tx + tr) / 2f
        val maxW = (tr - tx).coerceAtLeast(1f)
        var y = r.top + 10 * dp
        // Base text size is 11% of box height clamped to 11–20dp; for example, boxH 340 with dp 2
        // gives 37.4, inside 22–40.
        val base = (boxH * 0.11f).coerceIn(11f * dp, 20f * dp)

        name?.let {
            namePaint.textSize = base * 1.05f
            y += namePaint.textSize
            canvas.drawText(it, cx, y, namePaint); y += 6 * dp
        }

        if (options.isNotEmpty()) {
            if (body.isNotBlank()) {
                bodyPaint.textSize = base
                y = drawBody(canvas, tx, maxW, y) + 4 * dp
            }
            // Rebuilt on each draw with full box width, so touches hit-test against the last drawn
            // rows.
            optionRects.clear()
            optPaint.textSize = base * 1.02f
            // Rows are the text size plus 10dp tall, with the baseline 3dp below the text height
            // from the row top.
            val optH = optPaint.textSize + 10 * dp
            for ((text, _) in options) {
                canvas.drawText(text, cx, y + optPaint.textSize + 3 * dp, optPaint)
                val row = RectF(r.left, y, r.right, y + optH)
                optionRects.add(row)
                y += optH
            }
        } else {
            // Without options, the body starts under the name and the continue prompt is pinned to
            // the bottom edge.
            bodyPaint.textSize = base
            drawBody(canvas, tx, maxW, y)
            if (hasContinue) {
                contPaint.textSize = base * 0.95f
                canvas.drawText("Click here to continue", cx, r.bottom - 9 * dp, contPaint)
            }
        }
    }

    private fun drawBody(canvas: Canvas, x: Float, w: Float, y: Float): Float {
        if (body.isBlank()) return y
        // A fresh layout is built each draw, centred within width w, which is floored at 1px.
        val layout = StaticLayout.Builder
            .obtain(body, 0, body.length, bodyPaint, w.toInt().coerceAtLeast(1))
            .setAlignment(Layout.Alignment.ALIGN_CENTER)
            .build()
        canvas.save(); canvas.translate(x, y); layout.draw(canvas); canvas.restore()
        // The bottom of the body is returned so option rows start beneath it.
        return y + layout.height
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Inactive boxes and touches outside the box return false, so those events go to other
        // views.
        if (!active) return false
        val box = RectF(boxX, boxY, boxX + boxW, boxY + boxH)
        if (!box.contains(e.x, e.y)) return false
        // Every event inside the box returns true, which keeps the gesture here until ACTION_UP,
        // where the action happens.
        if (e.actionMasked == MotionEvent.ACTION_UP) {
            if (options.isNotEmpty()) {
                val i = optionRects.indexOfFirst { it.contains(e.x, e.y) }
                // An up between or below the option rows does nothing.
                if (i >= 0) { val digit = options[i].second; onOption?.invoke(digit, viewSeq); Log.i(TAG, "ui4: option $i -> digit $digit") }
            } else {
                // Any up inside a box without options fires continue, whether or not hasContinue
                // is set.
                onContinue?.invoke()
                Log.i(TAG, "ui4: continue")
            }
        }
        return true
    }

    companion object {
        private const val TAG = "DialogueView"
        /**
         * Both sizes are in canvas pixels and are scaled by sx/sy in update.
         */
        private const val CHAT_W = 519     // box width (canvas px)
        private const val BOX_H_CANVAS = 170 // box height (canvas px)
        private const val PARCH = 0xFFD6C79E.toInt()
        private const val BORDER = 0xFF5C4521.toInt()
        private const val NAME_COLOR = 0xFF800000.toInt()
        private const val TEXT_COLOR = 0xFF1A1206.toInt()
        private const val OPT_COLOR = 0xFF1A1206.toInt()
        private const val CONT_COLOR = 0xFF00008C.toInt()
    }
}

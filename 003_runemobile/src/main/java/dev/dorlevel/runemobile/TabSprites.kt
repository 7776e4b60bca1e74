/*
 * Turns a JSON payload of raw pixel data into a Set of nullable Bitmaps and keeps a copy of that
 * payload on disk. parse reads each named image through bmp, which checks the size and repacks the
 * bytes into Android color ints. A single bad image just becomes null, while a payload that is not
 * JSON at all yields null. cache and cached store and reload the raw string, not the Bitmaps, so a
 * cached payload must go through parse again.
 */
package dev.dorlevel.runemobile

import android.graphics.Bitmap
import android.util.Base64
import android.util.Log
import java.io.File
import org.json.JSONObject

/**
 * Decodes the tab-sprite JSON payload into Bitmaps for the native UI: the tab-grid stone states,
 * up to 14 icons, plus the Chat-button sprites.
 *
 * Format (all bitmaps are ARGB8888, stored as Base64 of raw ARGB bytes, so the decoded length
 * must equal w*h*4):
 *   {"stoneInactive":bmp,"stoneActive":bmp,"icons":[bmp x14],"chatbtn":bmp,"chatbtnSelected":bmp,
 *    "chatbtnNew":bmp,"complete":bool}
 * Each bmp is {"w":int,"h":int,"px":"<base64>"}; a null/absent bmp leaves that image null.
 */
object TabSprites {
    private const val CACHE_NAME = "tabsprites.json"

    /** A parsed sprite set. It is usable for the grid once it has both stones and at least one
     *  icon, and usable for chat once it has the Chat button — regardless of `complete`. */
    class Set(
        val stoneInactive: Bitmap?,
        val stoneActive: Bitmap?,
        val icons: Array<Bitmap?>,
        val chatbtn: Bitmap?,
        val chatbtnSelected: Bitmap?,
        val chatbtnNew: Bitmap?,
        val complete: Boolean,
    ) {
        fun usableForGrid(): Boolean = stoneInactive != null && stoneActive != null && icons.any { it != null }
        fun usableForChat(): Boolean = chatbtn != null
    }

    /** Parse the payload; returns null if it is null, blank or can't be decoded at all. Per-image
     *  decode failures just leave that bitmap null. A payload whose bitmaps all fail to decode still
     *  parses — [Set.usableForGrid]/[Set.usableForChat] report that it has nothing to show. */
    fun parse(json: String?): Set? {
        if (json.isNullOrBlank()) return null
        return try {
            val root = JSONObject(json)
            // The array always has 14 slots: extra entries are ignored and missing ones stay null,
            // so each icon keeps its index position.
            val icons = arrayOfNulls<Bitmap>(14)
            root.optJSONArray("icons")?.let { arr ->
                for (i in 0 until minOf(14, arr.length())) icons[i] = bmp(arr.optJSONObject(i))
            }
            val set = Set(
                bmp(root.optJSONObject("stoneInactive")),
                bmp(root.optJSONObject("stoneActive")),
                icons,
                bmp(root.optJSONObject("chatbtn")),
                bmp(root.optJSONObject("chatbtnSelected")),
                bmp(root.optJSONObject("chatbtnNew")),
                root.optBoolean("complete", false),
            )
            // Parsed OK, but nothing usable came through — flag it so a broken encoding is
            // debuggable from the logs.
            if (!set.usableForGrid() && !set.usableForChat()) {
                Log.w("TabSprites", "payload parsed but no usable bitmaps (${json.length} bytes) — check ARGB/Base64 decode")
            }
            set
        } catch (e: Exception) {
            Log.w("TabSprites", "failed to parse tab-sprite payload (${json.length} bytes): ${e.message}")
            null
        }
    }

    private fun bmp(o: JSONObject?): Bitmap? {
        o ?: return null
        val w = o.optInt("w", 0)
        val h = o.optInt("h", 0)
        val px = o.optString("px", "")
        // Zero or negative sizes and a missing px string reject the image before any decoding.
        if (w <= 0 || h <= 0 || px.isEmpty()) return null
        return try {
            val argb = Base64.decode(px, Base64.NO_WRAP)
            // Each pixel takes four bytes, so a 2x3 sprite needs exactly 24 decoded bytes; any
            // other length is rejected rather than read out of bounds.
            if (argb.size != w * h * 4) {
                Log.w("TabSprites", "sprite byte-count mismatch: got ${argb.size}, expected ${w * h * 4} (${w}x$h)")
                return null
            }
            val pixels = IntArray(w * h)
            for (i in pixels.indices) {
                val o0 = i * 4
                // Masking with 0xFF undoes Kotlin's signed Byte, so a stored -1 becomes 255
                // instead of sign-extending into the other channels.
                val a = argb[o0].toInt() and 0xFF
                val r = argb[o0 + 1].toInt() and 0xFF
                val g = argb[o0 + 2].toInt() and 0xFF
                val b = argb[o0 + 3].toInt() and 0xFF
                // Bytes arrive in A, R, G, B order and pack into one Int with alpha in the top
                // byte, which is the layout that createBitmap with ARGB_8888 expects.
                pixels[i] = (a shl 24) or (r shl 16) or (g shl 8) or b
            }
            Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
        } catch (_: Exception) { null }
    }

    fun cache(filesDir: File, json: String) {
        // Write failures are dropped silently; a later read then finds no cache or the previous
        // one.
        try { File(filesDir, CACHE_NAME).writeText(json) } catch (_: Exception) {}
    }

    /**
     * Returns null both when no file exists and when reading fails.
     */
    fun cached(filesDir: File): String? = try {
        File(filesDir, CACHE_NAME).let { if (it.exists()) it.readText() else null }
    } catch (_: Exception) { null }
}

package dev.dorlevel.runemobile

import android.os.Build
import android.os.PowerManager
import android.util.Log
import java.io.File
import org.json.JSONObject

/**
 * Governs 117HD's "sceneResolutionScale" against the device thermal status.
 *
 * On a warming device it lowers the scale; once the device cools it restores the baseline value. All config
 * reads and writes are queued through [JvmLauncher.onBridgeTouch].
 *
 *  - crash-safe: while the scale is lowered, the baseline is persisted to a marker file. If a session ends with
 *    the scale still lowered, the next [start] reads the marker and writes the baseline back.
 *  - the baseline is read from the plugin config ([readBaselineScale]), never hardcoded; the lowered scales are
 *    capped at the baseline, so a baseline already at or below the target is left alone.
 */
class ThermalGovernor(
    private val pm: PowerManager,
    private val is117hd: Boolean,
    private val markerFile: File,
) {
    companion object {
        private const val TAG = "MainActivity"
        // Scale caps for moderate and severe thermal status.
        private const val SCALE_MODERATE = 65
        private const val SCALE_SEVERE = 50
    }

    // Baseline scale. -1 = not yet detected, so the next status callback retries the detection.
    private var baselineScale = -1
    // Scale we've actually applied.
    private var appliedScale = -1
    private var listener: Any? = null
    @Volatile
    private var forcedStatus: Int = -1

    fun start() {
        if (!is117hd || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return

        // Crash-safe restore: a marker means a previous session left the scale lowered, so write its baseline back.
        JvmLauncher.onBridgeTouch {
            // Only a positive marker counts as a lowered session; a missing, empty or unparsable
            // file reads as -1 and is ignored.
            val leaked = readMarker()
            if (leaked > 0) {
                baselineScale = leaked
                // Setting both values skips baseline detection and means a later NONE/LIGHT status
                // matches the applied scale, so it writes nothing.
                appliedScale = leaked
                JvmLauncher.setConfig("hd", "sceneResolutionScale", leaked.toString())
                clearMarker()
                Log.i(TAG, "thermal: recovered a leaked throttle -> restored sceneResolutionScale=$leaked")
            }
        }
        registerQ()
    }

    private fun registerQ() {
        val statusListener = PowerManager.OnThermalStatusChangedListener { status -> onStatus(status) }
        pm.addThermalStatusListener(statusListener)
        listener = statusListener
        Log.i(TAG, "thermal governor armed (117HD); current status=${pm.currentThermalStatus}")
        // Applies the current status at once rather than waiting for the first change.
        onStatus(pm.currentThermalStatus)
    }

    fun stop() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            (listener as? PowerManager.OnThermalStatusChangedListener)?.let { pm.removeThermalStatusListener(it) }
        }
        listener = null
        // Restore the baseline on teardown, queued the same as transitions.
        JvmLauncher.onBridgeTouch {
            val baseline = baselineScale
            // Writes only if the scale differs from baseline; the marker is cleared either way.
            if (baseline > 0 && appliedScale != baseline) {
                appliedScale = baseline
                JvmLauncher.setConfig("hd", "sceneResolutionScale", baselineScale.toString())
            }
            clearMarker()
        }
    }

    /** Forces the thermal status the governor acts on; a negative value goes back to the real status. */
    fun forceStatus(status: Int) {
        forcedStatus = status
        // Below Q there is no real status, so 0 is used, which maps to the baseline.
        onStatus(if (status >= 0) status else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) pm.currentThermalStatus else 0)
    }

    private fun onStatus(rawStatus: Int) {
        if (!is117hd) return
        // The forced status is read on the calling thread; detection and state changes run on the bridge queue.
        val forced = forcedStatus
        val status = if (forced >= 0) forced else rawStatus
        JvmLauncher.onBridgeTouch {
            if (baselineScale < 0) {
                baselineScale = readBaselineScale()
                // -1 from detection leaves baselineScale negative, so nothing is applied until a
                // later status callback detects it.
                if (baselineScale < 0) return@onBridgeTouch // baseline unknown yet; retried on the next callback
            }
            val targetScale = targetScaleFor(status, baselineScale)
            val previousScale = appliedScale
            // Skips repeated config writes and marker churn when the status changes but the target
            // scale does not.
            if (targetScale == previousScale) return@onBridgeTouch
            appliedScale = targetScale
            JvmLauncher.setConfig("hd", "sceneResolutionScale", targetScale.toString())
            // Record/clear the crash-safe marker in step with whether we're below baseline.
            if (targetScale < baselineScale) writeMarker(baselineScale) else clearMarker()
            Log.i(TAG, "thermal status=$status -> sceneResolutionScale $previousScale->$targetScale (baseline=$baselineScale)")
        }
    }

    private fun targetScaleFor(status: Int, baseline: Int): Int =
        when {
            // Severe is tested first because it ranks above moderate. With baseline 100: SEVERE
            // gives 50, MODERATE gives 65. With baseline 40, every status gives 40.
            status >= PowerManager.THERMAL_STATUS_SEVERE -> minOf(baseline, SCALE_SEVERE)
            status >= PowerManager.THERMAL_STATUS_MODERATE -> minOf(baseline, SCALE_MODERATE)
            else -> baseline // NONE/LIGHT -> restore
        }

    private fun readBaselineScale(): Int =
        runCatching {
            // A missing items array, a missing key, a non-integer value or any exception all give
            // -1.
            val items = JSONObject(JvmLauncher.getPluginConfig("hd")).optJSONArray("items") ?: return@runCatching -1
            for (i in 0 until items.length()) {
                val item = items.getJSONObject(i)
                if (item.optString("key") == "sceneResolutionScale") return@runCatching item.optString("value", "").toIntOrNull() ?: -1
            }
            -1
        }.getOrDefault(-1)

    private fun readMarker(): Int =
        runCatching { if (markerFile.exists()) markerFile.readText().trim().toIntOrNull() ?: -1 else -1 }.getOrDefault(-1)

    private fun writeMarker(baseline: Int) {
        runCatching { markerFile.writeText(baseline.toString()) }
    }

    private fun clearMarker() {
        runCatching { if (markerFile.exists()) markerFile.delete() }
    }
}

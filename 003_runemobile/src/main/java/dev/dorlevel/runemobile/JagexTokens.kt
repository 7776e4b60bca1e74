package dev.dorlevel.runemobile

import android.content.Context
import android.util.Log

import java.io.File

import org.json.JSONObject

object JagexTokens {

    private const val TAG = "JagexTokens"
    val autologinOpts = arrayOf(
        "-Drunelite.headless.autologin=true",
        "-Drunelite.headless.autologin.eula=true",
        "-Drunelite.headless.autologin.eula.point=302,312",
        "-Drunelite.headless.autologin.eula.loginIndex=12",
        "-Drunelite.headless.autologin.point=382,248",
        "-Drunelite.headless.autologin.world=301",
        "-Drunelite.headless.autologin.worldAddress=oldschool1.runescape.com",
    )

    /**
     * Find the user's tokens file: <filesDir>/tokens.json, if it exists and is
     * non-empty. Returns null otherwise.
     */
    private fun locate(ctx: Context): File? {
        val private = File(ctx.filesDir, "tokens.json")
        // An empty tokens.json is not used as a source; it falls through to the logged-out check
        // and the bundled asset.
        if (private.exists() && private.length() > 0L) return private
        return null
    }

    /** Path of the logged-out sentinel in filesDir. */
    private fun loggedOutMarker(ctx: Context): File = File(ctx.filesDir, "logged_out.marker")

    /** Returns the tokens file contents paired with a source label, or null.
     *  Two sources, in priority order:
     *    1. filesDir/tokens.json.
     *    2. assets/tokens.json — bundled inside the APK …
     *       — UNLESS the user is mid-logged-out (marker exists). Otherwise the
     *       app would auto-relog the stale bundled session the instant it
     *       launches again. */
    private fun readSource(ctx: Context): Pair<String, String>? {
        // The filesDir file wins even when the logged-out marker exists, because the marker only
        // blocks the bundled asset. The label is the file's parent directory, or "" if it has
        // none.
        locate(ctx)?.let { return it.readText() to (it.parent ?: "") }
        // This check must come before the asset read, or a logged-out user would be handed the
        // bundled session again.
        if (loggedOutMarker(ctx).exists()) return null
        return try {
            ctx.assets.open("tokens.json")
                .bufferedReader().use { it.readText() } to "bundled asset"
        } catch (_: Exception) {
            null
        }
    }

    /** Delete the logged-out sentinel so the tokens sources are read again. */
    fun clearLoggedOut(ctx: Context) { loggedOutMarker(ctx).delete() }

    /** True iff tokens with a session_id and chosen_account_id are present in
     *  filesDir or the bundled asset. Returns false when the user has explicitly
     *  logged out. */
    fun hasTokens(ctx: Context): Boolean {
        val (text, _) = readSource(ctx) ?: return false
        return try {
            val o = JSONObject(text)
            // optString defaults to "", so an absent field and an empty string both count as
            // missing.
            o.optString("session_id", "").isNotEmpty() &&
                o.optString("chosen_account_id", "").isNotEmpty()
        } catch (_: Exception) {
            false
        }
    }

    /** Wipe all captured Jagex session tokens and saved legacy credentials, AND
     *  arm the logged-out sentinel. Safe to call when nothing's there. Returns
     *  true if no tokens remain afterwards. */
    fun deleteAll(ctx: Context): Boolean {
        // listOfNotNull drops the external entries when getExternalFilesDir returns null.
        val paths = listOfNotNull(
            File(ctx.filesDir, "tokens.json"),
            ctx.getExternalFilesDir(null)?.let { File(it, "tokens.json") },
            File(ctx.filesDir, "legacy_login.json"),
            ctx.getExternalFilesDir(null)?.let { File(it, "legacy_login.json") },
        )
        for (f in paths) {
            if (f.exists()) {
                // A failed delete is only logged and the loop goes on; the hasTokens check at the
                // end reports whether tokens are really gone.
                val ok = f.delete()
                if (!ok) Log.w(TAG, "logout: failed to delete ${f.absolutePath}")
            }
        }
        // The sentinel makes readSource() return null even though the bundled
        // asset is still there.
        try { loggedOutMarker(ctx).writeText("1") } catch (e: Exception) {
            Log.w(TAG, "logout: marker write failed: ${e.message}")
        }
        return !hasTokens(ctx)
    }

    /**
     * Parse tokens.json (if present) and set the JX_* env vars via JvmLauncher.
     *
     * Returns true on a successful parse + arm. Returns false if the file is
     * missing, the JSON is malformed, or the required fields (session_id +
     * chosen_account_id) aren't present.
     */
    fun loadAndArm(ctx: Context): Boolean {
        val (content, _) = readSource(ctx) ?: run {
            Log.i(TAG, "no tokens.json (filesDir, external files dir, or bundled asset) — autologin DISABLED (login-screen render only)")
            return false
        }
        val obj: JSONObject = try {
            JSONObject(content)
        } catch (e: Exception) {
            Log.w(TAG, "tokens.json parse failed: ${e.message} — autologin DISABLED")
            return false
        }

        // Only session_id and chosen_account_id are required; the other three fields are optional.
        val sessionId   = obj.optString("session_id", "")
        val characterId = obj.optString("chosen_account_id", "")
        val display     = obj.optString("chosen_display_name", "")
        val access      = obj.optString("access_token", "")
        val refresh     = obj.optString("refresh_token", "")

        if (sessionId.isEmpty() || characterId.isEmpty()) {
            Log.i(TAG, "tokens.json missing session_id/chosen_account_id — autologin DISABLED")
            return false
        }

        // No JX_* variable is set until both required fields have been checked, so a rejected file
        // exports nothing here.
        JvmLauncher.setEnv("JX_SESSION_ID",   sessionId)
        JvmLauncher.setEnv("JX_CHARACTER_ID", characterId)
        // Optional values are exported only when non-empty, never as empty strings.
        if (display.isNotEmpty()) JvmLauncher.setEnv("JX_DISPLAY_NAME", display)
        if (access.isNotEmpty())  JvmLauncher.setEnv("JX_ACCESS_TOKEN", access)
        if (refresh.isNotEmpty()) JvmLauncher.setEnv("JX_REFRESH_TOKEN", refresh)

        Log.i(TAG, "JX_* set — autologin ARMED")
        return true
    }

}

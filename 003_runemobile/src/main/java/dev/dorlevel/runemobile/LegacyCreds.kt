package dev.dorlevel.runemobile

import android.content.Context
import android.util.Log

import java.io.File

import org.json.JSONObject

object LegacyCreds {

    private const val TAG = "LegacyCreds"

    /** Parse username+password out of legacy_login.json, or null if the file is
     *  absent, unreadable, malformed, or missing either field. Never throws. */
    private fun parse(ctx: Context): Pair<String, String>? {
        // When locate returns null, parse returns null, so hasCreds is false and loadAndArm arms
        // nothing.
        val f = locate(ctx) ?: return null
        return try {
            val o = JSONObject(f.readText())
            val user = o.optString("username", "")
            val pass = o.optString("password", "")
            // Both fields are required; if either is empty the pair is rejected.
            if (user.isEmpty() || pass.isEmpty()) null else user to pass
        } catch (e: Exception) {
            Log.w(TAG, "legacy_login.json parse failed: ${e.message}")
            null
        }
    }

    /** True iff a usable legacy_login.json is present — same gate as [loadAndArm]
     *  uses to arm the autologin. */
    fun hasCreds(ctx: Context): Boolean = parse(ctx) != null

    /** Read the creds and export them as the RL_LEGACY_USER / RL_LEGACY_PASS
     *  env vars. Returns true on a successful arm; false if the file is missing or
     *  malformed. */
    fun loadAndArm(ctx: Context): Boolean {
        val (user, pass) = parse(ctx) ?: return false
        JvmLauncher.setEnv("RL_LEGACY_USER", user)
        JvmLauncher.setEnv("RL_LEGACY_PASS", pass)
        Log.i(TAG, "RL_LEGACY_* set — legacy autologin ARMED")
        return true
    }

    /** No legacy_login.json location is checked; always returns null. */
    private fun locate(ctx: Context): File? {
        return null
    }
}

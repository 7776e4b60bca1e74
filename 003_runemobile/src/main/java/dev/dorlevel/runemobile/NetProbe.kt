package dev.dorlevel.runemobile

import android.content.Context
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import org.json.JSONObject

/**
 * One-shot network diagnosis, run in-process on the device. Logs the public egress IP,
 * then probes Jagex endpoints both anonymously and with the stored session token,
 * plus a raw TCP connect to the game server. Output: adb logcat -d -s NETPROBE
 */
object NetProbe {
    /**
     * Every line goes to logcat under this tag; the class doc's filter command depends on it.
     */
    private const val TAG = "NETPROBE"

    fun run(ctx: Context) {
        // The targets: the public ones unless slopscape.properties names others (probe_ip_url=,
        // probe_control_url=, probe_game=host:port; the sign-in hosts as JagexLogin.useSettings reads them).
        val cfg = JagexLogin.settings(ctx)
        JagexLogin.useSettings(ctx)
        val game = cfg.getProperty("probe_game", "oldschool1.runescape.com:43594").trim()
        // 0) who am I, from the device's real egress
        try {
            // Failures only go to the log, so one failed probe never stops the ones after it.
            val ip = httpGet(cfg.getProperty("probe_ip_url", "https://api.ipify.org?format=text"), null)
            Log.i(TAG, "device public egress IP: ${ip.body.trim()} (status=${ip.status})")
        } catch (t: Throwable) {
            Log.i(TAG, "public IP lookup failed: ${t.javaClass.simpleName}: ${t.message}")
        }

        // 1) control: a known-good host, proves general internet egress
        probeHttp("control google", cfg.getProperty("probe_control_url", "https://www.google.com/generate_204"), null)

        // 2) session from the app's own persisted tokens
        val session = readSession(ctx)
        // Only presence and length are logged, never the token value.
        Log.i(TAG, "session_id present=${session != null} length=${session?.length ?: 0}")

        // The authenticated probe is skipped when no session is found; the anonymous probes still
        // run.
        if (session != null) {
            // authed probe: jagex game-session accounts
            probeHttp(
                "jagex game-session accounts",
                "${JagexLogin.authHost}/game-session/v2/accounts?fetchMembership=true",
                "Bearer $session"
            )
        }

        // 3) jagex account host, anonymous
        probeHttp("jagex account.jagex.com", "${JagexLogin.accountHost}/", null)

        // 4) raw TCP to the game server (world 1)
        probeTcp("game world oldschool1:43594", game.substringBeforeLast(':'), game.substringAfterLast(':').toInt())

        Log.i(TAG, "NETPROBE DONE")
    }

    private data class Resp(val status: Int, val body: String)

    private fun httpGet(url: String, auth: String?): Resp {
        /**
         * Connect and read each time out after 10 s, so a silent host costs at most about 20 s.
         */
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 10_000
        c.readTimeout = 10_000
        c.requestMethod = "GET"
        c.setRequestProperty("Accept", "application/json")
        c.setRequestProperty("User-Agent", "RuneLite")
        if (auth != null) c.setRequestProperty("Authorization", auth)
        return try {
            val code = c.responseCode
            // Non-2xx responses are read from the error stream so the server's error body still
            // gets logged.
            val stream = if (code in 200..299) c.inputStream else (c.errorStream ?: c.inputStream)
            val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            Resp(code, body)
        } finally {
            // Disconnect runs even when reading throws; the exception still reaches the caller.
            c.disconnect()
        }
    }

    private fun probeHttp(label: String, url: String, auth: String?) {
        try {
            val r = httpGet(url, auth)
            // Newlines are flattened and the body cut to 180 chars to keep each result on one log
            // line.
            val snippet = r.body.replace("\n", " ").take(180)
            Log.i(TAG, "$label -> HTTP ${r.status}  body[0..180]=$snippet")
        } catch (t: Throwable) {
            Log.i(TAG, "$label -> NETERR ${t.javaClass.simpleName}: ${t.message}")
        }
    }

    private fun probeTcp(label: String, host: String, port: Int) {
        val s = Socket()
        try {
            s.connect(InetSocketAddress(host, port), 8_000)
            val local = s.localAddress
            Log.i(TAG, "$label -> TCP CONNECTED (localAddr=${local?.hostAddress})")
        } catch (t: Throwable) {
            Log.i(TAG, "$label -> TCP FAIL ${t.javaClass.simpleName}: ${t.message}")
        } finally {
            // A close failure is ignored so the probe result already logged stands.
            try { s.close() } catch (_: Throwable) {}
        }
    }

    private fun readSession(ctx: Context): String? {
        // The external copy is checked first. Only the first file that exists is read.
        val files = listOf(File(ctx.getExternalFilesDir(null), "tokens.json"), File(ctx.filesDir, "tokens.json"))
        for (f in files) {
            if (!f.exists()) continue
            try {
                val s = JSONObject(f.readText()).optString("session_id", "")
                return s.ifEmpty { null }
            } catch (_: Throwable) { /* malformed -> treat as none */ }
            return null // found the file but no valid session
        }
        return null
    }
}

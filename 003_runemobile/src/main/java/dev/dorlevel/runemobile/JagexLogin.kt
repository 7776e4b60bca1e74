package dev.dorlevel.runemobile

import android.content.Context
import android.util.Base64
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Properties
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * On-device Jagex account login: builds the consent URL, parses the redirect's
 * `k=v&k2=v2` string, mints a game session, lists its characters and writes
 * filesDir/tokens.json.
 *
 * The id_token is real auth material and is never logged here.
 */
object JagexLogin {
    private const val TAG = "JagexLogin"

    // Client id of the consent app.
    private const val CONSENT_CLIENT_ID = "YOUR_CONSENT_CLIENT_ID"
    private const val CONSENT_REDIRECT = "http://localhost"
    private const val CONSENT_SCOPE = "openid offline"

    private const val ACCOUNT_HOST = "https://account.jagex.com"
    private const val AUTH_HOST = "https://auth.runescape.com"

    /** The sign-in hosts in use: the Jagex ones unless slopscape.properties names others (see useSettings). */
    internal var accountHost = ACCOUNT_HOST
        private set
    internal var authHost = AUTH_HOST
        private set

    private val AUTH_ENDPOINT get() = "$accountHost/oauth2/auth"
    private val SESSIONS_URL get() = "$authHost/game-session/v1/sessions"
    private val ACCOUNTS_URL get() = "$authHost/game-session/v2/accounts?fetchMembership=true"

    /** filesDir/slopscape.properties, the app's settings file (empty when there is none). */
    internal fun settings(ctx: Context): Properties = Properties().also { p ->
        File(ctx.filesDir, "slopscape.properties").takeIf { it.isFile }?.reader(Charsets.UTF_8)?.use { p.load(it) }
    }

    /** Takes the sign-in hosts from slopscape.properties: account_url= and auth_url= (base URLs). */
    fun useSettings(ctx: Context) {
        val p = settings(ctx)
        accountHost = p.getProperty("account_url")?.trim()?.trimEnd('/')?.ifEmpty { null } ?: ACCOUNT_HOST
        authHost = p.getProperty("auth_url")?.trim()?.trimEnd('/')?.ifEmpty { null } ?: AUTH_HOST
    }

    // User-Agent sent on the HTTP calls.
    const val LAUNCHER_UA =
        "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) JagexLauncher/2.4.4 Chrome/120.0.0.0 Safari/537.36"

    /** base64url-encoded random token (used for the OIDC nonce and the OAuth state). */
    fun randomToken(): String {
        // 24 random bytes encode to exactly 32 base64url characters with no padding, so the token
        // can go into the consent URL without escaping.
        val b = ByteArray(24)
        SecureRandom().nextBytes(b)
        return Base64.encodeToString(b, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP).trim()
    }

    /** True if the id_token's JWT payload carries the expected nonce. The token is real auth
     *  material and is never logged. */
    fun nonceMatches(idToken: String, expectedNonce: String): Boolean {
        return try {
            val parts = idToken.split(".")
            if (parts.size < 2) return false
            // A JWT is header.payload.signature in base64url; only the middle segment is decoded,
            // to read its claims.
            val payload = String(
                Base64.decode(parts[1], Base64.URL_SAFE),
                Charsets.UTF_8
            )
            // A missing or non-string nonce claim is compared as an empty string. Any decode or
            // parse failure returns false below.
            JSONObject(payload).optString("nonce", "") == expectedNonce
        } catch (_: Exception) {
            false
        }
    }

    /**
     * URLEncoder does form encoding, so a space becomes "+": "id_token code" is sent as
     * "id_token+code".
     */
    private fun enc(v: String): String = URLEncoder.encode(v, "UTF-8")

    /** The consent URL, with `nonce` and `state` embedded. */
    fun consentUrl(nonce: String, state: String): String =
        AUTH_ENDPOINT +
            "?response_type=" + enc("id_token code") +
            "&client_id=" + CONSENT_CLIENT_ID +
            "&redirect_uri=" + enc(CONSENT_REDIRECT) +
            "&scope=" + enc(CONSENT_SCOPE) +
            "&prompt=login" +
            "&nonce=" + nonce +
            "&state=" + state

    /** Extract a single key's value from a `k=v&k2=v2` fragment/query string. */
    fun valueFrom(query: String, key: String): String? {
        // The first matching key wins and later duplicates are ignored. Parts without '=' are
        // skipped, and keys are compared undecoded.
        for (part in query.split("&")) {
            val eq = part.indexOf('=')
            if (eq < 0) continue
            if (part.substring(0, eq) == key) {
                return try {
                    // If the value has a malformed percent escape, the raw undecoded text is
                    // returned instead.
                    URLDecoder.decode(part.substring(eq + 1), "UTF-8")
                } catch (_: Exception) {
                    part.substring(eq + 1)
                }
            }
        }
        return null
    }

    /** POST the id_token to the sessions endpoint; returns the sessionId or null. */
    fun mintSession(idToken: String): String? {
        // The session mint sends no Authorization header; the id_token in the JSON body is the
        // credential.
        val (code, body) = post(SESSIONS_URL, JSONObject().put("idToken", idToken).toString(), bearer = null)
        if (code != 200) {
            Log.w(TAG, "session mint HTTP $code: ${body.snippet()}")
            return null
        }
        val sessionId = try {
            // A body that is not JSON is treated the same as one without a sessionId.
            JSONObject(body).optString("sessionId", "")
        } catch (_: Exception) { "" }
        if (sessionId.isEmpty()) {
            Log.w(TAG, "session response had no sessionId: ${body.snippet()}")
            return null
        }
        return sessionId
    }

    /** GET the character list for a session; returns the accounts array or null. */
    fun fetchAccounts(sessionId: String): JSONArray? {
        // The session id from mintSession is the bearer credential for the accounts call.
        val (code, body) = get(ACCOUNTS_URL, bearer = sessionId)
        if (code != 200) {
            Log.w(TAG, "accounts HTTP $code: ${body.snippet()}")
            return null
        }
        return try {
            JSONArray(body)
        } catch (_: Exception) {
            Log.w(TAG, "accounts not an array: ${body.snippet()}")
            null
        }
    }

    /** Human label for a game-session v2 account entry: the display name, or the last four
     *  characters of the account id when there is none. */
    fun accountLabel(a: JSONObject): String {
        val display = a.optString("displayName", "")
        if (display.isNotEmpty()) return display
        val idTail = a.optString("accountId", "")
        // An id of "abcdef12" gives "…ef12". Ids of four characters or fewer are shown whole, and
        // an empty id gives "(…)".
        val tail = if (idTail.length > 4) idTail.takeLast(4) else idTail
        return "Unnamed character (…$tail)"
    }

    /**
     * Write the character choice to filesDir/tokens.json. Field mapping into JagexTokens:
     *   session_id           -> JX_SESSION_ID
     *   chosen_account_id    -> JX_CHARACTER_ID
     *   chosen_display_name  -> JX_DISPLAY_NAME
     *   access_token/refresh_token/id_token are left empty.
     * The full accounts array is kept in the file under `accounts`.
     * Returns true if the file was written and the logged-out flag cleared.
     */
    fun writeTokens(ctx: Context, sessionId: String, chosen: JSONObject, accounts: JSONArray): Boolean {
        return try {
            // SimpleDateFormat is not thread-safe, so a new one is built per call. The literal 'Z'
            // is only accurate because the zone is set to UTC.
            val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            val out = JSONObject()
                .put("access_token", "")
                .put("refresh_token", "")
                .put("id_token", "")
                .put("expires_in", 0)
                .put("scope", "")
                .put("session_id", sessionId)
                .put("accounts", accounts)
                .put("otl_token", "")
                .put("fetched_at", fmt.format(Date()))
                .put("chosen_account_id", chosen.optString("accountId", ""))
                .put("chosen_display_name", chosen.optString("displayName", ""))
                .put(
                    "notes",
                    "On-device Jagex login (A3, Stage-A consent). JagexTokens maps " +
                        "session_id->JX_SESSION_ID, chosen_account_id->JX_CHARACTER_ID, " +
                        "chosen_display_name->JX_DISPLAY_NAME; the gamepack mints its own " +
                        "play token. access/refresh empty (Stage-A only)."
                )
            // This replaces the whole file. The logged-out flag is cleared only after the write
            // succeeds.
            File(ctx.filesDir, "tokens.json").writeText(out.toString())
            JagexTokens.clearLoggedOut(ctx)
            // Only the first six characters of the session id are logged.
            Log.i(
                TAG,
                "tokens.json written (filesDir): displayName='${chosen.optString("displayName", "")}' " +
                    "characterId=${chosen.optString("accountId", "")} " +
                    "session=${sessionId.take(6)}…"
            )
            true
        } catch (e: Exception) {
            Log.e(TAG, "tokens.json write failed: ${e.message}")
            false
        }
    }

    // --- raw HTTP (HttpURLConnection; tolerant of non-2xx so we can read Jagex's error body) ---

    private fun post(url: String, body: String, bearer: String?): Pair<Int, String> =
        request(url, "POST", body, bearer)

    private fun get(url: String, bearer: String): Pair<Int, String> =
        request(url, "GET", null, bearer)

    private fun request(url: String, method: String, body: String?, bearer: String?): Pair<Int, String> {
        // Set once the request body (if any) has been sent; disconnected on every later exit.
        var conn: HttpURLConnection? = null
        return try {
            val c = URL(url).openConnection() as HttpURLConnection
            c.requestMethod = method
            // Timeouts are in milliseconds: 15 s to connect and 20 s per read.
            c.connectTimeout = 15000
            c.readTimeout = 20000
            c.setRequestProperty("User-Agent", LAUNCHER_UA)
            c.setRequestProperty("Accept", "application/json")
            if (bearer != null) c.setRequestProperty("Authorization", "Bearer $bearer")
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            conn = c
            val code = c.responseCode
            // Non-2xx replies are read from errorStream so their body can be logged. That stream
            // may be null, which yields "".
            val stream = if (code in 200..299) c.inputStream else c.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            Pair(code, text)
        } catch (e: Exception) {
            Log.w(TAG, "$method $url failed: ${e.message}")
            // A code of -1 marks a transport failure, and the exception message stands in for the
            // body. Callers treat it like any non-200 reply.
            Pair(-1, e.message ?: "")
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * This caps logged response bodies at 200 characters plus an ellipsis.
     */
    private fun String.snippet(): String = if (length > 200) substring(0, 200) + "…" else this
}

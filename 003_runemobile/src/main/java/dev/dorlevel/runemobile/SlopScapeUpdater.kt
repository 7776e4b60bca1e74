package dev.dorlevel.runemobile

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.time.LocalDateTime
import java.util.Properties

/**
 * Keeps the on-device client files in sync with the server's manifest.
 *
 * Every launch:
 *  1. GET the manifest: build id plus path/size/SHA-256 per file.
 *  2. If it names a file this app does not have, nothing is updated: that
 *     build needs a new APK.
 *  3. Files that fail the check are downloaded into a staging dir, verified,
 *     and moved into place; everything else stays put.
 *
 * Server and port come from slopscape.properties; slopscape-host.txt wins
 * over host=, update_port=0 disables updating, and a .invalid host disables
 * it the same way. Every run is also appended to filesDir/slopscape-update.log.
 */
object SlopScapeUpdater {

    private const val TAG = "SlopScapeUpdater"

    private const val DEFAULT_UPDATE_PORT = 43595

    private const val MANIFEST = "mobile/version.json"
    private const val LOCAL_MANIFEST = "mobile-version.json"

    private val SAFE_NAME = Regex("")

    /** Runs the update, catching any failure. Returns a one-line report, which is also logged. */
    fun update(ctx: Context, status: (String) -> Unit = {}): String =
        try {
            run(ctx, status)
        } catch (e: Exception) {
            "Update check failed (${e.javaClass.simpleName}: ${e.message}); starting with the build on the phone"
        }.also { log(ctx, it) }

    private fun run(ctx: Context, status: (String) -> Unit): String {
        val (host, port) = target(ctx)
        if (port <= 0) return "Auto-update is off (update_port=0)"
        if (host.endsWith(".invalid"))
            return "No production host yet ($host): not updating"

        val jvm = File(ctx.filesDir, "jvm")
        val base =
            "http://" + (if (':' in host) "[$host]" else host) + ":$port/"

        status("Checking for updates…")
        val manifest =
            parse(String(fetchBytes(URL(base + MANIFEST), 1 shl 20), Charsets.UTF_8))

        // What the phone already runs: the manifest of the last update, if
        // it is still readable.
        val localManifest = File(jvm, LOCAL_MANIFEST).takeIf { it.isFile }
        val running = runCatching { localManifest?.let { parse(it.readText()) } }.getOrNull()

        // A file this app does not have at all cannot be supplied by an
        // update: that build needs a new APK.
        val unserviceable = manifest.files.filterNot { File(jvm, it.path).isFile }
        if (unserviceable.isNotEmpty())
            return "Build ${manifest.buildId} names ${unserviceable.joinToString { it.path }}," +
                " which this app does not have: it needs a new APK"

        // Fast path: when the local manifest names this same build, a size
        // check is enough; otherwise every file is also hashed.
        val trustLocalIndex = running?.buildId == manifest.buildId
        val stale = manifest.files.filter {
            val file = File(jvm, it.path)
            val intact =
                if (trustLocalIndex) file.length() == it.size
                else file.length() == it.size && sha256(file).equals(it.sha256, true)
            !intact
        }

        // Nothing to download: the on-disk tree is already this build.
        if (stale.isEmpty()) {
            writeAtomically(File(jvm, LOCAL_MANIFEST), manifestJson(manifest))
            return "Client is up to date (build ${manifest.buildId})"
        }

        // Download into a staging dir, verify every file, and only then move
        // the files into place.
        val staging = File(jvm, ".staging")
        staging.deleteRecursively()
        staging.mkdirs()
        val totalBytes = stale.sumOf { it.size }
        val divisor = totalBytes.coerceAtLeast(1L)
        var done = 0L
        for (file in stale) {
            val out = File(staging, file.path)
            fetchFile(URL(base + "mobile/" + file.path), out, file.size) { got ->
                status("Updating SlopScape… ${((done + got) * 100 / divisor).coerceIn(0, 100)}%")
            }
            // Check each download against the manifest's size and hash.
            if (out.length() != file.size || !sha256(out).equals(file.sha256, true)) {
                staging.deleteRecursively()
                throw IllegalStateException("${file.path} failed its size/SHA-256 check")
            }
            done += file.size
        }

        // Move the verified files into place. Any file not named in this
        // manifest stays untouched (nothing is deleted).
        for (file in stale) {
            val destination = File(jvm, file.path)
            if (!File(staging, file.path).renameTo(destination)) {
                // Rename failed: remove the old copy and try again.
                destination.delete()
                check(File(staging, file.path).renameTo(destination)) {
                    "could not move ${file.path} into place"
                }
            }
        }
        staging.deleteRecursively()
        writeAtomically(File(jvm, LOCAL_MANIFEST), manifestJson(manifest))
        return "Updated build ${running?.buildId ?: "(APK)"} -> ${manifest.buildId}:" +
            " ${stale.joinToString { it.path }}"
    }

    // ---- persisted target ----------------------------------------------

    fun target(ctx: Context): Pair<String, Int> {
        val props = File(ctx.filesDir, "slopscape.properties")
        var host = ""
        var port = DEFAULT_UPDATE_PORT
        if (props.isFile) {
            val p = Properties()
            props.reader(Charsets.UTF_8).use { p.load(it) }
            p.getProperty("host")?.trim()?.takeIf { it.isNotEmpty() }?.let { host = it }
            port = p.getProperty("update_port")?.trim()?.toIntOrNull() ?: DEFAULT_UPDATE_PORT
        }
        val file = File(ctx.filesDir, "slopscape-host.txt")
        if (file.isFile)
            file.readText().trim().takeIf { it.isNotEmpty() }?.let { host = it }
        // Reject junk in the override files before building a URL from it.
        require(host.matches(Regex(""))) { "" + host + "'" }
        return host to port
    }

    // ---- manifest ------------------------------------------------------

    data class Entry(val path: String, val size: Long, val sha256: String)
    data class Manifest(val buildId: String, val files: List<Entry>)

    fun parse(json: String): Manifest {
        val o = JSONObject(json.trimStart(*charArrayOf()))
        val buildId = o.getString("buildId")
        require(buildId.isNotBlank()) { "no buildId" }
        val arr = o.getJSONArray("files")
        val seen = HashSet<String>()
        val files = (0 until arr.length()).map {
            val f = arr.getJSONObject(it)
            Entry(f.getString("path"), f.getLong("size"), f.getString("sha256")).also { e ->
                require(e.path.matches(SAFE_NAME) && e.path != LOCAL_MANIFEST) {
                    "unsafe path ${e.path}"
                }
                require(e.size >= 0) { "negative size for ${e.path}" }
                require(e.sha256.matches(Regex(""))) { "bad sha256 for ${e.path}" }
                require(seen.add(e.path.lowercase())) { "duplicate path ${e.path}" }
            }
        }
        return Manifest(buildId, files)
    }

    private fun manifestJson(m: Manifest): String =
        JSONObject().put("buildId", m.buildId)
            .put("files", JSONArray().apply {
                m.files.forEach {
                    put(JSONObject().put("path", it.path).put("size", it.size).put("sha256", it.sha256))
                }
            })
            .toString(2)

    // ---- HTTP + digest --------------------------------------------------

    private fun open(url: URL): HttpURLConnection =
        (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 5000
            readTimeout = 15000
            useCaches = false
            setRequestProperty("Cache-Control", "no-cache")
        }

    private fun fetchBytes(url: URL, limit: Int): ByteArray {
        val conn = open(url)
        try {
            check(conn.responseCode == 200) { "HTTP ${conn.responseCode} for $url" }
            val bytes = conn.inputStream.use { it.readBytes() }
            check(bytes.size <= limit) { "$url is too large" }
            return bytes
        } finally {
            conn.disconnect()
        }
    }

    private fun fetchFile(url: URL, out: File, expected: Long, progress: (Long) -> Unit) {
        val conn = open(url)
        try {
            check(conn.responseCode == 200) { "HTTP ${conn.responseCode} for $url" }
            var got = 0L
            var reported = -1L
            conn.inputStream.use { input ->
                out.outputStream().use { output ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        got += n
                        // Trust the manifest size, not the wire: never write
                        // more than the manifest promises.
                        check(got <= expected) { "${out.name} is larger than its manifest size" }
                        output.write(buf, 0, n)
                        val pct = 100 * got / expected.coerceAtLeast(1)
                        if (pct != reported) {
                            reported = pct
                            progress(got)
                        }
                    }
                }
            }
        } finally {
            conn.disconnect()
        }
    }

    fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { ins ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = ins.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        return md.digest().joinToString("") { "".format(it) }
    }

    private fun writeAtomically(f: File, text: String) {
        val tmp = File(f.parentFile, f.name + ".tmp")
        tmp.writeText(text)
        if (!tmp.renameTo(f)) {
            f.delete()
            tmp.renameTo(f)
        }
    }

    internal fun log(ctx: Context, message: String) {
        Log.i(TAG, message)
        runCatching {
            val file = File(ctx.filesDir, "slopscape-update.log")
            if (file.length() > 64 * 1024) file.delete()
            file.appendText("${LocalDateTime.now().withNano(0)} $message\n")
        }
    }
}

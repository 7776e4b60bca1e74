/*
 * Checks a server for a newer build of this Android app, downloads it with size and SHA-256
 * checks, and hands it to the system package installer. checkAsync runs on a background thread: it
 * gets the host from SlopScapeUpdater.target, tries each URL from manifestUrls in turn, and parses
 * the first apk.json that works with parseOffer. If the offered version code is above 205, it
 * shows a dialog on the UI thread. Choosing Update runs download, which streams the file through
 * fetchApk on another thread and then calls install. If the install permission is missing, install
 * parks the file in pending, and onStart retries it.
 */
package dev.dorlevel.runemobile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import org.json.JSONObject

object SlopScapeApkUpdate {

    private const val TAG = "SlopScapeApkUpdate"

    /**
     * Upper bound of 512 MiB on the size that parseOffer accepts.
     */
    private const val MAX_SIZE = 512L * 1024 * 1024
    private const val DIR = "apk-update"

    /**
     * The verified APK that is waiting for the install permission. install sets it; onStart and
     * the Later button clear it.
     */
    @Volatile
    private var pending: File? = null

    /**
     * One parsed apk.json entry. sha256 is stored in lower case, and url is already resolved
     * against the manifest URL.
     */
    data class Offer(
        val versionCode: Long,
        val versionName: String,
        val size: Long,
        val sha256: String,
        val url: URL,
    )

    fun parseOffer(json: String, base: URL): Offer {
        val o = JSONObject(json.trimStart(*charArrayOf()))
        val versionCode = o.getLong("versionCode")
        val size = o.getLong("size")
        val shaValue = o.getString("sha256")
        val url = URL(base, o.getString("url"))

        require(versionCode > 0L) { "bad versionCode $versionCode" }
        /**
         * A positive size also keeps the percentage division in fetchApk away from zero.
         */
        require(size in 1..MAX_SIZE) { "$size" }
        require(shaValue.matches(Regex(""))) { "" }
        require(url.protocol == "https" || url.protocol == "http") { "$url" }
        /**
         * The APK must come from the same host as the manifest, compared case-insensitively. A
         * different port or scheme is still accepted.
         */
        require(url.host.equals(base.host, ignoreCase = true)) { "the APK is on another host ($url)" }

        return Offer(versionCode, o.optString("versionName", versionCode.toString()), size, shaValue.lowercase(Locale.ROOT), url)
    }

    /** The mobile APK manifest URL, HTTPS first, the plain-HTTP diagnostic port as fallback. */
    fun manifestUrls(host: String, updatePort: Int): List<URL> {
        // An IPv6 literal needs brackets in a URL: "::1" becomes "[::1]".
        val h = if (host.contains(':')) "[$host]" else host
        val urls = mutableListOf(URL("https://$h/downloads/apk.json"))
        // A port of zero or below leaves only the HTTPS URL.
        if (updatePort > 0) urls.add(URL("http://$h:$updatePort/mobile/apk.json"))
        return urls
    }

    /** Only a strictly higher version code is offered; an equal or older one is not. */
    fun isNewer(offered: Long, installed: Long): Boolean = offered > installed

    /**
     * Returns at once; all network work happens on a daemon thread, so it never blocks the caller.
     */
    fun checkAsync(activity: Activity) {
        // The background thread only uses the application context. The activity itself is touched
        // only inside runOnUiThread.
        val app = activity.applicationContext
        thread(name = "slopscape-apk-update", isDaemon = true) {
            // A null offer (a ".invalid" host) and a thrown error both end the thread quietly,
            // after logging in the error case.
            val offer = try {
                fetchOffer(app)
            } catch (e: Exception) {
                log(app, "APK update check failed (${e.javaClass.simpleName}: ${e.message})")
                null
            } ?: return@thread
            if (!isNewer(offer.versionCode, 205L)) {
                // When no newer build is offered, any cached download is removed.
                File(app.cacheDir, DIR).deleteRecursively()
                log(app, "APK is up to date (205; the box has ${offer.versionCode})")
                return@thread
            }
            log(app, "APK ${offer.versionName} (${offer.versionCode}) available, this is 0.2.5 (205)")
            activity.runOnUiThread {
                // The activity may have closed while the request was running.
                if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                showOffer(activity, offer)
            }
        }
    }

    /** Call from Activity.onStart: retries an install that waited for the install permission. */
    fun onStart(activity: Activity) {
        // pending is cleared before the check, so each parked APK is retried only once. If that
        // retry fails, the next checkAsync offers it again.
        val apk = pending ?: return
        pending = null
        val pm = activity.packageManager
        // canRequestPackageInstalls reports whether the user allowed this app as an install
        // source.
        val canInstall = pm.canRequestPackageInstalls()
        if (!canInstall || !apk.isFile) {
            // Permission still missing or the file gone: tell the player instead of failing silently.
            log(activity, "install not allowed; the update is offered again at the next start")
            Toast.makeText(
                activity,
                "Update not installed: SlopScape may not install apps. It asks again next start.",
                Toast.LENGTH_LONG,
            ).show()
            return
        }
        install(activity, apk)
    }

    // ---------------------------------------------------------------- networking

    private fun fetchOffer(ctx: Context): Offer? {
        val (host, port) = SlopScapeUpdater.target(ctx)
        // Hosts under the reserved ".invalid" domain skip the check entirely.
        if (host.endsWith(".invalid")) return null
        var lastError: Exception? = null
        // URLs are tried in order, HTTPS first, and the first one that fetches and parses wins.
        for (url in manifestUrls(host, port)) {
            try {
                return parseOffer(fetchBytes(url).toString(Charsets.UTF_8), url)
            } catch (e: Exception) {
                lastError = e
                log(ctx, "apk.json from $url: ${e.javaClass.simpleName}: ${e.message}")
            }
        }
        // When every URL fails, the last error is rethrown so checkAsync logs it.
        throw lastError ?: IllegalStateException("no apk.json URL")
    }

    /**
     * The dialog cannot be cancelled, so the player must pick Update or Later.
     */
    private fun showOffer(a: Activity, o: Offer) {
        AlertDialog.Builder(a)
            .setTitle("Update available")
            .setMessage(
                "SlopScape ${o.versionName} is out (you have 0.2.5). " +
                    "It is a ${megabytes(o.size)} MB download; then Android installs it over " +
                    "this app and you start the game again."
            )
            .setPositiveButton("Update") { _, _ -> download(a, o) }
            .setNegativeButton("Later") { _, _ -> log(a, "update ${o.versionCode}: Later") }
            .setCancelable(false)
            .show()
    }

    private fun download(a: Activity, o: Offer) {
        val app = a.applicationContext
        // Shared between the Cancel button on the UI thread and the read loop in fetchApk, which
        // checks it before each read.
        val cancelled = AtomicBoolean(false)
        val dialog = AlertDialog.Builder(a)
            .setTitle("Updating SlopScape")
            .setMessage("Downloading… 0%")
            .setNegativeButton("Cancel") { _, _ -> cancelled.set(true) }
            .setCancelable(false)
            .show()
        log(app, "update ${o.versionCode}: downloading ${o.url}")
        thread(name = "slopscape-apk-download", isDaemon = true) {
            val result = runCatching {
                // Progress is posted to the UI thread, and the message changes only while the
                // dialog is still showing.
                fetchApk(app, o, cancelled) { pct ->
                    a.runOnUiThread { if (dialog.isShowing) dialog.setMessage("Downloading… $pct%") }
                }
            }
            a.runOnUiThread {
                if (dialog.isShowing) dialog.dismiss()
                result.onSuccess { apk ->
                    log(app, "update ${o.versionCode}: downloaded and verified, opening the installer")
                    if (!a.isFinishing && !a.isDestroyed) install(a, apk)
                }.onFailure { e ->
                    if (cancelled.get()) {
                        log(app, "update ${o.versionCode}: cancelled")
                    } else {
                        log(app, "update ${o.versionCode} failed: ${e.javaClass.simpleName}: ${e.message}")
                        if (!a.isFinishing && !a.isDestroyed) {
                            AlertDialog.Builder(a)
                                .setTitle("Update failed")
                                .setMessage(
                                    "The download did not finish (${e.message}). The game keeps " +
                                        "running; it offers the update again next start."
                                )
                                .setPositiveButton("", null)
                                .show()
                        }
                    }
                }
            }
        }
    }

    private fun fetchApk(
        ctx: Context,
        o: Offer,
        cancelled: AtomicBoolean,
        progress: (Int) -> Unit,
    ): File {
        val dir = File(ctx.cacheDir, DIR).apply { mkdirs() }
        // One APK at a time: files for any other version are deleted.
        val keep = "SlopScape-${o.versionCode}.apk"
        // This also deletes any ".part" file, even for the same version, so every download starts
        // from zero.
        dir.listFiles()?.filter { it.name != keep }?.forEach { it.delete() }

        val apk = File(dir, keep)
        // Already downloaded and verified?
        if (apk.isFile &&
            apk.length() == o.size &&
            SlopScapeUpdater.sha256(apk).equals(o.sha256, ignoreCase = true) &&
            isOwnPackage(ctx, apk)
        ) {
            return apk
        }

        val part = File(dir, "$keep.part")
        val conn = open(o.url)
        try {
            // Any status other than 200, redirects included, fails the download.
            check(conn.responseCode == 200) { "HTTP ${conn.responseCode}" }
            // Starting at -1 makes the first chunk report its percentage, even when that is 0.
            var shown = -1
            conn.inputStream.use { input ->
                part.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    var done = 0L
                    while (true) {
                        if (cancelled.get()) error("cancelled")
                        val n = input.read(buf)
                        if (n < 0) break
                        done += n
                        // The download stops as soon as the byte count passes the announced size,
                        // instead of reading on.
                        if (done > o.size) error("the APK is larger than apk.json says")
                        out.write(buf, 0, n)
                        // For example, 10,000,000 of 40,000,000 bytes gives 25. The callback fires
                        // only when the whole percentage changes, so at most 101 times.
                        val pct = (done * 100 / o.size).toInt()
                        if (pct != shown) {
                            shown = pct
                            progress(pct)
                        }
                    }
                }
            }
        } finally {
            conn.disconnect()
        }
        // A stream that ends early leaves the file shorter than the offered size, and the check
        // fails here.
        check(part.length() == o.size) { "short download (${part.length()}${o.size} bytes)" }
        check(SlopScapeUpdater.sha256(part).equals(o.sha256, ignoreCase = true)) {
            "the APK failed its SHA-256 check"
        }
        // The old file is deleted first so that renameTo can put the verified part in its place.
        apk.delete()
        if (!part.renameTo(apk)) error("could not keep the download")
        // The package name is checked only after the hash matches. A foreign package is deleted
        // and never installed.
        if (!isOwnPackage(ctx, apk)) {
            apk.delete()
            error("the APK is not a SlopScape build")
        }
        return apk
    }

    /** The APK must update this app; Android then requires it to carry this app's signature. */
    private fun isOwnPackage(ctx: Context, apk: File): Boolean =
        ctx.packageManager.getPackageArchiveInfo(apk.path, 0)?.packageName == ctx.packageName

    // ---------------------------------------------------------------- install

    private fun install(a: Activity, apk: File) {
        // Without the permission, the APK waits in pending. The dialog sends the player to the
        // system setting, and onStart retries when the activity starts again.
        if (!a.packageManager.canRequestPackageInstalls()) {
            pending = apk
            AlertDialog.Builder(a)
                .setTitle("Allow SlopScape updates")
                .setMessage(
                    "Android asks once: on the next screen turn on \"Allow from this source\", " +
                        "then go back to the game."
                )
                .setPositiveButton("Open settings") { _, _ ->
                    a.startActivity(
                        Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:${a.packageName}"),
                        )
                    )
                }
                .setNegativeButton("Later") { _, _ -> pending = null }
                .setCancelable(false)
                .show()
            return
        }
        // getUriForFile gives a content URI for the cached APK, so the installer reads it through
        // the FileProvider instead of a file path.
        val uri = FileProvider.getUriForFile(a, "${a.packageName}.apkupdate", apk)
        a.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    }

    // ---------------------------------------------------------------- plumbing

    private fun open(url: URL): HttpURLConnection = (url.openConnection() as HttpURLConnection).apply {
        // Timeouts are in milliseconds: 8 s to connect, 30 s between reads.
        connectTimeout = 8_000
        readTimeout = 30_000
        // Caching is turned off so that each check sees the current apk.json.
        useCaches = false
        setRequestProperty("Cache-Control", "no-cache")
    }

    private fun fetchBytes(url: URL): ByteArray {
        val conn = open(url)
        try {
            check(conn.responseCode == 200) { "HTTP ${conn.responseCode}" }
            val bytes = conn.inputStream.use { it.readBytes() }
            // The size limit is checked after the whole body has been read, and a manifest over 64
            // KiB is rejected.
            check(bytes.size <= 64 * 1024) { "too large" }
            return bytes
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Writes to logcat and to SlopScapeUpdater.log. A failure in the second is swallowed, so
     * logging never breaks an update step.
     */
    private fun log(ctx: Context, msg: String) {
        Log.i(TAG, msg)
        runCatching { SlopScapeUpdater.log(ctx.applicationContext, msg) }
    }

    /**
     * Rounds to the nearest MiB by adding half a MiB before the shift. For example, 40,000,000
     * bytes becomes 38, and 1,572,864 bytes becomes 2.
     */
    private fun megabytes(bytes: Long) = (bytes + 512 * 1024) shr 20
}

package dev.dorlevel.runemobile

import android.content.Context
import android.util.Log
import java.io.File
import java.io.IOException

/**
 * Unpacks the bundled runtime from APK assets (`assets/jvm/`) into
 * filesDir/jvm.
 *
 * Versioning: each part carries a marker file and is re-copied only when
 * its marker is stale:
 *   jvm/.installed-base = BASE  → jvm/jre/ (also re-copied when jre/ is missing).
 *   jvm/.installed-tag  = bundled runtime.tag → every other entry under
 *                   assets/jvm/; a mismatch wipes everything in jvm/ except
 *                   jre/ and the markers, then re-copies them.
 */
object AssetInstaller {

    /** Returns the unpacked JRE home (…/jvm/jre). */
    @Throws(IOException::class)
    fun ensureInstalled(ctx: Context, onProgress: ((Int) -> Unit)? = null): File {
        var base = File(ctx.filesDir, "jvm")
        var jre = File(base, "jre")
        var baseMarker = File(base, ".installed-base")
        var tagMarker = File(base, ".installed-tag")
        // Tag of the runtime bundled in this APK.
        var tag = bundledTag(ctx)
        // A missing jre/ counts as stale even when the base marker matches.
        var baseStale = (readMarker(baseMarker) != BASE) || !jre.exists()
        var tagStale = readMarker(tagMarker) != tag
        if (!baseStale && !tagStale) return jre
        android.util.Log.i("AssetInstaller", "runtime unpack: baseStale=$baseStale (BASE=$BASE) " +
            "tagStale=$tagStale (tag=$tag) -> ${base}")
        base.mkdirs()
        // Disk-space preflight BEFORE touching anything, so a full disk never
        // leaves a half-extracted tree behind.
        val neededMb = if (baseStale) 250L else 80L
        // usableSpace is in bytes; integer division rounds down to whole MB.
        val freeMb = base.usableSpace / (1024 * 1024)
        if (freeMb < neededMb) {
            android.util.Log.e("AssetInstaller", "runtime unpack blocked: ${freeMb}MB free, need ~${neededMb}MB")
            throw InsufficientSpaceException(neededMb, freeMb)
        }
        if (baseStale) {
            // jre is wiped only when BASE moves, never on a bare tag change.
            jre.deleteRecursively()
        }
        if (tagStale) {
            // Drop everything except jre/ and the markers; the bundled
            // entries are re-copied below.
            base.listFiles()?.forEach { f ->
                if (f.name != "jre" && f != baseMarker && f != tagMarker) f.deleteRecursively()
            }
        }
        // jre/ belongs to the base step, so tag-driven copies skip it.
        val names = ctx.assets.list("jvm")?.filter { it != "jre" }.orEmpty()
        // One job per top-level entry plus one for the whole jre tree; e.g. 4 entries with both
        // stale gives 5 jobs, 20% per step.
        val totalJobs = (if (tagStale) names.size else 0) + (if (baseStale) 1 else 0)
        var done = 0
        onProgress?.invoke(0)
        if (baseStale) {
            copyAssetDir(ctx, "jvm/jre", jre)
            // Written only after the copy returns, so a failed copy leaves the marker stale and
            // the next call retries.
            baseMarker.writeText(BASE)
            done += 1
            onProgress?.invoke(done * 100 / totalJobs.coerceAtLeast(1))
        }
        if (tagStale) {
            names.forEach { n ->
                copyAssetDir(ctx, "jvm/$n", File(base, n))
                done += 1
                onProgress?.invoke(done * 100 / totalJobs.coerceAtLeast(1))
            }
            // Written after every entry is copied, for the same retry reason.
            tagMarker.writeText(tag)
        }
        return jre
    }

    /**
     * Trimmed so a trailing newline never causes a mismatch.
     */
    private fun readMarker(f: File): String? = if (f.exists()) f.readText().trim() else null

    /** The framework tag baked into this APK's assets (runtime.tag). */
    private fun bundledTag(ctx: Context): String = runCatching {
        ctx.assets.open("jvm/runtime.tag").bufferedReader().use { it.readText().trim() }
    }.getOrElse {
        Log.w("AssetInstaller", "jvm/runtime.tag missing from bundle — run tools/stage-mobile-runtime.sh")
        "untagged"
    }

    @Throws(IOException::class)
    private fun copyAssetDir(ctx: Context, assetPath: String, dest: File) {
        val children = ctx.assets.list(assetPath).orEmpty()
        // An empty listing is taken to mean assetPath names a file.
        if (children.isEmpty()) {
            // leaf file (assets directories always have >= 1 entry)
            dest.parentFile?.mkdirs()
            ctx.assets.open(assetPath).use { inp ->
                dest.outputStream().use { out -> inp.copyTo(out, 1 shl 20) }
            }
            return
        }
        dest.mkdirs()
        for (child in children) {
            copyAssetDir(ctx, "$assetPath/$child", File(dest, child))
        }
    }

    private const val TAG = "AssetInstaller"

    // Expected content of jvm/.installed-base.
    private const val BASE = "v5"

    /**
     * Thrown before any deletion, so the existing install is left untouched.
     */
    class InsufficientSpaceException(val neededMb: Long, val freeMb: Long) :
        RuntimeException("need ~${neededMb}MB free to unpack the runtime, only ${freeMb}MB available")
}

package dev.dorlevel.runemobile

import android.os.Looper
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * The start: does the host's part for one run of the app and no more. Android (Robolectric)
 * creates MainActivity and drives it to resumed, the compositor hands each SurfaceView a surface,
 * and the main looper runs while the client boots; every few seconds what the screen shows is
 * written to a file (-Drunemobile.screen, default target/screen.txt) for -Drunemobile.seconds.
 * -Drunemobile.tokens names a tokens.json that a sign-in left in the app's files, -Drunemobile.settings
 * the app's settings file (slopscape.properties).
 *
 *     mvn -B -ntp -pl 003_runemobile -am test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val out = File(System.getProperty("runemobile.screen", "target/screen.txt"))
        val end = System.currentTimeMillis() + 1000L * Integer.getInteger("runemobile.seconds", 180)
        System.getProperty("runemobile.tokens")?.let {
            File(it).copyTo(File(RuntimeEnvironment.getApplication().filesDir, "tokens.json"), true)
        }
        System.getProperty("runemobile.settings")?.let {
            File(it).copyTo(File(RuntimeEnvironment.getApplication().filesDir, "slopscape.properties"), true)
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val surfaces = HashSet<SurfaceView>()
        var next = 0L
        while (System.currentTimeMillis() < end) {
            for (sv in views(activity.window.decorView).filterIsInstance<SurfaceView>()) {
                if (surfaces.add(sv)) giveSurface(sv)
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
            if (System.currentTimeMillis() >= next) {
                out.writeText(screen(activity.window.decorView))
                next = System.currentTimeMillis() + 5000
            }
        }
        out.writeText(screen(activity.window.decorView))
    }

    /** What the compositor does for a SurfaceView: a surface, then created and changed. */
    private fun giveSurface(sv: SurfaceView) {
        val surface = Surface()
        val holder = object : SurfaceHolder by sv.holder {
            override fun getSurface() = surface
        }
        for (cb in shadowOf(sv).fakeSurfaceHolder.callbacks) {
            cb.surfaceCreated(holder)
            cb.surfaceChanged(holder, 1, sv.width, sv.height)
        }
    }

    /** One line a view: class, visibility, bounds, and the text it shows or draws. */
    private fun screen(root: View): String = buildString {
        append("chrome: ").append(runCatching { JvmLauncher.chromeSnapshot() }.getOrElse { "?" }).append('\n')
        fun walk(v: View, depth: Int) {
            val vis = when (v.visibility) { View.VISIBLE -> "visible"; View.INVISIBLE -> "invisible"; else -> "gone" }
            append("  ".repeat(depth)).append(v.javaClass.simpleName).append(' ').append(vis)
                .append(" [${v.left},${v.top} ${v.width}x${v.height}]")
            texts(v).forEach { append(" \"").append(it).append('"') }
            append('\n')
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i), depth + 1)
        }
        walk(root, 0)
    }

    /** A TextView's text, a Compose view's texts, or the texts a custom view draws. */
    private fun texts(v: View): List<String> = when {
        v is TextView -> listOf(v.text.toString())
        v is ViewRootForTest -> {
            fun sem(n: SemanticsNode): List<String> =
                n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap { sem(it) }
            sem(v.semanticsOwner.unmergedRootSemanticsNode)
        }
        v is ViewGroup || v.width <= 0 || v.height <= 0 -> emptyList()
        else -> {
            val canvas = android.graphics.Canvas(android.graphics.Bitmap.createBitmap(v.width, v.height, android.graphics.Bitmap.Config.ARGB_8888))
            v.draw(canvas)
            val drawn = shadowOf(canvas)
            (0 until drawn.textHistoryCount).map { drawn.getDrawnTextEvent(it).text }
        }
    }
}

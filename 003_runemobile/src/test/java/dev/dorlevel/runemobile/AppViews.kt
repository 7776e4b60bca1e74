package dev.dorlevel.runemobile

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Every view under [v], [v] first. */
internal fun views(v: View): List<View> =
    listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

/** Runs the main looper until [ok] holds (a minute at most), then asserts it. */
internal fun until(what: String, ok: () -> Boolean) {
    val end = System.currentTimeMillis() + 60_000
    while (!ok() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(20)
    }
    assertTrue(what, ok())
}

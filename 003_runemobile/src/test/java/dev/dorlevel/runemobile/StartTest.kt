/*
 * Checks the app's start under Robolectric. With a tokens.json in the files directory,
 * MainActivity boots the client until JvmLauncher's chrome snapshot reports loggedIn, and
 * JagexTokens.loadAndArm copies the tokens into the process environment. Each test writes its own
 * tokens file first.
 */
package dev.dorlevel.runemobile

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /** MainActivity unpacks the runtime, arms the sign-in's tokens and boots the client to LOGGED_IN. */
    @Test
    fun startBootsTheClientAndLogsInWithTheTokens() {
        val ctx = RuntimeEnvironment.getApplication()
        File(ctx.filesDir, "tokens.json").writeText("""{"session_id":"s-0","chosen_account_id":"c-0"}""")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val end = System.currentTimeMillis() + 60_000
        // Idles the main looper in 50 ms steps until the snapshot shows loggedIn or 60 s pass; a
        // timeout falls through to the assertion, which then fails with the snapshot as its
        // message.
        while (!JvmLauncher.chromeSnapshot().contains("\"loggedIn\":true") && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
        assertTrue(JvmLauncher.chromeSnapshot(), JvmLauncher.chromeSnapshot().contains("\"loggedIn\":true"))
        val bundled = activity.assets.open("jvm/runtime.tag").bufferedReader().use { it.readText().trim() }
        // Both tags are trimmed, so a trailing newline in either file does not matter.
        assertEquals(bundled, File(activity.filesDir, "jvm/.installed-tag").readText().trim())
    }

    /** The tokens reach the client: the native setEnv makes them visible to System.getenv. */
    @Test
    fun armedTokensReachTheClientEnvironment() {
        val ctx = RuntimeEnvironment.getApplication()
        File(ctx.filesDir, "tokens.json").writeText("""{"session_id":"s-1","chosen_account_id":"c-2"}""")
        assertTrue(JagexTokens.loadAndArm(ctx))
        assertEquals("s-1", System.getenv("JX_SESSION_ID"))
        assertEquals("c-2", System.getenv()["JX_CHARACTER_ID"])
    }
}

package dev.dorlevel.runemobile

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import org.json.JSONObject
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
class HudViewsTest {
    private fun tap(v: View, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
    }

    /**
     * Once logged in the app lays out the phone HUD (the chat moved under the chat pills, the
     * tab grid from the client's sprites); a grid tap opens that side tab, a long-pressed pill's filter menu
     * sets that chat filter in the client, and the server's NPC dialogue shows in the dialogue box, whose tap
     * continues it at the server.
     */
    @Test
    fun tabGridChatPillsAndDialogueDriveTheClient() {
        File(RuntimeEnvironment.getApplication().filesDir, "tokens.json").writeText("""{"session_id":"s-0","chosen_account_id":"c-0"}""")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val all = views(activity.window.decorView)
        val grid = all.filterIsInstance<ChromeOverlayView>().single()
        val dialogue = all.filterIsInstance<DialogueView>().single()
        until("the tab grid") { grid.isGridActive() && grid.gridLeftPx > 0f }
        until("the chat pills") { all.filterIsInstance<ChatPillView>().single().rowRect() != null }

        // the grid's top right cell is tab 1 (row-major order 3, 1, …)
        tap(grid, grid.width - 10f, grid.gridTopPx + 5f)
        until("side tab 1 open") { JvmLauncher.chromeSnapshot().contains("\"activeTab\":1") }

        // hold the Public pill until its filter menu shows, slide to Show friends and let go
        val pills = all.filterIsInstance<ChatPillView>().single()
        val menu = all.filterIsInstance<MenuOverlayView>().single()
        val row = pills.rowRect()!!
        val t = SystemClock.uptimeMillis()
        pills.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, row.left + row.width() * 2.5f / 7, row.centerY(), 0))
        until("the Public filter menu") { menu.isActive }
        val (fx, fy) = (0 until menu.height step 4).flatMap { y -> (0 until menu.width step 8).map { it.toFloat() to y.toFloat() } }
            .first { (x, y) -> menu.entryAt(menu.hitTest(x, y))?.opt == "Show friends" }
        pills.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_MOVE, fx, fy, 0))
        pills.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, fx, fy, 0))
        until("Public's filter set to Friends in the client") {
            JSONObject(DialoguePublish.fromNative(JvmLauncher.chatSnapshotPub()).json).getJSONArray("tabs").getJSONObject(2).optString("filter") == "Friends"
        }

        val server = File(System.getProperty("slopscape.server.inbox")
            ?: File(System.getProperty("user.home"), ".runelite/server-inbox.txt").path)
        server.appendText("@dialogue npc Man|Hello there.\n")
        until("the dialogue box") { dialogue.isShowing() }
        tap(dialogue, dialogue.width / 2f, MainActivity.CHAT_Y * dialogue.height.toFloat() / MainActivity.canvasH + 40f)
        val outbox = File(server.parentFile, server.name.replace("inbox", "outbox"))
        until("the continue at the server") { outbox.exists() && outbox.readText().contains("@continue 15138821 -1") }
        until("the box closed") { !dialogue.isShowing() }
    }
}

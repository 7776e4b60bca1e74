package dev.dorlevel.runemobile

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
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
class HudButtonsScrimsAndOverlayEditTest {
    private fun touch(v: View, action: Int, down: Long, at: Long, x: Float, y: Float) =
        v.dispatchTouchEvent(MotionEvent.obtain(down, at, action, x, y, 0))

    private fun bounds(name: String): List<Int>? {
        val arr = JSONObject(JvmLauncher.overlaysJson()).optJSONArray("overlays") ?: return null
        return (0 until arr.length()).map { arr.getJSONObject(it) }.firstOrNull { it.optString("name") == name }
            ?.optJSONArray("bounds")?.let { b -> (0 until 4).map { b.optInt(it) } }
    }

    /**
     * A HUD hotkey button does what the plugin's key does; a world hop from the app's world
     * switcher shows the hopping scrim until the client is back in;
     * the overlay editor lists the client's overlays, a dragged box is moved in the client (and again from
     * where it now is), and Reset all puts it back; the chat dragged there keeps its place.
     */
    @Test
    fun hudHotkeyHopScrimAndOverlayDragReachTheClient() {
        File(RuntimeEnvironment.getApplication().filesDir, "tokens.json").writeText("""{"session_id":"s-0","chosen_account_id":"c-0"}""")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val all = views(activity.window.decorView)
        until("logged in") { JvmLauncher.chromeSnapshot().contains("\"loggedIn\":true") }
        until("the canvas size") { MainActivity.canvasW > 0 }
        // the app has taken the login in (its first logged-in poll clears any scrim)
        until("the chat pills") { all.filterIsInstance<ChatPillView>().single().rowRect() != null }

        // A hotkey the Hotkeys screen put on the HUD is a button there that presses the plugin's key
        saveActiveHotkeys(activity, setOf("slopscapeperkbook\u0001hotkey\u0001Perk book"))
        until("the HUD button") { views(activity.window.decorView).any { it is Button && it.text == "Perk book" } }
        views(activity.window.decorView).first { it is Button && it.text == "Perk book" }.performClick()
        val inbox = File(System.getProperty("slopscape.server.inbox")
            ?: File(System.getProperty("user.home"), ".runelite/server-inbox.txt").path)
        val outbox = File(inbox.parentFile, inbox.name.replace("inbox", "outbox"))
        until("the perk book asked for") { outbox.exists() && outbox.readText().contains("::perks open book") }

        val hopping = all.filterIsInstance<HoppingOverlayView>().single()
        MainActivity.armHopScrimHook!!("Switching worlds…")
        until("the hopping scrim") { hopping.isActive }
        JvmLauncher.onBridgeTouch { JvmLauncher.worldHopDirection(true) }
        until("the hop landed and the scrim gone") { !hopping.isActive && JvmLauncher.chromeSnapshot().contains("\"loggedIn\":true") }

        val edit = all.filterIsInstance<OverlayEditView>().single()
        activity.enterOverlayEditMode()
        until("the overlay boxes") { edit.currentNames().isNotEmpty() }
        /** A finger on the editor, from the canvas point (x, y) by (dx, dy), once the editor has taken the boxes from the client (the main looper runs in steps here). */
        fun drag(x: Int, y: Int, dx: Int, dy: Int) {
            repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(50) }
            val sx = edit.width.toFloat() / MainActivity.canvasW
            val sy = edit.height.toFloat() / MainActivity.canvasH
            val t = SystemClock.uptimeMillis()
            touch(edit, MotionEvent.ACTION_DOWN, t, t, x * sx, y * sy)
            touch(edit, MotionEvent.ACTION_MOVE, t, t + 200, (x + dx) * sx, (y + dy) * sy)
            touch(edit, MotionEvent.ACTION_UP, t, t + 400, (x + dx) * sx, (y + dy) * sy)
        }
        // the game chat is a box of its own, over the overlays: dragged, it moves in the client
        fun chatAt() = JSONObject(JvmLauncher.chromeSnapshot()).getJSONArray("chat").let { b -> listOf(b.getInt(0), b.getInt(1)) }
        val chat = chatAt()
        drag(chat[0] + 30, chat[1] + 30, 40, 150)
        val dropped = listOf(chat[0] + 40, chat[1] + 150)
        until("the chat moved in the client") { chatAt() == dropped }
        val name = edit.currentNames().first()
        // twice: the second drag grabs the box where the first one left it
        for (round in 1..2) {
            val before = bounds(name)!!
            drag(before[0] + before[2] / 2, before[1] + before[3] / 2, 60, 40)
            until("$name moved in the client ($round)") { bounds(name)?.let { it[0] != before[0] || it[1] != before[1] } == true }
        }
        val moved = bounds(name)!!
        edit.onResetAll!!()
        until("$name back") { bounds(name)?.let { it[0] != moved[0] || it[1] != moved[1] } == true }
        edit.onDone!!()
        until("the editor closed") { edit.visibility == View.GONE }

        // the chat keeps the dropped place in an app started again
        JvmLauncher.relocateChat(MainActivity.CHAT_X, MainActivity.CHAT_Y, true)
        until("the chat at the phone layout's place") { chatAt() == chat }
        Robolectric.buildActivity(MainActivity::class.java).setup()
        until("the chat at its dropped place again") { chatAt() == dropped }
    }
}

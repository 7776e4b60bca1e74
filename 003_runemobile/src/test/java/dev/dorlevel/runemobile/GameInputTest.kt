package dev.dorlevel.runemobile

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import net.runelite.api.Client
import net.runelite.client.RuneLite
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
class GameInputTest {
    /**
     * The game view's gestures reach the client. A tap clicks (the welcome screen's
     * Play), a held finger opens the client's menu, shown by the phone's menu, whose row picks the
     * entry (Walk here), and a drag turns the camera.
     */
    @Test
    fun tapHoldMenuAndDragDriveTheClient() {
        File(RuntimeEnvironment.getApplication().filesDir, "tokens.json").writeText("""{"session_id":"s-0","chosen_account_id":"c-0"}""")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        until("logged in") { JvmLauncher.chromeSnapshot().contains("\"loggedIn\":true") && MainActivity.canvasW > 0 }
        val client = RuneLite.getInjector().getInstance(Client::class.java)
        val all = views(activity.window.decorView)
        val input = all.filterIsInstance<MainActivity.GameInputView>().single()
        val menu = all.filterIsInstance<MenuOverlayView>().single()
        val sx = input.width.toFloat() / MainActivity.canvasW
        val sy = input.height.toFloat() / MainActivity.canvasH
        var t0 = SystemClock.uptimeMillis()
        fun touch(action: Int, x: Float, y: Float) = input.dispatchTouchEvent(MotionEvent.obtain(t0, SystemClock.uptimeMillis(), action, x * sx, y * sy, 0))

        val welcome = client.getWidget(378 shl 16)
        if (!welcome.isHidden) {
            val play = client.getWidget(378 shl 16 or 72).bounds
            t0 = SystemClock.uptimeMillis()
            touch(MotionEvent.ACTION_DOWN, play.centerX.toFloat(), play.centerY.toFloat())
            touch(MotionEvent.ACTION_UP, play.centerX.toFloat(), play.centerY.toFloat())
            until("the tap played") { welcome.isHidden }
        }

        val man = client.topLevelWorldView.npcs().first { it.name == "Man" }
        val at = man.convexHull.bounds
        t0 = SystemClock.uptimeMillis()
        touch(MotionEvent.ACTION_DOWN, at.centerX.toFloat(), at.centerY.toFloat())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        until("the phone's menu shows the client's") { menu.isActive }
        touch(MotionEvent.ACTION_UP, at.centerX.toFloat(), at.centerY.toFloat())
        val rows = (0 until 8).mapNotNull { menu.entryAt(it) }
        val walk = rows.indexOfFirst { it.opt == "Walk here" }
        assertEquals(client.menuEntries.map { it.option }.reversed(), rows.map { it.opt })
        // a new tap, on the Walk here row (the box holds the point where the finger was)
        val rx = at.centerX.toFloat() * sx
        val ry = (0..input.height).first { menu.hitTest(rx, it.toFloat()) == walk }.toFloat() + 2
        t0 = SystemClock.uptimeMillis()
        input.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, rx, ry, 0))
        input.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_UP, rx, ry, 0))
        val target = man.worldLocation
        until("walked to the man's tile") {
            client.localPlayer.worldLocation.let { it.x == target.x && it.y == target.y } && !client.isMenuOpen && !menu.isActive
        }

        val yaw = client.cameraYawTarget
        t0 = SystemClock.uptimeMillis()
        touch(MotionEvent.ACTION_DOWN, 100f, 100f)
        for (x in listOf(140f, 180f, 220f)) touch(MotionEvent.ACTION_MOVE, x, 100f)
        touch(MotionEvent.ACTION_UP, 220f, 100f)
        // each move reaches the client through its own bridge task, on the tick after it: wait for all three
        until("the drag turned the camera") { (client.cameraYawTarget - yaw) and 16383 >= 1300 }
        // 12 yaw units a canvas px to the right, the rest of a unit carried
        assertTrue("yaw $yaw -> ${client.cameraYawTarget}", (client.cameraYawTarget - yaw) and 16383 in 1300..1500)
    }
}

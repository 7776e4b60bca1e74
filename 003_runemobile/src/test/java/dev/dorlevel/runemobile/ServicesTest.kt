package dev.dorlevel.runemobile

import android.content.DialogInterface
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import unnamed.SignInServer
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL
import java.time.Duration

/** The account and background jobs, started as the app starts them, against the stand-in services on loopback. */
@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The client may boot from any test of this JVM: it logs in with these tokens, as StartTest's do. */
    @Before
    fun signedIn() {
        File(app.filesDir, "tokens.json").writeText("""{"session_id":"s-0","chosen_account_id":"c-0"}""")
    }

    /** A4: consent page, redirect with the nonce, session, character pick, tokens.json, back to the game. */
    @Test
    fun signInWritesTheChosenCharacter() {
        SignInServer(0, "player", "Alpha", "Beta").use { service ->
            settings(service)
            File(app.filesDir, "logged_out.marker").writeText("1")
            val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
            val consent = shadowOf(web(login)).lastLoadedUrl
            assertTrue(consent, consent.startsWith(service.url() + "/oauth2/auth?"))
            redirect(login, browse(consent))
            val pick = await { ShadowDialog.getLatestDialog() as? AlertDialog }
            pick.listView.performItemClick(null, 1, 1)
            val tokens = JSONObject(File(app.filesDir, "tokens.json").readText())
            assertEquals("Beta", tokens.getString("chosen_display_name"))
            assertEquals("1001", tokens.getString("chosen_account_id"))
            assertEquals(2, tokens.getJSONArray("accounts").length())
            assertTrue(tokens.getString("session_id").isNotEmpty())
            assertFalse(File(app.filesDir, "logged_out.marker").exists())
            assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        }
    }

    /** A4's checks: a redirect with another state, or an id_token for another nonce, signs nobody in. */
    @Test
    fun signInRefusesARedirectThatIsNotItsOwn() {
        File(app.filesDir, "tokens.json").delete()
        SignInServer(0, "player", "Alpha").use { service ->
            settings(service)
            val cases = mapOf<(String) -> String, String>(
                { url: String -> browse(url).replace(Regex("state=[^&]*"), "state=other") } to "state mismatch",
                { url: String -> browse(url.replace(Regex("nonce=[^&]*"), "nonce=other")) } to "didn't match")
            for ((redirectFor, message) in cases) {
                val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
                redirect(login, redirectFor(shadowOf(web(login)).lastLoadedUrl))
                assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains(message))
                assertTrue(login.isFinishing)
            }
            assertFalse(File(app.filesDir, "tokens.json").exists())
        }
    }

    /** A5: the panel's Log out asks, deletes the tokens, arms the logged-out marker and opens the sign-in. */
    @Test
    fun logOutDeletesTheTokens() {
        val activity = booted().get()
        activity.confirmLogout()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(File(app.filesDir, "tokens.json").exists())
        assertTrue(File(app.filesDir, "logged_out.marker").exists())
        assertFalse(JagexTokens.loadAndArm(app))
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    /** A6: leaving the game starts the keepalive service and its notification; coming back stops it; the switch turns it off. */
    @Test
    fun keepaliveHoldsTheSessionInTheBackground() {
        val controller = booted()
        while (shadowOf(app).nextStoppedService != null) Unit
        controller.pause().stop()
        val started = shadowOf(app).nextStartedService
        assertEquals(KeepaliveService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(KeepaliveService::class.java, started).create().get()
        service.onStartCommand(started, 0, 1)
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Keeping your session alive", shadowOf(notification).contentTitle)
        assertEquals("runelite_keepalive", notification.channelId)
        controller.restart()
        assertEquals(KeepaliveService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        app.getSharedPreferences("keepalive", 0).edit().putBoolean("enabled", false).commit()
        controller.stop()
        assertNull(shadowOf(app).nextStartedService)
    }

    /** A8: switching the developer tools on runs the network probe against the targets the settings name. */
    @Test
    fun developerToolsRunTheNetworkProbe() {
        SignInServer(0, "player", "Alpha").use { service ->
            ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { game ->
                settings(service, "probe_ip_url=${service.url()}/ip\nprobe_control_url=${service.url()}/\n" +
                    "probe_game=127.0.0.1:${game.localPort}\n")
                booted().get().onDeveloperModeChanged(true)
                val lines = await {
                    ShadowLog.getLogsForTag("NETPROBE").map { it.msg }.takeIf { l -> l.any { it == "NETPROBE DONE" } }
                }
                assertTrue(lines.toString(), lines.any { it.startsWith("control google -> HTTP 200") })
                assertTrue(lines.toString(), lines.any { it.startsWith("jagex game-session accounts -> HTTP 401") })
                assertTrue(lines.toString(), lines.any { it.startsWith("game world oldschool1:43594 -> TCP CONNECTED") })
            }
        }
    }

    private fun settings(service: SignInServer, more: String = "") =
        File(app.filesDir, "slopscape.properties").writeText("account_url=${service.url()}\nauth_url=${service.url()}\n$more")

    /** MainActivity, resumed, once its boot has the client running. */
    private fun booted(): ActivityController<MainActivity> {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val booted = MainActivity::class.java.getDeclaredField("booted").also { it.isAccessible = true }
        await { (booted.get(controller.get()) as Boolean).takeIf { it } }
        return controller
    }

    private fun web(login: LoginActivity) = login.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    /** What the browser does with the consent page: follows it to its redirect. */
    private fun browse(url: String): String {
        val c = URL(url).openConnection() as HttpURLConnection
        c.instanceFollowRedirects = false
        return try { c.getHeaderField("Location") } finally { c.disconnect() }
    }

    /** The WebView's redirect to the localhost redirect_uri. */
    private fun redirect(login: LoginActivity, location: String) {
        val web = web(login)
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(location)
            override fun isForMainFrame() = true
            override fun isRedirect() = true
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
    }

    private fun idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(50)
    }

    private fun <T> await(what: () -> T?): T {
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end) {
            what()?.let { return it }
            idle()
        }
        return what() ?: throw AssertionError("timed out")
    }
}

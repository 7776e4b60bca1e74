/*
 * Runs a browser sign-in and turns its redirect into saved game credentials. onCreate loads a
 * consent page built from this instance's nonce and state. onRedirect catches the localhost
 * redirect, checks the returned state and the id_token's nonce, and hands the token to a worker
 * thread. finishLogin makes a game session and fetches the characters off the UI thread, then
 * returns to the UI thread so one can be picked. choose writes the tokens and restarts
 * MainActivity in a fresh task, while every failure shows a toast and closes the activity.
 */
package dev.dorlevel.runemobile

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONArray
import org.json.JSONObject

/**
 * Jagex account sign-in: the consent page in a WebView, then the redirect's id_token is checked
 * against the nonce, turned into a game session, and the chosen character is written to tokens.json
 * before the game restarts with it.
 */
class LoginActivity : AppCompatActivity() {
    /**
     * Made anew for each instance of the activity, so a redirect that answers another instance's
     * page fails the state check below.
     */
    private val nonce = JagexLogin.randomToken()
    private val state = JagexLogin.randomToken()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        JagexLogin.useSettings(this)
        val web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.settings.userAgentString = JagexLogin.LAUNCHER_UA
        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                onRedirect(request.url)
        }
        setContentView(web)
        web.loadUrl(JagexLogin.consentUrl(nonce, state))
    }

    /** Handles the localhost redirect; any other URL stays in the WebView. */
    internal fun onRedirect(url: Uri): Boolean {
        if (url.host != "localhost") return false
        // The values may come in the fragment or the query; the fragment wins when both exist, and
        // with neither every lookup below finds nothing.
        val params = url.encodedFragment ?: url.encodedQuery ?: ""
        val idToken = JagexLogin.valueFrom(params, "id_token")
        // The checks run in order, so a wrong state is reported even when the token is also
        // missing; only a fully matching redirect reaches the network work, which runs on its own
        // thread.
        when {
            JagexLogin.valueFrom(params, "state") != state -> fail("Sign-in was interrupted (state mismatch).")
            idToken == null -> fail("Sign-in returned no identity token.")
            !JagexLogin.nonceMatches(idToken, nonce) -> fail("Sign-in token didn't match this request.")
            else -> Thread({ finishLogin(idToken) }, "jagex-login").start()
        }
        // Every localhost URL is consumed, even a failed one, so the WebView never tries to load
        // it.
        return true
    }

    private fun finishLogin(idToken: String) {
        // Each step runs on the worker thread; a null result ends the sign-in with a toast posted
        // back to the UI thread.
        val session = JagexLogin.mintSession(idToken) ?: return runOnUiThread { fail("Couldn't start a game session.") }
        val accounts = JagexLogin.fetchAccounts(session) ?: return runOnUiThread { fail("Couldn't load your characters.") }
        runOnUiThread {
            // No characters fails, a single one is chosen without asking, and several open a
            // picker whose cancel just closes this activity.
            when (accounts.length()) {
                0 -> fail("This account has no characters.")
                1 -> choose(session, accounts.getJSONObject(0), accounts)
                else -> {
                    val list = (0 until accounts.length()).map { accounts.getJSONObject(it) }
                    AlertDialog.Builder(this).setTitle("Choose a character")
                        .setItems(list.map { JagexLogin.accountLabel(it) }.toTypedArray()) { _, i -> choose(session, list[i], accounts) }
                        .setOnCancelListener { finish() }
                        .show()
                }
            }
        }
    }

    private fun choose(session: String, chosen: JSONObject, accounts: JSONArray) {
        if (!JagexLogin.writeTokens(this, session, chosen, accounts)) return fail("Couldn't save the sign-in.")
        JagexTokens.loadAndArm(this)
        Log.i("MainActivity", "login: character chosen, restarting the game")
        // Clearing the task drops both the old game activity and this one, so the game starts over
        // with the tokens just written.
        startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }

    private fun fail(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
        finish()
    }
}

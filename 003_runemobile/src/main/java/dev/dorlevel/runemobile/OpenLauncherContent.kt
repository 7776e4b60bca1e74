package dev.dorlevel.runemobile

import android.content.Intent
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView

/** Builds the settings/logout/screenshot/… panel. Delegates back into the activity's actions, and
 * tears down the panel itself when a nav button closes it. */
class OpenLauncherContent(
    private val pluginPanel: ComposeView,
    private val activity: MainActivity,
) {
    @Composable
    fun Content() {
        // onNav hides the panel and disposes its composition before the config flush is queued.
        // savedRenderer is read from the activity each time this composes, and both the flush and
        // the link publish run through JvmLauncher.onBridge rather than directly.
        PluginPanel(
            onClose = {
                pluginPanel.visibility = View.GONE
                pluginPanel.disposeComposition()
                // Flush the game config once when the panel closes.
                JvmLauncher.onBridge { JvmLauncher.flushConfig() }
            },
            tab = activity.rendererPref(),
            onRendererSelect = { activity.setRendererPref(it) },
            onScreenshot   = { activity.saveScreenshot() },
            onScreenshotLongPress = { activity.toggleAutoScreenshots() },
            onAccount = { activity.startActivity(Intent(activity, LoginActivity::class.java)) },
            onLogout       = { activity.confirmLogout() },
            onDiscord = { JvmLauncher.onBridge { JvmLauncher.publishLink("https://discord.gg/example") } },
            onPanelTextActive = { enabled -> activity.setTextActivePanel(enabled) },
            onEnterOverlayEdit = { activity.enterOverlayEditMode() },
        )
    }
}

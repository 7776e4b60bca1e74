/*
 * Builds the composable for one lazy-list index by reading items at that index. Which of the two
 * PluginRowItem forms is used depends only on the plugin's class name. Enabled state, pending set
 * and session values are read when the lambda runs, not when it is built.
 */
package dev.dorlevel.runemobile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Renderer plugins become selectable renderer rows; every other plugin gets a toggle row and a divider.
internal fun pluginListBodyItemContent(
    items: List<PluginRow>,
    renderer: String,
    onRendererSelect: (String, Boolean) -> Unit,
    onOpenConfig: (PluginRow) -> Unit,
    session: String,
    presented: Boolean,
    pending: Set<String>,
    onToggleRow: (PluginRow, Boolean) -> Unit,
    onTogglePin: (PluginRow) -> Unit
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val p = items[index]
    val rendererMode = when (p.className) {
        "net.runelite.client.plugins.gpu.GpuPlugin" -> "gpu"
        "rs117.hd.HdPlugin" -> "117hd"
        else -> null
    }
    if (rendererMode != null) {
        // The row's enabled flag is replaced by whether the current renderer equals this row's
        // mode. For example, with renderer "gpu" the GpuPlugin row shows as on and the HdPlugin
        // row as off. Selecting the row reports the mode string, not the row. The second argument
        // is false and the pin action does nothing.
        PluginRowItem(
            p.copy(enabled = renderer == rendererMode),
            false,
            { selected -> onRendererSelect(rendererMode, selected) },
            {},
            if (p.hasConfig && p.configGroup != null) {
                { onOpenConfig(p) }
            } else {
                // A config action is offered only when the plugin has config and a non-null
                // configGroup; otherwise null is passed.
                null
            },
            rendererStatus(
                rendererMode,
                session,
                JvmLauncher.nextBootRenderer(renderer),
                renderer,
                presented
            )
        )
    } else {
        // The flag passed is true only when the plugin is enabled, not active, and its class name
        // is not in pending. For example, an enabled, inactive plugin whose toggle is pending gets
        // false.
        PluginRowItem(
            p,
            p.enabled && !p.active && !pending.contains(p.className),
            { selected -> onToggleRow(p, selected) },
            { onTogglePin(p) },
            if (p.hasConfig && p.configGroup != null) {
                { onOpenConfig(p) }
            } else {
                null
            }
        )
        // The divider is white with 0x22 alpha, so it draws faintly on the row background.
        HorizontalDivider(color = Color(0x22FFFFFF))
    }
}

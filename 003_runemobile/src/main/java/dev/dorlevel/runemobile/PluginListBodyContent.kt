/*
 * Holds every argument of pluginListBody except the scope, so that the call can be passed around
 * as one function over a LazyListScope.
 */
package dev.dorlevel.runemobile

import androidx.compose.foundation.lazy.LazyListScope

internal class PluginListBodyContent(
    public val items: List<PluginRow>,
    public val renderer: String,
    public val onRendererSelect: (String, Boolean) -> Unit,
    public val onOpenConfig: (PluginRow) -> Unit,
    public val session: String,
    public val presented: Boolean,
    public val pending: Set<String>,
    public val onToggleRow: (PluginRow, Boolean) -> Unit,
    public val onTogglePin: (PluginRow) -> Unit
) : (LazyListScope) -> Any? {
    /**
     * Forwards the stored values in their declared order, with the scope last, and returns
     * whatever pluginListBody returns.
     */
    override fun invoke(scope: LazyListScope): Any? =
        pluginListBody(
            items,
            renderer,
            onRendererSelect,
            onOpenConfig,
            session,
            presented,
            pending,
            onToggleRow,
            onTogglePin,
            scope
        )
}

/*
 * Holds every argument of pluginPanelContent so that the call can be re-run later given only a
 * Composer and an Int. Invoking it passes the stored values in order: the plugin lists, query,
 * availability flags, pending set, callbacks, booleans and the four stored change masks. The
 * composer and the flags supplied at call time come last. The stored references are fixed at
 * construction, so each re-run gets the same lists and callbacks, not newer ones.
 */
package dev.dorlevel.runemobile

import androidx.compose.runtime.Composer

/**
 * changed through changed3 are captured at construction and passed ahead of the call-time
 * changedFlags. The order of the fields must match pluginPanelContent's parameter list exactly,
 * because every argument is passed by position.
 */
internal class PluginPanelRestart(
    public val plugins: List<PluginRow>,
    public val query: String,
    public val visiblePlugins: List<PluginRow>,
    public val availability: BooleanArray,
    public val pending: Set<String>,
    public val onOpenConfig: (PluginRow) -> Unit,
    public val onTogglePin: (PluginRow) -> Unit,
    public val onRefresh: () -> Unit,
    public val onToggleRow: (PluginRow, Boolean) -> Unit,
    public val onQuest: () -> Unit,
    public val onWorld: () -> Unit,
    public val onXp: () -> Unit,
    public val onLoot: () -> Unit,
    public val onGe: () -> Unit,
    public val overlayShown: Boolean,
    public val onOverlay: () -> Unit,
    public val onInfoBox: () -> Unit,
    public val onRenderer: () -> Unit,
    public val onInput: () -> Unit,
    public val bootOption: Boolean,
    public val onBootOption: () -> Unit,
    public val sessionActive: Boolean,
    public val onSave: () -> Unit,
    public val onSaveAs: () -> Unit,
    public val onLoad: () -> Unit,
    public val onDelete: () -> Unit,
    public val onImport: () -> Unit,
    public val onExport: () -> Unit,
    public val onPermission: () -> Unit,
    public val onReset: () -> Unit,
    public val onClose: () -> Unit,
    public val changed: Int,
    public val changed1: Int,
    public val changed2: Int,
    public val changed3: Int
) : (Composer, Int) -> Any? {
    /**
     * Returns whatever pluginPanelContent returns. availability is the same BooleanArray instance
     * the caller passed in, so any changes made to that array after construction do show up on a
     * re-run.
     */
    override fun invoke(composer: Composer, changedFlags: Int): Any? =
        pluginPanelContent(
            plugins,
            query,
            visiblePlugins,
            availability,
            pending,
            onOpenConfig,
            onTogglePin,
            onRefresh,
            onToggleRow,
            onQuest,
            onWorld,
            onXp,
            onLoot,
            onGe,
            overlayShown,
            onOverlay,
            onInfoBox,
            onRenderer,
            onInput,
            bootOption,
            onBootOption,
            sessionActive,
            onSave,
            onSaveAs,
            onLoad,
            onDelete,
            onImport,
            onExport,
            onPermission,
            onReset,
            onClose,
            changed,
            changed1,
            changed2,
            changed3,
            composer,
            changedFlags
        )
}

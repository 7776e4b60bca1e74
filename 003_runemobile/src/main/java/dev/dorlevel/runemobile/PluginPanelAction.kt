/*
 * Stores the arguments of onPanelAction so that the call becomes a no-argument function value.
 * Invoking it forwards the reload callback, the coroutine scope and the sixteen mutable states
 * unchanged. It returns whatever onPanelAction returns.
 */
package dev.dorlevel.runemobile

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Fifteen of the states hold nullable strings and busyState holds a Boolean. Because the same
 * MutableState objects are passed on, any writes onPanelAction makes are seen by everyone else
 * holding them.
 */
internal class PluginPanelAction(
    public val onReload: () -> Unit,
    public val scope: CoroutineScope,
    public val statusState: MutableState<String?>,
    public val errorState: MutableState<String?>,
    public val noticeState: MutableState<String?>,
    public val busyState: MutableState<Boolean>,
    public val questState: MutableState<String?>,
    public val worldState: MutableState<String?>,
    public val xpState: MutableState<String?>,
    public val lootState: MutableState<String?>,
    public val geState: MutableState<String?>,
    public val overlayState: MutableState<String?>,
    public val infoBoxState: MutableState<String?>,
    public val rendererState: MutableState<String?>,
    public val inputState: MutableState<String?>,
    public val bootState: MutableState<String?>,
    public val sessionState: MutableState<String?>,
    public val saveState: MutableState<String?>
) : () -> Any? {
    override fun invoke(): Any? =
        onPanelAction(
            onReload,
            scope,
            statusState,
            errorState,
            noticeState,
            busyState,
            questState,
            worldState,
            xpState,
            lootState,
            geState,
            overlayState,
            infoBoxState,
            rendererState,
            inputState,
            bootState,
            sessionState,
            saveState
        )
}

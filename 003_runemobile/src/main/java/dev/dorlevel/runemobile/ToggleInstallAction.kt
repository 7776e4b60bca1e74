/*
 * Click handler bound to one row and the shared rows and status-line states; each invocation
 * forwards them all to toggleInstall.
 */
package dev.dorlevel.runemobile

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ToggleInstallAction(
    private val row: HubRow,
    private val scope: CoroutineScope,
    private val rows: MutableState<List<HubRow>>,
    private val statusLine: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        toggleInstall(scope, rows, statusLine, row)
    }
}

/*
 * Shows the body of a confirmation dialog for resetting a plugin's settings, built as a composable
 * function object from the plugin name, the config group and two shared states. Both buttons clear
 * confirmReset, the caller-held flag for the prompt. Reset hands work to the bridge: it requests
 * the reset, waits up to about 600 ms for the launcher to report the write processed, and then
 * bumps reloadKey so that observers reload.
 */
package dev.dorlevel.runemobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The two state holders are shared with the caller, which observes their changes.
 */
internal class ResetSettingsSurface(
    val pluginName: String,
    val group: String,
    val confirmReset: MutableState<Boolean>,
    val reloadKey: MutableIntState
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Surface(shape = RoundedCornerShape(14.dp), color = Color(0xFF1B1B1B)) {
            Column(Modifier.padding(18.dp).fillMaxWidth()) {
                Text("Reset all settings?", color = Color.White, fontSize = 16.sp)
                Spacer(Modifier.size(6.dp))
                Text("Restores $pluginName to its defaults.", color = Color.Gray, fontSize = 13.sp)
                Spacer(Modifier.size(12.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = { confirmReset.value = false }) { Text("Cancel", color = Color.White) }
                    TextButton(onClick = {
                        confirmReset.value = false
                        JvmLauncher.onBridgeTouch {
                            // A writeId of 0 or less skips the wait entirely and reloads at once.
                            val writeId = parseWriteId(JvmLauncher.resetPluginConfig(group))
                            // Poll briefly until the launcher has applied the reset before reloading
                            var tries = 0
                            while (writeId > 0L && JvmLauncher.processedWriteId() < writeId) {
                                // Sixty 10 ms sleeps cap the wait near 600 ms, and on timeout the
                                // reload still happens.
                                if (tries++ >= 60) break
                                Thread.sleep(10L)
                            }
                            // Incrementing the key changes state that keyed effects or composables
                            // can watch in order to refetch the config.
                            reloadKey.intValue++
                        }
                    }) { Text("Reset", color = Color(0xFFFF8A65)) }
                }
            }
        }
    }
}

@file:JvmName("PluginPanelKt")

package dev.dorlevel.runemobile

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.delay

@Composable
internal fun PluginListBody(
    rows: List<PluginRow>,
    search: String,
    drawEnabled: Set<String>,
    pref: String,
    listState: LazyListState,
    onToggleDraw: (PluginRow, Boolean) -> Unit,
    onSettings: (PluginRow) -> Unit,
    onSetRenderer: (String, Boolean) -> Unit,
    onSetRuntimeHud: (PluginRow) -> Unit,
) {
    val needle = search.trim()
    // Case-insensitive match on name, description or tags; an empty query keeps every row.
    val filtered = rows.filter {
        needle.isEmpty() ||
            it.name.contains(needle, true) ||
            it.description.contains(needle, true) ||
            it.tags.contains(needle, true)
    }

    val (rendererSession, rendererPresenting) = rememberRendererRuntime()

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        content = {
            items(
                filtered,
                key = { it.className },
            ) { row ->
                when {
                    // These class names mark category rows, which render their own controls
                    // instead of a plugin card.
                    row.className == CATEGORY_SELECTOR -> RendererCategoryRow(
                        session = rendererSession,
                        pref = pref,
                        presenting = rendererPresenting,
                        onSetMode = onSetRenderer,
                    )
                    row.className == CATEGORY_RUNTIME_HUD -> RuntimeHudCategoryRow(
                        row = row,
                        session = rendererSession,
                        presenting = rendererPresenting,
                        onHudClick = onSetRuntimeHud,
                    )
                    else -> PluginRowCard(
                        row = row,
                        enabled = row.className in drawEnabled,
                        status = rendererStatus(
                            mode = row.className,
                            session = rendererSession,
                            next = pref,
                            pref = pref,
                            presented = rendererPresenting,
                        ),
                        onToggle = { onToggleDraw(row, it) },
                        onSettings = { onSettings(row) },
                        onSetMode = { onSetRenderer(row.className, false) },
                        onForce = { onSetRenderer(row.className, true) },
                    )
                }
            }
        },
    )
}

// Polls the launcher every 500 ms for the active renderer and whether it has presented frames.
@Composable
private fun rememberRendererRuntime(): Pair<String, Boolean> {
    // Seeded directly so the first frame shows current values before the poll loop runs.
    var session by remember { mutableStateOf(JvmLauncher.sessionRenderer) }
    var presented by remember { mutableStateOf(JvmLauncher.framesPresented() > 0L) }
    // Keyed on Unit so the loop starts once; leaving composition cancels it at the delay.
    LaunchedEffect(Unit) {
        while (true) {
            session = JvmLauncher.sessionRenderer
            presented = JvmLauncher.framesPresented() > 0L
            delay(500L)
        }
    }
    return session to presented
}

private val STATUS_RUNNING = Color(0xFF81C784)
private val STATUS_PENDING = Color(0xFFFFB74D)
private val STATUS_OFF = Color(0xFF9E9E9E)

internal fun rendererStatus(
    mode: String,
    session: String,
    next: String,
    pref: String,
    presented: Boolean,
): RowStatus? {
    // With no session renderer reported, rows get no status at all.
    if (session.isEmpty()) return null
    return when {
        // Checked before the running cases, so a session on this mode that has not yet presented a
        // frame shows as starting.
        session == mode && !presented -> RowStatus("○ starting…", STATUS_PENDING)
        session == mode && next == mode -> RowStatus("● running", STATUS_RUNNING)
        // Reached when this mode runs now but a different mode is chosen for the next launch.
        session == mode -> RowStatus("● running — off after restart", STATUS_PENDING)
        next == mode && pref == mode -> RowStatus("● selected — restart to apply", STATUS_PENDING)
        next == mode -> RowStatus("● forced — on after restart", STATUS_PENDING)
        else -> RowStatus("○ off", STATUS_OFF)
    }
}

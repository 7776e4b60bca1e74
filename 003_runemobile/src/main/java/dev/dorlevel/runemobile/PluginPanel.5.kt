package dev.dorlevel.runemobile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Writing the state's value recomposes every composable that reads it.
 */
private fun setDeveloperModeState(state: MutableState<Boolean>, enabled: Boolean) {
    state.value = enabled
}

@Composable
private fun AboutScreen(onBack: () -> Unit) {
    // The background is fixed dark rather than taken from the theme, which is why the text colours
    // below are hard-coded light.
    Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFF121212)) {
        // Padding sits before verticalScroll, so the 12dp inset stays fixed while the content
        // scrolls inside it. The long notices may not fit on a short screen without scrolling.
        Column(modifier = Modifier.fillMaxSize().padding(12.dp).verticalScroll(rememberScrollState())) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Screen readers announce "Back" instead of reading the ‹ glyph in the label.
                TextButton(
                    onClick = onBack,
                    modifier = Modifier.semantics { contentDescription = "Back" },
                ) { Text("‹ Back") }
                // Weight makes the title take all the row width left after the button.
                Text("About", color = Color.White, fontSize = 18.sp, modifier = Modifier.weight(1f))
            }
            // An explicit fontSize overrides the size from titleLarge. The style still supplies
            // the other text attributes.
            Text("RuneMobile", color = Color.White, fontSize = 22.sp,
                style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(top = 4.dp))
            Text("Version 0.2.5", color = Color(0xFF9E9E9E), fontSize = 12.sp,
                modifier = Modifier.padding(bottom = 8.dp))

            AboutSection(title = "Unofficial fan client",
                body = "RuneMobile is an unofficial, fan-made client. It is not affiliated with, endorsed by, " +
                    "or sponsored by Jagex Ltd. or the RuneLite project.")
            AboutSection(title = "Account-ban risk",
                body = "This is an unapproved third-party client for live Old School RuneScape. It is not on " +
                    "Jagex's approved-client list, so playing on it puts your account at risk of a ban. " +
                    "Use a throwaway account — never your main.")
            AboutSection(title = "Built on open source",
                body = "Derived from RuneLite (BSD 2-Clause) and runs the game on an on-device OpenJDK 21 VM " +
                    "(GPLv2 with Classpath Exception). The 117HD renderer is by the rs117 project (BSD 2-Clause). " +
                    "The plugin ecosystem is unmodified. Full third-party attribution is in " +
                    "THIRD-PARTY-NOTICES.md in the project repository.")
            AboutSection(title = "Trademarks & game art",
                body = "RuneScape and Old School RuneScape, and their interface art, are property of Jagex Ltd. " +
                    "This app bundles no Jagex art assets: the mobile chrome draws those interface sprites from " +
                    "your own live game cache at runtime — the same way the upstream RuneLite client does — so " +
                    "the art is never redistributed.")
            // Keeps at least 16dp below the last section when scrolled to the end.
            Spacer(Modifier.heightIn(min = 16.dp))
        }
    }
}

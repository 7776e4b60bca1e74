/*
 * Renders a checkbox editor for a multi-choice setting, with a pending selection held in the
 * caller-owned working state. Toggles only rewrite that set. Cancel closes the editor without
 * reporting anything. Done closes it and passes the selection to onChange.
 */
package dev.dorlevel.runemobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Editor content for a multi-choice config item: a checkbox list of the choices
 * plus cancel / confirm buttons. Confirming reports the checked choices, in
 * their original order, as a JSON string array.
 */
internal class SetConfigControlContent(
    private val item: ConfigItem,
    private val choices: List<String>,
    private val working: MutableState<Set<String>>,
    private val onChange: (String) -> Unit,
    private val editing: MutableState<Boolean>
) : @Composable () -> Unit {
    /**
     * Implementing the composable function type lets an instance be passed wherever a composable
     * content lambda is expected.
     */
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier
                .padding(16.dp)
                .fillMaxWidth(),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top
        ) {
            // Falls back to the key when the display name is empty.
            Text(
                text = item.name.ifEmpty { item.key },
                color = Color.White,
                fontSize = 16.sp
            )
            Spacer(modifier = Modifier.size(8.dp))
            // Caps the list at 260dp, so long choice lists scroll instead of pushing the buttons
            // off screen.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 260.dp)
            ) {
                // Each choice string is its own item key, so the choices must be distinct.
                items(choices, key = { it }) { key ->
                    val checked = working.value.contains(key)
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickableNoRipple {
                                // Tapping anywhere on the row flips the box using the checked
                                // value read in this composition; set plus and minus make repeated
                                // adds or removes harmless.
                                working.value = if (checked) working.value - key else working.value + key
                            },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The checkbox reports the new state directly, so it sets the membership
                        // instead of flipping it.
                        Checkbox(
                            checked = checked,
                            onCheckedChange = {
                                working.value = if (it) working.value + key else working.value - key
                            }
                        )
                        Text(
                            text = key,
                            modifier = Modifier.weight(1f),
                            color = Color.White
                        )
                    }
                }
            }
            Spacer(modifier = Modifier.size(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                // Leaves working untouched, so the caller decides whether the pending selection
                // survives.
                TextButton(
                    onClick = { editing.value = false }
                ) { Text(text = "Cancel") }
                // Filtering choices fixes the output order and drops stray values: choices [a, b,
                // c] with working {c, x, a} yields [a, c].
                TextButton(
                    onClick = {
                        editing.value = false
                        onChange(jsonStringArray(choices.filter { working.value.contains(it) }))
                    }
                ) { Text(text = "Done") }
            }
        }
    }
}

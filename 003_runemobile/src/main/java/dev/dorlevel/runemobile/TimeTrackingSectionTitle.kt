/*
 * Lazy-list item lambda that shows one time tracking section's title as 12sp colored text, with
 * 12dp of padding above and 2dp below, so each title sits further from the rows before it than
 * from the rows after it.
 */
package dev.dorlevel.runemobile

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private class TimeTrackingSectionTitle(private val section: TtSection) :
    @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope) {
        Text(
            section.title,
            modifier = Modifier.padding(top = 12.dp, bottom = 2.dp),
            color = Color(0xFF80CBC4),
            fontSize = 12.sp,
        )
    }
}

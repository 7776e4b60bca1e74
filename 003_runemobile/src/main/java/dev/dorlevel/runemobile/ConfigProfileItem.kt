/*
 * Draws one config profile row and a faint divider; a tap sets the profile as the confirmation
 * target only if it is inactive and no switch is pending.
 */
package dev.dorlevel.runemobile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

@Composable
private fun LazyItemScope.ConfigProfileItem(
    index: Int,
    items: List<ConfigProfile>,
    switching: MutableState<Long?>,
    confirmTarget: MutableState<ConfigProfile?>,
) {
    val p = items[index]
    // The second argument is true only while switching holds this profile's id.
    ProfileRow(
        p,
        switching.value == p.id,
        !p.active && switching.value == null,
        { if (!p.active && switching.value == null) confirmTarget.value = p },
    )
    HorizontalDivider(color = Color(0x22FFFFFF))
}

package dev.dorlevel.runemobile

import android.graphics.Bitmap

/**
 * One tile in a carousel.
 */
data class TileSpec(
    val label: String,
    val icon: Bitmap? = null,
    val glyph: String? = null,
    val selected: Boolean = false,
    val star: Boolean = false,
    val incompatible: Boolean = false,
    /** Invoked when the user long-presses this tile; null = no long-press action. */
    val onLongClick: (() -> Unit)? = null,
    val onClick: () -> Unit,
)

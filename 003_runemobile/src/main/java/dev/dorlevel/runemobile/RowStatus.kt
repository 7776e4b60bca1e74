package dev.dorlevel.runemobile

import androidx.compose.ui.graphics.Color

/** A status text plus its colour. */
internal data class RowStatus(val text: String, val color: Color)

package dev.dorlevel.runemobile

import android.graphics.Bitmap

// One panel: its index, tooltip, and optional icon.
data class PanelEntry(val index: Int, val tooltip: String, val icon: Bitmap?)

package dev.dorlevel.runemobile

// One captured panel frame: its size, sequence number and pixels.
internal class PanelSnap(val w: Int, val h: Int, val seq: Int, val px: IntArray)

package dev.dorlevel.runemobile

// Longest press, in milliseconds, still treated as a tap.
private const val TAP_MAX_MS = 250L

// Pretty name for an overlay key (mirrors camelCase → words; trailing "Overlay" stripped).
internal fun prettyOverlayName(n: String): String {
    // A bare "Overlay" would strip to empty, so keep the name.
    val core = n.removeSuffix("Overlay").ifEmpty { n }
    // "groundItems" becomes "ground Items"; letter case is kept.
    return core.replace(Regex("([a-z])([A-Z])"), "$1 $2").trim().ifEmpty { n }
}

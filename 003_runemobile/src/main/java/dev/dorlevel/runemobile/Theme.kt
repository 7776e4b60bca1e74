package dev.dorlevel.runemobile

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily

// OSRS-flavoured palette: dark surfaces with gold accents.
private val OsrsGold = Color(0xFFE0A33B)
private val OsrsGoldDim = Color(0xFF8C6322)
private val OsrsStone = Color(0xFFA8997E)
private val OsrsStoneDim = Color(0xFF4A4234)
private val OsrsParchment = Color(0xFFE8E0D0)
private val OsrsParchmentDim = Color(0xFFB9AE97)
private val OsrsSurface = Color(0xFF1B1B1B)
private val OsrsSurfaceLow = Color(0xFF141414)
private val OsrsInk = Color(0xFF1A140A)
private val OsrsError = Color(0xFFE57373)

/**
 * Only a dark scheme exists, so the app looks the same whatever the system light or dark setting
 * is.
 */
private val OsrsColorScheme = darkColorScheme(
    primary = OsrsGold,
    onPrimary = OsrsInk,
    primaryContainer = OsrsGoldDim,
    onPrimaryContainer = OsrsParchment,
    secondary = OsrsStone,
    onSecondary = OsrsInk,
    secondaryContainer = OsrsStoneDim,
    onSecondaryContainer = OsrsParchment,
    tertiary = Color(0xFF80CBC4),

    background = OsrsSurfaceLow,
    onBackground = OsrsParchment,
    surface = OsrsSurface,
    onSurface = OsrsParchment,
    surfaceVariant = OsrsSurfaceLow,
    onSurfaceVariant = OsrsParchmentDim,

    error = OsrsError,
    onError = OsrsInk,

    // Translucent gold.
    outline = Color(0x55E0A33B),
)

/**
 * The RuneScape font reused for the app's UI text. Returns null if the font can't be loaded for any reason, in
 * which case the theme falls back to the default typography.
 */
@Composable
private fun runeScapeFontFamily(): FontFamily? {
    val context = LocalContext.current
    // Remembered per context, so the asset is opened once and not on every recomposition.
    return remember(context) {
        // Any failure, including a missing or unreadable asset, yields null so the theme falls
        // back instead of crashing.
        try {
            FontFamily(Font("tabassets/runescape.ttf", context.assets))
        } catch (_: Throwable) {
            null
        }
    }
}

/** Typography with the title, body and label styles swapped to the RuneScape face, or the M3 defaults if that face isn't available. */
@Composable
private fun osrsTypography(): Typography {
    // Display and headline styles keep the default family even when the RuneScape face loads.
    val rs = runeScapeFontFamily() ?: return Typography()
    val base = Typography()
    fun TextStyle.withRs() = copy(fontFamily = rs)
    return base.copy(
        titleLarge = base.titleLarge.withRs(),
        titleMedium = base.titleMedium.withRs(),
        titleSmall = base.titleSmall.withRs(),
        bodyLarge = base.bodyLarge.withRs(),
        bodyMedium = base.bodyMedium.withRs(),
        bodySmall = base.bodySmall.withRs(),
        labelLarge = base.labelLarge.withRs(),
        labelMedium = base.labelMedium.withRs(),
        labelSmall = base.labelSmall.withRs(),
    )
}

@Composable
fun RuneMobileTheme(content: @Composable () -> Unit) {
    // The colour scheme is fixed; only the typography depends on whether the font loaded.
    MaterialTheme(
        colorScheme = OsrsColorScheme,
        typography = osrsTypography(),
        content = content,
    )
}

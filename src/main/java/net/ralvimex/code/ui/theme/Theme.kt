/*
 * Defines the app's monospace font family and its dark Material colour scheme, built from the
 * palette values in Color.kt, and applies that scheme through a theme composable.
 */
package net.ralvimex.code.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import net.ralvimex.code.R

/**
 * The family is built from a single bundled font resource, so every weight and style draws from
 * that one file.
 */
val JetBrainsMono = FontFamily(Font(R.font.jetbrains_mono))

private val RalvimexDarkColors = darkColorScheme(
    primary = catppuccinBlue,
    onPrimary = catppuccinCrust,
    secondary = catppuccinMauve,
    onSecondary = catppuccinCrust,
    error = catppuccinRed,
    onError = catppuccinCrust,
    background = catppuccinBase,
    onBackground = catppuccinText,
    surface = catppuccinMantle,
    onSurface = catppuccinText,
    surfaceVariant = catppuccinSurface0,
    onSurfaceVariant = catppuccinSubtext0,
    outline = catppuccinOverlay0,
)

/**
 * Only the colour scheme is set, so typography and shapes stay at Material's defaults.
 */
@Composable
fun RalvimexCodeTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = RalvimexDarkColors, content = content)
}

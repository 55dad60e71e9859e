/*
 * Declares a dark and a light Material 3 color scheme and chooses between them when applying the
 * app theme. FlickTheme picks a scheme from the darkTheme flag and passes it, with the package's
 * Typography, to MaterialTheme around the given content.
 */
package com.norrilio.flick.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Any color role not set here keeps the default value from darkColorScheme.
 */
val FlickDarkColors = darkColorScheme(
    primary = Color(0xFFFF4400),
    onPrimary = Color(0xFFFFFFFF),
    primaryContainer = Color(0xFF38140A),
    onPrimaryContainer = Color(0xFFFF8555),
    secondary = Color(0xFF9EA3AD),
    onSecondary = Color(0xFF141618),
    secondaryContainer = Color(0xFF22252C),
    onSecondaryContainer = Color(0xFFF0F2F5),
    tertiary = Color(0xFFFFB700),
    onTertiary = Color(0xFF1F1500),
    tertiaryContainer = Color(0xFF3A2B00),
    onTertiaryContainer = Color(0xFFFFE082),
    background = Color(0xFF0A0B0E),
    onBackground = Color(0xFFEDEDED),
    surface = Color(0xFF131519),
    onSurface = Color(0xFFEDEDED),
    surfaceVariant = Color(0xFF1A1D23),
    onSurfaceVariant = Color(0xFFA6ABB6),
    error = Color(0xFFFF3333),
    onError = Color(0xFFFFFFFF),
    outline = Color(0xFF2C303A),
    outlineVariant = Color(0xFF1E2128)
)

/**
 * Uses the same primary, onPrimary and onError values as the dark scheme, so those roles do not
 * change between modes.
 */
val FlickLightColors = lightColorScheme(
    primary = Color(0xFFFF4400),
    onPrimary = Color(0xFFFFFFFF),
    primaryContainer = Color(0xFFFFDACF),
    onPrimaryContainer = Color(0xFF3C0E00),
    secondary = Color(0xFF5A5E66),
    onSecondary = Color(0xFFFFFFFF),
    secondaryContainer = Color(0xFFDDD9D1),
    onSecondaryContainer = Color(0xFF1A1C1E),
    tertiary = Color(0xFF9E6500),
    onTertiary = Color(0xFFFFFFFF),
    tertiaryContainer = Color(0xFFFFDF9E),
    onTertiaryContainer = Color(0xFF261900),
    background = Color(0xFFEFECE6),
    onBackground = Color(0xFF191B1D),
    surface = Color(0xFFE7E3DB),
    onSurface = Color(0xFF191B1D),
    surfaceVariant = Color(0xFFDDD9D0),
    onSurfaceVariant = Color(0xFF4C5058),
    error = Color(0xFFBA1A1A),
    onError = Color(0xFFFFFFFF),
    outline = Color(0xFFB8B4AA),
    outlineVariant = Color(0xFFCBC7BD)
)

/**
 * By default, darkTheme reads the system setting during composition, so the theme follows system
 * mode changes on recomposition.
 */
@Composable
fun FlickTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    // Only darkTheme decides which scheme is used.
    val colorScheme = if (darkTheme) FlickDarkColors else FlickLightColors

    // Shapes are not passed, so they stay at MaterialTheme's defaults.
    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}

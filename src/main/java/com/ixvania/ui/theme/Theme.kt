/*
 * Builds the app's Material 3 theme from the Studio colour tokens: a dark colour scheme, a type
 * scale set in Inter and a set of rounded-corner shapes, all handed to MaterialTheme by the
 * composable at the end. Older token names are kept as aliases that read Studio values, so code
 * still using them picks up the graphite and orange palette. Every text role in the type scale is
 * built by the private helper t, which fixes the font family to Inter.
 */
package com.ixvania.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixvania.R

/**
 * Four weights are bundled, and the type scale below only asks for Normal, Medium, SemiBold and
 * Bold, so each role finds a listed resource.
 */
val Inter = FontFamily(
    Font(R.font.inter_regular, FontWeight.Normal),
    Font(R.font.inter_medium, FontWeight.Medium),
    Font(R.font.inter_semibold, FontWeight.SemiBold),
    Font(R.font.inter_bold, FontWeight.Bold)
)

// JetBrains Mono.
val mono = FontFamily(
    Font(R.font.jetbrains_mono_regular, FontWeight.Normal),
    Font(R.font.jetbrains_mono_medium, FontWeight.Medium)
)

// Small monospaced text style.
val monoSmall = TextStyle(fontFamily = mono, fontWeight = FontWeight.Medium, fontSize = 11.5.sp, letterSpacing = 0.sp)

// Legacy token aliases, remapped onto the "Studio" graphite + orange system.
val NeonPurple = Studio.accent
/**
 * These aliases share the Studio values, so NeonPurple and NeonMagenta are the same colour and
 * follow Studio.accent.
 */
val NeonMagenta = Studio.accent
/**
 * The cyan alias now reads the lighter orange, so any highlight still using it shows in the accent
 * ramp.
 */
val NeonCyan = Studio.accentHi
/**
 * These four aliases reuse the same graphite steps that back the scheme's background and surface
 * containers below.
 */
val Bg = Studio.bg
val Surface1 = Studio.surface
val Surface2 = Studio.surface2

// No neon gradients in the Studio system — flattened to a single accent.
val NeonGradient = Brush.horizontalGradient(listOf(Studio.accent, Studio.accent))

/**
 * Only a dark scheme exists and it is applied unconditionally. A transparent surfaceTint stops
 * Material 3 from tinting elevated surfaces with the primary colour, and primaryContainer uses the
 * translucent accentDim.
 */
private val Colors = darkColorScheme(
    primary = Studio.accent,
    onPrimary = Studio.onAccent,
    primaryContainer = Studio.accentDim,
    onPrimaryContainer = Studio.accentHi,
    inversePrimary = Studio.accent,
    secondary = Studio.accentHi,
    onSecondary = Studio.onAccent,
    secondaryContainer = Studio.surface3,
    onSecondaryContainer = Studio.text,
    tertiary = Studio.accentHi,
    onTertiary = Studio.onAccent,
    background = Studio.bg,
    onBackground = Studio.text,
    surface = Studio.surface,
    onSurface = Studio.text,
    surfaceVariant = Studio.surface2,
    onSurfaceVariant = Studio.muted,
    surfaceTint = Color.Transparent,
    inverseSurface = Studio.text,
    inverseOnSurface = Studio.bg,
    error = Studio.err,
    onError = Studio.bg,
    outline = Studio.line2,
    outlineVariant = Studio.line,
    scrim = Color.Black,
    surfaceBright = Studio.surface3,
    surfaceDim = Studio.bg,
    surfaceContainer = Studio.surface,
    surfaceContainerHigh = Studio.surface2,
    surfaceContainerHighest = Studio.surface3,
    surfaceContainerLow = Studio.surface,
    surfaceContainerLowest = Studio.bg,
)

/**
 * Arguments are size, weight, line height and letter spacing, all in sp. For example, displayLarge
 * gives 48sp Bold on a 52sp line with -1.2sp tracking, and roles without a fourth value get 0sp.
 */
private val Type = Typography(
    displayLarge = t(48, FontWeight.Bold, 52, -1.2),
    displayMedium = t(40, FontWeight.Bold, 44, -1.0),
    displaySmall = t(32, FontWeight.Bold, 36, -0.8),
    headlineLarge = t(30, FontWeight.Bold, 36, -0.7),
    headlineMedium = t(26, FontWeight.Bold, 32, -0.5),
    headlineSmall = t(22, FontWeight.SemiBold, 28, -0.4),
    titleLarge = t(19, FontWeight.SemiBold, 24, -0.3),
    titleMedium = t(16, FontWeight.SemiBold, 22, -0.2),
    titleSmall = t(14, FontWeight.SemiBold, 20, -0.1),
    bodyLarge = t(16, FontWeight.Normal, 23, -0.1),
    bodyMedium = t(14, FontWeight.Normal, 20, -0.05),
    bodySmall = t(12, FontWeight.Normal, 17),
    labelLarge = t(14, FontWeight.Medium, 18),
    labelMedium = t(12, FontWeight.Medium, 16, 0.1),
    labelSmall = t(11, FontWeight.Medium, 14, 0.2)
)

/**
 * Int and Double inputs are converted to sp, and this is the only place fontFamily is set for the
 * scale.
 */
private fun t(size: Int, weight: FontWeight, line: Int, spacing: Double = 0.0) = TextStyle(
    fontSize = size.sp,
    fontWeight = weight,
    fontFamily = Inter,
    letterSpacing = spacing.sp,
    lineHeight = line.sp
)

// Crisper, slightly harder corners.
private val StudioShapes = Shapes(
    extraSmall = RoundedCornerShape(6.dp),
    small = RoundedCornerShape(8.dp),
    medium = RoundedCornerShape(12.dp),
    large = RoundedCornerShape(14.dp),
    extraLarge = RoundedCornerShape(20.dp)
)

/**
 * Composables inside content read these values through MaterialTheme.colorScheme, typography and
 * shapes, so the UI must be wrapped in this call to get them.
 */
@Composable
fun SunoTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = Colors, typography = Type, shapes = StudioShapes, content = content)
}

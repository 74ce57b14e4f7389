/*
 * Builds the app's Material 3 theme from the Hush palette: two variable-font families, a type
 * scale, a light color scheme and a hex-string parser. The font families feed HushTypography, and
 * the palette object feeds HushColors. HushTheme hands both to MaterialTheme so composables inside
 * it pick them up. parseHex sits beside them and lets any parse failure fall through to yellow, so
 * a malformed avatar color still yields a usable Color.
 */
package com.lannovio.hush.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.lannovio.hush.R

/** Bricolage Grotesque — display and headline text. */
val Bricolage = FontFamily(
    Font(R.font.bricolage_grotesque, FontWeight.W500, variationSettings = FontVariation.Settings(FontVariation.weight(500))),
    Font(R.font.bricolage_grotesque, FontWeight.W700, variationSettings = FontVariation.Settings(FontVariation.weight(700))),
)

/** Instrument Sans — title, body and label text. */
val Instrument = FontFamily(
    Font(R.font.instrument_sans, FontWeight.W400, variationSettings = FontVariation.Settings(FontVariation.weight(400))),
    Font(R.font.instrument_sans, FontWeight.W500, variationSettings = FontVariation.Settings(FontVariation.weight(500))),
    Font(R.font.instrument_sans, FontWeight.W600, variationSettings = FontVariation.Settings(FontVariation.weight(600))),
    Font(R.font.instrument_sans, FontWeight.W700, variationSettings = FontVariation.Settings(FontVariation.weight(700))),
)

/**
 * Roles not set here keep Material's Typography defaults. Bold resolves to the W700 font entry and
 * SemiBold to W600. The body styles set no weight, so they take the normal weight and match the
 * W400 Instrument entry. Bricolage has only W500 and W700, so its headline styles always use the
 * 700 axis value.
 */
private val HushTypography = Typography(
    displaySmall  = TextStyle(fontFamily = Bricolage, fontWeight = FontWeight.Bold,     fontSize = 40.sp, lineHeight = 44.sp),
    headlineLarge = TextStyle(fontFamily = Bricolage, fontWeight = FontWeight.Bold,     fontSize = 34.sp, lineHeight = 38.sp),
    headlineMedium= TextStyle(fontFamily = Bricolage, fontWeight = FontWeight.Bold,     fontSize = 28.sp, lineHeight = 32.sp),
    titleLarge    = TextStyle(fontFamily = Instrument, fontWeight = FontWeight.SemiBold, fontSize = 20.sp, lineHeight = 26.sp),
    titleMedium   = TextStyle(fontFamily = Instrument, fontWeight = FontWeight.SemiBold, fontSize = 17.sp, lineHeight = 22.sp),
    bodyLarge     = TextStyle(fontFamily = Instrument, fontSize = 16.sp, lineHeight = 23.sp),
    bodyMedium    = TextStyle(fontFamily = Instrument, fontSize = 15.sp, lineHeight = 22.sp),
    bodySmall     = TextStyle(fontFamily = Instrument, fontSize = 13.sp, lineHeight = 18.sp),
    labelLarge    = TextStyle(fontFamily = Instrument, fontWeight = FontWeight.SemiBold, fontSize = 16.sp),
    labelMedium   = TextStyle(fontFamily = Instrument, fontWeight = FontWeight.SemiBold, fontSize = 12.sp, letterSpacing = 1.4.sp),
)

/**
 * Roles not listed fall back to lightColorScheme defaults. Surface equals background, so the
 * warmer Hush.surface shows up only through surfaceVariant.
 */
private val HushColors: ColorScheme = lightColorScheme(
    primary = Hush.yellow, onPrimary = Hush.ink,
    primaryContainer = Hush.softYellow, onPrimaryContainer = Hush.ink,
    secondary = Hush.ink, onSecondary = Color.White,
    background = Hush.background, onBackground = Hush.ink,
    surface = Hush.background, onSurface = Hush.ink,
    surfaceVariant = Hush.surface, onSurfaceVariant = Hush.muted,
    error = Hush.error,
    outline = Color(0xFFDAD6CB), outlineVariant = Hush.line,
)

/** Convert a hex color string to a Compose Color, falling back to Hush yellow. */
fun parseHex(hex: String): Color =
    try { Color(android.graphics.Color.parseColor(hex)) } catch (e: Throwable) { Hush.yellow }

/**
 * Only composables called inside content see these values through MaterialTheme.colorScheme and
 * MaterialTheme.typography. UI outside this wrapper gets Material's stock theme instead.
 */
@Composable
fun HushTheme(content: @Composable () -> Unit) {
    // Both arguments are fixed private values, so every call supplies the same light scheme and
    // type scale, whatever the system dark-mode setting is.
    MaterialTheme(
        colorScheme = HushColors,
        typography = HushTypography,
        content = content
    )
}

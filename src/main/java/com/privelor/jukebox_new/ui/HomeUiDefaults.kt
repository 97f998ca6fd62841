/*
 * Holds fixed dp spacing and sizing tokens plus two complete color palettes, and picks one palette
 * from the system dark-theme setting during composition. Callers read the dp values directly and
 * call mode() inside a composable to get the active Mode, whose fields then feed backgrounds,
 * overlays, text, buttons and gradients.
 */
package com.privelor.jukebox_new.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object HomeUiDefaults {

    /**
     * One palette. The field has no default values, so adding a field means giving it a value in
     * both DarkMode and LightMode, or those constructor calls stop compiling.
     */
    data class Mode(
        val fallbackPrimary: Color,
        val fallbackSecondary: Color,
        val fallbackBanner: Color,
        val fallbackStations: Color,
        val overlay: Color,
        val textPrimary: Color,
        val captionHigh: Color,
        val captionMid: Color,
        val subtitle: Color,
        val ctaBg: Color,
        val ctaText: Color,
        val withImageGradientStart: Color,
        val withImageGradientEnd: Color,
        val libraryGradientStart: Color,
        val libraryGradientEnd: Color
    )

    // Spacing and sizing tokens
    val screenVerticalPadding = 30.dp
    val headerTopPadding = 8.dp
    val bottomBarClearance = 100.dp

    val cardOuterVerticalPadding = 16.dp
    val cardOuterHorizontalPadding = 20.dp
    val cardInnerPadding = 18.dp
    val cardCornerRadius = 20.dp
    val cardElevation = 8.dp

    val ctaCornerRadius = 20.dp
    val ctaHorizontalPadding = 12.dp
    val ctaVerticalPadding = 6.dp

    val contentSpacer = 8.dp
    val sectionSpacer = 16.dp
    val betweenRowsSpacer = 12.dp
    val itemHorizontalPadding = 20.dp

    val DarkMode = Mode(
        fallbackPrimary = Color(0xFF212121),
        fallbackSecondary = Color(0xFF1A1A1A),
        fallbackBanner = Color.DarkGray,
        fallbackStations = Color(0xFF171717),
        overlay = Color.Black.copy(alpha = 0.80f),
        textPrimary = Color.White,
        captionHigh = Color.White.copy(alpha = 0.95f),
        captionMid = Color.White.copy(alpha = 0.90f),
        subtitle = Color.White.copy(alpha = 0.85f),
        ctaBg = Color.White,
        ctaText = Color.Black,
        withImageGradientStart = Color(0xFF131313),
        withImageGradientEnd = Color(0xFF2A2A2A),
        libraryGradientStart = Color(0xFFFF0840),
        libraryGradientEnd = Color(0xFF111111)
    )

    /**
     * The text, caption and subtitle colors are the same white values as in DarkMode. This palette
     * differs in its lighter fallbacks and gradients, a weaker overlay (alpha 0.36 against 0.80)
     * and a CTA background at 0.92 alpha instead of opaque white.
     */
    val LightMode = Mode(
        fallbackPrimary = Color(0xFFEFEFEF),
        fallbackSecondary = Color(0xFFE6E6E6),
        fallbackBanner = Color(0xFFD9D9D9),
        fallbackStations = Color(0xFFF1F1F1),
        overlay = Color.Black.copy(alpha = 0.36f),
        textPrimary = Color.White,
        captionHigh = Color.White.copy(alpha = 0.95f),
        captionMid = Color.White.copy(alpha = 0.90f),
        subtitle = Color.White.copy(alpha = 0.85f),
        ctaBg = Color.White.copy(alpha = 0.92f),
        ctaText = Color.Black,
        withImageGradientStart = Color(0xFF8E8E8E),
        withImageGradientEnd = Color(0xFFBABABA),
        libraryGradientStart = Color(0xFF6F6FD7),
        libraryGradientEnd = Color(0xFFB8B8E8)
    )

    /**
     * Must be called from a composable. isSystemInDarkTheme reads the current configuration, so
     * when the system theme changes, callers recompose and receive the other shared palette
     * instance.
     */
    @Composable
    fun mode(): Mode = if (isSystemInDarkTheme()) DarkMode else LightMode
}

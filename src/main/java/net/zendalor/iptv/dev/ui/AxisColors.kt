/*
 * Shared palette of fixed Compose colors used across the UI, in groups for backgrounds, surfaces,
 * blue accents, text, dividers and status or danger tones.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.ui.graphics.Color

object AxisColors {
    val background = Color(0xFF040811)
    val backgroundSoft = Color(0xFF07101B)
    val surface = Color(0xFF0B1522)
    val surfaceRaised = Color(0xFF101F31)
    val surfaceFocused = Color(0xFF173A5D)
    /**
     * Colors use the 0xAARRGGBB form, and these two have alpha below FF, so layers beneath show
     * through; all the others are fully opaque.
     */
    val glass = Color(0xE80A1422)
    val glassStrong = Color(0xF40A1421)
    val electricBlue = Color(0xFF359BFF)
    val blueSoft = Color(0xFF86C7FF)
    val blueMuted = Color(0xFF2A5F8F)
    val textPrimary = Color(0xFFF7FAFF)
    val textSecondary = Color(0xFFB5C2D2)
    val textMuted = Color(0xFF74859A)
    val divider = Color(0xFF223349)
    val success = Color(0xFF5ED3A0)
    val warning = Color(0xFFFFB347)
    val snapGold = Color(0xFFF2C94C)
    val error = Color(0xFFFF6B6B)
    val danger = Color(0xFFB4232E)
    val dangerFocused = Color(0xFF761621)
    val dangerBorder = Color(0xFFD84A55)
    val beamCyan = Color(0xFF4FE3F0)
    val borderSoft = Color(0xFF2E4460)
    val backgroundElevated = Color(0xFF0E1A2A)
    val blackPrimary = Color(0xFF02050A)
}

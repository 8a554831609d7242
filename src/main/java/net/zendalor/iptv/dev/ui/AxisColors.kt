/*
 * Shared palette of fixed Compose colors used across the UI, in groups for backgrounds, surfaces,
 * blue accents, text, dividers and status or danger tones.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.ui.graphics.Color

object AxisColors {
    val Background = Color(0xFF040811)
    val BackgroundSoft = Color(0xFF07101B)
    val Surface = Color(0xFF0B1522)
    val SurfaceRaised = Color(0xFF101F31)
    val SurfaceFocused = Color(0xFF173A5D)
    /**
     * Colors use the 0xAARRGGBB form, and these two have alpha below FF, so layers beneath show
     * through; all the others are fully opaque.
     */
    val Glass = Color(0xE80A1422)
    val GlassStrong = Color(0xF40A1421)
    val ElectricBlue = Color(0xFF359BFF)
    val BlueSoft = Color(0xFF86C7FF)
    val BlueMuted = Color(0xFF2A5F8F)
    val TextPrimary = Color(0xFFF7FAFF)
    val TextSecondary = Color(0xFFB5C2D2)
    val TextMuted = Color(0xFF74859A)
    val Divider = Color(0xFF223349)
    val Success = Color(0xFF5ED3A0)
    val Warning = Color(0xFFFFB347)
    val SnapGold = Color(0xFFF2C94C)
    val Error = Color(0xFFFF6B6B)
    val Danger = Color(0xFFB4232E)
    val DangerFocused = Color(0xFF761621)
    val DangerBorder = Color(0xFFD84A55)
}

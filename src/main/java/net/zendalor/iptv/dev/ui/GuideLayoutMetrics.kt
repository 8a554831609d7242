/*
 * Fixed fractions, offsets and alignment for sizing and placing the guide's header, grid and
 * preview.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.unit.dp

/**
 * Layout geometry shared by the guide screen, kept in one place.
 */
object GuideLayoutMetrics {
    /**
     * 0.34 plus 0.66 fills the whole height, as the column pair below does the width.
     */
    const val HEADER_FRACTION = 0.34f
    const val GRID_FRACTION = 0.66f
    const val PREVIEW_COLUMN_FRACTION = 0.34f
    const val DETAILS_COLUMN_FRACTION = 0.66f
    val PREVIEW_TOP = 14.dp
    val PREVIEW_START = 24.dp
    const val PREVIEW_SCALE = 0.30f
    /**
     * Horizontally centered; vertical bias -0.68 sits well above center.
     */
    val CONFIRMATION_ALIGNMENT = BiasAlignment(0f, -0.68f)
}

/*
 * Draws a centered status message on a rounded card, and one boolean switches every modifier in
 * the chain between a framed inset card and a near-opaque backdrop.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

// Busy card shown while backup work runs; fullScreen drops the border and covers the whole overlay.
@Composable
internal fun BackupBusyCard(message: String, fullScreen: Boolean = false) {
    // Size comes before background, so a full-screen backdrop paints the whole area, and padding
    // comes last, inside the painted area. With fullScreen set, the 0.98 alpha lets a trace of the
    // content below show through, and the 18dp corners still apply.
    Box(
        modifier = Modifier
            .then(if (fullScreen) Modifier.fillMaxSize() else Modifier)
            .background(if (fullScreen) AxisColors.background.copy(alpha = 0.98f) else AxisColors.glassStrong, RoundedCornerShape(18.dp))
            .then(if (fullScreen) Modifier else Modifier.border(1.dp, AxisColors.blueMuted, RoundedCornerShape(18.dp)))
            .padding(horizontal = 34.dp, vertical = 28.dp),
        contentAlignment = Alignment.Center,
    ) {
        // contentAlignment centers the text block in the box, while TextAlign.Center centers each
        // wrapped line within that block.
        Text(message, color = AxisColors.blueSoft, fontSize = 17.sp, fontWeight = FontWeight.Bold, fontFamily = axisBodyFontFamily, textAlign = TextAlign.Center)
    }
}

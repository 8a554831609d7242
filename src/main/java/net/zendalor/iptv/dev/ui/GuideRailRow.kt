/*
 * Draws one guide rail entry for a TV layout, where two independent flags shape its look: selected
 * governs the tint priority, border width and font weight, while active governs the status dot and
 * text colour. A row can be both at once, and each visual property reads the flag it depends on.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

// One rail row of the guide: a label with a status dot, drawn with a background and
// border that depend on selection and the active state.
@Composable
internal fun GuideRailRow(label: String, selected: Boolean, active: Boolean = false) {
    // Padding comes after background and border in the modifier chain, so the tint and outline
    // span the padded area, not just the content.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                when {
                    // The branch order makes selection win, so a row that is both selected and
                    // active gets the blue tint rather than the focused surface.
                    selected -> AxisColors.electricBlue.copy(alpha = 0.20f)
                    active -> AxisColors.surfaceFocused.copy(alpha = 0.65f)
                    else -> AxisColors.surface.copy(alpha = 0.56f)
                },
                RoundedCornerShape(9.dp),
            )
            .border(
                if (selected) 2.dp else if (active) 1.dp else 0.dp,
                if (selected) AxisColors.electricBlue else AxisColors.blueMuted,
                RoundedCornerShape(9.dp),
            )
            .padding(horizontal = 12.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 6.dp square with a 99.dp corner radius renders as a circle. It turns success-coloured
        // only when active, whatever the selection.
        Box(
            modifier = Modifier
                .size(6.dp)
                .background(if (active) AxisColors.success else AxisColors.textMuted.copy(alpha = 0.35f), RoundedCornerShape(99.dp)),
        )
        Spacer(modifier = Modifier.width(8.dp))
        // With weight(1f) the label takes the width left after the dot and spacer, so long text is
        // cut to one ellipsized line instead of widening the row.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = if (active) AxisColors.success else AxisColors.textPrimary,
            fontSize = 14.sp,
            fontFamily = axisBodyFontFamily,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

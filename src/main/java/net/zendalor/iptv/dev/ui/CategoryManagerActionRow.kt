/*
 * Renders one selectable row of a category manager list on a TV screen. Two flags drive its look:
 * destructive takes precedence over selected when picking the fill and outline colours, while
 * selected alone thickens the border. The text sits in a weighted column, which pushes any status
 * label to the trailing edge.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

// Draws one category manager action row: a title, a muted subtitle, an
// optional status label, and colours chosen by selection and destructive
// state.

@Composable
internal fun CategoryManagerActionRow(
    title: String,
    subtitle: String,
    status: String?,
    selected: Boolean,
    destructive: Boolean = false,
) {
    val shape = RoundedCornerShape(10.dp)
    // Destructive is checked before selected, so a focused danger row keeps the danger palette.
    // For example, destructive=true with selected=true gives dangerFocused, not the translucent
    // blue.
    val background = when {
        destructive && selected -> AxisColors.dangerFocused
        destructive -> AxisColors.danger
        selected -> AxisColors.electricBlue.copy(alpha = 0.18f)
        else -> AxisColors.surface.copy(alpha = 0.68f)
    }
    // The border follows the same precedence as the fill, so each of the four flag combinations
    // gets a matching fill and outline pair.
    val borderColor = when {
        destructive && selected -> AxisColors.error
        destructive -> AxisColors.dangerBorder
        selected -> AxisColors.electricBlue
        else -> AxisColors.divider
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(background, shape)
            .border(
                width = if (selected) 2.dp else 1.dp,
                color = borderColor,
                shape = shape,
            )
            .padding(horizontal = 15.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With weight 1f, the column takes whatever width the status label leaves. Long titles
        // therefore wrap inside the column rather than crowding the label out of the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                title,
                color = AxisColors.textPrimary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = axisBodyFontFamily,
            )
            Spacer(Modifier.height(2.dp))
            Text(
                subtitle,
                color = AxisColors.textMuted,
                fontSize = 8.sp,
                fontFamily = axisBodyFontFamily,
            )
        }
        // Null and whitespace-only statuses are both skipped, so no empty label takes up space.
        // The check also smart-casts status to non-null for the Text call.
        if (!status.isNullOrBlank()) {
            Text(
                status,
                color = if (destructive) AxisColors.textPrimary else AxisColors.success,
                fontSize = 8.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = axisBodyFontFamily,
            )
        }
    }
}

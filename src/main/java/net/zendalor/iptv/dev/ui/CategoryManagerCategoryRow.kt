/*
 * Draws one category-manager row as a rounded, padded Row. Its fill, border and text colours are
 * chosen from independent state flags. Each when block settles overlapping flags by a fixed order
 * of precedence.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

// A single row for one category in the category manager. It draws the position
// number, the category name and a status label, with colours that follow the
// row's state.
@Composable
internal fun CategoryManagerCategoryRow(
    category: String,
    position: Int,
    hidden: Boolean,
    selected: Boolean,
    moving: Boolean,
    batchMode: Boolean,
    batchSelected: Boolean,
) {
    // The same shape is passed to both background and border, so the fill and the outline share
    // the same 10dp corners.
    val shape = RoundedCornerShape(10.dp)
    Row(
        modifier = Modifier.fillMaxWidth()
            .background(
                when {
                    // Precedence is moving, then batchSelected, then selected, then hidden. A row
                    // that is both selected and hidden gets the blue tint, not the soft
                    // background.
                    moving -> AxisColors.warning.copy(alpha = 0.18f)
                    batchSelected -> AxisColors.warning.copy(alpha = 0.16f)
                    selected -> AxisColors.electricBlue.copy(alpha = 0.17f)
                    hidden -> AxisColors.backgroundSoft.copy(alpha = 0.42f)
                    else -> AxisColors.surfaceRaised
                },
                shape
            )
            .border(
                if (selected) 2.dp else 1.dp,
                when {
                    // Here selected outranks batchSelected. A focused, batch-selected row
                    // therefore gets a solid blue outline over a warning-tinted fill. Width is 2dp
                    // whenever selected, even while moving.
                    moving -> AxisColors.warning
                    selected -> AxisColors.electricBlue
                    batchSelected -> AxisColors.warning.copy(alpha = 0.72f)
                    else -> AxisColors.divider
                },
                shape
            )
            .padding(horizontal = 15.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The fixed 38dp width keeps names aligned across rows.
        Text(position.toString(), modifier = Modifier.width(38.dp), color = if (!moving && !batchSelected) AxisColors.textMuted else AxisColors.warning, fontSize = 10.sp, fontWeight = FontWeight.Bold, fontFamily = axisBodyFontFamily)
        // weight(1f) gives the name all remaining width, and maxLines = 1 keeps rows a single line
        // high. A hidden name is muted only while not selected.
        Text(category, modifier = Modifier.weight(1f), color = if (hidden && !selected) AxisColors.textMuted else AxisColors.textPrimary, fontSize = 12.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium, fontFamily = axisBodyFontFamily, maxLines = 1)
        Text(
            when {
                // The label uses the same order as the fill, so a moving hidden row reads MOVING.
                moving -> "MOVING"
                batchSelected -> "SELECTED"
                hidden -> "HIDDEN"
                else -> "VISIBLE"
            },
            color = if (!moving && !batchSelected) {
                if (hidden) AxisColors.textMuted else AxisColors.blueSoft
            } else {
                AxisColors.warning
            },
            fontSize = 8.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = axisBodyFontFamily
        )
    }
}

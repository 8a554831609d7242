/*
 * Renders one rounded text chip for a confirmation choice, picking its fill, border and text
 * colours from the selected, destructive and warning flags.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

// Choice chip of a confirmation; destructive wins over warning, which wins over the plain selected look.
@Composable
internal fun ConfirmationChoice(text: String, selected: Boolean, destructive: Boolean, warning: Boolean = false) {
    // Text colour ignores the warning flag: destructive chips always use the primary text colour,
    // and others use it only when selected. Padding comes last in the modifier chain, so the
    // background and border cover the padded area around the text.
    Text(
        text,
        color = if (destructive) AxisColors.textPrimary else if (selected) AxisColors.textPrimary else AxisColors.textSecondary,
        fontWeight = FontWeight.Bold,
        fontSize = 11.sp,
        fontFamily = axisBodyFontFamily,
        modifier = Modifier
            .background(
                if (destructive) {
                    if (selected) AxisColors.dangerFocused else AxisColors.danger
                } else if (warning) {
                    // A warning fill keeps the warning hue at 30% opacity when selected and 12%
                    // otherwise, so the chip stays tinted either way.
                    if (selected) AxisColors.warning.copy(alpha = 0.30f) else AxisColors.warning.copy(alpha = 0.12f)
                } else if (selected) {
                    AxisColors.electricBlue.copy(alpha = 0.18f)
                } else {
                    AxisColors.surface
                },
                RoundedCornerShape(9.dp),
            )
            .border(
                if (selected) 2.dp else 1.dp,
                if (destructive) {
                    // Border width depends only on selection: 2 dp when selected and 1 dp
                    // otherwise, whatever kind the chip is.
                    if (selected) AxisColors.error else AxisColors.dangerBorder
                } else if (warning) {
                    if (selected) AxisColors.warning else AxisColors.warning.copy(alpha = 0.58f)
                } else if (selected) {
                    AxisColors.electricBlue
                } else {
                    AxisColors.divider
                },
                RoundedCornerShape(9.dp),
            )
            .padding(horizontal = 18.dp, vertical = 10.dp),
    )
}

/*
 * Draws a single settings action row for the TV UI as a padded, rounded-corner column with a bold
 * title over a single-line subtitle, deriving its fill, border and text colours purely from four
 * boolean flags.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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

// A settings action row showing a title and a one-line subtitle,
// with colours chosen by its focused, destructive, warning and enabled state.
@Composable
internal fun TvServiceActionRow(
    title: String,
    subtitle: String,
    focused: Boolean,
    destructive: Boolean = false,
    warning: Boolean = false,
    enabled: Boolean = true,
) {
    // Branches are checked top to bottom and the first match wins, so destructive beats warning
    // and warning beats plain focus; for example, destructive, warning and focused all true gives
    // dangerFocused. Being disabled only changes the fill for destructive rows, since a disabled
    // warning or plain row falls through to the later branches.
    val backgroundColor = when {
        !enabled && destructive && focused -> AxisColors.danger.copy(alpha = 0.34f)
        !enabled && destructive -> AxisColors.danger.copy(alpha = 0.24f)
        destructive && focused -> AxisColors.dangerFocused
        destructive -> AxisColors.danger.copy(alpha = 0.2f)
        warning && focused -> AxisColors.warning.copy(alpha = 0.28f)
        warning -> AxisColors.warning.copy(alpha = 0.12f)
        focused -> AxisColors.electricBlue.copy(alpha = 0.18f)
        else -> AxisColors.surfaceRaised
    }
    // Follows the same branch order as the fill, so each state pairs a fill with its matching
    // border.
    val borderColor = when {
        !enabled && destructive && focused -> AxisColors.dangerBorder.copy(alpha = 0.72f)
        !enabled && destructive -> AxisColors.dangerBorder.copy(alpha = 0.45f)
        destructive && focused -> AxisColors.error
        destructive -> AxisColors.dangerBorder
        warning && focused -> AxisColors.warning
        warning -> AxisColors.warning.copy(alpha = 0.55f)
        focused -> AxisColors.electricBlue
        else -> AxisColors.divider
    }
    // The border widens from 1dp to 2dp when focused, which together with the brighter border
    // colour marks the focused row.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .keepSettingsRowVisible(focused)
            .background(backgroundColor, RoundedCornerShape(10.dp))
            .border(if (focused) 2.dp else 1.dp, borderColor, RoundedCornerShape(10.dp))
            .padding(horizontal = 16.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The title dims only when disabled; focus and row kind never change its colour.
            Text(
                title,
                color = if (enabled) AxisColors.textPrimary else AxisColors.textMuted,
                fontSize = 13.sp,
                fontFamily = axisBodyFontFamily,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(2.dp))
            Text(
                subtitle,
                color = when {
                    // Disabled is checked first, so a disabled row's subtitle stays muted even
                    // when focused; only an enabled, focused destructive row lifts the subtitle to
                    // primary text.
                    !enabled -> AxisColors.textMuted
                    destructive && focused -> AxisColors.textPrimary
                    else -> AxisColors.textSecondary
                },
            fontSize = 11.sp,
            fontFamily = axisBodyFontFamily,
            fontWeight = FontWeight.Medium,
            lineHeight = 14.sp,
            maxLines = 1,
        )
    }
}

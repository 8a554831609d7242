/*
 * Renders one selectable action row for the backup and restore screen, picking its border, fill
 * and trailing label colors from the selected and warning flags with the same precedence.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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

// Draws a titled backup action row with a body line and an OPEN label,
// styled by its selected and warning states.
@Composable
internal fun BackupActionCard(title: String, body: String, selected: Boolean, warning: Boolean = false) {
    val shape = RoundedCornerShape(11.dp)
    // Warning only shows when selected: with warning true and selected false, the border falls
    // through to the divider color like any idle card.
    val border = if (warning && selected) AxisColors.warning else if (selected) AxisColors.electricBlue else AxisColors.divider
    // The selected fills keep the strong colors faint (alpha 0.15 and 0.17), while the idle
    // surface stays mostly opaque at 0.64.
    val background = if (warning && selected) AxisColors.warning.copy(alpha = 0.15f) else if (selected) AxisColors.electricBlue.copy(alpha = 0.17f) else AxisColors.surface.copy(alpha = 0.64f)
    // Fill and border share one shape, and padding comes last so it insets the content only.
    Row(Modifier.fillMaxWidth().background(background, shape).border(if (selected) 2.dp else 1.dp, border, shape).padding(horizontal = 17.dp, vertical = 13.dp), verticalAlignment = Alignment.CenterVertically) {
        // Weight 1 makes the text column take all spare width, which pushes the OPEN label to the
        // right edge.
        Column(Modifier.weight(1f)) {
            Text(title, color = AxisColors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = axisBodyFontFamily)
            Spacer(Modifier.height(3.dp))
            Text(body, color = AxisColors.textSecondary, fontSize = 9.sp, fontFamily = axisBodyFontFamily)
        }
        // Selected non-warning cards use blueSoft here rather than the electricBlue of the border.
        Text("OPEN", color = if (warning && selected) AxisColors.warning else if (selected) AxisColors.blueSoft else AxisColors.textMuted, fontSize = 9.sp, fontWeight = FontWeight.Bold, fontFamily = axisBodyFontFamily)
    }
}

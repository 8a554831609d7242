/*
 * Draws the confirmation card shown before a restore replaces this device's setup from a backup.
 * The card has two side-by-side choices below the warning text. It keeps no focus state and
 * handles no keys: the caller passes selectedIndex and reacts to the LEFT, RIGHT, OK and BACK
 * presses listed in the hint line. BackupConfirmationChoice turns each choice's warning and
 * selected flags into its fill, border color and border width.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

/**
 * The selectedIndex value 0 highlights CANCEL and 1 highlights CHOOSE BACKUP, so any other value,
 * such as -1, shows neither choice as selected.
 */
@Composable
internal fun RestoreReplaceConfirmationCard(
    selectedIndex: Int
) {
    Column(
        modifier =
            Modifier
                .width(610.dp)
                .background(AxisColors.glassStrong, RoundedCornerShape(18.dp))
                .border(1.dp, AxisColors.warning.copy(alpha = 0.72f), RoundedCornerShape(18.dp))
                .padding(horizontal = 30.dp, vertical = 26.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "REPLACE THIS DEVICE'S SETUP?",
            color = AxisColors.warning,
            fontSize = 22.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = axisDisplayFontFamily,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(9.dp))
        Text(
            text = "Restore v2 replaces saved TV Services, logins, My Channels, Snap assignments, category organization, and supported preferences. It does not merge two setups. The backup is fully validated before Covia changes the current configuration.",
            color = AxisColors.textSecondary,
            fontSize = 11.sp,
            fontFamily = axisBodyFontFamily,
            lineHeight = 16.sp,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(20.dp))
        // Choices are laid out in index order, CANCEL on the left (0) and CHOOSE BACKUP on the
        // right (1), so the caller's LEFT and RIGHT handling lines up with the indices.
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            BackupConfirmationChoice(
                text = "CANCEL",
                selected = selectedIndex == 0,
                warning = false
            )
            BackupConfirmationChoice(
                text = "CHOOSE BACKUP",
                selected = selectedIndex == 1,
                warning = true
            )
        }
        Spacer(modifier = Modifier.height(13.dp))
        Text(
            text = "LEFT / RIGHT  Choose   •   OK  Continue   •   BACK  Cancel",
            color = AxisColors.textMuted,
            fontSize = 9.sp,
            fontFamily = axisBodyFontFamily
        )
    }
}


@Composable
private fun BackupConfirmationChoice(
    text: String,
    selected: Boolean,
    warning: Boolean
) {
    val shape = RoundedCornerShape(10.dp)
    // The combined case must come first in the when. For example, a selected warning choice gets a
    // 0.28 alpha fill rather than falling through to the 0.12 case.
    val background =
        when {
            warning && selected -> AxisColors.warning.copy(alpha = 0.28f)
            warning -> AxisColors.warning.copy(alpha = 0.12f)
            selected -> AxisColors.electricBlue.copy(alpha = 0.20f)
            else -> AxisColors.surface.copy(alpha = 0.70f)
        }
    // The warning check comes before the selected check, so a warning choice always has a
    // warning-colored border. Its selection shows only through the stronger fill and the thicker
    // border.
    val borderColor =
        when {
            warning -> AxisColors.warning
            selected -> AxisColors.electricBlue
            else -> AxisColors.divider
        }
    Box(
        modifier =
            Modifier
                .background(background, shape)
                .border(if (selected) 2.dp else 1.dp, borderColor, shape)
                .padding(horizontal = 22.dp, vertical = 11.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = AxisColors.textPrimary,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = axisBodyFontFamily
        )
    }
}

/*
 * Draws the backup and restore panel for a TV remote. The caller owns both the focused action and
 * the last outcome, and this composable only reflects them. A selectedIndex of 0 highlights the
 * create action and 1 highlights the restore action. Any other value highlights neither. A status
 * banner appears only for a non-blank message, and statusSuccess sets its tint.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.foundation.background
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

// Menu card that lists the backup actions and shows the latest status message.
@Composable
internal fun BackupMenuCard(selectedIndex: Int, statusMessage: String?, statusSuccess: Boolean) {
    // The card takes 72% of the parent's width, so it does not stretch edge to edge on wide
    // screens.
    Column(
        modifier = Modifier
            .fillMaxWidth(0.72f)
            .tvPanel()
            .padding(horizontal = 30.dp, vertical = 26.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "BACKUP & RESTORE",
            color = AxisColors.textPrimary,
            fontSize = 25.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = axisDisplayFontFamily,
        )
        Spacer(Modifier.height(7.dp))
        Text(
            "Move your saved television setup between devices without rebuilding it by hand. Backups include TV Service logins, My Channels, Snap, category organization, and supported preferences.",
            color = AxisColors.textSecondary,
            fontSize = 12.sp,
            fontFamily = axisBodyFontFamily,
            lineHeight = 17.sp,
        )
        // isNullOrBlank treats null, an empty string and whitespace alike, so both the spacer and
        // the banner are skipped and no empty gap is left.
        if (!statusMessage.isNullOrBlank()) {
            Spacer(Modifier.height(14.dp))
            // When statusSuccess is true, the banner uses the success colour, with a 12% alpha
            // background. When it is false, it uses the soft background at 72% and secondary text,
            // so the failure and neutral cases look the same.
            Text(
                statusMessage,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        if (statusSuccess) AxisColors.success.copy(alpha = 0.12f) else AxisColors.backgroundSoft.copy(alpha = 0.72f),
                        RoundedCornerShape(10.dp),
                    )
                    .padding(horizontal = 14.dp, vertical = 9.dp),
                color = if (statusSuccess) AxisColors.success else AxisColors.textSecondary,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = axisBodyFontFamily,
            )
        }
        Spacer(Modifier.height(12.dp))
        // The unencrypted-file warning always shows, whatever the status or selection.
        Text(
            "This backup is not encrypted. Anyone with the file can read your TV service addresses, usernames and passwords. Keep it private.",
            color = AxisColors.textPrimary,
            fontSize = 12.sp,
            fontFamily = axisBodyFontFamily,
            lineHeight = 17.sp,
        )
        Spacer(Modifier.height(18.dp))
        // Selection comes from the index alone. For example, selectedIndex 1 makes this false and
        // the restore card below true.
        BackupActionCard(
            "CREATE BACKUP",
            "Save a verified, unencrypted backup to Downloads. No password required.",
            selected = selectedIndex == 0,
        )
        Spacer(Modifier.height(9.dp))
        // Only the restore action passes warning = true, because restoring replaces the saved
        // setup on this device.
        BackupActionCard(
            "RESTORE BACKUP",
            "Replace this device's saved setup with a version-2 backup.",
            selected = selectedIndex == 1,
            warning = true,
        )
        Spacer(Modifier.height(18.dp))
        Text(
            "Guide cache, search index, playback state, and Multi View sessions are not backed up; Covia rebuilds them as needed.",
            color = AxisColors.textMuted,
            fontSize = 9.sp,
            fontFamily = axisBodyFontFamily,
            lineHeight = 13.sp,
        )
        Spacer(Modifier.height(10.dp))
        // The hint line only labels the remote keys. This composable handles no key input itself.
        Text(
            "UP / DOWN  Choose   •   OK  Select   •   BACK  Settings",
            color = AxisColors.blueSoft,
            fontSize = 9.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = axisBodyFontFamily,
        )
    }
}

/*
 * Holds pieces of the backup-restore screen: a suspend routine that rescans Downloads and writes
 * the results into caller-owned Compose state, and a card asking the user to grant file access.
 * The routine shares four states with its caller: a refreshing flag, a status message, the file
 * list and the selected index. It always raises the flag and clears the status first, then scans
 * on the IO dispatcher, applies the result and lowers the flag.
 */
package net.zendalor.iptv.dev.ui

import android.content.Context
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
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Scans Downloads for backup files off the main thread and keeps the selection within the new list.
internal suspend fun refreshBackupPickerOverlay(
    refreshingState: MutableState<Boolean>,
    backupStatusState: MutableState<String?>,
    context: Context,
    backupFilesState: MutableState<List<LocalBackupFile>>,
    selectedBackupIndexState: MutableIntState
) {
    // Setting the flag and clearing the old status before the scan lets the UI show progress
    // without a stale message.
    refreshingState.value = true
    backupStatusState.value = null
    withContext(Dispatchers.IO) {
        // runCatching turns any scan exception into a failed Result, so control always reaches the
        // flag reset below. The onSuccess and onFailure handlers run back in the caller's context,
        // not on IO.
        runCatching { queryDownloadsBackups(context) }
    }.onSuccess { files ->
        backupFilesState.value = files
        // Example: an index of 5 with a new list of 3 files becomes 2. For an empty list,
        // lastIndex is -1 and is lifted to 0, so the index becomes 0.
        selectedBackupIndexState.intValue =
            selectedBackupIndexState.intValue.coerceIn(0, files.lastIndex.coerceAtLeast(0))
    }.onFailure {
        // The list is emptied so entries from an earlier scan can't stay selectable after a failed
        // one.
        backupFilesState.value = emptyList()
        backupStatusState.value = "Covia couldn't scan Downloads for backup files."
    }
    refreshingState.value = false
}

/**
 * A null message means the first request, with the default heading and body. A non-null message
 * means access is still missing, and that text replaces the body.
 */
@Composable
internal fun BackupAccessRequiredCard(message: String?) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(AxisColors.warning.copy(alpha = 0.10f), RoundedCornerShape(14.dp))
            .border(1.5.dp, AxisColors.warning.copy(alpha = 0.72f), RoundedCornerShape(14.dp))
            .padding(horizontal = 20.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = if (message == null) "COVIA NEEDS YOUR OK" else "ACCESS STILL NEEDED",
            color = AxisColors.warning,
            fontSize = 11.sp,
            fontFamily = axisBodyFontFamily,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = if (message == null) {
                "This is not an error. Android requires one quick approval before Covia can read a backup you moved onto this device."
            } else {
                message
            },
            color = AxisColors.textPrimary,
            fontSize = 12.sp,
            fontFamily = axisBodyFontFamily,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 17.sp
        )
        Spacer(Modifier.height(16.dp))
        // This inner box only draws a button-like prompt. It has no click or key handling of its
        // own.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(AxisColors.electricBlue.copy(alpha = 0.24f), RoundedCornerShape(11.dp))
                .border(2.dp, AxisColors.electricBlue, RoundedCornerShape(11.dp))
                .padding(horizontal = 18.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "ALLOW BACKUP ACCESS",
                color = AxisColors.textPrimary,
                fontSize = 15.sp,
                fontFamily = axisBodyFontFamily,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(3.dp))
            Text(
                text = "PRESS OK TO CONTINUE",
                color = AxisColors.blueSoft,
                fontSize = 9.sp,
                fontFamily = axisBodyFontFamily,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
        }
        Spacer(Modifier.height(13.dp))
        Text(
            text = "Covia uses this access only to find .axisbackup backup files in Downloads. You only need to approve it once on this device.",
            color = AxisColors.textMuted,
            fontSize = 9.sp,
            fontFamily = axisBodyFontFamily,
            lineHeight = 13.sp
        )
    }
}

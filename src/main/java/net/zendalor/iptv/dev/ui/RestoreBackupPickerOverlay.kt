/*
 * Shows a full-screen, remote-driven dialog for choosing a backup file to restore, in one of two
 * variants chosen by whether the app has all-files storage access. Without access, OK opens the
 * system permission screen, and the launcher callback checks the permission again on return. A
 * change in hasDirectAccess reruns the LaunchedEffect, which takes focus and either rescans
 * through refresh or clears the list. In the picker variant, the key handler moves selectedIndex
 * over the full list, only a six-row window is drawn, and OK passes the chosen item's uri to
 * onSelect.
 */
package net.zendalor.iptv.dev.ui

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

// Restore-from-backup picker overlay: lists .axisbackup files in Downloads and
// asks for all-files access first when it is missing.
@Composable
internal fun RestoreBackupPickerOverlay(
    onDismiss: () -> Unit,
    onSelect: (Uri) -> Unit,
    freshInstall: Boolean = false
) {
    // Used for the package name in the settings intent and handed to refresh.
    val context = LocalContext.current
    // Attached to the root Box and requested in the effect, so key events reach its
    // onPreviewKeyEvent.
    val focusRequester = remember { FocusRequester() }
    // Each state object is kept as its own val so it can be passed to refresh and also read here
    // through a delegated var.
    val backupsState = remember { mutableStateOf<List<LocalBackupFile>>(emptyList()) }
    var backups by backupsState
    // Indexes the full backups list, not the visible window, and starts at the first entry.
    val selectedIndexState = remember { mutableIntStateOf(0) }
    var selectedIndex by selectedIndexState
    // Starts true so the first picker frame shows the scanning card; the effect sets it false when
    // there is no access.
    val loadingState = remember { mutableStateOf(true) }
    var loading by loadingState
    // Feeds two places: the access-required card while access is missing, and the scan-failed card
    // once access exists.
    val scanErrorState = remember { mutableStateOf<String?>(null) }
    var scanError by scanErrorState
    // Computed once on first composition and then updated only by the launcher callback. Below
    // Android R, all-files access does not exist and counts as granted.
    var hasDirectAccess by remember {
        mutableStateOf(
            Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager()
        )
    }

    // The activity result itself is ignored. Only the permission check made on return matters.
    val storageLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) {
        hasDirectAccess = Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager()
        if (!hasDirectAccess) {
            // hasDirectAccess is still false here, so this text goes to BackupAccessRequiredCard.
            scanError = "File access wasn't enabled. Covia needs this one-time Android permission to find backups transferred from another device."
        }
    }

    // Rescans Downloads whenever file access changes.
    LaunchedEffect(hasDirectAccess) {
        // Focus is requested on every run, so keys keep arriving after coming back from the
        // settings screen.
        focusRequester.requestFocus()
        // refresh gets the MutableState holders rather than their values, which lets it read and
        // write loading, errors, the list and the selection. Without access, the list is emptied
        // and loading ends.
        if (hasDirectAccess) refreshBackupPickerOverlay(loadingState, scanErrorState, context, backupsState, selectedIndexState) else {
            backups = emptyList()
            loading = false
        }
    }

    // Catches back dispatched by the system; the key handler below also dismisses on Back or
    // Escape key-down.
    BackHandler { onDismiss() }
    val visibleRows = 6
    // The window centres on the selection and is clamped to the range 0 to size minus 6. With 10
    // backups and selectedIndex 8, 8 minus 3 gives 5, capped at 4, so rows 4 to 9 show. With 4
    // backups the cap is max(-2, 0), so start is 0.
    val start = (selectedIndex - (visibleRows / 2)).coerceAtLeast(0)
        .coerceAtMost((backups.size - visibleRows).coerceAtLeast(0))
    val visibleBackups = backups.drop(start).take(visibleRows)
    // The setup variant uses a narrower card with more padding.
    val cardWidth = if (hasDirectAccess) 790.dp else 690.dp
    val horizontalPadding = if (hasDirectAccess) 30.dp else 34.dp
    val verticalPadding = if (hasDirectAccess) 26.dp else 30.dp
    val cardShape = RoundedCornerShape(18.dp)

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(AxisColors.background.copy(alpha = 0.98f))
            .focusRequester(focusRequester)
            .onPreviewKeyEvent { event ->
                val isEnter = event.key == Key.Enter || event.key == Key.DirectionCenter || event.key == Key.NumPadEnter
                val isBack = event.key == Key.Back || event.key == Key.Escape
                when {
                    // Only key-down events are handled; key-up falls through to false. Up and Down
                    // are consumed only when access exists, so without access they propagate.
                    event.type == KeyEventType.KeyDown && event.key == Key.DirectionUp -> {
                        if (hasDirectAccess && backups.isNotEmpty()) selectedIndex = (selectedIndex - 1).coerceAtLeast(0)
                        hasDirectAccess
                    }
                    event.type == KeyEventType.KeyDown && event.key == Key.DirectionDown -> {
                        // The isNotEmpty guard matters because lastIndex is -1 on an empty list,
                        // which would push the index negative.
                        if (hasDirectAccess && backups.isNotEmpty()) selectedIndex = (selectedIndex + 1).coerceAtMost(backups.lastIndex)
                        hasDirectAccess
                    }
                    event.type == KeyEventType.KeyDown && isBack -> {
                        // Back is always consumed on key-down.
                        onDismiss(); true
                    }
                    event.type == KeyEventType.KeyDown && isEnter -> {
                        if (!hasDirectAccess) {
                            // Opens the system all-files-access page for this app, addressed by a
                            // package: URI.
                            storageLauncher.launch(
                                Intent(
                                    Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                                    Uri.parse("package:${context.packageName}")
                                )
                            )
                            true
                        } else {
                        // getOrNull makes OK a no-op when the list is empty or the index is out of
                        // range, yet the key is still consumed.
                        backups.getOrNull(selectedIndex)?.uri?.let(onSelect)
                        true
                        }
                    }
                    else -> false
                }
            }
            .focusable(),
        contentAlignment = Alignment.Center
    ) {
        // The card's border turns thicker and warning-coloured in the setup variant.
        Column(
            modifier = Modifier
                .width(cardWidth)
                .background(AxisColors.glassStrong, cardShape)
                .border(if (hasDirectAccess) 1.dp else 2.dp, if (hasDirectAccess) AxisColors.blueMuted else AxisColors.warning, cardShape)
                .padding(horizontal = horizontalPadding, vertical = verticalPadding),
            horizontalAlignment = Alignment.Start
        ) {
            // This small label appears only above the setup title.
            if (!hasDirectAccess) {
                Text(
                    text = "RESTORE FROM ANOTHER DEVICE",
                    color = AxisColors.blueSoft,
                    fontFamily = axisBodyFontFamily,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(7.dp))
            }
            // The missing-access title outranks freshInstall, so a fresh install without
            // permission still sees the setup title.
            Text(
                text = when {
                    !hasDirectAccess -> "ONE-TIME SETUP REQUIRED"
                    freshInstall -> "RESTORE COVIA FROM BACKUP"
                    else -> "CHOOSE BACKUP"
                },
                color = if (hasDirectAccess) AxisColors.textPrimary else AxisColors.warning,
                fontFamily = axisDisplayFontFamily,
                fontSize = if (hasDirectAccess) 24.sp else 28.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(Modifier.height(if (hasDirectAccess) 7.dp else 10.dp))
            Text(
                text = if (hasDirectAccess) {
                    "Covia looks for .axisbackup files in Downloads. Transfer a backup into Downloads on this device, then select it here."
                } else {
                    "Before Covia can restore a backup from another device, Android needs your permission to let Covia see backup files in Downloads."
                },
                color = if (hasDirectAccess) AxisColors.textSecondary else AxisColors.textPrimary,
                fontFamily = axisBodyFontFamily,
                fontSize = if (hasDirectAccess) 12.sp else 13.sp,
                fontWeight = if (hasDirectAccess) FontWeight.Normal else FontWeight.SemiBold,
                lineHeight = if (hasDirectAccess) 17.sp else 19.sp
            )

            Spacer(Modifier.height(if (hasDirectAccess) 17.dp else 20.dp))

            // The branch order decides what shows: access first, then loading, then a scan error,
            // then an empty list.
            if (!hasDirectAccess) {
                BackupAccessRequiredCard(message = scanError)
            } else when {
                loading -> BackupPickerMessageCard("SCANNING DOWNLOADS", "Looking for version-2 Covia backup files…")
                // A delegated var cannot be smart-cast, so the elvis fallback is required even
                // though the branch checked for non-null.
                scanError != null -> BackupPickerMessageCard("BACKUP SCAN FAILED", scanError ?: "Covia couldn't scan Downloads.")
                backups.isEmpty() -> BackupPickerMessageCard("NO BACKUPS FOUND", "No .axisbackup files were found in Downloads. Put the backup file directly in Downloads, then reopen this screen.")
                else -> {
                    // The up marker appears only when rows above the window are hidden.
                    if (start > 0) {
                        Text("↑  MORE BACKUPS", color = AxisColors.blueSoft, fontFamily = axisBodyFontFamily, fontSize = 8.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(6.dp))
                    }
                    visibleBackups.forEachIndexed { offset, item ->
                        val index = start + offset
                        val selected = index == selectedIndex
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(if (selected) AxisColors.electricBlue.copy(alpha = 0.20f) else AxisColors.surface.copy(alpha = 0.62f), RoundedCornerShape(11.dp))
                                .border(if (selected) 2.dp else 1.dp, if (selected) AxisColors.electricBlue else AxisColors.divider, RoundedCornerShape(11.dp))
                                .padding(horizontal = 16.dp, vertical = 11.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // weight(1f) gives the name column the remaining width, pushing the
                            // date and size column to the right edge.
                            Column(Modifier.weight(1f)) {
                                Text(text = item.displayName, color = AxisColors.textPrimary, fontFamily = axisBodyFontFamily, fontSize = 13.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.SemiBold, maxLines = 1)
                                Spacer(Modifier.height(3.dp))
                                Text(text = backupLocationLabel(item.relativePath), color = AxisColors.textMuted, fontFamily = axisBodyFontFamily, fontSize = 9.sp, maxLines = 1)
                            }
                            Column(horizontalAlignment = Alignment.End) {
                                Text(text = formatBackupModified(item.modifiedEpochSeconds), color = AxisColors.blueSoft, fontFamily = axisBodyFontFamily, fontSize = 9.sp, fontWeight = FontWeight.SemiBold)
                                Spacer(Modifier.height(3.dp))
                                Text(text = formatBackupSize(item.sizeBytes), color = AxisColors.textMuted, fontFamily = axisBodyFontFamily, fontSize = 8.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                        // Spacing goes only between rows, not after the last one.
                        if (offset != visibleBackups.lastIndex) Spacer(Modifier.height(7.dp))
                    }
                    // With 10 backups and start 4, 4 plus 6 is not less than 10, so no down marker
                    // shows.
                    if (start + visibleRows < backups.size) {
                        Spacer(Modifier.height(6.dp))
                        Text("↓  MORE BACKUPS", color = AxisColors.blueSoft, fontFamily = axisBodyFontFamily, fontSize = 8.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }

            Spacer(Modifier.height(17.dp))
            Text(
                text = when {
                    !hasDirectAccess -> "OK  Continue to Android settings   •   BACK  Cancel"
                    // backups is also empty while scanning or after a failed scan, so those states
                    // show only the cancel hint, matching the no-op Up, Down and OK.
                    backups.isEmpty() -> "BACK  Cancel"
                    else -> "UP / DOWN  Choose backup   •   OK  Continue   •   BACK  Cancel"
                },
                color = AxisColors.textMuted,
                fontFamily = axisBodyFontFamily,
                fontSize = 9.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

/*
 * Draws the detail pane of the Settings screen for the selected SettingsSection, picking a
 * different block of cards, status rows and action rows for each section. The pane keeps no state
 * of its own apart from its scroll position. Focus flags, the selected action index, service
 * details and diagnostics all come from the caller, and this code only turns them into highlighted
 * rows and key-hint text. Only the PROVIDER section scrolls. Every other section ends with a
 * shared key-hint line that is pushed to the bottom or placed just below content that already
 * fills the pane.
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import net.zendalor.iptv.dev.account.CoviaAccountScreen
import net.zendalor.iptv.dev.data.CategorySortMode
import net.zendalor.iptv.dev.data.TvServiceRecord
import net.zendalor.iptv.dev.update.UpdateAboutPane

/**
 * Draws one settings section from caller-supplied values. serviceCardFocused means focus is
 * somewhere on the service card, and serviceRefreshFocused chooses between the card body and its
 * refresh control. providerActionIndex (0 to 5) says which provider action row is highlighted, and
 * it counts only while providerActionFocused is true.
 */
@Composable
internal fun SettingsDetailPane(
    section: SettingsSection,
    record: TvServiceRecord,
    isDefaultService: Boolean,
    isPlayingService: Boolean,
    canRemoveService: Boolean,
    makingDefault: Boolean,
    defaultServiceError: String?,
    refreshingService: Boolean,
    refreshEnabled: Boolean,
    isServiceConnected: Boolean,
    servicePosition: Int,
    serviceCount: Int,
    playbackDiagnostics: PlaybackDiagnosticsSnapshot,
    providerCategoryCount: Int,
    visibleCategoryCount: Int,
    hiddenCategoryCount: Int,
    categorySortMode: CategorySortMode,
    activeTvServiceName: String,
    serviceCardFocused: Boolean,
    serviceRefreshFocused: Boolean,
    inlinePaneFocused: Boolean,
    onLeavePane: () -> Unit,
    lineupAccess: LineupSyncSettingsAccess?,
    accountServices: List<net.zendalor.iptv.dev.lineup.LocalLineupService>,
    onOpenLineupSync: (net.zendalor.iptv.dev.lineup.LocalLineupService) -> Unit,
    onSavedServicesRestored: () -> Unit,
    providerActionFocused: Boolean,
    providerActionIndex: Int,
    lineupSyncSubtitle: String?,
    lineupSyncEnabled: Boolean,
    modifier: Modifier = Modifier
) {
    val scrollState = rememberScrollState()
    // Drives both the scroll modifier and the reset effect below, so only the provider pane can
    // scroll or be scrolled back.
    val focusedProviderPane = section == SettingsSection.PROVIDER
    // Scroll the provider pane back to the top once focus leaves its card and actions.
    LaunchedEffect(focusedProviderPane, serviceCardFocused, providerActionFocused) {
        // The effect restarts whenever any of its three keys changes. Switching to PROVIDER with
        // neither the card nor an action focused also resets the position to 0.
        if (focusedProviderPane && !serviceCardFocused && !providerActionFocused) {
            scrollState.scrollTo(0)
        }
    }
    Column(
        modifier = modifier
            .background(AxisColors.surface, RoundedCornerShape(16.dp))
            .border(1.dp, AxisColors.divider, RoundedCornerShape(16.dp))
            .then(if (focusedProviderPane) Modifier.verticalScroll(scrollState) else Modifier)
            .padding(horizontal = 24.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        when (section) {
            SettingsSection.PROVIDER -> {
                DetailTitle("TV services")
                DetailBody("The default TV service opens when you start Covia.")
                Spacer(Modifier.height(10.dp))
                // The card's isPlayingService receives the connection state, while the stream
                // count uses the function's own isPlayingService. The count is therefore shown
                // only for the service that is playing and is 0 for any other record.
                TvServiceSummaryCard(
                    record = record,
                    isDefault = isDefaultService,
                    connected = isServiceConnected,
                    focused = serviceCardFocused && !serviceRefreshFocused,
                    refreshFocused = serviceCardFocused && serviceRefreshFocused,
                    refreshing = refreshingService,
                    refreshEnabled = refreshEnabled,
                    axisLocalStreams = if (isPlayingService) playbackDiagnostics.axisLocalStreams else 0
                )
                Spacer(Modifier.height(12.dp))
                // Each row has a fixed index rather than one based on its position. Rows 3 and 4
                // are not always drawn, and no visible row matches an index that is not drawn, so
                // moving between actions has to skip those values.
                TvServiceActionRow(
                    title = "Edit service",
                    subtitle = "Name, server, username, password, and service details",
                    focused = providerActionFocused && providerActionIndex == 0
                )
                Spacer(Modifier.height(5.dp))
                // The subtitle is chosen in order: a pending defaultServiceError wins, then
                // "Saving…" while makingDefault is true, then the normal hint. The row is disabled
                // when the service is already the default or a save is in progress.
                TvServiceActionRow(
                    title = if (isDefaultService) "Default service" else "Make default",
                    subtitle = defaultServiceError
                        ?: if (makingDefault) "Saving…" else "Open this service when Covia starts",
                    focused = providerActionFocused && providerActionIndex == 1,
                    enabled = !isDefaultService && !makingDefault
                )
                Spacer(Modifier.height(5.dp))
                TvServiceActionRow(
                    title = "Add TV service",
                    subtitle = "Connect another account without changing your default service",
                    focused = providerActionFocused && providerActionIndex == 2
                )
                Spacer(Modifier.height(5.dp))
                // Reconnect is offered only while the service is not connected, and its trailing
                // spacer is added only along with it.
                if (!isServiceConnected) {
                    TvServiceActionRow(
                        title = "Reconnect service",
                        subtitle = "Re-enter the password for this saved server and username",
                        focused = providerActionFocused && providerActionIndex == 3
                    )
                    Spacer(Modifier.height(5.dp))
                }
                // A null lineupSyncSubtitle hides the row entirely. When it is shown, this extra
                // spacer plus the previous one gives a 10dp gap above it.
                if (lineupSyncSubtitle != null) {
                    Spacer(Modifier.height(5.dp))
                    TvServiceActionRow(
                        title = "Lineup sync",
                        subtitle = lineupSyncSubtitle,
                        focused = providerActionFocused && providerActionIndex == 4,
                        enabled = lineupSyncEnabled
                    )
                }
                Spacer(Modifier.height(18.dp))
                // The larger 18dp gap and emphasized styling set the removal row apart. It stays
                // disabled when canRemoveService is false and also while a make-default save is
                // running.
                TvServiceActionRow(
                    title = "Remove service",
                    subtitle = if (!canRemoveService) {
                        "Default and startup services are protected from removal"
                    } else {
                        "Permanently remove this service and its saved personalization"
                    },
                    focused = providerActionFocused && providerActionIndex == 5,
                    destructive = true,
                    enabled = canRemoveService && !makingDefault
                )
                Spacer(Modifier.height(14.dp))
                // The hint follows focus in three states. On the card, serviceRefreshFocused
                // chooses between the refresh and choose-service texts. On the action rows it
                // shows the action keys. Otherwise it prompts RIGHT to enter the pane.
                Text(
                    text = if (serviceCardFocused) {
                        if (serviceRefreshFocused) "OK  Refresh playlist   •   DOWN  Actions   •   BACK  Settings"
                        else "OK  Choose TV service   •   DOWN  Refresh playlist   •   BACK  Settings"
                    } else if (providerActionFocused) {
                        "UP / DOWN  Choose action   •   OK  Select   •   BACK  Service   •   HOLD BACK  Live TV"
                    } else {
                        "RIGHT  Manage service   •   BACK  Settings   •   HOLD BACK  Live TV"
                    },
                    color = AxisColors.textMuted,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = axisBodyFontFamily
                )
            }
            SettingsSection.ACCOUNT -> {
                // The whole pane is handed to the account screen. Both account clients are null
                // when lineupAccess is null, and weight(1f) lets the screen take the remaining
                // height above the footer hint.
                CoviaAccountScreen(
                    onBack = onLeavePane,
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    productionSyncAccount = lineupAccess?.accountClient,
                    sandboxAccountClient = lineupAccess?.sandboxAccountClient,
                    onSavedServicesRestored = onSavedServicesRestored,
                    embedded = true,
                    interactionEnabled = inlinePaneFocused,
                    lineupServices = accountServices,
                    preferredLineupServiceId = record.serviceId,
                    onOpenLineupSync = onOpenLineupSync
                )
            }
            // Fixed informational content. The status row is hard-coded to READY and healthy
            // rather than computed from any backup state.
            SettingsSection.BACKUP_RESTORE -> {
                DetailTitle("Backup & restore")
                DetailBody(
                    "Save your TV services, logins, channels, Snaps and preferences in a portable file. " +
                        "The file is unencrypted and opens without a password."
                )
                Spacer(Modifier.height(18.dp))
                StatusRow(label = "PORTABLE BACKUP", value = "READY", success = true)
                Spacer(Modifier.height(12.dp))
                QuietCard(
                    title = "Device-specific data",
                    body = "Covia rebuilds the Guide and search index on this TV. " +
                        "Playback and Multi View sessions stay on the original device."
                )
                Spacer(Modifier.height(12.dp))
                QuietCard(
                    title = "Restoring a backup",
                    body = "Covia verifies the backup before replacing this TV’s saved setup."
                )
            }
            // The launcher card summarises category counts and the sort mode for the active TV
            // service. Category management itself is not part of this pane.
            SettingsSection.GUIDE_LIVE -> {
                DetailTitle("Guide & live TV")
                DetailBody(
                    "Shape the Guide around the categories you actually use. Category organization belongs " +
                        "to each TV Service and does not change Search or act as parental control."
                )
                Spacer(Modifier.height(18.dp))
                ManageCategoriesLauncherCard(
                    serviceName = activeTvServiceName,
                    providerCategoryCount = providerCategoryCount,
                    visibleCategoryCount = visibleCategoryCount,
                    hiddenCategoryCount = hiddenCategoryCount,
                    sortMode = categorySortMode
                )
                Spacer(Modifier.height(12.dp))
                QuietCard(
                    title = "Hidden categories",
                    body = "Hiding a category removes it from the Guide menu. Its channels still appear in Search."
                )
            }
            SettingsSection.DIAGNOSTICS -> {
                DetailTitle("Playback diagnostics")
                DetailBody("Picture, sound and connection details for the current channel.")
                Spacer(Modifier.height(18.dp))
                // The channel row always passes healthy = false, so the channel name is never
                // styled as healthy.
                StatusRow(label = "CHANNEL", value = playbackDiagnostics.channelName, success = false)
                Spacer(Modifier.height(9.dp))
                StatusRow(
                    label = "PLAYBACK",
                    value = playbackDiagnostics.playbackState,
                    success = playbackDiagnostics.playbackHealthy
                )
                Spacer(Modifier.height(9.dp))
                // The row counts as healthy when at least one local stream exists. For example, 0
                // streams shows "0 ON THIS DEVICE" and is not healthy.
                StatusRow(
                    label = "COVIA STREAMS",
                    value = if (playbackDiagnostics.axisLocalStreams == 1) "1 ON THIS DEVICE" else "${playbackDiagnostics.axisLocalStreams} ON THIS DEVICE",
                    success = playbackDiagnostics.axisLocalStreams > 0
                )
                Spacer(Modifier.height(14.dp))
                // Both cards get weight(1f), so each takes half of the row width that remains
                // after the 12dp gap.
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    DiagnosticsCard(
                        "VIDEO",
                        listOf(
                            "RESOLUTION" to playbackDiagnostics.resolution,
                            "FRAME RATE" to playbackDiagnostics.frameRate,
                            "CODEC" to playbackDiagnostics.videoCodec,
                            "BITRATE" to playbackDiagnostics.videoBitrate
                        ),
                        Modifier.weight(1f)
                    )
                    DiagnosticsCard(
                        "AUDIO",
                        listOf(
                            "CODEC" to playbackDiagnostics.audioCodec,
                            "CHANNELS" to playbackDiagnostics.audioChannels,
                            "SAMPLE RATE" to playbackDiagnostics.audioSampleRate,
                            "BITRATE" to playbackDiagnostics.audioBitrate
                        ),
                        Modifier.weight(1f)
                    )
                }
                Spacer(Modifier.height(12.dp))
                Text(
                    text = "Covia Streams counts live players owned by this app on this device. Provider Active/Max is account-wide and may include other devices or sessions. Stream details come from Media3; Covia does not transcode or lower bitrate.",
                    color = AxisColors.textMuted,
                    fontSize = 9.sp,
                    fontFamily = axisBodyFontFamily,
                    lineHeight = 13.sp
                )
            }
            // Only a title and instructions are drawn in this branch, with no action controls.
            SettingsSection.UPDATE -> {
                DetailTitle("Update available")
                DetailBody("Press OK to access Download, Info and Close. Back returns to this menu.")
            }
            // The About pane is delegated like Account: it takes the remaining height and uses
            // inlinePaneFocused and onLeavePane for its own focus and exit.
            SettingsSection.ABOUT -> {
                UpdateAboutPane(
                    interactionEnabled = inlinePaneFocused,
                    onLeavePane = onLeavePane,
                    modifier = Modifier.weight(1f).fillMaxWidth()
                )
            }
        }
        // Provider draws its own hint inside its branch, so the shared footer is added for every
        // other section.
        if (section != SettingsSection.PROVIDER) {
            // ACCOUNT and ABOUT content already fills the height with weight(1f), so only a small
            // fixed gap is added. The other sections use a weighted spacer to pin the hint to the
            // bottom of the pane.
            if (section == SettingsSection.ACCOUNT || section == SettingsSection.ABOUT) {
                Spacer(Modifier.height(8.dp))
            } else {
                Spacer(Modifier.weight(1f))
            }
            Text(
                text = when (section) {
                    // While focus is inside the delegated pane, the hint lists in-pane keys.
                    // Otherwise it explains how to enter the pane or move between sections.
                    SettingsSection.ACCOUNT, SettingsSection.ABOUT -> if (inlinePaneFocused) {
                        "UP / DOWN  Choose action   •   OK  Select   •   LEFT / BACK  Sections"
                    } else {
                        "RIGHT / OK  Actions   •   UP / DOWN  Sections"
                    }

                    SettingsSection.BACKUP_RESTORE ->
                        "RIGHT / OK  Open Backup & Restore   •   BACK  Settings   •   HOLD BACK  Live TV"

                    SettingsSection.GUIDE_LIVE ->
                        "RIGHT / OK  Manage categories   •   BACK  Settings   •   HOLD BACK  Live TV"

                    else ->
                        "UP / DOWN  Choose section   •   BACK  Return   •   HOLD BACK  Live TV"
                },
                color = AxisColors.textMuted,
                fontSize = 9.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = axisBodyFontFamily
            )
        }
    }
}

/*
 * Asks the coordinator to preview linking a local service to a shared one. If the preview passes
 * every check, it opens a confirmation page whose action runs the bind with this preview's
 * revision and token. Otherwise it only shows a status notice.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.MutableState
import net.zendalor.iptv.dev.lineup.LineupServiceKey
import net.zendalor.iptv.dev.lineup.LineupSyncCoordinator
import net.zendalor.iptv.dev.lineup.LineupSyncKind
import net.zendalor.iptv.dev.lineup.LocalLineupService
import net.zendalor.iptv.dev.lineup.SharedLineupService

internal suspend fun previewLineup(
    coordinator: LineupSyncCoordinator,
    target: LocalLineupService,
    current: LineupPage,
    sharedService: SharedLineupService,
    originalLink: LineupServiceKey?,
    notice: MutableState<String?>,
    name: String,
    page: MutableState<LineupPage>,
) {
    // The profile id comes from casting current to a Services page, so calling this from any other
    // page throws.
    val status = coordinator.preview(
        target,
        (current as LineupPage.Services).profile.id,
        sharedService.id,
        originalLink,
    )
    val revision = status.revision
    // A preview without a review has no token, and that alone rules out the confirmation.
    val token = status.review?.token
    // Only offer the link confirmation when the preview still matches the selected profile and service.
    if (
        token != null &&
        !status.bindingExists &&
        revision != null &&
        revision >= 1 &&
        status.profileId == (current as LineupPage.Services).profile.id &&
        status.sharedServiceId == sharedService.id &&
        status.kind !in setOf(
            LineupSyncKind.AUTH_REQUIRED,
            LineupSyncKind.UNAVAILABLE,
            LineupSyncKind.INVALID,
            LineupSyncKind.SERVICE_CHANGED,
            LineupSyncKind.CATALOGUE_UNVERIFIED,
        )
    ) {
        // The confirm action captures revision and token from this preview, so the later bind
        // sends exactly these values.
        navigate(
            notice,
            page,
            LineupPage.Confirm(
                current,
                buildString {
                    append("Link ${target.label} on this TV to ${(current as LineupPage.Services).profile.name} / $name. ")
                    append("Choose a lineup for the same TV provider. ")
                    if (originalLink != null) append("Your previous account lineup stays saved. ")
                    append(lineupCounts(status))
                    if (status.sharedPreview.isNotEmpty()) append("\nShared channels include ${status.sharedPreview.joinToString(" · ")}")
                },
                "Confirm provider and link",
                token.key,
            ) { bindLineup(coordinator, target, current, sharedService, revision, originalLink, token) },
        )
        return
    }
    // Reached when a check above failed. A synced status with no selection issue, such as one
    // where the binding already exists, gets a hint to reopen sync. Every other outcome is
    // described by lineupMenuStatus.
    notice.value = if (status.selectionIssue == null && status.kind == LineupSyncKind.SYNCED) "The current link changed. Go back and reopen lineup sync." else lineupMenuStatus(status)
}

/*
 * Submits a confirmation page and routes by the result: back to the previous page with a notice
 * when the expected binding is not verified, otherwise to the overview.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.MutableState
import net.zendalor.iptv.dev.lineup.LineupSyncKind

internal suspend fun submitConfirm(
    current: LineupPage,
    notice: MutableState<String?>,
    page: MutableState<LineupPage>,
) {
    val status = (current as LineupPage.Confirm).submit()
    // A null destination skips this check. Otherwise a missing binding, or one differing from the
    // destination, counts as a mismatch.
    if (
        current.destination != null &&
        (!status.bindingExists || status.verifiedBinding != current.destination)
    ) {
        navigate(notice, page, current.previous)
        notice.value =
            if (
                status.selectionIssue == null &&
                status.kind in setOf(LineupSyncKind.CONFLICT, LineupSyncKind.SYNCED)
            ) {
                "The lineup changed. Open its preview again before linking."
            } else {
                lineupMenuStatus(status)
            }
        return
    }
    navigate(notice, page, LineupPage.Overview)
    notice.value = lineupMenuStatus(status)
}

/*
 * Applies the chosen account or TV side to a lineup review at the token's revision, then sets
 * notice from the returned status.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.MutableState
import net.zendalor.iptv.dev.lineup.LineupReviewToken
import net.zendalor.iptv.dev.lineup.LineupSyncCoordinator
import net.zendalor.iptv.dev.lineup.LineupSyncKind
import net.zendalor.iptv.dev.lineup.LocalLineupService

internal suspend fun applyLineupReview(
    choice: ReviewSource,
    coordinator: LineupSyncCoordinator,
    target: LocalLineupService,
    token: LineupReviewToken,
    notice: MutableState<String?>,
) {
    val status = when (choice) {
        ReviewSource.ACCOUNT -> coordinator.useShared(target, token.revision, token)
        ReviewSource.TV -> coordinator.useLocal(target, token.revision, token)
    }
    notice.value =
        when {
            // Checked first, so a newer review with another token overrides even a synced status.
            status.review != null && status.review?.token != token -> "The lineup changed again. Review the updated differences."
            // A clean sync clears the notice; every other kind gets text from lineupMenuStatus.
            status.kind == LineupSyncKind.SYNCED -> null
            else -> lineupMenuStatus(status)
        }
}

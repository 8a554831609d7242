/*
 * Combines a sync snapshot, ledger and catalogue into a suspending call that yields a reviewed
 * lineup for the saved list.
 */
package net.zendalor.iptv.dev.lineup

import kotlinx.coroutines.CoroutineScope
import net.zendalor.iptv.dev.data.LineupSyncSnapshot

/** Reviewed projection over the snapshot's saved list against the ledger's accepted lineup and
 *  the catalogue (see [projectForReview]). */
internal class ReviewedLineupProjection(
    private val snapshot: LineupSyncSnapshot,
    private val ledger: LineupLedger,
    private val catalogue: LineupCatalogue
) {
    /**
     * When the ledger has no accepted entry, null reaches projectForReview in place of the
     * accepted snapshot.
     */
    suspend operator fun CoroutineScope.invoke(): ReviewedTvLineup =
        snapshot.saved.projectForReview(ledger.accepted?.snapshot, catalogue)
}

/*
 * Keeps a locally saved lineup in step with its remote copy by sending each refresh down one
 * decision path that ends in a single outcome. refreshBound checks the remote record from api
 * against the stored ledger and the local snapshot. It then renders, acknowledges, adopts a newer
 * revision, commits a ledger, or writes and sends a pending change. The store's snapshot flow
 * gates sending, so a local edit made during the refresh leads to a reread.
 */
package net.zendalor.iptv.dev.lineup

import kotlinx.coroutines.flow.first
import net.zendalor.iptv.dev.data.LineupSyncSnapshot

class LineupSyncCoordinator internal constructor(
    private val api: LineupSyncApi,
    private val store: LineupSyncStore,
    private val catalogue: suspend (LocalLineupService, Set<String>) -> LineupCatalogue,
) {
    // Refreshes a bound lineup: reads the remote lineup, then decides whether to re-render, acknowledge,
    // take a newer revision, commit, or write and send the pending change.
    private suspend fun refreshBound(
        context: RequestAccount,
        target: LocalLineupService,
        local: LineupSyncSnapshot,
        stored: LineupLedger,
    ): LineupSyncStatus {
        val loadedRemote = api.read(stored.key)
        checkService(context, target)
        val outgoing = stored.outgoing
        // A remote that staleOrChanged flags against the ledger wins over every later check and
        // renders as INVALID.
        loadedRemote?.takeIf { it.staleOrChanged(stored) }?.let { remote ->
            return render(target, local, stored, LineupSyncKind.INVALID)
        }
        // A matching mutation id means the remote already applied the outgoing change, so it is
        // acknowledged and never resent.
        if (outgoing != null && loadedRemote?.lastMutationId == outgoing.change.mutationId) {
            checkAccepted(outgoing, loadedRemote)
            return acknowledge(context, target, stored, loadedRemote)
        }
        // A missing remote only counts as UNAVAILABLE when one is expected; a first change with
        // expectedRevision 0 passes through.
        if (loadedRemote == null && (stored.accepted != null || stored.review != null || (outgoing?.change?.expectedRevision ?: 0L) != 0L)) {
            return render(target, local, stored, LineupSyncKind.UNAVAILABLE)
        }
        val acceptedSnapshot = stored.accepted
        // For example, with accepted revision 4 and remote revision 5 for a tracked lineup, the
        // newer revision is taken and the local change is queued on it.
        if (
            acceptedSnapshot != null &&
            loadedRemote != null &&
            loadedRemote.revision > acceptedSnapshot.revision &&
            !untracked(local, stored)
        ) return newerRevision(context, target, local, stored, loadedRemote, queueBasis = true)
        // The remote, or the previous review when there is no remote, becomes the review; an
        // unchanged ledger only renders.
        val normalized = if (untracked(local, stored) || stored.review != null) {
            val withBasis = stored.copy(review = loadedRemote ?: stored.review)
            if (withBasis == stored) return render(target, local, stored)
            return commit(context, target, local, withBasis)
        } else stored
        val pendingLedger = if (outgoing == null) {
            if (loadedRemote == null) return render(target, local, stored, LineupSyncKind.UNAVAILABLE)
            val known = normalized.accepted ?: return render(target, local, stored, LineupSyncKind.UNAVAILABLE)
            if (local.localEditGeneration == normalized.basisGeneration) return render(target, local, stored)
            val tracks = catalogue(target, local.saved.ids).channels
            // Local matching the accepted snapshot only moves the basis forward and queues
            // nothing.
            if (local.saved.samePersonalization(known.snapshot, tracks)) {
                val basis = normalized.withBasis(local, local.saved)
                return commit(context, target, local, basis)
            }
            val queued = pending(normalized.key, local, known.revision, known.snapshot, tracks)
            normalized.copy(
                outgoing = queued,
            )
        } else {
            // A missing remote counts as revision 0; if the change expected 3 but the remote is at
            // 5, the remote is recorded for review.
            val remoteRevision = loadedRemote?.revision ?: 0L
            if (remoteRevision != outgoing.change.expectedRevision) {
                val withRemote = normalized.copy(
                    review = loadedRemote,
                )
                return commit(
                    context,
                    target,
                    local,
                    withRemote,
                )
            }
            val gate = store.snapshot(target.accountScope).first()
            // The snapshot is re-read just before sending so that a stale local state is never
            // sent.
            if (gate != local) return reread(target)
            return send(context, target, normalized)
        }
        // If the write fails, nothing is sent and the state is re-read.
        if (!write(context, target, local, pendingLedger)) return reread(target)
        return send(context, target, pendingLedger)
    }
}

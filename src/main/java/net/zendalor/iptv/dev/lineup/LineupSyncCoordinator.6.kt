/*
 * Reconciles a newly seen remote lineup revision with the local saved lineup and the stored
 * ledger. newerRevision compares the accepted base, any pending local edits and the remote
 * snapshot, then adopts the remote, keeps the local data, holds the remote as a conflict, or
 * writes a pending upload. resolve settles a held conflict later. Each path ends in commit,
 * render, write, send or reread on the target service.
 */
package net.zendalor.iptv.dev.lineup

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.zendalor.iptv.dev.data.LineupSyncSnapshot

class LineupSyncCoordinator(
    store: LineupMetadataStore,
) {
    val catalogue: suspend (LocalLineupService, Set<String>) -> LineupCatalogue =
        { service, ids -> releaseWitness.catalogue(service, ids) }

    suspend fun newerRevision(
        context: RequestAccount,
        target: LocalLineupService,
        local: LineupSyncSnapshot,
        stored: LineupLedger,
        remote: RemoteLineup,
        sendNow: Boolean,
    ): LineupSyncStatus {
        // checkNotNull throws IllegalStateException when the ledger has no accepted revision, so
        // callers must only reach this after a first acceptance.
        val base = checkNotNull(stored.accepted).snapshot
        // Local edits are outstanding when the basis is stale or an upload is still queued.
        val pending =
            local.localEditGeneration != stored.basisGeneration ||
                stored.outgoing != null
        val prior = stored.copy(accepted = remote, proposed = null, pending = null)
        val tv =
            if (pending) {
                // The ordering is computed only when edits are pending, and it runs off the
                // caller's dispatcher.
                withContext(Dispatchers.Default) { tvOrder(local, base, target) }
            } else {
                null
            }
        // Either no pending edits or edits that match the base: the remote snapshot becomes the
        // new saved basis.
        if (tv == null || matches(base, tv, local.saved.snaps)) {
            val saved = remote.snapshot.toSaved()
            return commit(context, target, local, prior.withBasis(local, saved), saved)
        }
        // The local ordering already equals the remote, so the remote is accepted while the local
        // saved data is kept.
        if (matches(remote.snapshot, tv, local.saved.snaps)) {
            return commit(context, target, local, prior.withBasis(local, local.saved))
        }
        if (!base.samePersonalization(remote.snapshot)) {
            val held = stored.copy(proposed = remote)
            // A held proposal is committed only when it changes the ledger, so seeing the same
            // remote again just re-renders.
            return if (held != stored) {
                commit(context, target, local, held)
            } else {
                render(target, local, stored)
            }
        }
        // Otherwise the edits are merged into a pending upload built from the catalogue of the
        // saved ids.
        val channels = catalogue(target, local.saved.ids).channels
        val saved = this.pending(stored.key, local, remote.revision, remote.snapshot, channels)
        val next = prior.copy(pending = saved)
        // A failed write always falls back to reread, and sendNow only applies after a successful
        // write.
        return if (write(context, target, local, next)) {
            if (sendNow) send(context, target, next) else reread(target)
        } else {
            reread(target)
        }
    }

    private suspend fun resolve(
        target: LocalLineupService,
        expectedRevision: Long,
        expectedReview: LineupReviewToken,
        useShared: Boolean,
    ): LineupSyncStatus =
        execute(target, true) { context, local, stored ->
            val proposed = stored.proposed
            // A missing proposal, or a revision or token other than the caller saw, means the
            // request is stale, so the current state is rendered unchanged.
            if (proposed == null ||
                proposed.revision != expectedRevision ||
                stored.conflictToken != expectedReview
            ) {
                render(target, local, stored)
            } else if (useShared) {
                // Adopts the proposed snapshot as the saved data; the else branch accepts the
                // proposal but keeps the local saved data.
                val saved = proposed.snapshot.toSaved()
                commit(
                    context,
                    target,
                    local,
                    stored.copy(accepted = proposed, proposed = null).withBasis(local, saved),
                    saved,
                )
            } else {
                commit(
                    context,
                    target,
                    local,
                    stored.copy(accepted = proposed, proposed = null).withBasis(local, local.saved),
                )
            }
        }
}

/*
 * Sends a pending lineup change through LineupSyncApi and reconciles the ledger in LineupSyncStore
 * with the server's answer. A saved result is checked and acknowledged. A conflict triggers a
 * remote read that is compared against the local ledger. A missing remote lineup is accepted only
 * for a first-ever create. staleOrChanged and checkAccepted reject remote answers that are older
 * than, or inconsistent with, what the ledger already knows.
 */
package net.zendalor.iptv.dev.lineup

import kotlinx.coroutines.flow.first

class LineupSyncCoordinator(
    private val api: LineupSyncApi,
    private val store: LineupSyncStore
) {
    // Pushes the pending outgoing change to the server and reconciles the ledger with the answer.
    internal suspend fun send(
        context: RequestAccount,
        target: LocalLineupService,
        stored: LineupLedger
    ): LineupSyncStatus {
        // checkNotNull throws IllegalStateException if there is no outgoing change.
        val outgoing = checkNotNull(stored.outgoing)
        checkService(context, target)
        val change = outgoing.change
        return when (val result = api.save(stored.key, change)) {
            is LineupSaveResult.Saved -> {
                // A save must advance exactly one revision, so with expectedRevision 4 the server
                // must answer 5. Any other answer is INVALID.
                if (result.revision != change.expectedRevision + 1) {
                    throw LineupSyncException(LineupFailure.INVALID)
                }
                acknowledge(
                    context = context,
                    target = target,
                    stored = stored,
                    remote = RemoteLineup(result.revision, change.mutationId, change.snapshot)
                )
            }

            is LineupSaveResult.Conflict -> {
                val remote = api.read(stored.key)
                    ?: throw LineupSyncException(LineupFailure.UNAVAILABLE)
                val local = store.snapshot(target.accountScope).first()
                val current = state(local)
                // If the ledger changed locally while the request ran, a fresh read is returned
                // instead of reconciling against stale input.
                if (current != stored) return reread(target)
                if (remote.revision < result.revision || staleOrChanged(remote, stored)) {
                    throw LineupSyncException(LineupFailure.UNAVAILABLE)
                }
                // The remote's last mutation is ours, so the save landed despite the conflict
                // answer.
                if (remote.lastMutationId == change.mutationId) {
                    checkAccepted(outgoing, remote)
                    return acknowledge(context, target, stored, remote)
                }
                val accepted = stored.accepted
                if (accepted != null &&
                    remote.revision > accepted.revision &&
                    !untracked(local, stored)
                ) {
                    return newerRevision(context, target, local, stored, remote, false)
                }
                // The remote becomes the accepted record, and the copy keeps the outgoing change.
                val refreshed = stored.copy(accepted = remote)
                commit(context, target, local, refreshed)
            }

            LineupSaveResult.NotFound -> {
                // NotFound only fits a first create: expectedRevision 0, with no accepted or
                // review record.
                if (change.expectedRevision != 0L ||
                    stored.accepted != null ||
                    stored.review != null
                ) {
                    throw LineupSyncException(LineupFailure.UNAVAILABLE)
                }
                val local = store.snapshot(target.accountScope).first()
                if (state(local) == stored) write(context, target, local, null)
                reread(target).copy(kind = LineupSyncKind.UNAVAILABLE)
            }
        }
    }

    internal fun staleOrChanged(remote: RemoteLineup, ledger: LineupLedger): Boolean {
        // With a known revision of 7, a remote at 6 is stale, and a remote at 7 with different
        // content counts as changed.
        return listOfNotNull(ledger.accepted, ledger.review).any { known ->
            remote.revision < known.revision ||
                remote.revision == known.revision && remote != known
        }
    }

    private fun checkAccepted(outgoing: LineupPending, remote: RemoteLineup) {
        val change = outgoing.change
        // The same one-step revision rule applies as for a direct save, and the remote snapshot
        // must also equal the one sent.
        if (remote.revision != change.expectedRevision + 1 ||
            remote.snapshot != change.snapshot
        ) {
            throw LineupSyncException(LineupFailure.INVALID)
        }
    }

}

/*
 * Keeps a per-scope lineup ledger in step with a remote lineup, and guards every stored change
 * against an account or service switch. account() checks the revision and fetches the account,
 * then publishes the pair to verifiedAccount; later calls carry that RequestAccount and re-check
 * it. write serializes the ledger and checks the service, then hands the store an expected
 * snapshot plus a predicate that repeats the same checks. acknowledge and pending build the
 * ledgers and snapshots that flow into these steps.
 */
package net.zendalor.iptv.dev.lineup

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import net.zendalor.iptv.dev.data.LineupSwitchCategories
import net.zendalor.iptv.dev.data.LineupSyncSnapshot
import net.zendalor.iptv.dev.data.SavedFavoriteLineup

class LineupSyncCoordinator(
    private val api: LineupSyncApi,
    private val store: LineupSyncStore,
    private val resolveService: (String) -> LocalLineupService?,
    private val accountRevision: () -> Long,
    private val verifiedAccount: MutableStateFlow<RequestAccount?>,
) {
    /**
     * Thrown by checkService when the service id no longer maps to the target's account scope; it
     * is kept apart from LineupSyncException failures.
     */
    private class ServiceChanged : IllegalStateException()

    /**
     * Acknowledges the outgoing revision only when the stored ledger still equals the one
     * observed before; otherwise the service is reread.
     */
    private suspend fun acknowledge(
        context: RequestAccount,
        target: LocalLineupService,
        stored: LineupLedger,
        remote: RemoteLineup,
    ): LineupSyncStatus {
        /**
         * A fresh snapshot is read here rather than reused, so a ledger changed by another sync
         * since `stored` was seen leads to reread instead of a commit.
         */
        val snapshot = store.snapshot(target.accountScope).first()
        val ledger = state(snapshot)
        if (ledger != stored) return reread(target)
        /**
         * Throws IllegalStateException when the matching ledger has no outgoing revision to
         * acknowledge.
         */
        val outgoing = checkNotNull(stored.outgoing)
        return commit(
            context,
            target,
            snapshot,
            stored.copy(
                acknowledgedGeneration = outgoing.generation,
                acknowledgedLocalHash = outgoing.localHash,
                acknowledgedUntrackedGeneration = outgoing.untrackedGeneration,
                remote = remote,
                outgoing = null,
                forkRemote = null,
            ),
        )
    }

    /**
     * Reads the first snapshot of every scope, so cost grows with the number of scopes; true if
     * any scope's ledger already uses this key.
     */
    private suspend fun alreadyBound(key: LineupServiceKey): Boolean =
        store.scopes().first().any { accountScope ->
            val snapshot = store.snapshot(accountScope).first()
            state(snapshot)?.key == key
        }

    private suspend fun pending(
        key: LineupServiceKey,
        local: LineupSyncSnapshot,
        revision: Long,
        previous: LineupSnapshot,
        ready: List<LineupChannel>,
        seedLabel: String? = null,
        saved: SavedFavoriteLineup = local.saved,
    ): LineupPending = withContext(Dispatchers.Default) {
        val definition = LineupDefinition.normalize(ready, seedLabel)
        val snapshot = LineupSnapshot.seed(key, previous, definition, revision)
        LineupPending(
            difference = LineupDifference.between(previous, snapshot, definition),
            snapshot = snapshot,
            localSemantics = priorLocalSemantics(local.ledger, previous),
            missingChanges = missingLocalChanges(local, previous, saved),
            merge = null,
        )
    }

    /**
     * Builds an unacknowledged ledger for the target's service id and key, with its basis taken
     * from local and local's saved lineup.
     */
    fun newBinding(
        target: LocalLineupService,
        key: LineupServiceKey,
        local: LineupSyncSnapshot,
    ): LineupLedger = LineupLedger(target.serviceId, key).withBasis(local, local.saved)

    private suspend fun account(): RequestAccount {
        val revision = accountRevision()
        // An odd revision is rejected before the account is fetched.
        if (revision % 2 != 0L) throw LineupSyncException(LineupFailure.AUTH)
        val current = RequestAccount(
            account = api.currentAccount() ?: throw LineupSyncException(LineupFailure.AUTH),
            revision = revision,
        )
        // Checks the revision again after the suspending fetch: if revision 4 was read but the
        // account moved to 6 meanwhile, this throws AUTH and verifiedAccount keeps its old value.
        requireAccount(current)
        verifiedAccount.value = current
        return current
    }

    private fun requireAccount(context: RequestAccount) {
        if (context.revision != accountRevision()) throw LineupSyncException(LineupFailure.AUTH)
    }

    fun checkService(context: RequestAccount, target: LocalLineupService) {
        requireAccount(context)
        if (resolveService(target.serviceId)?.accountScope != target.accountScope) {
            throw ServiceChanged()
        }
    }

    private suspend fun write(
        context: RequestAccount,
        target: LocalLineupService,
        expected: LineupSyncSnapshot,
        next: LineupLedger,
        lineup: SavedFavoriteLineup? = null,
        categories: LineupSwitchCategories? = null,
    ): Boolean {
        // Serializing before checkService keeps the check close to the store update.
        val serialized = withContext(Dispatchers.Default) {
            LineupSemantics.withSerializedStateChecked(next)
        }
        checkService(context, target)
        val stored = store.update(
            accountScope = target.accountScope,
            expected = expected,
            ledger = serialized,
            saved = lineup,
            allowedSwitchCategories = categories,
        ) {
            context.revision == accountRevision() &&
                resolveService(target.serviceId)?.accountScope == target.accountScope
        }
        // On a rejected update the checks run again, so an account or service change throws
        // instead of returning false; false then means only that the snapshot did not match
        // expected.
        if (!stored) checkService(context, target)
        return stored
    }
}

/*
 * Turns a local lineup snapshot and its ledger into a sync status, rendering on the default
 * dispatcher, and on failure prefers a rendered status carrying the failure kind over a bare one.
 */
package net.zendalor.iptv.dev.lineup

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import net.zendalor.iptv.dev.data.LineupSyncSnapshot

// Failure and render steps of a lineup sync, the check for untracked local changes,
// and the holder that pairs a lineup account with its request revision.
class LineupSyncCoordinator(
    private val storage: LineupStorage,
) {
    /**
     * Storage is read once, at construction; render uses this value as its default account.
     */
    private val verifiedAccount = MutableStateFlow(RequestAccount(storage.readAccount(), initialRevision()))

    private suspend fun failure(
        target: LocalLineupService,
        local: LineupSyncSnapshot?,
        stored: LineupLedger,
        kind: LineupSyncKind,
    ): LineupSyncStatus {
        // Without a snapshot there is nothing to render, so only the kind is returned.
        if (local != null) {
            // A null render result falls through to the bare status below.
            render(target = target, local = local, ledger = stored, override = kind)?.let { return it }
        }
        return LineupSyncStatus(kind)
    }

    private suspend fun render(
        target: LocalLineupService,
        local: LineupSyncSnapshot,
        ledger: LineupLedger,
        override: LineupSyncKind? = null,
        account: RequestAccount = verifiedAccount.value,
    ): LineupSyncStatus? = withContext(Dispatchers.Default) {
        // Runs off the caller's dispatcher; the default account is taken when render is called,
        // not inside this block.
        renderSnapshot(local = local, ledger = ledger, override = override, account = account, target = target)
    }

    // Local state has drifted from the ledger's basis: another untracked generation, an older
    // edit generation, or the same generation with different saved content.
    private fun untracked(local: LineupSyncSnapshot, ledger: LineupLedger): Boolean =
        local.untrackedGeneration != ledger.untrackedGeneration ||
            local.localEditGeneration < ledger.basisGeneration ||
            local.localEditGeneration == ledger.basisGeneration && lineupFingerprint(local.saved) != ledger.basisHash

    /**
     * Each coordinator starts counting request revisions at zero.
     */
    private fun initialRevision(): Long = 0L

    private class ServiceChanged : IllegalStateException()

    private data class RequestAccount(
        val account: LineupAccount,
        val revision: Long,
    )
}
